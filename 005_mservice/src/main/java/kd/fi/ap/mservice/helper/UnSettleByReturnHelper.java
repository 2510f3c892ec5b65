package kd.fi.ap.mservice.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.mservice.SettleServiceFactory;
import kd.fi.arapcommon.service.helper.CommonSettleServiceHelper;

/**
 * 退票反结算: undoes the settlements of a bill (for example a payment bill whose payment came back),
 * whether it took part as main bill or as assistant bill. Write-off records and records already
 * written off are left alone. Each record is undone by the settle service of its relation.
 */
public class UnSettleByReturnHelper {

    public static final String SETTLE_RECORD = "ap_settlerecord";

    public static void unSettleByReturn(String entityName, long billId) {
        QFilter mainFilter = new QFilter("mainbillid", "=", billId);
        mainFilter.and(new QFilter("mainbilltype", "=", entityName));
        unSettle(mainFilter);
        QFilter asstFilter = new QFilter("entry.billid", "=", billId);
        asstFilter.and(new QFilter("entry.e_billentity", "=", entityName));
        unSettle(asstFilter);
    }

    private static void unSettle(QFilter filter) {
        filter.and(new QFilter("iswrittenoff", "=", Boolean.FALSE));
        filter.and(new QFilter("hadwrittenoff", "=", Boolean.FALSE));
        DynamicObject[] records = BusinessDataServiceHelper.load(SETTLE_RECORD,
                CommonSettleServiceHelper.getSettleRecordSelector(), new QFilter[]{filter});
        if (records == null || records.length == 0) {
            return;
        }
        Map<String, List<DynamicObject>> relationRecords = new LinkedHashMap<>(4);
        for (DynamicObject record : records) {
            relationRecords.computeIfAbsent(record.getString("settlerelation"), k -> new ArrayList<>(8)).add(record);
        }
        for (Map.Entry<String, List<DynamicObject>> entry : relationRecords.entrySet()) {
            SettleServiceFactory.getService(entry.getKey()).unSettle(entry.getValue().toArray(new DynamicObject[0]), false);
        }
    }

    /**
     * Ids of the bills.
     */
    public static Set<Long> getIds(DynamicObject[] bills) {
        Set<Long> ids = new HashSet<>(bills.length);
        for (DynamicObject bill : bills) {
            ids.add(bill.getLong("id"));
        }
        return ids;
    }
}
