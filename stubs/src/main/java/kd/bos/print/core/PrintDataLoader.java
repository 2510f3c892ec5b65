// Stand-in for the host platform (kd.bos): loads the print data of bills as the host does before printing: one
// data row per bill (header values, entries as collections of rows), then the print plug-ins registered as
// print.<entity> get afterLoadData and may change the rows.
package kd.bos.print.core;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.framework.Registration;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.PrtDataSource;
import kd.bos.print.core.data.field.CollectionField;
import kd.bos.print.core.data.field.DecimalField;
import kd.bos.print.core.data.field.LongField;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.AfterLoadDataEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PrintDataLoader {

    public static List<DataRowSet> load(String entity, Object[] pks) {
        List<DataRowSet> rows = new ArrayList<DataRowSet>();
        for (Object pk : pks) {
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(pk, entity);
            if (bill != null) {
                rows.add(toRow(bill));
            }
        }
        AfterLoadDataEvent e = new AfterLoadDataEvent(new PrtDataSource(entity), rows);
        for (AbstractPrintPlugin plugin : Registration.newInstances("print." + entity, AbstractPrintPlugin.class)) {
            plugin.afterLoadData(e);
        }
        return rows;
    }

    private static DataRowSet toRow(DynamicObject obj) {
        DataRowSet row = new DataRowSet();
        row.put("id", new LongField(toLong(obj.getPkValue())));
        for (Map.Entry<String, Object> v : obj.getValues().entrySet()) {
            String key = v.getKey();
            // a reference held as an id is printed as the referenced object (id, number, name ...)
            Object value = obj.get(key);
            if (value instanceof DynamicObjectCollection) {
                List<DataRowSet> entryRows = new ArrayList<DataRowSet>();
                for (DynamicObject entryRow : (DynamicObjectCollection) value) {
                    entryRows.add(toRow(entryRow));
                }
                row.put(key, new CollectionField(entryRows));
            } else if (value instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) value;
                row.put(key + ".id", new LongField(toLong(ref.getPkValue())));
                for (Map.Entry<String, Object> r : ref.getValues().entrySet()) {
                    if (!(r.getValue() instanceof DynamicObjectCollection) && !(r.getValue() instanceof DynamicObject)) {
                        row.put(key + "." + r.getKey(), new TextField(r.getValue() == null ? null : String.valueOf(r.getValue())));
                    }
                }
            } else if (value instanceof BigDecimal) {
                row.put(key, new DecimalField((BigDecimal) value));
            } else if (value instanceof Long || value instanceof Integer) {
                row.put(key, new LongField(((Number) value).longValue()));
            } else if (!"id".equals(key)) {
                row.put(key, new TextField(value == null ? null : String.valueOf(value)));
            }
        }
        return row;
    }

    private static Long toLong(Object pk) {
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        return pk == null ? null : Long.valueOf(String.valueOf(pk));
    }
}
