/*
 * Loads audited and unaudited payables into a fresh host and runs FinApErrorDataCheck over them.
 * Each test checks which bills get a result and whether that result passes. Bills are built by
 * bill, whose detail and plan rows share one settled amount while the header can be given another,
 * so a test can make the header and the rows disagree. The results map is keyed by bill id.
 */
package kd.fi.ap.formplugin.check;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;
import kd.bos.orm.MemoryStore;
import kd.fi.arapcommon.check.base.DataCheckResult;

/** The data check of audited payables: amounts that fit the settle status pass, others are reported. */
class FinApErrorDataCheckTest {

    /** An audited bill of 100 with one detail row and one plan row, settled by the given amount. */
    private static String bill(long id, long org, String status, String billStatus, int settled, int headSettled) {
        // open is the unsettled and unlocked part of the 100 on both row kinds; settled 40 gives
        // 60 open.
        int open = 100 - settled;
        // Row ids derive from the bill id, so bill 3 gets detail row 31 and plan row 32.
        return "{\"id\":" + id + ",\"billno\":\"AP" + id + "\",\"org\":" + org + ",\"billstatus\":\"" + billStatus
                + "\",\"settlestatus\":\"" + status + "\",\"pricetaxtotal\":100,\"settleamount\":" + headSettled
                + ",\"unsettleamount\":" + (100 - headSettled) + ",\"detailentry\":[{\"id\":" + (id * 10 + 1)
                + ",\"e_pricetaxtotal\":100,\"e_amount\":100,\"settledamt\":" + settled + ",\"unsettleamt\":" + open
                + ",\"lockedamt\":" + settled + ",\"unlockamt\":" + open + "}],\"planentity\":[{\"id\":" + (id * 10 + 2)
                + ",\"planpricetax\":100,\"plansettledamt\":" + settled + ",\"unplansettleamt\":" + open
                + ",\"planlockedamt\":" + settled + ",\"unplanlockamt\":" + open + "}]}";
    }

    /**
     * Clears the store before boot so only this call's bills exist. Org 2 is loaded so a bill can
     * sit outside the checked org.
     */
    private static void load(String bills) {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        host.loadData("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"},{\"id\":2,\"number\":\"O2\",\"name\":\"Org 2\"}],"
                + "\"ap_finapbill\":[" + bills + "]}");
    }

    @Test
    void consistentBillsPassAndAStatusThatDoesNotFitTheAmountsIsReported() {
        // Bill 1 has nothing settled, and bill 2 claims settled with 60 still open. Bill 3 is part
        // settled with 40 of 100, bill 4 has status A, and bill 5 belongs to org 2.
        load(bill(1, 1, "unsettle", "C", 0, 0) + "," + bill(2, 1, "settled", "C", 40, 40) + ","
                + bill(3, 1, "partsettle", "C", 40, 40) + "," + bill(4, 1, "settled", "A", 40, 40) + ","
                + bill(5, 2, "settled", "C", 40, 40));

        // Only org 1 is checked.
        Map<Long, DataCheckResult> results = new FinApErrorDataCheck().check(Collections.singletonList(1L));

        // Bills 4 and 5 get no entry. Comparing as a list also fixes the iteration order of the
        // returned keys.
        assertEquals(Arrays.asList(1L, 2L, 3L), Arrays.asList(results.keySet().toArray()));
        assertTrue(results.get(1L).isSuccess());
        assertTrue(results.get(3L).isSuccess());
        assertFalse(results.get(2L).isSuccess());
        // Bill 2 fails with the settled-status message because its rows still hold 60 unsettled.
        assertTrue(results.get(2L).getErrorMessage().contains("全部结算"), results.get(2L).getErrorMessage());
    }

    @Test
    void headerAmountsThatDisagreeWithTheRowsFailBeforeTheStatusRules() {
        // The rows settle 40 while the header settles 30, under a part-settled status that the
        // amounts would otherwise fit.
        load(bill(1, 1, "partsettle", "C", 40, 30));

        // With a null org list, bill 1 of org 1 is still checked.
        DataCheckResult result = new FinApErrorDataCheck().check(null).get(1L);

        assertFalse(result.isSuccess());
        // The reported message is the header-versus-rows one, not a status message.
        assertTrue(result.getErrorMessage().contains("明细行汇总不一致"), result.getErrorMessage());
    }
}
