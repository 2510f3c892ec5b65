/*
 * Drives the red-blue write-off of business payable bills through a list view backed by an
 * in-memory store. openList boots a host, loads the org, the wildcard permission, two pay
 * properties and the given bills, then opens the ap_busbill list. select replaces the list
 * selection, and each test clicks matchverify or tblbatchwoff and answers any confirmation. The
 * tests then check the messages, the remaining open amounts and the isselfwoff bills created.
 */
package kd.fi.ap.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.HostRunner;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormViews;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The business payable bill list (ApBusBillList): red-blue write-off of selected bills. */
class ApBusBillListTest {

    private static HostRunner host;

    /**
     * Each call replaces the static host, so the batch test can keep issuing host commands after
     * opening. Its output goes to a discarded buffer. The store is cleared before booting so bills
     * from earlier tests do not leak in.
     */
    private static ListView openList(String bills) {
        host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        RequestContext.get().setCurrUserId(1L);
        host.boot();
        // User 1 holds wildcard rights on every entity. Pay property 7 is amount-based and 8 is
        // not; bills choose one of them to set their basis.
        host.loadData("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\",\"fisbankroll\":true}],"
                + "\"perm_userperm\":[{\"holder\":\"1\",\"entitynum\":\"*\",\"permitem\":\"*\"}],"
                + "\"ap_payproperty\":[{\"id\":7,\"number\":\"P7\",\"isbasedonamt\":true},{\"id\":8,\"number\":\"P8\",\"isbasedonamt\":false}],"
                + "\"ap_busbill\":[" + bills + "]}");
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("ap_busbill");
        return FormViews.openList(parameter, null);
    }

    /**
     * Builds the JSON of a minimal bill of org 1 with the given status and pay property; it
     * carries no entry rows or amounts.
     */
    private static String bill(int id, String status, int payProperty) {
        return "{\"id\":" + id + ",\"billno\":\"B" + id + "\",\"billstatus\":\"" + status + "\",\"org\":1,\"payproperty\":"
                + payProperty + ",\"bookdate\":\"2026-01-05\"}";
    }

