// Stand-in for the shared AR/AP library (kd.fi.arapcommon): when a data upgrade ran (arap_upgradeconfig: number, upgradetime), null if it never ran.
package kd.fi.arapcommon.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class UpgradeConfigHelper {

    public static Date getUpgradeTime(String upgradeNumber) {
        DynamicObject row = QueryServiceHelper.queryOne("arap_upgradeconfig", "upgradetime",
                new QFilter[]{new QFilter("number", "=", upgradeNumber)});
        return row == null ? null : row.getDate("upgradetime");
    }
}
