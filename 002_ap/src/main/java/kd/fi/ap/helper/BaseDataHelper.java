/*
 * Thin payables wrappers over the shared arap BaseDataHelper and a settlement type query. Rates
 * come from the rate table set on the org's ap_init, and permission checks fix the app to "ap".
 * The default settlement type is found by scanning the enabled types.
 */
package kd.fi.ap.helper;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.helper.InitHelper;

/**
 * 应付基础资料读取：汇率、功能权限、默认结算方式
 */
public class BaseDataHelper {

    private BaseDataHelper() {
    }

    /**
     * 按组织应付初始化的汇率表，取币别到本位币在业务日期的汇率；币别相同为 1
     */
    public static BigDecimal getExchangeRate(Long currencyId, Long baseCurrencyId, Long orgId, Date bizDate) {
        // Equal ids short-circuit to 1, while a null currencyId skips this and goes on to the
        // table lookup.
        if (currencyId != null && currencyId.equals(baseCurrencyId)) {
            return BigDecimal.ONE;
        }
        InitHelper init = new InitHelper(orgId, "ap_init");
        DynamicObject exrateTable = init.getExrateTable();
        // Without a rate table the result is null, not 1.
        if (exrateTable == null) {
            return null;
        }
        return kd.fi.arapcommon.helper.BaseDataHelper.getExchangeRate(
                Long.valueOf(exrateTable.getPkValue().toString()), currencyId, baseCurrencyId, bizDate);
    }

    /**
     * 当前用户在组织下对应付实体是否有该功能权限
     */
    public static boolean checkCurrentUserPermission(Long orgId, String entityId, String permItemId) {
        return kd.fi.arapcommon.helper.BaseDataHelper.checkCurrentUserPermission(orgId, "ap", entityId, permItemId);
    }

    /**
     * 默认结算方式：已启用的结算方式中编码最小的一个，没有时为 null
     */
    public static Object getDefaultSettleType() {
        DynamicObject defaultType = null;
        for (DynamicObject settleType : QueryServiceHelper.query("bd_settlementtype", "id,number",
                new QFilter[]{new QFilter("enable", "=", Boolean.TRUE)})) {
            // Numbers compare as text, so "10" wins over "9", and on a tie the first row read is
            // kept.
            if (defaultType == null || settleType.getString("number").compareTo(defaultType.getString("number")) < 0) {
                defaultType = settleType;
            }
        }
        return defaultType == null ? null : defaultType.get("id");
    }
}
