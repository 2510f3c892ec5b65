// Stand-in for another app's service (outsourcing order): over-payment data of sctm_scpo bills, answered from the store.
package kd.bos.servicehelper.dispatch.scmc.sctm;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.servicehelper.dispatch.CoreBillOverPayReader;

public class ScPoService {

    public List<Map<String, Object>> queryOverPayParamAndAmount(Map<Long, Set<Long>> billEntryIds) {
        return CoreBillOverPayReader.read("sctm_scpo", billEntryIds);
    }
}
