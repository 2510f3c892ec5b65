// Stand-in for the shared AR/AP library (kd.fi.arapcommon): reads app parameters per organisation from the store (entity arap_appparameter: appid, org, paramkey, paramvalue).
// The apps are stored as "ap", "ar", "cas"; the AP and AR apps' own ids (+HKZHSKFXOX, /BBRH+122=39) read the same parameters.
package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SystemParameterHelper {

    static final String PARAM_ENTITY = "arap_appparameter";

    /** The stored value of the parameter for the app and organisation, or null when not set. */
    public static Object getAppParameter(String appId, Long orgId, String key) {
        if (orgId == null) {
            return null;
        }
        QFilter filter = new QFilter("appid", "=", appOf(appId));
        filter.and(new QFilter("org", "=", orgId));
        filter.and(new QFilter("paramkey", "=", key));
        DynamicObject row = QueryServiceHelper.queryOne(PARAM_ENTITY, "paramvalue", new QFilter[]{filter});
        return row == null ? null : row.get("paramvalue");
    }

    /** The app of an app id: the AP and AR apps' own ids name the "ap" and "ar" apps. */
    private static String appOf(String appId) {
        if ("+HKZHSKFXOX".equals(appId)) {
            return "ap";
        }
        return "/BBRH+122=39".equals(appId) ? "ar" : appId;
    }

    public static Object getAPAppParameter(long orgId, String key) {
        return getAppParameter("ap", orgId, key);
    }

    public static Object getCasParam(long orgId, String key) {
        return getAppParameter("cas", orgId, key);
    }

    public static boolean getAPBooleanParam(long orgId, String key) {
        return toBoolean(getAPAppParameter(orgId, key));
    }

    /** Values per organisation of one parameter; isAr chooses the receivables app instead of payables. */
    public static Map<Long, Object> batchGetAppParameter(Boolean isAr, List<Long> orgIds, String key) {
        String appId = Boolean.TRUE.equals(isAr) ? "ar" : "ap";
        Map<Long, Object> result = new HashMap<>();
        if (orgIds == null || orgIds.isEmpty()) {
            return result;
        }
        QFilter filter = new QFilter("appid", "=", appId);
        filter.and(new QFilter("org", "in", new ArrayList<>(orgIds)));
        filter.and(new QFilter("paramkey", "=", key));
        DynamicObjectCollection rows = QueryServiceHelper.query(PARAM_ENTITY, "org,paramvalue", new QFilter[]{filter});
        for (Long orgId : orgIds) {
            result.put(orgId, typed(key, null));
        }
        for (DynamicObject row : rows) {
            result.put(row.getLong("org"), typed(key, row.get("paramvalue")));
        }
        return result;
    }

    /** Check-box parameters of the parameter form: read as Boolean by the batch getters, false when not set. */
    private static final java.util.Set<String> CHECKBOX_PARAMS = new java.util.HashSet<>(java.util.Arrays.asList("ap_024", "ap_025", "ap_034"));

    private static Object typed(String key, Object value) {
        return CHECKBOX_PARAMS.contains(key) ? Boolean.valueOf(toBoolean(value)) : value;
    }

    /** Values of several parameters per organisation: organisation id -> (key -> value). */
    public static Map<Long, Map<String, Object>> batchGetAppParameters(Boolean isAr, List<Long> orgIds, String[] keys) {
        Map<Long, Map<String, Object>> result = new HashMap<>();
        for (Long orgId : orgIds) {
            result.put(orgId, new HashMap<>());
        }
        for (String key : keys) {
            for (Map.Entry<Long, Object> e : batchGetAppParameter(isAr, orgIds, key).entrySet()) {
                result.computeIfAbsent(e.getKey(), k -> new HashMap<>()).put(key, e.getValue());
            }
        }
        return result;
    }

    /** Whether payables are settled per plan row (settlement model ap_003 / ar_003 = 2). */
    public static boolean isPlanSettle(long orgId, boolean isAr) {
        return toInt(getAppParameter(isAr ? "ar" : "ap", orgId, isAr ? "ar_003" : "ap_003")) == 2;
    }

    /** Whether invoice amounts must be validated on submit (global switch: standard configuration forceValidateAmt). */
    public static boolean isForceValidateAmt() {
        return "true".equalsIgnoreCase(kd.fi.arapcommon.util.StdConfig.get("forceValidateAmt"));
    }

    static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        if (value == null) {
            return false;
        }
        String text = value.toString().trim();
        return "true".equalsIgnoreCase(text) || "1".equals(text);
    }

    static int toInt(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        if (value == null || value.toString().trim().isEmpty()) {
            return 0;
        }
        String text = value.toString().trim();
        if ("true".equalsIgnoreCase(text)) {
            return 1;
        }
        if ("false".equalsIgnoreCase(text)) {
            return 0;
        }
        return new java.math.BigDecimal(text).intValue();
    }
}
