/*
 * Tests push payment apply 1 to a payment-apply change bill and to a pay bill through
 * ConvertServiceHelper.pushAndSave. They check which apply rows become pay-bill rows, the amounts
 * those rows carry, and how lockedamt on apply row 0 moves as pay bills are saved, submitted and
 * deleted. Each test boots a fresh host on its own data through boot, and lockedAmt reloads the
 * apply to read that row's lock.
 */
package kd.fi.ap.formplugin.botp.cv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.Collections;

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
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Pushing a payment apply to a pay bill (ApplyPay2PayBillConvertPlugin). */
class ApplyPay2PayBillConvertPluginTest {

    /**
     * The helper always selects apply 1, so each test's data must hold an apply with that id. One
     * refusal throws KDBizException, as the first pay push does; another only returns an
     * unsuccessful result, as the second does.
     */
    private static ConvertOperationResult push(String target) {
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber("ap_payapply");
        args.setTargetEntityNumber(target);
        args.setSelectedRows(Collections.singletonList(new ListSelectedRow(1L)));
        return ConvertServiceHelper.pushAndSave(args);
    }

    private static void boot(String json) {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        host.loadData(json);
    }

    @Test
    void openRowsBecomePayBillRowsOnlyWhenChangeBillsAreAudited() {
        // Of the four rows, 11 is open at 500, 12 is fully frozen, 13 has close status B, and 14
        // has close status A at 80. The pay bill is expected to hold only rows 11 and 14.
        boot("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"}],"
                + "\"bd_supplier\":[{\"id\":10,\"number\":\"S10\",\"name\":\"Acme\"}],"
                + "\"ap_payapply\":[{\"id\":1,\"billno\":\"PA1\",\"billstatus\":\"C\",\"applyorg\":1,\"freezestate\":\"partfreeze\",\"entry\":["
                + "{\"id\":11,\"e_asstacttype\":\"bd_supplier\",\"e_asstact\":10,\"e_approvedseleamt\":500,\"e_freezestate\":\"unfreeze\"},"
                + "{\"id\":12,\"e_approvedseleamt\":300,\"e_freezestate\":\"allfreeze\"},"
                + "{\"id\":13,\"e_approvedseleamt\":200,\"e_freezestate\":\"unfreeze\",\"e_closestatus\":\"B\"},"
                + "{\"id\":14,\"e_approvedseleamt\":80,\"e_freezestate\":\"unfreeze\",\"e_closestatus\":\"A\"}]}]}");
        assertTrue(push("ap_payapplychange").isSuccess());
        DynamicObject change = MemoryStore.all("ap_payapplychange").get(0);
        // The change bill is saved unaudited, with status A.
        assertEquals("A", change.getString("billstatus"));

        KDBizException refused = assertThrows(KDBizException.class, () -> push("cas_paybill"));
        // While the change bill is unaudited, the push is refused with this message and no pay
        // bill is saved.
        assertTrue(refused.getMessage().contains("下游不存在未审核的收款信息变更单"));
        assertTrue(MemoryStore.all("cas_paybill").isEmpty());

        // Status C and a save count as an audited change bill for the next push.
        change.set("billstatus", "C");
        SaveServiceHelper.save(new DynamicObject[]{change});
        ConvertOperationResult result = push("cas_paybill");
        assertTrue(result.isSuccess(), result.getMessage());
        DynamicObject payBill = MemoryStore.all("cas_paybill").get(0);
        assertNotNull(payBill.getDate("bizdate"));
        // The payee name comes from supplier 10 on row 11.
        assertEquals("Acme", payBill.getString("payeename"));
        DynamicObjectCollection rows = payBill.getDynamicObjectCollection("entry");
        assertEquals(2, rows.size());
        // The payable, unlocked, unsettled and local amounts of row 0 all equal the approved 500.
        assertEquals(0, new BigDecimal("500").compareTo(rows.get(0).getBigDecimal("e_payableamt")));
        assertEquals(0, new BigDecimal("500").compareTo(rows.get(0).getBigDecimal("e_unlockamt")));
        assertEquals(0, new BigDecimal("500").compareTo(rows.get(0).getBigDecimal("e_unsettledamt")));
        assertEquals(0, new BigDecimal("80").compareTo(rows.get(1).getBigDecimal("e_unsettledamt")));
        assertEquals(0, new BigDecimal("500").compareTo(rows.get(0).getBigDecimal("e_payablelocamt")));

        // the pay amounts are locked on the apply rows, so a second pay makes nothing until the pay bill is deleted
        assertEquals(0, new BigDecimal("500").compareTo(lockedAmt()));
        // Row 0's 500 is all locked, so the second push fails without throwing and no second pay
        // bill is saved.
        assertFalse(push("cas_paybill").isSuccess());
        assertEquals(1, MemoryStore.all("cas_paybill").size());
        OperationServiceHelper.executeOperate("delete", "cas_paybill", new Object[]{payBill.getPkValue()}, OperateOption.create());
        assertEquals(0, BigDecimal.ZERO.compareTo(lockedAmt()));
    }

    @Test
    void aPayBillSavedAgainLocksItsNewAmount() {
        // The apply has a single open row approved at 620.
        boot("{\"ap_payapply\":[{\"id\":1,\"billno\":\"PA1\",\"billstatus\":\"C\",\"entry\":["
                + "{\"id\":11,\"e_approvedseleamt\":620,\"e_freezestate\":\"unfreeze\"}]}]}");
        assertTrue(push("cas_paybill").isSuccess());
        DynamicObject payBill = BusinessDataServiceHelper.loadSingle(MemoryStore.all("cas_paybill").get(0).getPkValue(), "cas_paybill");
        // The pay bill is cut to 500 and saved; the lock follows the saved amount, not the 620
        // pushed.
        payBill.getDynamicObjectCollection("entry").get(0).set("e_payableamt", new BigDecimal("500"));
        OperationServiceHelper.executeOperate("save", "cas_paybill", new DynamicObject[]{payBill}, OperateOption.create());
        assertEquals(0, new BigDecimal("500").compareTo(lockedAmt()));
        payBill.getDynamicObjectCollection("entry").get(0).set("e_payableamt", new BigDecimal("450"));
        // Submit with 450 also stores the new amount, and the lock drops to 450.
        OperationServiceHelper.executeOperate("submit", "cas_paybill", new DynamicObject[]{payBill}, OperateOption.create());
        assertEquals(0, new BigDecimal("450").compareTo(lockedAmt()));
        // The delete releases the whole lock.
        OperationServiceHelper.executeOperate("delete", "cas_paybill", new Object[]{payBill.getPkValue()}, OperateOption.create());
        assertEquals(0, BigDecimal.ZERO.compareTo(lockedAmt()));
    }

    /** An apply row's rest in the settle currency is paid in the pay currency by the apply's rate and locked back by it. */
    @Test
    void anApplyIsPaidInItsPayCurrency() {
        boot("{\"ap_payapply\":[{\"id\":1,\"billno\":\"PA1\",\"billstatus\":\"C\",\"exchangerate\":7.15,\"quotation\":\"0\","
                + "\"entry\":[{\"id\":11,\"e_approvedamt\":60,\"e_approvedseleamt\":429,\"lockedamt\":143,\"e_freezestate\":\"unfreeze\"}]}]}");
        assertTrue(push("cas_paybill").isSuccess());
        DynamicObject row = MemoryStore.all("cas_paybill").get(0).getDynamicObjectCollection("entry").get(0);
        // The rest, 429 − 143 = 286, is paid as 286 / 7.15 = 40 in the pay currency.
        assertEquals(0, new BigDecimal("40").compareTo(row.getBigDecimal("e_payableamt")));
        assertEquals(0, new BigDecimal("40").compareTo(row.getBigDecimal("e_unsettledamt")));
        // no AP initial setting: local by the apply's rate, its rest in the settle currency
        assertEquals(0, new BigDecimal("286").compareTo(row.getBigDecimal("e_payablelocamt")));
        // The lock grows by the 286 paid: 143 + 286 = 429.
        assertEquals(0, new BigDecimal("429").compareTo(lockedAmt()));
    }

    /**
     * The apply is reloaded on each call so the value read is the one stored by the last
     * operation.
     */
    private static BigDecimal lockedAmt() {
        return BusinessDataServiceHelper.loadSingle(1L, "ap_payapply").getDynamicObjectCollection("entry").get(0).getBigDecimal("lockedamt");
    }
}