    private static void select(ListView view, long... ids) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (long id : ids) {
            rows.add(new ListSelectedRow(id));
        }
        view.getBillList().setSelectedRows(rows);
    }

    /** A bill of one row with its open (not written off) amounts equal to the row's: quantity, price tax included. */
    private static String openBill(int id, int qty, int taxPrice) {
        // The closing brace of the plain bill is cut off so the contact, amounts and one entry row
        // can be appended. The bill is audited (status C) with pay property 8. Its row id is the
        // bill id followed by 1, for example 11 for bill 1.
        int total = qty * taxPrice;
        String b = bill(id, "C", 8);
        return b.substring(0, b.length() - 1) + ",\"asstacttype\":\"bd_supplier\",\"asstact\":10,\"currency\":1,"
                + "\"pricetaxtotal\":" + total + ",\"unwoffamt\":" + total + ",\"unwofflocamt\":" + total
                + ",\"entry\":[{\"id\":" + id + "1,\"e_quantity\":" + qty + ",\"e_pricetaxtotal\":" + total
                + ",\"e_unwoffqty\":" + qty + ",\"e_unwoffamt\":" + total + ",\"e_unwofflocamt\":" + total + "}]}";
    }

    @Test
    void matchVerifyWritesOffRedAgainstBlueAfterConfirm() {
        // blue 10 x 113 = 1130 against red -4 x 113 = -452: 452 of each is written off
        ListView view = openList(openBill(1, 10, 113) + "," + openBill(2, -4, 113));
        select(view, 1L, 2L);
        view.click("matchverify");
        // The write-off waits for a confirmation; nothing is changed before it is answered.
        assertNotNull(view.getPendingConfirm());
        view.answerConfirm(MessageBoxResult.Yes);
        assertTrue(view.getMessages().toString().contains("红蓝冲回成功"), view.getMessages().toString());
        DynamicObject blue = BusinessDataServiceHelper.loadSingle(1L, "ap_busbill");
        DynamicObject red = BusinessDataServiceHelper.loadSingle(2L, "ap_busbill");
        // The blue bill keeps 1130 − 452 = 678 open, and its row keeps 10 − 4 = 6 of its quantity.
        assertEquals(0, new BigDecimal("678").compareTo(blue.getBigDecimal("unwoffamt")));
        assertEquals(0, new BigDecimal("6").compareTo(blue.getDynamicObjectCollection("entry").get(0).getBigDecimal("e_unwoffqty")));
        assertEquals(0, red.getBigDecimal("unwoffamt").signum());
        List<DynamicObject> woffBills = new ArrayList<>();
        // The write-off bills are the ones flagged isselfwoff, and each one is saved already
        // audited.
        for (DynamicObject bill : MemoryStore.all("ap_busbill")) {
            if (bill.getBoolean("isselfwoff")) {
                woffBills.add(bill);
                assertEquals("C", bill.getString("billstatus"));
            }
        }
        assertEquals(2, woffBills.size());
        // The first write-off bill found negates the written-off part of the blue bill, −452 with
        // bill 1 as its source. The second carries +452.
        assertEquals(0, new BigDecimal("-452").compareTo(woffBills.get(0).getBigDecimal("pricetaxtotal")));
        assertEquals(1L, woffBills.get(0).getLong("sourcebillid"));
        assertEquals(0, new BigDecimal("452").compareTo(woffBills.get(1).getBigDecimal("pricetaxtotal")));
    }

    @Test
    void theRestOfAnAmountBasedRowWrittenOffAfterAPartTakesTheRestAsItsPrice() {
        // amount-based blue 1 x 1130 against red 452, then against red 678: the second write-off row is -1 x 678
        String amountBased = "\"payproperty\":7";
        ListView view = openList(openBill(1, 1, 1130).replace("\"payproperty\":8", amountBased) + ","
                + openBill(2, -1, 452).replace("\"payproperty\":8", amountBased) + ","
                + openBill(3, -1, 678).replace("\"payproperty\":8", amountBased));
        // Two rounds, each selecting the blue bill with one red bill and confirming; the blue bill
        // has 678 open after the first round.
        for (long red = 2; red <= 3; red++) {
            select(view, 1L, red);
            view.click("matchverify");
            view.answerConfirm(MessageBoxResult.Yes);
        }
        DynamicObject rest = null;
        for (DynamicObject bill : MemoryStore.all("ap_busbill")) {
            if (bill.getBoolean("isselfwoff") && bill.getLong("sourcebillid") == 1L
                    && bill.getBigDecimal("pricetaxtotal").compareTo(new BigDecimal("-678")) == 0) {
                rest = bill;
            }
        }
        assertNotNull(rest);
        DynamicObject row = rest.getDynamicObjectCollection("entry").get(0);
        // For an amount-based row, the second write-off takes the row's full remaining quantity,
        // −1, and uses the remaining amount, 1130 − 452 = 678, as the tax-included unit price.
        assertEquals(0, new BigDecimal("-1").compareTo(row.getBigDecimal("e_quantity")));
        assertEquals(0, new BigDecimal("678").compareTo(row.getBigDecimal("e_taxunitprice")));
    }

    @Test
    void matchVerifyRefusesWrongSelections() {
        // Bill 1 is audited and not amount-based, bill 2 is only at status B, and bill 3 is
        // audited but amount-based.
        ListView view = openList(bill(1, "C", 8) + "," + bill(2, "B", 8) + "," + bill(3, "C", 7));
        select(view, 1L);
        view.click("matchverify");
        assertTrue(view.getMessages().toString().contains("请至少选择两条记录进行红蓝冲回"), view.getMessages().toString());
        // Two bills where one is not audited are refused before any basis check.
        select(view, 1L, 2L);
        view.click("matchverify");
        assertTrue(view.getMessages().toString().contains("请先提交审核"), view.getMessages().toString());
        // Both are audited, but pay properties 8 and 7 differ in basis, so the pair is refused.
        select(view, 1L, 3L);
        view.click("matchverify");
        assertTrue(view.getMessages().toString().contains("请选择相同基准的单据进行暂估红蓝冲回"), view.getMessages().toString());
        // None of the refused selections left a confirmation waiting.
        assertNull(view.getPendingConfirm());
    }

    @Test
    void batchWriteOffOfChosenRowsAsksToSubmitForAuditFirst() throws Exception {
        // Runs through host commands instead of view calls. Bill 2 is only at status B, so the
        // chosen rows include an unaudited bill.
        openList(openBill(1, 10, 113) + "," + bill(2, "B", 8));
        host.execute("list ap_busbill");
        host.execute("select 1,2");
        host.execute("click tblbatchwoff");
        assertTrue(host.getView().getMessages().toString().contains("请先提交审核"), host.getView().getMessages().toString());
        // No write-off bill was created; the store still holds only the two loaded bills.
        assertEquals(2, MemoryStore.all("ap_busbill").size());
    }
}
