/*
 * Tests the payable list's assign button (bar_assign), which opens the invoice picker. The
 * clickAssign helper builds the same fixture each time: one audited invoice and two payables for
 * one org, currency and supplier. It then opens the ap_finapbill list, selects the given ids and
 * clicks the button. Each test reads the returned view's messages and shown forms. Because every
 * call rebuilds the store, the two calls in one test do not share data.
 */
package kd.fi.ap.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.host.HostRunner;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormViews;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.MemoryStore;

/** The finance payable list seen from the invoice side. */
class FinApBillList4InvTest {

    /**
     * The more argument is spliced in just before the closing brace of the fixture, so it must be
     * empty or start with a comma. It can add whole tables, such as an exchange apply.
     */
    private static ListView clickAssign(String more, Object... ids) {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        // User 1 matches the perm_userperm holder "1", whose "*" entity and permission entries let
        // the click pass the permission check.
        RequestContext.get().setCurrUserId(1L);
        // The store is cleared before boot and load so rows left by an earlier call or test cannot
        // change the result.
        MemoryStore.clear();
        host.boot();
        // Payables 31 and 32 still have 100 and 50 uninvoiced, and invoice 21 has an unrelated 100
        // to assign against them.
        host.loadData("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"}],"
                + "\"perm_userperm\":[{\"holder\":\"1\",\"entitynum\":\"*\",\"permitem\":\"*\"}],"
                + "\"bd_currency\":[{\"id\":1,\"number\":\"CNY\",\"name\":\"RMB\",\"amtprecision\":2}],"
                + "\"bd_supplier\":[{\"id\":5,\"number\":\"S1\",\"name\":\"Sup 1\"}],"
                + "\"ap_invoice\":[{\"id\":21,\"billno\":\"INV-1\",\"billstatus\":\"C\",\"org\":1,\"currency\":1,"
                + "\"asstacttype\":\"bd_supplier\",\"asstact\":5,\"pricetaxtotal\":100,\"unrelatedamt\":100}],"
                + "\"ap_finapbill\":[{\"id\":31,\"billno\":\"AP-1\",\"billstatus\":\"B\",\"org\":1,\"currency\":1,"
                + "\"asstacttype\":\"bd_supplier\",\"asstact\":5,\"pricetaxtotal\":100,\"uninvoicedamt\":100},"
                + "{\"id\":32,\"billno\":\"AP-2\",\"billstatus\":\"B\",\"org\":1,\"currency\":1,"
                + "\"asstacttype\":\"bd_supplier\",\"asstact\":5,\"pricetaxtotal\":50,\"uninvoicedamt\":50}]" + more + "}");
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("ap_finapbill");
        ListView list = FormViews.openList(parameter, null);
        assertNotNull(list);
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        // Each id becomes one selected row, so passing no ids clicks with an empty selection.
        for (Object id : ids) {
            rows.add(new ListSelectedRow(id));
        }
        list.getBillList().setSelectedRows(rows);
        list.fireItemClick("bar_assign", null);
        return list;
    }

    @Test
    void assignOpensTheInvoicePickerForOneBillOnly() {
        ListView list = clickAssign("", 31L);
        assertTrue(list.getMessages().isEmpty(), String.valueOf(list.getMessages()));
        assertEquals(1, list.getShownForms().size());
        ListShowParameter picker = (ListShowParameter) list.getShownForms().get(0);
        assertEquals("ap_invoice", picker.getBillFormId());
        assertEquals("true", picker.getCustomParam("apassign"));

        // Two selected payables give the single-row tip and open no picker.
        list = clickAssign("", 31L, 32L);
        assertEquals("[tip: 请选择单条数据。]", String.valueOf(list.getMessages()));
        assertTrue(list.getShownForms().isEmpty());
    }

    @Test
    void assignIsRefusedWhileAnExchangeOfTheBillsInvoicesIsOpen() {
        // The open exchange apply 71 names payable 31 in its old-invoice rows, so assigning
        // payable 31 is refused with one error that starts with its bill number AP-1.
        ListView list = clickAssign(",\"ap_replaceinvapply\":[{\"id\":71,\"billno\":\"RI-1\",\"billstatus\":\"B\",\"org\":1,"
                + "\"oldinventry\":[{\"o_apbillid\":31}]}]", 31L);
        assertTrue(list.getShownForms().isEmpty());
        assertEquals(1, list.getMessages().size());
        assertTrue(list.getMessages().get(0).startsWith("error: 单据编号“AP-1”"), String.valueOf(list.getMessages()));
    }
}
