// Stand-in for the host platform (kd.bos): a data set in memory: rows read once by iteration, and
// operations (filter, select, add/update fields, group, join, union, distinct, order, top) that give a
// new data set. Expressions are those of Expr.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import kd.bos.dataentity.entity.Values;

/**
 * Every operation here builds its result from the full row list and ignores the read cursor, so a
 * data set can still be filtered, grouped or joined after it has been iterated or used by another
 * operation, and stays usable afterwards. The platform's data set is used up by one read or
 * operation, and copy() is needed to use it twice.
 */
public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {

    private final RowMeta meta;
    private final List<Row> rows = new ArrayList<>();
    private int cursor;

    public DataSet(RowMeta meta, List<Object[]> values) {
        this.meta = meta;
        for (Object[] v : values) {
            rows.add(new Row(meta, v));
        }
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    List<Row> rows() {
        return rows;
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return rows.get(cursor++);
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    public boolean isEmpty() {
        return !hasNext();
    }

    @Override
    public void close() {
        cursor = rows.size();
    }

    public DataSet copy() {
        return new DataSet(meta, valuesOf(rows));
    }

    public DataSet top(int n) {
        return new DataSet(meta, valuesOf(rows.subList(0, Math.min(n, rows.size()))));
    }

    public DataSet filter(String expression) {
        return filter(expression, null);
    }

    public DataSet filter(String expression, Map<String, Object> params) {
        final Expr.Node test = Expr.parse(expression);
        final Map<String, Object> p = params;
        List<Object[]> kept = new ArrayList<>();
        for (final Row row : rows) {
            if (Expr.isTrue(test.eval(name -> p != null && p.containsKey(name) ? p.get(name) : row.lookup(name)))) {
                kept.add(row.values());
            }
        }
        return new DataSet(meta, kept);
    }

    public DataSet filter(FilterFunction function) {
        List<Object[]> kept = new ArrayList<>();
        for (Row row : rows) {
            if (function.test(row)) {
                kept.add(row.values());
            }
        }
        return new DataSet(meta, kept);
    }

    /** Each item is an expression, optionally "as alias"; several may be given in one comma list. */
    public DataSet select(String... items) {
        List<String> all = new ArrayList<>();
        for (String item : items) {
            all.addAll(splitList(item));
        }
        String[] exprs = new String[all.size()];
        String[] names = new String[all.size()];
        for (int i = 0; i < exprs.length; i++) {
            String[] parts = all.get(i).split("(?i)\\s+as\\s+");
            exprs[i] = parts[0].trim();
            names[i] = parts.length > 1 ? parts[1].trim() : parts[0].trim();
        }
        return compute(exprs, names, false);
    }

    public DataSet addField(String expression, String alias) {
        return addFields(new String[]{expression}, new String[]{alias});
    }

    public DataSet addFields(String[] expressions, String[] aliases) {
        return compute(expressions, aliases, true);
    }

    public DataSet updateField(String field, String expression) {
        String[] names = meta.getFieldNames();
        String[] exprs = names.clone();
        exprs[meta.getFieldIndex(field)] = expression;
        return compute(exprs, names, false);
    }

    public DataSet removeFields(String... fields) {
        List<String> keep = new ArrayList<>();
        for (String name : meta.getFieldNames()) {
            boolean drop = false;
            for (String f : fields) {
                drop |= f.equalsIgnoreCase(name);
            }
            if (!drop) {
                keep.add(name);
            }
        }
        String[] k = keep.toArray(new String[0]);
        return compute(k, k, false);
    }

    private DataSet compute(String[] exprs, String[] names, boolean keepExisting) {
        Expr.Node[] nodes = new Expr.Node[exprs.length];
        for (int i = 0; i < exprs.length; i++) {
            nodes[i] = Expr.parse(exprs[i]);
        }
        int base = keepExisting ? meta.getFieldCount() : 0;
        List<Object[]> out = new ArrayList<>();
        for (final Row row : rows) {
            Object[] v = new Object[base + nodes.length];
            if (keepExisting) {
                System.arraycopy(row.values(), 0, v, 0, base);
            }
            for (int i = 0; i < nodes.length; i++) {
                v[base + i] = nodes[i].eval(row::lookup);
            }
            out.add(v);
        }
        Field[] fields = new Field[base + nodes.length];
        for (int i = 0; i < base; i++) {
            fields[i] = meta.getField(i);
        }
        for (int i = 0; i < nodes.length; i++) {
            int src = meta.getFieldIndex(exprs[i], false);
            DataType type = src >= 0 ? meta.getDataType(src) : typeOfColumn(out, base + i);
            fields[base + i] = new Field(names[i], type);
        }
        return new DataSet(new RowMeta(fields), out);
    }

    static DataType typeOfColumn(List<Object[]> values, int column) {
        for (Object[] v : values) {
            if (v[column] != null) {
                return DataType.of(v[column]);
            }
        }
        return DataType.AnyType;
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(this, fields == null ? new String[0] : fields);
    }

    public GroupbyDataSet groupBy() {
        return groupBy(new String[0]);
    }

    public JoinDataSet join(DataSet right) {
        return new JoinDataSet(this, right, JoinType.INNER);
    }

    public JoinDataSet join(DataSet right, JoinType type) {
        return new JoinDataSet(this, right, type);
    }

    public JoinDataSet leftJoin(DataSet right) {
        return new JoinDataSet(this, right, JoinType.LEFT);
    }

    public DataSet union(DataSet... others) {
        List<Object[]> all = valuesOf(rows);
        for (DataSet other : others) {
            for (Row row : other.rows) {
                Object[] v = new Object[meta.getFieldCount()];
                for (int i = 0; i < v.length; i++) {
                    int j = other.meta.getFieldIndex(meta.getFieldName(i), false);
                    v[i] = j >= 0 ? row.get(j) : (i < other.meta.getFieldCount() ? row.get(i) : null);
                }
                all.add(v);
            }
        }
        return new DataSet(meta, all);
    }

    public DataSet distinct() {
        Map<List<Object>, Object[]> seen = new LinkedHashMap<>();
        for (Row row : rows) {
            List<Object> key = new ArrayList<>();
            for (Object v : row.values()) {
                key.add(Values.normalize(v));
            }
            if (!seen.containsKey(key)) {
                seen.put(key, row.values());
            }
        }
        return new DataSet(meta, new ArrayList<>(seen.values()));
    }

    /** Each item is a field name, optionally followed by asc or desc. */
    public DataSet orderBy(String[] items) {
        final List<String[]> order = new ArrayList<>();
        for (String item : items) {
            for (String one : splitList(item)) {
                String[] parts = one.trim().split("\\s+");
                order.add(new String[]{parts[0], parts.length > 1 ? parts[1].toLowerCase() : "asc"});
            }
        }
        List<Row> sorted = new ArrayList<>(rows);
        Collections.sort(sorted, new Comparator<Row>() {
            @Override
            public int compare(Row a, Row b) {
                for (String[] o : order) {
                    int c = Values.compare(a.get(o[0]), b.get(o[0]));
                    if (c != 0) {
                        return "desc".equals(o[1]) ? -c : c;
                    }
                }
                return 0;
            }
        });
        return new DataSet(meta, valuesOf(sorted));
    }

    static List<Object[]> valuesOf(List<Row> rows) {
        List<Object[]> v = new ArrayList<>();
        for (Row r : rows) {
            v.add(r.values().clone());
        }
        return v;
    }

    static List<String> splitList(String list) {
        List<String> items = new ArrayList<>();
        for (String s : list.split(",")) {
            if (!s.trim().isEmpty()) {
                items.add(s.trim());
            }
        }
        return items;
    }

    @Override
    public String toString() {
        return Arrays.toString(meta.getFieldNames()) + " " + rows;
    }
}
