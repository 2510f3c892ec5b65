/*
 * Drives the balance rebuild form: check the AP journal against the bills, repair what the check
 * lists, then rebuild balances. start() loads an audited payable bill 201 of 100 that has no
 * journal. It also loads journal 901 of 5, which points at bill 299, a bill that does not exist.
 * The form is then opened with a date and the ap application but no org, and each action needs the
 * org set first.
 */
package kd.fi.ap.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.host.HostRunner;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** The journal check lists a bill without journal and a journal without bill; repair fixes both. */
class BalanceRebuildFormPluginTest {

    private static HostRunner start() throws Exception {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        host.loadData("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"}],"
                + "\"bd_currency\":[{\"id\":7,\"number\":\"CNY\",\"name\":\"CNY\",\"amtprecision\":2}],"
                + "\"bd_supplier\":[{\"id\":11,\"number\":\"S1\",\"name\":\"S 1\"}],"
                + "\"ap_finapbill\":[{\"id\":201,\"billno\":\"F1\",\"org\":1,\"billstatus\":\"C\",\"bizdate\":\"2026-01-05\","
                + "\"bookdate\":\"2026-01-05\",\"asstacttype\":\"bd_supplier\",\"asstact\":11,\"currency\":7,\"basecurrency\":7,"
                + "\"pricetaxtotal\":100,\"pricetaxtotalbase\":100,\"planentity\":[{\"planpricetax\":100,\"planpricetaxloc\":100}]}],"
                + "\"ap_journal\":[{\"id\":901,\"org\":1,\"sourcebilltype\":\"ap_finapbill\",\"sourcebillid\":299,"
                + "\"bizdate\":\"2026-01-06\",\"payableamt\":5,\"localpayableamt\":5}]}");
        // The org is left unset here so each test can choose whether to set it.
        host.execute("open BalanceRebuildFormPlugin");
        host.execute("set date 2026-01-01");
        host.execute("set app ap");
        return host;
    }

    @Test
    void checkListsJournalErrorsAndRepairFixesThem() throws Exception {
        HostRunner host = start();
        host.execute("set org 1");
        // The check fills errorentry with a NoJournal row for bill 201 and a NoSourceBill row for
        // journal 901. They may come in either order, so both types are looked for in the joined
        // string.
        host.execute("click checkjournal");
        DynamicObjectCollection errors = host.getView().getModel().getEntryEntity("errorentry");
        assertEquals(2, errors.size(), String.valueOf(errors));
        String types = errors.get(0).getString("errortype") + "," + errors.get(1).getString("errortype");
        assertTrue(types.contains("NoJournal") && types.contains("NoSourceBill"), types);

        // Repair empties the error list and leaves one journal: the orphan 901 is gone and a
        // journal of 100 for bill 201 exists.
        host.execute("click repair");
        assertEquals(0, host.getView().getModel().getEntryEntity("errorentry").size());
        List<DynamicObject> journals = MemoryStore.all("ap_journal");
        assertEquals(1, journals.size());
        assertEquals(201L, journals.get(0).getLong("sourcebillid"));
        assertEquals(0, new BigDecimal("100").compareTo(journals.get(0).getBigDecimal("payableamt")));

        host.execute("click checkjournal");
        assertEquals(0, host.getView().getModel().getEntryEntity("errorentry").size());
        // After the date is moved a month later, the rebuild yields one balance row for org 1 with
        // periodamt 100, the bill's total.
        host.execute("set date 2026-02-01");
        host.execute("click rebuildbalance");
        DynamicObjectCollection balances = QueryServiceHelper.query("ap_balance", "asstact,periodamt",
                new QFilter[]{new QFilter("org", "=", 1L)});
        assertEquals(1, balances.size());
        assertEquals(0, new BigDecimal("100").compareTo(balances.get(0).getBigDecimal("periodamt")));
    }

    @Test
    void actionsNeedAnOrg() throws Exception {
        HostRunner host = start();
        // Without an org the check throws KDBizException and the single journal stays in place.
        assertThrows(KDBizException.class, () -> host.execute("click checkjournal"));
        assertEquals(1, MemoryStore.all("ap_journal").size());
    }
}
