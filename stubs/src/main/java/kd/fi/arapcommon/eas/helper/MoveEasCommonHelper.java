// Stand-in for the shared AR/AP library (kd.fi.arapcommon): bills migrated from the former system (billsrctype FROMEAS) may not be written off.
package kd.fi.arapcommon.eas.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.enums.BillSrcTypeEnum;

public class MoveEasCommonHelper {

    /** A message naming the migrated bills among the ids, or "" when there is none. */
    public static String fromEasNotAllowedWrittenOff(String entity, List<Object> billIds) {
        if (billIds == null || billIds.isEmpty()) {
            return "";
        }
        QFilter filter = new QFilter("id", "in", billIds);
        filter.and(new QFilter("billsrctype", "=", BillSrcTypeEnum.FROMEAS.getValue()));
        List<String> billNos = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, "billno", new QFilter[]{filter})) {
            billNos.add(row.getString("billno"));
        }
        if (billNos.isEmpty()) {
            return "";
        }
        return String.format(ResManager.loadKDString("单据%s为迁移单据，不允许冲回。", "MoveEasCommonHelper_0", "fi-arapcommon"),
                String.join("、", billNos));
    }
}
