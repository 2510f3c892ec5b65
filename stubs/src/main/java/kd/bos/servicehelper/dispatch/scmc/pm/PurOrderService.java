// Stand-in for another app's service (purchase order): over-payment data of pm_purorderbill bills, answered from the store.
package kd.bos.servicehelper.dispatch.scmc.pm;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.servicehelper.dispatch.CoreBillOverPayReader;

public class PurOrderService {

    public List<Map<String, Object>> queryOverPayParamAndAmount(Map<Long, Set<Long>> billEntryIds) {
        return CoreBillOverPayReader.read("pm_purorderbill", billEntryIds);
    }
}
