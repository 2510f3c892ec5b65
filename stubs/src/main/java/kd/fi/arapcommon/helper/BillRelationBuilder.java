// Stand-in for the shared AR/AP library (kd.fi.arapcommon): records push links from source bills to a target bill in the host's bill tracker (bill level).
package kd.fi.arapcommon.helper;

import java.util.List;

import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

public class BillRelationBuilder {

    private final String sourceEntity;
    private final String targetEntity;

    public BillRelationBuilder(String sourceEntity, String targetEntity) {
        this.sourceEntity = sourceEntity;
        this.targetEntity = targetEntity;
    }

    /** Links each source bill to the target bill, unless that link is already recorded. */
    public void saveRelation(List<Long> sourceBillIds, Long targetBillId) {
        java.util.Set<Long> linked = BOTPHelper.loadDirtTargetBillIds(sourceEntity, sourceBillIds.toArray(new Long[0]), targetEntity);
        for (Long sourceId : sourceBillIds) {
            if (linked.contains(targetBillId) && BOTPHelper.loadDirtTargetBillIds(sourceEntity, new Long[]{sourceId}, targetEntity).contains(targetBillId)) {
                continue;
            }
            BFTrackerServiceHelper.saveLink(new BFRowId(sourceEntity, sourceId, 0L), new BFRowId(targetEntity, targetBillId, 0L));
        }
    }
}
