/*
 * Tests matching an invoice against a finance payable and undoing it. boot clears the store, boots
 * a host and loads DATA: one invoice of 60, all of it unrelated, and one payable of 100, all of it
 * uninvoiced, each with a single row. articulate returns the ids of the match records it creates,
 * and unArticulate takes those ids back.
 */
package kd.fi.ap.business.invoice.articulate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.HostRunner;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.business.pojo.InvoiceArticulateContext;

/** An invoice is matched against a finance payable bill; both sides are written back. */
class FinApInvoiceArticulateServiceImplTest {

    static HostRunner boot(String json) {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        host.loadData(json);
        return host;
    }

    /** The host's preset write-off types and entity objects the match records refer to. */
    static final String PRESETS = "\"msmod_writeofftype\":[{\"id\":1893666267970144256,\"number\":\"ap_ap\"},"
            + "{\"id\":1893667005572058112,\"number\":\"inv_ap\"},{\"id\":1893666802358029312,\"number\":\"inv_inv\"}],"
            + "\"bos_entityobject\":[{\"id\":\"ap_finapbill\",\"number\":\"ap_finapbill\"},{\"id\":\"ap_invoice\",\"number\":\"ap_invoice\"}],";

    static final String DATA = "{" + PRESETS + "\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"}],"
            + "\"bd_currency\":[{\"id\":1,\"number\":\"CNY\",\"name\":\"CNY\"}],"
            + "\"ap_invoice\":[{\"id\":11,\"billno\":\"INV1\",\"org\":1,\"currency\":1,\"basecurrency\":1,\"billstatus\":\"C\","
            + "\"pricetaxtotal\":60,\"unrelatedamt\":60,\"entry\":[{\"id\":111,\"e_pricetaxtotal\":60,\"e_unrelatedamt\":60}]}],"
            + "\"ap_finapbill\":[{\"id\":21,\"billno\":\"AP1\",\"org\":1,\"currency\":1,\"basecurrency\":1,\"billstatus\":\"C\","
            + "\"pricetaxtotal\":100,\"uninvoicedamt\":100,\"detailentry\":[{\"id\":211,\"e_pricetaxtotal\":100,\"e_uninvoicedamt\":100}]}]}";

    /**
     * Matching takes the whole 60 of the invoice against the 100 payable: one record with match
     * amount 60, the payable's uninvoiced amount 100 − 60 = 40 at header and row, and the
     * invoice's unrelated amount 60 − 60 = 0.
     */
    @Test
    void matchesInvoiceWithPayableAndWritesBothBack() {
        boot(DATA);
        List<Object> ids = new FinApInvoiceArticulateServiceImpl().articulate(new InvoiceArticulateContext(),
                new Long[]{11L}, new Long[]{21L});
        assertEquals(1, ids.size());
        DynamicObject record = BusinessDataServiceHelper.loadSingle(ids.get(0), "ap_matchrecord_verify");
        assertEquals(0, new BigDecimal("60").compareTo(record.getDynamicObjectCollection("entry").get(0).getBigDecimal("matchamt")));
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(21L, "ap_finapbill");
        assertEquals(0, new BigDecimal("40").compareTo(bill.getBigDecimal("uninvoicedamt")));
        assertEquals(0, new BigDecimal("40").compareTo(bill.getDynamicObjectCollection("detailentry").get(0).getBigDecimal("e_uninvoicedamt")));
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle(11L, "ap_invoice");
        assertEquals(0, BigDecimal.ZERO.compareTo(invoice.getBigDecimal("unrelatedamt")));
    }

    /**
     * articulate returns List<Object>, so the record id is cast to Long for unArticulate.
     * Afterwards the record cannot be loaded, the payable's uninvoiced amount is back at 100 and
     * the invoice row's unrelated amount at 60.
     */
    @Test
    void unArticulateGivesTheAmountsBackAndDeletesTheRecord() {
        boot(DATA);
        FinApInvoiceArticulateServiceImpl service = new FinApInvoiceArticulateServiceImpl();
        List<Object> ids = service.articulate(new InvoiceArticulateContext(), new Long[]{11L}, new Long[]{21L});
        service.unArticulate(Collections.singletonList((Long) ids.get(0)));
        assertNull(BusinessDataServiceHelper.loadSingle(ids.get(0), "ap_matchrecord_verify"));
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(21L, "ap_finapbill");
        assertEquals(0, new BigDecimal("100").compareTo(bill.getBigDecimal("uninvoicedamt")));
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle(11L, "ap_invoice");
        assertEquals(0, new BigDecimal("60").compareTo(invoice.getDynamicObjectCollection("entry").get(0).getBigDecimal("e_unrelatedamt")));
    }
}
