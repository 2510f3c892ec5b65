// Stand-in for the shared AR/AP library (kd.fi.arapcommon): the period close records of an application
// ("<app>_closerecord"); dropping them when an organization goes back to initialization.
package kd.fi.arapcommon.service;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class CloseRecordService {

    private final String app;

    public CloseRecordService(String app) {
        this.app = app;
    }

    public void deleteCloseRecordByAntiInit(Long orgId) {
        DeleteServiceHelper.delete(app + "_closerecord", new QFilter[]{new QFilter("org", "=", orgId)});
    }
}
