package kd.fi.ap.formplugin.botp.cv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.host.HostRunner;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** A payable pushed to a payment apply. */
class FinAp2ApplyPayConvertPluginTest {

    private static final String BASE = "\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\",\"fisaccounting\":true,"
            + "\"fispurchase\":true,\"fisbankroll\":true}],"
            + "\"bd_currency\":[{\"id\":7,\"number\":\"USD\",\"name\":\"USD\"},{\"id\":1,\"number\":\"CNY\",\"name\":\"CNY\"}],"
            + "\"bd_supplier\":[{\"id\":11,\"number\":\"S1\",\"name\":\"S1\",\"payhold\":false,"
            + "\"entry_bank\":[{\"bankaccount\":\"ACC-1\",\"isdefault_bank\":true}]},"
            + "{\"id\":12,\"number\":\"S2\",\"name\":\"S2\",\"payhold\":true}],";

    private static HostRunner boot(String json) {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        host.loadData("{" + BASE + json + "}");
        return host;
    }

    private static String bill(long id, long supplier, String rate, String extra) {
        return "{\"id\":" + id + ",\"billno\":\"AP" + id + "\",\"org\":1,\"currency\":7,\"exchangerate\":" + rate
                + ",\"asstacttype\":\"bd_supplier\",\"asstact\":" + supplier + ",\"billstatus\":\"C\"" + extra
                + ",\"planentity\":[{\"id\":" + (id * 10 + 1) + ",\"unplansettleamt\":100,\"unplanlockamt\":100},{\"id\":"
                + (id * 10 + 2) + ",\"unplansettleamt\":50,\"unplanlockamt\":50}],\"detailentry\":[{\"id\":" + (id * 10 + 5)
                + ",\"corebillno\":\"PO-1\",\"corebillid\":99,\"corebilltype\":\"pm_purorderbill\"}]}";
    }

    private static ConvertOperationResult push(Object... ids) {
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber("ap_finapbill");
        args.setTargetEntityNumber("ap_payapply");
        java.util.List<ListSelectedRow> rows = new java.util.ArrayList<ListSelectedRow>();
        for (Object id : ids) {
            rows.add(new ListSelectedRow(id));
        }
        args.setSelectedRows(rows);
        return ConvertServiceHelper.pushAndSave(args);
    }

    @Test
    void pushedApplyPaysAndSettlesInTheBillCurrencyAtRateOneAndGetsTheOrgs() {
        boot("\"ap_finapbill\":[" + bill(1, 11, "6.5", "") + "]");
        ConvertOperationResult result = push(1L);
        assertTrue(result.isSuccess(), String.valueOf(result.getMessage()));
        DynamicObject apply = result.getTargetDataEntities().get(0);
        // pay and settle currency are both the bill's USD: the bill's rate to its base currency is not theirs
        assertEquals(0, BigDecimal.ONE.compareTo(apply.getBigDecimal("exchangerate")));
        assertEquals(0, new BigDecimal("150").compareTo(apply.getBigDecimal("applyamount")));
        assertEquals(0, new BigDecimal("150").compareTo(apply.getBigDecimal("approvalamount")));
        assertEquals(0, new BigDecimal("150").compareTo(apply.getBigDecimal("appseleamount")));
        assertEquals(0, new BigDecimal("150").compareTo(apply.getBigDecimal("aprseleamount")));
        assertEquals(0, new BigDecimal("100").compareTo(apply.getDynamicObjectCollection("entry").get(0)
                .getBigDecimal("e_approvedseleamt")));
        assertEquals(1L, apply.getLong("settleorg.id"));
        assertEquals(1L, apply.getLong("payorg.id"));
        assertEquals(1L, apply.getLong("purorg.id"));
        // the rule gives each row the bill's payee, whose default account the plug-in fills in
        assertEquals(11L, apply.getDynamicObjectCollection("entry").get(1).getLong("e_asstact.id"));
        assertEquals("ACC-1", apply.getDynamicObjectCollection("entry").get(1).getString("e_assacct"));
    }

