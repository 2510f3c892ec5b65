/*
 * Lists invoice and ticket kinds, from ordinary and special electronic and paper invoices to taxi,
 * train, air, toll and tax-payment documents. Each kind pairs a display name with a text code. The
 * codes run from "1" to "5" and then from "7" to "20"; no constant uses "6". The static getName
 * turns a stored code into the display name, and the instance getName is marked deprecated.
 */
package kd.fi.ap.enums;

import kd.fi.arapcommon.enums.MultiLangEnumBridge;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 发票类型
 */
public enum PZInvTypeEnum {

    COMMON_E(new MultiLangEnumBridge("普通电子发票","PZInvTypeEnum_14","fi-ap-common"),"1"),
    SPECIAL_E(new MultiLangEnumBridge("电子发票专票","PZInvTypeEnum_15","fi-ap-common"),"2"),
    COMMON_P(new MultiLangEnumBridge("普通纸质发票","PZInvTypeEnum_16","fi-ap-common"),"3"),
    SPECIAL_P(new MultiLangEnumBridge("专用纸质发票","PZInvTypeEnum_17","fi-ap-common"),"4"),
    COMMON_ROLL(new MultiLangEnumBridge("普通纸质卷票","PZInvTypeEnum_18","fi-ap-common"),"5"),
    COMMON(new MultiLangEnumBridge("通用机打","PZInvTypeEnum_0","fi-ap-common"),"7"),
    TAXI(new MultiLangEnumBridge("的士票","PZInvTypeEnum_1","fi-ap-common"),"8"),
    TRAIN(new MultiLangEnumBridge("火车票","PZInvTypeEnum_2","fi-ap-common"),"9"),
    AIRPLAIN(new MultiLangEnumBridge("飞机票","PZInvTypeEnum_3","fi-ap-common"),"10"),
    OTHER(new MultiLangEnumBridge("其他","PZInvTypeEnum_4","fi-ap-common"),"11"),
    VEHICLE(new MultiLangEnumBridge("机动车","PZInvTypeEnum_5","fi-ap-common"),"12"),
    SECOND_HAND(new MultiLangEnumBridge("二手车","PZInvTypeEnum_6","fi-ap-common"),"13"),
    QUOTA(new MultiLangEnumBridge("定额发票","PZInvTypeEnum_7","fi-ap-common"),"14"),
    TOLL(new MultiLangEnumBridge("通行费","PZInvTypeEnum_8","fi-ap-common"),"15"),
    BUSTICKET(new MultiLangEnumBridge("客运发票","PZInvTypeEnum_9","fi-ap-common"),"16"),
    ROADTOLL(new MultiLangEnumBridge("过路过桥费","PZInvTypeEnum_10","fi-ap-common"),"17"),
    VESSELTAX(new MultiLangEnumBridge("车船税发票（专票）","PZInvTypeEnum_11","fi-ap-common"),"18"),
    PROOF(new MultiLangEnumBridge("完税证明","PZInvTypeEnum_12","fi-ap-common"),"19"),
    BOAT(new MultiLangEnumBridge("轮船票","PZInvTypeEnum_13","fi-ap-common"),"20");

    PZInvTypeEnum(MultiLangEnumBridge bridge, String value) {
        this.bridge = bridge;
        this.value = value;
    }
    private MultiLangEnumBridge bridge;
    private String value;

    /**
     * Reads the same bridge that the static getName(String) uses for the matching constant.
     */
    @SdkDeprecated
    public String getName() {
        return this.bridge.loadKDString();
    }

    /**
     * Returns the code, for example "12" for VEHICLE. Unlike the getters in the other enums here,
     * this one is not deprecated.
     */
    public String getValue() {
        return value;
    }

    /**
     * Linear scan with an exact text match: getName("10") returns the airplane ticket name, while
     * getName("6") and getName(null) both return null.
     */
    public static String getName(String value) {

        String name = null;

        for (PZInvTypeEnum status : values()) {
            if (status.getValue().equals(value)) {
                name = status.bridge.loadKDString();
                break;
            }
        }
        return name;
    }
}
