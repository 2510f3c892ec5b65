/*
 * Runs InvoiceDownloadTask twice through the host command and checks the invoice bill it stores
 * and the form that shows it. The fixture gives org 1 an invoice cloud config with buyer tax
 * number BUY1, a supplier whose tax number matches the sellers', and an initial setting with
 * currency and exchange table. It also holds three cloud invoices that differ by date and buyer.
 * Running the same task string twice shows that an already stored serial number is not downloaded
 * again.
 */
package kd.fi.ap.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Label;
import kd.bos.host.HostRunner;
import kd.bos.orm.MemoryStore;

/** The invoice download task turns the cloud's invoices of the org's buyer tax number into invoice bills. */
class InvoiceDownloadTaskTest {

    @Test
    void downloadsTheCloudInvoicesOfTheDateRangeOnce() throws Exception {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        // the task downloads for the org the user works in
        host.loadData("{\"context\":{\"user\":1,\"org\":1},\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\",\"fisbankroll\":true,\"enable\":\"1\"}],"
                + "\"perm_userperm\":[{\"holder\":\"1\",\"entitynum\":\"*\",\"permitem\":\"*\"}],"
                + "\"bd_currency\":[{\"id\":7,\"number\":\"CNY\",\"name\":\"CNY\",\"amtprecision\":2,\"priceprecision\":4}],"
                + "\"bd_exratetable\":[{\"id\":3,\"number\":\"ER\",\"name\":\"ER\"}],"
                + "\"bd_invoicetype\":[{\"id\":44,\"number\":\"4\",\"name\":\"SP\"}],"
                + "\"bd_supplier\":[{\"id\":5,\"number\":\"V5\",\"name\":\"Seller 5\",\"tx_register_no\":\"SEL5\"}],"
                + "\"ap_init\":[{\"id\":91,\"org\":1,\"standardcurrency\":7,\"exratetable\":3,\"startdate\":\"2026-01-01\","
                + "\"currentdate\":\"2026-12-01\"}],"
                + "\"er_invoicecloudcfg\":[{\"id\":61,\"org\":1,\"taxregnum\":\"BUY1\",\"firmname\":\"Org 1\",\"invoicecurrency\":7}],"
                + "\"rim_invoice\":[{\"id\":51,\"serialno\":\"S1\",\"invoicecode\":\"C1\",\"invoiceno\":\"N1\",\"invoicedate\":\"2026-03-05\","
                + "\"invoicetype\":\"4\",\"invoicestatus\":\"0\",\"buyertaxno\":\"BUY1\",\"buyername\":\"Org 1\",\"salername\":\"Seller 5\","
                + "\"salertaxno\":\"SEL5\",\"invoiceamount\":100,\"taxamount\":13,\"totalamount\":113,"
                + "\"items\":[{\"seq\":1,\"goodsname\":\"Goods\",\"num\":10,\"unitprice\":10,\"detailamount\":100,\"taxrate\":0.13,\"taxamount\":13}]},"
                + "{\"id\":52,\"serialno\":\"S2\",\"invoicecode\":\"C2\",\"invoiceno\":\"N2\",\"invoicedate\":\"2026-05-05\","
                + "\"invoicetype\":\"4\",\"invoicestatus\":\"0\",\"buyertaxno\":\"BUY1\",\"salertaxno\":\"SEL5\",\"totalamount\":50},"
                + "{\"id\":53,\"serialno\":\"S3\",\"invoicecode\":\"C3\",\"invoiceno\":\"N3\",\"invoicedate\":\"2026-03-06\","
                + "\"invoicetype\":\"4\",\"invoicestatus\":\"0\",\"buyertaxno\":\"OTHER\",\"salertaxno\":\"SEL5\",\"totalamount\":70}]}");
        // Task parameters follow the class name as one JSON object; biztype PUR and the begin and
        // end dates bound what is fetched.
        String task = "task InvoiceDownloadTask {\"biztype\":\"PUR\",\"salerTaxNo\":\"\",\"beginDate\":\"2026-03-01\",\"endDate\":\"2026-03-31\"}";
        host.execute(task);
        host.execute(task);

        List<DynamicObject> invoices = MemoryStore.all("ap_invoice");
        // only S1: S2 is outside the dates, S3 of another buyer; the second run finds S1 stored already
        assertEquals(1, invoices.size());
        DynamicObject invoice = invoices.get(0);
        assertEquals("S1", invoice.getString("serialno"));
        // The cloud's type code 4 resolves to bd_invoicetype row 44, whose name SP fills the text
        // field.
        assertEquals("SP", invoice.getString("invoicetype"));
        assertEquals(44L, invoice.getLong("invoicetypef7.id"));
        // The counterparty is Seller 5, the name carried both by the cloud invoice and by the
        // supplier with tax number SEL5.
        assertEquals("Seller 5", invoice.getString("asstactname"));
        assertEquals(0, new BigDecimal("113").compareTo(invoice.getBigDecimal("pricetaxtotal")));
        // A fresh invoice has nothing related yet, so the unrelated amount equals the full 113,
        // that is 100 plus 13 tax.
        assertEquals(0, new BigDecimal("113").compareTo(invoice.getBigDecimal("unrelatedamt")));
        DynamicObject row = invoice.getDynamicObjectCollection("entry").get(0);
        // The cloud gives the rate as 0.13 and the bill stores 13, so the rate is scaled by 100 on
        // the way in.
        assertEquals(0, new BigDecimal("13").compareTo(row.getBigDecimal("taxrate")));
        assertEquals(0, new BigDecimal("10").compareTo(row.getBigDecimal("quantity")));
        // the cloud gave no buyer address: the opened invoice shows the buyer card with an empty address
        host.execute("open ap_invoice " + invoice.getPkValue());
        assertEquals("", ((Label) host.getView().getControl("baddr")).getText());
        // The visible-state map reports the buyer panel as shown even though its address label is
        // empty.
        assertEquals(Boolean.TRUE, host.getView().getVisibleStates().get("flex_buyerinfo"));
    }
}
