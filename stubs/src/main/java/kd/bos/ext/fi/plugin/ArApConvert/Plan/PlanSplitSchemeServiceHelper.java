// Stand-in for the host platform's finance extension (kd.bos.ext.fi): the schemes that split a bill's
// payment plan; kept by the shared AR/AP library's stand-in
// (kd.fi.arapcommon.service.plan.split.helper.PlanSplitSchemeServiceHelper), which it calls.
package kd.bos.ext.fi.plugin.ArApConvert.Plan;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class PlanSplitSchemeServiceHelper {

    public static DynamicObject[] getMatchSchemes(String billEntity) {
        return kd.fi.arapcommon.service.plan.split.helper.PlanSplitSchemeServiceHelper.getMatchSchemes(billEntity);
    }

    public static DynamicObject matchSingleScheme(DynamicObject bill) {
        return kd.fi.arapcommon.service.plan.split.helper.PlanSplitSchemeServiceHelper.matchSingleScheme(bill);
    }

    /** The scheme, of those given, that the bill matches; null when none. */
    public static DynamicObject matchSingleScheme(DynamicObject bill, DynamicObject[] schemes) {
        return kd.fi.arapcommon.service.plan.split.helper.PlanSplitSchemeServiceHelper.matchSingleScheme(bill, schemes);
    }

    public static DynamicObject[] getSchemesBySchemeIds(String billEntity, Collection<Long> schemeIds) {
        return kd.fi.arapcommon.service.plan.split.helper.PlanSplitSchemeServiceHelper.getSchemesBySchemeIds(billEntity,
                schemeIds == null ? new ArrayList<Long>() : new ArrayList<>(schemeIds));
    }

    /** The scheme's dimensions: bill field to plan row field. */
    public static Map<String, String> getDimensionMapBySchemeId(long schemeId, DynamicObjectType schemeType) {
        return kd.fi.arapcommon.service.plan.split.helper.PlanSplitSchemeServiceHelper.getDimensionMapBySchemeId(schemeId,
                schemeType);
    }

    static Map<String, String> getDimensionMap(DynamicObject scheme) {
        return kd.fi.arapcommon.service.plan.split.helper.PlanSplitSchemeServiceHelper.getDimensionMap(scheme);
    }

    /** The bill fields the plan split reads and writes. */
    public static Set<String> getNeedProperties(boolean withPlanRows) {
        return kd.fi.arapcommon.service.plan.split.helper.PlanSplitSchemeServiceHelper.getNeedProperties(withPlanRows);
    }
}
