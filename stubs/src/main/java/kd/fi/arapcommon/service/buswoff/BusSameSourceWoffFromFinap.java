// Stand-in for the shared AR/AP library (kd.fi.arapcommon): undoes the business write-offs of payables that were
// made by the "samesource" way (see BusWoffHelper); the payables it handled are in the result.
package kd.fi.arapcommon.service.buswoff;

import java.util.Collection;

public class BusSameSourceWoffFromFinap {

    public static final String WOFF_TYPE = "samesource";

    public BusWoffResult busUnWoffBills(Collection<Long> finBillIds) {
        return BusWoffHelper.unWoff(finBillIds, WOFF_TYPE);
    }
}
