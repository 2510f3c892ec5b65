// Stand-in for the shared AR/AP library (kd.fi.arapcommon): the work of one data upgrade on a batch of bill ids.
package kd.fi.arapcommon.service.upgrade;

import java.util.List;

public abstract class AbstractUpgradeHandle {

    protected abstract void upgrade(List<Long> billIds);

    /** The date column the bills are taken in order of (oldest first), or null for the table's order. */
    public String getDateFieldName() {
        return null;
    }

    public void handle(List<Long> billIds) {
        if (billIds != null && !billIds.isEmpty()) {
            upgrade(billIds);
        }
    }
}
