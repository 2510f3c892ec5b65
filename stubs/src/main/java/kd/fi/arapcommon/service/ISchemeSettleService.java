// Stand-in for the shared AR/AP library (kd.fi.arapcommon): settlement by a settle scheme (the scheme object
// names the bills and the rules).
package kd.fi.arapcommon.service;

import kd.bos.dataentity.entity.DynamicObject;

public interface ISchemeSettleService {

    void schemeSettle(DynamicObject scheme);
}
