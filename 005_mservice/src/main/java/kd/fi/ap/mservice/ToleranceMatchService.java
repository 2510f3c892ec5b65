package kd.fi.ap.mservice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 容差匹配服务: decides whether the difference between a control value and a contrast value (e.g.
 * the price of a payable row and the price of its purchase order row) lies within the tolerance.
 *
 * A tolerance type (ap_tolerancetype) names the control entity and field (controller,
 * controlitem) and the contrast entity and field (contraster, contrastitem). A tolerance scheme
 * (ap_tolerancescheme, enabled) holds rules (entry): the type (e_tolerancetypeid) and how far the
 * control value may lie above the contrast value (e_upperamt as an amount, e_upperratio as a
 * percentage of the contrast value; the larger one applies) and below it (e_loweramt,
 * e_lowerratio). Schemes are assigned (ap_tolerance_assign) to materials (assigntype "mat"),
 * suppliers ("sup") or organisations ("org"); the most specific assignment holding a rule of the
 * type applies.
 *
 * Each request is a map with controlvalue, contrastvalue (BigDecimal), precision (decimal places
 * of the difference, optional), pk (returned as given), and the dimensions bos_org, bd_supplier,
 * bd_material.
 */
public class ToleranceMatchService {

    public static final String REASON_FAIL_TO_MATCH = "failtomatch";
    public static final String REASON_OVER_UPPER = "overupper";
    public static final String REASON_OVER_LOWER = "overlower";

    private static final String[][] ASSIGN_DIMENSIONS = {{"mat", "bd_material"}, {"sup", "bd_supplier"}, {"org", "bos_org"}};

    /**
     * Checks requests against one scheme: each request names its type by controlitem and
     * contrastitem. Returns the requests that are out of tolerance; a request whose type the scheme
     * has no rule for must match exactly.
     */
    public List<Map<String, Object>> matchAndCompareComm(DynamicObject toleranceScheme, List<Map<String, Object>> params) {
        List<Map<String, Object>> result = new ArrayList<>(4);
        if (params == null) {
            return result;
        }
        for (Map<String, Object> param : params) {
            DynamicObject rule = findRule(toleranceScheme, (String) param.get("controlitem"), (String) param.get("contrastitem"));
            if (compare(rule, param) != null) {
                result.add(param);
            }
        }
        return result;
    }

    /**
     * Checks requests of one tolerance type (control entity and field against contrast entity and
     * field) with the schemes assigned to each request's dimensions. Returns the requests out of
     * tolerance; a request with no scheme must match exactly.
     */
    public List<Map<String, Object>> getResultByToleranceType(String controller, String contraster, String controlItem,
            String contrastItem, List<Map<String, Object>> params) {
        List<Map<String, Object>> result = new ArrayList<>(4);
        if (params == null || params.isEmpty()) {
            return result;
        }
        Long typeId = findTypeId(controller, contraster, controlItem, contrastItem);
        Map<String, DynamicObject> schemeCache = new HashMap<>(8);
        for (Map<String, Object> param : params) {
            DynamicObject rule = typeId == null ? null : findAssignedRule(param, typeId, schemeCache);
            if (compare(rule, param) != null) {
                result.add(param);
            }
        }
        return result;
    }

