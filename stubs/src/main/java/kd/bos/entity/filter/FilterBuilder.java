// Stand-in for the host platform (kd.bos): turns a filter condition (rows with compare codes, logic and
// brackets) into a QFilter on the entity. The compare codes are those the project's filter rows use:
// 67/105/110/800 equal, 17/111/802 in, 83/106/114/801 not equal, 34/115/803 not in, plus is (not) null;
// a row without values (or of another code) adds no condition. "and" binds before "or", brackets group.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {

    private final MainEntityType entityType;
    private final FilterCondition condition;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition, boolean buildEntryFilter) {
        this.entityType = entityType;
        this.condition = condition;
    }

    public void buildFilter(boolean onlyPhysical) {
        List<Object> tokens = new ArrayList<Object>();
        for (SimpleFilterRow row : condition.getFilterRow()) {
            QFilter f = rowFilter(row);
            if (!tokens.isEmpty()) {
                tokens.add("1".equals(row.getLogic()) ? "or" : "and");
            }
            for (char c : row.getLeftBracket().toCharArray()) {
                if (c == '(') {
                    tokens.add("(");
                }
            }
            tokens.add(f == null ? Boolean.TRUE : f);
            for (char c : row.getRightBracket().toCharArray()) {
                if (c == ')') {
                    tokens.add(")");
                }
            }
        }
        int[] pos = {0};
        Object result = tokens.isEmpty() ? Boolean.TRUE : orExpr(tokens, pos);
        qFilter = result instanceof QFilter ? (QFilter) result : null;
    }

    public QFilter getQFilter() {
        return qFilter;
    }

    // expressions: a term is a QFilter or TRUE (no condition)

    private static Object orExpr(List<Object> t, int[] pos) {
        Object left = andExpr(t, pos);
        while (pos[0] < t.size() && "or".equals(t.get(pos[0]))) {
            pos[0]++;
            Object right = andExpr(t, pos);
            left = left instanceof QFilter && right instanceof QFilter ? ((QFilter) left).or((QFilter) right)
                    : Boolean.TRUE;
        }
        return left;
    }

    private static Object andExpr(List<Object> t, int[] pos) {
        Object left = primary(t, pos);
        while (pos[0] < t.size() && "and".equals(t.get(pos[0]))) {
            pos[0]++;
            Object right = primary(t, pos);
            if (!(left instanceof QFilter)) {
                left = right;
            } else if (right instanceof QFilter) {
                left = ((QFilter) left).and((QFilter) right);
            }
        }
        return left;
    }

    private static Object primary(List<Object> t, int[] pos) {
        if (pos[0] >= t.size()) {
            return Boolean.TRUE;
        }
        Object tok = t.get(pos[0]++);
        if ("(".equals(tok)) {
            Object inner = orExpr(t, pos);
            if (pos[0] < t.size() && ")".equals(t.get(pos[0]))) {
                pos[0]++;
            }
            return inner;
        }
        return tok;
    }

    private QFilter rowFilter(SimpleFilterRow row) {
        String field = row.getFieldName();
        String code = row.getCompareType();
        if (field == null || code == null) {
            return null;
        }
        if (CompareTypeEnum.ISNULL.getId().equals(code)) {
            return QFilter.isNull(field);
        }
        if (CompareTypeEnum.ISNOTNULL.getId().equals(code)) {
            return QFilter.isNotNull(field);
        }
        List<Object> values = new ArrayList<Object>();
        for (FilterValue v : row.getValue()) {
            if (v.getValue() != null) {
                values.add(convert(field, v.getValue()));
            }
        }
        if (values.isEmpty()) {
            return null;
        }
        String cp;
        switch (code) {
            case "67":
            case "105":
            case "110":
            case "800":
                cp = values.size() > 1 ? "in" : "=";
                break;
            case "17":
            case "111":
            case "802":
                cp = "in";
                break;
            case "83":
            case "106":
            case "114":
            case "801":
                cp = values.size() > 1 ? "not in" : "!=";
                break;
            case "34":
            case "115":
            case "803":
                cp = "not in";
                break;
            default:
                return null;
        }
        Object value = cp.endsWith("in") ? values : values.get(0);
        return new QFilter(field, cp, value);
    }

    /** Ids of reference fields are compared as numbers. */
    private Object convert(String field, Object value) {
        String last = field.substring(field.lastIndexOf('.') + 1);
        IDataEntityProperty p = entityType == null ? null : entityType.findProperty(last);
        if ((p instanceof BasedataProp || "id".equals(last)) && value instanceof String) {
            try {
                return Long.valueOf(((String) value).trim());
            } catch (NumberFormatException e) {
                return value;
            }
        }
        return value;
    }
}
