/*
 * Opens the AP initialisation form for org 1 over in-memory data and checks the balance grid and
 * its amount links. The first test loads opening payables, a business bill and payments for two
 * suppliers and reads the per-contact grid. The second clicks an amount cell first without any
 * permission rows and then after granting wildcard rights, and checks which list is shown.
 */
package kd.fi.ap.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.HostRunner;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;

/** Opening the AP initialisation form fills the per-contact balance grid from the opening bills. */
class ApInitEditTest {

    @Test
    void openFillsBalancePerContact() throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        HostRunner host = new HostRunner(new PrintStream(buf, true));
        MemoryStore.clear();
        host.boot();
        // Supplier 11 has an opening payable of 100, a non-opening payable of 999, an opening
        // business bill of 50 and a payment of 30. Supplier 12 has only a payment of 20.
        host.loadData("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"}],"
                + "\"bd_currency\":[{\"id\":7,\"number\":\"CNY\",\"name\":\"CNY\"}],"
                + "\"bd_supplier\":[{\"id\":11,\"number\":\"S1\",\"name\":\"S 1\"},{\"id\":12,\"number\":\"S2\",\"name\":\"S 2\"}],"
                + "\"ap_init\":[{\"id\":100,\"org\":1,\"isfinishinit\":false}],"
                + "\"ap_finapbill\":[{\"id\":201,\"org\":1,\"isperiod\":true,\"asstacttype\":\"bd_supplier\",\"asstact\":11,\"currency\":7,\"pricetaxtotal\":100},"
                + "{\"id\":202,\"org\":1,\"isperiod\":false,\"asstacttype\":\"bd_supplier\",\"asstact\":11,\"currency\":7,\"pricetaxtotal\":999}],"
                + "\"ap_busbill\":[{\"id\":301,\"org\":1,\"isperiod\":true,\"asstacttype\":\"bd_supplier\",\"asstact\":11,\"currency\":7,\"pricetaxtotal\":50}],"
                + "\"ap_paidbill\":[{\"id\":401,\"org\":1,\"payeetype\":\"bd_supplier\",\"payee\":11,\"currency\":7,\"actpayamt\":30},"
                + "{\"id\":402,\"org\":1,\"payeetype\":\"bd_supplier\",\"payee\":12,\"currency\":7,\"actpayamt\":20}]}");
        host.execute("open ap_init 100");
        DynamicObjectCollection rows = host.getView().getModel().getEntryEntity("entryentity");

        // One grid row per contact that has any amount, with supplier 11 first.
        assertEquals(2, rows.size());
        DynamicObject first = rows.get(0);
        assertEquals(11L, ((DynamicObject) first.get("asstact")).getPkValue());
        // Only the bill flagged isperiod counts, so the 999 payable is left out.
        assertEquals(0, new BigDecimal("100").compareTo(first.getBigDecimal("invoiceamount")));
        assertEquals(0, new BigDecimal("50").compareTo(first.getBigDecimal("businessamount")));
        assertEquals(0, new BigDecimal("30").compareTo(first.getBigDecimal("paymentamount")));
        // The total is invoice plus business minus payment: 100 + 50 − 30 = 120.
        assertEquals(0, new BigDecimal("120").compareTo(first.getBigDecimal("totalamount")));
        // Supplier 12 has only a payment: 0 + 0 − 20 = −20.
        assertEquals(0, new BigDecimal("-20").compareTo(rows.get(1).getBigDecimal("totalamount")));
    }

    @Test
    void amountLinkOpensPeriodBillsOnlyWithViewPermission() throws Exception {
        // No perm_userperm rows are loaded, so the current user holds no rights on this host.
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        host.loadData("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"}],"
                + "\"bd_currency\":[{\"id\":7,\"number\":\"CNY\",\"name\":\"CNY\"}],"
                + "\"bd_supplier\":[{\"id\":11,\"number\":\"S1\",\"name\":\"S 1\"}],"
                + "\"ap_init\":[{\"id\":100,\"org\":1,\"isfinishinit\":false}],"
                + "\"ap_finapbill\":[{\"id\":201,\"org\":1,\"isperiod\":true,\"asstacttype\":\"bd_supplier\",\"asstact\":11,\"currency\":7,\"pricetaxtotal\":100}]}");
        host.execute("open ap_init 100");
        FormView view = host.getView();
        // Clicks the invoice amount cell of grid row 0, which belongs to supplier 11.
        host.execute("click entryentity invoiceamount 0");
        assertTrue(view.getShownForms().isEmpty());
        // Without view rights, no list opens and exactly one message is shown instead.
        assertEquals(1, view.getMessages().size());

        // Grants the current user wildcard rights on the same host, so the same click is repeated
        // with permission.
        host.loadData("{\"perm_userperm\":[{\"holder\":\"" + kd.bos.context.RequestContext.get().getCurrUserId()
                + "\",\"entitynum\":\"*\",\"permitem\":\"*\"}]}");
        host.execute("click entryentity invoiceamount 0");
        assertEquals(1, view.getShownForms().size());
        ListShowParameter list = (ListShowParameter) view.getShownForms().get(0);
        assertEquals("ap_finapbill", list.getBillFormId());
        // The filters are checked as text: they must restrict the list to opening bills and to the
        // row's contact.
        String filters = String.valueOf(list.getListFilterParameter().getQFilters());
        assertTrue(filters.contains("isperiod"), filters);
        assertTrue(filters.contains("asstact"), filters);
    }
}
