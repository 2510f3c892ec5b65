// Stand-in for the host platform (kd.bos): base data as an org sees it, read from the store.
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataServiceHelper {

    /**
     * The base data matching the filter that the org may use: the rows of that org (its declared use org
     * field, else its create org field); rows that name no org, and entities that declare neither field,
     * are shared by every org.
     */
    public static DynamicObjectCollection queryBaseData(String entityNumber, Object orgId, QFilter filter,
            String selectFields) {
        List<QFilter> filters = new ArrayList<>();
        if (filter != null) {
            filters.add(filter);
        }
        DataEntityPropertyCollection fields = EntityMetadataCache.getDataEntityType(entityNumber).getProperties();
        String orgField = fields.get("useorg") != null ? "useorg" : fields.get("createorg") != null ? "createorg" : null;
        if (orgField != null && orgId != null) {
            filters.add(new QFilter(orgField, "=", orgId).or(new QFilter(orgField, "is null", null)));
        }
        return QueryServiceHelper.query(entityNumber, selectFields, filters.toArray(new QFilter[0]));
    }

    /**
     * Whether rates from the source to the target currency are quoted indirectly on the date: read from the
     * latest currency conversion setting (bd_currencyconvert: srccurrency, destcurrency, effectdate,
     * quotation "1" = indirect) in force on the date; direct when there is none.
     */
    public static boolean getRateConversionConfig(long srcCurrencyId, long destCurrencyId, Date date) {
        QFilter filter = new QFilter("srccurrency", "=", srcCurrencyId).and(new QFilter("destcurrency", "=", destCurrencyId));
        if (date != null) {
            filter.and(new QFilter("effectdate", "<=", date));
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("bd_currencyconvert", "quotation,effectdate",
                new QFilter[]{filter}, "effectdate desc");
        if (rows.isEmpty()) {
            return false;
        }
        DynamicObject latest = rows.get(0);
        return "1".equals(latest.getString("quotation"));
    }
}
