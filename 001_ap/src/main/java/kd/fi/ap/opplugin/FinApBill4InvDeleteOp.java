/*
 * When payable bills are deleted, this plugin removes their invoice links inside the transaction
 * and their invoice replacement records after it. beginOperationTransaction runs invEntryDelete
 * for bills that are neither written off nor invoice-matched, then runs invMatchDelete for
 * invoice-matched bills. Each step builds a map from bill id to invoice ids for an entry-delete
 * service. Each step also queues rows that carry a serial number for deleteAction, which sends an
 * external delete for each queued invoice no longer found in ap_invoice. onPreparePropertys loads
 * the fields these steps read, and endOperationTransaction passes each deleted bill's org and id
 * to ReplaceInvoiceHelper.
 */
package kd.fi.ap.opplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.business.invoice.delinv.IInvoiceEntryDeleteService;
import kd.fi.ap.business.pojo.InvEntryDeleteParam;
import kd.fi.ap.enums.InvoiceSrcTypeEnum;
import kd.fi.ap.piaozone.ReplaceInvoiceHelper;
import kd.fi.arapcommon.business.piaozone.kingdee.action.ActionResponse;
import kd.fi.arapcommon.business.piaozone.kingdee.action.DeleteAction;
import kd.fi.arapcommon.enums.ApInvoiceServiceEnum;
import kd.fi.arapcommon.enums.InvoiceMatchServiceEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;
import kd.fi.arapcommon.util.ErStdConfig;

/**
 * 应付单删除操作插件，处理关联发票
 */
