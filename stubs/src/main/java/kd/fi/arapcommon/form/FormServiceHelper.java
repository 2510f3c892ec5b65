// Stand-in for the shared AR/AP library (kd.fi.arapcommon): small form services (put back an old value, measure units allowed for a row's material, payment property change).
package kd.fi.arapcommon.form;

import java.math.BigDecimal;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FormServiceHelper {

    /** Puts the old header value back without firing change events, and shows it. */
    public static void recoverOldValue(IFormView view, String key, Object oldValue) {
        IDataModel model = view.getModel();
        model.beginInit();
        model.setValue(key, oldValue);
        model.endInit();
        view.updateView(key);
    }

    /** Puts the old row value back without firing change events, and shows it. */
    public static void recoverOldValue(IFormView view, String key, Object oldValue, int row) {
        IDataModel model = view.getModel();
        model.beginInit();
        model.setValue(key, oldValue, row);
        model.endInit();
        view.updateView(key, row);
    }

    /** Units a material may be measured in: its base unit and the units it has a conversion for (bd_measureunitconv). */
    private static Set<Object> allowedUnits(DynamicObject material) {
        Set<Object> units = new LinkedHashSet<>();
        DynamicObject baseUnit = material.getDynamicObject("baseunit");
        if (baseUnit != null) {
            units.add(baseUnit.getPkValue());
        }
        for (DynamicObject conv : QueryServiceHelper.query("bd_measureunitconv", "measureunit,desmuid",
                new QFilter[]{new QFilter("material", "=", material.getPkValue())})) {
            units.add(conv.getLong("measureunit"));
            units.add(conv.getLong("desmuid"));
        }
        return units;
    }

    /** The unit choice of a row lists only the units of the row's material. */
    public static void addMeasureUnitFilter(IDataModel model, String materialKey, String entryKey, BasedataEdit measureUnitEdit) {
        if (measureUnitEdit == null) {
            return;
        }
        measureUnitEdit.addBeforeF7SelectListener(e -> {
            int row = e.getRow() >= 0 ? e.getRow() : model.getEntryCurrentRowIndex(entryKey);
            Object material = model.getValue(materialKey, row);
            if (material instanceof DynamicObject) {
                e.addCustomQFilter(new QFilter("id", "in", allowedUnits((DynamicObject) material)));
            }
        });
    }

    /** On import every row's unit must be one of its material's units. */
    public static void checkMeasureUnitRange(IDataModel model, String entryKey, String materialKey, String unitKey) {
        int rows = model.getEntryRowCount(entryKey);
        for (int i = 0; i < rows; i++) {
            Object material = model.getValue(materialKey, i);
            Object unit = model.getValue(unitKey, i);
            if (!(material instanceof DynamicObject) || !(unit instanceof DynamicObject)) {
                continue;
            }
            Set<Object> allowed = allowedUnits((DynamicObject) material);
            Object unitId = ((DynamicObject) unit).getPkValue();
            boolean ok = false;
            for (Object a : allowed) {
                if (String.valueOf(a).equals(String.valueOf(unitId))) {
                    ok = true;
                    break;
                }
            }
            if (!ok) {
                throw new KDBizException(String.format(ResManager.loadKDString("第%s行：计量单位不是该物料的计量单位。",
                        "FormServiceHelper_0", "fi-arapcommon"), i + 1));
            }
        }
    }

    /** A payment property that is based on amount (isbasedonamt) carries no quantities: the rows' quantities are cleared. */
    public static void paypropertyChanged(IDataModel model, String entryKey, String qtyKey) {
        Object property = model.getValue("payproperty");
        if (!(property instanceof DynamicObject) || !((DynamicObject) property).getBoolean("isbasedonamt")) {
            return;
        }
        int rows = model.getEntryRowCount(entryKey);
        for (int i = 0; i < rows; i++) {
            model.setValue(qtyKey, BigDecimal.ZERO, i);
        }
    }
}
