/*
 * Lists the row sources of new invoice rows on an invoice replacement apply. Each source pairs a
 * localized name with the text code kept on the row, and getName loads the name on every call.
 */
package kd.fi.ap.enums;

import kd.fi.arapcommon.enums.MultiLangEnumBridge;

/**
 * 换票申请新发票明细的行来源（newinventry.n_srctype）
 */
public enum ReplaceInvSrcTypeEnum {

    /**
     * Codes follow the invoice source codes of the payable bill and are compared as text.
     */
    INVOICECOLLECT(new MultiLangEnumBridge("发票采集", "ReplaceInvSrcTypeEnum_0", "fi-ap-common"), "1"),
    ASSIGNINVOICE(new MultiLangEnumBridge("指派发票", "ReplaceInvSrcTypeEnum_1", "fi-ap-common"), "3"),
    /**
     * Code "4" has no counterpart in ApplyInvSrcTypeEnum.
     */
    FINAPASSIGNINVOICE(new MultiLangEnumBridge("关联发票", "ReplaceInvSrcTypeEnum_2", "fi-ap-common"), "4");

    private MultiLangEnumBridge bridge;
    private String value;

    ReplaceInvSrcTypeEnum(MultiLangEnumBridge bridge, String value) {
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
