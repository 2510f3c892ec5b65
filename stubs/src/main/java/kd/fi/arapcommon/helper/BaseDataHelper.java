// Stand-in for the shared AR/AP library (kd.fi.arapcommon): base data look-ups (exchange rates from bd_exrate, tax rates, base data versions) and the current user's permissions.
package kd.fi.arapcommon.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class BaseDataHelper {

    /** Whether the current user holds the permission item on the entity in the organisation. */
    public static boolean checkCurrentUserPermission(Long orgId, String appId, String entity, String permItemId) {
        if (orgId == null) {
            return false;
        }
        return PermissionServiceHelper.hasPerm(RequestContext.get().getCurrUserId(), entity, permItemId);
    }

    /** Whether the current user holds the permission item in every one of the organisations. */
    public static boolean checkCurrentUserPermission(String appId, String entity, String permItemId, Collection<Long> orgIds) {
        if (orgIds == null || orgIds.isEmpty()) {
            return false;
        }
        for (Long orgId : orgIds) {
            if (!checkCurrentUserPermission(orgId, appId, entity, permItemId)) {
                return false;
            }
        }
        return true;
    }

    /** Organisation id -> whether the current user holds the permission item there. */
    public static Map<Long, Boolean> loadCurrentUserOrgPermissionMap(String appId, String entity, String permItemId, Collection<Long> orgIds) {
        Map<Long, Boolean> result = new HashMap<>();
        for (Long orgId : orgIds) {
            result.put(orgId, checkCurrentUserPermission(orgId, appId, entity, permItemId));
        }
        return result;
    }

    /** Ids of every version of a base data record (the rows sharing its masterid). */
    public static List<Long> getBaseDataIds(String entity, long masterId) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, "id", new QFilter[]{new QFilter("masterid", "=", masterId)})) {
            ids.add(row.getLong("id"));
        }
        if (ids.isEmpty()) {
            ids.add(masterId);
        }
        return ids;
    }

    /** Base data an organisation may use: the records it created and those created by no organisation. */
    public static QFilter getBasedataFilter(String entity, Long orgId) {
        QFilter filter = new QFilter("createorg", "=", orgId);
        return filter.or(new QFilter("createorg", "=", 0L));
    }

    /** Limits the tax-rate choice to the enabled rates in force on the date. */
    public static void taxratefilter(Date date, BasedataEdit taxRateEdit) {
        if (taxRateEdit == null) {
            return;
        }
        taxRateEdit.addBeforeF7SelectListener(e -> {
            Date day = date == null ? new Date() : date;
            QFilter filter = new QFilter("enable", "=", "1");
            filter.and(new QFilter("activedate", "<=", day).or(new QFilter("activedate", "is null", null)));
            filter.and(new QFilter("expdate", ">=", day).or(new QFilter("expdate", "is null", null)));
            e.addCustomQFilter(filter);
        });
    }

    /**
     * The stored rate row (bd_exrate: exratetable, orgcur, cur, excval, quotetype, effectdate) of
     * the pair in force on the date; for the reverse pair only the value is inverted.
     */
    private static Object[] findRate(long exrateTableId, long srcCurrencyId, long destCurrencyId, Date date) {
        if (srcCurrencyId == destCurrencyId) {
            return new Object[]{BigDecimal.ONE, Boolean.FALSE};
        }
        for (int pass = 0; pass < 2; pass++) {
            long from = pass == 0 ? srcCurrencyId : destCurrencyId;
            long to = pass == 0 ? destCurrencyId : srcCurrencyId;
            QFilter filter = new QFilter("exratetable", "=", exrateTableId);
            filter.and(new QFilter("orgcur", "=", from));
            filter.and(new QFilter("cur", "=", to));
            if (date != null) {
                filter.and(new QFilter("effectdate", "<=", date));
            }
            DynamicObjectCollection rows = QueryServiceHelper.query("bd_exrate", "excval,quotetype,effectdate",
                    new QFilter[]{filter}, "effectdate desc");
            if (!rows.isEmpty()) {
                BigDecimal value = rows.get(0).getBigDecimal("excval");
                if (pass == 1 && value != null && value.signum() != 0) {
                    value = BigDecimal.ONE.divide(value, 10, RoundingMode.HALF_UP);
                }
                return new Object[]{value, rows.get(0).getBoolean("quotetype")};
            }
        }
        return null;
    }

    /** The rate from the source to the target currency on the date, or null when the table has none. */
    public static BigDecimal getExchangeRate(Long exrateTableId, Long srcCurrencyId, Long destCurrencyId, Date date) {
        if (exrateTableId == null || srcCurrencyId == null || destCurrencyId == null) {
            return null;
        }
        Object[] rate = findRate(exrateTableId, srcCurrencyId, destCurrencyId, date);
        return rate == null ? null : (BigDecimal) rate[0];
    }

    /** The rate expressed in the wanted quotation ("1" indirect, else direct). */
    public static BigDecimal getExchangeRate(Long exrateTableId, Long srcCurrencyId, Long destCurrencyId, String quotation, Date date) {
        if (exrateTableId == null || srcCurrencyId == null || destCurrencyId == null) {
            return null;
        }
        Object[] rate = findRate(exrateTableId, srcCurrencyId, destCurrencyId, date);
        if (rate == null || rate[0] == null) {
            return null;
        }
        BigDecimal value = (BigDecimal) rate[0];
        boolean storedIndirect = Boolean.TRUE.equals(rate[1]);
        boolean wantIndirect = "1".equals(quotation);
        if (storedIndirect != wantIndirect && value.signum() != 0) {
            value = BigDecimal.ONE.divide(value, 10, RoundingMode.HALF_UP);
        }
        return value;
    }

    /** {exchangeRate, quoteType (true = indirect)}, or null when the table has no rate for the pair. */
    public static Map<String, Object> getExchangeRateMap(long exrateTableId, long srcCurrencyId, long destCurrencyId, Date date) {
        Object[] rate = findRate(exrateTableId, srcCurrencyId, destCurrencyId, date);
        if (rate == null) {
            return null;
        }
        Map<String, Object> map = new HashMap<>();
        map.put("exchangeRate", rate[0]);
        map.put("quoteType", Boolean.TRUE.equals(rate[1]));
        return map;
    }
}
