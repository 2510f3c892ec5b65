/*
 * Drives the invoice download dialog from the ap_invoice list. Clicking tbldownload only records a
 * show request for ap_invdownload, which the test then opens itself with the list as parent. On
 * one shared MemoryStore, three things are checked in order: an empty invoice number is refused, a
 * download by number turns the seeded rim_invoice into one ap_invoice carrying the chosen business
 * type, and a second download of the same number adds nothing.
 */
package kd.fi.ap.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.HostRunner;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormViews;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.MemoryStore;

/** The invoice download dialog opened from the invoice list (InvoiceList4Cloud, InvDownloadEdit). */
class InvDownloadEditTest {

    @Test
    void downloadByInvoiceNumberMakesTheInvoiceAndClosesTheDialog() {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        // User and org are set before boot because the permission row's holder is "1" and the
        // dialog's org defaults to org 1.
        RequestContext.get().setCurrUserId(1L);
        RequestContext.get().setOrgId(1L);
        host.boot();
        // The rim_invoice row N1 has buyer tax number BUY1, the same as the taxregnum of org 1's
        // er_invoicecloudcfg row. That is the link a download by number for org 1 relies on.
        host.loadData("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\",\"fisbankroll\":true,\"enable\":\"1\"}],"
                + "\"perm_userperm\":[{\"holder\":\"1\",\"entitynum\":\"*\",\"permitem\":\"*\"}],"
                + "\"bd_currency\":[{\"id\":7,\"number\":\"CNY\",\"name\":\"CNY\",\"amtprecision\":2,\"priceprecision\":4}],"
                + "\"bd_exratetable\":[{\"id\":3,\"number\":\"ER\",\"name\":\"ER\"}],"
                + "\"ap_init\":[{\"id\":91,\"org\":1,\"standardcurrency\":7,\"exratetable\":3,\"startdate\":\"2026-01-01\","
                + "\"currentdate\":\"2026-12-01\"}],"
                + "\"er_invoicecloudcfg\":[{\"id\":61,\"org\":1,\"taxregnum\":\"BUY1\",\"invoicecurrency\":7}],"
                + "\"rim_invoice\":[{\"id\":51,\"serialno\":\"S1\",\"invoicecode\":\"C1\",\"invoiceno\":\"N1\",\"invoicedate\":\"2026-03-05\","
                + "\"invoicetype\":\"4\",\"invoicestatus\":\"0\",\"buyertaxno\":\"BUY1\",\"salername\":\"Seller 5\","
                + "\"invoiceamount\":100,\"taxamount\":13,\"totalamount\":113}]}");
        ListShowParameter listParameter = new ListShowParameter();
        listParameter.setBillFormId("ap_invoice");
        ListView list = FormViews.openList(listParameter, null);
        list.fireItemClick("tbldownload", null);
        // getShownForms holds the parameters the list asked to show. Opening them with
        // FormViews.open and the list as parent lets the dialog close back onto the list.
        FormShowParameter shown = list.getShownForms().get(0);
        assertEquals("ap_invdownload", shown.getFormId());
        FormView dialog = FormViews.open(shown, list);
        assertEquals(1L, ((DynamicObject) dialog.getModel().getValue("org")).getLong("id"));

        dialog.getModel().setValue("mode", "invNo");
        // With mode invNo and no invoiceno, the required-number tip is the first message and
        // nothing is downloaded.
        dialog.click("btnok");
        assertEquals("tip: 请填写“发票号码”。", dialog.getMessages().get(0));

        dialog.getModel().setValue("biztype", "PUR");
        dialog.getModel().setValue("invoiceno", "N1");
        dialog.click("btnok");
        // After the download there is exactly one ap_invoice. Its serialno S1 comes from the
        // rim_invoice row and its biztype PUR from the dialog.
        List<DynamicObject> invoices = MemoryStore.all("ap_invoice");
        assertEquals(1, invoices.size());
        assertEquals("S1", invoices.get(0).getString("serialno"));
        assertEquals("PUR", invoices.get(0).getString("biztype"));
        assertTrue(dialog.isClosed());

        // the same number again: already there
        FormView again = FormViews.open(shown, list);
        // The dialog is reopened from the same show parameter while the store still holds invoice
        // S1.
        again.getModel().setValue("mode", "invNo");
        again.getModel().setValue("invoiceno", "N1");
        again.click("btnok");
        assertEquals("tip: 您需要的发票数据已下载。", again.getMessages().get(0));
        // The count stays 1, so downloading N1 again creates no second invoice.
        assertEquals(1, MemoryStore.all("ap_invoice").size());
    }
}
