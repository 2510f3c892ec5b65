package kd.fi.ap.mservice.appstart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.framework.lifecycle.appstart.AppStarters;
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
}
