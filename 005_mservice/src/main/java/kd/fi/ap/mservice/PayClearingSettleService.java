package kd.fi.ap.mservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.service.helper.PayBillHandleHelper;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * <pre>
 * desc:付款清账结算 (payclearing): the payment and paid bills (main side) whose open items a
 * clearing bill clears are settled against that clearing bill (assistant side, its entries point
 * at the cleared bill rows by sourcebillid/sourcebillentryid).
 * </pre>
 */
public class PayClearingSettleService extends AbstractSettleTemplate {

    public static final String RELATION = "payclearing";

    @Override
    protected List<BillSettleVO> getMainListVO(DynamicObject[] mains, SettleSchemeVO scheme) {
        return PayBillHandleHelper.getMainListVO(mains, scheme);
    }

    @Override
    protected List<BillSettleVO> getAsstListVO(DynamicObject[] assts) {
        return PayBillHandleHelper.getClearingAsstListVO(assts);
    }

    @Override
    protected String getSettleRelation() {
        return RELATION;
    }

    @Override
    public void disposeMainBill(List<SettleRecordEntryVO> resultEntryList, SettleSchemeVO scheme) {
        PayBillHandleHelper.disposeByMainBill(resultEntryList, scheme);
    }

    @Override
    public void disposeAsstBill(List<SettleRecordEntryVO> resultEntryList, SettleSchemeVO scheme) {
        PayBillHandleHelper.disposeByClearingBill(resultEntryList, scheme);
    }
}
