/*
 * Binds the AP SDK entry points, held as static fields of ApInitializer, to working
 * implementations when the application starts. start() puts in one report query service object and
 * method references to SDKServiceHelper for settlement, push-down, write-off and transfer. It also
 * binds the two invoice-assignment operations to AssignInvoiceHelper. The fields are assigned only
 * inside start(), which logs its begin and end around the assignments.
 */
package kd.fi.ap.mservice.appstart;

import java.util.List;

import kd.bos.framework.lifecycle.appstart.AppStarter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.ap.mservice.appstart.helper.AssignInvoiceHelper;
import kd.fi.ap.mservice.appstart.impl.ArApReportQueryServiceImpl;
import kd.fi.arapcommon.helper.SDKServiceHelper;
import kd.sdk.fi.ap.ApInitializer;

public class ApAppStarter implements AppStarter {
    private static Log logger = LogFactory.getLog(ApAppStarter.class);

    @Override
    public void start() {
        logger.info("ApAppStarter-start-begin");
        // One shared service instance is created on each start and serves every report query made
        // through ApInitializer.
        ApInitializer.reportQueryService = new ArApReportQueryServiceImpl();
        ApInitializer.apPayNoAssignSettle = SDKServiceHelper::apPayNoAssignSettle;
        ApInitializer.apPayAssignSettle = SDKServiceHelper::apPayAssignSettle;
        ApInitializer.apArNoAssignSettle = SDKServiceHelper::apArNoAssignSettle;
        ApInitializer.apArAssignSettle = SDKServiceHelper::apArAssignSettle;
        ApInitializer.apSelfNoAssignSettle = SDKServiceHelper::apSelfNoAssignSettle;
        ApInitializer.apSelfAssignSettle = SDKServiceHelper::apSelfAssignSettle;
        ApInitializer.payRecNoAssignSettle = SDKServiceHelper::payRecNoAssignSettle;
        ApInitializer.payRecAssignSettle = SDKServiceHelper::payRecAssignSettle;
        ApInitializer.paySelfNoAssignSettle = SDKServiceHelper::paySelfNoAssignSettle;
        ApInitializer.paySelfAssignSettle = SDKServiceHelper::paySelfAssignSettle;
        ApInitializer.assignBillPushFinAp = SDKServiceHelper::assignBillPushFinAp;
        // A lambda is used here instead of a method reference so that the three arguments can be
        // cast to String, String and a raw List before the helper is called.
        ApInitializer.assignBillEntryPushFinAp = (billType, billId, entries) -> SDKServiceHelper.assignBillEntryPushFinAp((String) billType, (String) billId, (List) entries);
        ApInitializer.assignBillPushBusAp = SDKServiceHelper::assignBillPushBusAp;
        // This uses the same casting lambda as the finance-payable entry push, but routes to the
        // business-payable helper.
        ApInitializer.assignBillEntryPushBusAp = (billType, billId, entries) -> SDKServiceHelper.assignBillEntryPushBusAp((String) billType, (String) billId, (List) entries);
        ApInitializer.finApBillWriteOff = SDKServiceHelper::finApBillWriteOff;
        ApInitializer.busApBillWoff = SDKServiceHelper::busApBillWoff;
        ApInitializer.busApEntryWoff = SDKServiceHelper::busApEntryWoff;
        ApInitializer.finApTransfer = SDKServiceHelper::finApTransfer;
        ApInitializer.finApAssignInvoice = AssignInvoiceHelper::finApAssignInvoice;
        ApInitializer.invoiceAssignFinAp = AssignInvoiceHelper::invoiceAssignFinAp;
        logger.info("ApAppStarter-start-end");
    }

}
