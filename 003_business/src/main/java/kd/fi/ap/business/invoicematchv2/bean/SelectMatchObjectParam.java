/*
 * Describes one lookup of matchable bills under a match scheme: bill and entry keys, the match
 * mode, allowed condition values per bill field, the current allocation record whose used rows are
 * left out, and per-invoice-entry options. Only currentMatchRecordId and the condition map get
 * defaults; every other field is null until set.
 */
package kd.fi.ap.business.invoicematchv2.bean;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 获取匹配单据参数
 */
public class SelectMatchObjectParam implements Serializable {
    /**
     *  匹配方案id
     */
    private Long matchSchemeId;

    /**
     *  匹配单据名称
     */
    private String matchObjectKey;

    /**
     *  匹配单据条目名称
     */
    private String matchObjectEntryKey;

    /**
     * 匹配方式
     * total：成批匹配
     * detail：逐行匹配
     */
    private String matchMode;

    /**
     *  匹配单据字段名称:条件值。例：组织:100001
     */
    private Map<String,Set<Object>> matchObjectKeyToConditionValues;

    /**
     *  当前分摊记录id，不查已经使用的
     */
    private Long currentMatchRecordId;

    /**
     * 发票分录id与参数关系
     */
    private Map<Long,SelectMatchObjectDetailParam> detailParams;


    /**
     * detailParams is not initialised, so reading it before setDetailParams returns null, unlike
     * the condition map which starts as an empty HashMap.
     */
    public SelectMatchObjectParam() {
        this.currentMatchRecordId = 0L;
        this.matchObjectKeyToConditionValues = new HashMap<>(8);
    }


    //region getter/setter


    public Long getMatchSchemeId() {
        return matchSchemeId;
    }

    public void setMatchSchemeId(Long matchSchemeId) {
        this.matchSchemeId = matchSchemeId;
    }

    public String getMatchObjectKey() {
        return matchObjectKey;
    }

    public void setMatchObjectKey(String matchObjectKey) {
        this.matchObjectKey = matchObjectKey;
    }

    public String getMatchObjectEntryKey() {
        return matchObjectEntryKey;
    }

    public void setMatchObjectEntryKey(String matchObjectEntryKey) {
        this.matchObjectEntryKey = matchObjectEntryKey;
    }

    public String getMatchMode() {
        return matchMode;
    }

    /**
     * matchMode is a plain string; the documented values total and detail are the same strings
     * that MatchMode.TOTAL and MatchMode.DETAIL return from getValue.
     */
    public void setMatchMode(String matchMode) {
        this.matchMode = matchMode;
    }

    /**
     * Each bill field maps to a set of allowed values, for example an org field to {100001}. The
     * map is returned live, so entries added through this getter change this param.
     */
    public Map<String, Set<Object>> getMatchObjectKeyToConditionValues() {
        return matchObjectKeyToConditionValues;
    }

    public void setMatchObjectKeyToConditionValues(Map<String, Set<Object>> matchObjectKeyToConditionValues) {
        this.matchObjectKeyToConditionValues = matchObjectKeyToConditionValues;
    }


    public Long getCurrentMatchRecordId() {
        return currentMatchRecordId;
    }

    public void setCurrentMatchRecordId(Long currentMatchRecordId) {
        this.currentMatchRecordId = currentMatchRecordId;
    }

    public Map<Long, SelectMatchObjectDetailParam> getDetailParams() {
        return detailParams;
    }

    public void setDetailParams(Map<Long, SelectMatchObjectDetailParam> detailParams) {
        this.detailParams = detailParams;
    }

    //endregion
}
