package kd.fi.ap.mservice.appstart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.framework.lifecycle.appstart.AppStarters;
import kd.bos.host.HostRunner;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.mservice.appstart.impl.ArApReportQueryServiceImpl;
import kd.sdk.fi.ap.ApInitializer;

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
    void pushOfSomeRowsOfABusinessPayableSumsThemIntoTheHeader() {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        host.loadData("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"}],"
                + "\"bd_currency\":[{\"id\":7,\"number\":\"CNY\",\"name\":\"CNY\",\"amtprecision\":2}],"
                + "\"bd_supplier\":[{\"id\":11,\"number\":\"S1\",\"name\":\"S1\"}],"
                + "\"ap_busbill\":[{\"id\":5,\"billno\":\"B5\",\"org\":1,\"currency\":7,\"basecurrency\":7,\"exchangerate\":1,"
                + "\"asstacttype\":\"bd_supplier\",\"asstact\":11,\"isincludetax\":true,\"billstatus\":\"C\","
                + "\"amount\":700,\"pricetaxtotal\":700,\"uninvoicedamt\":700,\"entry\":["
                + "{\"id\":51,\"e_quantity\":2,\"e_taxunitprice\":100,\"e_amount\":200,\"e_pricetaxtotal\":200,\"e_uninvoicedamt\":200},"
                + "{\"id\":52,\"e_quantity\":5,\"e_taxunitprice\":100,\"e_amount\":500,\"e_pricetaxtotal\":500,\"e_uninvoicedamt\":500}]}]}");

        ApInitializer.assignBillEntryPushFinAp.push("ap_busbill", "5", Collections.singletonList(52L));

        DynamicObject[] bills = BusinessDataServiceHelper.load("ap_finapbill", "id", null);
        assertEquals(1, bills.length);
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(bills[0].getPkValue(), "ap_finapbill");
        assertEquals(0, new BigDecimal("500").compareTo(bill.getBigDecimal("pricetaxtotal")));
        assertEquals(0, new BigDecimal("500").compareTo(bill.getBigDecimal("uninvoicedamt")));
    }
}
