// Stand-in for the shared AR/AP library (kd.fi.arapcommon): WBS elements of detail rows (bd_wbs: number, project) kept consistent with the row's project.
package kd.fi.arapcommon.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ArApWBSHelper {

    /** The WBS choice of a row lists only the elements of the row's project (when it has one). */
    public static void filterF7WBS(BasedataEdit wbsEdit, IDataModel model, String entryKey, String projectField) {
        if (wbsEdit == null) {
            return;
        }
        wbsEdit.addBeforeF7SelectListener(e -> {
            int row = e.getRow() >= 0 ? e.getRow() : model.getEntryCurrentRowIndex(entryKey);
            Object project = model.getValue(projectField, row);
            if (project instanceof DynamicObject) {
                e.addCustomQFilter(new QFilter("project", "=", ((DynamicObject) project).getPkValue()));
            }
        });
    }

    /** Clears the WBS of rows whose WBS does not belong to the row's project. */
    public static void handleWBSCanUse(IDataModel model, String entryKey) {
        int rows = model.getEntryRowCount(entryKey);
        for (int i = 0; i < rows; i++) {
            Object wbs = model.getValue("wbs", i);
            if (!(wbs instanceof DynamicObject)) {
                continue;
            }
            Object project = model.getValue("project", i);
            DynamicObject wbsProject = ((DynamicObject) wbs).getDynamicObject("project");
            if (project instanceof DynamicObject && wbsProject != null
                    && !String.valueOf(wbsProject.getPkValue()).equals(String.valueOf(((DynamicObject) project).getPkValue()))) {
                model.setValue("wbs", null, i);
            }
        }
    }

    /** A chosen WBS sets the row's project to the WBS's project. */
    public static void changeProjectByWBS(Object newWbs, int row, IDataModel model, String projectField) {
        if (!(newWbs instanceof DynamicObject)) {
            return;
        }
        DynamicObject project = ((DynamicObject) newWbs).getDynamicObject("project");
        if (project != null) {
            model.setValue(projectField, project.getPkValue(), row);
        }
    }

    public static void clearWBS(int row, IDataModel model, String wbsField) {
        model.setValue(wbsField, null, row);
    }

    /** On import: a WBS given with a project must belong to it; returns the message, or null when fine. */
    @SuppressWarnings("rawtypes")
    public static String verifyImportWBS(Map entry) {
        String wbsNumber = number(entry.get("wbs"));
        if (wbsNumber == null) {
            return null;
        }
        DynamicObject wbs = QueryServiceHelper.queryOne("bd_wbs", "id,project.number", new QFilter[]{new QFilter("number", "=", wbsNumber)});
        if (wbs == null) {
            return String.format(ResManager.loadKDString("WBS“%s”不存在。", "ArApWBSHelper_0", "fi-arapcommon"), wbsNumber);
        }
        String projectNumber = number(entry.get("project"));
        if (projectNumber != null && !projectNumber.equals(wbs.getString("project.number"))) {
            return String.format(ResManager.loadKDString("WBS“%1$s”不属于项目“%2$s”。", "ArApWBSHelper_1", "fi-arapcommon"), wbsNumber, projectNumber);
        }
        return null;
    }

    @SuppressWarnings("rawtypes")
    private static String number(Object value) {
        if (value instanceof Map) {
            Object n = ((Map) value).get("number");
            return n == null ? null : n.toString();
        }
        return value == null || value.toString().isEmpty() ? null : value.toString();
    }
}
