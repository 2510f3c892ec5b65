// Stand-in for another app's service (simple outsourcing order): over-payment data of pm_om_purorderbill bills, answered from the store.
package kd.bos.servicehelper.dispatch.scmc.pm;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.servicehelper.dispatch.CoreBillOverPayReader;

public class OmPurOrderbillService {

    public List<Map<String, Object>> getOmPurOrderbillInfo(Map<Long, Set<Long>> billEntryIds) {
        return CoreBillOverPayReader.read("pm_om_purorderbill", billEntryIds);
    }
}
