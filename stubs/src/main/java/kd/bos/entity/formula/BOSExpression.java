// Stand-in for the host platform (kd.bos): an expression text and the field names it reads.
package kd.bos.entity.formula;

import java.util.Set;

import kd.bos.algo.Expr;

public class BOSExpression {

    private final String expression;

    public BOSExpression(String expression) {
        this.expression = expression;
    }

    public String getExpression() {
        return expression;
    }

    public Set<String> getVars() {
        return Expr.vars(expression);
    }
}
