/*
 * Imports settlement rows into ap_settleimport and checks which are saved and which messages come
 * back. setUp resets the store before each test and loads two orgs: org 1 with a finished init and
 * org 2 without. row builds one settlement of 50 for a given batch, org and relation. messages
 * joins every error or validation message, each followed by a newline, so tests can search or
 * compare them. One test calls the ApImportSettle plugin directly to run its pre-import check
 * twice on one instance.
 */
package kd.fi.ap.formplugin.impt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.host.HostRunner;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.ImportServiceHelper;

/** Settlements are imported only in one new batch, for initialized organizations and known relations. */
class ApImportSettleTest {

    @BeforeEach
    void setUp() {
        // Runs before every test, so a batch saved by one test is not seen by the next.
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        host.loadData("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"},{\"id\":2,\"number\":\"O2\",\"name\":\"Org 2\"}],"
                + "\"ap_init\":[{\"id\":9,\"org\":1,\"isfinishinit\":true},{\"id\":8,\"org\":2,\"isfinishinit\":false}]}");
    }

    @SuppressWarnings("unchecked")
    private static OperationResult importRows(String json) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Object row : JSON.parseArray(json)) {
            rows.add((Map<String, Object>) row);
        }
        return ImportServiceHelper.importData("ap_settleimport", null, rows);
    }

    private static String row(String batch, String org, String relation) {
        // Only the batch, org and relation vary; the bill numbers and amounts are the same in
        // every row.
        return "{\"batchnumber\":\"" + batch + "\",\"org\":{\"number\":\"" + org + "\"},\"settlerelation\":\"" + relation
                + "\",\"mainbillnum\":\"AP1\",\"totalsettleamt\":50,\"entry\":[{\"billnum\":\"P1\",\"settleamt\":50}]}";
    }

    private static String messages(OperationResult result) {
        StringBuilder sb = new StringBuilder();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            // Each message ends with a newline, which the exact comparison in the last test relies
            // on.
            sb.append(info.getMessage()).append('\n');
        }
        return sb.toString();
    }

    @Test
    void importsAValidRowAndRefusesTheOthers() {
        // All three rows share batch B1. The second row's org has an unfinished init, and the
        // third names an unknown relation.
        OperationResult result = importRows("[" + row("B1", "O1", "appaysettle") + "," + row("B1", "O2", "appaysettle") + ","
                + row("B1", "O1", "nosuch") + "]");
        assertEquals(1, MemoryStore.all("ap_settleimport").size());
        assertEquals("B1", MemoryStore.all("ap_settleimport").get(0).getString("batchnumber"));
        String messages = messages(result);
        assertTrue(messages.contains("未结束初始化"), messages);
        assertTrue(messages.contains("结算关系不存在"), messages);
    }

    @Test
    void aBatchAlreadyImportedIsRefused() {
        importRows("[" + row("B1", "O1", "appaysettle") + "]");
        // The relation differs from the first import, so only the stored batch number can refuse
        // this row.
        OperationResult again = importRows("[" + row("B1", "O1", "apself") + "]");
        assertFalse(again.isSuccess());
        assertTrue(messages(again).contains("批号已存在"), messages(again));
        assertEquals(1, MemoryStore.all("ap_settleimport").size());
    }

    @Test
    @SuppressWarnings("unchecked")
    void aStoredBatchNumberIsRefusedInEveryBatchOfOneImport() {
        importRows("[" + row("B1", "O1", "appaysettle") + "]");
        ApImportSettle plugin = new ApImportSettle();
        // The same plugin instance runs twice, so the stored-batch refusal must hold on every
        // call, not only the first.
        for (int batch = 0; batch < 2; batch++) {
            List<ImportLogger.ImportLog> logs = plugin.beforeImportData(
                    (List<Map<String, Object>>) (List<?>) JSON.parseArray("[" + row("B1", "O1", "apself") + "]"), null);
            assertTrue(logs.toString().contains("批号已存在"), "batch " + batch + ": " + logs);
        }
    }

    @Test
    void aFileWithTwoBatchNumbersIsRefusedWhole() {
        // B1 and B2 in one file. Each row alone would be valid, yet both are refused and nothing
        // is saved.
        OperationResult result = importRows("[" + row("B1", "O1", "appaysettle") + "," + row("B2", "O1", "appaysettle") + "]");
        assertFalse(result.isSuccess());
        // Messages carry the 1-based row position and come in row order.
        assertEquals("row 1: 导入数据批次号必须一致。\nrow 2: 导入数据批次号必须一致。\n", messages(result));
        assertTrue(MemoryStore.all("ap_settleimport").isEmpty());
    }
}
