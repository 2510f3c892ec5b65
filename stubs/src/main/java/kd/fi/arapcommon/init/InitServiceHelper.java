// Stand-in for the shared AR/AP library (kd.fi.arapcommon): batch size of the initial-period close, and the reconciliation view of an initial setting.
package kd.fi.arapcommon.init;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.fi.arapcommon.util.StdConfig;

public class InitServiceHelper {

    /** How many bills the close handles per batch (standard configuration initBatchHandleCount, default 1000). */
    public static int getInitBatchHandleCount() {
        String text = StdConfig.get("initBatchHandleCount");
        return text == null || text.trim().isEmpty() ? 1000 : Integer.parseInt(text.trim());
    }

    /** Opens the reconciliation of the initial setting (the given one, else the one shown in the view). */
    public static void reconciliation(boolean isAr, IFormView view, Object initId) {
        Object id = initId != null ? initId : view.getModel().getValue("id");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(isAr ? "ar_initreconciliation" : "ap_initreconciliation");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setCustomParam("initid", id);
        parameter.setCustomParam("isar", isAr);
        view.showForm(parameter);
    }
}
