// Stand-in for the shared AR/AP library (kd.fi.arapcommon): before saving, brings the header totals of a bill back in line with its rows.
package kd.fi.arapcommon.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public class ArApDataRepairHelper {

    /** Header amount, tax, price-tax total and their base-currency values become the sums of the detail rows. */
    public static void repairFinApBillDatas(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            sum(bill, "detailentry", new String[]{"amount", "e_amount", "tax", "e_tax", "pricetaxtotal", "e_pricetaxtotal",
                "amountbase", "e_amountbase", "taxlocamt", "e_taxlocalamt", "pricetaxtotalbase", "e_pricetaxtotalbase"});
        }
    }

    /** Header amount, tax and price-tax total of an invoice become the sums of its rows. */
    public static void repairApInvoiceDatas(DynamicObject[] invoices) {
        for (DynamicObject invoice : invoices) {
            sum(invoice, "entry", new String[]{"amount", "e_amount", "tax", "e_tax", "pricetaxtotal", "e_pricetaxtotal"});
        }
    }

    private static void sum(DynamicObject bill, String entryKey, String[] headAndRowFields) {
        if (bill.getDynamicObjectCollection(entryKey).isEmpty()) {
            return;
        }
        for (int i = 0; i < headAndRowFields.length; i += 2) {
            BigDecimal total = BigDecimal.ZERO;
            for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
                BigDecimal v = row.getBigDecimal(headAndRowFields[i + 1]);
                total = total.add(v == null ? BigDecimal.ZERO : v);
            }
            bill.set(headAndRowFields[i], total);
        }
    }
}
