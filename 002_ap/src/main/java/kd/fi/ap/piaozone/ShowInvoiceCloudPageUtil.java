/*
 * Opens the invoice-cloud view page for a single business bill. viewInvoice takes the entity name
 * from the view, reads the bill's org (its settlement org for ap_payapply), needs an invoice-cloud
 * config for that org, builds the page parameters through CallCloudHelper and opens one of two
 * forms chosen by an ErStdConfig flag. The deprecated entry points delegate to viewInvoice, while
 * getBillNoCachedInCloud builds an "entity_id" key for the invoice cloud cache.
 */
package kd.fi.ap.piaozone;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.business.piaozone.info.InvoiceCloudCfg;
import kd.fi.arapcommon.business.piaozone.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.arapcommon.invcloud.CallCloudHelper;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.ErStdConfig;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 查看发票的util
 * */
@SdkDeprecated
public class ShowInvoiceCloudPageUtil {


    private static final Log logger = LogFactory.getLog(ShowInvoiceCloudPageUtil.class);


    /**
     * Without serial numbers an empty list is passed, so the view is not narrowed to any line.
     */
    public static void viewInvoice(IFormView view, long billId) {
        viewInvoice(view, billId, new ArrayList<>(2));
    }

    /**
     * 查看发票云页面 包括发票列表页 发票单据页 业务单据页
     * @param view 当前页面
     * @param billId 业务单据(财务应付单 收票单 付款申请单)
     * @param serialNos 明细号
     */
    public static void viewInvoice(IFormView view, long billId, Collection<String> serialNos) {
        String entityName;

        // Any view that is not a BillView is cast to ListView, so other view types throw
        // ClassCastException.
        if (view instanceof BillView) {
            entityName = view.getModel().getDataEntityType().getExtendName();
        } else {
            String entityId = ((ListView)view).getBillFormId();
            entityName = FormMetadataCache.getFormConfig(entityId).getEntityTypeId();
        }
        // The alias makes settleorg readable as "org", so the config lookup below works the same
        // for every entity.
        DynamicObject bill = QueryServiceHelper.queryOne(entityName, "ap_payapply".equals(entityName) ? "settleorg as org" : "org", new QFilter[]{new QFilter("id", "=", billId)});
        // Null means no stored row has this id, which is the case for a bill not yet saved.
        if (bill == null) {
            view.showTipNotification(ResManager.loadKDString("无法查看发票，请先保存当前业务单据。", "ShowInvoiceCloudPageUtil_0", "fi-ap-common", new Object[0]));
            return;
        }
        InvoiceCloudCfg config = KingdeeInvoiceCloudConfig.getConfig(bill.getLong("org"));
        // A missing config ends the call with only a log line; the user sees no message.
        if (config == null) {
            logger.info( bill.getLong("org") + "组织的发票云配置为空");
            return;
        }

        // When the helper returns no parameters, no page opens.
        Map<String, Object> viewInvoiceParam = CallCloudHelper.buildViewInvoiceParam(Collections.singletonList(billId), entityName, new ArrayList<>(serialNos));
        if (!ObjectUtils.isEmpty(viewInvoiceParam)) {
            // Only the exact string "true" selects rim_view_invoice; any other value or an absent
            // key opens er_invoicecloudpage_pc.
            boolean isXH = "true".equals(ErStdConfig.get("invoicecloud.invoicecloudxh"));
            String viewInvoicePageEntity = isXH ? "rim_view_invoice" : "er_invoicecloudpage_pc";
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId(viewInvoicePageEntity);
            parameter.getOpenStyle().setShowType(ShowType.NewWindow);
            parameter.setCustomParams(viewInvoiceParam);
            parameter.setShowTitle(false);
            view.showForm(parameter);
        }
    }

    /**
     * 生成发票云缓存使用的单据标识：实体标识_id
     */
    @Deprecated
    public static String getBillNoCachedInCloud(DynamicObject dataEntity) {
        String entityName = dataEntity.getDynamicObjectType().getName();
        // A payable bill is keyed by its first invoice entry, e.g. invid 88 gives "ap_invoice_88";
        // with no entries or an empty invid it skips the id branch and falls to the UUID key
        // below.
        if ("ap_finapbill".equals(entityName)) {
            DynamicObjectCollection invEntries = dataEntity.getDynamicObjectCollection("inventry");
            if (EmptyUtils.isNotEmpty(invEntries)) {
                long invPk = invEntries.get(0).getLong("invid");
                if (EmptyUtils.isNotEmpty(invPk)) {
                    return "ap_invoice_" + invPk;
                }
            }
        } else if (dataEntity.getDataEntityType().getProperties().get("id") != null) {
            Long id = dataEntity.getLong("id");
            // An unsaved entity gets a generated id written back into it, so the caller's object
            // changes and later calls return the same key.
            if (id == null || id == 0) {
                // 数据没有保存的时候ID为空，生成一个ID
                id = ORM.create().genLongId(dataEntity.getDataEntityType());
                dataEntity.set("id", id);
            }
            return entityName + "_" + id;
        }

        // The UUID fallback differs on every call, so such keys never repeat.
        String uid = UUID.randomUUID().toString().replace("-", "");
        logger.warn("entityName: " + entityName + ", 不存在id属性, 以uuid代替: " + uid);
        return entityName + "_" + uid;
    }


    /**
     *
     * 单条查看发票 PC
     *
     * @param formPlugin 当前表单插件
     * @param inv 单据，需包含 id
     * @param serialNos 明细号
     * @param invoiceOrgId 组织id（未使用）
     */
    @Deprecated
    public static void viewInvoiceLst_pc(AbstractFormPlugin formPlugin, DynamicObject inv, Collection<String> serialNos, Long invoiceOrgId) {
        // invoiceOrgId is ignored; the org is read from the bill inside viewInvoice.
        viewInvoice(formPlugin.getView(), inv.getLong("id"), serialNos);
    }

    /**
     * @deprecated 参考替换方法 {@link ShowInvoiceCloudPageUtil#viewInvoice(IFormView, long, Collection)}
     */
    @Deprecated
    public static void finApInvoiceView(AbstractFormPlugin formPlugin, long finApBillId) {
        // Opens the view with no serial-number filter.
        viewInvoice(formPlugin.getView(), finApBillId);
    }

}
