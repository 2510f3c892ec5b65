/*
 * Enumerates the ways an invoice is linked to a payable bill: collection, push-down, assignment in
 * either direction between payable and invoice, matching, collaborative receipt and supplier
 * collaboration. Each way pairs a display name with a text code from "1" to "7". Callers keep the
 * code and use the static getName to show it.
 */
package kd.fi.ap.enums;

import kd.fi.arapcommon.enums.MultiLangEnumBridge;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 发票来源
 */
public enum InvoiceSrcTypeEnum {

    INVOICECOLLECT(new MultiLangEnumBridge("发票采集","InvoiceSrcTypeEnum_0","fi-ap-common"),"1"),
    BYINVOICE(new MultiLangEnumBridge("发票下推","InvoiceSrcTypeEnum_1","fi-ap-common"),"2"),
    ASSIGNINVOICE(new MultiLangEnumBridge("应付指定发票","InvoiceSrcTypeEnum_2","fi-ap-common"),"3"),
    ASSIGNFINAPBILL(new MultiLangEnumBridge("发票指定应付","InvoiceSrcTypeEnum_3","fi-ap-common"),"4"),
    INVOICEMATCH(new MultiLangEnumBridge("发票匹配","InvoiceSrcTypeEnum_4","fi-ap-common"),"5"),
    COORDINATEINVOICE(new MultiLangEnumBridge("协同收票","InvoiceSrcTypeEnum_5","fi-ap-common"),"6"),
    SUPPLIERCOORDINATE(new MultiLangEnumBridge("供应商协同","InvoiceSrcTypeEnum_6","fi-ap-common"),"7");

    InvoiceSrcTypeEnum(MultiLangEnumBridge bridge, String value) {
        this.bridge = bridge;
        this.value = value;
    }
    private MultiLangEnumBridge bridge;
    private String value;

    public String getName() {
        return this.bridge.loadKDString();
    }

    @SdkDeprecated
    public String getValue() {
        return value;
    }

    /**
     * Loops in declaration order and matches the code as text, so "01" or " 1" does not match "1".
     * An unknown or null code returns null.
     */
    public static String getName(String value) {

        String name = null;

        for (InvoiceSrcTypeEnum status : values()) {
            if (status.getValue().equals(value)) {
                name = status.bridge.loadKDString();
                break;
            }
        }
        return name;
    }
}
