package kd.fi.ap.formplugin.print;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;
import kd.bos.orm.MemoryStore;
import kd.bos.print.core.PrintDataLoader;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.field.DecimalField;

/** J48: printing a payment apply shows its invoice rows as the linked invoices now are (PayApplyPrintPlugin). */
class PayApplyPrintPluginTest {

    @Test
    void invoiceRowsPrintCurrentInvoiceValues() {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        host.loadData("{\"bd_currency\":[{\"id\":1,\"number\":\"CNY\",\"name\":\"CNY\",\"amtprecision\":2,\"sign\":\"¥\"}],"
                + "\"ap_invoice\":[{\"id\":90,\"billno\":\"INV90\",\"invoiceno\":\"N90\",\"amount\":100,\"currency\":1,"
                + "\"issuedate\":\"2026-03-05\",\"entry\":[{\"taxrate\":13},{\"taxrate\":13}]},"
                + "{\"id\":91,\"billno\":\"INV91\",\"invoiceno\":\"N91\",\"amount\":50,\"currency\":1,"
                + "\"issuedate\":\"2026-03-06\",\"entry\":[{\"taxrate\":13},{\"taxrate\":6}]}],"
                + "\"ap_payapply\":[{\"id\":1,\"billno\":\"PA1\",\"inventry\":["
                + "{\"id\":21,\"invid\":90,\"i_invoiceno\":\"old\",\"i_amount\":1,\"i_taxrate\":0,\"i_currency\":1,\"i_invoicedate\":\"2020-01-01\"},"
                + "{\"id\":22,\"invid\":91,\"i_invoiceno\":\"old\",\"i_amount\":1,\"i_taxrate\":0}]}]}");
        List<DataRowSet> rows = PrintDataLoader.load("ap_payapply", new Object[]{1L});
        List<DataRowSet> invRows = rows.get(0).getCollectionField("inventry").getValue();
        DataRowSet first = invRows.get(0);
        assertEquals("N90", first.getField("i_invoiceno").getValue());
        DecimalField amount = (DecimalField) first.getField("i_amount");
        assertEquals(0, new BigDecimal("100").compareTo(amount.getValue()));
        assertEquals("¥", amount.getSymbol());
        assertEquals(2, amount.getScale());
        assertEquals("13.00", first.getField("i_taxrate").getValue());
        assertEquals("2026-03-05", first.getField("i_invoicedate").getValue());
        assertEquals("CNY", first.getField("i_currency.number").getValue());
        DataRowSet second = invRows.get(1);
        assertEquals("N91", second.getField("i_invoiceno").getValue());
        assertEquals("0.00", second.getField("i_taxrate").getValue());
    }
}
