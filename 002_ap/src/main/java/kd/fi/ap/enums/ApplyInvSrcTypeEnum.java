package kd.fi.ap.enums;

import kd.fi.arapcommon.enums.MultiLangEnumBridge;

/**
 * 付款申请单发票明细的行来源（inventry.i_srctype）
 */
public enum ApplyInvSrcTypeEnum {

    /**
     * Codes follow the invoice source codes of the payable bill: "1" for collected invoices and
     * "3" for assigned invoices, compared as text.
     */
    INVOICECOLLECT(new MultiLangEnumBridge("发票采集", "ApplyInvSrcTypeEnum_0", "fi-ap-common"), "1"),
    ASSIGNINVOICE(new MultiLangEnumBridge("指定发票", "ApplyInvSrcTypeEnum_1", "fi-ap-common"), "3");

    private MultiLangEnumBridge bridge;
    private String value;

    ApplyInvSrcTypeEnum(MultiLangEnumBridge bridge, String value) {
        this.bridge = bridge;
        this.value = value;
    }

    public String getName() {
        return this.bridge.loadKDString();
    }

    public String getValue() {
        return value;
    }
}
