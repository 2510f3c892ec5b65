/*
 * Drives bulk edit of a business payable bill end to end on an in-memory host. openBill clears the
 * store, boots a host, loads one bill whose two rows are identical and opens it; returnEdit then
 * clicks the bulk-edit button and answers the form it shows by firing that form's close callback
 * with one edited group row. The first two tests build that return by hand, while the last two
 * type into the bulk form with host commands and press OK. Every test reads the bill model back
 * and compares amounts by value through assertAmount.
 */
package kd.fi.ap.business.fin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.host.HostRunner;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;

/** Bulk edit of the business payable bill's rows written back by BusApEditInBulkService (from BusApBillEdit). */
class BusApEditInBulkServiceTest {

    /**
     * Quantity 1 at price 100 and rate 13 gives tax 13 and tax price 113; local amounts match the
     * document ones because the bill's exchange rate is 1. Both rows are this same text, so the
     * bulk form puts them in a single group.
     */
    private static final String ROW = "{\"e_quantity\":1,\"e_unitprice\":100,\"e_taxunitprice\":113,\"e_taxrate\":13,"
            + "\"e_discountmode\":\"NULL\",\"e_discountrate\":0,\"e_amount\":100,\"e_tax\":13,\"e_pricetaxtotal\":113,"
            + "\"e_localamt\":100,\"e_taxlocalamt\":13,\"e_pricetaxtotalbase\":113}";

    /**
     * Static, because openBill sets it and the command-driven tests then call host.execute on it,
     * so every test has to call openBill first.
     */
    private static HostRunner host;

    /**
     * The store is cleared before boot and data load, so no record left by an earlier test is
     * seen. The header totals 200, 26 and 226 are the sums of the two rows.
     */
    private static FormView openBill() throws Exception {
        host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        RequestContext.get().setCurrUserId(1L);
        host.boot();
        host.loadData("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\",\"fisbankroll\":true}],"
                + "\"bd_currency\":[{\"id\":1,\"number\":\"CNY\",\"name\":\"CNY\",\"amtprecision\":2,\"priceprecision\":4}],"
                + "\"ap_init\":[{\"id\":1,\"org\":1,\"standardcurrency\":1,\"startdate\":\"2026-01-01\"}],"
                + "\"ap_busbill\":[{\"id\":5,\"billno\":\"B5\",\"billstatus\":\"A\",\"org\":1,\"currency\":1,\"basecurrency\":1,"
                + "\"exchangerate\":1,\"quotation\":\"0\",\"isincludetax\":true,\"amount\":200,\"tax\":26,\"pricetaxtotal\":226,"
                + "\"localamt\":200,\"taxlocamt\":26,\"pricetaxtotalbase\":226,\"entry\":[" + ROW + "," + ROW + "]}]}");
        host.execute("open ap_busbill 5");
        return host.getView();
    }

    /**
     * Checks that the form just shown is ap_editinbulk and that srcEntryRowMap has exactly one
     * key, the group holding both equal rows. The return row carries that key and the map goes
     * back as received, so the written-back group can be matched to its source rows. Price 100,
     * rate 13 and discount are fixed; only tax price, amount, tax and total vary per test.
     */
    @SuppressWarnings("unchecked")
    private static void returnEdit(FormView view, String taxUnitPrice, String amount, String tax, String total) {
        view.click("editinbulk");
        List<FormShowParameter> shown = view.getShownForms();
        // The bulk form opened by the click is the last form shown.
        FormShowParameter form = shown.get(shown.size() - 1);
        assertEquals("ap_editinbulk", form.getFormId());
        Map<String, List<Integer>> rowMap = (Map<String, List<Integer>>) form.getCustomParam("srcEntryRowMap");
        assertEquals(1, rowMap.size());
        DynamicObjectCollection entrys = new DynamicObjectCollection();
        DynamicObject ret = new DynamicObject();
        ret.set("e_key", rowMap.keySet().iterator().next());
        ret.set("e_ischange", Boolean.TRUE);
        ret.set("e_unitprice", new BigDecimal("100"));
        ret.set("e_taxunitprice", new BigDecimal(taxUnitPrice));
        ret.set("e_taxrate", new BigDecimal("13"));
        ret.set("e_discountmode", "NULL");
        ret.set("e_discountrate", BigDecimal.ZERO);
        ret.set("e_amount", new BigDecimal(amount));
        ret.set("e_tax", new BigDecimal(tax));
        ret.set("e_pricetaxtotal", new BigDecimal(total));
        entrys.add(ret);
        Map<String, Object> returnData = new HashMap<>();
        returnData.put("entrys", entrys);
        returnData.put("srcEntryRowMap", rowMap);
        // Calls the form's own close callback with the data, as if the user had confirmed the bulk
        // form.
        view.fireClosedCallBack(form.getCloseCallBack(), returnData);
    }

