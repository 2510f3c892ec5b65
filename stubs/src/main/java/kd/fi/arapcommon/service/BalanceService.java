// Stand-in for the shared AR/AP library (kd.fi.arapcommon): the kept balances of an application; dropping them
// when an organization goes back to initialization.
package kd.fi.arapcommon.service;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class BalanceService {

    private final String app;

    public BalanceService(String app) {
        this.app = app;
    }

    public void deleteBalanceByInit(Long orgId) {
        DeleteServiceHelper.delete(app + "_balance", new QFilter[]{new QFilter("org", "=", orgId)});
    }
}