    @Test
    void onlyAuditedBillsArePushedAndTheApplyLocksThePlanRowsUntilItIsDeleted() {
        boot("\"ap_finapbill\":[" + bill(1, 11, "1", "") + "," + bill(2, 11, "1", "").replace("\"C\"", "\"A\"") + "]");
        assertTrue(push(1L, 2L).getMessage().startsWith("AP2 does not meet the condition"));
        assertEquals("0 50", plan(1L, 1));
        assertTrue(push(1L).getMessage().startsWith("AP1 does not meet the condition"));
        Object applyId = MemoryStore.all("ap_payapply").get(0).getPkValue();
        assertTrue(OperationServiceHelper.executeOperate("delete", "ap_payapply", new Object[]{applyId},
                OperateOption.create()).isSuccess());
        assertEquals("50 0", plan(1L, 1));
    }

    /** The plan row's unlocked and locked amounts. */
    private static String plan(long billId, int row) {
        DynamicObject plan = BusinessDataServiceHelper.loadSingle(billId, "ap_finapbill").getDynamicObjectCollection("planentity").get(row);
        return plan.getBigDecimal("unplanlockamt").stripTrailingZeros().toPlainString() + " "
                + plan.getBigDecimal("planlockedamt").stripTrailingZeros().toPlainString();
    }

    /** A settlement locks what it settles (not applied again) until it is undone; the apply's lock stays. */
    @Test
    void aSettlementLocksWhatItSettlesUntilItIsUndone() throws Exception {
        HostRunner host = boot("\"ap_finapbill\":[" + bill(1, 11, "1", "") + "],\"cas_paybill\":[{\"id\":2,\"org\":1,"
                + "\"currency\":7,\"payee\":11,\"entry\":[{\"id\":21,\"e_unsettledamt\":30}]}]");
        host.execute("call ApPaySettleService settle [{\"ap_finapbill\":[1]},{\"cas_paybill\":[2]},{\"settleEntryParam\":1},\"auto\"]");
        assertEquals(0, new BigDecimal("120").compareTo(push(1L).getTargetDataEntities().get(0).getBigDecimal("applyamount")));
        assertEquals("0 100", plan(1L, 0));
        kd.fi.ap.mservice.SettleServiceFactory.getService("appaysettle").unSettle(
                MemoryStore.all("ap_settlerecord").toArray(new DynamicObject[0]), false);
        assertEquals("30 70", plan(1L, 0));
    }

    /** A payable of the given detail and plan row amounts (ids: bill * 10 + row, plan rows from bill * 10 + 5). */
    private static String payable(long id, int[] rows, int[] plans) {
        StringBuilder s = new StringBuilder("{\"id\":" + id + ",\"billno\":\"AP" + id + "\",\"org\":1,\"currency\":7,"
                + "\"exchangerate\":1,\"asstacttype\":\"bd_supplier\",\"asstact\":11,\"billstatus\":\"C\",\"detailentry\":[");
        for (int i = 0; i < rows.length; i++) {
            s.append(i == 0 ? "" : ",").append(String.format("{\"id\":%d,\"e_pricetaxtotal\":%d,\"unsettleamt\":%2$d,"
                    + "\"unlockamt\":%2$d}", id * 10 + i + 1, rows[i]));
        }
        s.append("],\"planentity\":[");
        for (int i = 0; i < plans.length; i++) {
            s.append(i == 0 ? "" : ",").append(String.format("{\"id\":%d,\"planpricetax\":%d,\"unplansettleamt\":%2$d,"
                    + "\"unplanlockamt\":%2$d}", id * 10 + i + 5, plans[i]));
        }
        return s.append("]}").toString();
    }

    /** The rows' unlocked and locked amounts. */
    private static String rows(long billId) {
        StringBuilder s = new StringBuilder();
        for (DynamicObject row : BusinessDataServiceHelper.loadSingle(billId, "ap_finapbill").getDynamicObjectCollection("detailentry")) {
            s.append(s.length() == 0 ? "" : ", ").append(row.getBigDecimal("unlockamt").stripTrailingZeros().toPlainString())
                    .append(" ").append(row.getBigDecimal("lockedamt").stripTrailingZeros().toPlainString());
        }
        return s.toString();
    }

    /** Saves the apply with the amount of its row of that index changed and the other rows taken off. */
    private static void saveApply(String amount, int row) {
        DynamicObject apply = BusinessDataServiceHelper.loadSingle(MemoryStore.all("ap_payapply").get(0).getPkValue(), "ap_payapply");
        DynamicObjectCollection entry = apply.getDynamicObjectCollection("entry");
        entry.get(row).set("e_applyamount", new BigDecimal(amount));
        entry.subList(row + 1, entry.size()).clear();
        entry.subList(0, row).clear();
        assertTrue(OperationServiceHelper.executeOperate("save", "ap_payapply", new DynamicObject[]{apply},
                OperateOption.create()).isSuccess());
    }