    /**
     * Like getResultByToleranceType, but the out-of-tolerance pks (as text) are returned by reason:
     * "failtomatch" (no type or no assigned scheme rule; the caller decides), "overupper" and
     * "overlower". Requests within tolerance are not returned.
     */
    public Map<String, Object> getAllResult(String controller, String contraster, String controlItem, String contrastItem,
            List<Map<String, Object>> params) {
        Map<String, Object> result = new LinkedHashMap<>(4);
        if (params == null || params.isEmpty()) {
            return result;
        }
        Long typeId = findTypeId(controller, contraster, controlItem, contrastItem);
        Map<String, DynamicObject> schemeCache = new HashMap<>(8);
        for (Map<String, Object> param : params) {
            DynamicObject rule = typeId == null ? null : findAssignedRule(param, typeId, schemeCache);
            String reason = rule == null ? REASON_FAIL_TO_MATCH : compare(rule, param);
            if (reason != null) {
                addPk(result, reason, String.valueOf(param.get("pk")));
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static void addPk(Map<String, Object> result, String reason, String pk) {
        List<String> pks = (List<String>) result.get(reason);
        if (pks == null) {
            pks = new ArrayList<>(4);
            result.put(reason, pks);
        }
        pks.add(pk);
    }

    /**
     * null when the control value lies within the rule's tolerance of the contrast value,
     * otherwise the reason. Without a rule the two values must be equal.
     */
    private static String compare(DynamicObject rule, Map<String, Object> param) {
        BigDecimal control = toDecimal(param.get("controlvalue"));
        BigDecimal contrast = toDecimal(param.get("contrastvalue"));
        BigDecimal diff = control.subtract(contrast);
        Object precision = param.get("precision");
        if (precision instanceof Number) {
            diff = diff.setScale(((Number) precision).intValue(), RoundingMode.HALF_UP);
        }
        if (diff.signum() == 0) {
            return null;
        }
        if (rule == null) {
            return diff.signum() > 0 ? REASON_OVER_UPPER : REASON_OVER_LOWER;
        }
        if (diff.signum() > 0) {
            BigDecimal upper = limit(rule.getBigDecimal("e_upperamt"), rule.getBigDecimal("e_upperratio"), contrast);
            return diff.compareTo(upper) > 0 ? REASON_OVER_UPPER : null;
        }
        BigDecimal lower = limit(rule.getBigDecimal("e_loweramt"), rule.getBigDecimal("e_lowerratio"), contrast);
        return diff.negate().compareTo(lower) > 0 ? REASON_OVER_LOWER : null;
    }

    private static BigDecimal limit(BigDecimal amt, BigDecimal ratio, BigDecimal contrast) {
        BigDecimal byAmt = amt == null ? BigDecimal.ZERO : amt.abs();
        BigDecimal byRatio = ratio == null ? BigDecimal.ZERO
                : contrast.abs().multiply(ratio.abs()).divide(BigDecimal.valueOf(100), 10, RoundingMode.HALF_UP);
        return byAmt.max(byRatio);
    }

    private static BigDecimal toDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        return BigDecimal.ZERO;
    }

    /**
     * The rule of the scheme whose type compares controlItem with contrastItem.
     */
    private static DynamicObject findRule(DynamicObject scheme, String controlItem, String contrastItem) {
        if (scheme == null) {
            return null;
        }
        for (DynamicObject rule : scheme.getDynamicObjectCollection("entry")) {
            DynamicObject type = rule.getDynamicObject("e_tolerancetypeid");
            if (type != null && String.valueOf(controlItem).equals(type.getString("controlitem"))
                    && String.valueOf(contrastItem).equals(type.getString("contrastitem"))) {
                return rule;
            }
        }
        return null;
    }

    private static Long findTypeId(String controller, String contraster, String controlItem, String contrastItem) {
        DynamicObjectCollection types = QueryServiceHelper.query("ap_tolerancetype", "id",
                new QFilter[]{new QFilter("controller", "=", controller), new QFilter("contraster", "=", contraster),
                    new QFilter("controlitem", "=", controlItem), new QFilter("contrastitem", "=", contrastItem)});
        return types.isEmpty() ? null : types.get(0).getLong("id");
    }

    /**
     * The rule of the given type in the scheme assigned to the request's material, else supplier,
     * else organisation.
     */
    private static DynamicObject findAssignedRule(Map<String, Object> param, long typeId, Map<String, DynamicObject> schemeCache) {
        for (String[] dimension : ASSIGN_DIMENSIONS) {
            Object dimValue = param.get(dimension[1]);
            if (dimValue == null || "".equals(dimValue) || "0".equals(String.valueOf(dimValue))) {
                continue;
            }
            DynamicObjectCollection assigns = QueryServiceHelper.query("ap_tolerance_assign", "schemepk",
                    new QFilter[]{new QFilter("assigntype", "=", dimension[0]),
                        new QFilter("typepk", "=", String.valueOf(dimValue))});
            for (DynamicObject assign : assigns) {
                String schemePk = assign.getString("schemepk");
                DynamicObject scheme = schemeCache.computeIfAbsent(schemePk, ToleranceMatchService::loadScheme);
                if (scheme == null) {
                    continue;
                }
                for (DynamicObject rule : scheme.getDynamicObjectCollection("entry")) {
                    if (rule.getLong("e_tolerancetypeid.id") == typeId) {
                        return rule;
                    }
                }
            }
        }
        return null;
    }

    private static DynamicObject loadScheme(String schemePk) {
        long id;
        try {
            id = Long.parseLong(schemePk);
        } catch (NumberFormatException e) {
            return null;
        }
        DynamicObject[] schemes = BusinessDataServiceHelper.load("ap_tolerancescheme",
                "id,enable,entry.e_tolerancetypeid,entry.e_upperamt,entry.e_upperratio,entry.e_loweramt,entry.e_lowerratio",
                new QFilter[]{new QFilter("id", "=", id), new QFilter("enable", "=", Boolean.TRUE)});
        return schemes.length == 0 ? null : schemes[0];
    }
}
