/*
 * Turns a map of entity names to bill ids into results that open an invoice view.
 * getEntityOrgForBillIdMap keeps only ap_finapbill and ap_payapply bills that have invoice rows
 * and groups them by org, using the settlement org for ap_payapply. It also records the invoices
 * those bills use and makes each other ap_invoice id its own group. view then builds one
 * InvoiceResult per group from the parameters returned by CallCloudHelper. It gives either a modal
 * view form or a failure message when no parameters come back.
 */
package kd.fi.ap.business.invoice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.ext.fi.invoice.IViewInvoicePlugin;
import kd.bos.ext.fi.invoice.param.InvoiceResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.invcloud.CallCloudHelper;
import kd.fi.arapcommon.util.ErStdConfig;

/**
 * Invoice view implementation: builds invoice view page parameters grouped by entity and org
 */
public class GlInvoiceViewImpl implements IViewInvoicePlugin {

    protected final static Log logger = LogFactory.getLog(GlInvoiceViewImpl.class);

    @Override
    public List<InvoiceResult> view(Map<String, List<Long>> billMap) {
        // Empty input gives an empty list, not null.
        List<InvoiceResult> results = new ArrayList<>(8);
        if (ObjectUtils.isEmpty(billMap))
            return results;

        logger.info("GlInvoiceViewImpl view billMap  : " + billMap);

        //构造entityId->{orgId->billIds}形式的分组数据
        Map<String, Map<Long, List<Long>>> entityOrgForBillIdMap = getEntityOrgForBillIdMap(billMap);
        if (entityOrgForBillIdMap.isEmpty())
            return results;

        // Only the exact config value "true" selects rim_view_invoice; any other value, or no
        // value, selects er_invoicecloudpage_pc.
        boolean isXH = "true".equals(ErStdConfig.get("invoicecloud.invoicecloudxh"));
        String viewInvoicePageEntity = isXH ? "rim_view_invoice" : "er_invoicecloudpage_pc";
        //逐个entityId、orgId构造InvoiceResult收集参数
        for (Map.Entry<String, Map<Long, List<Long>>> entrySet : entityOrgForBillIdMap.entrySet()) {
            String entityName = entrySet.getKey();

            Map<Long, List<Long>> orgForBillIdMap = entrySet.getValue();
            for (Map.Entry<Long, List<Long>> entrySet1 : orgForBillIdMap.entrySet()) {
                List<Long> sameOrgBillIds = entrySet1.getValue();
                InvoiceResult invoiceResult = new InvoiceResult();
                invoiceResult.setEntityId(entityName);
                // Each result points to the first bill of its group; for an ap_invoice group this
                // is the invoice id itself.
                invoiceResult.setBillId(sameOrgBillIds.get(0));

                Map<String, Object> viewInvoiceParam = CallCloudHelper.buildViewInvoiceParam(sameOrgBillIds, entityName, new ArrayList<>(2));
                // A null or empty parameter map still yields a result, marked as failed with a
                // message, so every group produces exactly one result.
                if (ObjectUtils.isEmpty(viewInvoiceParam)) {
                    invoiceResult.setSuccess(false);
                    invoiceResult.setErrorMsg(ResManager.loadKDString("无法查看发票，当前单据未关联发票。", "GlInvoiceViewImpl_0", "fi-ap-business", new Object[0]));
                } else {
                    //构建并设置发票视图页面参数
                    FormShowParameter parameter = new FormShowParameter();
                    parameter.setFormId(viewInvoicePageEntity);
                    parameter.getOpenStyle().setShowType(ShowType.Modal);
                    parameter.setCustomParams(viewInvoiceParam);
                    parameter.setShowTitle(false);

                    invoiceResult.setSuccess(true);
                    invoiceResult.setFormShowParameter(parameter);
                }
                results.add(invoiceResult);
            }
        }
        logger.info("GlInvoiceViewImpl view results size : " + results.size());
        return results;
    }

    /**
     * 按照entityId、org分类单据
     *
     * @param billMap 源单【实体标识(entityId),单据标识集合(billIds)】
     * @return 按entityId、org分组的单据标识
     */
    private Map<String, Map<Long, List<Long>>> getEntityOrgForBillIdMap(Map<String, List<Long>> billMap) {
        // Result shape: entity name, then org id (or invoice id for ap_invoice), then the bill ids
        // of that group.
        Map<String, Map<Long, List<Long>>> entityOrgForBillIdMap = new HashMap<>(8);
        //已被财务应付单、付款申请单关联的发票
        Set<Long> hasUseInvIds = new HashSet<>(16);
        for (Map.Entry<String, List<Long>> entrySet : billMap.entrySet()) {
            String entityName = entrySet.getKey();
            List<Long> billIds = entrySet.getValue();
            // Other entity names are skipped here; ap_invoice ids are handled after this loop.
            if (!"ap_finapbill".equals(entityName) && !"ap_payapply".equals(entityName))
                continue;

            // The org field loaded depends on the entity: org for ap_finapbill and settleorg for
            // ap_payapply, matching the grouping key read below.
            String selector = "ap_finapbill".equals(entityName) ? "org,id,inventry.invid" : "settleorg,id,inventry.invid";
            DynamicObject[] bills = BusinessDataServiceHelper.load(entityName, selector, new QFilter[]{new QFilter("id", "in", billIds)});

            Map<Long, List<Long>> orgForBillIdMap = new HashMap<>(8);
            //只处理关联了发票的单据
            for (DynamicObject bill : bills) {
                DynamicObjectCollection invEntry = bill.getDynamicObjectCollection("inventry");
                // Bills without invoice rows form no group and add no invoice ids.
                if (!invEntry.isEmpty()) {
                    //应付单按组织、付款申请单按结算组织分组
                    long orgId = bill.getLong("ap_finapbill".equals(entityName) ? "org.id" : "settleorg.id");
                    // Bills are appended to the list for their org; for example, bills 11 and 12
                    // in org 5 give 5 -> [11, 12].
                    List<Long> orgForBillIds = orgForBillIdMap.getOrDefault(orgId, new ArrayList<>(8));
                    orgForBillIds.add(bill.getLong("id"));
                    orgForBillIdMap.put(orgId, orgForBillIds);

                    for (DynamicObject invRow : invEntry) {
                        // Invoices used by these bills are gathered before the ap_invoice ids are
                        // filtered, so this loop must finish first.
                        hasUseInvIds.add(invRow.getLong("invid"));
                    }
                }
            }

            if (!orgForBillIdMap.isEmpty()) {
                entityOrgForBillIdMap.put(entityName, orgForBillIdMap);
            }
        }

        List<Long> invoiceIds = billMap.get("ap_invoice");
        if (!ObjectUtils.isEmpty(invoiceIds)) {
            // Filters the caller's own list in billMap in place. For example, invoices [7, 8] with
            // 7 linked to a loaded bill leave only 8.
            invoiceIds.removeAll(hasUseInvIds);
            if (!invoiceIds.isEmpty()) {
                Map<Long, List<Long>> orgForBillIdMap = new HashMap<>(8);
                //每张票单独计算
                for (Long invoiceId : invoiceIds) {
                    // The key here is the invoice id rather than an org, so each remaining invoice
                    // becomes a separate result in view.
                    orgForBillIdMap.put(invoiceId, Collections.singletonList(invoiceId));
                }
                entityOrgForBillIdMap.put("ap_invoice", orgForBillIdMap);
            }
        }
        // When no bill or invoice qualifies, the map is empty and view returns an empty list.
        return entityOrgForBillIdMap;
    }
}
