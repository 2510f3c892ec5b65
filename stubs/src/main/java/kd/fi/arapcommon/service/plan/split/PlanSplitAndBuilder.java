// Stand-in for the shared AR/AP library (kd.fi.arapcommon): rebuilds the payment plan rows of payables. The
// detail rows are grouped by the split scheme's dimensions (and by core bill when that is switched on); each
// group's price-tax total is spread over the payment condition's rows; every plan row carries its group's
// dimension values and id (p_splitdimensionid, also written to the group's detail rows as e_splitdimensionid).
package kd.fi.arapcommon.service.plan.split;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.service.plan.FinPlanRowService;
import kd.fi.arapcommon.service.plan.PlanRow;
import kd.fi.arapcommon.service.plan.split.helper.ConditionServiceHelper;
import kd.fi.arapcommon.service.plan.split.helper.PlanSplitSchemeServiceHelper;
import kd.fi.arapcommon.service.plan.split.helper.PlanSplitServiceHelper;

public final class PlanSplitAndBuilder {

    private PlanSplitAndBuilder() {
    }

    /** Splits each bill by its own scheme (the one set on it, else the one it matches). */
    public static void splitAndBuild(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            DynamicObject scheme = bill.containsProperty("splitscheme") ? bill.getDynamicObject("splitscheme") : null;
            if (scheme != null) {
                scheme = BusinessDataServiceHelper.loadSingle(scheme.getPkValue(), PlanSplitSchemeServiceHelper.ENTITY);
            } else {
                scheme = PlanSplitSchemeServiceHelper.matchSingleScheme(bill);
            }
            splitAndBuild(bill, scheme);
        }
    }

    /** Bills coming in by API: the matching scheme is set on them first. */
    public static void splitAndBuildByApi(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            DynamicObject scheme = PlanSplitSchemeServiceHelper.matchSingleScheme(bill);
            if (bill.containsProperty("splitscheme")) {
                bill.set("splitscheme", scheme);
            }
            splitAndBuild(bill, scheme);
        }
    }

    public static void splitAndBuild(DynamicObject bill, DynamicObject scheme) {
        Map<String, String> dims = new LinkedHashMap<>(PlanSplitSchemeServiceHelper.getDimensionMap(scheme));
        if (PlanSplitServiceHelper.isSplitByCoreBill()) {
            dims.put("corebillno", "plancorebillno");
            dims.put("corebillid", "plancorebillid");
        }
        Map<String, List<DynamicObject>> groups = new LinkedHashMap<>();
        for (DynamicObject row : bill.getDynamicObjectCollection("detailentry")) {
            StringBuilder key = new StringBuilder();
            for (String f : dims.keySet()) {
                Object v = row.containsProperty(f) ? row.get(f) : null;
                key.append(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v).append('|');
            }
            List<DynamicObject> list = groups.get(key.toString());
            if (list == null) {
                list = new ArrayList<>();
                groups.put(key.toString(), list);
            }
            list.add(row);
        }
        FinPlanRowService service = new FinPlanRowService();
        Date basicDate = ConditionServiceHelper.getBasicDate(bill);
        DynamicObjectCollection plans = bill.getDynamicObjectCollection("planentity");
        plans.clear();
        if (groups.isEmpty()) {
            groups.put("", new ArrayList<DynamicObject>());
        }
        long dimId = 1;
        BigDecimal localSum = BigDecimal.ZERO;
        for (List<DynamicObject> group : groups.values()) {
            BigDecimal total = BigDecimal.ZERO;
            for (DynamicObject row : group) {
                total = total.add(nz(row.getBigDecimal("e_pricetaxtotal")));
                if (row.containsProperty("e_splitdimensionid")) {
                    row.set("e_splitdimensionid", dimId);
                }
            }
            if (group.isEmpty()) {
                total = nz(bill.getBigDecimal("pricetaxtotal"));
            }
            for (PlanRow planRow : service.calculatePlanRows(bill, basicDate, total)) {
                DynamicObject plan = plans.addNew();
                BigDecimal amt = planRow.getPlanAmt();
                BigDecimal loc = PlanSplitAndFiller.toLocal(amt, bill.getBigDecimal("exchangerate"), bill.getString("quotation"),
                        localPrecision(bill));
                localSum = localSum.add(loc);
                plan.set("planduedate", planRow.getDueDate());
                plan.set("p_payrate", planRow.getPayRate());
                plan.set("planpricetax", amt);
                plan.set("unplanlockamt", amt);
                plan.set("unplansettleamt", amt);
                plan.set("planlockedamt", BigDecimal.ZERO);
                plan.set("plansettledamt", BigDecimal.ZERO);
                plan.set("planpricetaxloc", loc);
                plan.set("unplansettlelocamt", loc);
                plan.set("plansettletype", bill.containsProperty("settlementtype") ? bill.get("settlementtype") : null);
                plan.set("p_splitdimensionid", dimId);
                if (!group.isEmpty()) {
                    for (Map.Entry<String, String> dim : dims.entrySet()) {
                        plan.set(dim.getValue(), group.get(0).get(dim.getKey()));
                    }
                }
            }
            dimId++;
        }
        // the local rounding difference goes to the last plan row
        BigDecimal totalLocal = bill.getBigDecimal("pricetaxtotalbase");
        if (totalLocal != null && totalLocal.signum() != 0 && !plans.isEmpty()) {
            DynamicObject last = plans.get(plans.size() - 1);
            BigDecimal loc = last.getBigDecimal("planpricetaxloc").add(totalLocal.subtract(localSum));
            last.set("planpricetaxloc", loc);
            last.set("unplansettlelocamt", loc);
        }
    }

    static int localPrecision(DynamicObject bill) {
        DynamicObject base = bill.containsProperty("basecurrency") ? bill.getDynamicObject("basecurrency") : null;
        return base != null && base.containsProperty("amtprecision") ? base.getInt("amtprecision") : 2;
    }

    private static BigDecimal nz(BigDecimal v) {
        return v == null ? BigDecimal.ZERO : v;
    }

    static BigDecimal round(BigDecimal v, int precision) {
        return v.setScale(precision, RoundingMode.HALF_UP);
    }
}
