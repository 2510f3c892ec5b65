// Stand-in for the host platform (kd.bos): a data set being grouped: the aggregates asked for, then finish().
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.Values;

public class GroupbyDataSet {

    private final DataSet source;
    private final String[] keys;
    private final List<String[]> aggregates = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] keys) {
        this.source = source;
        this.keys = keys;
    }

    public GroupbyDataSet sum(String field) {
        return sum(field, field);
    }

    public GroupbyDataSet sum(String field, String alias) {
        aggregates.add(new String[]{"sum", field, alias});
        return this;
    }

    public GroupbyDataSet min(String field) {
        return min(field, field);
    }

    public GroupbyDataSet min(String field, String alias) {
        aggregates.add(new String[]{"min", field, alias});
        return this;
    }

    public GroupbyDataSet max(String field) {
        return max(field, field);
    }

    public GroupbyDataSet max(String field, String alias) {
        aggregates.add(new String[]{"max", field, alias});
        return this;
    }

    public GroupbyDataSet count() {
        return count("count");
    }

    public GroupbyDataSet count(String alias) {
        aggregates.add(new String[]{"count", null, alias});
        return this;
    }

    public DataSet finish() {
        RowMeta meta = source.getRowMeta();
        Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
        Expr.Node[] exprs = new Expr.Node[aggregates.size()];
        for (int i = 0; i < exprs.length; i++) {
            String f = aggregates.get(i)[1];
            exprs[i] = f == null ? null : Expr.parse(f);
        }
        for (final Row row : source.rows()) {
            List<Object> key = new ArrayList<>();
            for (String k : keys) {
                key.add(Values.normalize(row.get(k)));
            }
            Object[] g = groups.get(key);
            if (g == null) {
                g = new Object[keys.length + exprs.length];
                for (int i = 0; i < keys.length; i++) {
                    g[i] = row.get(keys[i]);
                }
                groups.put(key, g);
            }
            for (int i = 0; i < exprs.length; i++) {
                String kind = aggregates.get(i)[0];
                Object acc = g[keys.length + i];
                if ("count".equals(kind)) {
                    g[keys.length + i] = acc == null ? 1L : (Long) acc + 1;
                    continue;
                }
                Object v = exprs[i].eval(row::lookup);
                if (v == null) {
                    continue;
                }
                if ("sum".equals(kind)) {
                    g[keys.length + i] = acc == null ? Values.toBigDecimal(v) : ((BigDecimal) acc).add(Values.toBigDecimal(v));
                } else if (acc == null || ("min".equals(kind) ? Values.compare(v, acc) < 0 : Values.compare(v, acc) > 0)) {
                    g[keys.length + i] = v;
                }
            }
        }
        List<Object[]> out = new ArrayList<>(groups.values());
        if (keys.length == 0 && out.isEmpty()) {
            out.add(new Object[exprs.length]);
        }
        Field[] fields = new Field[keys.length + exprs.length];
        for (int i = 0; i < keys.length; i++) {
            fields[i] = meta.getField(keys[i]);
        }
        for (int i = 0; i < exprs.length; i++) {
            String kind = aggregates.get(i)[0];
            DataType t = "count".equals(kind) ? DataType.LongType
                    : "sum".equals(kind) ? DataType.BigDecimalType : DataSet.typeOfColumn(out, keys.length + i);
            fields[keys.length + i] = new Field(aggregates.get(i)[2], t);
        }
        return new DataSet(new RowMeta(fields), out);
    }
}
