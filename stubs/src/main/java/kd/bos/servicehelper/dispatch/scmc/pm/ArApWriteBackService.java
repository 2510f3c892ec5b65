// Stand-in for another app's service (purchase management): is told which payables were written off (or had
// the write-off undone). The purchase app's own data is not kept here, so it records the state per payable
// for the run and answers how many payables changed state.
package kd.bos.servicehelper.dispatch.scmc.pm;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ArApWriteBackService {

    private static final Map<Long, Boolean> WRITTEN_OFF = new HashMap<>();

    public Integer writeBackByFinAp(List<Long> finApBillIds, Boolean isWriteOff) {
        int changed = 0;
        synchronized (WRITTEN_OFF) {
            for (Long id : finApBillIds) {
                Boolean old = WRITTEN_OFF.put(id, Boolean.TRUE.equals(isWriteOff));
                if (old == null || !old.equals(Boolean.TRUE.equals(isWriteOff))) {
                    changed++;
                }
            }
        }
        return changed;
    }

    /** Whether the supply chain was told the payable is written off. */
    public static boolean isWrittenOff(Long finApBillId) {
        synchronized (WRITTEN_OFF) {
            return Boolean.TRUE.equals(WRITTEN_OFF.get(finApBillId));
        }
    }
}
