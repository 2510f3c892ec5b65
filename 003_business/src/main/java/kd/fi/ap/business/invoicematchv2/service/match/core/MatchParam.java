/*
 * Pairs a document id with the fields it is matched on; MatchExecutor sorts lists of these, looks
 * fields up by key and reports matches by id.
 */
package kd.fi.ap.business.invoicematchv2.service.match.core;

import java.util.Arrays;

/**
 * 匹配参数
 */
public class MatchParam {

    /**
     * 单据ID
     */
    private Long matchId;

    /**
     * 参与匹配的字段
     */
    private MatchField[] matchFields;

    public MatchParam() {

    }

    public MatchParam(Long matchId, MatchField[] matchFields) {
        this.matchId = matchId;
        this.matchFields = matchFields;
    }

    public Long getMatchId() {
        return matchId;
    }

    public void setMatchId(Long matchId) {
        this.matchId = matchId;
    }

    /**
     * Consecutive main params are compared position by position, so fields at the same index are
     * taken to be the same field.
     */
    public MatchField[] getMatchFields() {
        return matchFields;
    }

    public void setMatchFields(MatchField[] matchFields) {
        this.matchFields = matchFields;
    }

    @Override
    public String toString() {
        return "MatchParam{" + "matchId=" + matchId + ", matchFields=" + Arrays.toString(matchFields) + '}';
    }
}
