/*
 * Tests the ap_invoice list: the match, assign, collect and inv4matchinv actions, the assign
 * picker that links an invoice to a payable, and push-and-save from the list. Each test starts a
 * fresh store through boot. openList adds org 1, a full permission row and the given invoice
 * objects, then opens the list with no parent. Selection is set on the bill list by primary key
 * before an item click or an operation is fired.
 */
package kd.fi.ap.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.HostRunner;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormViews;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The invoice lists (InvoiceList, InvoiceList4Fin with InvoiceList4FinOp, InvoiceList4Cloud). */
class InvoiceListTest {

    private static HostRunner boot(String data) {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        RequestContext.get().setCurrUserId(1L);
        host.boot();
        host.loadData(data);
        return host;
    }

    private static ListView openList(String invoices) {
        HostRunner host = boot("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\",\"fisbankroll\":true,\"enable\":\"1\"}],"
                + "\"perm_userperm\":[{\"holder\":\"1\",\"entitynum\":\"*\",\"permitem\":\"*\"}],"
                + "\"ap_invoice\":[" + invoices + "]}");
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("ap_invoice");
        return FormViews.openList(parameter, null);
    }

    /**
     * Builds an audited invoice of org 1 with total and unrelated amount 100. Only the id and the
     * invoice status vary.
     */
    private static String invoice(int id, String invoiceStatus) {
        return "{\"id\":" + id + ",\"billno\":\"INV-" + id + "\",\"billstatus\":\"C\",\"org\":1,\"invoicestatus\":\""
                + invoiceStatus + "\",\"pricetaxtotal\":100,\"unrelatedamt\":100}";
    }

