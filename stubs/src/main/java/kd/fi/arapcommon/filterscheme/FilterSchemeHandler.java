// Stand-in for the shared AR/AP library (kd.fi.arapcommon): the scheme buttons of a filter panel (add, save, delete, set/cancel default) and choosing a scheme; the form stores its schemes in its own entity.
package kd.fi.arapcommon.filterscheme;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.IFormView;
import kd.bos.form.control.FilterGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class FilterSchemeHandler {

    private final String opKey;
    private final IFilterSchemeCallBack callBack;
    private final IFormView view;

    public FilterSchemeHandler(IFormView view) {
        this(null, null, view);
    }

    public FilterSchemeHandler(String opKey, IFilterSchemeCallBack callBack, IFormView view) {
        this.opKey = opKey;
        this.callBack = callBack;
        this.view = view;
    }

    private String entity() {
        return view.getEntityId();
    }

    private Long selectedId() {
        Object value = view.getModel().getValue("schemes");
        return value == null || value.toString().isEmpty() ? null : Long.valueOf(value.toString());
    }

    /** Choosing a scheme shows its name and puts its filter into the grid. */
    @SuppressWarnings("rawtypes")
    public void propertyChanged(PropertyChangedArgs e) {
        Long id = selectedId();
        if (id == null) {
            return;
        }
        DynamicObject scheme = QueryServiceHelper.queryOne(entity(), FilterSchemeHelper.FIELDS, new QFilter[]{new QFilter("id", "=", id)});
        if (scheme == null) {
            return;
        }
        view.getModel().setValue("schemename", scheme.getString("name"));
        String text = scheme.getString("schemestr_tag");
        if (text != null && !text.isEmpty()) {
            Map map = JSON.parseObject(text, Map.class);
            Object main = map.get("mainfilter");
            FilterGrid grid = view.getControl("mainfiltergrid");
            if (main != null && grid != null) {
                grid.SetValue(JSON.parseObject(main.toString(), FilterCondition.class));
            }
        }
        new FilterSchemeHelper(entity()).setButtonVisible(scheme.getBoolean("isdefault"), view);
    }

    /** Carries out the scheme operation that just ran on the form. */
    public void afterDoOperation() {
        IDataModel model = view.getModel();
        FilterSchemeHelper helper = new FilterSchemeHelper(entity());
        Long id = selectedId();
        if ("addscheme".equals(opKey)) {
            callBack.onAdd();
            helper.setButtonVisible(false, view);
        } else if ("savescheme".equals(opKey)) {
            String content = callBack.onSave();
            DynamicObject scheme = id == null ? null : BusinessDataServiceHelper.loadSingle(id, entity());
            if (scheme == null) {
                scheme = BusinessDataServiceHelper.newDynamicObject(entity());
                scheme.set("creator", RequestContext.get().getCurrUserId());
                scheme.set("isdefault", Boolean.FALSE);
            }
            scheme.set("name", model.getValue("schemename"));
            scheme.set("schemestr_tag", content);
            SaveServiceHelper.save(new DynamicObject[]{scheme});
            helper.setComboItems(helper.getAllSchemes(), view);
            model.setValue("schemes", String.valueOf(scheme.getPkValue()));
        } else if ("deletescheme".equals(opKey)) {
            if (id != null) {
                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(entity()), new Object[]{id});
            }
            callBack.onDelete();
            helper.setComboItems(helper.getAllSchemes(), view);
            model.setValue("schemes", null);
            model.setValue("schemename", null);
            helper.setButtonVisible(false, view);
        } else if ("setdefault".equals(opKey) || "canceldefault".equals(opKey)) {
            if (id == null) {
                return;
            }
            boolean setDefault = "setdefault".equals(opKey);
            DynamicObject[] mine = BusinessDataServiceHelper.load(entity(), "isdefault", new QFilter[]{FilterSchemeHelper.mine()});
            for (DynamicObject scheme : mine) {
                boolean isThis = String.valueOf(scheme.getPkValue()).equals(String.valueOf(id));
                scheme.set("isdefault", isThis ? setDefault : (setDefault ? Boolean.FALSE : scheme.getBoolean("isdefault")));
            }
            SaveServiceHelper.save(mine);
            helper.setButtonVisible(setDefault, view);
        }
    }
}
