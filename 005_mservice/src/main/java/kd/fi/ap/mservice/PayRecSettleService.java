/*
 * Settles payment and paid bills (main side) against receipt and received bills by filling the
 * settle template's hooks. PayBillHandleHelper builds and later updates the main side, and
 * RecBillHandlerHelper does the same for the assistant side, as ApRecSettleService does for its
 * own assistant side.
 */
package kd.fi.ap.mservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.service.helper.PayBillHandleHelper;
import kd.fi.arapcommon.service.helper.RecBillHandlerHelper;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * <pre>
 * desc:付款单与收款单结算 (payrecsettle): payment and paid bills (main side) settled against
 * receipt and received bills, e.g. a payment returned and received back.
 * </pre>
 */
public class PayRecSettleService extends AbstractSettleTemplate {

    /**
     * Only the main side is handed the scheme while it is built into settle objects; the assistant
     * side gets the bills alone.
     */
    @Override
    protected List<BillSettleVO> getMainListVO(DynamicObject[] mains, SettleSchemeVO scheme) {
        return PayBillHandleHelper.getMainListVO(mains, scheme);
    }

    @Override
    protected List<BillSettleVO> getAsstListVO(DynamicObject[] assts) {
        return RecBillHandlerHelper.getAsstListVO(assts);
    }

    @Override
    protected String getSettleRelation() {
        return SettleRelationEnum.PAYRECSETTLE.getValue();
    }

    @Override
    public void disposeMainBill(List<SettleRecordEntryVO> resultEntryList, SettleSchemeVO scheme) {
        PayBillHandleHelper.disposeByMainBill(resultEntryList, scheme);
    }

    /**
     * Runs with the settle results for the receipt-side rows, so their settled and unsettled
     * amounts follow the main side's update.
     */
    @Override
    public void disposeAsstBill(List<SettleRecordEntryVO> resultEntryList, SettleSchemeVO scheme) {
        RecBillHandlerHelper.disposeByAsstBill(resultEntryList, scheme);
    }
}
