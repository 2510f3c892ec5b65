/*
 * Settles payment and paid bills against other payment and paid bills, with PayBillHandleHelper
 * used for both sides of the settle template. The main-side hooks call its main-side methods and
 * the assistant-side hooks its asst methods. ApSchemeSettleService loads PAYSELF bills with a
 * positive unsettled amount as mains and with a negative one as assistants.
 */
package kd.fi.ap.mservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.service.helper.PayBillHandleHelper;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * <pre>
 * desc:付款退补当前单据结算: positive payment bills and paid bills settled against negative ones;
 * both sides are payment or paid bills.
 * </pre>
 */
public class PaySelfSettleService extends AbstractSettleTemplate {

    /**
     * The scheme reaches only the main side's settle objects, not the assistant side's.
     */
    @Override
    protected List<BillSettleVO> getMainListVO(DynamicObject[] mains, SettleSchemeVO scheme) {
        return PayBillHandleHelper.getMainListVO(mains, scheme);
    }

    @Override
    protected List<BillSettleVO> getAsstListVO(DynamicObject[] assts) {
        return PayBillHandleHelper.getAsstListVO(assts);
    }

    @Override
    protected String getSettleRelation() {
        return SettleRelationEnum.PAYSELF.getValue();
    }

    @Override
    public void disposeMainBill(List<SettleRecordEntryVO> resultEntryList, SettleSchemeVO scheme) {
        PayBillHandleHelper.disposeByMainBill(resultEntryList, scheme);
    }

    /**
     * Both sides are updated by the same helper, so rows of one payment bill may be updated on
     * either side.
     */
    @Override
    public void disposeAsstBill(List<SettleRecordEntryVO> resultEntryList, SettleSchemeVO scheme) {
        PayBillHandleHelper.disposeByAsstBill(resultEntryList, scheme);
    }
}
