package kd.fi.ap.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.host.HostRunner;
import kd.bos.mvc.FormViews;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;

/** J77: the confirm dialog names the chosen invoices and hands the user's answer back. */
class ReplaceInvConfirmEditTest {

    @Test
    void namesTheInvoicesAndReturnsTheAnswer() {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        host.loadData("{\"ap_invoice\":[{\"id\":301,\"billno\":\"INV-1\"},{\"id\":302,\"billno\":\"INV-2\"},{\"id\":303,\"billno\":\"INV-3\"}]}");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("ap_replaceinvconfirm");
        parameter.setCustomParam("invoiceids", "[301,303]");
        FormView view = FormViews.open(parameter, null);
        assertNotNull(view);
        String tips = ((Label) view.getControl("tips")).getText();
        assertTrue(tips.contains("INV-1") && tips.contains("INV-3") && !tips.contains("INV-2"), tips);

        view.getModel().setValue("isreplaceallap", Boolean.TRUE);
        view.click("btnok");
        assertEquals(Boolean.TRUE, view.getReturnData());
        assertTrue(view.isClosed());
    }
}
