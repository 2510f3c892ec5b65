// Stand-in for the host platform (kd.bos): one row of a data set; getters give null for a null value.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.Values;

public class Row {

    private final RowMeta meta;
    private final Object[] values;

    public Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    Object[] values() {
        return values;
    }

    public Object get(int index) {
        return values[index];
    }

    public Object get(String field) {
        return values[meta.getFieldIndex(field)];
    }

    /** The value of a field, or null when the row has no such field (for expressions). */
    Object lookup(String field) {
        int i = meta.getFieldIndex(field, false);
        return i < 0 ? null : values[i];
    }

    public String getString(String field) {
        Object v = get(field);
        return v == null ? null : v.toString();
    }

    public Long getLong(String field) {
        Object v = get(field);
        return v == null ? null : Values.toLong(v);
    }

    public Integer getInteger(String field) {
        Object v = get(field);
        return v == null ? null : (int) Values.toLong(v);
    }

    public BigDecimal getBigDecimal(String field) {
        Object v = get(field);
        return v == null ? null : Values.toBigDecimal(v);
    }

    public Boolean getBoolean(String field) {
        Object v = get(field);
        return v == null ? null : Values.toBoolean(v);
    }

    public Date getDate(String field) {
        return Values.toDate(get(field));
    }

    public String getString(int index) {
        Object v = values[index];
        return v == null ? null : v.toString();
    }

    public Long getLong(int index) {
        Object v = values[index];
        return v == null ? null : Values.toLong(v);
    }

    public BigDecimal getBigDecimal(int index) {
        Object v = values[index];
        return v == null ? null : Values.toBigDecimal(v);
    }

    @Override
    public String toString() {
        return java.util.Arrays.toString(values);
    }
}
