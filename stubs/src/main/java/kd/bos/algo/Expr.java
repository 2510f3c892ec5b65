// Stand-in for the host platform (kd.bos): the small expression language of data set filters, computed
// fields and QFilter.of: field names (with dots), numbers, 'text', ? parameters, + - * /, comparisons
// (= == != <> < <= > >=), is [not] null, [not] in (...), [not] like, and/or/not, parentheses and the
// functions abs, round, ifnull/coalesce. Arithmetic on a null gives null; a comparison with null is false.
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.entity.Values;

public final class Expr {

    /** A parsed expression, computed against a lookup of field values. */
    public interface Node {
        Object eval(Function<String, Object> fields);
    }

    private final List<String> tokens = new ArrayList<>();
    private final Object[] params;
    private final Set<String> vars = new LinkedHashSet<>();
    private int pos;
    private int nextParam;

    private Expr(String text, Object[] params) {
        this.params = params == null ? new Object[0] : params;
        tokenize(text);
    }

    public static Node parse(String text, Object... params) {
        Expr p = new Expr(text, params);
        Node n = p.or();
        if (p.pos < p.tokens.size()) {
            throw new IllegalArgumentException("cannot read expression: " + text);
        }
        return n;
    }

    /** The field names that an expression reads. */
    public static Set<String> vars(String text) {
        Expr p = new Expr(text, null);
        p.or();
        return p.vars;
    }

    public static boolean isTrue(Object v) {
        return v instanceof Boolean ? (Boolean) v : v != null && Values.toBoolean(v);
    }

