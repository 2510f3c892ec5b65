/*
 * Small organization lookups for payables, most of them passing through to the shared arap
 * OrgHelper. They cover the org patterns marked islegal, a form's default org from the authorized
 * org list, an org's standard currency from its ap_init, and a user's authorized orgs for an app.
 */
package kd.fi.ap.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 应付组织工具：默认组织、有权组织、组织本位币、组织形态
 */
public class OrgHelper {

    /**
     * 查看权限项
     */
    private static final String VIEW_PERM = "47150e89000000ac";

    private OrgHelper() {
    }

    /**
     * 法人组织形态（bos_org_pattern.islegal 为是）的 id，这些形态的组织带有纳税人信息
     */
    public static List<Long> getOrgPattern() {
        List<Long> patternIds = new ArrayList<>(4);
        for (DynamicObject pattern : QueryServiceHelper.query("bos_org_pattern", "id",
                new QFilter[]{new QFilter("islegal", "=", Boolean.TRUE)})) {
            patternIds.add(pattern.getLong("id"));
        }
        return patternIds;
    }

    /**
     * 界面的默认组织：当前登录组织有查看权限时取它，否则取第一个有权组织，都没有时为 0
     */
    public static long getOrgIDApp(FormShowParameter fsp, String formId, String appId) {
        List<Long> orgIds = kd.fi.arapcommon.helper.OrgHelper.getAuthorizedBankOrgIds(appId, formId, VIEW_PERM);
        long currentOrgId = RequestContext.get().getOrgId();
        // A null or empty authorized list gives 0 even when a current org is set.
        if (orgIds == null || orgIds.isEmpty()) {
            return 0L;
        }
        // For example, with authorized orgs [5, 7], current org 7 gives 7, and current org 9 gives
        // 5, the first in list order.
        return orgIds.contains(currentOrgId) ? currentOrgId : orgIds.get(0);
    }

    /**
     * 组织的本位币（应付初始化的本位币），未初始化时为 null
     */
    public static DynamicObject getBaseCurrency(Long orgId) {
        DynamicObject init = BusinessDataServiceHelper.loadSingle("ap_init", "id,org,standardcurrency",
                new QFilter[]{new QFilter("org", "=", orgId)});
        // An org with no ap_init row gives null.
        return init == null ? null : init.getDynamicObject("standardcurrency");
    }

    /**
     * 用户在应用下对实体有该权限的组织
     */
    public static List<Long> getAuthorizedBankOrgIdApp(Long userId, String entityId, String permItemId, String appId) {
        // Arguments are handed on in the library's order, with app before entity.
        return kd.fi.arapcommon.helper.OrgHelper.getAuthorizedBankOrgIds(userId, appId, entityId, permItemId);
    }
}
