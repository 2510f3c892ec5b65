// Stand-in for the shared AR/AP library (kd.fi.arapcommon): database routes used by the raw SQL of the AP code.
package kd.fi.arapcommon.consts;

import kd.bos.db.DBRoute;

public class DBRouteConst {
    public static final DBRoute AP = DBRoute.of("ap");
    public static final DBRoute BASEDATA = DBRoute.basedata;
}
