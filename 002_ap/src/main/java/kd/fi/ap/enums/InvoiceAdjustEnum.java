package kd.fi.ap.enums;

/**
 * 发票尾差调整的方式
 */
public enum InvoiceAdjustEnum {

    /**
     * 按发票金额调整财务应付单
     */
    ADJUST,

    /**
     * 还原已调整的尾差
     */
    ROLLBACK,

    /**
     * 先还原已调整的尾差，再按剩余发票重新调整
     */
    ROLLBACKTHENADJUST
}