public class FinApBill4InvDeleteOp extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(FinApBill4InvDeleteOp.class);

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        logger.info("FinApBill4InvDeleteOp beginOperationTransaction begin");
        DynamicObject[] dataEntities = e.getDataEntities();
        //删除发票关联
        logger.info("FinApBill4InvDeleteOp beginOperationTransaction.invEntryDelete begin");
        // invEntryDelete skips invoice-matched bills and invMatchDelete handles only those, so the
        // two steps work on disjoint bills. An exception from the first step stops the second from
        // running.
        invEntryDelete(dataEntities);
        logger.info("FinApBill4InvDeleteOp beginOperationTransaction.invEntryDelete end");
        logger.info("FinApBill4InvDeleteOp beginOperationTransaction.invMatchDelete begin");
        //删除匹配关联
        invMatchDelete(dataEntities);
        logger.info("FinApBill4InvDeleteOp beginOperationTransaction.invMatchDelete end");
        logger.info("FinApBill4InvDeleteOp beginOperationTransaction end");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        logger.info("FinApBill4InvDeleteOp endOperationTransaction begin");
        // Org ids go into a set, so an org shared by several bills is passed once, while bill ids
        // keep one entry per bill.
        Set<Long> orgIds = new HashSet<>(8);
        List<Long> billIds = new ArrayList<>(32);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            orgIds.add(dataEntity.getLong("org.id"));
            billIds.add(dataEntity.getLong("id"));
        }
        //删除替换记录
        ReplaceInvoiceHelper.deleteReplaceRecord("ap_finapbill", orgIds, billIds);
        logger.info("FinApBill4InvDeleteOp endOperationTransaction end");
    }

    /**
     * Builds two collections from eligible bills: a map of bill id to invoice ids for the
     * FINAPDELETEINVROW service, and a list of org/invid/i_billno maps for deleteAction.
     * deleteAction runs first, so if it throws, the entry-delete service is never called.
     */
    private void invEntryDelete(DynamicObject[] dataEntities) {
        Map<Long, Set<Long>> bill4InvoiceMap = new HashMap<>(16);
        List<Map<String, Object>> invoiceParams = new ArrayList<>(8);
        for (DynamicObject entity : dataEntities) {
            // Written-off bills are left alone here, and invoice-matched bills are left to
            // invMatchDelete.
            if (entity.getBoolean("iswrittenoff") || entity.getBoolean("isinvoicematch")) {
                continue;
            }
            Set<Long> invoiceIds = new HashSet<>(8);
            DynamicObjectCollection invEntry = entity.getDynamicObjectCollection("inventry");
            if (invEntry.isEmpty()) {
                continue;
            }
            for (DynamicObject invRow : invEntry) {
                // Any row with a non-empty serial number is queued for the external delete,
                // whatever its source type.
                if (!ObjectUtils.isEmpty(invRow.getString("i_serialno"))) {
                    Map<String, Object> invoiceParam = new HashMap<>(4);
                    invoiceParam.put("org", entity.get("org"));
                    invoiceParam.put("invid", invRow.get("invid"));
                    invoiceParam.put("i_billno", invRow.get("i_billno"));
                    invoiceParams.add(invoiceParam);
                }
                // Rows whose source type is BYINVOICE are kept out of the entry-delete map, but
                // they can still be queued above. For example, a BYINVOICE row with serial number
                // S is sent to deleteAction but not to deleteInvoiceRow.
                if (!InvoiceSrcTypeEnum.BYINVOICE.getValue().equals(invRow.getString("i_srctype"))) {
                    invoiceIds.add(invRow.getLong("invid"));
                }
            }
            // A bill whose rows are all BYINVOICE gets no map entry.
            if (!invoiceIds.isEmpty()) {
                bill4InvoiceMap.put(entity.getLong("id"), invoiceIds);
            }

        }
        // Returns before looking up any service when neither collection has anything to process.
        if (bill4InvoiceMap.isEmpty() && invoiceParams.isEmpty()) {
            return;
        }

        logger.info("FinApBill4InvDeleteOp beginOperationTransaction deleteAction begin");
        deleteAction(invoiceParams);
        logger.info("FinApBill4InvDeleteOp beginOperationTransaction deleteAction end");
        logger.info("FinApBill4InvDeleteOp beginOperationTransaction IInvoiceEntryDeleteService begin");
        // The parameter carries the map, the current operation key, and the app id taken from the
        // option variable "appnumber".
        InvEntryDeleteParam deleteParam = new InvEntryDeleteParam();
        deleteParam
                .setBill4InvoiceMap(bill4InvoiceMap)
                .setOperateKey(String.valueOf(operateMeta.get("key")))
                .setAppId((String) getOption().getVariables().get("appnumber"));

        IInvoiceEntryDeleteService deleteService = (IInvoiceEntryDeleteService) ArApServiceAPIFactory.getService(ApInvoiceServiceEnum.FINAPDELETEINVROW.getValue());
        deleteService.deleteInvoiceRow(deleteParam);
        logger.info("FinApBill4InvDeleteOp beginOperationTransaction IInvoiceEntryDeleteService end");
    }

    /**
     * Works like invEntryDelete, with three differences: it selects only invoice-matched bills, it
     * records every row's invid regardless of source type, and it has no early return. Because of
     * that, the INVMATCHDELETEINV service is called even when the map is empty.
     */
    private void invMatchDelete(DynamicObject[] dataEntities) {
        List<Map<String, Object>> invoiceParams = new ArrayList<>(8);
        Map<Long, Set<Long>> bill4InvoiceMap = new HashMap<>(16);
        for (DynamicObject entity : dataEntities) {
            if (!entity.getBoolean("isinvoicematch")) {
                continue;
            }
            Set<Long> invoiceIds = new HashSet<>(8);
            DynamicObjectCollection invEntry = entity.getDynamicObjectCollection("inventry");
            if (invEntry.isEmpty()) {
                continue;
            }
            for (DynamicObject invRow : invEntry) {
                if (!ObjectUtils.isEmpty(invRow.getString("i_serialno"))) {
                    Map<String, Object> invoiceParam = new HashMap<>(4);
                    invoiceParam.put("org", entity.get("org"));
                    invoiceParam.put("invid", invRow.get("invid"));
                    invoiceParam.put("i_billno", invRow.get("i_billno"));
                    invoiceParams.add(invoiceParam);
                }
                invoiceIds.add(invRow.getLong("invid"));
            }
            if (!invoiceIds.isEmpty()) {
                bill4InvoiceMap.put(entity.getLong("id"), invoiceIds);
            }
        }
        logger.info("FinApBill4InvDeleteOp beginOperationTransaction deleteAction begin");
        deleteAction(invoiceParams);
        logger.info("FinApBill4InvDeleteOp beginOperationTransaction deleteAction end");
        InvEntryDeleteParam deleteParam = new InvEntryDeleteParam();
        deleteParam
                .setBill4InvoiceMap(bill4InvoiceMap)
                .setOperateKey(String.valueOf(operateMeta.get("key")))
                .setAppId((String) getOption().getVariables().get("appnumber"));

        IInvoiceEntryDeleteService deleteService = (IInvoiceEntryDeleteService) ArApServiceAPIFactory.getService(InvoiceMatchServiceEnum.INVMATCHDELETEINV.getValue());
        deleteService.deleteInvoiceRow(deleteParam);
    }

    /**
     * Null or empty input returns at once. Otherwise it processes the queued rows in order and
     * throws on the first failed delete, so later invoices in the list are not attempted.
     */
    private void deleteAction(List<Map<String, Object>> invoiceParams) {
        if (ObjectUtils.isEmpty(invoiceParams)) {
            return;
        }
        // Looks up which of the queued invoice ids still exist in ap_invoice, using one query for
        // the whole batch.
        Set<Long> invoiceIds = invoiceParams.stream().map(invoiceParam -> (Long) invoiceParam.get("invid")).collect(Collectors.toSet());
        DynamicObjectCollection invoices = QueryServiceHelper.query("ap_invoice", "id",
                new QFilter[]{new QFilter("id", "in", invoiceIds)});
        Set<Long> existInvoiceIds = new HashSet<>(16);
        for (DynamicObject invoice : invoices) {
            existInvoiceIds.add(invoice.getLong("id"));
        }
        // Only the exact string "true" selects the invoice-cloud service; a missing or any other
        // value falls through to DeleteAction.
        boolean isXH = "true".equals(ErStdConfig.get("invoicecloud.invoicecloudxh"));

        for (Map<String, Object> invoiceParam : invoiceParams) {
            Long invId = (Long) invoiceParam.get("invid");
            DynamicObject org = (DynamicObject) invoiceParam.get("org");
            String iBillNo = (String) invoiceParam.get("i_billno");
            // An invoice that still exists in ap_invoice is skipped. For example, with queued
            // invids 10 and 11 where only 10 is still found, only 11 is deleted externally.
            if (existInvoiceIds.contains(invId)) {
                continue;
            }

            if (isXH) {
                // 配置开关开启时，调用发票云服务删除发票
                Map<String, Object> param = new HashMap<>(2);
                param.put("billId", invId);
                param.put("entityId", "ap_invoice");

                // The JSONObject is converted to text and parsed back into a plain map before
                // errcode is read.
                JSONObject rawResponse = invokeBizService(param);
                logger.info("response : " + rawResponse);
                @SuppressWarnings({"unchecked"})
                Map<String, Object> response = (Map<String, Object>) JSON.parseObject(rawResponse.toJSONString(), Map.class);
                Object errCode = response.get("errcode");
                // Only an errcode equal to the string "0000" counts as success; any other value,
                // including a missing one, throws with the returned description.
                if ("0000".equals(errCode)) {
                    logger.info("delete is success!");
                } else {
                    Object desc = response.get("description");
                    logger.info("delete is error! " + desc + "(" + errCode + ")");
                    throw new KDBizException(String.valueOf(desc));
                }

            } else {
                DeleteAction deleteAction = new DeleteAction(org, invId, iBillNo);
                // execute returns JSON text, which is parsed into an ActionResponse; a null parse
                // result or a response that is not successful aborts with an exception.
                String execute = deleteAction.execute();
                ActionResponse actionResponse = JSON.parseObject(execute, ActionResponse.class);
                if (actionResponse == null || !actionResponse.success()) {
                    String tipString = ResManager.loadKDString("%s执行失败", "FinApBill4InvDeleteOp_1", "fi-ap-opplugin",
                            new Object[]{ResManager.loadKDString("：", "FinApBill4InvDeleteOp_2", "fi-ap-opplugin")});
                    // When there is no response, the message is the action's desc followed by the
                    // localized "failed" text; otherwise the service's own description replaces
                    // that text.
                    tipString = actionResponse == null ? deleteAction.desc().concat(tipString) : actionResponse.getDescription();
                    throw new KDBizException(tipString);
                }
            }
        }
    }

    /**
     * Dispatches to FpzsService.delete in the imc/rim service with the map as its only argument,
     * and casts the result to JSONObject.
     */
    private JSONObject invokeBizService(Map<String, Object> param) {
        logger.info("删除整单发票云，请求参数：{}", JSON.toJSONString(param));
        return (JSONObject) DispatchServiceHelper.invokeBizService("imc", "rim", "FpzsService"
                , "delete", new Object[]{param});
    }

    /**
     * Loads the header and invoice-row fields that the delete steps read, so they are present on
     * the entities passed to the transaction events.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> lst = e.getFieldKeys();
        lst.add("iswrittenoff");
        lst.add("org");
        lst.add("isinvoicematch");
        lst.add("inventry.invid");
        lst.add("inventry.i_serialno");
        lst.add("inventry.i_srctype");
        lst.add("inventry.i_billno");
        lst.add("inventry.i_invoiceno");
        lst.add("inventry.i_invoicecode");
    }
}
