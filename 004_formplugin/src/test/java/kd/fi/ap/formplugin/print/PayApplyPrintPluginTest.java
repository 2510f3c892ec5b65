/*
 * Checks that printing a payment apply through the host runner prints each invoice row with values
 * read from the linked invoice, not the values stored on the row. The test boots the host and
 * loads one currency, two invoices and one apply whose rows point at the invoices by invid. It
 * then drops the output captured so far, runs the print command and parses the printed JSON.
 */
package kd.fi.ap.formplugin.print;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.HostRunner;
import kd.bos.orm.MemoryStore;

/** Printing a payment apply (the runner's print) shows its invoice rows as the linked invoices now are (PayApplyPrintPlugin). */
class PayApplyPrintPluginTest {

    @Test
    void invoiceRowsPrintCurrentInvoiceValues() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Host output goes to the buffer as UTF-8, so the currency sign survives when the buffer
        // is decoded below.
        HostRunner host = new HostRunner(new PrintStream(out, true, "UTF-8"));
        // The shared store is cleared before boot so rows left by other tests cannot appear in the
        // print.
        MemoryStore.clear();
        host.boot();
        // Both apply rows hold stale values: invoice number "old", amount 1 and tax rate 0. The
        // assertions can only pass if the print reads the invoices. Row 22 carries no currency or
        // date of its own.
        host.loadData("{\"bd_currency\":[{\"id\":1,\"number\":\"CNY\",\"name\":\"CNY\",\"amtprecision\":2,\"sign\":\"¥\"}],"
                + "\"ap_invoice\":[{\"id\":90,\"billno\":\"INV90\",\"invoiceno\":\"N90\",\"amount\":100,\"currency\":1,"
                + "\"issuedate\":\"2026-03-05\",\"entry\":[{\"taxrate\":13},{\"taxrate\":13}]},"
                + "{\"id\":91,\"billno\":\"INV91\",\"invoiceno\":\"N91\",\"amount\":50,\"currency\":1,"
                + "\"issuedate\":\"2026-03-06\",\"entry\":[{\"taxrate\":13},{\"taxrate\":6}]}],"
                + "\"ap_payapply\":[{\"id\":1,\"billno\":\"PA1\",\"inventry\":["
                + "{\"id\":21,\"invid\":90,\"i_invoiceno\":\"old\",\"i_amount\":1,\"i_taxrate\":0,\"i_currency\":1,\"i_invoicedate\":\"2020-01-01\"},"
                + "{\"id\":22,\"invid\":91,\"i_invoiceno\":\"old\",\"i_amount\":1,\"i_taxrate\":0}]}]}");
        // Drops what boot and loading printed, so the buffer holds only the JSON of the print.
        out.reset();
        host.execute("print ap_payapply 1");
        JSONArray invRows = JSON.parseObject(out.toString("UTF-8").trim()).getJSONArray("inventry");
        JSONObject first = invRows.getJSONObject(0);
        assertEquals("N90", first.get("i_invoiceno"));
        // Invoice 90's amount of 100 is printed with the currency's sign and its precision of 2.
        assertEquals("¥100.00", first.get("i_amount"));
        // Both entries of invoice 90 have rate 13, printed with two decimals.
        assertEquals("13.00", first.get("i_taxrate"));
        assertEquals("2026-03-05", first.get("i_invoicedate"));
        assertEquals("CNY", first.get("i_currency.number"));
        JSONObject second = invRows.getJSONObject(1);
        assertEquals("N91", second.get("i_invoiceno"));
        // Invoice 91's entries have rates 13 and 6, and the expected printed rate is 0.00.
        assertEquals("0.00", second.get("i_taxrate"));
    }
}