    private static void deleteApply() {
        assertTrue(OperationServiceHelper.executeOperate("delete", "ap_payapply",
                new Object[]{MemoryStore.all("ap_payapply").get(0).getPkValue()}, OperateOption.create()).isSuccess());
    }

    /** Settles the payable (on its detail rows, entryParam 0, or its plan rows, 1) against the pay bill. */
    private static void settle(HostRunner host, long payable, long payBill, int entryParam) throws Exception {
        host.execute("call ApPaySettleService settle [{\"ap_finapbill\":[" + payable + "]},{\"cas_paybill\":[" + payBill
                + "]},{\"settleEntryParam\":" + entryParam + "},\"auto\"]");
    }

    private static void unSettle(DynamicObject... records) {
        kd.fi.ap.mservice.SettleServiceFactory.getService("appaysettle").unSettle(records, false);
    }

    private static String payBill(long id, int amount) {
        return "{\"id\":" + id + ",\"org\":1,\"currency\":7,\"payee\":11,\"entry\":[{\"id\":" + (id * 10 + 1)
                + ",\"e_unsettledamt\":" + amount + "}]}";
    }

    /** A plan row's lock is carried by the payable's rows in row order, and given back from them. */
    @Test
    void theApplyLocksThePayableRowsOfItsPlanRow() {
        boot("\"ap_finapbill\":[" + payable(3, new int[]{600, 400}, new int[]{1000}) + "]");
        push(3L);
        assertEquals("0 600, 0 400", rows(3L));
        saveApply("700", 0);
        assertEquals("0 600, 300 100", rows(3L));
        deleteApply();
        assertEquals("600 0, 400 0", rows(3L));
    }

    /** An undone settlement gives each row and plan row back what it settled and locked there. */
    @Test
    void anUndoneSettlementGivesEachRowBackItsOwnLock() throws Exception {
        HostRunner host = boot("\"ap_finapbill\":[" + payable(4, new int[]{100}, new int[]{70, 30}) + "],\"cas_paybill\":["
                + payBill(5, 30) + "," + payBill(8, 50) + "]");
        push(4L);
        saveApply("50", 0);
        settle(host, 4L, 5L, 0);
        settle(host, 4L, 8L, 0);
        assertEquals("0 70", plan(4L, 0));
        assertEquals("0 30", plan(4L, 1));
        // the first settlement, undone first, settled 10 of the second plan row, the second one 20
        unSettle(MemoryStore.all("ap_settlerecord").get(0));
        assertEquals(0, new BigDecimal("20").compareTo(BusinessDataServiceHelper.loadSingle(4L, "ap_finapbill")
                .getDynamicObjectCollection("planentity").get(1).getBigDecimal("plansettledamt")));
        unSettle(MemoryStore.all("ap_settlerecord").toArray(new DynamicObject[0]));
        assertEquals("20 50", plan(4L, 0));
        assertEquals("30 0", plan(4L, 1));
        deleteApply();
        assertEquals("70 0", plan(4L, 0));
        assertEquals("100 0", rows(4L));
    }

    /** A settlement locks as much on the rows as on the plan rows, though the apply's lock lies on other ones. */
    @Test
    void aSettlementLocksTheRowsAsMuchAsThePlanRows() throws Exception {
        HostRunner host = boot("\"ap_finapbill\":[" + payable(9, new int[]{400, 200}, new int[]{250, 350}) + "],\"cas_paybill\":["
                + payBill(10, 100) + "]");
        push(9L);
        saveApply("200", 1);
        settle(host, 9L, 10L, 1);
        assertEquals("150 100", plan(9L, 0));
        assertEquals("100 300, 200 0", rows(9L));
    }

    /** A settlement of the rows takes first the plan rows' unlocked parts, not what an apply holds. */
    @Test
    void aSettlementOfTheRowsTakesTheUnlockedPlanRowsFirst() throws Exception {
        HostRunner host = boot("\"ap_finapbill\":[" + payable(12, new int[]{640}, new int[]{400, 240}) + "],\"cas_paybill\":["
                + payBill(13, 300) + "]");
        push(12L);
        saveApply("240", 1);
        settle(host, 12L, 13L, 0);
        assertEquals("100 300", plan(12L, 0));
        assertEquals("0 240", plan(12L, 1));
    }

