/*
 * Checks invoices being unaudited, in two modes chosen per organisation by the ap_001 parameter. A
 * first pass sorts the selected invoices into two id sets and reads ap_001 once per organisation.
 * Two batched queries on ap_finapbill then fill id-to-bill-number maps. A second pass over the
 * same entities reports errors from those maps. Invoices in the ap_001 set are refused only when a
 * payable generated from them is past status A; the rest are refused when their unrelated amount
 * differs from their price-tax total.
 */
package kd.fi.ap.validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.helper.SystemParameterHelper;

/**
 * 收票单反审核校验。
 * 组织开启 ap_001（收票单审核自动生成财务应付单）时，反审核会删除由收票单生成的财务应付单，
 * 这些应付单须仍为暂存；其他情况下，已关联财务应付单（未关联金额不等于价税合计）的收票单不允许反审核。
 */
public class InvoiceUnauditValidator extends AbstractValidator {

    @Override
    public Set<String> preparePropertys() {
        // Only these properties are loaded onto the entities for validate, so any new field read
        // there must be added here.
        Set<String> fields = new HashSet<>(16);
        fields.add("org");
        fields.add("billno");
        fields.add("unrelatedamt");
        fields.add("pricetaxtotal");
        fields.add("finbillno");
        return fields;
    }

    @Override
    public void validate() {
        Map<Long, Boolean> ap001Map = new HashMap<>(8);
        Set<Long> autoInvoiceIds = new HashSet<>(16);
        Set<Long> noFinBillNoIds = new HashSet<>(16);
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject invoice = dataEntity.getDataEntity();
            long orgId = invoice.getLong("org.id");
            // Caches the parameter per organisation id, so ten invoices of one org cost one
            // parameter read.
            Boolean ap001 = ap001Map.computeIfAbsent(orgId, t -> SystemParameterHelper.getParameterBoolean(orgId, "ap_001"));
            if (Boolean.TRUE.equals(ap001)) {
                autoInvoiceIds.add(invoice.getLong("id"));
            } else if (StringUtils.isEmpty(invoice.getString("finbillno"))) {
                noFinBillNoIds.add(invoice.getLong("id"));
            }
        }
        // 收票单生成的、已不是暂存状态的财务应付单：收票单id -> 单据编号
        Map<Long, String> notDraftBillNos = new HashMap<>(8);
        // Skips the query when no invoice is in ap_001 mode, so an empty in-filter is never sent.
        if (!autoInvoiceIds.isEmpty()) {
            for (DynamicObject finApBill : QueryServiceHelper.query("ap_finapbill", "billno,sourcebillid",
                    new QFilter[]{new QFilter("sourcebillid", "in", autoInvoiceIds), new QFilter("billstatus", "!=", "A")})) {
                // Two non-draft payables from one invoice join as "AP1,AP2", in query order.
                notDraftBillNos.merge(finApBill.getLong("sourcebillid"), finApBill.getString("billno"), (a, b) -> a + "," + b);
            }
        }
        // 发票行关联了收票单的财务应付单：收票单id -> 单据编号
        Map<Long, String> invFinBillNos = new HashMap<>(8);
        if (!noFinBillNoIds.isEmpty()) {
            for (DynamicObject finApBill : QueryServiceHelper.query("ap_finapbill", "billno,inventry.invid",
                    new QFilter[]{new QFilter("inventry.invid", "in", noFinBillNoIds)})) {
                // A payable is listed under each invoice id its invoice rows reference, so one
                // payable can appear under several invoices.
                invFinBillNos.merge(finApBill.getLong("inventry.invid"), finApBill.getString("billno"), (a, b) -> a + "," + b);
            }
        }
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject invoice = dataEntity.getDataEntity();
            long invoiceId = invoice.getLong("id");
            String billNo = invoice.getString("billno");
            // Invoices in ap_001 mode pass when no generated payable has left status A, whatever
            // their amounts.
            if (autoInvoiceIds.contains(invoiceId)) {
                String finBillNos = notDraftBillNos.get(invoiceId);
                if (finBillNos != null) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                            "收票单“%1$s”：生成的财务应付单“%2$s”已提交或审核，请先处理财务应付单后再反审核。",
                            "InvoiceUnauditValidator_0", "fi-ap-opplugin"), billNo, finBillNos));
                }
            } else if (invoice.getBigDecimal("unrelatedamt").compareTo(invoice.getBigDecimal("pricetaxtotal")) != 0) {
                // Reached when the unrelated amount differs from the price-tax total, compared
                // with compareTo so 100 and 100.00 count as equal; for example 40 against 100
                // means 60 is linked and the invoice is refused.
                String finBillNo = invoice.getString("finbillno");
                // Uses the stored finbillno when present, else the numbers found through invoice
                // rows, or an empty string when none were found.
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                        "收票单“%1$s”：已关联财务应付单“%2$s”，请先取消关联后再反审核。",
                        "InvoiceUnauditValidator_1", "fi-ap-opplugin"), billNo,
                        StringUtils.isEmpty(finBillNo) ? invFinBillNos.getOrDefault(invoiceId, "") : finBillNo));
            }
        }
    }
}