    /**
     * compareTo ignores scale, so 87 and 87.00 are equal; the cast expects the field to hold a
     * BigDecimal.
     */
    private static void assertAmount(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), "expected " + expected + " got " + actual);
    }

    /**
     * Total lowered to 200 with tax price kept at 113: row 1 stays 113 and row 0 takes the rest,
     * 200 − 113 = 87, split into amount 77 and tax 10. Header amount is 77 + 100 = 177 and tax 10
     * + 13 = 23, and uninvoiced and base totals follow 200 at rate 1.
     */
    @Test
    void newTotalOfUnchangedPricesGoesToTheFirstRow() throws Exception {
        FormView view = openBill();
        returnEdit(view, "113", "177", "23", "200");
        DynamicObject bill = view.getModel().getDataEntity(true);
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("entry");
        assertAmount("87", rows.get(0).get("e_pricetaxtotal"));
        assertAmount("77", rows.get(0).get("e_amount"));
        assertAmount("10", rows.get(0).get("e_taxlocalamt"));
        assertAmount("113", rows.get(1).get("e_pricetaxtotal"));
        assertAmount("200", bill.get("pricetaxtotal"));
        assertAmount("177", bill.get("amount"));
        assertAmount("23", bill.get("tax"));
        assertAmount("200", bill.get("uninvoicedamt"));
        assertAmount("200", bill.get("pricetaxtotalbase"));
    }

    /**
     * Tax price doubled to 226 recomputes each row to 226 with amount 200, but the typed total
     * 452.01 is 0.01 above 2 × 226, so row 0 ends at 452.01 − 226 = 226.01.
     */
    @Test
    void changedPriceRecalculatesRowsAndFirstRowTakesTheRemainder() throws Exception {
        FormView view = openBill();
        returnEdit(view, "226", "400", "52", "452.01");
        DynamicObject bill = view.getModel().getDataEntity(true);
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("entry");
        assertAmount("226", rows.get(1).get("e_pricetaxtotal"));
        assertAmount("200", rows.get(1).get("e_amount"));
        assertAmount("226", rows.get(1).get("e_taxunitprice"));
        assertAmount("226.01", rows.get(0).get("e_pricetaxtotal"));
        assertAmount("452.01", bill.get("pricetaxtotal"));
        assertAmount("400", bill.get("amount"));
    }

    /**
     * Here the OK button of the bulk form builds the return itself: row 0 of that form is the
     * single group, and its tax price is set to 226.
     */
    @Test
    void aTaxPriceTypedInTheBulkFormIsWrittenBackToTheRows() throws Exception {
        openBill();
        for (String command : new String[]{"click editinbulk", "shown", "set e_taxunitprice 226 0", "click btnok"}) {
            host.execute(command);
        }
        // the group of both rows (quantity 2): 2 x 226 = 452, of it 52 tax; each row 226
        DynamicObject bill = host.getView().getModel().getDataEntity(true);
        assertAmount("226", bill.getDynamicObjectCollection("entry").get(0).get("e_pricetaxtotal"));
        assertAmount("200", bill.getDynamicObjectCollection("entry").get(1).get("e_amount"));
        assertAmount("452", bill.get("pricetaxtotal"));
        assertAmount("52", bill.get("tax"));
    }

    /**
     * Row 1 is first moved off and back to 113 in the bill itself before the bulk form opens, then
     * the group's total is typed as 600.
     */
    @Test
    void aTotalTypedForRowsOfEqualPriceInAnyScaleGivesTheirPricesAgain() throws Exception {
        openBill();
        // row 1's price typed back to 113 in the bill: 113 / 1.13 = 100.0000000000, the same group as row 0's 100
        for (String command : new String[]{"set e_taxunitprice 226 1", "set e_taxunitprice 113 1", "click editinbulk",
            "shown", "set e_pricetaxtotal 600 0", "click btnok"}) {
            host.execute(command);
        }
        // 600 over quantity 2: tax price 300 for each row, of 600 the amount 530.97 (row 0 takes 265.48)
        DynamicObjectCollection rows = host.getView().getModel().getDataEntity(true).getDynamicObjectCollection("entry");
        assertAmount("300", rows.get(0).get("e_pricetaxtotal"));
        assertAmount("265.48", rows.get(0).get("e_amount"));
        assertAmount("300", rows.get(1).get("e_taxunitprice"));
        assertAmount("300", rows.get(1).get("e_pricetaxtotal"));
    }
}
