/*
 * Loads org 1 with finished initialization, currency 7, rate table 8, supplier 11 and two
 * payables. F1 (201) has unlocked detail rows of 100 and 150, and F2 (202) has one row of 80.
 * open() shows the transfer-all form for both payables. The tests check the listed amounts, the
 * cancel and refill when an amount has gone stale, adding and importing payee rows, opening the
 * dialog from the list, and the transfer itself. The transfer draws each payee's amount from the
 * source rows in turn, and deleting a made bill unlocks what it took.
 */
package kd.fi.ap.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.host.HostRunner;
import kd.bos.mvc.FormViews;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The transfer-all form lists each payable with its unlocked amount; a stale total cancels the transfer and refills;
 * the transfer draws each payee's amount from the payables in turn. */
class TransferAllEditTest {

    /**
     * open() replaces this host, and later host commands in the same test open fresh forms over
     * the same store.
     */
    private static HostRunner host;

    private static FormView open() {
        host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        host.loadData("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"}],"
                + "\"bd_currency\":[{\"id\":7,\"number\":\"CNY\",\"name\":\"CNY\",\"amtprecision\":2}],"
                + "\"bd_exratetable\":[{\"id\":8,\"number\":\"R\",\"name\":\"R\"}],"
                + "\"bd_supplier\":[{\"id\":11,\"number\":\"S1\",\"name\":\"S 1\"}],"
                + "\"ap_init\":[{\"id\":100,\"org\":1,\"isfinishinit\":true,\"standardcurrency\":7,\"exratetable\":8,"
                + "\"startdate\":\"2026-01-01\",\"currentdate\":\"2026-01-01\"}],"
                + "\"ap_finapbill\":["
                + "{\"id\":201,\"billno\":\"F1\",\"org\":1,\"bizdate\":\"2026-01-05\",\"asstacttype\":\"bd_supplier\",\"asstact\":11,"
                + "\"currency\":7,\"basecurrency\":7,\"exchangerate\":1,\"exratetable\":8,\"exratedate\":\"2026-01-05\",\"pricetaxtotal\":300,"
                + "\"detailentry\":[{\"unlockamt\":100},{\"unlockamt\":150}]},"
                + "{\"id\":202,\"billno\":\"F2\",\"org\":1,\"bizdate\":\"2026-01-06\",\"asstacttype\":\"bd_supplier\",\"asstact\":11,"
                + "\"currency\":7,\"basecurrency\":7,\"exchangerate\":1,\"exratetable\":8,\"exratedate\":\"2026-01-05\",\"pricetaxtotal\":80,"
                + "\"detailentry\":[{\"unlockamt\":80}]}]}");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("ap_transferall");
        // The payable ids are passed as a list of Long values under pkIds.
        parameter.setCustomParam("pkIds", Arrays.asList((Object) 201L, 202L));
        FormView view = FormViews.open(parameter, null);
        assertNotNull(view);
        return view;
    }

    private static void assertAmount(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " <> " + actual);
    }

    @Test
    void listsEachPayableWithItsUnlockedAmount() {
        IDataModel model = open().getModel();
        DynamicObjectCollection rows = model.getEntryEntity("entryentity");
        assertEquals(2, rows.size());
        // The row order is not assumed, so F1's row is picked out by its id.
        DynamicObject first = rows.get(0).getLong("id") == 201L ? rows.get(0) : rows.get(1);
        assertEquals("F1", first.getString("billno"));
        // F1 can transfer its unlocked 100 + 150 = 250, not its price-tax total of 300. The header
        // total is 250 + 80 = 330.
        assertAmount("250", first.get("cantransferamt"));
        assertAmount("330", model.getValue("transferamount"));
        assertAmount("1", model.getValue("head_exchangerate"));
        assertEquals("bd_supplier", model.getValue("t_asstacttype", 0));
        assertEquals(8L, ((DynamicObject) model.getValue("exratetable")).getPkValue());
    }

    @Test
    void staleTransferableAmountCancelsAndRefills() {
        FormView view = open();
        // F2's unlocked amount drops from 80 to 30 behind the open form. The transfer then returns
        // null, shows a tip and refills the total as 250 + 30 = 280.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(202L, "ap_finapbill");
        bill.getDynamicObjectCollection("detailentry").get(0).set("unlockamt", new BigDecimal("30"));
        SaveServiceHelper.save(new DynamicObject[]{bill});
        assertNull(view.invokeOperation("transferall"));
        assertTrue(String.valueOf(view.getMessages()).contains("tip"), String.valueOf(view.getMessages()));
        assertAmount("280", view.getModel().getValue("transferamount"));
    }

    @Test
    void aSecondPayeeRowIsAddedToThePayeeGrid() throws Exception {
        open();
        // A host command opens a second transfer form, and the commands below act on that one.
        host.execute("open ap_transferall {\"pkIds\":[201,202]}");
        // With payee row 0 selected, newentry adds a second payee row that defaults to
        // bd_supplier. The source grid keeps its two rows.
        host.execute("select tagentry 0");
        host.execute("do newentry");
        IDataModel model = host.getView().getModel();
        assertEquals(2, model.getEntryRowCount("tagentry"));
        assertEquals(2, model.getEntryRowCount("entryentity"));
        assertEquals("bd_supplier", model.getValue("t_asstacttype", 1));
    }

    @Test
    void importedPayeesReplaceThePayeeRows() throws Exception {
        open();
        host.execute("open ap_transferall {\"pkIds\":[201]}");
        // The import starts with no message. Closing the import dialog with one row (amount 100,
        // tax 13) replaces the payee rows, giving a total of 100 + 13 = 113.
        host.execute("do transferall_import");
        assertTrue(host.getView().getMessages().isEmpty(), String.valueOf(host.getView().getMessages()));
        host.execute("shown");
        host.execute("close {\"rowDatas\":[{\"asstact.number\":\"S1\",\"amount\":100,\"tax\":13}]}");
        assertAmount("113", host.getView().getModel().getValue("transpricetaxtotal", 0));
    }

    @Test
    void theListsTransferAllOpensTheDialogWithTheChosenPayables() throws Exception {
        open();
        // Choosing only 201 in the list and clicking transfer-all opens the dialog with F1 alone
        // and its 250.
        host.execute("list ap_finapbill");
        host.execute("select 201");
        host.execute("click tbltransferall transferall");
        host.execute("shown");
        assertEquals("ap_transferall", host.getView().getFormShowParameter().getFormId());
        IDataModel model = host.getView().getModel();
        assertEquals(1, model.getEntryRowCount("entryentity"));
        assertAmount("250", model.getValue("transferamount"));
    }

    @Test
    void transferAllDrawsEachPayeeFromTheSourcesInTurnAndDeletingGivesItBack() throws Exception {
        open();
        // Supplier 12 (S2) is added as a second payee.
        host.loadData("{\"bd_supplier\":[{\"id\":12,\"number\":\"S2\",\"name\":\"S 2\"}]}");
        // S2 asks for 120 on row 0 and S1 for 210 on row 1, which together come to the full 330
        // that can be transferred.
        for (String command : new String[]{"list ap_finapbill", "select 201 202", "click tbltransferall transferall", "shown",
            "set t_asstact 12 0", "set transamount 120 0", "select tagentry 0", "do newentry", "set t_asstact 11 1",
            "set transamount 210 1", "do transferall"}) {
            host.execute(command);
        }
        // S2: 100 and 20 of F1's rows; S1: F1's other 130, then F2's 80
        DynamicObject[] made = BusinessDataServiceHelper.load("ap_finapbill", "id,sourcebillid,pricetaxtotal",
            new QFilter[]{new QFilter("istanspay", "=", true)});
        // Three transfer bills are made. The one at index 1 holds 130, and the one at index 2 is
        // drawn from F2 (202).
        assertEquals(3, made.length);
        assertAmount("130", made[1].get("pricetaxtotal"));
        assertEquals(202L, made[2].getLong("sourcebillid"));
        DynamicObjectCollection f1 = BusinessDataServiceHelper.loadSingle(201L, "ap_finapbill").getDynamicObjectCollection("detailentry");
        // F1's second row of 150 is fully locked: 20 went to S2 and 130 to S1.
        assertAmount("150", f1.get(1).get("lockedamt"));
        // Deleting S1's 130 bill gives back only its 130 to that row. The other 20 stays locked by
        // S2's bill.
        host.execute("operate ap_finapbill delete " + made[1].getPkValue());
        f1 = BusinessDataServiceHelper.loadSingle(201L, "ap_finapbill").getDynamicObjectCollection("detailentry");
        assertAmount("130", f1.get(1).get("unlockamt"));
    }
}
