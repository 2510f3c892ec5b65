// Stand-in for the host platform (kd.bos): opens forms as the host does. A form's plug-ins are those registered
// as form.<formId> (a list's as list.<listId>); a bill form shows the entity of its form id, loaded from the
// store by primary key, or new (the bill a push built, when it was opened with one); a list lists the bills of the
// entity it is opened for. A form opened from another gets that view as its parent, so that its close calls back
// the parent's plug-in.
package kd.bos.mvc;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.framework.Registration;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FormViews {

    /** Opens the form a parameter names (a list, a bill or a plain form); null when a plug-in refused it. */
    public static FormView open(FormShowParameter parameter, IFormView parent) {
        if (parameter instanceof ListShowParameter) {
            return openList((ListShowParameter) parameter, parent);
        }
        // custom params reach the shown form as JSON: an object of a class of its own (not text, number, map, list ...)
        // arrives as a JSON object
        for (java.util.Map.Entry<String, Object> p : parameter.getCustomParams().entrySet()) {
            Object v = p.getValue();
            if (v != null && !v.getClass().getName().startsWith("java.") && !v.getClass().getName().startsWith("com.alibaba.")) {
                p.setValue(com.alibaba.fastjson.JSON.toJSON(v));
            }
        }
        String entity = FormMetadataCache.getFormConfig(parameter.getFormId()).getEntityTypeId();
        BillModel model = new BillModel(entity);
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        DynamicObject data = pk == null ? null : BusinessDataServiceHelper.loadSingle(pk, entity);
        DynamicObject pushed = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPushedData() : null;
        model.createNewData(data != null ? data : pushed != null ? pushed : BusinessDataServiceHelper.newDynamicObject(entity));
        if (data != null && parameter.getStatus() == OperationStatus.ADDNEW) {
            parameter.setStatus(OperationStatus.EDIT);
        }
        FormView view = parameter instanceof BillShowParameter ? new BillView(parameter, model)
                : new FormView(parameter, model);
        view.setParentView(parent);
        addPlugins(view, "form." + parameter.getFormId());
        return view.fireOpen(data == null) ? view : null;
    }

    /** Opens a bill form of an entity: the stored bill of the primary key, or a new one when pk is null. */
    public static FormView openBill(String formId, Object pk, IFormView parent) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pk);
        parameter.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        return open(parameter, parent);
    }

    /** Opens the list of an entity with the plug-ins registered for the list. */
    public static ListView openList(ListShowParameter parameter, IFormView parent) {
        if (parameter.getFormId() == null) {
            parameter.setFormId(parameter.getBillFormId());
        }
        String entity = parameter.getBillFormId();
        BillModel model = new BillModel(parameter.getFormId());
        model.createNewData(BusinessDataServiceHelper.newDynamicObject(parameter.getFormId()));
        ListView view = new ListView(parameter, model);
        view.setParentView(parent);
        addPlugins(view, "list." + (entity == null ? parameter.getFormId() : entity));
        return view.fireOpen(true) ? view : null;
    }

    private static void addPlugins(FormView view, String key) {
        for (AbstractFormPlugin plugin : Registration.newInstances(key, AbstractFormPlugin.class)) {
            view.addPlugin(plugin);
        }
    }
}
