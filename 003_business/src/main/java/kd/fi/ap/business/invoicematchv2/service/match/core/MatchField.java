package kd.fi.ap.business.invoicematchv2.service.match.core;

/**
 * 匹配字段: one field of a bill row taking part in a match, its key and its value.
 */
public class MatchField {

    /**
     * 字段标识
     */
    private String fieldKey;

    /**
     * 字段值
     */
    private Object fieldValue;

    public MatchField() {

    }

    public MatchField(String fieldKey, Object fieldValue) {
        this.fieldKey = fieldKey;
        this.fieldValue = fieldValue;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public Object getFieldValue() {
        return fieldValue;
    }

    public void setFieldValue(Object fieldValue) {
        this.fieldValue = fieldValue;
    }

    @Override
    public String toString() {
        return "MatchField{" + "fieldKey='" + fieldKey + '\'' + ", fieldValue=" + fieldValue + '}';
    }
}