    private void tokenize(String s) {
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'' || c == '"') {
                int j = s.indexOf(c, i + 1);
                tokens.add(s.substring(i, j + 1));
                i = j + 1;
            } else if (Character.isLetterOrDigit(c) || c == '_' || c == '.') {
                int j = i;
                while (j < s.length() && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_' || s.charAt(j) == '.')) {
                    j++;
                }
                tokens.add(s.substring(i, j));
                i = j;
            } else if (i + 1 < s.length() && Arrays.asList("==", "!=", "<>", "<=", ">=").contains(s.substring(i, i + 2))) {
                tokens.add(s.substring(i, i + 2));
                i += 2;
            } else {
                tokens.add(String.valueOf(c));
                i++;
            }
        }
    }

    private String peek() {
        return pos < tokens.size() ? tokens.get(pos) : "";
    }

    private boolean accept(String t) {
        if (peek().equalsIgnoreCase(t)) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(String t) {
        if (!accept(t)) {
            throw new IllegalArgumentException("expected " + t + " at " + peek());
        }
    }

    private Node or() {
        Node left = and();
        while (accept("or") || accept("||")) {
            final Node l = left;
            final Node r = and();
            left = f -> isTrue(l.eval(f)) || isTrue(r.eval(f));
        }
        return left;
    }

    private Node and() {
        Node left = not();
        while (accept("and") || accept("&&")) {
            final Node l = left;
            final Node r = not();
            left = f -> isTrue(l.eval(f)) && isTrue(r.eval(f));
        }
        return left;
    }

    private Node not() {
        if (accept("not") || accept("!")) {
            final Node n = not();
            return f -> !isTrue(n.eval(f));
        }
        return compare();
    }

    private Node compare() {
        final Node left = add();
        final String op = peek().toLowerCase();
        if (Arrays.asList("=", "==", "!=", "<>", "<", "<=", ">", ">=").contains(op)) {
            pos++;
            final Node right = add();
            return f -> {
                Object a = left.eval(f);
                Object b = right.eval(f);
                if (a == null || b == null) {
                    return false;
                }
                int c = Values.compare(a, b);
                switch (op) {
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
                    default:
                        return c >= 0;
                }
            };
        }
        if (accept("is")) {
            final boolean negate = accept("not");
            expect("null");
            return f -> (left.eval(f) == null) != negate;
        }
        boolean negate = false;
        if (peek().equalsIgnoreCase("not")) {
            pos++;
            negate = true;
        }
        final boolean neg = negate;
        if (accept("in")) {
            expect("(");
            final List<Node> items = new ArrayList<>();
            do {
                items.add(add());
            } while (accept(","));
            expect(")");
            return f -> {
                Object a = left.eval(f);
                boolean found = false;
                for (Node item : items) {
                    Object b = item.eval(f);
                    for (Object x : b instanceof Collection ? (Collection<?>) b : Arrays.asList(b)) {
                        found |= a != null && x != null && Values.compare(a, x) == 0;
                    }
                }
                return found != neg;
            };
        }
        if (accept("like")) {
            final Node pattern = add();
            return f -> {
                Object a = left.eval(f);
                Object p = pattern.eval(f);
                return a != null && p != null && like(a.toString(), p.toString(), false) != neg;
            };
        }
        if (negate) {
            throw new IllegalArgumentException("expected in or like after not");
        }
        return left;
    }

    /** SQL like: % any text, _ one character. */
    public static boolean like(String text, String pattern, boolean ignoreCase) {
        StringBuilder re = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '%') {
                re.append(".*");
            } else if (c == '_') {
                re.append('.');
            } else {
                re.append(java.util.regex.Pattern.quote(String.valueOf(c)));
            }
        }
        int flags = java.util.regex.Pattern.DOTALL | (ignoreCase ? java.util.regex.Pattern.CASE_INSENSITIVE : 0);
        return java.util.regex.Pattern.compile(re.toString(), flags).matcher(text).matches();
    }

    private Node add() {
        Node left = mul();
        while (peek().equals("+") || peek().equals("-")) {
            final boolean plus = tokens.get(pos++).equals("+");
            final Node l = left;
            final Node r = mul();
            left = f -> {
                Object a = l.eval(f);
                Object b = r.eval(f);
                if (a == null || b == null) {
                    return null;
                }
                if (plus && (a instanceof String || b instanceof String)) {
                    return a.toString() + b;
                }
                return plus ? Values.toBigDecimal(a).add(Values.toBigDecimal(b))
                        : Values.toBigDecimal(a).subtract(Values.toBigDecimal(b));
            };
        }
        return left;
    }

    private Node mul() {
        Node left = unary();
        while (peek().equals("*") || peek().equals("/") || peek().equals("%")) {
            final String op = tokens.get(pos++);
            final Node l = left;
            final Node r = unary();
            left = f -> {
                Object a = l.eval(f);
                Object b = r.eval(f);
                if (a == null || b == null) {
                    return null;
                }
                BigDecimal x = Values.toBigDecimal(a);
                BigDecimal y = Values.toBigDecimal(b);
                if (op.equals("*")) {
                    return x.multiply(y);
                }
                if (y.signum() == 0) {
                    return null;
                }
                return op.equals("/") ? x.divide(y, 10, RoundingMode.HALF_UP) : x.remainder(y);
            };
        }
        return left;
    }

    private Node unary() {
        if (accept("-")) {
            final Node n = unary();
            return f -> {
                Object v = n.eval(f);
                return v == null ? null : Values.toBigDecimal(v).negate();
            };
        }
        return primary();
    }

    private Node primary() {
        final String t = peek();
        pos++;
        if (t.equals("(")) {
            Node n = or();
            expect(")");
            return n;
        }
        if (t.equals("?")) {
            final Object v = params[nextParam++];
            return f -> v;
        }
        if (t.startsWith("'") || t.startsWith("\"")) {
            final String s = t.substring(1, t.length() - 1);
            return f -> s;
        }
        if (!t.isEmpty() && (Character.isDigit(t.charAt(0)))) {
            final BigDecimal d = new BigDecimal(t);
            return f -> d;
        }
        if (t.equalsIgnoreCase("null")) {
            return f -> null;
        }
        if (t.equalsIgnoreCase("true") || t.equalsIgnoreCase("false")) {
            final Boolean b = Boolean.valueOf(t.toLowerCase());
            return f -> b;
        }
        if (peek().equals("(")) {
            pos++;
            final List<Node> args = new ArrayList<>();
            if (!accept(")")) {
                do {
                    args.add(or());
                } while (accept(","));
                expect(")");
            }
            return function(t.toLowerCase(), args);
        }
        if (t.isEmpty()) {
            throw new IllegalArgumentException("expression ends too early");
        }
        vars.add(t);
        return f -> f.apply(t);
    }

    private static Node function(String name, final List<Node> args) {
        switch (name) {
            case "abs":
                return f -> {
                    Object v = args.get(0).eval(f);
                    return v == null ? null : Values.toBigDecimal(v).abs();
                };
            case "round":
                return f -> {
                    Object v = args.get(0).eval(f);
                    int scale = args.size() > 1 ? (int) Values.toLong(args.get(1).eval(f)) : 0;
                    return v == null ? null : Values.toBigDecimal(v).setScale(scale, RoundingMode.HALF_UP);
                };
            case "ifnull":
            case "coalesce":
            case "nvl":
                return f -> {
                    for (Node a : args) {
                        Object v = a.eval(f);
                        if (v != null) {
                            return v;
                        }
                    }
                    return null;
                };
            default:
                throw new IllegalArgumentException("unknown function " + name);
        }
    }
}
