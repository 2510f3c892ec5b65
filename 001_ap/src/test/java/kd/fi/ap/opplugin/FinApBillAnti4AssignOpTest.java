/*
 * Tests the antiassign operation on two finance payables in one call. Payable 31 has one invoice
 * row fully used by invoice 21, and payable 32 has no invoice rows. The test expects 31 to keep
 * its row with the used amount back at zero, and exactly one error, raised for 32.
 */
package kd.fi.ap.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.HostRunner;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** Anti-assign of invoices on a finance payable. */
class FinApBillAnti4AssignOpTest {

    private static void boot(String json) {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        host.loadData(json);
    }

    @Test
    void antiAssignReleasesTheAssignedInvoice() {
        // Sets parameter ap_024 to false for org 1 and gives invoice 21 an unrelated amount of 0,
        // which matches the 100 already used on payable 31.
        boot("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"}],"
                + "\"arap_appparameter\":[{\"appid\":\"ap\",\"org\":1,\"paramkey\":\"ap_024\",\"paramvalue\":false}],"
                + "\"bd_currency\":[{\"id\":1,\"number\":\"CNY\",\"amtprecision\":2,\"priceprecision\":2}],\"ap_invoice\":[{\"id\":21,\"billno\":\"INV-1\",\"billstatus\":\"C\",\"org\":1,"
                + "\"pricetaxtotal\":100,\"amount\":100,\"unrelatedamt\":0}],"
                + "\"ap_finapbill\":[{\"id\":31,\"billno\":\"AP-1\",\"billstatus\":\"B\",\"org\":1,\"currency\":1,\"basecurrency\":1,\"quotation\":\"0\",\"exchangerate\":1,\"pricetaxtotal\":100,"
                + "\"detailentry\":[{\"e_pricetaxtotal\":100,\"e_amount\":100}],"
                + "\"inventry\":[{\"invid\":21,\"i_srctype\":\"3\",\"i_pricetaxtotal\":100,\"i_amount\":100,\"i_usedamt\":100}]},"
                + "{\"id\":32,\"billno\":\"AP-2\",\"billstatus\":\"B\",\"org\":1,\"pricetaxtotal\":100}]}");
        OperationResult result = OperationServiceHelper.executeOperate("antiassign", "ap_finapbill",
                new Object[]{31L, 32L}, OperateOption.create());
        String messages = String.valueOf(result.getAllErrorOrValidateInfo());
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(31L, "ap_finapbill");
        // The row itself stays and only i_usedamt drops from 100 to 0; the check uses signum, so a
        // zero of any scale passes.
        assertEquals(1, bill.getDynamicObjectCollection("inventry").size());
        assertEquals(0, bill.getDynamicObjectCollection("inventry").get(0).getBigDecimal("i_usedamt").signum(), messages);
        assertEquals(1, result.getAllErrorOrValidateInfo().size(), messages);
        // The single error carries the primary key of payable 32, the bill with no invoice rows,
        // and its text says no invoice was assigned.
        assertEquals(32L, result.getAllErrorOrValidateInfo().get(0).getPkValue(), messages);
        assertTrue(messages.contains("没有指定发票"), messages);
    }
}
