// Stand-in for another app's service (supply chain common): reverses ("charges against") verify records,
// answered from the store. For the schema {recordType, recordPk (ids), bookDate, bizDate, remark, uniquekey}
// each record gets a reversing copy: every amount and quantity (decimal field, header and entries) negated,
// bookdate/bizdate/remark from the schema when the record has such fields; the original is marked
// ischargeagainst when it has that field. A schema whose uniquekey was already run is not run again.
package kd.bos.servicehelper.dispatch.mpscmm.mscommon;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ChargeAgainstRecordImpl {

    private static final Set<Object> DONE = new HashSet<>();

    public Integer invoke(CommonParam param) {
        Map<?, ?> schema = (Map<?, ?>) param.get("schemamap");
        if (schema == null) {
            throw new IllegalArgumentException("schemamap is required");
        }
        synchronized (DONE) {
            if (schema.get("uniquekey") != null && !DONE.add(schema.get("uniquekey"))) {
                return 0;
            }
        }
        String recordType = String.valueOf(schema.get("recordType"));
        Object pks = schema.get("recordPk");
        List<Object> ids = pks instanceof Collection ? new ArrayList<>((Collection<?>) pks) : new ArrayList<>();
        List<DynamicObject> changed = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject record = BusinessDataServiceHelper.loadSingle(id, recordType);
            if (record == null) {
                continue;
            }
            DynamicObject reversal = BusinessDataServiceHelper.newDynamicObject(recordType);
            copyNegated(record, reversal);
            setIfPresent(reversal, "bookdate", schema.get("bookDate"));
            setIfPresent(reversal, "bizdate", schema.get("bizDate"));
            setIfPresent(reversal, "remark", schema.get("remark"));
            setIfPresent(record, "ischargeagainst", Boolean.TRUE);
            setIfPresent(reversal, "ischargeagainst", Boolean.TRUE);
            changed.add(record);
            changed.add(reversal);
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
        return changed.size() / 2;
    }

    private static void copyNegated(DynamicObject from, DynamicObject to) {
        DynamicObjectType type = from.getDataEntityType();
        for (IDataEntityProperty p : type.getProperties()) {
            String name = p.getName();
            if ("id".equals(name) || "seq".equals(name)) {
                continue;
            }
            if (type.isEntry(name)) {
                for (DynamicObject row : from.getDynamicObjectCollection(name)) {
                    copyNegated(row, to.getDynamicObjectCollection(name).addNew());
                }
                continue;
            }
            Object value = from.get(name);
            to.set(name, value instanceof BigDecimal ? ((BigDecimal) value).negate() : value);
        }
    }

    private static void setIfPresent(DynamicObject object, String field, Object value) {
        if (value != null && object.getDataEntityType().getProperties().get(field) != null) {
            object.set(field, value);
        }
    }
}