    /**
     * Replaces the whole selection; called with no ids it clears it.
     */
    private static void select(ListView view, long... ids) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (long id : ids) {
            rows.add(new ListSelectedRow(id));
        }
        view.getBillList().setSelectedRows(rows);
    }

    @Test
    void invoiceMatchIsRefusedByTheLicence() {
        ListView view = openList(invoice(21, "0"));
        // The button is hidden from the start; the click is still fired to check the refusal it
        // gives.
        assertEquals(Boolean.FALSE, view.getVisibleStates().get("tblinvmatch"));
        select(view, 21L);
        view.fireItemClick("tblinvmatch", null);
        // the licence stand-in refuses: no match page, no further checks
        assertEquals("[error: 没有可用的许可。]", view.getMessages().toString());
        assertTrue(view.getShownForms().isEmpty());
    }

    @Test
    void assignIsRefusedForAbnormalInvoices() {
        // Invoice 21 has status 0 and invoice 22 has status 2.
        ListView view = openList(invoice(21, "0") + "," + invoice(22, "2"));
        select(view, 21L, 22L);
        // Assign is judged per bill. 22 fails validation and 21 succeeds, so the result is not a
        // success overall, yet it still lists 21 among its success ids.
        OperationResult result = view.invokeOperation("assign");
        assertFalse(result.isSuccess());
        assertEquals("发票状态为异常/红冲/作废/失控，不允许指定应付。", result.getMessage());
        assertEquals(1, result.getAllErrorOrValidateInfo().size());
        assertEquals(22L, result.getAllErrorOrValidateInfo().get(0).getPkValue());
        assertTrue(result.getSuccessPkIds().contains(21L));
    }

    @Test
    void collectWantsNoSelection() {
        ListView view = openList(invoice(21, "0"));
        select(view, 21L);
        view.fireItemClick("tblcollect", null);
        assertEquals("tip: 发票采集无需选择单据，请取消勾选后重试。", view.getMessages().get(0));
        assertTrue(view.getShownForms().isEmpty());
        // Clearing the selection lets the same click open ap_invcollect.
        select(view);
        view.fireItemClick("tblcollect", null);
        assertEquals("ap_invcollect", view.getShownForms().get(0).getFormId());
    }

    /**
     * Overload where the matched flag and the unrelated amount vary. An unrelated amount of 100
     * equals the total, so the invoice has nothing assigned yet.
     */
    private static String invoice(int id, boolean matched, int unrelated) {
        return "{\"id\":" + id + ",\"billno\":\"INV-" + id + "\",\"billstatus\":\"C\",\"org\":1,\"asstacttype\":\"bd_supplier\",\"invoicetype\":\"SP\",\"ismatched\":" + matched
                + ",\"pricetaxtotal\":100,\"unrelatedamt\":" + unrelated + "}";
    }

    @Test
    void matchingOpensTheMatchFormOnlyForUnrelatedInvoicesOfOneMatchState() {
        ListView view = openList(invoice(21, false, 100) + "," + invoice(22, true, 100) + "," + invoice(23, false, 100) + ","
                + invoice(24, false, 40));
        // 21 is unmatched and 22 matched, so the mixed match states are refused.
        select(view, 21L, 22L);
        view.invokeOperation("inv4matchinv");
        assertEquals("tip: “匹配状态”不同，不允许进行匹配，请勾选“匹配状态”相同的数据重试。", view.getMessages().get(0));
        // 24 has only 40 of its 100 unrelated, so part of it is already assigned and it is
        // refused. The tip is at index 1 because messages build up.
        select(view, 24L);
        view.invokeOperation("inv4matchinv");
        assertEquals("tip: 存在已关联指定应付单，不允许进行匹配，请勾选未关联指定应付单的数据重试。", view.getMessages().get(1));
        assertTrue(view.getShownForms().isEmpty());
        // 21 and 23 are both unmatched with nothing assigned, so the match form opens with both
        // ids in invids.
        select(view, 21L, 23L);
        view.invokeOperation("inv4matchinv");
        assertEquals(1, view.getShownForms().size());
        assertEquals("ap_matchinvoice", view.getShownForms().get(0).getFormId());
        assertEquals(2, ((java.util.Collection<?>) view.getShownForms().get(0).getCustomParams().get("invids")).size());
    }

    @Test
    void thePayableChosenInThePickerGetsTheInvoice() throws Exception {
        // Invoice 11 totals 113; payable 21 has 200 uninvoiced and the same supplier 5 and
        // currency 1.
        HostRunner host = boot("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"}],"
                + "\"perm_userperm\":[{\"holder\":\"1\",\"entitynum\":\"*\",\"permitem\":\"*\"}],"
                + "\"msmod_writeofftype\":[{\"id\":1893667005572058112,\"number\":\"inv_ap\"}],"
                + "\"bos_entityobject\":[{\"id\":\"ap_finapbill\",\"number\":\"ap_finapbill\"},{\"id\":\"ap_invoice\",\"number\":\"ap_invoice\"}],"
                + "\"bd_currency\":[{\"id\":1,\"number\":\"CNY\",\"name\":\"CNY\"}],"
                + "\"bd_supplier\":[{\"id\":5,\"number\":\"S1\",\"name\":\"Sup 1\"}],"
                + "\"ap_invoice\":[{\"id\":11,\"billno\":\"INV1\",\"org\":1,\"currency\":1,\"basecurrency\":1,\"billstatus\":\"C\","
                + "\"invoicestatus\":\"0\",\"invoiceno\":\"N1\",\"asstacttype\":\"bd_supplier\",\"asstact\":5,\"receivablessupp\":5,"
                + "\"pricetaxtotal\":113,\"tax\":13,\"amount\":100,\"unrelatedamt\":113,"
                + "\"entry\":[{\"id\":111,\"e_pricetaxtotal\":113,\"e_unrelatedamt\":113}]}],"
                + "\"ap_finapbill\":[{\"id\":21,\"billno\":\"AP1\",\"org\":1,\"currency\":1,\"basecurrency\":1,\"billstatus\":\"C\","
                + "\"asstacttype\":\"bd_supplier\",\"asstact\":5,\"pricetaxtotal\":200,\"uninvoicedamt\":200,"
                + "\"detailentry\":[{\"id\":211,\"e_pricetaxtotal\":200,\"e_uninvoicedamt\":200}]}]}");
        // The list is opened, invoice 11 selected and assign clicked. "shown" opens the requested
        // picker, 21 is selected there, and "close" hands the choice back.
        host.execute("list ap_invoice");
        host.execute("select 11");
        host.execute("click tbl_assign");
        host.execute("shown");
        host.execute("select 21");
        host.execute("close");
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(21L, "ap_finapbill");
        // 200 - 113 = 87 remains uninvoiced, and the payable's inventry row points at invoice 11.
        assertEquals(0, new BigDecimal("87").compareTo(bill.getBigDecimal("uninvoicedamt")));
        assertEquals(11L, bill.getDynamicObjectCollection("inventry").get(0).getLong("invid"));
    }

    @Test
    void pushKeepsThePayableOfTheAuditedInvoiceAndReportsTheDraft() throws Exception {
        // Invoice 51 gets an entry row by replacing its closing brace. Invoice 52's billstatus is
        // switched from C to A.
        HostRunner host = boot("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"}],"
                + "\"perm_userperm\":[{\"holder\":\"1\",\"entitynum\":\"*\",\"permitem\":\"*\"}],"
                + "\"bd_currency\":[{\"id\":7,\"number\":\"CNY\",\"name\":\"CNY\"}],"
                + "\"ap_init\":[{\"id\":91,\"org\":1,\"standardcurrency\":7,\"startdate\":\"2026-01-01\"}],"
                + "\"ap_invoice\":[" + invoice(51, "0").replace("}", ",\"entry\":[{\"id\":511,\"e_pricetaxtotal\":100,\"e_unrelatedamt\":100}]}")
                + "," + invoice(52, "0").replace("\"C\"", "\"A\"") + "]}");
        host.execute("list ap_invoice");
        host.execute("select 51 52");
        host.execute("do pushandsave");
        OperationResult result = host.getView().getOperationResults().get(0);
        // Only 51 succeeds. The message for 52 begins with its billno INV-52.
        assertEquals("[51]", result.getSuccessPkIds().toString());
        assertTrue(result.getMessage().startsWith("INV-52 "), result.getMessage());
        // One payable exists, sourced from 51; none was made for 52.
        DynamicObject[] payables = BusinessDataServiceHelper.load("ap_finapbill", "sourcebillid", null);
        assertEquals(1, payables.length);
        assertEquals(51L, payables[0].getLong("sourcebillid"));
    }
}
