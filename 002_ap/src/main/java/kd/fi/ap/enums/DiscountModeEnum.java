/*
 * Enumerates discount modes: a rate, an amount per unit, a total amount, or none. Each mode has a
 * display name and a code equal to its constant name, and the static getName maps a stored code to
 * its display name.
 */
package kd.fi.ap.enums;

import kd.fi.arapcommon.enums.MultiLangEnumBridge;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 折扣类型枚举说明
 */
@SdkDeprecated
public enum DiscountModeEnum {
    PERCENT(new MultiLangEnumBridge("折扣比率", "DiscountModeEnum_0", "fi-ap-common"), "PERCENT"),
    PERUNIT(new MultiLangEnumBridge("单位折扣额", "DiscountModeEnum_1", "fi-ap-common"), "PERUNIT"),
    NULL(new MultiLangEnumBridge("空", "DiscountModeEnum_2", "fi-ap-common"), "NULL"),
    TOTAL(new MultiLangEnumBridge("总折扣额", "DiscountModeEnum_3", "fi-ap-common"), "TOTAL");

    DiscountModeEnum(MultiLangEnumBridge bridge, String value) {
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
     * Codes compare exactly, so "percent" or null returns null. "NULL" is a real code: it returns
     * the NULL constant's display name, not a null reference.
     */
    public static String getName(String value) {

        String name = null;

        for (DiscountModeEnum type : DiscountModeEnum.values()) {
            if (type.getValue().equals(value)) {
                name = type.bridge.loadKDString();
                break;
            }
        }
        return name;
    }
}
