/*
 * Assistant-side hooks for settling finance payables against receipt and received bills:
 * RecBillHandlerHelper turns those bills into settle objects and updates their amounts afterwards,
 * while the main side stays with AbstractApSettleService.
 */
package kd.fi.ap.mservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.service.helper.RecBillHandlerHelper;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * <pre>
 * desc:应付退补与收款单结算 (apreceivesettle): finance payable bills settled against receipt bills
 * and received bills.
 * </pre>
 */
public class ApRecSettleService extends AbstractApSettleService {

    /**
     * Only getSettleRelation returns this, so ApRec4UnAutoSettleService swaps in its own relation
     * by overriding that method alone.
     */
    public static final String RELATION = "apreceivesettle";

    @Override
    protected List<BillSettleVO> getAsstListVO(DynamicObject[] assts) {
        return RecBillHandlerHelper.getAsstListVO(assts);
    }

    @Override
    protected String getSettleRelation() {
        return RELATION;
    }

    /**
     * 更新收款单、已收单的已结算、未结算金额
     */
    @Override
    public void disposeAsstBill(List<SettleRecordEntryVO> resultEntryList, SettleSchemeVO scheme) {
        RecBillHandlerHelper.disposeByAsstBill(resultEntryList, scheme);
    }
}
