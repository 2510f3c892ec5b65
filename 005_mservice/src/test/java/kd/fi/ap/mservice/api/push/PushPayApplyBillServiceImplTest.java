/*
 * Checks PushPayApplyBillServiceImpl, which turns one plan row of a finance payable into a payment
 * apply. push rebuilds the host from DATA, sets the current user and pushes plan row 2001 of bill
 * 1 with an applied amount, a cause and a remark. The tests then read the saved apply or the
 * refusal message. A later test checks how the apply locks the plan row and how deleting it
 * releases the lock. Every call to push clears the store first, so each result starts from the
 * same fixture.
 */
package kd.fi.ap.mservice.api.push;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.host.HostRunner;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.arapcommon.api.param.AssignBillPushParam;

/** Another app pushes a finance payable bill's plan rows to a payment apply (PushPayApplyBillServiceImpl). */
class PushPayApplyBillServiceImplTest {

    /**
     * The fixture has an org with fisbankroll set, a wildcard permission for holder 1, a supplier
     * and audited bill AP-0001. That bill has 1130 open on its detail row and on plan row 2001.
     * Plan row 2002 carries only an unplanlockamt of 50.
     */
    private static final String DATA = "{\"bos_org\":[{\"id\":100,\"number\":\"ORG01\",\"name\":\"Org One\",\"fisbankroll\":true}],"
            + "\"perm_userperm\":[{\"holder\":\"1\",\"entitynum\":\"*\",\"permitem\":\"*\"}],"
            + "\"bd_currency\":[{\"id\":1,\"number\":\"CNY\",\"name\":\"CNY\",\"amtprecision\":2}],"
            + "\"bd_supplier\":[{\"id\":10,\"number\":\"SUP01\",\"name\":\"Supplier One\",\"status\":\"C\",\"enable\":\"1\"}],"
            + "\"ap_finapbill\":[{\"id\":1,\"billno\":\"AP-0001\",\"billstatus\":\"C\",\"org\":100,\"payorg\":100,\"settleorg\":100,"
            + "\"asstacttype\":\"bd_supplier\",\"asstact\":10,\"currency\":1,\"basecurrency\":1,\"exchangerate\":1,"
            + "\"bizdate\":\"2026-12-01\",\"duedate\":\"2026-12-31\",\"settlestatus\":\"unsettle\",\"pricetaxtotal\":1130,\"unsettleamount\":1130,"
            + "\"detailentry\":[{\"id\":1001,\"e_pricetaxtotal\":1130,\"unsettleamt\":1130}],"
            + "\"planentity\":[{\"id\":2001,\"planduedate\":\"2026-12-31\",\"planpricetax\":1130,\"unplansettleamt\":1130,\"unplanlockamt\":1130},{\"id\":2002,\"unplanlockamt\":50}]}]}";

    /**
     * Returns the ids of the saved applies. An amount outside the allowed range makes the push
     * throw before anything is saved.
     */
    private static List<Object> push(String applyAmount) {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        // The permission row is granted to holder 1, so the current user is set to 1.
        RequestContext.get().setCurrUserId(1L);
        host.boot();
        host.loadData(DATA);
        // The two-argument parameter names the bill (1) and the plan row (2001) to push.
        AssignBillPushParam param = new AssignBillPushParam(1L, 2001L);
        param.getTarFieldValueMap().put("e_applyamount", new BigDecimal(applyAmount));
        param.getTarFieldValueMap().put("applycause", "advance");
        param.getTarFieldValueMap().put("e_remark", "first half");
        return new PushPayApplyBillServiceImpl().assignBillEntryPush("ap_finapbill", "planentity",
                Collections.singletonList(param), null);
    }

    @Test
    void planRowIsPushedWithTheAppliedAmount() {
        // An applied amount of 300 out of the row's open 1130.
        List<Object> ids = push("300");
        assertEquals(1, ids.size());
        DynamicObject apply = BusinessDataServiceHelper.loadSingle(ids.get(0), "ap_payapply");
        DynamicObject row = apply.getDynamicObjectCollection("entry").get(0);
        // Both the applied amount and the approved amount on the apply row take the 300.
        assertEquals(0, new BigDecimal("300").compareTo(row.getBigDecimal("e_applyamount")));
        assertEquals(0, new BigDecimal("300").compareTo(row.getBigDecimal("e_approvedseleamt")));
        // The pay amount keeps the plan row's full 1130, not the 300 applied for.
        assertEquals(0, new BigDecimal("1130").compareTo(row.getBigDecimal("e_payamount")));
        // The header sums its one row: 300 applied and 300 approved.
        assertEquals(0, new BigDecimal("300").compareTo(apply.getBigDecimal("applyamount")));
        assertEquals(0, new BigDecimal("300").compareTo(apply.getBigDecimal("aprseleamount")));
        // The apply points back to bill 1. The cause and remark come from the target value map.
        assertEquals(1L, apply.getLong("sourcebillid"));
        assertEquals("advance", apply.getString("applycause"));
        assertEquals("first half", row.getString("e_remark"));
    }

    @Test
    void pushedApplyIsUnfrozenAsItsPayableIs() {
        DynamicObject apply = BusinessDataServiceHelper.loadSingle(push("300").get(0), "ap_payapply");
        // Both the header and the row take the unfreeze state.
        assertEquals("unfreeze", apply.getString("freezestate"));
        assertEquals("unfreeze", apply.getDynamicObjectCollection("entry").get(0).getString("e_freezestate"));
    }

    @Test
    void appliedAmountBeyondOrAgainstThePayableIsRefused() {
        // 1130.01 is 0.01 above the payable's 1130, and -10 runs against its positive direction.
        // Both are expected to get the same refusal message.
        for (String amount : new String[]{"1130.01", "-10"}) {
            KDBizException e = assertThrows(KDBizException.class, () -> push(amount));
            assertTrue(e.getMessage().contains("申请金额的值须与应付金额方向一致且不能大于应付金额"), e.getMessage());
            // Nothing is saved when the push is refused. The check runs after each amount because
            // push clears the store every time.
            assertTrue(MemoryStore.all("ap_payapply").isEmpty());
        }
    }

    @Test
    void theSavedApplyLocksThePlanRowUntilItIsDeleted() {
        // Applying for the full 1130 locks all of plan row 2001.
        Object applyId = push("1130").get(0);
        assertEquals(0, new BigDecimal("1130").compareTo(planRow().getBigDecimal("planlockedamt")));
        // A second push of the same plan row is refused, because the first apply has locked all of
        // its 1130. The message starts with the bill number.
        KDBizException e = assertThrows(KDBizException.class, () -> new PushPayApplyBillServiceImpl().assignBillEntryPush(
                "ap_finapbill", "planentity", Collections.singletonList(new AssignBillPushParam(1L, 2001L)), null));
        assertTrue(e.getMessage().startsWith("AP-0001 does not meet the condition"), e.getMessage());
        // Deleting the apply releases its lock, and the row's unlocked amount is back at 1130.
        OperationServiceHelper.executeOperate("delete", "ap_payapply", new Object[]{applyId}, OperateOption.create());
        assertEquals(0, new BigDecimal("1130").compareTo(planRow().getBigDecimal("unplanlockamt")));
    }

    /**
     * Reloads bill 1 and returns its first plan row, which is 2001.
     */
    private static DynamicObject planRow() {
        return BusinessDataServiceHelper.loadSingle(1L, "ap_finapbill").getDynamicObjectCollection("planentity").get(0);
    }
}
