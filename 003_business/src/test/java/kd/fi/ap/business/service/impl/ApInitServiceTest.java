/*
 * Drives ApInitService through an in-memory host to create, close and reopen the initial setting
 * of org 1. start clears MemoryStore, boots a host and loads an org, a currency, an exchange rate
 * table, a period type with a normal and an adjustment period, and a wildcard permission for the
 * current user. init reloads the ap_init row of org 1, or returns null when none exists. The first
 * test must call initSet before opening the form, because the finish and reopen buttons act on the
 * saved setting. The other tests check that bad arguments, existing business bills or a moved
 * current date leave the data unchanged.
 */
package kd.fi.ap.business.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.HostRunner;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The initial setting is made, its period closed (opening bills audited) and reopened (bills back to submitted). */
class ApInitServiceTest {

    private static HostRunner start() {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        // The permission row is keyed to the current user's id, so its wildcard grant applies to
        // whoever the request context runs as.
        host.loadData("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"}],"
                + "\"bd_currency\":[{\"id\":7,\"number\":\"CNY\",\"name\":\"CNY\"}],"
                + "\"bd_exratetable\":[{\"id\":8,\"number\":\"R\",\"name\":\"R\"}],"
                + "\"bd_period_type\":[{\"id\":5,\"number\":\"PT\",\"name\":\"PT\"}],"
                + "\"bd_period\":[{\"id\":51,\"number\":\"202601\",\"periodtype\":5,\"isadjustperiod\":false,\"begindate\":\"2026-01-01\"},"
                + "{\"id\":52,\"number\":\"202613\",\"periodtype\":5,\"isadjustperiod\":true,\"begindate\":\"2026-12-31\"}],"
                + "\"perm_userperm\":[{\"holder\":\"" + RequestContext.get().getCurrUserId()
                + "\",\"entitynum\":\"*\",\"permitem\":\"*\"}]}");
        return host;
    }

    private static DynamicObject init() {
        // Only the fields the tests read are loaded, and filtering on org 1 yields null until
        // initSet has stored a row.
        return BusinessDataServiceHelper.loadSingle("ap_init", "org,isfinishinit,curperiod,currentdate,startdate,creator",
                new QFilter[]{new QFilter("org", "=", 1L)});
    }

    @Test
    void setCloseAndReopenInitialPeriod() throws Exception {
        HostRunner host = start();
        // The first five arguments are the ids loaded by start: org 1, currency 7, exchange table
        // 8, period type 5 and the normal period 51. A last value of 2 follows.
        host.execute("call ApInitService initSet [\"1\",\"7\",\"8\",\"5\",\"51\",\"2\"]");
        DynamicObject init = init();
        assertEquals(1L, init.getLong("creator_id"));
        assertFalse(init.getBoolean("isfinishinit"));

        // Bill 201 is an opening bill (isperiod true) and 202 a normal one, both at status B. Only
        // the opening bill is expected to change on close.
        host.loadData("{\"ap_finapbill\":[{\"id\":201,\"org\":1,\"isperiod\":true,\"billstatus\":\"B\",\"bizdate\":\"2025-12-20\"},"
                + "{\"id\":202,\"org\":1,\"isperiod\":false,\"billstatus\":\"B\",\"bizdate\":\"2026-01-20\"}]}");
        host.execute("open ap_init " + init.getPkValue());
        host.execute("click finishinit_btn");
        init = init();
        assertTrue(init.getBoolean("isfinishinit"), String.valueOf(host.getView().getMessages()));
        assertEquals(51L, init.getDynamicObject("curperiod").getPkValue());
        DynamicObject period = BusinessDataServiceHelper.loadSingle(201L, "ap_finapbill");
        assertEquals("C", period.getString("billstatus"));
        // Closing also fills the opening bill's book date from its business date.
        assertEquals(period.getDate("bizdate"), period.getDate("bookdate"));
        assertEquals("B", BusinessDataServiceHelper.loadSingle(202L, "ap_finapbill").getString("billstatus"));

        host.execute("click antiinit_btn");
        // the close-account record is the setting's own row: the reopen clears it and succeeds
        assertTrue(host.getView().getMessages().toString().contains("反结束初始化成功"), String.valueOf(host.getView().getMessages()));
        init = init();
        assertFalse(init.getBoolean("isfinishinit"), String.valueOf(host.getView().getMessages()));
        // Reopening clears the current period and returns bill 201 to B.
        assertEquals(null, init.get("curperiod"));
        assertEquals("B", BusinessDataServiceHelper.loadSingle(201L, "ap_finapbill").getString("billstatus"));
    }

    @Test
    void initSetRefusesBadSettingsAndOrgsWithBills() {
        start();
        ApInitService service = new ApInitService();
        // Each failing call changes one argument from the good set: 52 is the adjustment period,
        // the last value becomes 3, and 99 is no loaded exchange rate table.
        assertEquals(Boolean.FALSE, service.initSet("1", "7", "8", "5", "52", "2").get("issuccess"));
        assertEquals(Boolean.FALSE, service.initSet("1", "7", "8", "5", "51", "3").get("issuccess"));
        assertEquals(Boolean.FALSE, service.initSet("1", "7", "99", "5", "51", "2").get("issuccess"));
        assertEquals(null, init());
        // A second runner loads into the same MemoryStore without booting again, so the service
        // now finds a business bill of org 1.
        new HostRunner(new PrintStream(new ByteArrayOutputStream(), true))
                .loadData("{\"ap_busbill\":[{\"id\":301,\"org\":1,\"isperiod\":false}]}");
        JSONObject result = service.initSet("1", "7", "8", "5", "51", "1");
        assertEquals(Boolean.FALSE, result.get("issuccess"));
        // The error text is matched by substring, so other wording around it may change without
        // breaking the test.
        assertTrue(String.valueOf(result.get("errorMsg")).contains("业务单据"), String.valueOf(result));
        assertEquals(null, init());
    }

    @Test
    void reopenIsRefusedOnceTheCurrentDateHasMoved() throws Exception {
        HostRunner host = start();
        // The stored setting is already finished and its current date lies a month after its start
        // date, which is the case reopen must refuse.
        host.loadData("{\"ap_init\":[{\"id\":100,\"org\":1,\"isfinishinit\":true,\"startperiod\":51,\"curperiod\":51,"
                + "\"startdate\":\"2026-01-01\",\"currentdate\":\"2026-02-01\"}],"
                + "\"ap_finapbill\":[{\"id\":201,\"org\":1,\"isperiod\":true,\"billstatus\":\"C\"}]}");
        host.execute("open ap_init 100");
        host.execute("click antiinit_btn");
        // Refusal leaves the finished flag set and bill 201 at C, and the message quotes the org
        // name and the start date.
        assertTrue(init().getBoolean("isfinishinit"));
        assertEquals("C", BusinessDataServiceHelper.loadSingle(201L, "ap_finapbill").getString("billstatus"));
        assertTrue(host.getView().getMessages().toString().contains("组织“Org 1”已经关账。（月末关账的当前日期大于组织的启用日期“2026-01-01”）"),
                String.valueOf(host.getView().getMessages()));
    }
}
