// Stand-in for the shared AR/AP library (kd.fi.arapcommon): tracking ways of materials in an organisation (bd_materialplaninfo: masterid, createorg, traceway as comma-separated numbers).
package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MTOHelper {

    public static Map<Long, List<String>> getMaterialToTraceWayMap(Set<Long> masterIds, DynamicObject org) {
        Map<Long, List<String>> result = new HashMap<>();
        QFilter filter = new QFilter("masterid", "in", masterIds);
        if (org != null) {
            filter.and(new QFilter("createorg", "=", org.getPkValue()));
        }
        for (DynamicObject row : QueryServiceHelper.query("bd_materialplaninfo", "masterid,traceway", new QFilter[]{filter})) {
            List<String> ways = result.computeIfAbsent(row.getLong("masterid"), k -> new ArrayList<>());
            String text = row.getString("traceway");
            if (text != null) {
                for (String way : text.split(",")) {
                    if (!way.trim().isEmpty()) {
                        ways.add(way.trim());
                    }
                }
            }
        }
        return result;
    }
}
