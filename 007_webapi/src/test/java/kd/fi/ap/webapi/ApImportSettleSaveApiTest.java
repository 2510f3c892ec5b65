/*
 * These tests drive the settlement-import save API through ApiDispatcher.invoke with JSON requests
 * built from row strings, then check the returned ApiResult and the ap_settleimport rows in
 * MemoryStore. Each test starts from a cleared store and a booted host holding two organizations,
 * O1 finished with initialization and O2 not. A request whose rows fail validation comes back as
 * an unsuccessful ApiResult and saves nothing. A request with mixed or repeated batch numbers
 * throws KDBizException instead.
 */
package kd.fi.ap.webapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.host.HostRunner;
import kd.bos.orm.MemoryStore;
import kd.bos.openapi.ApiDispatcher;

/** The web API saves imported settlements of one new batch, for initialized organizations and known relations. */
class ApImportSettleSaveApiTest {

    @BeforeEach
    void setUp() {
        // Whatever the host prints goes into a buffer that no test reads.
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        // The store is cleared before boot so rows saved by an earlier test do not change the
        // counts asserted below.
        MemoryStore.clear();
        host.boot();
        // Rows name organizations by number: O1 maps to id 1, whose ap_init is finished; O2 maps
        // to id 2, whose ap_init is not.
        host.loadData("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"},{\"id\":2,\"number\":\"O2\",\"name\":\"Org 2\"}],"
                + "\"ap_init\":[{\"id\":9,\"org\":1,\"isfinishinit\":true},{\"id\":8,\"org\":2,\"isfinishinit\":false}]}");
    }

    private static Object call(String rows) {
        // Returns Object because callers cast it to ApiResult, while a KDBizException simply
        // propagates to assertThrows.
        return ApiDispatcher.invoke("ApImportSettleSaveApi", JSON.parseObject("{\"formid\":\"ap_settleimport\",\"datas\":[" + rows + "]}"));
    }

    private static String row(String batch, String org, String relation) {
        // Only batch, org and relation vary; every row has main bill AP1 with total 50 and one
        // entry P1 of 50.
        return "{\"batchnumber\":\"" + batch + "\",\"org\":\"" + org + "\",\"settlerelation\":\"" + relation
                + "\",\"mainbillnum\":\"AP1\",\"totalsettleamt\":50,\"entry\":[{\"billnum\":\"P1\",\"settleamt\":50}]}";
    }

    @Test
    void savesARequestWhoseRowsAllPass() {
        ApiResult ok = (ApiResult) call(row("B1", "O1", "appaysettle"));
        assertTrue(ok.isSuccess(), ok.getMessage());
        assertEquals(1, MemoryStore.all("ap_settleimport").size());
        assertEquals("appaysettle", MemoryStore.all("ap_settleimport").get(0).getString("settlerelation"));

        // Both rows fail for different reasons: the first names the uninitialized O2, the second
        // an unknown relation. The message must carry both texts, so every row is checked, and the
        // store count stays at 1.
        ApiResult refused = (ApiResult) call(row("B2", "O2", "appaysettle") + "," + row("B2", "O1", "nosuch"));
        assertFalse(refused.isSuccess());
        assertTrue(refused.getMessage().contains("未结束初始化") && refused.getMessage().contains("结算关系不存在"), refused.getMessage());
        assertEquals(1, MemoryStore.all("ap_settleimport").size());
    }

    @Test
    void mixedOrRepeatedBatchesAreRefused() {
        // Two batch numbers in one request are refused outright.
        assertThrows(KDBizException.class, () -> call(row("B1", "O1", "appaysettle") + "," + row("B2", "O1", "apself")));
        call(row("B1", "O1", "appaysettle"));
        // B1 is already stored by the call above, so reusing it throws even with a different
        // relation.
        KDBizException repeated = assertThrows(KDBizException.class, () -> call(row("B1", "O1", "apself")));
        assertTrue(repeated.getMessage().contains("批号已存在"), repeated.getMessage());
    }
}
