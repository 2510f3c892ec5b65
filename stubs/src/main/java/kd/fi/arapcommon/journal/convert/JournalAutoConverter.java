// Stand-in for the shared AR/AP library (kd.fi.arapcommon): turns bills into journal rows ("ap_journal"). Each
// bill gives one journal row per row of its entry (entryKey) or one for the whole bill (entryKey null). A
// journal field takes getValue: by default the mapped source property (mapper: journal field to the source
// property of the same name, null where the source has none), read on the row or on the bill, and the source
// bill's own id, number and type.
package kd.fi.arapcommon.journal.convert;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public abstract class JournalAutoConverter {

    /** The journal fields this converter fills. */
    protected static final List<String> JOURNAL_FIELDS = Arrays.asList("org", "asstacttype", "asstact", "currency",
            "basecurrency", "biztype", "bizdate", "bizdescription", "payableamt", "localpayableamt", "prepaidamt",
            "localprepaidamt", "exchangerate");

    /** Entry whose rows give a journal row each (null: one journal row per bill). */
    protected String entryKey;
    /** Journal field to source property. */
    protected Map<String, IDataEntityProperty> mapper;
    protected boolean existMaterialField;
    protected boolean existPlanField;

    protected String getJournalType(String sourceEntityKey) {
        return "ap_journal";
    }

    public List<DynamicObject> convert(DynamicObject[] sourceBills) {
        List<DynamicObject> journals = new ArrayList<>();
        if (sourceBills == null || sourceBills.length == 0) {
            return journals;
        }
        DynamicObject first = sourceBills[0];
        existMaterialField = first.containsProperty("detailentry");
        existPlanField = first.containsProperty("planentity");
        if (entryKey == null) {
            entryKey = existMaterialField ? "detailentry" : existPlanField ? "planentity" : null;
        }
        if (mapper == null) {
            mapper = new HashMap<>();
            for (String field : JOURNAL_FIELDS) {
                mapper.put(field, first.getDynamicObjectType().findProperty(field));
            }
        }
        for (DynamicObject bill : sourceBills) {
            journals.addAll(convert(bill));
        }
        return journals;
    }

    protected List<DynamicObject> convert(DynamicObject sourceBill) {
        List<DynamicObject> journals = new ArrayList<>();
        String type = getJournalType(sourceBill.getDynamicObjectType().getName());
        if (entryKey != null && sourceBill.containsProperty(entryKey)) {
            for (DynamicObject row : sourceBill.getDynamicObjectCollection(entryKey)) {
                journals.add(build(type, sourceBill, row));
            }
        } else {
            journals.add(build(type, sourceBill, null));
        }
        return journals;
    }

    private DynamicObject build(String type, DynamicObject sourceBill, DynamicObject row) {
        DynamicObject journal = BusinessDataServiceHelper.newDynamicObject(type);
        Set<String> fields = new LinkedHashSet<>(JOURNAL_FIELDS);
        if (mapper != null) {
            fields.addAll(mapper.keySet());
        }
        for (String field : fields) {
            Object value = getValue(field, sourceBill, row);
            if (value != null) {
                journal.set(field, value);
            }
        }
        journal.set("sourcebilltype", sourceBill.getDynamicObjectType().getName());
        journal.set("sourcebillid", sourceBill.getPkValue());
        journal.set("sourcebillno", sourceBill.getString("billno"));
        journal.set("sourceentryid", row == null ? 0L : row.getPkValue());
        return journal;
    }

    protected Object getValue(String journalField, DynamicObject sourceBill, DynamicObject row) {
        if (mapper != null && mapper.containsKey(journalField) && mapper.get(journalField) == null) {
            return null;
        }
        if (row != null && row.containsProperty(journalField)) {
            return row.get(journalField);
        }
        if (sourceBill.containsProperty(journalField)) {
            return sourceBill.get(journalField);
        }
        return null;
    }

    protected Set<String> getSourceBillSelectors() {
        return getSourceBillDefaultSelectors();
    }

    protected Set<String> getSourceBillDefaultSelectors() {
        return new LinkedHashSet<>(Arrays.asList("id", "billno", "org", "asstacttype", "asstact", "currency",
                "basecurrency", "exchangerate", "bizdate"));
    }
}
