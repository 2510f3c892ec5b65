// Stand-in for the host platform (kd.bos): the configuration of forms: which entity a form shows (registered by
// the host; a bill form not registered shows the entity of its own id) and the filter panel of a list (made
// from the entity's header fields).
package kd.bos.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.lang.Lang;

public class FormMetadataCache {

    private static final Map<String, String> FORM_ENTITIES = new HashMap<String, String>();

    public static void registerForm(String formId, String entityId) {
        FORM_ENTITIES.put(formId, entityId);
    }

    public static FormConfig getFormConfig(String formId) {
        FormConfig config = new FormConfig();
        String entity = FORM_ENTITIES.get(formId);
        config.setEntityTypeId(entity == null ? formId : entity);
        return config;
    }

    /** The filter panel of an entity's list: one group whose items are the header fields. */
    public static Map<String, Object> getFilterMeta(String entityId) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityId);
        List<Object> items = new ArrayList<Object>();
        if (type != null) {
            for (IDataEntityProperty p : type.getProperties()) {
                if (p instanceof EntryProp) {
                    continue;
                }
                Map<String, Object> caption = new HashMap<String, Object>();
                caption.put(Lang.get().toString(), p.getDisplayName() == null ? p.getName() : p.getDisplayName().toString());
                Map<String, Object> item = new LinkedHashMap<String, Object>();
                item.put("FieldName", p.getName());
                item.put("Caption", caption);
                items.add(item);
            }
        }
        Map<String, Object> group = new HashMap<String, Object>();
        group.put("Items", items);
        List<Object> groups = new ArrayList<Object>();
        groups.add(group);
        Map<String, Object> container = new HashMap<String, Object>();
        container.put("Items", groups);
        Map<String, Object> meta = new HashMap<String, Object>();
        meta.put("FilterContainer", JSON.toJSONString(container));
        return meta;
    }
}
