// Stand-in for the shared AR/AP library (kd.fi.arapcommon): asks the settlement records (main side: mainbilltype/mainbillid; assistant side: entry.e_billentity/entry.billid).
package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class SettleRecordQueryHelper {

    private static QFilter mainFilter(String billEntity, Object[] billIds) {
        QFilter filter = new QFilter("mainbilltype", "=", billEntity);
        filter.and(new QFilter("mainbillid", "in", Arrays.asList(billIds)));
        return filter;
    }

    private static QFilter asstFilter(String billEntity, Object[] billIds) {
        QFilter filter = new QFilter("entry.e_billentity", "=", billEntity);
        filter.and(new QFilter("entry.billid", "in", Arrays.asList(billIds)));
        return filter;
    }

    public static boolean isExistsSettlesByMain(String recordEntity, String billEntity, Object[] billIds, QFilter extFilter) {
        QFilter filter = mainFilter(billEntity, billIds);
        if (extFilter != null) {
            filter.and(extFilter);
        }
        return QueryServiceHelper.exists(recordEntity, new QFilter[]{filter});
    }

    public static boolean isExistsSettlesByAsst(String recordEntity, String billEntity, Object[] billIds, QFilter extFilter) {
        QFilter filter = asstFilter(billEntity, billIds);
        if (extFilter != null) {
            filter.and(extFilter);
        }
        return QueryServiceHelper.exists(recordEntity, new QFilter[]{filter});
    }

    /** Ids of the bills that are the main side of a settlement record. */
    public static List<Long> getBillIdsHadSettlesByMain(String recordEntity, String billEntity, Object[] billIds) {
        DynamicObjectCollection rows = QueryServiceHelper.query(recordEntity, "mainbillid", new QFilter[]{mainFilter(billEntity, billIds)});
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : rows) {
            ids.add(row.getLong("mainbillid"));
        }
        return new ArrayList<>(ids);
    }

    /** Ids of the bills that are an assistant side of a settlement record. */
    public static List<Long> getBillIdsHadSettlesByAsst(String recordEntity, String billEntity, Object[] billIds) {
        DynamicObjectCollection rows = QueryServiceHelper.query(recordEntity, "entry.billid", new QFilter[]{asstFilter(billEntity, billIds)});
        Set<Long> wanted = new LinkedHashSet<>();
        for (Object id : billIds) {
            wanted.add(Long.valueOf(id.toString()));
        }
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : rows) {
            long id = row.getLong("entry.billid");
            if (wanted.contains(id)) {
                ids.add(id);
            }
        }
        return new ArrayList<>(ids);
    }

    /** Settlement records in which the bills take part on either side, loaded with the given fields. */
    public static DynamicObject[] getSettleRecords(String recordEntity, String selectFields, String billEntity, Object[] billIds, QFilter extFilter) {
        QFilter main = mainFilter(billEntity, billIds);
        QFilter asst = asstFilter(billEntity, billIds);
        QFilter filter = main.or(asst);
        if (extFilter != null) {
            filter = filter.and(extFilter);
        }
        return BusinessDataServiceHelper.load(recordEntity, selectFields, new QFilter[]{filter});
    }
}
