// Stand-in for the shared AR/AP library (kd.fi.arapcommon): hides the toolbar buttons of the bill operations that the current user may not run in the app the form was opened from.
package kd.fi.arapcommon.util;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.arapcommon.enums.BillOperationEnum;

public class OperationUtils {

    private static final String[][] BUTTONS = {
        {"save", "bar_save"}, {"submit", "bar_submit"}, {"audit", "bar_audit"}, {"unaudit", "bar_unaudit"}, {"delete", "bar_del"}};

    /** Whether the current user may run the operation on the entity in the app (grants are per user, entity and item). */
    public static boolean hasOperationPermission(String appId, String entity, BillOperationEnum operation) {
        if (appId == null || appId.isEmpty()) {
            return true;
        }
        RequestContext ctx = RequestContext.get();
        return PermissionServiceHelper.hasPerm(ctx.getCurrUserId(), entity, operation.getValue());
    }

    public static void setButtonUnvisibleByAppId(String entity, IFormView view) {
        hideButtons(entity, view);
    }

    public static void setListButtonUnvisibleByAppId(String entity, IFormView view) {
        hideButtons(entity, view);
    }

    private static void hideButtons(String entity, IFormView view) {
        String appId = view.getFormShowParameter().getAppId();
        if (appId == null || appId.isEmpty()) {
            return;
        }
        RequestContext ctx = RequestContext.get();
        for (String[] button : BUTTONS) {
            if (!PermissionServiceHelper.hasPerm(ctx.getCurrUserId(), entity, button[0])) {
                view.setVisible(Boolean.FALSE, button[1]);
            }
        }
    }
}
