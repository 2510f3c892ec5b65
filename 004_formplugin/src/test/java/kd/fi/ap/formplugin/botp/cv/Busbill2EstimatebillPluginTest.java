/*
 * These tests push business payable bill 5 to a cost estimate bill through the conversion service
 * and check the saved estimate, the refusal of a repeat push, and the two refusals for missing
 * setup. Each test calls load before pushing, because load clears the static MemoryStore and
 * reboots the host. The accounting system decides which cost org each estimate gets: the bill's
 * org is looked up there to find its accounting org. The asserts read the result straight from
 * MemoryStore.
 */
package kd.fi.ap.formplugin.botp.cv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.host.HostRunner;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.botp.ConvertServiceHelper;

/** Pushing a business payable bill to a cost estimate bill (Busbill2EstimatebillPlugin). */
class Busbill2EstimatebillPluginTest {

    /**
     * Maps business org 1 to accounting org 9. A test passes either this or its own replacement
     * text to load.
     */
    private static final String SYS = "\"bd_accountingsys\":[{\"id\":1,\"number\":\"AS\",\"bizorgentry\":[{\"bizorg\":1,\"bizacctorg\":9}]}],";

    /**
     * Both arguments are spliced raw into the JSON, so each must be empty or end with a comma.
     * Expense item 70 belongs to bill type 30 and item 71 to type 31. Rows 51 and 53 carry item
     * 70, and row 52 carries item 71.
     */
    private static void load(String accountingSys, String rateTable) {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        host.loadData("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"},{\"id\":9,\"number\":\"C9\",\"name\":\"Cost org\"}],"
                + "\"bos_billtype\":[{\"id\":30,\"number\":\"cal_costrecord_subentity\"},{\"id\":31,\"number\":\"other\"}],"
                + "\"er_expenseitembill\":[{\"id\":1,\"billtype\":30,\"expenseitem\":70},{\"id\":2,\"billtype\":31,\"expenseitem\":71}],"
                + "\"bd_exratetable\":[{\"id\":3,\"number\":\"ER\"}],"
                + accountingSys
                + "\"ap_busbill\":[{\"id\":5,\"billno\":\"B5\",\"billstatus\":\"C\",\"org\":1," + rateTable + "\"entry\":["
                + "{\"id\":51,\"e_expenseitem\":70,\"intercostamt\":40},{\"id\":52,\"e_expenseitem\":71,\"intercostamt\":60},"
                + "{\"id\":53,\"e_expenseitem\":70,\"intercostamt\":0}]}]}");
    }

    /**
     * Selects only bill 5, and the conversion service saves the estimate as part of the push.
     */
    private static ConvertOperationResult push() {
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber("ap_busbill");
        args.setTargetEntityNumber("cal_costestimatebill");
        args.setSelectedRows(Collections.singletonList(new ListSelectedRow(5L)));
        return ConvertServiceHelper.pushAndSave(args);
    }

    @Test
    void pushBuildsEstimateOfExpenseRowsInTheAccountingOrgOnce() {
        load(SYS, "\"exratetable\":3,");
        ConvertOperationResult result = push();
        assertTrue(result.isSuccess(), result.getMessage());
        assertEquals(1, MemoryStore.all("cal_costestimatebill").size());
        DynamicObject bill = MemoryStore.all("cal_costestimatebill").get(0);
        assertEquals(9L, bill.getLong("calorg_id"));
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("expenseentity");
        // Of the three source rows, only rows 51 and 53 remain. Both carry item 70. Row 53's zero
        // amount still yields a row, as the next asserts show.
        assertEquals(2, rows.size());
        assertEquals(0, new BigDecimal("40").compareTo(rows.get(0).getBigDecimal("estimateamount")));
        assertEquals(0, new BigDecimal("40").compareTo(rows.get(0).getBigDecimal("estimatetaxamount")));
        assertEquals(0, BigDecimal.ZERO.compareTo(rows.get(1).getBigDecimal("estimateamount")));

        // Pushing the same bill again throws, and the store still holds only the first estimate.
        KDBizException again = assertThrows(KDBizException.class, Busbill2EstimatebillPluginTest::push);
        assertTrue(again.getMessage().contains("该单据已生成过费用暂估单"));
        assertEquals(1, MemoryStore.all("cal_costestimatebill").size());
    }

    @Test
    void aBillOfAnotherOrgGetsItsOwnAccountingOrg() {
        // org 1 -> cost org 9 (the push's default org, from the first bill), org 2 -> cost org 8
        load("\"bd_accountingsys\":[{\"id\":1,\"number\":\"AS\",\"bizorgentry\":[{\"bizorg\":1,\"bizacctorg\":9},"
                + "{\"bizorg\":2,\"bizacctorg\":8}]}],", "\"exratetable\":3,");
        // This runner only loads data; it neither clears nor boots, so bill 6 and orgs 2 and 8 are
        // added beside the first load's data.
        new HostRunner(new PrintStream(new ByteArrayOutputStream(), true)).loadData("{\"bos_org\":[{\"id\":2,\"number\":\"O2\"},"
                + "{\"id\":8,\"number\":\"C8\"}],\"ap_busbill\":[{\"id\":6,\"billno\":\"B6\",\"billstatus\":\"C\",\"org\":2,"
                + "\"exratetable\":3,\"entry\":[{\"id\":61,\"e_expenseitem\":70,\"intercostamt\":10}]}]}");
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber("ap_busbill");
        args.setTargetEntityNumber("cal_costestimatebill");
        args.setSelectedRows(java.util.Arrays.asList(new ListSelectedRow(5L), new ListSelectedRow(6L)));
        ConvertOperationResult result = ConvertServiceHelper.pushAndSave(args);
        assertTrue(result.isSuccess(), result.getMessage());
        for (DynamicObject bill : MemoryStore.all("cal_costestimatebill")) {
            // An estimate from bill 6 (org 2) expects cost org 8, and the one from bill 5 expects
            // 9. Both the id field and the reference object are checked.
            long expected = bill.getLong("sourcebillid") == 6L ? 8L : 9L;
            assertEquals(expected, bill.getLong("calorg_id"));
            assertEquals(expected, bill.getDynamicObject("calorg").getLong("id"));
        }
        assertEquals(2, MemoryStore.all("cal_costestimatebill").size());
    }

    @Test
    void pushWithoutAccountingSystemOrRateTableIsRefused() {
        // An empty first argument leaves out every accounting system, so the lookup for org 1
        // finds nothing.
        load("", "\"exratetable\":3,");
        KDBizException e = assertThrows(KDBizException.class, Busbill2EstimatebillPluginTest::push);
        assertTrue(e.getMessage().contains("匹配不到“核算体系”"));
        assertTrue(MemoryStore.all("cal_costestimatebill").isEmpty());

        // This time the accounting system is present but bill 5 has no exratetable. Neither
        // refusal leaves an estimate behind.
        load(SYS, "");
        e = assertThrows(KDBizException.class, Busbill2EstimatebillPluginTest::push);
        assertTrue(e.getMessage().contains("请在转换规则中配置汇率表字段取值"));
        assertTrue(MemoryStore.all("cal_costestimatebill").isEmpty());
    }
}
