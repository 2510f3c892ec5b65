/*
 * Checks the payment apply list actions: close with invoice release, pay under supplier payment
 * hold, viewing invoices, assigning an invoice from a picker, unclose, push to a change bill and
 * push to a pay bill. Most tests share openList, which opens the list through FormViews and sets
 * the selection with select. Tests that need permissions or another fixture boot their own
 * HostRunner and drive it with command strings. Outcomes are read from the list's messages,
 * pending confirm and operation results, or from MemoryStore.
 */
package kd.fi.ap.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.HostRunner;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormViews;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The payment apply lists (ApplyPayListPlugin, ApplyPayListPlugin4Inv). */
class ApplyPayListPluginTest {

    /**
     * Supplier 10 is on payment hold and supplier 11 is not. Apply 1 uses supplier 10 and links
     * invoice 90 with source type 3. Apply 2 uses supplier 11 and has a locked amount of 5. Apply
     * 3 is the only one flagged isprepayinvoice and has no invoice rows.
     */
    private static ListView openList() {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        RequestContext.get().setCurrUserId(1L);
        host.boot();
        host.loadData("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"}],"
                + "\"bd_supplier\":[{\"id\":10,\"number\":\"S10\",\"name\":\"Held supplier\",\"payhold\":true},"
                + "{\"id\":11,\"number\":\"S11\",\"name\":\"Free supplier\"}],"
                + "\"ap_invoice\":[{\"id\":90,\"billno\":\"INV90\",\"businesssource\":\"ap_payapply\",\"unrelatedamt\":100,\"pricetaxtotal\":100}],"
                + "\"ap_payapply\":["
                + "{\"id\":1,\"billno\":\"PA1\",\"billstatus\":\"C\",\"applyorg\":1,\"entry\":[{\"e_asstacttype\":\"bd_supplier\",\"e_asstact\":10,\"e_closestatus\":\"A\"}],"
                + "\"inventry\":[{\"invid\":90,\"i_srctype\":\"3\"}]},"
                + "{\"id\":2,\"billno\":\"PA2\",\"billstatus\":\"C\",\"applyorg\":1,\"entry\":[{\"e_asstacttype\":\"bd_supplier\",\"e_asstact\":11,\"lockedamt\":5}],"
                + "\"inventry\":[{\"invid\":90}]},"
                + "{\"id\":3,\"billno\":\"PA3\",\"billstatus\":\"C\",\"applyorg\":1,\"isprepayinvoice\":true,\"entry\":[{\"e_asstacttype\":\"bd_supplier\",\"e_asstact\":11}]}]}");
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("ap_payapply");
        return FormViews.openList(parameter, null);
    }

    /**
     * Replaces the list's selection with the given primary keys. Passing no ids leaves the
     * selection empty.
     */
    private static void select(ListView view, long... ids) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (long id : ids) {
            rows.add(new ListSelectedRow(id));
        }
        view.getBillList().setSelectedRows(rows);
    }

    private static String last(List<String> messages) {
        return messages.get(messages.size() - 1);
    }

    @Test
    void closeWarnsWhenInvoicesAreReleased() {
        ListView view = openList();
        // With nothing selected, the close is refused before any confirm.
        view.click("closepay");
        assertTrue(last(view.getMessages()).contains("请选择要执行的数据"), view.getMessages().toString());
        select(view, 1L);
        view.click("closepay");
        // Apply 1 draws the warning about releasing invoices, with a confirm waiting. Apply 2
        // draws only the generic irreversible-close confirm, which is logged with a confirm:
        // prefix.
        assertTrue(last(view.getMessages()).contains("“关闭”后将释放发票"), view.getMessages().toString());
        assertNotNull(view.getPendingConfirm());
        select(view, 2L);
        view.click("closepay");
        assertTrue(last(view.getMessages()).startsWith("confirm: “关闭”操作不可逆，是否继续？"), view.getMessages().toString());
    }

    @Test
    void payIsRefusedForSupplierOnPaymentHold() {
        ListView view = openList();
        select(view, 1L);
        // The result count is taken before the call, so a refused pay shows up as no new operation
        // result.
        int results = view.getOperationResults().size();
        view.invokeOperation("pay");
        assertTrue(last(view.getMessages()).contains("结算供应商“Held supplier”已付款冻结"), view.getMessages().toString());
        assertEquals(results, view.getOperationResults().size());
        select(view, 2L);
        view.invokeOperation("pay");
        // Apply 2's supplier is not on hold, so the pay runs and adds exactly one result.
        assertEquals(results + 1, view.getOperationResults().size());
    }

    @Test
    void payOfAHeldAndAFreeSupplierTogetherIsRefusedNamingOnlyTheHeldOne() {
        ListView view = openList();
        // One held supplier in the selection refuses the whole pay, and the message names only the
        // held supplier.
        select(view, 1L, 2L);
        int results = view.getOperationResults().size();
        view.invokeOperation("pay");
        assertTrue(last(view.getMessages()).contains("结算供应商“Held supplier”已付款冻结"), view.getMessages().toString());
        assertFalse(last(view.getMessages()).contains("Free supplier"), view.getMessages().toString());
        assertEquals(results, view.getOperationResults().size());
    }

    @Test
    void viewInvoiceNeedsOnePrepayBillWithInvoices() {
        ListView view = openList();
        select(view, 1L, 2L);
        // Two bills selected is refused first. Apply 1 lacks isprepayinvoice, so it is refused by
        // bill number. Apply 3 has the flag but no invoice rows, so no linked invoice is found.
        view.invokeOperation("toviewinvoice");
        assertTrue(last(view.getMessages()).contains("请选择一条单据查看"), view.getMessages().toString());
        select(view, 1L);
        view.invokeOperation("toviewinvoice");
        assertTrue(last(view.getMessages()).contains("单据编号“PA1”：“到票预付”打开时，才可查看发票"), view.getMessages().toString());
        select(view, 3L);
        view.invokeOperation("toviewinvoice");
        assertTrue(last(view.getMessages()).contains("未找到关联发票"), view.getMessages().toString());
    }

    @Test
    void theInvoiceChosenInThePickerIsAssignedToTheApply() throws Exception {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        RequestContext.get().setCurrUserId(1L);
        host.boot();
        // Invoice 11 is audited, belongs to supplier 5 and has 113 unrelated, matching the 113
        // applied on apply 1's only row, so the picker can offer it.
        host.loadData("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"}],"
                + "\"perm_userperm\":[{\"holder\":\"1\",\"entitynum\":\"*\",\"permitem\":\"*\"}],"
                + "\"bd_currency\":[{\"id\":1,\"number\":\"CNY\",\"name\":\"CNY\"}],"
                + "\"bd_supplier\":[{\"id\":5,\"number\":\"S1\",\"name\":\"Sup 1\"}],"
                + "\"ap_invoice\":[{\"id\":11,\"billno\":\"INV1\",\"org\":1,\"currency\":1,\"billstatus\":\"C\",\"invoicestatus\":\"0\","
                + "\"asstacttype\":\"bd_supplier\",\"asstact\":5,\"receivablessupp\":5,\"pricetaxtotal\":113,\"unrelatedamt\":113,"
                + "\"entry\":[{\"id\":111,\"e_pricetaxtotal\":113,\"e_unrelatedamt\":113}]}],"
                + "\"ap_payapply\":[{\"id\":1,\"billno\":\"PA1\",\"billstatus\":\"A\",\"applyorg\":1,\"settleorg\":1,\"settlecurrency\":1,"
                + "\"isprepayinvoice\":true,\"entry\":[{\"id\":101,\"e_asstacttype\":\"bd_supplier\",\"e_asstact\":5,\"e_applyamount\":113}]}]}");
        host.execute("list ap_payapply");
        host.execute("select 1");
        // bar_assign opens the invoice picker. Selecting invoice 11 and closing the picker writes
        // one inventry row with invid 11 to the stored apply.
        host.execute("click bar_assign");
        host.execute("shown");
        host.execute("select 11");
        host.execute("close");
        DynamicObjectCollection rows = BusinessDataServiceHelper.loadSingle(1L, "ap_payapply").getDynamicObjectCollection("inventry");
        assertEquals(1, rows.size());
        assertEquals(11L, rows.get(0).getLong("invid"));
    }

    @Test
    void closeClosesTheRowsAndReleasesTheInvoicesAndUncloseOpensTheRows() {
        ListView view = openList();
        select(view, 1L);
        view.click("closepay");
        // Confirming the close sets the row to status B, drops the invoice rows and resets invoice
        // 90's businesssource to a single space. Unclose then restores status A.
        view.answerConfirm(MessageBoxResult.Yes);

        DynamicObject bill = MemoryStore.get("ap_payapply", 1L);
        assertEquals("B", bill.getDynamicObjectCollection("entry").get(0).getString("e_closestatus"));
        assertEquals(0, bill.getDynamicObjectCollection("inventry").size());
        assertEquals(" ", MemoryStore.get("ap_invoice", 90L).getString("businesssource"));

        view.invokeOperation("unclosepay");
        assertEquals("A", MemoryStore.get("ap_payapply", 1L).getDynamicObjectCollection("entry").get(0).getString("e_closestatus"));
    }

    @Test
    void pushUpdateMakesAChangeBillOfTheApply() {
        ListView view = openList();
        select(view, 1L);
        // Push update creates one ap_payapplychange whose sourcebillid and entry sourcebillno
        // point back at apply 1.
        view.invokeOperation("pushupdate");

        List<DynamicObject> changes = MemoryStore.all("ap_payapplychange");
        assertEquals(1, changes.size());
        assertEquals(1L, changes.get(0).getLong("sourcebillid"));
        assertEquals("PA1", changes.get(0).getDynamicObjectCollection("entry").get(0).getString("sourcebillno"));
    }

    @Test
    void payPushesTheOpenRowsIntoAPayBill() throws Exception {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        // PA1 is audited, with an open row of 500 and a closed row of 300. PA2 is still a draft in
        // status A.
        host.loadData("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"}],"
                + "\"perm_userperm\":[{\"holder\":\"1\",\"entitynum\":\"*\",\"permitem\":\"*\"}],"
                + "\"ap_payapply\":[{\"id\":1,\"billno\":\"PA1\",\"billstatus\":\"C\",\"applyorg\":1,\"entry\":["
                + "{\"id\":11,\"e_approvedseleamt\":500},"
                + "{\"id\":12,\"e_approvedseleamt\":300,\"e_closestatus\":\"B\"}]},"
                + "{\"id\":2,\"billno\":\"PA2\",\"billstatus\":\"A\",\"applyorg\":1,\"entry\":[{\"id\":21,\"e_approvedseleamt\":70}]}]}");
        host.execute("list ap_payapply");
        host.execute("select 1 2");
        // Only PA1's open 500 row becomes a pay bill row. The closed row adds nothing, and PA2 is
        // refused by name in the first operation result.
        host.execute("click bar_pay pay");
        // the draft PA2 is refused by name, the audited PA1 is still paid
        assertTrue(host.getView().getOperationResults().get(0).getMessage().startsWith("PA2 does not meet the condition"));

        List<DynamicObject> payBills = MemoryStore.all("cas_paybill");
        assertEquals(1, payBills.size());
        DynamicObjectCollection rows = payBills.get(0).getDynamicObjectCollection("entry");
        assertEquals(1, rows.size());
        assertEquals(0, new java.math.BigDecimal("500").compareTo(rows.get(0).getBigDecimal("e_payableamt")));
    }

    @Test
    void payRefusesByNameAnApplyItsOpenRowsLeaveNothingOfAndPaysAPartlyPaidRowsRest() throws Exception {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        // PA1's open row has all 300 locked and its other row is closed, so nothing is left to
        // pay. PA2's row has 400 approved and 150 locked, leaving 250.
        host.loadData("{\"perm_userperm\":[{\"holder\":\"1\",\"entitynum\":\"*\",\"permitem\":\"*\"}],\"ap_payapply\":["
                + "{\"id\":1,\"billno\":\"PA1\",\"billstatus\":\"C\",\"entry\":[{\"id\":11,\"e_approvedseleamt\":300,"
                + "\"lockedamt\":300},{\"id\":12,\"e_approvedseleamt\":200,\"e_closestatus\":\"B\"}]},"
                + "{\"id\":2,\"billno\":\"PA2\",\"billstatus\":\"C\",\"entry\":[{\"id\":21,\"e_approvedseleamt\":400,\"lockedamt\":150}]}]}");
        for (String command : new String[]{"list ap_payapply", "select 1 2", "click bar_pay pay"}) {
            host.execute(command);
        }
        // PA1's open row is paid in full and its other row closed: refused by name; PA2's row pays its rest 250
        assertEquals(java.util.Collections.singletonList(2L), host.getView().getOperationResults().get(0).getSuccessPkIds());
        assertTrue(host.getView().getOperationResults().get(0).getMessage().startsWith("PA1 does not meet the condition"));
        DynamicObject row = MemoryStore.all("cas_paybill").get(0).getDynamicObjectCollection("entry").get(0);
        assertEquals(0, new java.math.BigDecimal("250").compareTo(row.getBigDecimal("e_payableamt")));
        assertEquals(0, new java.math.BigDecimal("400").compareTo(BusinessDataServiceHelper.loadSingle(2L, "ap_payapply")
                .getDynamicObjectCollection("entry").get(0).getBigDecimal("lockedamt")));
    }
}
