package kd.fi.ap.mservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.service.helper.FinApBillHandleHelper;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * <pre>
 * desc:应付退补当前单据结算: positive finance payable bills settled against negative ones, both
 * sides being finance payable bills.
 * </pre>
 */
public class ApSelfSettleService extends AbstractApSettleService {

    @Override
    protected List<BillSettleVO> getAsstListVO(DynamicObject[] assts) {
        return FinApBillHandleHelper.getAsstListVO(assts);
    }

    @Override
    protected String getSettleRelation() {
        return SettleRelationEnum.APSELF.getValue();
    }

    /**
     * 辅助方也是应付单: its amounts are updated like the main side's.
     */
    @Override
    public void disposeAsstBill(List<SettleRecordEntryVO> resultEntryList, SettleSchemeVO scheme) {
        FinApBillHandleHelper.disposeByAsstBill(resultEntryList, scheme);
    }
}
