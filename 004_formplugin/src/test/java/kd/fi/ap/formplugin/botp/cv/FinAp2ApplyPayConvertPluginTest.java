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
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.host.HostRunner;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** J17: a payable pushed to a payment apply. */
class FinAp2ApplyPayConvertPluginTest {

    private static final String BASE = "\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\",\"fisaccounting\":true,"
            + "\"fispurchase\":true,\"fisbankroll\":true}],"
            + "\"bd_currency\":[{\"id\":7,\"number\":\"USD\",\"name\":\"USD\"}],"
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

    /** Issue 41: a settlement locks what it settles (not applied again) until it is undone; the apply's lock stays. */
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
