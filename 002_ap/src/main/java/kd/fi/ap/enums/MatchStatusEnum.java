/*
 * Tracks matching progress (unmatched, matching, matched) with two codes per constant: a digit
 * value from "0" to "2" and a word statusNum such as "matched". The static methods convert between
 * the digit, the word and the display name. Each one is a linear scan that returns null when
 * nothing matches.
 */
package kd.fi.ap.enums;

import kd.fi.arapcommon.enums.MultiLangEnumBridge;

/**
 * 匹配状态
 */
public enum MatchStatusEnum {

    UNMATCH(new MultiLangEnumBridge("未匹配","MatchStatusEnum_0","fi-ap-common"),"0","unmatch"),
    MATCHING(new MultiLangEnumBridge("匹配中","MatchStatusEnum_1","fi-ap-common"),"1","matching"),
    MATCHED(new MultiLangEnumBridge("已匹配","MatchStatusEnum_2","fi-ap-common"),"2","matched");

    MatchStatusEnum(MultiLangEnumBridge bridge, String value, String statusNum) {
        this.bridge = bridge;
        this.value = value;
        this.statusNum = statusNum;
    }

    private MultiLangEnumBridge bridge;
    private String value;
    private String statusNum;

    public String getName() {
        return this.bridge.loadKDString();
    }

    public String getStatusNum() {
        return this.statusNum;
    }

    /**
     * Looks up by the word code, not the digit: getName("matched") returns the matched name, while
     * getName("2") returns null.
     */
    public static String getName(String statusNum) {

        String v = null;
        for (MatchStatusEnum type : MatchStatusEnum.values()) {
            if (type.statusNum.equals(statusNum)) {
                v = type.bridge.loadKDString();
                break;
            }
        }

        return v;
    }

    public String getValue() {
        return this.value;
    }
    /**
     * Converts a digit to a word; for example, "1" gives "matching".
     */
    public static String getStatusNum(String value) {
        for (MatchStatusEnum type : MatchStatusEnum.values()) {
            if (type.value.equals(value)) {
                return type.statusNum;
            }
        }

        return null;
    }
    /**
     * The reverse of getStatusNum(String): for example, "unmatch" gives "0".
     */
    public static String getValue(String statusNum) {

        String v = null;
        for (MatchStatusEnum type : MatchStatusEnum.values()) {
            if (type.statusNum.equals(statusNum)) {
                v = type.value;
                break;
            }
        }

        return v;
    }

    /**
     * Loads every constant's display name on each call and compares it exactly with mulName. The
     * result is the word code, so the matched display name gives "matched".
     */
    public static String getStatusNumByMulName(String mulName){

        MatchStatusEnum[] types = MatchStatusEnum.values();
        for(MatchStatusEnum value: types){
            if(value.getName().equals(mulName)){
                return value.getStatusNum();
            }
        }

        return null;
    }
}
