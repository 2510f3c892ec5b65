/*
 * Calls the write-off web API with lists of bill numbers and checks which bills are skipped and
 * which make the call fail. load seeds AP1, which is unaudited (status B), and AP2, which is
 * audited and already written off. call sends a JSON body to the controller through the
 * dispatcher. The single test makes three calls against the same data and finally checks that no
 * bill was added.
 */
package kd.fi.ap.mservice.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.HostRunner;
import kd.bos.openapi.ApiDispatcher;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.MemoryStore;

/** Another app asks for write-offs: bills already written off are skipped, an unaudited one fails the call. */
class FinApBillCTWriteOffApiControllerTest {

    /**
     * Boots a fresh host on a cleared store and loads the two bills. The test calls it once,
     * before all three requests.
     */
    private static void load() {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        host.loadData("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"}],\"ap_finapbill\":["
                + "{\"id\":1,\"billno\":\"AP1\",\"org\":1,\"billstatus\":\"B\"},"
                + "{\"id\":2,\"billno\":\"AP2\",\"org\":1,\"billstatus\":\"C\",\"hadwrittenoff\":true}]}");
    }

    /**
     * The cast expects the controller to answer with a CustomApiResult, whose data is then read as
     * an OperationResult.
     */
    private static CustomApiResult<?> call(String body) {
        return (CustomApiResult<?>) ApiDispatcher.invoke("FinApBillCTWriteOffApiController", JSON.parseObject(body));
    }

    @Test
    void writtenOffBillsAreSkippedAndAnUnauditedBillFailsTheCall() {
        load();

        // AP2 is already written off and AP9 does not exist, so the call succeeds but no bill id
        // is reported as a success.
        CustomApiResult<?> skipped = call("{\"billNos\":[\"AP2\",\"AP9\"]}");
        assertTrue(skipped.getStatus());
        assertTrue(((OperationResult) skipped.getData()).getSuccessPkIds().isEmpty());

        // Adding unaudited AP1 makes the whole call fail with code AP_WRITEOFF_002, even though
        // AP2 on its own would just be skipped.
        CustomApiResult<?> refused = call("{\"billNos\":[\"AP1\",\"AP2\"]}");
        assertFalse(refused.getStatus());
        assertEquals("AP_WRITEOFF_002", refused.getErrorCode());
        assertTrue(refused.getMessage().contains("请审核后重试"), refused.getMessage());

        // The invoice-keyed body form, which maps a bill number to invoice numbers, gets the same
        // refusal text for AP1.
        CustomApiResult<?> byInvoice = call("{\"invByBillNosMap\":{\"AP1\":[\"INV-1\"]}}");
        assertFalse(byInvoice.getStatus());
        assertTrue(byInvoice.getMessage().contains("请审核后重试"), byInvoice.getMessage());
        // The store still holds only the two loaded bills, so none of the three calls created a
        // write-off bill.
        assertEquals(2, MemoryStore.all("ap_finapbill").size());
    }
}
