/*
 * Checks each invoice row of a payable bill against the receipt invoice it points at. validate
 * gathers every non-zero invid in the batch and loads the status of those invoices in one query.
 * It then walks the rows again. A row whose invoice is missing gets a not-exist error unless it is
 * a form-collected row, and a row whose invoice has the INVALID status gets a voided error.
 */
package kd.fi.ap.validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.piaozone.InvoiceHelper;

/**
 * 汇算发票校验：发票明细关联的收票单须存在（表单采集的行除外，其收票单由本操作生成）且未作废（invoicestatus 为 "2" 表示已作废）
 */
public class FinApBillInvCollValidator extends AbstractValidator {

    @Override
    public Set<String> preparePropertys() {
        Set<String> fields = new HashSet<>(16);
        fields.add("billno");
        fields.add("invid");
        fields.add("i_invoiceno");
        fields.add("i_srctype");
        fields.add("i_serialno");
        return fields;
    }

    private static final String INVALID = "2";

    @Override
    public void validate() {
        Set<Long> invoiceIds = new HashSet<>(16);
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            for (DynamicObject invRow : dataEntity.getDataEntity().getDynamicObjectCollection("inventry")) {
                long invId = invRow.getLong("invid");
                // A zero invid means the row references no invoice; the row is skipped in both
                // passes.
                if (invId != 0L) {
                    invoiceIds.add(invId);
                }
            }
        }
        if (invoiceIds.isEmpty()) {
            return;
        }
        // Invoices the query does not return stay absent from the map, and that absence is what
        // the not-exist check tests.
        Map<Long, String> invoiceStatusMap = new HashMap<>(invoiceIds.size());
        for (DynamicObject invoice : QueryServiceHelper.query("ap_invoice", "id,invoicestatus",
                new QFilter[]{new QFilter("id", "in", invoiceIds)})) {
            invoiceStatusMap.put(invoice.getLong("id"), invoice.getString("invoicestatus"));
        }
        Set<String> collectSrcTypes = InvoiceHelper.getCollectInvoiceSrcTypeEnums(true);
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            for (DynamicObject invRow : bill.getDynamicObjectCollection("inventry")) {
                long invId = invRow.getLong("invid");
                if (invId == 0L) {
                    continue;
                }
                // A row collected in the form points at the invoice this operation makes from the cloud
                // (FinApCollectInvServiceImpl gives it the row's invid), so it need not exist yet.
                boolean collected = collectSrcTypes.contains(invRow.getString("i_srctype"))
                        && !invRow.getString("i_serialno").isEmpty();
                // The two checks exclude each other: a collected row whose invoice is missing
                // falls to the else branch, where get returns null, so it passes both.
                if (!invoiceStatusMap.containsKey(invId) && !collected) {
                    // seq gives the row position and i_invoiceno its invoice number, so a bill
                    // with several bad rows gets one message per row.
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                            "单据编号“%1$s”：发票明细第%2$s行的发票“%3$s”不存在，请删除该发票行后重试。",
                            "FinApBillInvCollValidator_0", "fi-ap-opplugin"),
                            bill.getString("billno"), invRow.getInt("seq"), invRow.getString("i_invoiceno")));
                } else if (INVALID.equals(invoiceStatusMap.get(invId))) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                            "单据编号“%1$s”：发票明细第%2$s行的发票“%3$s”已作废，请删除该发票行后重试。",
                            "FinApBillInvCollValidator_1", "fi-ap-opplugin"),
                            bill.getString("billno"), invRow.getInt("seq"), invRow.getString("i_invoiceno")));
                }
            }
        }
    }
}
