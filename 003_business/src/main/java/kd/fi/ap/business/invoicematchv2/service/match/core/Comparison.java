/*
 * Lists the six comparison operators a match rule can use, each holding its symbol string.
 */
package kd.fi.ap.business.invoicematchv2.service.match.core;

/**
 * 比较运算符
 */
public enum Comparison {

    /**
     * 相等
     */
    EQUAL("="),

    /**
     * 不等
     */
    NOT_EQUAL("!="),

    /**
     * 大于等于
     */
    LARGE_EQUAL(">="),

    /**
     * 大于
     */
    LARGE(">"),

    /**
     * 小于等于
     */
    LESS_EQUAL("<="),

    /**
     * 小于
     */
    LESS("<");

    private final String value;

    Comparison(String value) {
        this.value = value;
    }

    /**
     * Rules store this symbol, and the executor tests them against it with equals.
     */
    public String VALUE() {
        return value;
    }

}
