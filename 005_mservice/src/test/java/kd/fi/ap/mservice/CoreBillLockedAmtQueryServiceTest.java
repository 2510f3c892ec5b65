/*
 * Tests the locked amount that CoreBillLockedAmtQueryService reports per core bill. Each test
 * boots a fresh in-memory host with org 1 and supplier 11, loads a core bill, payables and
 * liquidations, and reads the result map. The key joins core bill id, org and supplier with
 * underscores: 501, 1 and 11 give 501_1_11. The tests cover a purchase order with bills that must
 * be left out, a plan-mode split dimension, and a purchase contract linked through e_conbillid.
 */
package kd.fi.ap.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;
import kd.bos.orm.MemoryStore;
import kd.fi.ap.servicehelper.ServiceFactory;

/** The locked amount of a core bill sums the audited payables' locked amounts, less liquidations, plus premium unlocks. */
class CoreBillLockedAmtQueryServiceTest {

    /**
     * Builds one audited or unaudited payable in JSON for org 1 and supplier 11, with a single
     * detail row. extra is spliced into the header and entry into the row.
     */
    private static String fin(long id, String status, boolean premium, String extra, String entry) {
        return "{\"id\":" + id + ",\"org\":1,\"billstatus\":\"" + status + "\",\"ispremium\":" + premium
                + ",\"bizdate\":\"2026-01-10\",\"asstacttype\":\"bd_supplier\",\"asstact\":11" + extra
                + ",\"detailentry\":[{" + entry + "}]}";
    }

    @Test
    void lockedAmountPerCoreBillOrgAndSupplier() {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        // Bills 203 (status B), 204 (istanspay) and 205 (e_expensebillids_tag set) each lock 999,
        // so counting any of them would push the total far past 50. The 50 comes only from bill
        // 201's 100, liquidations 601 and 602 on its row 2011, and premium bill 202's unlock of
        // 20.
        host.loadData("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"}],"
                + "\"bd_supplier\":[{\"id\":11,\"number\":\"S1\",\"name\":\"S 1\",\"masterid\":11}],"
                + "\"pm_purorderbill\":[{\"id\":501,\"invoicesupplier\":11,\"createtime\":\"2026-01-01 10:00:00\","
                + "\"billentry\":[{\"entrysettleorg\":1}]}],"
                + "\"ap_finapbill\":["
                + fin(201, "C", false, "", "\"id\":2011,\"corebillid\":501,\"lockedamt\":100") + ","
                + fin(202, "A", true, "", "\"id\":2021,\"corebillid\":501,\"unlockamt\":20") + ","
                + fin(203, "B", false, "", "\"id\":2031,\"corebillid\":501,\"lockedamt\":999") + ","
                + fin(204, "C", false, ",\"istanspay\":true", "\"id\":2041,\"corebillid\":501,\"lockedamt\":999") + ","
                + fin(205, "C", false, "", "\"id\":2051,\"corebillid\":501,\"lockedamt\":999,\"e_expensebillids_tag\":\"9\"") + "],"
                + "\"ap_liquidation\":[{\"id\":601,\"billstatus\":\"C\",\"entryentity\":[{\"sourcebillid\":201,\"sourceentryid\":2011,\"unsettleamt\":30}]},"
                + "{\"id\":602,\"billstatus\":\"D\",\"entryentity\":[{\"sourcebillid\":201,\"sourceentryid\":2011,\"unsettleamt\":40}]}]}");
        // The service is taken from ServiceFactory by name and cast, which also checks that it is
        // registered. The other tests construct it directly.
        CoreBillLockedAmtQueryService service = (CoreBillLockedAmtQueryService) ServiceFactory.getService("CoreBillLockedAmtQueryService");
        Map<String, List<Long>> coreBills = Collections.singletonMap("pm_purorderbill", Arrays.asList(501L));
        Map<String, BigDecimal> locked = service.queryFinApLockedAmt(coreBills);
        // Only one org and supplier combination has bills, so the map is expected to hold exactly
        // one key.
        assertEquals(1, locked.size(), String.valueOf(locked));
        assertEquals(0, new BigDecimal("50").compareTo(locked.get("501_1_11")), String.valueOf(locked));
    }

    @Test
    void planModeLiquidationIsTakenOnceFromTheSplitDimension() {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        // paramkey ap_003 with value 2 for org 1 sets up the mode this test covers. Rows 2011
        // (100) and 2012 (40) share split dimension 1 with plan row 2019, and the 30 liquidated
        // against that plan row is subtracted once: 140 - 30 = 110. Subtracting it once per row
        // would give 80.
        host.loadData("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"}],"
                + "\"bd_supplier\":[{\"id\":11,\"number\":\"S1\",\"name\":\"S 1\",\"masterid\":11}],"
                + "\"arap_appparameter\":[{\"appid\":\"ap\",\"org\":1,\"paramkey\":\"ap_003\",\"paramvalue\":\"2\"}],"
                + "\"pm_purorderbill\":[{\"id\":501,\"invoicesupplier\":11,\"createtime\":\"2026-01-01\",\"billentry\":[{\"entrysettleorg\":1}]}],"
                + "\"ap_finapbill\":[{\"id\":201,\"org\":1,\"billstatus\":\"C\",\"bizdate\":\"2026-01-10\","
                + "\"asstacttype\":\"bd_supplier\",\"asstact\":11,"
                + "\"detailentry\":[{\"id\":2011,\"corebillid\":501,\"lockedamt\":100,\"e_splitdimensionid\":1},"
                + "{\"id\":2012,\"corebillid\":501,\"lockedamt\":40,\"e_splitdimensionid\":1}],"
                + "\"planentity\":[{\"id\":2019,\"p_splitdimensionid\":1}]}],"
                + "\"ap_liquidation\":[{\"id\":601,\"billstatus\":\"C\",\"entryentity\":[{\"sourcebillid\":201,\"sourceentryid\":2019,\"unsettleamt\":30}]}]}");
        Map<String, BigDecimal> locked = new CoreBillLockedAmtQueryService()
                .queryFinApLockedAmt(Collections.singletonMap("pm_purorderbill", Arrays.asList(501L)));
        assertEquals(0, new BigDecimal("110").compareTo(locked.get("501_1_11")), String.valueOf(locked));
    }

    @Test
    void lockedAmountPerPurchaseContract() {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        // The payable points at the contract through e_conbillid rather than corebillid. 80 locked
        // less 10 liquidated gives the expected 70 under key 701_1_11.
        host.loadData("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"}],"
                + "\"bd_supplier\":[{\"id\":11,\"number\":\"S1\",\"name\":\"S 1\",\"masterid\":11}],"
                + "\"conm_purcontract\":[{\"id\":701,\"invoicesupplier\":11,\"createtime\":\"2026-01-02\",\"billentry\":[{\"entrysettleorg\":1}]}],"
                + "\"ap_finapbill\":[" + fin(201, "C", false, "", "\"id\":2011,\"e_conbillid\":701,\"lockedamt\":80") + "],"
                + "\"ap_liquidation\":[{\"id\":601,\"billstatus\":\"C\",\"entryentity\":[{\"sourcebillid\":201,\"sourceentryid\":2011,\"unsettleamt\":10}]}]}");
        Map<String, BigDecimal> locked = new CoreBillLockedAmtQueryService()
                .queryFinApLockedAmt(Collections.singletonMap("conm_purcontract", Arrays.asList(701L)));
        assertEquals(0, new BigDecimal("70").compareTo(locked.get("701_1_11")), String.valueOf(locked));
    }
}
