// Stand-in for the shared AR/AP library (kd.fi.arapcommon): picks payment bills for the prepayment rows (entry preentry) of a payable and tidies those rows.
package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class ArApRecOrPayBillHelper {

    public static final String CALLBACK = "recOrPayBill";

    /** Opens the list of the payment bills (billType) for multiple choice; byBill false lists their entry rows. */
    public static void showRecOrPayBillF7(String billType, IFormView view, String pluginName, QFilter filter, boolean byBill) {
        ListShowParameter lsp = new ListShowParameter();
        lsp.setBillFormId(billType);
        lsp.setFormId("bos_listf7");
        lsp.setLookUp(true);
        lsp.setMultiSelect(true);
        if (filter != null) {
            lsp.getListFilterParameter().setFilter(filter);
        }
        lsp.setCustomParam("billtype", billType);
        lsp.setCustomParam("showbybill", byBill);
        lsp.setCloseCallBack(new CloseCallBack(pluginName, CALLBACK));
        view.getPageCache().put(CALLBACK, billType);
        view.showForm(lsp);
    }

    /** Appends one prepayment row per chosen bill (or bill entry) that the entry does not hold yet. */
    public static void closeRecOrPayBillF7(IDataModel model, String entryKey, Object returnData) {
        if (!(returnData instanceof ListSelectedRowCollection)) {
            return;
        }
        ListSelectedRowCollection rows = (ListSelectedRowCollection) returnData;
        for (ListSelectedRow row : rows) {
            long billId = toLong(row.getPrimaryKeyValue());
            long entryId = toLong(row.getEntryPrimaryKeyValue());
            if (exists(model, entryKey, billId, entryId)) {
                continue;
            }
            int index = model.createNewEntryRow(entryKey);
            model.setValue("y_billtype", row.getFormID(), index);
            model.setValue("y_billid", billId, index);
            model.setValue("y_billentryid", entryId, index);
            model.setValue("y_billno", row.getBillNo(), index);
        }
    }

    private static boolean exists(IDataModel model, String entryKey, long billId, long entryId) {
        int count = model.getEntryRowCount(entryKey);
        for (int i = 0; i < count; i++) {
            long id = toLong(model.getValue("y_billid", i));
            long eid = toLong(model.getValue("y_billentryid", i));
            if (id == billId && eid == entryId) {
                return true;
            }
        }
        return false;
    }

    /** Drops prepayment rows that name no bill. */
    public static void removeEmptyPreEntry(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            DynamicObjectCollection rows = bill.getDynamicObjectCollection("preentry");
            List<DynamicObject> empty = new ArrayList<>();
            for (DynamicObject row : rows) {
                if (row.getLong("y_billid") == 0L) {
                    empty.add(row);
                }
            }
            rows.removeAll(empty);
        }
    }

    /** Orders the prepayment rows by the paying bill's date, earliest first, and renumbers seq. */
    public static void sortPreEntryByDate(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            DynamicObjectCollection rows = bill.getDynamicObjectCollection("preentry");
            if (rows.size() < 2) {
                continue;
            }
            List<DynamicObject> sorted = new ArrayList<>(rows);
            sorted.sort(Comparator.comparing((DynamicObject r) -> r.getDate("y_date"),
                    Comparator.nullsLast(Comparator.<Date>naturalOrder())));
            rows.clear();
            int seq = 1;
            for (DynamicObject row : sorted) {
                row.set("seq", seq++);
                rows.add(row);
            }
        }
    }

    static long toLong(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof DynamicObject) {
            return toLong(((DynamicObject) value).getPkValue());
        }
        String text = value.toString().trim();
        return text.isEmpty() ? 0L : Long.parseLong(text);
    }
}
