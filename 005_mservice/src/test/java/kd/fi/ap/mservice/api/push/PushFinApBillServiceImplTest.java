/*
 * Checks PushFinApBillServiceImpl, which turns an audited business payable into a finance payable.
 * Each test boots a fresh host and loads business bill 5 with one row. It then calls
 * assignBillPush with one parameter and reloads the saved finance bill by the returned id. The
 * first test overrides the quantity and passes an invoice row; the second pushes the bill with no
 * overrides. assertAmount compares decimals by value across the header, the detail row, the plan
 * row and the invoice row.
 */
package kd.fi.ap.mservice.api.push;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.HostRunner;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.api.param.AssignBillPushParam;

/** Another app pushes a business payable into a finance payable with its own quantity and invoice. */
class PushFinApBillServiceImplTest {

    /**
     * compareTo ignores scale, so 45.2 and 45.20 are equal. The failure text shows the key and the
     * value actually stored.
     */
    private static void assertAmount(String expected, DynamicObject obj, String key) {
        assertEquals(0, new BigDecimal(expected).compareTo(obj.getBigDecimal(key)), key + " " + obj.get(key));
    }

    @Test
    void pushedPayableIsPricedForTheGivenQuantityAndGetsTheCloudInvoice() {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        // The source row has 10 units at a unit price of 10 and a tax-included price of 11.3 with
        // a 13 tax rate. That gives amount 100 and total 113.
        host.loadData("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"}],"
                + "\"bd_currency\":[{\"id\":7,\"number\":\"CNY\",\"name\":\"CNY\",\"amtprecision\":2}],"
                + "\"bd_supplier\":[{\"id\":11,\"number\":\"S1\",\"name\":\"S1\",\"bizfunction\":\"1,2,3,4\"}],"
                + "\"ap_busbill\":[{\"id\":5,\"billno\":\"B5\",\"org\":1,\"currency\":7,\"basecurrency\":7,\"exchangerate\":1,"
                + "\"asstacttype\":\"bd_supplier\",\"asstact\":11,\"isincludetax\":true,\"billstatus\":\"C\",\"entry\":["
                + "{\"id\":51,\"e_quantity\":10,\"e_unitprice\":10,\"e_taxunitprice\":11.3,\"e_taxrate\":13,"
                + "\"e_amount\":100,\"e_pricetaxtotal\":113}]}]}");
        AssignBillPushParam param = new AssignBillPushParam(5L);
        Map<String, Object> values = new HashMap<String, Object>();
        // The target quantity of 4 replaces the source row's 10, so the amounts must be priced
        // again for 4 units.
        values.put("quantity", new BigDecimal("4"));
        param.setTarFieldValueMap(values);
        List<Map<String, Object>> invoices = new ArrayList<Map<String, Object>>();
        Map<String, Object> invoice = new HashMap<String, Object>();
        // The invoice row to be carried onto the new bill, with its serial number and its source
        // type.
        invoice.put("i_serialno", "SN-1");
        invoice.put("i_srctype", "invcloud");
        invoices.add(invoice);
        param.setTarInvEntrys(invoices);

        List<Object> ids = new PushFinApBillServiceImpl().assignBillPush("ap_busbill", Collections.singletonList(param), "r");

        assertEquals(1, ids.size());
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(ids.get(0), "ap_finapbill");
        DynamicObject row = bill.getDynamicObjectCollection("detailentry").get(0);
        // The row is priced for 4 units: 4 × 11.3 = 45.2 total, which is also open for settlement.
        // The open verification amount is 4 × 10 = 40.
        assertAmount("4", row, "quantity");
        assertAmount("45.2", row, "e_pricetaxtotal");
        assertAmount("45.2", row, "unsettleamt");
        assertAmount("40", row, "e_unverifyamount");
        // With a single row, the header total, the unsettled amount and the uninvoiced amount all
        // equal that row's 45.2.
        assertAmount("45.2", bill, "pricetaxtotal");
        assertAmount("45.2", bill, "unsettleamount");
        assertAmount("45.2", bill, "uninvoicedamt");
        DynamicObjectCollection plan = bill.getDynamicObjectCollection("planentity");
        // One plan row carries the whole 45.2.
        assertEquals(1, plan.size());
        assertAmount("45.2", plan.get(0), "planpricetax");
        DynamicObjectCollection inv = bill.getDynamicObjectCollection("inventry");
        // The invoice row passed in the parameter is saved on the bill with its serial number.
        assertEquals(1, inv.size());
        assertEquals("SN-1", inv.get(0).getString("i_serialno"));
    }

    @Test
    void payablePushedAsItIsIsOpenForItsWholeAmount() {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        // This source has no unit prices but gives local amounts: 100 amount and 113 total.
        host.loadData("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"}],"
                + "\"bd_currency\":[{\"id\":7,\"number\":\"CNY\",\"name\":\"CNY\",\"amtprecision\":2}],"
                + "\"ap_busbill\":[{\"id\":5,\"billno\":\"B5\",\"org\":1,\"currency\":7,\"basecurrency\":7,\"exchangerate\":1,"
                + "\"billstatus\":\"C\",\"entry\":[{\"id\":51,\"e_quantity\":10,\"e_taxrate\":13,\"e_amount\":100,\"e_localamt\":100,"
                + "\"e_tax\":13,\"e_pricetaxtotal\":113,\"e_pricetaxtotalbase\":113}]}]}");

        // A parameter with only the source id, so nothing in the source is overridden.
        List<Object> ids = new PushFinApBillServiceImpl().assignBillPush("ap_busbill",
                Collections.singletonList(new AssignBillPushParam(5L)), "r");

        DynamicObject bill = BusinessDataServiceHelper.loadSingle(ids.get(0), "ap_finapbill");
        // The bill is unsettled for its whole 113 total. Its base amount of 100 comes from the
        // source row's local amount.
        assertAmount("113", bill, "unsettleamount");
        assertAmount("100", bill, "amountbase");
        DynamicObject row = bill.getDynamicObjectCollection("detailentry").get(0);
        // The row is open for the whole amount in three ways: 113 to settle, 113 to lock and 100
        // to verify.
        assertAmount("113", row, "unsettleamt");
        assertAmount("113", row, "unlockamt");
        assertAmount("100", row, "e_unverifyamount");
    }
}
