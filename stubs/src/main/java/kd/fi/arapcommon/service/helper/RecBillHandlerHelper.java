// Stand-in for the shared AR/AP library (kd.fi.arapcommon): receipt bill ("cas_recbill") helpers of settlement:
// their settle objects.
package kd.fi.arapcommon.service.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.service.SettleEngine;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public final class RecBillHandlerHelper {

    private RecBillHandlerHelper() {
    }

    public static List<BillSettleVO> getAsstListVO(DynamicObject[] assts) {
        return SettleEngine.toVOs(assts, null);
    }

    public static List<BillSettleVO> getMainListVO(DynamicObject[] mains, SettleSchemeVO scheme) {
        return SettleEngine.toVOs(mains, null);
    }

    public static void disposeByMainBill(List<SettleRecordEntryVO> resultEntryList, SettleSchemeVO scheme) {
        SettleEngine.writeBack(resultEntryList, true, null);
    }

    public static void disposeByAsstBill(List<SettleRecordEntryVO> resultEntryList, SettleSchemeVO scheme) {
        SettleEngine.writeBack(resultEntryList, false, scheme);
    }
}
