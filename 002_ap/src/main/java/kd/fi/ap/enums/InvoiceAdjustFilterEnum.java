package kd.fi.ap.enums;

/**
 * 不参与发票尾差调整的财务应付单的归类
 */
public enum InvoiceAdjustFilterEnum {

    /**
     * 差额不在允许调整的范围内
     */
    DATANOTINRANGE,

    /**
     * 关联的发票被其他应付单占用
     */
    OTHERBILLOCCUPY,

    /**
     * 其他原因
     */
    OTHERS
}
