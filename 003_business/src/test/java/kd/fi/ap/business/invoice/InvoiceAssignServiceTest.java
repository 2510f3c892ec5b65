/*
 * Tests InvoiceAssignService on a payable's invoice list and on invoice validation. boot loads two
 * orgs, supplier S1 in two versions (ids 5 and 55 sharing masterid 5) and S2, three payables of
 * supplier 5, and eight invoices built by inv that differ in one condition each from invoice 11.
 * The first test runs the filter of the list the service builds and checks the payable checks; the
 * second checks which invoices validateInvoice names and with what text.
 */
package kd.fi.ap.business.invoice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.HostRunner;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/** Which invoices a payable may be assigned, and which invoices may be assigned at all. */
class InvoiceAssignServiceTest {

    private static HostRunner boot() {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        host.loadData("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"},{\"id\":2,\"number\":\"O2\",\"name\":\"Org 2\"}],"
                + "\"bd_currency\":[{\"id\":1,\"number\":\"CNY\",\"name\":\"CNY\"}],"
                + "\"bd_supplier\":[{\"id\":5,\"number\":\"S1\",\"masterid\":5},{\"id\":55,\"number\":\"S1\",\"masterid\":5},{\"id\":6,\"number\":\"S2\",\"masterid\":6}],"
                + "\"ap_finapbill\":[{\"id\":21,\"billno\":\"AP1\",\"org\":1,\"currency\":1,\"billstatus\":\"C\",\"asstacttype\":\"bd_supplier\",\"asstact\":5,\"uninvoicedamt\":100},"
                + "{\"id\":22,\"billno\":\"AP2\",\"org\":1,\"currency\":1,\"billstatus\":\"C\",\"asstacttype\":\"bd_supplier\",\"asstact\":5,\"uninvoicedamt\":0},"
                + "{\"id\":23,\"billno\":\"AP3\",\"org\":1,\"currency\":1,\"billstatus\":\"A\",\"asstacttype\":\"bd_supplier\",\"asstact\":5,\"uninvoicedamt\":50}],"
                + "\"ap_invoice\":[" + inv(11, "C", "0", 1, 5, 113, false) + "," + inv(12, "C", "7", 1, 55, 50, false) + ","
                + inv(13, "C", "0", 1, 6, 70, false) + "," + inv(14, "B", "0", 1, 5, 30, false) + ","
                + inv(15, "C", "2", 1, 5, 30, false) + "," + inv(16, "C", "0", 2, 5, 30, false) + "," + inv(17, "C", "0", 1, 5, 0, false) + ","
                + inv(18, "C", "0", 1, 5, 40, true) + "]}");
        return host;
    }

    /**
     * Takes bill status, invoice status, org, supplier, unrelated amount and matched flag; a
     * matched invoice also gets matchstatus "2".
     */
    private static String inv(long id, String status, String invoiceStatus, long org, long supplier, int unrelated, boolean matched) {
        return "{\"id\":" + id + ",\"billno\":\"INV" + id + "\",\"billstatus\":\"" + status + "\",\"invoicestatus\":\"" + invoiceStatus
                + "\",\"org\":" + org + ",\"currency\":1,\"asstacttype\":\"bd_supplier\",\"receivablessupp\":" + supplier
                + ",\"unrelatedamt\":" + unrelated + ",\"ismatched\":" + matched + (matched ? ",\"matchstatus\":\"2\"" : "") + "}";
    }

    private static DynamicObject[] load(String entity, Long... ids) {
        // Sorted by id so the loaded array order is fixed.
        return BusinessDataServiceHelper.load(entity, "id", new QFilter[]{new QFilter("id", "in", ids)}, "id");
    }

    @Test
    void thePayablesInvoiceListOffersOnlyOpenAuditedInvoicesOfItsSupplier() throws Exception {
        HostRunner host = boot();
        host.execute("open ap_finapbill 21");
        FormView view = host.getView();
        // Payable 21 is audited (C) with 100 uninvoiced. The list's own filter is run as a query
        // on ap_invoice ordered by id, so the result shows exactly which invoices the list would
        // offer.
        ListShowParameter list = new InvoiceAssignService().showInvoiceF7(view, load("ap_finapbill", 21L));
        List<Long> offered = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("ap_invoice", "id",
                new QFilter[]{list.getListFilterParameter().getFilter()}, "id")) {
            offered.add(row.getLong("id"));
        }
        // 12: another version of the same supplier, partly reversed; 13 other supplier, 14 unaudited,
        // 15 void, 16 other org, 17 nothing left to relate, 18 already matched
        assertEquals("[11, 12]", offered.toString());
        assertEquals("true", list.getCustomParam("apassigncontianspartredinv"));

        InvoiceAssignService service = new InvoiceAssignService();
        // Payable 22 has 0 uninvoiced, so no list is returned and the view's last message names
        // AP2; payable 23 still has status A, and validateFin answers with a text containing 暂存.
        assertNull(service.showInvoiceF7(view, load("ap_finapbill", 22L)));
        assertTrue(view.getMessages().get(view.getMessages().size() - 1).contains("AP2"));
        assertTrue(service.validateFin(load("ap_finapbill", 23L)).contains("暂存"));
    }

    /**
     * Invoice 11 alone passes with null. Pairs with 11 fail only through what differs between the
     * two, supplier for 13 and org for 16; 17 has nothing left to relate, 14 is status B, 15 has
     * invoice status "2" and 18 is already matched.
     */
    @Test
    void invoicesThatMayNotBeAssignedAreNamed() {
        boot();
        InvoiceAssignService service = new InvoiceAssignService();
        assertNull(service.validateInvoice(load("ap_invoice", 11L)));
        assertTrue(service.validateInvoice(load("ap_invoice", 11L, 13L)).contains("往来户"));
        assertTrue(service.validateInvoice(load("ap_invoice", 17L)).contains("INV17"));
        assertTrue(service.validateInvoice(load("ap_invoice", 14L)).contains("已审核"));
        assertTrue(service.validateInvoice(load("ap_invoice", 15L)).contains("INV15"));
        assertTrue(service.validateInvoice(load("ap_invoice", 18L)).contains("匹配记录"));
        assertTrue(service.validateInvoice(load("ap_invoice", 11L, 16L)).contains("结算组织"));
    }
}