    /**
     * A pay bill of an apply settles the apply's plan row, whose lock it takes over (back when undone),
     * whichever payable row or plan row is offered first; its row keeps its open local amount.
     */
    @Test
    void aPayBillOfAnApplySettlesTheAppliedPlanRow() throws Exception {
        HostRunner host = boot("\"ap_finapbill\":[" + payable(16, new int[]{700, 300}, new int[]{600, 400}) + "]");
        Object payId = settlePaidApply(host);
        assertEquals("600 0", plan(16L, 0));
        assertEquals("0 400", plan(16L, 1));
        assertEquals("600 100, 0 300", rows(16L));
        assertEquals(0, new BigDecimal("100").compareTo(BusinessDataServiceHelper.loadSingle(payId, "cas_paybill")
                .getDynamicObjectCollection("entry").get(0).getBigDecimal("e_unsettledlocalamt")));
        // undone, the apply's lock is back on the first row; settled on the plan rows, it pairs with the apply's plan row
        unSettle(MemoryStore.all("ap_settlerecord").toArray(new DynamicObject[0]));
        assertEquals("300 400, 300 0", rows(16L));
        settle(host, 16L, (Long) payId, 1);
        assertEquals("600 0", plan(16L, 0));
        assertEquals("300 400, 300 0", rows(16L));
    }

    /**
     * Pushes payable 16's second plan row to an apply of 400, audits it and its pay bill and settles that on the console
     * against the payable's second row; returns the pay bill's id.
     */
    private static Object settlePaidApply(HostRunner host) throws Exception {
        push(16L);
        saveApply("400", 1);
        Object applyId = MemoryStore.all("ap_payapply").get(0).getPkValue();
        host.execute("operate ap_payapply submit " + applyId);
        host.execute("operate ap_payapply audit " + applyId);
        host.execute("push ap_payapply cas_paybill " + applyId);
        java.util.List<DynamicObject> payBills = MemoryStore.all("cas_paybill");
        Object payId = payBills.get(payBills.size() - 1).getPkValue();
        for (String command : new String[]{"operate cas_paybill submit " + payId, "operate cas_paybill audit " + payId,
            "open ap_settleconsole", "set org 1", "click search", "select mainentry 1", "select asstentry 0", "click settle"}) {
            host.execute(command);
        }
        return payId;
    }

    /** A pay bill of an apply takes its currency's rate to its org's base currency, and its local amounts by it. */
    @Test
    void aPayBillHasTheRateOfItsCurrencyToTheOrgsBaseCurrency() throws Exception {
        HostRunner host = boot("\"bd_exratetable\":[{\"id\":8,\"number\":\"R\"}],\"bd_exrate\":[{\"exratetable\":8,\"orgcur\":7,"
                + "\"cur\":1,\"excval\":7,\"effectdate\":\"2026-01-01\"}],\"ap_init\":[{\"id\":9,\"org\":1,\"standardcurrency\":1,"
                + "\"exratetable\":8}],\"ap_finapbill\":[" + payable(16, new int[]{700, 300}, new int[]{600, 400}) + "]");
        Object payId = settlePaidApply(host);
        // 300 of the 400 settled: open 100 at 7, the settlement 2100
        assertEquals(0, new BigDecimal("700").compareTo(BusinessDataServiceHelper.loadSingle(payId, "cas_paybill")
                .getDynamicObjectCollection("entry").get(0).getBigDecimal("e_unsettledlocalamt")));
        assertEquals(0, new BigDecimal("2100").compareTo(MemoryStore.all("ap_settlerecord").get(0)
                .getDynamicObjectCollection("entry").get(0).getBigDecimal("localsettleamt")));
    }

    /** Undone, an apply's lock the settlement took over goes back to its row only as far as that row has room. */
    @Test
    void anUndoneSettlementLeavesTheApplysLockWhereItsRowHasNoRoom() throws Exception {
        HostRunner host = boot("\"ap_finapbill\":[" + payable(16, new int[]{700, 300}, new int[]{600, 400}) + "],\"cas_paybill\":["
                + payBill(17, 600) + "]");
        settlePaidApply(host);
        settle(host, 16L, 17L, 0);
        unSettle(MemoryStore.all("ap_settlerecord").get(0));
        assertEquals("0 700, 0 300", rows(16L));
    }

