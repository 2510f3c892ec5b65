// Stand-in for the shared AR/AP library (kd.fi.arapcommon): common filter columns for a list opened with preset filters.
package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.vo.FilterColumnSetting;

public class FilterColumnHelper {

    /** A column for the filter's field (caption from the entity), preset to the filter's value(s). */
    public static FilterColumnSetting createCommonFilterSetting(QFilter filter, String entity) {
        String field = filter.getProperty();
        if (field == null) {
            return null;
        }
        String caption = field;
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        IDataEntityProperty prop = type == null ? null : type.getProperties().get(field);
        if (prop != null && prop.getDisplayName() != null) {
            caption = prop.getDisplayName().getLocaleValue();
        }
        FilterColumnSetting setting = new FilterColumnSetting(field, caption);
        Object value = filter.getValue();
        if (value instanceof Collection) {
            List<String> values = new ArrayList<>();
            for (Object v : (Collection<?>) value) {
                values.add(String.valueOf(v));
            }
            setting.setDefaultValues(values);
        } else if (value != null && value.getClass().isArray()) {
            List<String> values = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                values.add(String.valueOf(java.lang.reflect.Array.get(value, i)));
            }
            setting.setDefaultValues(values);
        } else if (value != null) {
            setting.setDefaultValue(String.valueOf(value));
        }
        return setting;
    }

    /** The columns as plain maps (fieldName, caption, defaultValue(s), comboItems) for the list's custom parameters. */
    public static List<Map<String, Object>> toMap(List<FilterColumnSetting> settings) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (FilterColumnSetting s : settings) {
            Map<String, Object> map = new HashMap<>();
            map.put("fieldName", s.getFieldName());
            map.put("caption", s.getCaption());
            map.put("defaultValue", s.getDefaultValue());
            map.put("defaultValues", s.getDefaultValues());
            map.put("comboItems", s.getComboItems());
            result.add(map);
        }
        return result;
    }
}
