// Stand-in for the host platform (kd.bos): a join being built: on(...) pairs of equal fields, select(...)
// the fields kept from each side ("x as y" renames), then finish().
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.Values;

public class JoinDataSet {

    private final DataSet left;
    private final DataSet right;
    private final JoinType type;
    private final List<String[]> on = new ArrayList<>();
    private String[] leftFields;
    private String[] rightFields;

    JoinDataSet(DataSet left, DataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        on.add(new String[]{leftField, rightField});
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    public JoinDataSet select(String[] leftFields) {
        return select(leftFields, new String[0]);
    }

    public DataSet finish() {
        String[] lf = leftFields == null ? left.getRowMeta().getFieldNames() : leftFields;
        String[] rf = rightFields == null ? right.getRowMeta().getFieldNames() : rightFields;
        String[][] l = split(lf);
        String[][] r = split(rf);
        List<Object[]> out = new ArrayList<>();
        boolean[] rightUsed = new boolean[right.rows().size()];
        for (Row a : left.rows()) {
            boolean matched = false;
            for (int j = 0; j < right.rows().size(); j++) {
                Row b = right.rows().get(j);
                if (matches(a, b)) {
                    matched = true;
                    rightUsed[j] = true;
                    out.add(combine(a, b, l, r));
                }
            }
            if (!matched && (type == JoinType.LEFT || type == JoinType.FULL)) {
                out.add(combine(a, null, l, r));
            }
        }
        if (type == JoinType.RIGHT || type == JoinType.FULL) {
            for (int j = 0; j < rightUsed.length; j++) {
                if (!rightUsed[j]) {
                    out.add(combine(null, right.rows().get(j), l, r));
                }
            }
        }
        Field[] fields = new Field[l.length + r.length];
        for (int i = 0; i < l.length; i++) {
            fields[i] = new Field(l[i][1], left.getRowMeta().getField(l[i][0]).getDataType());
        }
        for (int i = 0; i < r.length; i++) {
            fields[l.length + i] = new Field(r[i][1], right.getRowMeta().getField(r[i][0]).getDataType());
        }
        return new DataSet(new RowMeta(fields), out);
    }

    private boolean matches(Row a, Row b) {
        for (String[] pair : on) {
            Object x = a.get(pair[0]);
            Object y = b.get(pair[1]);
            if (x == null || y == null || Values.compare(x, y) != 0) {
                return false;
            }
        }
        return true;
    }

    private static Object[] combine(Row a, Row b, String[][] l, String[][] r) {
        Object[] v = new Object[l.length + r.length];
        for (int i = 0; i < l.length; i++) {
            v[i] = a == null ? null : a.get(l[i][0]);
        }
        for (int i = 0; i < r.length; i++) {
            v[l.length + i] = b == null ? null : b.get(r[i][0]);
        }
        return v;
    }

    private static String[][] split(String[] items) {
        String[][] out = new String[items.length][];
        for (int i = 0; i < items.length; i++) {
            String[] parts = items[i].trim().split("(?i)\\s+as\\s+");
            out[i] = new String[]{parts[0].trim(), parts.length > 1 ? parts[1].trim() : parts[0].trim()};
        }
        return out;
    }
}
