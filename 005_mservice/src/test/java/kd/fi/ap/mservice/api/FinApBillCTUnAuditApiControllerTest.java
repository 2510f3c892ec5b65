/*
 * Drives the unaudit web API through the dispatcher on an in-memory host and checks what data is
 * left afterwards. Each test boots a fresh host over a cleared MemoryStore and loads fixture rows
 * as JSON. It then invokes the controller by name with a body of source bill numbers and reloads
 * records to see what was deleted, reset or kept. The first test seeds write-off bills and their
 * verification record directly. The second builds the write-off with the writeoff operation, so
 * the unaudit has real verified amounts to put back.
 */
package kd.fi.ap.mservice.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.HostRunner;
import kd.bos.openapi.ApiDispatcher;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** Another app unaudits (and so removes) the audited write-off bills made from its source bill numbers. */
class FinApBillCTUnAuditApiControllerTest {

    @Test
    void unauditsOnlyTheAuditedWriteOffBillsOfTheGivenSources() {
        // The host prints into a buffer that is never read, so boot and load output stays out of
        // the test log.
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        // Clearing the store before boot keeps rows from an earlier test out of this test's
        // lookups and assertions.
        MemoryStore.clear();
        host.boot();
        // AP2 is a write-off whose source number is AP1, and AP3 is a write-off of AP9. The
        // request names only AP1, so AP3 must be left alone. AP1 starts with hadwrittenoff true so
        // the test can see the flag reset.
        host.loadData("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"}],\"ap_finapbill\":["
                + "{\"id\":1,\"billno\":\"AP1\",\"org\":1,\"billstatus\":\"C\",\"hadwrittenoff\":true},"
                + "{\"id\":2,\"billno\":\"AP2\",\"org\":1,\"billstatus\":\"C\",\"iswrittenoff\":true,\"sourcebillno\":\"AP1\",\"sourcebillid\":1,\"sourcebilltype\":\"ap_finapbill\"},"
                + "{\"id\":3,\"billno\":\"AP3\",\"org\":1,\"billstatus\":\"C\",\"iswrittenoff\":true,\"sourcebillno\":\"AP9\",\"sourcebillid\":9,\"sourcebilltype\":\"ap_finapbill\"}],"
                // the write-off's own verification with its source, undone after the write-off bill is deleted
                + "\"ap_verifyrecord\":[{\"id\":50,\"billid\":1,\"billtype\":\"ap_finapbill\",\"verifyrelation\":\"finapwrittenoff\","
                + "\"entry\":[{\"id\":51,\"e_billid\":2,\"e_billtype\":\"ap_finapbill\",\"e_iswrittenoff\":true}]}]}");

        // The body lists source bill numbers, not write-off numbers, so the controller has to find
        // the write-offs whose sourcebillno is in the list.
        CustomApiResult<?> result = (CustomApiResult<?>) ApiDispatcher.invoke("FinApBillUnAuditApiController",
                JSON.parseObject("{\"srcBillNos\":[\"AP1\"]}"));

        // The result message is used as the failure text, so a refused call shows its reason.
        assertTrue(result.getStatus(), result.getMessage());
        // unauditing a write-off bill removes it and frees its source for a new write-off
        assertNull(BusinessDataServiceHelper.loadSingle(2L, "ap_finapbill"));
        // Once its write-off is gone, AP1's hadwrittenoff flag is false again.
        assertFalse(BusinessDataServiceHelper.loadSingle(1L, "ap_finapbill").getBoolean("hadwrittenoff"));
        // AP9 is not in the request, so its write-off AP3 keeps audited status C.
        assertEquals("C", BusinessDataServiceHelper.loadSingle(3L, "ap_finapbill").getString("billstatus"));
        // Verify record 50 ties AP1 to the write-off row of AP2 and is removed together with it.
        assertNull(BusinessDataServiceHelper.loadSingle(50L, "ap_verifyrecord"));
    }

    @Test
    void unauditOfTheWriteOffLeavesItsSourceOpenToVerifyAgain() {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        // One audited bill with amount 100 on a single row of quantity 2, fully unverified before
        // the write-off.
        host.loadData("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"}],"
                + "\"bd_currency\":[{\"id\":1,\"number\":\"CNY\",\"name\":\"CNY\",\"amtprecision\":2}],"
                + "\"ap_init\":[{\"id\":1,\"org\":1,\"standardcurrency\":1,\"startdate\":\"2026-01-01\",\"currentdate\":\"2026-12-01\"}],"
                + "\"ap_finapbill\":[{\"id\":1,\"billno\":\"AP1\",\"org\":1,\"currency\":1,\"basecurrency\":1,\"billstatus\":\"C\","
                + "\"amount\":100,\"pricetaxtotal\":113,\"unsettleamount\":113,\"unverifyamount\":100,\"detailentry\":[{\"id\":11,"
                + "\"quantity\":2,\"unverifyquantity\":2,\"e_amount\":100,\"e_unverifyamount\":100,\"e_pricetaxtotal\":113,\"unsettleamt\":113}]}]}");
        // The write-off must succeed first, so that the unaudit below has a real write-off bill
        // and real verification amounts to undo.
        assertTrue(OperationServiceHelper.executeOperate("writeoff", "ap_finapbill", new Object[]{1L}, OperateOption.create()).isSuccess());
        // The write-off verified the source in full, taking its unverified amount from 100 to
        // zero.
        assertEquals(0, BigDecimal.ZERO.compareTo(BusinessDataServiceHelper.loadSingle(1L, "ap_finapbill").getBigDecimal("unverifyamount")));

        // This is the same request as in the first test, now made against a write-off produced by
        // the operation.
        CustomApiResult<?> result = (CustomApiResult<?>) ApiDispatcher.invoke("FinApBillUnAuditApiController",
                JSON.parseObject("{\"srcBillNos\":[\"AP1\"]}"));

        assertTrue(result.getStatus(), result.getMessage());
        DynamicObject src = BusinessDataServiceHelper.loadSingle(1L, "ap_finapbill");
        DynamicObject row = src.getDynamicObjectCollection("detailentry").get(0);
        // The header's unverified amount is back at 100, the value it was loaded with.
        assertEquals(0, new BigDecimal("100").compareTo(src.getBigDecimal("unverifyamount")));
        // The row is restored the same way: 100 unverified and zero verified amount.
        assertEquals(0, new BigDecimal("100").compareTo(row.getBigDecimal("e_unverifyamount")));
        assertEquals(0, BigDecimal.ZERO.compareTo(row.getBigDecimal("verifyamount")));
        // The quantities follow the amounts: all 2 units are unverified again and none are
        // verified.
        assertEquals(0, new BigDecimal("2").compareTo(row.getBigDecimal("unverifyquantity")));
        assertEquals(0, BigDecimal.ZERO.compareTo(row.getBigDecimal("verifyquantity")));
    }
}
