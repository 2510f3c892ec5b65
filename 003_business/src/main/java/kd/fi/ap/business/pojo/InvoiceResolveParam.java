package kd.fi.ap.business.pojo;

import java.io.Serializable;
import java.util.Map;

import kd.bos.context.RequestContext;

/**
 * 发票解析参数: how invoices collected from the invoice cloud are turned into payables invoices
 * (ap_invoice): for which organisation and business type, whether they come from a source bill
 * (and then which counterparty they take), and whether they are saved at once. The setters return
 * this param so they can be chained.
 */
public class InvoiceResolveParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 应用ID, used for the save permission check
     */
    private String appId = "ap";

    /**
     * 应付组织ID
     */
    private long orgId;

    /**
     * 业务类型: PUR (purchase) or FEE (expense)
     */
    private String bizType;

    /**
     * 往来类型, taken from the source bill when the invoices are collected from one
     */
    private String asstactType;

    /**
     * 往来户ID, 0 when none is given
     */
    private long asstactId;

    /**
     * 是否来源单据采集
     */
    private boolean srcCollect = false;

    /**
     * 是否直接保存收票单 (by default the generated invoices are saved; collecting from a source bill turns it off)
     */
    private boolean needSave = true;

    /**
     * 发票来源单据 (the entity the invoices were collected from)
     */
    private String invoiceOrigin;

    /**
     * 指定第一张发票的主键
     */
    private Long invoiceId;

    /**
     * 发票流水号 -> 指定的发票主键
     */
    private Map<String, Long> serialNoMap;

    /**
     * 操作人, the current user by default
     */
    private Long userId;

    public InvoiceResolveParam() {
        RequestContext ctx = RequestContext.get();
        this.userId = ctx == null ? null : ctx.getCurrUserId();
    }

    public String getAppId() {
        return appId;
    }

    public InvoiceResolveParam setAppId(String appId) {
        this.appId = appId;
        return this;
    }

    public long getOrgId() {
        return orgId;
    }

    public InvoiceResolveParam setOrgId(long orgId) {
        this.orgId = orgId;
        return this;
    }

    public String getBizType() {
        return bizType;
    }

    public InvoiceResolveParam setBizType(String bizType) {
        this.bizType = bizType;
        return this;
    }

    public String getAsstactType() {
        return asstactType;
    }

    public InvoiceResolveParam setAsstactType(String asstactType) {
        this.asstactType = asstactType;
        return this;
    }

    public long getAsstactId() {
        return asstactId;
    }

    public InvoiceResolveParam setAsstactId(long asstactId) {
        this.asstactId = asstactId;
        return this;
    }

    public boolean isSrcCollect() {
        return srcCollect;
    }

    public InvoiceResolveParam setSrcCollect(boolean srcCollect) {
        this.srcCollect = srcCollect;
        return this;
    }

    public boolean isNeedSave() {
        return needSave;
    }

    public InvoiceResolveParam setNeedSave(boolean needSave) {
        this.needSave = needSave;
        return this;
    }

    public String getInvoiceOrigin() {
        return invoiceOrigin;
    }

    public InvoiceResolveParam setInvoiceOrigin(String invoiceOrigin) {
        this.invoiceOrigin = invoiceOrigin;
        return this;
    }

    public Long getInvoiceId() {
        return invoiceId;
    }

    public InvoiceResolveParam setInvoiceId(Long invoiceId) {
        this.invoiceId = invoiceId;
        return this;
    }

    public Map<String, Long> getSerialNoMap() {
        return serialNoMap;
    }

    public InvoiceResolveParam setSerialNoMap(Map<String, Long> serialNoMap) {
        this.serialNoMap = serialNoMap;
        return this;
    }

    public Long getUserId() {
        return userId;
    }

    public InvoiceResolveParam setUserId(Long userId) {
        this.userId = userId;
        return this;
    }

    @Override
    public String toString() {
        return "InvoiceResolveParam{" + "appId='" + appId + '\'' + ", orgId=" + orgId + ", bizType='" + bizType + '\''
                + ", asstactType='" + asstactType + '\'' + ", asstactId=" + asstactId + ", srcCollect=" + srcCollect
                + ", needSave=" + needSave + ", invoiceOrigin='" + invoiceOrigin + '\'' + ", invoiceId=" + invoiceId
                + ", serialNoMap=" + serialNoMap + ", userId=" + userId + '}';
    }
}
