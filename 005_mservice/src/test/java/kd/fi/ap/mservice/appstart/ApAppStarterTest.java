package kd.fi.ap.mservice.appstart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.bos.framework.lifecycle.appstart.AppStarters;
import kd.bos.host.HostRunner;
import kd.bos.orm.MemoryStore;
import kd.fi.ap.mservice.appstart.impl.ArApReportQueryServiceImpl;
import kd.sdk.fi.ap.ApInitializer;
import kd.sdk.fi.arapcommon.param.ReportQueryParam;

/** J01: the host start runs the registered ApAppStarter, which fills the SDK hooks. */
class ApAppStarterTest {

    @Test
    void hostStartFillsTheSdkHooks() {
        assertEquals(1, AppStarters.startAll());
        assertTrue(ApInitializer.reportQueryService instanceof ArApReportQueryServiceImpl);
        assertNotNull(ApInitializer.apPayNoAssignSettle);
        assertNotNull(ApInitializer.assignBillEntryPushFinAp);
        assertNotNull(ApInitializer.finApAssignInvoice);
        assertNotNull(ApInitializer.invoiceAssignFinAp);
    }

    @Test
    void theReportQueryHookSumsTheConfiguredEntityByItsKeys() {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        host.loadData("{\"scmc_report_conf\":[{\"id\":9,\"number\":\"R9\",\"srcentity\":\"ap_finapbill\"}],"
                + "\"ap_finapbill\":[{\"id\":1,\"billstatus\":\"A\",\"pricetaxtotal\":100},"
                + "{\"id\":2,\"billstatus\":\"A\",\"pricetaxtotal\":50},{\"id\":3,\"billstatus\":\"C\",\"pricetaxtotal\":30}]}");
        ReportQueryParam param = new ReportQueryParam();
        param.setConfigId(9L);
        param.setShowKeyCols(new LinkedHashSet<>(Collections.singletonList("billstatus")));
        param.setShowQtyCols(new LinkedHashSet<>(Collections.singletonList("pricetaxtotal")));
        Map<String, String> sums = new TreeMap<>();
        for (Row row : ApInitializer.reportQueryService.query(param)) {
            sums.put(row.getString("billstatus"), row.getBigDecimal("pricetaxtotal").stripTrailingZeros().toPlainString());
        }
        assertEquals("{A=150, C=30}", sums.toString());
    }
}
