// Stand-in for the shared AR/AP library (kd.fi.arapcommon): shows the operation confirmation dialog (form arap_operationconfirm) listing warnings; the user's answer returns to the plug-in.
package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

public class OperationConfirmHelper {

    private final IFormView view;
    private final AbstractFormPlugin plugin;

    public OperationConfirmHelper(IFormView view, AbstractFormPlugin plugin) {
        this.view = view;
        this.plugin = plugin;
    }

    /** The answer returns as "operationConfirm"; canContinue false offers only cancel when warnings are blocking. */
    public void openOperationConfirm(String warn, String title, String warnTitle, List<String> messages, boolean canContinue) {
        show(title, warnTitle, warn, messages, canContinue, "operationConfirm", null);
    }

    /** The answer returns with the given action id; url points to a help article. */
    public void openOperateConfirmByActionId(String title, String subTitle, List<String> messages, boolean canContinue,
                                             String actionId, String url) {
        show(title, subTitle, null, messages, canContinue, actionId, url);
    }

    private void show(String title, String subTitle, String warn, List<String> messages, boolean canContinue, String actionId, String url) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("arap_operationconfirm");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("title", title);
        parameter.setCustomParam("subtitle", subTitle);
        parameter.setCustomParam("warn", warn);
        parameter.setCustomParam("messages", messages == null ? new ArrayList<String>() : new ArrayList<>(messages));
        parameter.setCustomParam("cancontinue", canContinue);
        parameter.setCustomParam("url", url);
        parameter.setCloseCallBack(new CloseCallBack(plugin.getPluginName(), actionId));
        view.showForm(parameter);
    }
}
