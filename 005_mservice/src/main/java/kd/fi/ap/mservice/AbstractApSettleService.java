package kd.fi.ap.mservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.service.helper.FinApBillHandleHelper;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * <pre>
 * desc:应付结算服务的公共部分: the finance payable bill (ap_finapbill) is the main side. Its bills are
 * turned into settle objects and, after settling, their settled and unsettled amounts (entries and
 * payment plan) are updated. Subclasses name the relation and handle the assistant side.
 * </pre>
 */
public abstract class AbstractApSettleService extends AbstractSettleTemplate {

    /**
     * <pre>
     * desc:获取主单据的vo列表
     * params:应付单
     * returns:vo列表
     * </pre>
     */
    @Override
    protected List<BillSettleVO> getMainListVO(DynamicObject[] mains, SettleSchemeVO scheme) {
        return FinApBillHandleHelper.getMainListVO(mains, scheme);
    }

    /**
     * <pre>
     * desc:主单据后续处理: 更新应付单的已结算、未结算金额和结算状态
     * </pre>
     */
    @Override
    public void disposeMainBill(List<SettleRecordEntryVO> resultEntryList, SettleSchemeVO scheme) {
        FinApBillHandleHelper.disposeByMainBill(resultEntryList, scheme);
    }
}
