/*
 * Drives the payable list through HostRunner text commands and checks the resulting messages,
 * shown forms, models and stored rows. The commands used are list, select, click, do, set and
 * shown. The tests cover write-off under two app ids and the period flag handed to new and
 * modified bills. They also cover the liquidation flow: opening one liquidation from the selected
 * payables, its amounts, save, submit and audit, the settlement records the audit writes, and the
 * block a saved liquidation puts on write-off. Every test clears MemoryStore before boot, so each
 * fixture starts from an empty store.
 */
package kd.fi.ap.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.host.HostRunner;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** The finance payable list; write-off opened under the "dhc" app asks the licence service, which refuses. */
class FinApBillListTest {

    /**
     * The appId is put after "@" in the list command, so the same list is opened under the app the
     * test names. The fixture holds one audited payable 31 of 100. After the click the host's view
     * is still the list, hence the cast.
     */
    private static ListView clickWriteOff(String appId) throws Exception {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        host.loadData("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"}],"
                + "\"perm_userperm\":[{\"holder\":\"1\",\"entitynum\":\"*\",\"permitem\":\"*\"}],"
                + "\"ap_finapbill\":[{\"id\":31,\"billno\":\"AP-1\",\"billstatus\":\"C\",\"org\":1,\"pricetaxtotal\":100}]}");
        host.execute("list ap_finapbill@" + appId);
        host.execute("select 31");
        host.execute("click tblwriteoff");
        return (ListView) host.getView();
    }

    @Test
    void writeOffUnderDhcIsRefusedByTheLicenceCheck() throws Exception {
        ListView list = clickWriteOff("dhc");
        assertEquals(1, list.getMessages().size(), String.valueOf(list.getMessages()));
        assertTrue(list.getMessages().get(0).startsWith("error: ") && list.getMessages().get(0).contains("许可"),
                String.valueOf(list.getMessages()));
        // Nothing opened and the payable is still unwritten-off, so the refusal left the stored
        // data as it was.
        assertTrue(list.getShownForms().isEmpty());
        assertEquals(1, MemoryStore.all("ap_finapbill").size());
        assertFalse(BusinessDataServiceHelper.loadSingle(31L, "ap_finapbill").getBoolean("hadwrittenoff"));
    }

    @Test
    void aNewBillOfThePeriodListIsAPeriodBillWhileAStoredBillKeepsItsOwnFlag() throws Exception {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        host.loadData("{\"ap_finapbill\":[{\"id\":31,\"billno\":\"AP-1\",\"billstatus\":\"A\",\"isperiod\":false}]}");
        // The list gets isPeriod as the string "true", while the forms it opens carry a Boolean,
        // which the asserts compare against.
        host.execute("list ap_finapbill {\"isPeriod\":\"true\"}");
        // "do new" opens shown form 0. Selecting stored bill 31 and running "do modify" opens
        // shown form 1, which keeps that bill's own false flag.
        host.execute("do new");
        host.execute("select 31");
        host.execute("do modify");
        List<FormShowParameter> shown = host.getView().getShownForms();
        assertEquals(Boolean.TRUE, shown.get(0).getCustomParam("isPeriod"));
        assertEquals("期初财务应付单", shown.get(0).getCaption());
        assertEquals(Boolean.FALSE, shown.get(1).getCustomParam("isPeriod"));
    }

    @Test
    void liquidateOpensOneNewLiquidationOfBothPayablesOpenRowsWhichSavesAndAudits() throws Exception {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        // Shared payable fields. The string ends inside the bizdate value so that each payable
        // appends its own day and closing quote.
        String bill = "\"billstatus\":\"C\",\"org\":1,\"asstacttype\":\"bd_supplier\",\"currency\":8,"
                + "\"basecurrency\":7,\"exratetable\":9,\"exchangerate\":7,\"quotation\":\"0\",\"bizdate\":\"2026-03-";
        // Suppliers 11 and 12 share master 11. Row 2102 has nothing unsettled. The base amounts
        // are the unsettled amounts times rate 7: 50 × 7 = 350 and 80 × 7 = 560.
        host.loadData("{\"bos_org\":[{\"id\":1}],\"bd_currency\":[{\"id\":7,\"amtprecision\":2},{\"id\":8}],"
                + "\"bd_exratetable\":[{\"id\":9}],\"bd_supplier\":[{\"id\":11,\"masterid\":11},{\"id\":12,\"masterid\":11}],\"ap_finapbill\":["
                + "{\"id\":21,\"billno\":\"AP-21\",\"asstact\":11," + bill + "05\",\"detailentry\":[{\"id\":2101,\"unsettleamt\":50,"
                + "\"unlockamt\":50,\"unsettleamtbase\":350},{\"id\":2102,\"unsettleamt\":0}]},"
                + "{\"id\":22,\"billno\":\"AP-22\",\"asstact\":12," + bill + "20\",\"detailentry\":[{\"id\":2201,\"unsettleamt\":80,"
                + "\"unlockamt\":80,\"unsettleamtbase\":560}]}]}");
        for (String command : new String[]{"list ap_finapbill", "select 21,22", "do liquidate"}) {
            host.execute(command);
        }
        // two suppliers of one master (the list's check) make one liquidation
        assertEquals(1, host.getView().getShownForms().size());
        // "shown" moves the host onto the form the list opened, so getView now returns the
        // liquidation.
        host.execute("shown");
        kd.bos.entity.datamodel.IDataModel model = host.getView().getModel();
        assertEquals("ap_liquidation", host.getView().getFormId());
        // Two rows, from 2101 and 2201. Row 2102, with 0 unsettled, is not taken.
        assertEquals(2, model.getEntryRowCount("entryentity"));
        assertEquals(22L, model.getValue("sourcebillid", 1));
        assertEquals(2201L, model.getValue("sourceentryid", 1));
        // 50 + 80 = 130.
        assertEquals(0, new java.math.BigDecimal("130").compareTo((java.math.BigDecimal) model.getValue("liquidationamt")));
        host.execute("set exchangerate 7.5");
        // 130 × 7.5 = 975, not the stored base sum 350 + 560 = 910, so the local amount follows
        // the rate just set.
        assertEquals(0, new java.math.BigDecimal("975").compareTo((java.math.BigDecimal) model.getValue("liquidationlocalamt")));
        for (String command : new String[]{"do save", "do submit", "do audit"}) {
            host.execute(command);
        }
        assertEquals("C", MemoryStore.all("ap_liquidation").get(0).getString("billstatus"));
    }

    /**
     * The audit settles each liquidation row against its payable row (liqsettle); unaudit takes it back.
     * The liquidation takes the rows' unlocked part only, and its settlement locks what it settles.
     */
    @Test
    void auditingALiquidationSettlesItsRowsAndUnauditingTakesItBack() throws Exception {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        // The unsettled amount is 120 = 50 + 30 + 40. Row 2102 has 20 unlocked of 30, and row 2103
        // is fully locked, so only 2102 can be settled once row 0 (from 2101) is deleted.
        host.loadData("{\"bd_supplier\":[{\"id\":11,\"masterid\":11}],\"ap_finapbill\":[{\"id\":21,\"billno\":\"AP-21\","
                + "\"billstatus\":\"C\",\"org\":1,\"asstacttype\":\"bd_supplier\",\"asstact\":11,\"currency\":8,\"exratetable\":9,"
                + "\"bizdate\":\"2026-03-05\",\"unsettleamount\":120,\"detailentry\":[{\"id\":2101,\"unsettleamt\":50,\"unlockamt\":50},"
                + "{\"id\":2102,\"unsettleamt\":30,\"lockedamt\":10,\"unlockamt\":20},{\"id\":2103,\"unsettleamt\":40,\"lockedamt\":40}]}]}");
        // the first row is taken off the liquidation: only the unlocked 20 of the second payable row is settled
        for (String command : new String[]{"list ap_finapbill", "select 21", "do liquidate", "shown", "select entryentity 0",
                "do deleteentry", "do save", "do submit", "do audit"}) {
            host.execute(command);
        }
        // After the audit, the header is 120 − 20 = 100. Row 2101 is untouched at 50, and row
        // 2102's lock grows from 10 to 30.
        kd.bos.dataentity.entity.DynamicObject ap = BusinessDataServiceHelper.loadSingle(21L, "ap_finapbill");
        assertEquals(0, new java.math.BigDecimal("100").compareTo(ap.getBigDecimal("unsettleamount")));
        assertEquals(0, new java.math.BigDecimal("50").compareTo(ap.getDynamicObjectCollection("detailentry").get(0).getBigDecimal("unsettleamt")));
        assertEquals(0, new java.math.BigDecimal("30").compareTo(ap.getDynamicObjectCollection("detailentry").get(1).getBigDecimal("lockedamt")));
        assertEquals("liqsettle", MemoryStore.all("ap_settlerecord").get(0).getString("settlerelation"));
        // Unaudit restores the full 120 and removes the settlement record the audit wrote.
        host.execute("do unaudit");
        assertEquals(0, new java.math.BigDecimal("120").compareTo(BusinessDataServiceHelper.loadSingle(21L, "ap_finapbill").getBigDecimal("unsettleamount")));
        assertTrue(MemoryStore.all("ap_settlerecord").isEmpty());
    }

    @Test
    void aSavedLiquidationRefusesTheWriteOffOfItsPayableUntilItIsDeleted() throws Exception {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        host.loadData("{\"bos_org\":[{\"id\":1}],\"bd_supplier\":[{\"id\":11,\"masterid\":11}],\"ap_finapbill\":["
                + "{\"id\":21,\"billno\":\"AP-21\",\"billstatus\":\"C\",\"org\":1,\"asstacttype\":\"bd_supplier\","
                + "\"asstact\":11,\"detailentry\":[{\"id\":2101,\"unsettleamt\":70,\"unlockamt\":70}]}]}");
        // The liquidation is only saved, not submitted or audited, yet it still blocks the
        // write-off.
        for (String command : new String[]{"list ap_finapbill", "select 21", "do liquidate", "shown", "do save"}) {
            host.execute(command);
        }
        Object[] payable = {21L};
        // The expected refusal text is prefixed with the payable's bill number.
        String refused = "AP-21:单据已进行过清理，无法冲销。";
        assertEquals(refused, OperationServiceHelper.executeOperate("writeoff", "ap_finapbill", payable, null).getMessage());
        // the deleted draft's links leave the tracker, so it no longer refuses the write-off
        OperationServiceHelper.executeOperate("delete", "ap_liquidation",
                new Object[]{MemoryStore.all("ap_liquidation").get(0).getPkValue()}, null);
        // This only proves that this refusal is gone; the later message is not checked further.
        assertNotEquals(refused, OperationServiceHelper.executeOperate("writeoff", "ap_finapbill", payable, null).getMessage());
    }

    @Test
    void writeOffOutsideDhcSkipsTheLicenceCheckAndRuns() throws Exception {
        ListView list = clickWriteOff("ap");
        assertTrue(list.getMessages().isEmpty(), String.valueOf(list.getMessages()));
        // Outside "dhc" there are no messages, and the click yields exactly one operation result.
        assertEquals(1, list.getOperationResults().size());
    }
}
