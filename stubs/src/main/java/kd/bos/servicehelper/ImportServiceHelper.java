// Stand-in for the host platform (kd.bos): imports rows (as read from an import file: field to value, a
// reference as {"number": ...} or {"id": ...}, an entry as a list of such rows) into new bills as the host
// does: the import plug-ins (registration.properties import.<entity>[.<variant>]) see each row first
// (beforeImportData); each accepted row is put into a new bill through the bill's form model with the
// form's plug-ins (form.<entity>) and the import helpers (importhelper.<entity>) getting the form import
// events (initImportData, beforeImportData, afterImportData); the bills are then saved with the entity's
// save operation. Rejected rows are reported in the result as errors. An override import (importtype "override")
// puts each row into the one stored bill whose key fields hold the row's values instead (entry rows with the id of a
// stored row change that row); the plug-ins get the key fields as the host gives them (KeyFields ",billno,...").
// A plug-in that imports the file as one batch gets all rows at once first (and then no single row).
package kd.bos.servicehelper;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.Values;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.framework.Registration;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public final class ImportServiceHelper {

    private ImportServiceHelper() {
    }

    public static OperationResult importData(String entity, String variant, List<Map<String, Object>> rows) {
        return importData(entity, variant, rows, "new", Collections.<String>emptyList());
    }

    /** importType "new" or "override"; keyFields: the fields that find the stored bill of a row in an override import. */
    public static OperationResult importData(String entity, String variant, List<Map<String, Object>> rows,
            String importType, List<String> keyFields) {
        Map<String, Object> option = new HashMap<>();
        option.put("importtype", importType);
        if (!keyFields.isEmpty()) {
            option.put("KeyFields", "," + String.join(",", keyFields));
        }
        if (variant != null) {
            option.put("importvariant", variant);
        }
        List<Object> importPlugins = new ArrayList<>();
        for (String className : Registration.getClasses(variant == null ? "import." + entity : "import." + entity + "." + variant)) {
            importPlugins.add(Registration.newInstance(className));
        }
        List<Map<String, Object>> jsonRows = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            jsonRows.add(new JSONObject(row));
        }
        // a plug-in that imports the file as one batch takes all rows at once (and then no single row)
        List<ImportLogger.ImportLog> batchLogs = new ArrayList<>();
        List<Object> rowPlugins = new ArrayList<>();
        for (Object plugin : importPlugins) {
            List<ImportLogger.ImportLog> logs = plugin instanceof IImportPlugin
                    ? ((IImportPlugin) plugin).beforeImportData(jsonRows, option) : null;
            if (logs == null) {
                rowPlugins.add(plugin);
            } else {
                batchLogs.addAll(logs);
            }
        }
        ValidateResult rejected = new ValidateResult();
        List<DynamicObject> bills = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            JSONObject row = (JSONObject) jsonRows.get(i);
            List<ImportLogger.ImportLog> logs = new ArrayList<>();
            for (ImportLogger.ImportLog log : batchLogs) {
                if (log.getRowIndex() != null && log.getRowIndex() == i) {
                    logs.add(log);
                }
            }
            boolean accepted = true;
            try {
                for (Object plugin : rowPlugins) {
                    if (plugin instanceof IImportPlugin) {
                        accepted &= ((IImportPlugin) plugin).beforeImportData(row, option, logs);
                    }
                }
                if (accepted && logs.isEmpty()) {
                    DynamicObject stored = "override".equals(importType) ? stored(entity, row, keyFields) : null;
                    DynamicObject bill = build(entity, row, option, stored);
                    if (bill == null) {
                        logs.add(new ImportLogger.ImportLog(i, "the import was cancelled for this row"));
                    } else {
                        bills.add(bill);
                    }
                }
            } catch (RuntimeException e) {
                logs.add(new ImportLogger.ImportLog(i, e.getMessage()));
            }
            if (!accepted && logs.isEmpty()) {
                logs.add(new ImportLogger.ImportLog(i, "the row was refused"));
            }
            for (ImportLogger.ImportLog log : logs) {
                rejected.addErrorInfo(new OperateErrorInfo(null, "row " + (i + 1) + ": " + log.getMessage(), ErrorLevel.Error));
            }
        }
        OperationResult result = bills.isEmpty() ? new OperationResult()
                : OperationServiceHelper.executeOperate("save", entity, bills.toArray(new DynamicObject[0]), OperateOption.create());
        if (!rejected.getAllErrorInfo().isEmpty()) {
            result.getValidateResult().addValidateError(rejected);
            result.setSuccess(false);
        }
        if (bills.isEmpty() && rows.isEmpty()) {
            result.setMessage("no rows to import");
        }
        return result;
    }

    /** The one stored bill whose key fields hold the row's values (a reference by {"id"} or {"number"}). */
    private static DynamicObject stored(String entity, Map<String, Object> row, List<String> keyFields) {
        List<QFilter> filters = new ArrayList<>();
        for (String key : keyFields) {
            Object value = row.get(key);
            if (value instanceof Map) {
                Map<?, ?> ref = (Map<?, ?>) value;
                filters.add(ref.get("id") != null ? new QFilter(key, "=", MemoryStore.key(ref.get("id")))
                        : new QFilter(key + ".number", "=", ref.get("number")));
            } else {
                filters.add(new QFilter(key, "=", "id".equals(key) ? MemoryStore.key(value) : value));
            }
        }
        DynamicObjectCollection found = QueryServiceHelper.query(entity, "id", filters.toArray(new QFilter[0]));
        if (keyFields.isEmpty() || found.size() != 1) {
            throw new IllegalArgumentException("no single stored " + entity + " with the row's " + keyFields);
        }
        return BusinessDataServiceHelper.loadSingle(found.get(0).get("id"), entity);
    }

    /** Puts one row into a new bill (or the stored one) through the form model; null when a plug-in cancels it. */
    private static DynamicObject build(String entity, JSONObject row, Map<String, Object> option, DynamicObject stored) {
        BillModel model = new BillModel(entity);
        if (stored == null) {
            model.createNewData();
        } else {
            model.createNewData(stored);
        }
        model.setFromImport(true);
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(entity);
        parameter.setPkId(stored == null ? null : stored.getPkValue());
        parameter.setStatus(stored == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        BillView view = new BillView(parameter, model);
        for (String className : Registration.getClasses("form." + entity)) {
            view.addPlugin((AbstractFormPlugin) Registration.newInstance(className));
        }
        List<Object> helpers = new ArrayList<>();
        for (String className : Registration.getClasses("importhelper." + entity)) {
            helpers.add(newHelper(className, model, view.getPageCache()));
        }

        normalizeBooleans(model, row);
        InitImportDataEventArgs init = new InitImportDataEventArgs(view, row, option);
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            plugin.initImportData(init);
        }
        call(helpers, "initImportData", init);
        BeforeImportDataEventArgs before = new BeforeImportDataEventArgs(view, init.getSourceData(), option);
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            plugin.beforeImportData(before);
        }
        call(helpers, "beforeImportData", before);
        if (init.isCancel() || before.isCancel()) {
            return null;
        }
        Map<String, Object> source = before.getSourceData();
        model.beginInit();
        try {
            // fields whose referenced entity a type field names (ItemClassProp) come after that type field
            List<Map.Entry<String, Object>> fields = new ArrayList<>(source.entrySet());
            fields.sort(java.util.Comparator.comparing(e -> model.getProperty(e.getKey()) instanceof ItemClassProp));
            for (Map.Entry<String, Object> e : fields) {
                if (e.getValue() instanceof List && model.getDataEntityType().isEntry(e.getKey())) {
                    for (Object item : (List<?>) e.getValue()) {
                        if (item instanceof Map) {
                            int index = stored == null ? -1 : rowIndex(model, e.getKey(), ((Map<?, ?>) item).get("id"));
                            index = index < 0 ? model.createNewEntryRow(e.getKey()) : index;
                            for (Map.Entry<?, ?> f : ((Map<?, ?>) item).entrySet()) {
                                // a row's id only finds the stored row; it is no field to set (the header's id is)
                                if (!"id".equals(f.getKey())) {
                                    set(model, String.valueOf(f.getKey()), f.getValue(), index);
                                }
                            }
                        }
                    }
                } else {
                    set(model, e.getKey(), e.getValue(), -1);
                }
            }
        } finally {
            model.endInit();
        }
        ImportDataEventArgs after = new ImportDataEventArgs(view, source, option);
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            plugin.afterImportData(after);
        }
        for (Object helper : helpers) {
            Method twoArgs = find(helper, "afterImportData", 2);
            if (twoArgs != null) {
                invoke(helper, twoArgs, after, model);
            } else {
                call(java.util.Collections.singletonList(helper), "afterImportData", after);
            }
        }
        if (after.isCancel()) {
            return null;
        }
        return model.getDataEntity(true);
    }

    /** The index of the entry row with that id, or -1. */
    private static int rowIndex(IDataModel model, String entry, Object id) {
        DynamicObjectCollection rows = model.getEntryEntity(entry);
        for (int i = 0; id != null && i < rows.size(); i++) {
            if (MemoryStore.key(id).equals(MemoryStore.key(rows.get(i).getPkValue()))) {
                return i;
            }
        }
        return -1;
    }

    private static void set(IDataModel model, String field, Object value, int row) {
        IDataEntityProperty p = model.getProperty(field);
        if (p == null) {
            return;
        }
        boolean ref = p instanceof BasedataProp || p instanceof ItemClassProp;
        if (ref && value instanceof Map) {
            Map<?, ?> refValue = (Map<?, ?>) value;
            if (refValue.get("id") != null) {
                model.setItemValueByID(field, refValue.get("id"), row);
            } else if (refValue.get("number") != null) {
                model.setItemValueByNumber(field, String.valueOf(refValue.get("number")), row);
            }
            return;
        }
        Object converted = convert(p.getPropertyType(), value);
        if (row >= 0) {
            model.setValue(field, converted, row);
        } else {
            model.setValue(field, converted);
        }
    }

    private static Object convert(Class<?> type, Object value) {
        if (value == null || type == null || type.isInstance(value)) {
            return value;
        }
        String text = String.valueOf(value);
        if (type == BigDecimal.class) {
            return new BigDecimal(text);
        } else if (type == Long.class || type == long.class) {
            return Long.valueOf(text);
        } else if (type == Integer.class || type == int.class) {
            return Integer.valueOf(text);
        } else if (type == Boolean.class || type == boolean.class) {
            return "1".equals(text.trim()) || Boolean.valueOf(text.trim());
        } else if (type == Date.class) {
            return Values.toDate(text);
        } else if (type == String.class) {
            return text;
        }
        return value;
    }

    /** A check box given as text in the row or an entry row ("1", "true", "0", ...) is read as a Boolean before the form sees it. */
    @SuppressWarnings("unchecked")
    private static void normalizeBooleans(IDataModel model, Map<String, Object> row) {
        for (Map.Entry<String, Object> e : row.entrySet()) {
            IDataEntityProperty p = model.getProperty(e.getKey());
            for (Object item : e.getValue() instanceof List ? (List<?>) e.getValue() : Collections.emptyList()) {
                if (item instanceof Map) {
                    normalizeBooleans(model, (Map<String, Object>) item);
                }
            }
            if (p != null && e.getValue() instanceof String
                    && (p.getPropertyType() == Boolean.class || p.getPropertyType() == boolean.class)) {
                e.setValue(convert(Boolean.class, e.getValue()));
            }
        }
    }

    private static Object newHelper(String className, IDataModel model, IPageCache pageCache) {
        try {
            Constructor<?> constructor = Class.forName(className).getConstructor(IDataModel.class, IPageCache.class);
            return constructor.newInstance(model, pageCache);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create import helper " + className, e);
        }
    }

    private static void call(List<Object> helpers, String name, Object event) {
        for (Object helper : helpers) {
            Method method = find(helper, name, 1);
            if (method != null) {
                invoke(helper, method, event);
            }
        }
    }

    private static Method find(Object target, String name, int argCount) {
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == argCount) {
                return method;
            }
        }
        return null;
    }

    private static void invoke(Object target, Method method, Object... args) {
        try {
            method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
