// Stand-in for the shared AR/AP library (kd.fi.arapcommon): automatic settlement of bills when they are audited,
// and its undoing when they are unaudited or unsubmitted.
package kd.fi.arapcommon.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;

public interface IAutoSettleService {

    void autoSettle(DynamicObject obj, boolean isMain) throws KDBizException;

    void batchAutoSettle(DynamicObject[] objArr, boolean isMain) throws KDBizException;

    void unAutoSettle(DynamicObject[] objArr) throws KDBizException;
}
