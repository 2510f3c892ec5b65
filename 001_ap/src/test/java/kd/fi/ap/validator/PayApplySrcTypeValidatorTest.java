/*
 * Submits four payment applies at once and checks the rule that ties each detail row's payment
 * type to the bill's sourcebilltype. Purchase-side sources (pm_purorderbill, conm_purcontract)
 * require the prepayment type, while ap_finapbill and ar_finarbill forbid it. The expected errors
 * show that payment type id 1 is the one treated as prepayment. Bills that fail keep status A, and
 * bills that pass move to B.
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

/** Submitting payment applies checks the payment type against the source bill type (PayApplySrcTypeValidator). */
class PayApplySrcTypeValidatorTest {

    @Test
    void paymentTypeMustFitTheSourceBillType() {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        // Only row 2 of bills 1 and 2 breaks the rule, so the messages must cite row 2 and the
        // error map holds two keys.
        host.loadData("{\"cas_paymentbilltype\":[{\"id\":1,\"number\":\"PRE\",\"biztype\":\"202\"},{\"id\":2,\"number\":\"PAY\",\"biztype\":\"201\"}],"
                + "\"ap_payapply\":["
                + "{\"id\":1,\"billno\":\"PA1\",\"billstatus\":\"A\",\"sourcebilltype\":\"pm_purorderbill\",\"entry\":[{\"e_paymenttype\":1},{\"e_paymenttype\":2}]},"
                + "{\"id\":2,\"billno\":\"PA2\",\"billstatus\":\"A\",\"sourcebilltype\":\"ap_finapbill\",\"entry\":[{\"e_paymenttype\":2},{\"e_paymenttype\":1}]},"
                + "{\"id\":3,\"billno\":\"PA3\",\"billstatus\":\"A\",\"sourcebilltype\":\"conm_purcontract\",\"entry\":[{\"e_paymenttype\":1}]},"
                + "{\"id\":4,\"billno\":\"PA4\",\"billstatus\":\"A\",\"sourcebilltype\":\"ar_finarbill\",\"entry\":[{\"e_paymenttype\":2}]}]}");
        OperationResult result = OperationServiceHelper.executeOperate("submit", "ap_payapply",
                new Object[]{1L, 2L, 3L, 4L}, OperateOption.create());
        // Messages are grouped by primary key as text and joined with " | ", so the size counts
        // failing bills, not messages.
        Map<String, String> errors = new HashMap<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            errors.merge(String.valueOf(info.getPkValue()), info.getMessage(), (a, b) -> a + " | " + b);
        }
        assertEquals(2, errors.size(), errors.toString());
        assertTrue(errors.get("1").contains("“明细”第2行：委外采购订单、采购订单、采购合同发起的付款申请单，“付款类型”需为预付款"), errors.toString());
        assertTrue(errors.get("2").contains("“明细”第2行：财务应付单/财务应收单发起的付款申请单，“付款类型”不允许为预付款"), errors.toString());
        // Bill 2's status is not checked. Bills 3 and 4 reach B, which shows that failing bills do
        // not block the rest.
        assertEquals("A", BusinessDataServiceHelper.loadSingle(1L, "ap_payapply").getString("billstatus"));
        assertEquals("B", BusinessDataServiceHelper.loadSingle(3L, "ap_payapply").getString("billstatus"));
        assertEquals("B", BusinessDataServiceHelper.loadSingle(4L, "ap_payapply").getString("billstatus"));
    }
}
