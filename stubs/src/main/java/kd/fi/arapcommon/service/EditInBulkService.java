// Stand-in for the shared AR/AP library (kd.fi.arapcommon): bulk editing of a bill's detail rows. The rows that
// share material, unit, prices, tax rate and discount (decimals by value) are shown as one row of the bulk edit form
// ("ap_editinbulk", rows in its "entrys" with e_key, under the form's field names, with the group's quantity and
// amounts summed; EditInBulkFormPlugin); the form's settings ("ap_editsettingsinbulk") choose the fields. The parent
// form gets back the edited rows and, per e_key, its own row indexes (srcEntryRowMap); returnParent then writes them
// into the parent's rows (subclasses recalculate the amounts).
package kd.fi.arapcommon.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

public class EditInBulkService {

    protected static final String[] KEY_FIELDS = {"material", "measureunit", "e_material", "e_measureunit", "price",
        "pricetax", "e_unitprice", "e_taxunitprice", "taxrate", "e_taxrate", "discountmode", "e_discountmode",
        "discountrate", "e_discountrate"};

    /** Fields of a bulk edit row and the payable's name of them where the business payable's differs. */
    private static final String[][] BULK_FIELDS = {{"e_material", "material"}, {"e_measureunit", "measureunit"},
        {"e_unitprice", "price"}, {"e_taxunitprice", "pricetax"}, {"e_taxrateid", "taxrateid"}, {"e_taxrate", "taxrate"},
        {"e_discountmode", "discountmode"}, {"e_discountrate", "discountrate"}};

    protected IFormView parentView;
    protected String pluginName;
    protected String entryKey;
    protected DynamicObjectCollection parentEntrys;

    public EditInBulkService(IFormView parentView, String pluginName) {
        this.parentView = parentView;
        this.pluginName = pluginName;
        DynamicObject bill = parentView.getModel().getDataEntity(true);
        this.entryKey = bill.containsProperty("detailentry") ? "detailentry" : "entry";
        this.parentEntrys = bill.getDynamicObjectCollection(entryKey);
    }

    public EditInBulkService(IFormView parentView) {
        this(parentView, null);
    }

    public void showEditSettingsInBulk() {
        FormShowParameter show = new FormShowParameter();
        show.setFormId("ap_editsettingsinbulk");
        show.getOpenStyle().setShowType(ShowType.Modal);
        show.setCustomParam("entity", parentView.getModel().getDataEntityType().getName());
        parentView.showForm(show);
    }

    /** Opens the bulk edit form with the parent's rows grouped by their key fields. */
    public void showEditInBulk() {
        Map<String, List<Integer>> rowMap = getSrcEntryRowMap();
        if (rowMap.isEmpty()) {
            parentView.showTipNotification("No rows to edit.");
            return;
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map.Entry<String, List<Integer>> e : rowMap.entrySet()) {
            DynamicObject first = parentEntrys.get(e.getValue().get(0));
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("e_key", e.getKey());
            for (String[] f : BULK_FIELDS) {
                Object v = first.get(first.containsProperty(f[0]) ? f[0] : f[1]);
                row.put(f[0], v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            }
            // the group's quantity and amounts: the sums of its rows
            for (String[] f : new String[][]{{"e_quantity", "quantity"}, {"e_amount", "e_amount"}, {"e_tax", "e_tax"},
                {"e_pricetaxtotal", "e_pricetaxtotal"}}) {
                BigDecimal sum = BigDecimal.ZERO;
                for (Integer index : e.getValue()) {
                    DynamicObject src = parentEntrys.get(index);
                    sum = sum.add(src.getBigDecimal(src.containsProperty(f[0]) ? f[0] : f[1]));
                }
                row.put(f[0], sum);
            }
            row.put("rowcount", e.getValue().size());
            rows.add(row);
        }
        DynamicObject currency = (DynamicObject) parentView.getModel().getValue("currency");
        FormShowParameter show = new FormShowParameter();
        show.setFormId("ap_editinbulk");
        show.getOpenStyle().setShowType(ShowType.Modal);
        show.setCustomParam("entrys", rows);
        show.setCustomParam("amtprecision", currency == null ? 2 : currency.getInt("amtprecision"));
        show.setCustomParam("srcEntryRowMap", rowMap);
        show.setCloseCallBack(new CloseCallBack(pluginName == null ? "" : pluginName, "editinbulk"));
        parentView.showForm(show);
    }

    /** Parent row indexes by key. */
    public Map<String, List<Integer>> getSrcEntryRowMap() {
        Map<String, List<Integer>> map = new LinkedHashMap<>();
        for (int i = 0; i < parentEntrys.size(); i++) {
            DynamicObject row = parentEntrys.get(i);
            StringBuilder key = new StringBuilder();
            for (String f : KEY_FIELDS) {
                if (row.containsProperty(f)) {
                    Object v = row.get(f);
                    // a decimal by its value, so 200 and 200.0000000000 are one group
                    key.append(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue()
                            : v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : v).append('|');
                }
            }
            List<Integer> list = map.get(key.toString());
            if (list == null) {
                list = new ArrayList<>();
                map.put(key.toString(), list);
            }
            list.add(i);
        }
        return map;
    }

    /** Writes the changed non-amount fields of the returned rows into the parent's rows of the same key. */
    public void returnParent(DynamicObjectCollection returnEntrys, Map<String, List<Integer>> srcEntryRowMap) {
        if (returnEntrys == null || srcEntryRowMap == null) {
            return;
        }
        for (DynamicObject ret : returnEntrys) {
            if (!ret.containsProperty("e_ischange") || !ret.getBoolean("e_ischange")) {
                continue;
            }
            List<Integer> rows = srcEntryRowMap.get(ret.getString("e_key"));
            if (rows == null) {
                continue;
            }
            for (Integer index : rows) {
                DynamicObject parent = parentEntrys.get(index);
                for (String f : new String[]{"e_remark", "remark", "expenseitem", "project"}) {
                    if (ret.containsProperty(f) && parent.containsProperty(f)) {
                        parent.set(f, ret.get(f));
                    }
                }
            }
        }
    }
}
