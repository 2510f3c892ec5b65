// Stand-in for the shared AR/AP library (kd.fi.arapcommon): the partition filter of the verification records for some bills (the store is not partitioned, so it is the plain bill filter).
package kd.fi.arapcommon.helper;

import java.util.Arrays;

import kd.bos.orm.query.QFilter;

public class ArApXDBHelper {

    public static QFilter getVerifyRecordXDBFilter(String billEntity, Long[] billIds, boolean isMain) {
        return isMain ? new QFilter("billid", "in", Arrays.asList(billIds))
                : new QFilter("entry.e_billid", "in", Arrays.asList(billIds));
    }
}
