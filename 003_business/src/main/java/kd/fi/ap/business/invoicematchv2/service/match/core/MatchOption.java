/*
 * Holds a business tag and an ordered list of match rules, built by chained calls that each return
 * the same instance.
 */
package kd.fi.ap.business.invoicematchv2.service.match.core;

import java.util.ArrayList;
import java.util.List;

/**
 * 匹配方式
 */
public class MatchOption {

    /**
     * 业务标识
     */
    private String biz;

    /**
     * 匹配规则列表
     */
    private final List<MatchRule> matchRuleList = new ArrayList<>(8);

    public static MatchOption New() {
        return new MatchOption();
    }

    public MatchOption addMatchRule(MatchRule rule) {
        matchRuleList.add(rule);
        return this;
    }

    public MatchOption biz(String biz) {
        this.biz = biz;
        return this;
    }

    /**
     * Returns the live list, so the in-place sort in MatchExecutor.option reorders this option's
     * rules.
     */
    public List<MatchRule> getMatchRuleList() {
        return matchRuleList;
    }

    public String getBiz() {
        return biz;
    }

    @Override
    public String toString() {
        return "MatchOption{" + "biz='" + biz + '\'' + ", matchRuleList=" + matchRuleList + '}';
    }
}