    /** A settlement of a plan row settles the rows of its own split dimension. */
    @Test
    void aSettlementOfAPlanRowSettlesTheRowsOfItsSplitDimension() throws Exception {
        String dims = payable(14, new int[]{300, 200, 250}, new int[]{550, 200});
        // rows 141 and 143 and plan row 145 of dimension 1, row 142 and plan row 146 of dimension 2
        for (String[] dim : new String[][]{{"141", "e", "1"}, {"142", "e", "2"}, {"143", "e", "1"}, {"145", "p", "1"}, {"146", "p", "2"}}) {
            dims = dims.replace("{\"id\":" + dim[0] + ",", "{\"id\":" + dim[0] + ",\"" + dim[1] + "_splitdimensionid\":" + dim[2] + ",");
        }
        HostRunner host = boot("\"ap_finapbill\":[" + dims + "],\"cas_paybill\":[" + payBill(15, 550) + "]");
        push(14L);
        saveApply("150", 1);
        settle(host, 14L, 15L, 1);
        assertEquals("0 300, 50 150, 0 250", rows(14L));
    }

    /**
     * An apply given back leaves the settled part locked, on the plan rows and the rows alike, which the
     * settlement's undo then gives back; an apply saved again unchanged changes no lock.
     */
    @Test
    void aDeletedApplyLeavesTheSettledPartLocked() throws Exception {
        HostRunner host = boot("\"ap_finapbill\":[" + payable(6, new int[]{300, 200}, new int[]{300, 200}) + "],\"cas_paybill\":["
                + payBill(7, 120) + "]");
        push(6L);
        settle(host, 6L, 7L, 1);
        assertTrue(OperationServiceHelper.executeOperate("submit", "ap_payapply", new Object[]{MemoryStore.all("ap_payapply")
                .get(0).getPkValue()}, OperateOption.create()).isSuccess());
        assertEquals("0 300", plan(6L, 0));
        // the first plan row's apply row taken off: it keeps its settled 120, the rows give back only the rest
        saveApply("200", 1);
        assertEquals("0 300, 180 20", rows(6L));
        deleteApply();
        assertEquals("180 120", plan(6L, 0));
        assertEquals("200 0", plan(6L, 1));
        assertEquals("180 120, 200 0", rows(6L));
        unSettle(MemoryStore.all("ap_settlerecord").toArray(new DynamicObject[0]));
        assertEquals("300 0", plan(6L, 0));
        assertEquals("300 0, 200 0", rows(6L));
    }

    @Test
    void billsOfSuppliersOnPaymentHoldAreLeftOut() {
        boot("\"ap_finapbill\":[" + bill(1, 11, "1", "") + "," + bill(2, 12, "1", "") + "]");
        ConvertOperationResult result = push(1L, 2L);
        assertEquals(1, result.getTargetDataEntities().size());
        assertEquals(1L, result.getTargetDataEntities().get(0).getLong("sourcebillid"));
        assertFalse(push(2L).isSuccess());
    }

    @Test
    void settlingByMaterialRowRefusesThePush() {
        // the AP app's settle model, read under the AP app's id
        boot("\"arap_appparameter\":[{\"id\":1,\"appid\":\"ap\",\"org\":1,\"paramkey\":\"ap_003\",\"paramvalue\":\"1\"}],"
                + "\"ap_finapbill\":[" + bill(1, 11, "1", "") + "]");
        assertThrows(KDBizException.class, () -> push(1L));
    }

    @Test
    void planSettlementCopiesTheSourceCoreBillOntoEveryApplyRow() {
        boot("\"arap_appparameter\":[{\"id\":1,\"appid\":\"ap\",\"org\":1,\"paramkey\":\"ap_003\",\"paramvalue\":\"2\"}],"
                + "\"ap_finapbill\":[" + bill(1, 11, "1", "") + "]");
        DynamicObject apply = push(1L).getTargetDataEntities().get(0);
        for (DynamicObject row : apply.getDynamicObjectCollection("entry")) {
            assertEquals("PO-1", row.getString("e_corebillno"));
            assertEquals(99L, row.getLong("e_corebillid"));
            assertEquals("pm_purorderbill", row.getString("e_corebilltype"));
        }
    }
}
