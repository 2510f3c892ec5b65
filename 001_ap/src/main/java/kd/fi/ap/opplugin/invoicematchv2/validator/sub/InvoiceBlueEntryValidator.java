/*
 * Ensures that no blue invoice in a match record is exceeded by the red invoices that name it as
 * their blue counterpart. It works in two passes over the invoice entry. The first pass sums the
 * absolute price-tax totals of negative rows per referenced blue id. The second pass looks up each
 * row's own id in that sum and reports the row when the sum is larger than its own total. The
 * match mode decides whether header totals and invoice ids or entry totals and entry ids are used.
 */
package kd.fi.ap.opplugin.invoicematchv2.validator.sub;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.ap.business.invoicematchv2.bean.MatchMode;

/**
 * 检查蓝字发票价税合计不小于对应红字发票价税合计绝对值之和
 **/
public class InvoiceBlueEntryValidator extends InvoiceMatchBaseValidator {

    @Override
    public void execute(AbstractValidator validator) {
        ExtendedDataEntity[] dataEntities = validator.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject matchRecord = dataEntity.getDataEntity();
            String matchMode = matchRecord.getString("matchmode");
            String priceTaxTotalField;
            String blueIdField;
            // In TOTAL mode the header total and invoice id are compared; in any other mode the
            // entry-level total and entry id are compared.
            if (MatchMode.TOTAL.VALUE().equals(matchMode)) {
                priceTaxTotalField = "pricetaxtotal_i";
                blueIdField = "id_i";
            } else {
                priceTaxTotalField = "e_pricetaxtotal_i";
                blueIdField = "entryid_i";
            }
            DynamicObjectCollection invoiceEntry = matchRecord.getDynamicObjectCollection("invoice_e");
            // key是蓝字发票id，value是对应的红字发票的价税合计的绝对值之和
            Map<Long, BigDecimal> blueId2TotalAmtMap = new HashMap<>(2);
            for (DynamicObject invoiceRow : invoiceEntry) {
                // 如果是负数且指定了对应蓝票
                BigDecimal totalAmt = invoiceRow.getBigDecimal(priceTaxTotalField);
                long blueId = invoiceRow.getLong("blueinventryid_i");
                // A row counts as red only when its total is below zero and it names a blue
                // counterpart; a zero "blueinventryid_i" means none was named, and positive or
                // zero rows are ignored.
                if (totalAmt.compareTo(BigDecimal.ZERO) < 0 && !Long.valueOf(blueId).equals(0L)) {
                    BigDecimal redTotalAmt = blueId2TotalAmtMap.getOrDefault(blueId, BigDecimal.ZERO);
                    redTotalAmt = redTotalAmt.add(totalAmt.abs());
                    blueId2TotalAmtMap.put(blueId, redTotalAmt);
                }
            }
            for (DynamicObject invoiceRow : invoiceEntry) {
                // The row's own id, from the mode's id field, is matched against the ids collected
                // from "blueinventryid_i", so only blue rows named by some red row are checked.
                long invoiceId = invoiceRow.getLong(blueIdField);
                if (blueId2TotalAmtMap.containsKey(invoiceId)) {
                    BigDecimal redTotalAmt = blueId2TotalAmtMap.get(invoiceId);
                    BigDecimal blueTotalAmt = invoiceRow.getBigDecimal(priceTaxTotalField);
                    // Example: red rows of -30 and -50 naming blue 1001 sum to 80; a blue total of
                    // 70 fails, while 80 or more passes.
                    if (redTotalAmt.compareTo(blueTotalAmt) > 0) {
                        String blueBillNo = invoiceRow.getString("billno_i");
                        addFatalErrorMessage(dataEntity,
                                String.format(ResManager.loadKDString("收票单“%1$s”价税合计不允许小于选其作为对应蓝票的所有红字发票的价税合计绝对值，请修改。",
                                        "InvoiceBlueEntryValidator_0", "fi-ap-opplugin", new Object[]{}), blueBillNo));
                    }
                }
            }
        }
    }
}
