/*
 * Describes one field pairing: a main field key, the asst field key it is compared with, a
 * comparison symbol, and whether empty values may match.
 */
package kd.fi.ap.business.invoicematchv2.service.match.core;

/**
 * 匹配规则
 */
public class MatchRule {

    /**
     * 主表匹配字段
     */
    private String mainFieldKey;

    /**
     * 关联表匹配字段
     */
    private String asstFieldKey;

    /**
     * 比较方式
     */
    private String comparison;

    /**
     * 是否允许空值匹配空值
     */
    private boolean nullMatch = true;

    public MatchRule() {

    }

    /**
     * Leaves nullMatch at its default of true, under which a null on either side, or zero or empty
     * values on both sides, compare as equal.
     */
    public MatchRule(String mainFieldKey, String asstFieldKey, String comparison) {
        this.mainFieldKey = mainFieldKey;
        this.asstFieldKey = asstFieldKey;
        this.comparison = comparison;
    }

    public MatchRule(String mainFieldKey, String asstFieldKey, String comparison, boolean nullMatch) {
        this.mainFieldKey = mainFieldKey;
        this.asstFieldKey = asstFieldKey;
        this.comparison = comparison;
        this.nullMatch = nullMatch;
    }

    public String getMainFieldKey() {
        return mainFieldKey;
    }

    public String getAsstFieldKey() {
        return asstFieldKey;
    }

    /**
     * The executor tests this against the Comparison symbols; a string matching none of them lets
     * the rule pass for every pair.
     */
    public String getComparison() {
        return comparison;
    }

    public boolean isNullMatch() {
        return nullMatch;
    }

    @Override
    public String toString() {
        return "MatchRule{" + "mainFieldKey='" + mainFieldKey + '\'' + ", asstFieldKey='" + asstFieldKey + '\''
                + ", comparison='" + comparison + '\'' + ", nullMatch=" + nullMatch + '}';
    }
}
