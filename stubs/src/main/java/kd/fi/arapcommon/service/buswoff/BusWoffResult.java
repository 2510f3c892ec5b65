// Stand-in for the shared AR/AP library (kd.fi.arapcommon): which payables a business write-off step handled.
package kd.fi.arapcommon.service.buswoff;

import java.util.LinkedHashSet;
import java.util.Set;

public class BusWoffResult {

    private final Set<Long> finBillIds = new LinkedHashSet<>();

    public Set<Long> getFinBillIds() {
        return finBillIds;
    }
}
