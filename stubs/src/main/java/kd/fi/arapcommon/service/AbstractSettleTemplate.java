// Stand-in for the shared AR/AP library (kd.fi.arapcommon): the flow of one settlement relation (payable against
// payment, self settlement, write-off ...). settle turns the bills into settle objects (getMainListVO,
// getAsstListVO), settleByVO pairs them, takes the amounts off both sides (disposeMainBill, disposeAsstBill) and
// saves the settle records tagged with getSettleRelation; unSettle gives the amounts back and drops the records.
package kd.fi.arapcommon.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public abstract class AbstractSettleTemplate {

    /** The relation key written on the settle records. */
    protected abstract String getSettleRelation();

    protected List<BillSettleVO> getMainListVO(DynamicObject[] mains, SettleSchemeVO scheme) {
        return SettleEngine.toVOs(mains, scheme);
    }

    protected List<BillSettleVO> getAsstListVO(DynamicObject[] assts) {
        return SettleEngine.toVOs(assts, null);
    }

    public void settle(DynamicObject[] mains, DynamicObject[] assts, SettleSchemeVO scheme, String settleType) {
        List<BillSettleVO> mainList = getMainListVO(mains, scheme);
        List<BillSettleVO> asstList = getAsstListVO(assts);
        settleByVO(mainList, asstList, scheme, settleType);
    }

    public void settleByVO(List<BillSettleVO> mainList, List<BillSettleVO> asstList, SettleSchemeVO scheme, String settleType) {
        List<SettleRecordEntryVO> result = SettleEngine.match(mainList, asstList, scheme);
        if (result.isEmpty()) {
            return;
        }
        disposeMainBill(result, scheme);
        disposeAsstBill(result, scheme);
        SettleEngine.saveRecords(result, getSettleRelation(), settleType, scheme);
        afterSettle(result, scheme);
    }

    /** Takes the settled amounts off the main bills. */
    public void disposeMainBill(List<SettleRecordEntryVO> resultEntryList, SettleSchemeVO scheme) {
        SettleEngine.writeBack(resultEntryList, true, scheme);
    }

    /** Takes the settled amounts off the assistant bills. */
    public void disposeAsstBill(List<SettleRecordEntryVO> resultEntryList, SettleSchemeVO scheme) {
        SettleEngine.writeBack(resultEntryList, false, scheme);
    }

    protected void afterSettle(List<SettleRecordEntryVO> resultEntryList, SettleSchemeVO scheme) {
    }

    /**
     * Undoes the settle records: the amounts become open again on both sides and the records are dropped.
     *
     * @param isEntry the records were settled row by row (the amounts go back to the same rows either way)
     */
    public void unSettle(DynamicObject[] records, boolean isEntry) {
        if (records == null || records.length == 0) {
            return;
        }
        SettleEngine.restore(records);
        SettleEngine.deleteRecords(records);
    }
}
