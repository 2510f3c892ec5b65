/*
 * Holds the mutable settings that a select-bill handler reads: the entity to handle, the match
 * entry key and bill entry name used to build queries, the ordering and zero-quantity flags, and a
 * match record id to exclude. The flags default to false and the numeric fields to 0, so callers
 * set only what they need before the handler runs.
 */
package kd.fi.ap.business.invoicematchv2.service.handler;

import java.util.List;

/**
 * @description: 选单处理上下文
 */
public class SelectMatchBillContext {
    // 选单单据类型
    private String entityName;
    // 匹配关系号
    private String matchRelationNumber;
    // 发票匹配记录分录标识
    private String matchEntryKey;
    // 匹配单据分录名称
    private String matchBillEntryName;
    // 查询字段
    private List<String> queryFields;
    // 是否按单据时间排序，否则按单据ID排序
    private boolean isOrderByBizDate = false;
    // 金额符号标志
    private int amtSign = 0;
    // 是否查询未匹配数量为0的数据，默认false,false过滤未匹配数量为0的数据
    private boolean needZeroData = false;

    // 匹配记录ID
    private long matchRecordId;

    /**
     * When false, the purchase-receipt handler drops entries whose unmatched quantity is exactly
     * zero; when true, it keeps them.
     */
    public boolean isNeedZeroData() {
        return needZeroData;
    }

    public void setNeedZeroData(boolean needZeroData) {
        this.needZeroData = needZeroData;
    }

    /**
     * When true, receipt rows are queried in ascending biztime order; when false, in descending id
     * order, with entry id as the second key in both cases.
     */
    public boolean isOrderByBizDate() {
        return isOrderByBizDate;
    }

    public void setOrderByBizDate(boolean orderByBizDate) {
        isOrderByBizDate = orderByBizDate;
    }

    /**
     * Defaults to 0. The purchase-receipt handler compares it with 0 when deciding whether to add
     * a filter that leaves this match record out of the quantities already matched.
     */
    public long getMatchRecordId() {
        return matchRecordId;
    }

    public void setMatchRecordId(long matchRecordId) {
        this.matchRecordId = matchRecordId;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getMatchRelationNumber() {
        return matchRelationNumber;
    }

    public void setMatchRelationNumber(String matchRelationNumber) {
        this.matchRelationNumber = matchRelationNumber;
    }

    /**
     * The prefix for the match record's entry fields; the handler appends an underscore and its
     * suffix to each field name.
     */
    public String getMatchEntryKey() {
        return matchEntryKey;
    }

    public void setMatchEntryKey(String matchEntryKey) {
        this.matchEntryKey = matchEntryKey;
    }

    public String getMatchBillEntryName() {
        return matchBillEntryName;
    }

    public void setMatchBillEntryName(String matchBillEntryName) {
        this.matchBillEntryName = matchBillEntryName;
    }

    public List<String> getQueryFields() {
        return queryFields;
    }

    public void setQueryFields(List<String> queryFields) {
        this.queryFields = queryFields;
    }

    public int getAmtSign() {
        return amtSign;
    }

    public void setAmtSign(int amtSign) {
        this.amtSign = amtSign;
    }
}
