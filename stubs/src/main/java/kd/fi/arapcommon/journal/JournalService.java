// Stand-in for the shared AR/AP library (kd.fi.arapcommon): the journal ("ap_journal") of the bills that change
// what is owed: each bill is converted by the converter registered for its entity (the project's
// JournalAutoConverter subclasses) and its rows are saved; deleting drops the journal rows of the bills.
package kd.fi.arapcommon.journal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.journal.convert.JournalAutoConverter;

public class JournalService {

    public static final String JOURNAL = "ap_journal";

    /** Converter class of each bill entity. */
    static final Map<String, String> CONVERTERS = new HashMap<>();

    static {
        CONVERTERS.put("ap_finapbill", "kd.fi.ap.business.journal.ApFinBillPushJournalConverter");
        CONVERTERS.put("cas_paybill", "kd.fi.ap.business.journal.PayBillPushJournalConverter");
    }

    public static boolean hasConverter(String entity) {
        return CONVERTERS.containsKey(entity);
    }

    /** Journal rows of the bills (reloaded in full), saved. */
    public List<DynamicObject> pushAndSaveJournals(DynamicObject[] bills) {
        List<DynamicObject> journals = pushJournals(bills);
        if (!journals.isEmpty()) {
            SaveServiceHelper.save(journals.toArray(new DynamicObject[0]));
        }
        return journals;
    }

    public List<DynamicObject> pushJournals(DynamicObject[] bills) {
        Map<String, List<DynamicObject>> byEntity = new LinkedHashMap<>();
        for (DynamicObject bill : bills) {
            String entity = bill.getDynamicObjectType().getName();
            DynamicObject full = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), entity);
            if (full == null) {
                continue;
            }
            List<DynamicObject> list = byEntity.get(entity);
            if (list == null) {
                list = new ArrayList<>();
                byEntity.put(entity, list);
            }
            list.add(full);
        }
        List<DynamicObject> journals = new ArrayList<>();
        for (Map.Entry<String, List<DynamicObject>> e : byEntity.entrySet()) {
            String className = CONVERTERS.get(e.getKey());
            if (className == null) {
                continue;
            }
            JournalAutoConverter converter = TypesContainer.createInstance(className);
            journals.addAll(converter.convert(e.getValue().toArray(new DynamicObject[0])));
        }
        return journals;
    }

    public void deleteJournals(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            DeleteServiceHelper.delete(JOURNAL, new QFilter[]{
                new QFilter("sourcebilltype", "=", bill.getDynamicObjectType().getName()),
                new QFilter("sourcebillid", "=", bill.getPkValue())});
        }
    }
}
