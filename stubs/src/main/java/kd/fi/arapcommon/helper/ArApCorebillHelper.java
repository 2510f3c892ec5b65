// Stand-in for the shared AR/AP library (kd.fi.arapcommon): picks the core bill (e.g. the purchase order) of a detail row.
package kd.fi.arapcommon.helper;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;

public class ArApCorebillHelper {

    public static final String CALLBACK = "coreBill";

    /** Opens the list of the core bill type for one choice; without a type only a hint is shown. */
    public static void showCoreBillF7(String coreBillType, IFormView view, String pluginName) {
        if (coreBillType == null || coreBillType.trim().isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("请先选择核心单据类型。", "ArApCorebillHelper_0", "fi-arapcommon"));
            return;
        }
        ListShowParameter lsp = new ListShowParameter();
        lsp.setBillFormId(coreBillType);
        lsp.setFormId("bos_listf7");
        lsp.setLookUp(true);
        lsp.setMultiSelect(false);
        lsp.setCloseCallBack(new CloseCallBack(pluginName, CALLBACK));
        view.showForm(lsp);
    }

    /** Writes the chosen core bill into the focused row of the entry. */
    public static void closeCoreBillF7(IDataModel model, String entryKey, Object returnData) {
        if (!(returnData instanceof ListSelectedRowCollection) || ((ListSelectedRowCollection) returnData).isEmpty()) {
            return;
        }
        ListSelectedRow row = ((ListSelectedRowCollection) returnData).get(0);
        int index = model.getEntryCurrentRowIndex(entryKey);
        if (index < 0) {
            return;
        }
        boolean prefixed = model.getEntryRowEntity(entryKey, index).getDataEntityType().getProperties().get("e_corebillno") != null;
        String prefix = prefixed ? "e_" : "";
        model.setValue(prefix + "corebillid", ArApRecOrPayBillHelper.toLong(row.getPrimaryKeyValue()), index);
        model.setValue(prefix + "corebillno", row.getBillNo(), index);
        if (row.getEntryPrimaryKeyValue() != null) {
            model.setValue(prefix + "corebillentryid", ArApRecOrPayBillHelper.toLong(row.getEntryPrimaryKeyValue()), index);
        }
    }
}
