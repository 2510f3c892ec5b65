/*
 * Calls ApInitSettingApi through the open API dispatcher with a params array giving org, currency,
 * exchange-rate table, period type, start period and settle model by number. A successful call
 * must create the org's ap_init row with the matching start period, standard currency, settle
 * model and start date. Empty input, a missing settle model or an unknown org number fails without
 * saving a setting, and in a batch one refused org makes the whole result fail.
 */
package kd.fi.ap.mservice.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.HostRunner;
import kd.bos.openapi.ApiDispatcher;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The initial-setting web API makes the org's setting from numbers; the start period is found within its type. */
class ApInitSettingApiTest {

    private static void start() {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        // Two period types each hold a period numbered 202601 with different begin dates, so the
        // lookup has to use the period type; the current user gets wildcard permission on every
        // entity and item.
        host.loadData("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"}],"
                + "\"bd_currency\":[{\"id\":7,\"number\":\"CNY\",\"name\":\"CNY\"}],"
                + "\"bd_exratetable\":[{\"id\":8,\"number\":\"R\",\"name\":\"R\"}],"
                + "\"bd_period_type\":[{\"id\":5,\"number\":\"PT\",\"name\":\"PT\"},{\"id\":6,\"number\":\"PT2\",\"name\":\"PT2\"}],"
                + "\"bd_period\":[{\"id\":61,\"number\":\"202601\",\"periodtype\":6,\"isadjustperiod\":false,\"begindate\":\"2026-03-01\"},"
                + "{\"id\":51,\"number\":\"202601\",\"periodtype\":5,\"isadjustperiod\":false,\"begindate\":\"2026-01-01\"}],"
                + "\"perm_userperm\":[{\"holder\":\"" + RequestContext.get().getCurrUserId()
                + "\",\"entitynum\":\"*\",\"permitem\":\"*\"}]}");
    }

    /**
     * Wraps the array under a params key and casts the dispatcher's return.
     */
    private static CustomApiResult<?> call(String params) {
        return (CustomApiResult<?>) ApiDispatcher.invoke("ApInitSettingApi", JSON.parseObject("{\"params\":" + params + "}"));
    }

    @Test
    void settingIsMadeFromNumbers() {
        start();
        CustomApiResult<?> result = call("[{\"orgNumber\":\"O1\",\"currencyNumber\":\"CNY\",\"exratetableNumber\":\"R\","
                + "\"periodtypeNumber\":\"PT\",\"startPeriodNumber\":\"202601\",\"settleModel\":\"1\"}]");
        assertTrue(result.getStatus(), result.getMessage());
        DynamicObject init = BusinessDataServiceHelper.loadSingle("ap_init", "org,startperiod,startdate,settlemodel,standardcurrency",
                new QFilter[]{new QFilter("org", "=", 1L)});
        // Period 51 is chosen, not period 61 of type PT2, which shares its number.
        assertEquals(51L, init.getDynamicObject("startperiod").getPkValue());
        assertEquals(7L, init.getDynamicObject("standardcurrency").getPkValue());
        assertEquals("1", init.getString("settlemodel"));
        // The start date is period 51's begin date, not period 61's.
        assertEquals("2026-01-01", new java.text.SimpleDateFormat("yyyy-MM-dd").format(init.getDate("startdate")));
    }

    @Test
    void missingOrUnknownValuesFail() {
        start();
        // An empty array fails.
        CustomApiResult<?> result = call("[]");
        assertFalse(result.getStatus());
        // The same fields without settleModel fail.
        result = call("[{\"orgNumber\":\"O1\",\"currencyNumber\":\"CNY\",\"exratetableNumber\":\"R\","
                + "\"periodtypeNumber\":\"PT\",\"startPeriodNumber\":\"202601\"}]");
        assertFalse(result.getStatus());
        // Unknown org O9 fails.
        result = call("[{\"orgNumber\":\"O9\",\"currencyNumber\":\"CNY\",\"exratetableNumber\":\"R\","
                + "\"periodtypeNumber\":\"PT\",\"startPeriodNumber\":\"202601\",\"settleModel\":\"1\"}]");
        assertFalse(result.getStatus());
        // After these three failures no setting exists for org 1.
        assertNull(BusinessDataServiceHelper.loadSingle("ap_init", "org", new QFilter[]{new QFilter("org", "=", 1L)}));
    }

    @Test
    void aRefusedOrgIsNotReportedAsSuccessByTheNextOne() {
        start();
        // A second, unbooted runner adds org O2 and a non-period business bill for org 1 to the
        // store start() filled; nothing is cleared.
        new HostRunner(new PrintStream(new ByteArrayOutputStream(), true)).loadData("{\"bos_org\":[{\"id\":2,\"number\":\"O2\"}],"
                + "\"ap_busbill\":[{\"id\":301,\"org\":1,\"isperiod\":false}]}");
        String org = "{\"currencyNumber\":\"CNY\",\"exratetableNumber\":\"R\",\"periodtypeNumber\":\"PT\","
                + "\"startPeriodNumber\":\"202601\",\"settleModel\":\"1\",\"orgNumber\":";
        // O1 then O2 in one call: O1 is refused with a message about business bills, and the later
        // O2 does not turn the overall result into success.
        CustomApiResult<?> result = call("[" + org + "\"O1\"}," + org + "\"O2\"}]");
        assertFalse(result.getStatus());
        assertTrue(result.getMessage().contains("业务单据"), result.getMessage());
    }
}
