// Stand-in for the shared AR/AP library (kd.fi.arapcommon): the department of a bill: defaults to the current user's department and is chosen among the departments of the bill's organisation (bos_org rows whose belongcompany is the organisation).
package kd.fi.arapcommon.formplugin.util;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ArApDepartmentF7FilterUtil {

    public static void filterDepartment(IDataModel model, BasedataEdit departmentEdit) {
        if (departmentEdit == null) {
            return;
        }
        departmentEdit.addBeforeF7SelectListener(e -> {
            Object org = model.getValue("org");
            if (org instanceof DynamicObject) {
                e.addCustomQFilter(new QFilter("belongcompany", "=", ((DynamicObject) org).getPkValue()));
            }
        });
    }

    /** An empty department takes the current user's department (bos_user.dept) when it belongs to the bill's organisation. */
    public static void initDepartment(IDataModel model, String departmentKey) {
        if (model.getValue(departmentKey) != null) {
            return;
        }
        Object org = model.getValue("org");
        if (!(org instanceof DynamicObject)) {
            return;
        }
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", "dept",
                new QFilter[]{new QFilter("id", "=", RequestContext.get().getCurrUserId())});
        if (user == null || user.getLong("dept") == 0L) {
            return;
        }
        long dept = user.getLong("dept");
        if (QueryServiceHelper.exists("bos_org", new QFilter[]{new QFilter("id", "=", dept),
                new QFilter("belongcompany", "=", ((DynamicObject) org).getPkValue())})) {
            model.setValue(departmentKey, dept);
        }
    }
}
