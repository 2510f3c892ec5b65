// Stand-in for the host platform (kd.bos): a condition set up in the expression editor (kept as JSON):
// the expression, its readable text and the filter it stands for.
package kd.bos.entity.botp;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;

public class CRCondition {

    private static final Pattern NAME = Pattern.compile("(?<![\\w'.])([A-Za-z_]\\w*(?:\\.[A-Za-z_]\\w*)*)(?![\\w(])");

    private String expression;
    private String exprDesc;
    private FilterCondition filterCondition;

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String getExprDesc() {
        return exprDesc;
    }

    public void setExprDesc(String exprDesc) {
        this.exprDesc = exprDesc;
    }

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
    }

    /**
     * Checks the expression against the entity: quotes and brackets must be balanced and every field
     * named outside quotes must be a property of the entity (or of one of its entries). Findings go to
     * the result.
     */
    public void check(MainEntityType entityType, Object variables, CheckResult result) {
        if (expression == null || expression.trim().isEmpty()) {
            return;
        }
        int depth = 0;
        boolean quoted = false;
        StringBuilder unquoted = new StringBuilder();
        for (char c : expression.toCharArray()) {
            if (c == '\'') {
                quoted = !quoted;
                unquoted.append(' ');
                continue;
            }
            if (quoted) {
                continue;
            }
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
                if (depth < 0) {
                    break;
                }
            }
            unquoted.append(c);
        }
        if (quoted || depth != 0) {
            result.addMessage("expression is not well formed: " + expression);
            return;
        }
        if (entityType == null) {
            return;
        }
        Matcher m = NAME.matcher(unquoted);
        while (m.find()) {
            String name = m.group(1);
            String lower = name.toLowerCase();
            if ("and".equals(lower) || "or".equals(lower) || "not".equals(lower) || "null".equals(lower)
                    || "is".equals(lower) || "in".equals(lower) || "like".equals(lower) || "true".equals(lower)
                    || "false".equals(lower)) {
                continue;
            }
            String field = name.substring(name.lastIndexOf('.') + 1);
            String owner = name.indexOf('.') < 0 ? null : name.substring(0, name.indexOf('.'));
            if (!hasField(entityType, owner, field)) {
                result.addMessage("field " + name + " is not on " + entityType.getName());
            }
        }
    }

    private static boolean hasField(MainEntityType entityType, String owner, String field) {
        if (owner != null) {
            if (entityType.isEntry(owner)) {
                return entityType.entryType(owner).getProperties().get(field) != null;
            }
            // a reference field followed by a field of the referenced entity
            return entityType.getProperties().get(owner) != null;
        }
        if (entityType.getProperties().get(field) != null) {
            return true;
        }
        for (IDataEntityProperty property : entityType.getProperties()) {
            if (entityType.isEntry(property.getName())
                    && entityType.entryType(property.getName()).getProperties().get(field) != null) {
                return true;
            }
        }
        return false;
    }
}
