/*
 * The invoice form's notify-image button, run through the host, has two outcomes. An invoice
 * without an image number gets only a tip. An invoice with one gets a success message, and the
 * invoice-cloud record with the same serial number is updated. The cloud record receives the image
 * number and the invoice's bill number.
 */
package kd.fi.ap.formplugin.piaozone;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.HostRunner;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The invoice form's "notify image" button asks the invoice cloud to pull the bill's image. */
class InvCloudNoticeImagePluginTest {

    @Test
    void imageNotifyTellsTheCloudOrAsksForTheImageNumber() throws Exception {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        // The current user must be set before booting. The perm_userperm row grants holder "1"
        // every permission on every entity.
        RequestContext.get().setCurrUserId(1L);
        host.boot();
        // Shared head fields, spliced into both invoice records so that they differ only in bill
        // number, serial number and image number.
        String invoice = "\"billstatus\":\"C\",\"org\":1,\"currency\":7,\"invoicetype\":\"SP\",\"asstacttype\":\"bd_supplier\"";
        host.loadData("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\",\"fisbankroll\":true,\"enable\":\"1\"}],"
                + "\"perm_userperm\":[{\"holder\":\"1\",\"entitynum\":\"*\",\"permitem\":\"*\"}],"
                + "\"bd_currency\":[{\"id\":7,\"number\":\"CNY\",\"name\":\"CNY\",\"amtprecision\":2,\"priceprecision\":4}],"
                + "\"bd_exratetable\":[{\"id\":3,\"number\":\"ER\",\"name\":\"ER\"}],"
                + "\"ap_init\":[{\"id\":91,\"org\":1,\"standardcurrency\":7,\"exratetable\":3,\"startdate\":\"2026-01-01\","
                + "\"currentdate\":\"2026-12-01\"}],"
                + "\"er_invoicecloudcfg\":[{\"id\":61,\"org\":1,\"taxregnum\":\"BUY1\",\"invoicecurrency\":7}],"
                + "\"rim_invoice\":[{\"id\":51,\"serialno\":\"S1\",\"invoicecode\":\"C1\",\"invoiceno\":\"N1\",\"buyertaxno\":\"BUY1\"}],"
                + "\"ap_invoice\":[{\"id\":21,\"billno\":\"INV-1\",\"serialno\":\"S1\",\"imageno\":\"IMG1\"," + invoice + "},"
                + "{\"id\":22,\"billno\":\"INV-2\",\"serialno\":\"S2\"," + invoice + "}]}");

        // Invoice 22 has no imageno, so the click ends with the tip and nothing is sent.
        host.execute("open ap_invoice 22");
        host.getView().fireItemClick("imagenotify", null);
        assertEquals("tip: 单据无影像编码。", host.getView().getMessages().get(0));

        // Invoice 21's serial number S1 matches cloud record 51, and it has image number IMG1.
        host.execute("open ap_invoice 21");
        host.getView().fireItemClick("imagenotify", null);
        assertEquals("success: 已通知拉取影像，请稍后查看。", host.getView().getMessages().get(0));
        DynamicObject cloud = BusinessDataServiceHelper.loadSingle(51L, "rim_invoice");
        // The cloud record is reloaded from the store: imagestatus holds the image number and
        // expensenum the invoice's bill number.
        assertEquals("IMG1", cloud.getString("imagestatus"));
        assertEquals("INV-1", cloud.getString("expensenum"));
    }
}
