/*
 * Loads both sides of the payable-receivable manual settlement and hands them to a new
 * ApArSettleService. Payable bills come through the shared payable reload. Receivable bills are
 * loaded by id, and only those with status C, with the fields that settling needs.
 */
package kd.fi.ap.mservice;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.vo.ManualSettleParam;

/**
 * <pre>
 * desc:应付与应收手工结算 (aparsettle): the chosen rows of finance payable bills settled against the chosen
 * rows of audited finance receivable bills by ApArSettleService.
 * </pre>
 */
public class ApArManualSettleService extends AbstractManualSettleService {

    /**
     * Header amounts plus the detailentry rows with unsettleamt, which the base class uses as the
     * open amount of ar_finarbill.
     */
    private static final String AR_SELECTOR = "id,billno,org,billstatus,bizdate,currency,exchangerate,asstacttype,asstact,"
            + "settlestatus,unsettleamount,settleamount,unsettleamountbase,detailentry.id,detailentry.seq,"
            + "detailentry.unsettleamt,detailentry.settledamt,detailentry.unsettleamtbase";

    @Override
    protected AbstractSettleTemplate getSettleService() {
        // A new settle service is created on each call.
        return new ApArSettleService();
    }

    @Override
    protected DynamicObject[] reloadMainArr(Set<Long> billIds, ManualSettleParam manualParam) {
        return reloadFinApArr(billIds, manualParam);
    }

    @Override
    protected DynamicObject[] reloadAsstArr(String entity, Set<Long> billIds, ManualSettleParam manualParam) {
        // The entity argument is not used, and ar_finarbill is always loaded. Ids that are not
        // found or not in status C are dropped, so their chosen rows settle nothing.
        return BusinessDataServiceHelper.load("ar_finarbill", AR_SELECTOR,
                new QFilter[]{new QFilter("id", "in", billIds), new QFilter("billstatus", "=", "C")});
    }
}
