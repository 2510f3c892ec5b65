/*
 * Seeds invoices, their extension rows, invoice entries, materials and measure units straight into
 * the fi tables, plus unit conversions through loadData, then runs
 * ApInvoiceMatchFieldUpgradePlugin and reads back the filled columns. Each entry is built to hit
 * one case: no material, a converted quantity cut off, rounded up, rounded half up, and an entry
 * already in its base unit.
 */
package kd.fi.ap.mservice.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.HostRunner;
import kd.bos.orm.MemoryStore;

/**
 * Invoice entries get their base unit, base-unit quantities (converted and rounded as the base unit says) and
 * local tax; the header its match status and the summed local tax.
 */
class ApInvoiceMatchFieldUpgradePluginTest {

    private static final DBRoute AP = new DBRoute("fi");

    @Test
    void fillsBaseUnitQuantitiesTaxAndMatchStatus() throws Exception {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        // Every table the step reads is emptied first, so only the rows below take part.
        for (String table : new String[]{"t_ap_invoice", "t_ap_invoice_e", "t_ap_invoiceentry", "t_bd_material",
                "t_bd_measureunit"}) {
            DB.execute(AP, "delete from " + table);
        }
        DB.execute(AP, "insert into t_ap_invoice (fid, fissuedate) values (1, '2026-01-05'), (2, '2026-02-01')");
        // Invoice 1 is unmatched (fismatched 0) and invoice 2 matched (1); they come back with
        // match status 0 and 2.
        DB.execute(AP, "insert into t_ap_invoice_e (fid, fismatched) values (1, '0'), (2, '1')");
        DB.execute(AP, "insert into t_bd_material (fid, fbaseunit) values (501, 7), (502, 7), (503, 9), (504, 10)");
        // unit 7: precision 0, cut off; unit 9: 1 place, rounded up; unit 10: 1 place, rounded half up
        DB.execute(AP, "insert into t_bd_measureunit (fid, fprecisiontype, fprecision) values (7, 2, 0), (9, 3, 1), (10, 1, 1)");
        String entry = "insert into t_ap_invoiceentry (fid, fentryid, fmaterialid, fmeasureunitid, fquantity,"
                + " funmatchqty, famountbase, fpricetaxtotalbase) values (?, ?, ?, ?, ?, ?, ?, ?)";
        // Entry 11 has no material, so its base unit stays 0 and its quantities 5 and 5 pass
        // through; tax is 113 - 100 = 13.
        DB.execute(AP, entry, new Object[]{1L, 11L, 0L, 0L, new BigDecimal("5"), new BigDecimal("5"),
                new BigDecimal("100"), new BigDecimal("113")});
        // Entry 12: 3 × 5/2 = 7.5 cut off to 7, and 2 × 5/2 = 5; tax is 226 - 200 = 26.
        DB.execute(AP, entry, new Object[]{1L, 12L, 501L, 8L, new BigDecimal("3"), new BigDecimal("2"),
                new BigDecimal("200"), new BigDecimal("226")});
        // Entry 13: 2 × 1/3 = 0.666… rounds up to 0.7 and 1 × 1/3 = 0.333… rounds up to 0.4; no
        // tax, since both amounts are 10.
        DB.execute(AP, entry, new Object[]{1L, 13L, 503L, 8L, new BigDecimal("2"), new BigDecimal("1"),
                new BigDecimal("10"), new BigDecimal("10")});
        // Entry 14: 1 × 121/100 = 1.21 rounds half up to 1.2 for both quantities.
        DB.execute(AP, entry, new Object[]{1L, 14L, 504L, 8L, new BigDecimal("1"), new BigDecimal("1"),
                new BigDecimal("10"), new BigDecimal("10")});
        // Entry 21 is already in material 502's base unit 7 and needs no conversion row, so 4 and
        // 1 stay; tax is 56.5 - 50 = 6.5.
        DB.execute(AP, entry, new Object[]{2L, 21L, 502L, 7L, new BigDecimal("4"), new BigDecimal("1"),
                new BigDecimal("50"), new BigDecimal("56.5")});
        // 1 unit 8 = 2.5 units 7 for material 501
        host.loadData("{\"bd_measureunitconv\":[{\"material\":501,\"measureunit\":8,\"desmuid\":7,"
                + "\"numerator\":5,\"denominator\":2},"
                + "{\"material\":503,\"measureunit\":8,\"desmuid\":9,\"numerator\":1,\"denominator\":3},"
                + "{\"material\":504,\"measureunit\":8,\"desmuid\":10,\"numerator\":121,\"denominator\":100}]}");

        host.execute("upgrade ApInvoiceMatchFieldUpgradePlugin");

        Map<Long, Object[]> entries = new HashMap<Long, Object[]>();
        try (DataSet ds = DB.queryDataSet("test", AP, "select fentryid, fbaseunit, fbaseunitqty, funmatchbaseqty,"
                + " ftaxlocalamt from t_ap_invoiceentry")) {
            for (Row row : ds) {
                entries.put(row.getLong("fentryid"), new Object[]{row.getLong("fbaseunit"),
                        row.getBigDecimal("fbaseunitqty"), row.getBigDecimal("funmatchbaseqty"),
                        row.getBigDecimal("ftaxlocalamt")});
            }
        }
        assertEntry(entries.get(11L), 0L, "5", "5", "13");
        assertEntry(entries.get(12L), 7L, "7", "5", "26");
        assertEntry(entries.get(13L), 9L, "0.7", "0.4", "0");
        assertEntry(entries.get(14L), 10L, "1.2", "1.2", "0");
        assertEntry(entries.get(21L), 7L, "4", "1", "6.5");
        Map<Long, Object[]> heads = new HashMap<Long, Object[]>();
        try (DataSet ds = DB.queryDataSet("test", AP, "select fid, fmatchstatus, ftaxbase from t_ap_invoice")) {
            for (Row row : ds) {
                heads.put(row.getLong("fid"), new Object[]{row.getString("fmatchstatus"), row.getBigDecimal("ftaxbase")});
            }
        }
        assertEquals("0", heads.get(1L)[0]);
        // Invoice 1's header tax is the sum of its entries' tax: 13 + 26 + 0 + 0 = 39.
        assertEquals(0, new BigDecimal("39").compareTo((BigDecimal) heads.get(1L)[1]));
        assertEquals("2", heads.get(2L)[0]);
        // Invoice 2 has the single entry 21, so its header tax equals 6.5.
        assertEquals(0, new BigDecimal("6.5").compareTo((BigDecimal) heads.get(2L)[1]));
    }

    /**
     * The row array is in query order: base unit, base quantity, unmatched base quantity, local
     * tax; amounts compare by value, ignoring scale.
     */
    private static void assertEntry(Object[] row, long baseUnit, String qty, String unmatchQty, String tax) {
        assertEquals(baseUnit, row[0]);
        assertEquals(0, new BigDecimal(qty).compareTo((BigDecimal) row[1]), "base qty " + row[1]);
        assertEquals(0, new BigDecimal(unmatchQty).compareTo((BigDecimal) row[2]), "unmatched base qty " + row[2]);
        assertEquals(0, new BigDecimal(tax).compareTo((BigDecimal) row[3]), "tax " + row[3]);
    }
}
