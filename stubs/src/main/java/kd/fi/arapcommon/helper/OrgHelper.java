// Stand-in for the shared AR/AP library (kd.fi.arapcommon): finance organisations (bos_org with fisbankroll) the current user may work in.
package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class OrgHelper {

    /** Ids of the enabled finance organisations in which the current user holds the permission item. */
    public static List<Long> getAuthorizedBankOrgIds(String appId, String entity, String permItemId) {
        return getAuthorizedBankOrgIds(RequestContext.get().getCurrUserId(), appId, entity, permItemId);
    }

    /** Ids of the enabled finance organisations in which the user holds the permission item. */
    public static List<Long> getAuthorizedBankOrgIds(Long userId, String appId, String entity, String permItemId) {
        QFilter filter = new QFilter("fisbankroll", "=", Boolean.TRUE);
        filter.and(new QFilter("enable", "=", "1"));
        List<Long> ids = new ArrayList<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", new QFilter[]{filter}, "id")) {
            long id = org.getLong("id");
            if (PermissionServiceHelper.hasPerm(userId, entity, permItemId)) {
                ids.add(id);
            }
        }
        return ids;
    }

    /** The organisation of the request when it is one of those, else the first of them, else null. */
    public static DynamicObject getAuthorizedBankOrg(String appId, String entity, String permItemId) {
        List<Long> ids = getAuthorizedBankOrgIds(appId, entity, permItemId);
        if (ids.isEmpty()) {
            return null;
        }
        long current = RequestContext.get().getOrgId();
        long id = ids.contains(current) ? current : ids.get(0);
        return BusinessDataServiceHelper.loadSingle(id, "bos_org");
    }

    /** The authorised organisations that have an initial setting (ap_init, or ar_init when isAr). */
    public static List<Long> getAuthorizedInitializedOrgIds(String entity, String permItemId, boolean isAr) {
        String appId = isAr ? "ar" : "ap";
        List<Long> result = new ArrayList<>();
        for (Long id : getAuthorizedBankOrgIds(appId, entity, permItemId)) {
            if (QueryServiceHelper.exists(isAr ? "ar_init" : "ap_init", new QFilter[]{new QFilter("org", "=", id)})) {
                result.add(id);
            }
        }
        return result;
    }
}
