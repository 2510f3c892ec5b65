// Stand-in for the host platform's finance extension (kd.bos.ext.fi): builds a payable's payment plan
// (entry planentity) as the shared AR/AP library's stand-in does (kd.fi.arapcommon...PlanSplitAndBuilder,
// which splitAndBuild calls): the detail rows are grouped by the split scheme's dimensions and each group's
// amount is spread by the payment condition. For a push-and-save the groups are made from the detail rows
// given; each group is a split dimension numbered from 1 (plan rows: p_splitdimensionid).
package kd.bos.ext.fi.plugin.ArApConvert.Plan;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class ApPlanSplitAndBuilder {

    private static final String PLAN = "planentity";

    public static void splitAndBuild(DynamicObject bill, DynamicObject scheme) {
        kd.fi.arapcommon.service.plan.split.PlanSplitAndBuilder.splitAndBuild(bill, scheme);
    }

    /** Builds the plan from the given detail rows; gives each row's split dimension by its index in the list. */
    public static Map<Integer, Integer> splitAndBuildByPushAndSave(DynamicObject bill, List<DynamicObject> detailEntries,
            DynamicObject scheme) {
        return build(bill, detailEntries == null ? new ArrayList<>() : detailEntries, scheme);
    }

    private static Map<Integer, Integer> build(DynamicObject bill, List<DynamicObject> details, DynamicObject scheme) {
        Map<String, String> dims = new LinkedHashMap<>(PlanSplitSchemeServiceHelper.getDimensionMap(scheme));
        if (kd.fi.arapcommon.service.plan.split.helper.PlanSplitServiceHelper.isSplitByCoreBill()) {
            dims.put("corebillno", "plancorebillno");
            dims.put("corebillid", "plancorebillid");
        }
        Map<List<Object>, Integer> groupIds = new LinkedHashMap<>();
        Map<Integer, BigDecimal> amounts = new LinkedHashMap<>();
        Map<Integer, Map<String, Object>> planValues = new HashMap<>();
        Map<Integer, Integer> result = new HashMap<>();
        for (int i = 0; i < details.size(); i++) {
            DynamicObject detail = details.get(i);
            List<Object> key = new ArrayList<>();
            Map<String, Object> values = new LinkedHashMap<>();
            for (Map.Entry<String, String> dim : dims.entrySet()) {
                Object value = has(detail, dim.getKey()) ? detail.get(dim.getKey())
                        : has(bill, dim.getKey()) ? bill.get(dim.getKey()) : null;
                key.add(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
                values.put(dim.getValue(), value);
            }
            Integer groupId = groupIds.get(key);
            if (groupId == null) {
                groupId = groupIds.size() + 1;
                groupIds.put(key, groupId);
                amounts.put(groupId, BigDecimal.ZERO);
                planValues.put(groupId, values);
            }
            amounts.put(groupId, amounts.get(groupId).add(detail.getBigDecimal("e_pricetaxtotal")));
            result.put(i, groupId);
        }
        if (dims.isEmpty() || amounts.isEmpty()) {
            amounts.clear();
            amounts.put(1, bill.getBigDecimal("pricetaxtotal"));
            planValues.put(1, new HashMap<>());
            for (int i = 0; i < details.size(); i++) {
                result.put(i, 1);
            }
        }

        Date termsDate = bill.getDate("termsdate");
        if (termsDate == null) {
            termsDate = ConditionServiceHelper.getBasicDate(bill);
        }
        BigDecimal rate = bill.getBigDecimal("exchangerate");
        if (rate == null || rate.signum() == 0) {
            rate = BigDecimal.ONE;
        }
        boolean indirect = has(bill, "quotation") && "1".equals(bill.getString("quotation"));
        int localScale = precision(bill, "basecurrency");
        FinPlanRowService service = new FinPlanRowService();
        DynamicObjectCollection plans = bill.getDynamicObjectCollection(PLAN);
        plans.clear();
        for (Map.Entry<Integer, BigDecimal> group : amounts.entrySet()) {
            for (PlanRow row : service.calculatePlanRows(bill, group.getValue(), termsDate)) {
                DynamicObject plan = plans.addNew();
                BigDecimal amt = row.getPlanAmt();
                BigDecimal local = indirect ? amt.divide(rate, localScale, RoundingMode.HALF_UP)
                        : amt.multiply(rate).setScale(localScale, RoundingMode.HALF_UP);
                setIfPresent(plan, "planduedate", row.getDueDate());
                setIfPresent(plan, "planpricetax", amt);
                setIfPresent(plan, "unplanlockamt", amt);
                setIfPresent(plan, "unplansettleamt", amt);
                setIfPresent(plan, "planpricetaxloc", local);
                setIfPresent(plan, "unplansettlelocamt", local);
                setIfPresent(plan, "p_splitdimensionid", group.getKey().longValue());
                for (Map.Entry<String, Object> value : planValues.get(group.getKey()).entrySet()) {
                    setIfPresent(plan, value.getKey(), value.getValue());
                }
            }
        }
        for (int i = 0; i < plans.size(); i++) {
            setIfPresent(plans.get(i), "seq", i + 1);
        }
        return result;
    }

    private static int precision(DynamicObject bill, String currencyField) {
        if (!has(bill, currencyField)) {
            return 2;
        }
        DynamicObject currency = bill.getDynamicObject(currencyField);
        return currency == null ? 2 : currency.getInt("amtprecision");
    }

    private static boolean has(DynamicObject object, String field) {
        return object.getDataEntityType() != null && object.getDataEntityType().getProperties().get(field) != null;
    }

    private static void setIfPresent(DynamicObject object, String field, Object value) {
        if (has(object, field)) {
            object.set(field, value);
        }
    }
}
