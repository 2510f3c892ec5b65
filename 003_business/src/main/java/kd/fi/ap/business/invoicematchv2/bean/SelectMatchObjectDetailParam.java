/*
 * Carries the lookup options for a single invoice entry when querying matchable bill rows. These
 * are the entry id, which amount sign to keep, extra condition values keyed by invoice field, bill
 * row ids already used in allocation records (to exclude them), and optional auto-allocation
 * settings. It is the value type of SelectMatchObjectParam's detailParams map, keyed by invoice
 * entry id.
 */
package kd.fi.ap.business.invoicematchv2.bean;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.fi.ap.business.invoicematchv2.service.auto.alloc.AutoAllocParam;

/**
 * 获取匹配单据明细参数
 */
public class SelectMatchObjectDetailParam implements Serializable {

    /**
     * 发票分录id(多个发票分录id看着是一条)
     */
    private Long invoiceEntryId;

    /**
     * 金额正负（如果数字类型才会计算，0 正数，1负数，2全部）
     */
    private int amtSign;

    /**
     * 作为辅助查询条件的单据条件值(invoiceKey:value)
     */
    private Map<String,Object> invoiceKeyToValue;

    /**
     * 已存在的分摊记录中单据行ID(分摊记录单据行id不能相同)
     */
    private Set<Long> existMatchObjectEntryIds;

    /**
     *  自动分摊参数
     */
    private AutoAllocParam autoAllocParam;

    /**
     * Defaults are entry id 0L, amtSign 0 (positive only) and an empty mutable map and set, so
     * callers can add through the getters without a null check. autoAllocParam stays null until
     * set.
     */
    public SelectMatchObjectDetailParam(){
        this.invoiceEntryId = 0L;
        this.amtSign = 0;
        this.invoiceKeyToValue = new HashMap<>(8);
        this.existMatchObjectEntryIds = new HashSet<>(8);
    }

    //region getter/setter
    public Long getInvoiceEntryId() {
        return invoiceEntryId;
    }

    public void setInvoiceEntryId(Long invoiceEntryId) {
        this.invoiceEntryId = invoiceEntryId;
    }

    public int getAmtSign() {
        return amtSign;
    }

    public void setAmtSign(int amtSign) {
        this.amtSign = amtSign;
    }

    public Map<String, Object> getInvoiceKeyToValue() {
        return invoiceKeyToValue;
    }

    public void setInvoiceKeyToValue(Map<String, Object> invoiceKeyToValue) {
        this.invoiceKeyToValue = invoiceKeyToValue;
    }

    public Set<Long> getExistMatchObjectEntryIds() {
        return existMatchObjectEntryIds;
    }

    public void setExistMatchObjectEntryIds(Set<Long> existMatchObjectEntryIds) {
        this.existMatchObjectEntryIds = existMatchObjectEntryIds;
    }

    public AutoAllocParam getAutoAllocParam() {
        return autoAllocParam;
    }

    public void setAutoAllocParam(AutoAllocParam autoAllocParam) {
        this.autoAllocParam = autoAllocParam;
    }

    //endregion
}
