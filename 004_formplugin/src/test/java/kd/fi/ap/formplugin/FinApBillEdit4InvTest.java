package kd.fi.ap.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.HostRunner;
import kd.bos.mvc.FormViews;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;

/** J11: the invoice side of the finance payable edit screen: invoice rows and the invoice buttons. */
class FinApBillEdit4InvTest {

    private static FormView openBill() {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        RequestContext.get().setCurrUserId(1L);
        MemoryStore.clear();
        host.boot();
        host.loadData("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\",\"fisbankroll\":true,\"enable\":\"1\"}],"
                + "\"perm_userperm\":[{\"holder\":\"1\",\"entitynum\":\"*\",\"permitem\":\"*\"}],"
                + "\"bd_currency\":[{\"id\":1,\"number\":\"CNY\",\"name\":\"RMB\",\"amtprecision\":2}],"
                + "\"bd_exratetable\":[{\"id\":1,\"number\":\"ER\",\"name\":\"Rates\"}],"
                + "\"ap_init\":[{\"org\":1,\"standardcurrency\":1,\"exratetable\":1,\"startdate\":\"2024-01-01\"}],"
                + "\"bos_billtype\":[{\"id\":11,\"number\":\"ApFin_pur_BT_S\",\"name\":\"Purchase\"}],"
                + "\"bd_supplier\":[{\"id\":5,\"number\":\"S1\",\"name\":\"Sup 1\"}],"
                + "\"er_invoicecloudcfg\":[{\"id\":61,\"org\":1}],"
                + "\"ap_finapbill\":[{\"id\":31,\"billno\":\"AP-1\",\"billstatus\":\"A\",\"org\":1,\"billtypeid\":11,"
                + "\"currency\":1,\"basecurrency\":1,\"exchangerate\":1,\"bizdate\":\"2024-06-01\","
                + "\"pricetaxtotal\":100,\"inventry\":["
                + "{\"invid\":21,\"i_billno\":\"INV-1\",\"i_serialno\":\"SN-1\",\"i_srctype\":\"2\",\"i_invoiceno\":\"N1\",\"i_invoicecode\":\"C1\",\"i_pricetaxtotal\":60},"
                + "{\"i_srctype\":\"1\",\"i_invoiceno\":\"N2\",\"i_pricetaxtotal\":40}]}]}");
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("ap_finapbill");
        parameter.setPkId(31L);
        parameter.setStatus(OperationStatus.EDIT);
        parameter.setCustomParam("isPeriod", Boolean.FALSE);
        FormView view = FormViews.open(parameter, null);
        assertNotNull(view);
        return view;
    }

    private static void deleteInvoiceRow(FormView view, int row) {
        ((EntryGrid) view.getControl("inventry")).selectRows(row);
        view.fireItemClick("i_deleteentry", null);
    }

    @Test
    void onlyCollectedOrAssignedInvoiceRowsMayBeDeleted() {
        FormView view = openBill();
        int before = view.getMessages().size();
        deleteInvoiceRow(view, 0);
        assertEquals(before + 1, view.getMessages().size());
        assertEquals("error: 发票号码“N1”，发票代码“C1”：行来源是发票采集、应付指定发票、应收协同时才可删除。",
                view.getMessages().get(before));
        assertEquals(2, view.getModel().getEntryRowCount("inventry"));

        deleteInvoiceRow(view, 1);
        assertEquals(before + 1, view.getMessages().size(), String.valueOf(view.getMessages()));
        assertEquals(1, view.getModel().getEntryRowCount("inventry"));
        assertEquals("N1", view.getModel().getValue("i_invoiceno", 0));
    }

    @Test
    void theInvoiceAssistantNeedsACounterparty() {
        FormView view = openBill();
        int before = view.getMessages().size();
        view.fireItemClick("bar_collect", null);
        assertEquals("tip: 往来户不能为空，请修改。", view.getMessages().get(before));
        assertTrue(view.getShownForms().isEmpty());
    }

    @Test
    void syncingTheInvoiceStatusTakesTheCloudStatus() {
        FormView view = openBill();
        new HostRunner(new PrintStream(new ByteArrayOutputStream(), true)).loadData(
                "{\"ap_invoice\":[{\"id\":21,\"billno\":\"INV-1\",\"org\":1,\"invoiceno\":\"N1\",\"invoicecode\":\"C1\",\"invoicestatus\":\"0\"}],"
                + "\"rim_invoice\":[{\"id\":901,\"invoiceno\":\"N1\",\"invoicecode\":\"C1\",\"invoicestatus\":\"2\"}]}");
        ((EntryGrid) view.getControl("inventry")).selectRows(0);
        view.fireItemClick("i_sysinvstatus", null);
        assertEquals("2", view.getModel().getValue("i_invoicestatus", 0), String.valueOf(view.getMessages()));
    }

    @Test
    void viewingTheInvoicesOpensTheInvoicePage() {
        FormView view = openBill();
        view.invokeOperation("toviewinvoice");
        assertEquals("er_invoicecloudpage_pc", view.getShownForms().get(0).getFormId(), String.valueOf(view.getMessages()));
        assertEquals("[SN-1]", String.valueOf((Object) view.getShownForms().get(0).getCustomParam("serialNos")));
    }
}
