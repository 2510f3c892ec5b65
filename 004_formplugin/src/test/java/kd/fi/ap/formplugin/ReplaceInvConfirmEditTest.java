/*
 * Opens the replace-invoice confirm form with the ids 301 and 303 passed as a JSON string. It
 * checks that the tip, printed to the host output by "show view", lists those invoices' bill
 * numbers joined by ";" and leaves out 302. It then ticks isreplaceallap and clicks OK, expecting
 * the form to return TRUE and close.
 */
package kd.fi.ap.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;

/** The confirm dialog names the chosen invoices in its tip (show view) and hands the user's answer back. */
class ReplaceInvConfirmEditTest {

    @Test
    void namesTheInvoicesAndReturnsTheAnswer() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The output is captured and read back as UTF-8 so the non-ASCII tip text can be matched
        // exactly.
        HostRunner host = new HostRunner(new PrintStream(out, true, "UTF-8"));
        MemoryStore.clear();
        host.boot();
        host.loadData("{\"ap_invoice\":[{\"id\":301,\"billno\":\"INV-1\"},{\"id\":302,\"billno\":\"INV-2\"},{\"id\":303,\"billno\":\"INV-3\"}]}");
        host.execute("open ap_replaceinvconfirm {\"invoiceids\":\"[301,303]\"}");
        host.execute("show view");
        String shown = out.toString("UTF-8");
        assertTrue(shown.contains("\"tips\":\"所选发票(INV-1;INV-3)关联了多笔财务应付单"), shown);

        host.execute("set isreplaceallap true");
        host.execute("click btnok");
        FormView view = host.getView();
        assertEquals(Boolean.TRUE, view.getReturnData());
        assertTrue(view.isClosed());
    }
}
