// Stand-in for the shared AR/AP library (kd.fi.arapcommon): plan split schemes ("ap_plansplitscheme": billentity,
// enable, priority, and the dimensions in "entryentity": billfield on the bill's detail rows, planfield on the
// plan rows). A payable matches the enabled scheme of its entity with the lowest priority number.
package kd.fi.arapcommon.service.plan.split.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class PlanSplitSchemeServiceHelper {

    public static final String ENTITY = "ap_plansplitscheme";
    private static final String FIELDS = "id,number,name,billentity,enable,priority,entryentity.billfield,entryentity.planfield";

    private PlanSplitSchemeServiceHelper() {
    }

    /** Fields of a payable that plan splitting reads. */
    public static Set<String> getNeedProperties(boolean withPlanRows) {
        Set<String> props = new LinkedHashSet<>(Arrays.asList("splitscheme", "paycond", "termsdate", "bizdate", "duedate",
                "currency", "exchangerate", "quotation", "pricetaxtotal", "pricetaxtotalbase", "settlementtype",
                "detailentry.e_pricetaxtotal", "detailentry.e_pricetaxtotalbase", "detailentry.e_splitdimensionid",
                "detailentry.corebillid", "detailentry.corebillno", "planentity.planduedate", "planentity.planpricetax",
                "planentity.planpricetaxloc", "planentity.unplansettleamt", "planentity.unplansettlelocamt",
                "planentity.unplanlockamt", "planentity.planlockedamt", "planentity.plansettledamt",
                "planentity.p_splitdimensionid", "planentity.p_payrate", "planentity.plansettletype",
                "planentity.plancorebillid", "planentity.plancorebillno"));
        for (DynamicObject scheme : BusinessDataServiceHelper.load(ENTITY, FIELDS, new QFilter[0])) {
            for (DynamicObject dim : scheme.getDynamicObjectCollection("entryentity")) {
                props.add("detailentry." + dim.getString("billfield"));
                if (withPlanRows) {
                    props.add("planentity." + dim.getString("planfield"));
                }
            }
        }
        return props;
    }

    public static DynamicObject[] getSchemesBySchemeIds(String entity, List<Long> schemeIds) {
        if (schemeIds == null || schemeIds.isEmpty()) {
            return new DynamicObject[0];
        }
        return BusinessDataServiceHelper.load(ENTITY, FIELDS, new QFilter[]{new QFilter("id", "in", schemeIds)});
    }

    /** Enabled schemes of the entity, by priority. */
    public static DynamicObject[] getMatchSchemes(String entity) {
        DynamicObject[] schemes = BusinessDataServiceHelper.load(ENTITY, FIELDS,
                new QFilter[]{new QFilter("billentity", "=", entity), new QFilter("enable", "=", Boolean.TRUE)});
        Arrays.sort(schemes, new Comparator<DynamicObject>() {
            @Override
            public int compare(DynamicObject a, DynamicObject b) {
                return Integer.compare(a.getInt("priority"), b.getInt("priority"));
            }
        });
        return schemes;
    }

    public static DynamicObject[] getMatchSchemes(DynamicObject bill) {
        return getMatchSchemes(bill.getDynamicObjectType().getName());
    }

    /** The first scheme whose dimensions the bill's detail rows all have, or null. */
    public static DynamicObject matchSingleScheme(DynamicObject bill, DynamicObject[] schemes) {
        if (schemes == null) {
            return null;
        }
        for (DynamicObject scheme : schemes) {
            if (fits(bill, scheme)) {
                return scheme;
            }
        }
        return null;
    }

    public static DynamicObject matchSingleScheme(DynamicObject bill) {
        return matchSingleScheme(bill, getMatchSchemes(bill));
    }

    private static boolean fits(DynamicObject bill, DynamicObject scheme) {
        List<DynamicObject> rows = new ArrayList<>(bill.getDynamicObjectCollection("detailentry"));
        if (rows.isEmpty()) {
            return false;
        }
        for (DynamicObject dim : scheme.getDynamicObjectCollection("entryentity")) {
            if (!rows.get(0).containsProperty(dim.getString("billfield"))) {
                return false;
            }
        }
        return true;
    }

    /** The scheme's dimensions: detail row field to plan row field. */
    public static Map<String, String> getDimensionMapBySchemeId(long schemeId, DynamicObjectType type) {
        Map<String, String> map = new HashMap<>();
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId, ENTITY);
        if (scheme != null) {
            for (DynamicObject dim : scheme.getDynamicObjectCollection("entryentity")) {
                map.put(dim.getString("billfield"), dim.getString("planfield"));
            }
        }
        return map;
    }

    public static Map<String, String> getDimensionMap(DynamicObject scheme) {
        return scheme == null ? new HashMap<String, String>() : getDimensionMapBySchemeId(scheme.getLong("id"), null);
    }
}
