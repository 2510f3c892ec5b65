/*
 * Lists the three stages a bill goes through: saved, submitted and audited. Each stage pairs a
 * multi-language display name with a one-letter code, "A", "B" or "C", and the static lookup turns
 * a stored code back into its name.
 */
package kd.fi.ap.enums;

import kd.fi.arapcommon.enums.MultiLangEnumBridge;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 单据状态
 */
public enum BillStatusEnum {


    SAVE(new MultiLangEnumBridge("暂存", "BillStatusEnum_0", "fi-ap-common"), "A"),
    SUBMIT(new MultiLangEnumBridge("已提交", "BillStatusEnum_1", "fi-ap-common"),"B"),
    AUDIT(new MultiLangEnumBridge("已审核", "BillStatusEnum_2", "fi-ap-common"),"C");

    BillStatusEnum(MultiLangEnumBridge bridge, String value) {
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
     * Scans the constants in declaration order and stops at the first exact, case-sensitive code
     * match. A null, lower-case or unknown code such as "D" returns null.
     */
    public static String getName(String value) {

        String name = null;

        for (BillStatusEnum status : BillStatusEnum.values()) {
            if (status.getValue().equals(value)) {
                name = status.bridge.loadKDString();
                break;
            }
        }
        return name;
    }
}
