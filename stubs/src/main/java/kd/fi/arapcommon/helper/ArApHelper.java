// Stand-in for the shared AR/AP library (kd.fi.arapcommon): small shared helpers (settlement parameter, ids, amounts, plan rows).
package kd.fi.arapcommon.helper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class ArApHelper {

    /** The payables settlement model of the organisation (parameter ap_003; 1 = settle by material rows). */
    public static int getApSettleParam(Long orgId) {
        return orgId == null ? 0 : SystemParameterHelper.toInt(SystemParameterHelper.getAPAppParameter(orgId, "ap_003"));
    }

    /** The receivables settlement model of the organisation (parameter ar_003). */
    public static int getArSettleParam(Long orgId) {
        return orgId == null ? 0 : SystemParameterHelper.toInt(SystemParameterHelper.getAppParameter("ar", orgId, "ar_003"));
    }

    public static Map<Long, Integer> batchGetApSettleParam(Set<Long> orgIds) {
        Map<Long, Object> values = SystemParameterHelper.batchGetAppParameter(Boolean.FALSE, new ArrayList<>(orgIds), "ap_003");
        Map<Long, Integer> result = new HashMap<>();
        for (Map.Entry<Long, Object> e : values.entrySet()) {
            result.put(e.getKey(), SystemParameterHelper.toInt(e.getValue()));
        }
        return result;
    }

    /** The value as a BigDecimal; null or blank gives zero. */
    public static BigDecimal getBigDecimal(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        String text = value.toString().trim();
        return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
    }

    public static List<Long> getPks(DynamicObjectCollection rows) {
        List<Long> pks = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            pks.add(row.getLong("id"));
        }
        return pks;
    }

    public static List<Long> getPks(DynamicObject[] rows) {
        List<Long> pks = new ArrayList<>(rows.length);
        for (DynamicObject row : rows) {
            pks.add(Long.valueOf(row.getPkValue().toString()));
        }
        return pks;
    }

    public static String getStackTraceMessage(Exception e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /** Orders the plan rows (entry planentity) of each bill by due date, earliest first, and renumbers seq. */
    public static void sortPlanDueDate(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            DynamicObjectCollection plans = bill.getDynamicObjectCollection("planentity");
            if (plans == null || plans.size() < 2) {
                continue;
            }
            List<DynamicObject> rows = new ArrayList<>(plans);
            rows.sort(Comparator.comparing((DynamicObject r) -> r.getDate("planduedate"),
                    Comparator.nullsLast(Comparator.<Date>naturalOrder())));
            plans.clear();
            int seq = 1;
            for (DynamicObject row : rows) {
                row.set("seq", seq++);
                plans.add(row);
            }
        }
    }
}
