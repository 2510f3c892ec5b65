/*
 * Runs the antiassign operation on five payment applies in one call, then checks which ones fail
 * validation and what a pass does to the data. Each bill breaks one rule. Bill 1 is not in status
 * A, and bill 2 has no inventry rows. Bill 3's row is collected ("1") rather than assigned ("3"),
 * and bill 4's invoice has isreffin set. Bill 5 meets every rule. Errors are grouped by primary
 * key and matched by message fragment.
 */
package kd.fi.ap.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.HostRunner;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** The anti-assign operation of payment applies with its validators (PayApplyAntiAssignValidator, PayApplyDeleteInvEntryValidator). */
class PayApplyAntiAssignValidatorTest {

    /**
     * Keys are the text form of each primary key, so lookups use "1" rather than 1L. Several
     * messages for one bill are joined with " | ", which keeps one entry per failing bill, so the
     * size check counts bills, not messages.
     */
    private static Map<Object, String> errorsById(OperationResult result) {
        Map<Object, String> errors = new HashMap<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            errors.merge(String.valueOf(info.getPkValue()), info.getMessage(), (a, b) -> a + " | " + b);
        }
        return errors;
    }

    @Test
    void antiAssignNeedsSavedBillWithAssignedInvoicesStillFree() {
        // Host output goes into a buffer that is never read, which keeps the test quiet.
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        host.loadData("{\"ap_invoice\":[{\"id\":90,\"billno\":\"INV90\",\"businesssource\":\"ap_payapply\",\"pricetaxtotal\":100,\"unrelatedamt\":100},"
                + "{\"id\":91,\"billno\":\"INV91\",\"businesssource\":\"ap_payapply\",\"pricetaxtotal\":100,\"unrelatedamt\":100,\"isreffin\":true}],"
                + "\"ap_payapply\":["
                + "{\"id\":1,\"billno\":\"PA1\",\"billstatus\":\"B\",\"inventry\":[{\"invid\":90,\"i_srctype\":\"3\"}]},"
                + "{\"id\":2,\"billno\":\"PA2\",\"billstatus\":\"A\"},"
                + "{\"id\":3,\"billno\":\"PA3\",\"billstatus\":\"A\",\"inventry\":[{\"invid\":90,\"i_srctype\":\"1\"}]},"
                + "{\"id\":4,\"billno\":\"PA4\",\"billstatus\":\"A\",\"inventry\":[{\"invid\":91,\"i_srctype\":\"3\"}]},"
                + "{\"id\":5,\"billno\":\"PA5\",\"billstatus\":\"A\",\"inventry\":[{\"invid\":90,\"i_srctype\":\"3\"}]}]}");
        // All five bills go through one operation, so the assertions need the failing bills to be
        // reported while bill 5 still passes.
        OperationResult result = OperationServiceHelper.executeOperate("antiassign", "ap_payapply",
                new Object[]{1L, 2L, 3L, 4L, 5L}, OperateOption.create());
        Map<Object, String> errors = errorsById(result);
        assertTrue(errors.get("1").contains("状态为暂存态的付款申请单，才允许取消指定"), errors.toString());
        assertTrue(errors.get("2").contains("发票明细为空，不允许取消指定"), errors.toString());
        assertTrue(errors.get("3").contains("没有指定发票，无需取消指定"), errors.toString());
        assertTrue(errors.get("4").contains("预付款发票存在以下情况，操作失败"), errors.toString());
        assertEquals(4, errors.size(), errors.toString());
        assertEquals(1, result.getSuccessPkIds().size());
        assertEquals("5", String.valueOf(result.getSuccessPkIds().get(0)));
        // the assigned invoice is taken off the bill that passed and freed
        assertEquals(0, BusinessDataServiceHelper.loadSingle(5L, "ap_payapply").getDynamicObjectCollection("inventry").size());
        // The freed invoice's businesssource is expected to read as a single space, not an empty
        // string.
        assertEquals(" ", BusinessDataServiceHelper.loadSingle(90L, "ap_invoice").getString("businesssource"));
    }
}
