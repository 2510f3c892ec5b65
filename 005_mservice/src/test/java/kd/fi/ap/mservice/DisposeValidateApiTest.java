/*
 * Checks the disposal validation service, fetched by name from the service factory, against a
 * payment application and a payable. Each call sends a one-element JSON array naming the source
 * bill type, bill, row and refund amount, and the result fails once locked plus disposed amount
 * passes the row's bound.
 */
package kd.fi.ap.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;
import kd.bos.orm.MemoryStore;
import kd.fi.ap.servicehelper.ServiceFactory;
import kd.fi.arapcommon.vo.Result;

/** A disposal may lock no more than the row's approved (or price-tax) amount. */
class DisposeValidateApiTest {

    private DisposeValidateApi api;

    @BeforeEach
    void setUp() {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        // Parameter ap_003 = 1 for org 1 makes the payable settle by detail rows; its plan row has
        // 95 of 100 locked, tighter than the detail row's 50 of 100.
        host.loadData("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"}],"
                + "\"arap_appparameter\":[{\"appid\":\"ap\",\"org\":1,\"paramkey\":\"ap_003\",\"paramvalue\":1}],"
                + "\"ap_payapply\":[{\"id\":3,\"billno\":\"PA1\",\"entry\":[{\"id\":31,\"e_approvedamt\":100,\"lockedamt\":80}]}],"
                + "\"ap_finapbill\":[{\"id\":1,\"billno\":\"AP1\",\"org\":1,\"detailentry\":[{\"id\":11,\"e_pricetaxtotal\":100,\"lockedamt\":50}],"
                + "\"planentity\":[{\"id\":12,\"planpricetax\":100,\"planlockedamt\":95}]}]}");
        api = (DisposeValidateApi) ServiceFactory.getService("disposeValidateApi");
    }

    /**
     * The amount is spliced in as a bare JSON number.
     */
    private Result validate(String type, long id, long entryId, String amt) {
        return api.validate("[{\"sourceType\":\"" + type + "\",\"sourceId\":" + id + ",\"sourceEntryId\":" + entryId
                + ",\"entryRefundAmt\":" + amt + "}]");
    }

    @Test
    void lockedPlusDisposedMustStayWithinTheApprovedAmount() {
        // Application row 31: 100 approved less 80 locked leaves 20, so 20 passes and 21 fails
        // with code 999.
        assertTrue(validate("ap_payapply", 3L, 31L, "20").isSuccess());
        Result over = validate("ap_payapply", 3L, 31L, "21");
        assertFalse(over.isSuccess());
        assertEquals("999", over.getCode());
        // settled by detail rows (ap_003 = 1): the detail row's price-tax total bounds it
        assertTrue(validate("ap_finapbill", 1L, 11L, "50").isSuccess());
        // 50 passes although the plan row would allow only 5, which shows the detail row is the
        // bound used; 51 fails.
        assertFalse(validate("ap_finapbill", 1L, 11L, "51").isSuccess());
        // An empty array is refused too.
        assertFalse(api.validate("[]").isSuccess());
    }
}
