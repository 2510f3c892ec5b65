// Stand-in for the shared AR/AP library (kd.fi.arapcommon): one common filter column of a list (field, caption, preset value(s), combo items).
package kd.fi.arapcommon.vo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FilterColumnSetting {

    private final String fieldName;
    private String caption;
    private String defaultValue;
    private List<String> defaultValues = new ArrayList<>();
    private final Map<String, String> comboItems = new LinkedHashMap<>();

    public FilterColumnSetting(String fieldName, String caption) {
        this.fieldName = fieldName;
        this.caption = caption;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public List<String> getDefaultValues() {
        return defaultValues;
    }

    public void setDefaultValues(List<String> defaultValues) {
        this.defaultValues = defaultValues;
    }

    /** Combo items, value -> caption. */
    public Map<String, String> getComboItems() {
        return comboItems;
    }

    public void addComboItem(String caption, String value) {
        comboItems.put(value, caption);
    }
}
