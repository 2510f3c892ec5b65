// Stand-in for another app's service (purchase contract): over-payment data of conm_purcontract bills, answered from the store.
package kd.bos.servicehelper.dispatch.scmc.conm;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.servicehelper.dispatch.CoreBillOverPayReader;

public class PurConmService {

    public List<Map<String, Object>> queryOverPayParamAndAmount(Map<Long, Set<Long>> billEntryIds) {
        return CoreBillOverPayReader.read("conm_purcontract", billEntryIds);
    }
}
