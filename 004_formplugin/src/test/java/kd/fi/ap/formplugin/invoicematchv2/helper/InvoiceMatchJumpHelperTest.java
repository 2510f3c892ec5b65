/*
 * Checks InvoiceMatchJumpHelper.openInvoiceMatch. Given a set of invoice ids and the current view,
 * it either asks the view to show ap_invoicematch with those ids or adds a message giving the
 * reasons it refuses. The shared boot loads three invoices under one org and currency and opens
 * invoice 11, so the helper has a view to work with. Success shows as one more shown form; a
 * refusal shows as a new last message and no new form.
 */
package kd.fi.ap.formplugin.invoicematchv2.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.host.HostRunner;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;

/** Jumping from invoices to the match screen opens it only for invoices that may be matched. */
class InvoiceMatchJumpHelperTest {

    private static FormView boot() throws Exception {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        // Invoice 11 is for supplier 5 with 113 of 113 unrelated. Invoice 12 is also for supplier
        // 5, is flagged ismatched, and has only 20 of 50 unrelated. Invoice 13 is for supplier 6
        // with 10 of 10 unrelated.
        host.loadData("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"}],"
                + "\"bd_currency\":[{\"id\":1,\"number\":\"CNY\",\"name\":\"CNY\"}],"
                + "\"bd_supplier\":[{\"id\":5,\"number\":\"S1\",\"name\":\"Supplier 1\"},{\"id\":6,\"number\":\"S2\",\"name\":\"Supplier 2\"}],"
                + "\"ap_invoice\":[{\"id\":11,\"billno\":\"INV1\",\"org\":1,\"currency\":1,\"billstatus\":\"C\",\"invoicestatus\":\"0\","
                + "\"asstacttype\":\"bd_supplier\",\"receivablessupp\":5,\"entry\":[{\"e_pricetaxtotal\":113,\"e_unrelatedamt\":113}]},"
                + "{\"id\":12,\"billno\":\"INV2\",\"org\":1,\"currency\":1,\"billstatus\":\"C\",\"invoicestatus\":\"0\",\"ismatched\":true,"
                + "\"asstacttype\":\"bd_supplier\",\"receivablessupp\":5,\"entry\":[{\"e_pricetaxtotal\":50,\"e_unrelatedamt\":20}]},"
                + "{\"id\":13,\"billno\":\"INV3\",\"org\":1,\"currency\":1,\"billstatus\":\"C\",\"invoicestatus\":\"0\","
                + "\"asstacttype\":\"bd_supplier\",\"receivablessupp\":6,\"entry\":[{\"e_pricetaxtotal\":10,\"e_unrelatedamt\":10}]}]}");
        host.execute("open ap_invoice 11");
        return host.getView();
    }

    @Test
    void aMatchableInvoiceOpensTheMatchScreen() throws Exception {
        FormView view = boot();
        int shown = view.getShownForms().size();
        // The ids are passed as a HashSet of Object.
        InvoiceMatchJumpHelper.openInvoiceMatch(new HashSet<Object>(Collections.singleton(11L)), view);
        assertEquals(shown + 1, view.getShownForms().size());
        FormShowParameter parameter = view.getShownForms().get(shown);
        assertEquals("ap_invoicematch", parameter.getFormId());
        // A single id arrives as a one-element list under invoiceids.
        assertEquals(Collections.singletonList(11L), (List<?>) parameter.getCustomParam("invoiceids"));
    }

    @Test
    void invoicesThatMayNotBeMatchedAreRefusedWithTheReasons() throws Exception {
        FormView view = boot();
        int shown = view.getShownForms().size();
        InvoiceMatchJumpHelper.openInvoiceMatch(new HashSet<Object>(Arrays.asList(11L, 12L)), view);
        String last = view.getMessages().get(view.getMessages().size() - 1);
        // The refusal names invoice 12 together with two reasons, and does not name 11, which
        // passes those checks.
        assertTrue(last.contains("INV2") && last.contains("未关联金额=价税合计") && last.contains("未关联发票匹配记录"), last);
        assertTrue(!last.contains("INV1"), last);

        // Invoice 13 differs from 11 only in its supplier and amounts, so the pair is refused with
        // the supplier message.
        InvoiceMatchJumpHelper.openInvoiceMatch(new HashSet<Object>(Arrays.asList(11L, 13L)), view);
        last = view.getMessages().get(view.getMessages().size() - 1);
        assertTrue(last.contains("供应商需一致"), last);
        // Neither refused call added a shown form.
        assertEquals(shown, view.getShownForms().size());
    }
}
