// Stand-in for the host platform (kd.bos): a query filter: "property operator value" conditions joined by
// and/or (left to right), or a condition text (QFilter.of). It is checked against a lookup of field values.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import kd.bos.algo.Expr;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.Values;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String property;
    private final String cp;
    private Object value;
    private String expression;
    private Object[] params;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
    }

    public static QFilter of(String expression, Object... params) {
        QFilter f = new QFilter(null, "expr", null);
        f.expression = expression;
        f.params = params;
        return f;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null, null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, QCP.is_notnull, null);
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            nests.add(new Object[]{"and", other});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            nests.add(new Object[]{"or", other});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Every field that this filter (with its joined filters) reads. */
    public Set<String> getProperties() {
        Set<String> props = new LinkedHashSet<>();
        if (expression != null) {
            props.addAll(Expr.vars(expression));
        } else if (property != null) {
            props.add(property);
        }
        for (Object[] n : nests) {
            props.addAll(((QFilter) n[1]).getProperties());
        }
        return props;
    }

    /** Checks the filter against the field values that the lookup gives. */
    public boolean test(Function<String, Object> fields) {
        boolean result = testSelf(fields);
        for (Object[] n : nests) {
            boolean other = ((QFilter) n[1]).test(fields);
            result = "and".equals(n[0]) ? result && other : result || other;
        }
        return result;
    }

    private boolean testSelf(Function<String, Object> fields) {
        if (expression != null) {
            return Expr.isTrue(Expr.parse(expression, params).eval(fields));
        }
        Object v = fields.apply(property);
        switch (cp) {
            case "is null":
                return isEmptyValue(v);
            case "is not null":
                return !isEmptyValue(v);
            case "in":
                return in(v);
            case "not in":
                return !in(v);
            case "like":
                return v != null && value != null && Expr.like(text(v), value.toString(), false);
            case "ilike":
                return v != null && value != null && Expr.like(text(v), value.toString(), true);
            case "ftlike":
                return v != null && value != null && text(v).toLowerCase().contains(value.toString().replace("%", "").toLowerCase());
            case "not like":
                return v == null || value == null || !Expr.like(text(v), value.toString(), false);
            default:
                break;
        }
        if (value == null) {
            return ("!=".equals(cp) || "<>".equals(cp)) ? !isEmptyValue(v) : "=".equals(cp) && isEmptyValue(v);
        }
        int c = Values.compare(orDefault(v, value), value);
        switch (cp) {
            case "=":
            case "==":
                return c == 0;
            case "!=":
            case "<>":
                return c != 0;
            case "<":
                return c < 0;
            case "<=":
                return c <= 0;
            case ">":
                return c > 0;
            case ">=":
                return c >= 0;
            default:
                throw new IllegalArgumentException("unknown compare operator " + cp);
        }
    }

    private boolean in(Object v) {
        Collection<?> items;
        if (value instanceof Collection) {
            items = (Collection<?>) value;
        } else if (value instanceof Object[]) {
            items = Arrays.asList((Object[]) value);
        } else if (value != null && value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                list.add(java.lang.reflect.Array.get(value, i));
            }
            items = list;
        } else {
            items = Arrays.asList(value);
        }
        for (Object item : items) {
            if (item != null && Values.compare(orDefault(v, item), item) == 0) {
                return true;
            }
        }
        return false;
    }

    /** A field with no value reads as the stored default of the value's kind (0, false, empty text). */
    private static Object orDefault(Object v, Object like) {
        if (v != null) {
            return v;
        }
        if (like instanceof Boolean) {
            return Boolean.FALSE;
        }
        if (like instanceof Number) {
            return BigDecimal.ZERO;
        }
        if (like instanceof Date) {
            return null;
        }
        return "";
    }

    private static boolean isEmptyValue(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v == null || (v instanceof String && ((String) v).trim().isEmpty());
    }

    private static String text(Object v) {
        return String.valueOf(Values.normalize(v));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(expression != null ? expression : property + " " + cp + " " + value);
        for (Object[] n : nests) {
            sb.append(' ').append(n[0]).append(" (").append(n[1]).append(')');
        }
        return sb.toString();
    }
}
