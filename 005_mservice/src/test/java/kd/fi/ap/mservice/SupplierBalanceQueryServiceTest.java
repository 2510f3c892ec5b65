/*
 * Loads payable journal rows for two orgs and two suppliers, in two currencies under one base
 * currency, and queries balances by org, supplier and currency through two services. The
 * dispatched service returns one map per request, its foreign balance limited to the requested
 * currency and its local balance summed over the supplier's currencies; the V2 helper returns one
 * row per currency found. A row dated three days ahead shows that only rows up to today count.
 */
package kd.fi.ap.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;
import kd.bos.orm.MemoryStore;
import kd.fi.ap.mservice.balance.SupplierBalanceQueryServiceV2;
import kd.fi.ap.mservice.balance.BalanceResultRowVo;

/** Supplier balances are summed from the payable journal up to today, per currency and in the base currency. */
class SupplierBalanceQueryServiceTest {

    private static void start() {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        // Three days from now in milliseconds, formatted as a date, so that row lies after today
        // whenever the test runs.
        String later = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 3L * 86400000L));
        host.loadData("{\"ap_journal\":["
                + "{\"org\":1,\"asstact\":11,\"currency\":9,\"basecurrency\":7,\"payableamt\":100,\"localpayableamt\":650,\"bizdate\":\"2026-01-05\"},"
                + "{\"org\":1,\"asstact\":11,\"currency\":9,\"basecurrency\":7,\"payableamt\":-30,\"localpayableamt\":-195,\"bizdate\":\"2026-01-06\"},"
                + "{\"org\":1,\"asstact\":11,\"currency\":7,\"basecurrency\":7,\"payableamt\":50,\"localpayableamt\":50,\"bizdate\":\"2026-01-07\"},"
                + "{\"org\":1,\"asstact\":11,\"currency\":9,\"basecurrency\":7,\"payableamt\":1000,\"localpayableamt\":6500,\"bizdate\":\"" + later + "\"},"
                + "{\"org\":1,\"asstact\":12,\"currency\":9,\"basecurrency\":7,\"payableamt\":8,\"localpayableamt\":52,\"bizdate\":\"2026-01-07\"},"
                + "{\"org\":2,\"asstact\":11,\"currency\":9,\"basecurrency\":7,\"payableamt\":4,\"localpayableamt\":26,\"bizdate\":\"2026-01-07\"}]}");
    }

    /**
     * Builds one request of org, supplier (asstact) and currency ids.
     */
    private static Map<String, Object> param(long org, long asstact, long currency) {
        Map<String, Object> p = new HashMap<String, Object>();
        p.put("org", org);
        p.put("asstact", asstact);
        p.put("currency", currency);
        return p;
    }

    @Test
    @SuppressWarnings("unchecked")
    void balancePerCurrencyAndInBaseCurrency() {
        start();
        List<Map<String, Object>> params = new ArrayList<Map<String, Object>>();
        params.add(param(1L, 11L, 9L));
        params.add(param(1L, 12L, 7L));
        // Called by app and service name through the dispatch helper; results are read in request
        // order.
        List<Map<String, Object>> result = (List<Map<String, Object>>) kd.bos.servicehelper.DispatchServiceHelper
                .invokeBizService("fi", "ap", "SupplierBalanceQueryService", "queryBalance", params);
        assertEquals(2, result.size());
        // Org 1, supplier 11, currency 9: 100 - 30 = 70; the 1000 dated ahead is left out.
        assertEquals(0, new BigDecimal("70").compareTo((BigDecimal) result.get(0).get("balanceamt")));
        // The local amount adds the currency-7 row too: 650 - 195 + 50 = 505; the future 6500, org
        // 2's 26 and supplier 12's 52 are excluded.
        assertEquals(0, new BigDecimal("505").compareTo((BigDecimal) result.get(0).get("localbalanceamt")));
        // Supplier 12 has no currency-7 row, so its foreign balance is 0, yet its local balance is
        // the 52 of its currency-9 row.
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) result.get(1).get("balanceamt")));
        assertEquals(0, new BigDecimal("52").compareTo((BigDecimal) result.get(1).get("localbalanceamt")));
    }

    @Test
    void v2GivesOneRowPerDimensionUpToToday() {
        start();
        List<Map<String, Object>> params = new ArrayList<Map<String, Object>>();
        params.add(param(1L, 11L, 9L));
        List<BalanceResultRowVo> rows = SupplierBalanceQueryServiceV2.queryBalance(params);
        // One request yields two rows, for currencies 9 and 7.
        assertEquals(2, rows.size());
        BigDecimal usd = null;
        for (BalanceResultRowVo row : rows) {
            assertEquals(Long.valueOf(1L), row.getOrgPk());
            if (row.getCurrencyPk() == 9L) {
                usd = row.getLocalPeriodAmount();
                assertEquals(0, new BigDecimal("70").compareTo(row.getPeriodAmount()));
            }
        }
        // The currency-9 row holds only its own local amounts: 650 - 195 = 455, not the 505 the
        // first service reports.
        assertEquals(0, new BigDecimal("455").compareTo(usd));
    }
}
