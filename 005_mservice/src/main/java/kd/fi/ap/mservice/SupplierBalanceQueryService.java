/*
 * Returns, for each requested org/asstact/currency triple, the AP financial balance in that
 * currency and the local-currency balance summed over every currency for the org/asstact pair.
 * queryBalance first gathers the org and asstact ids from the params. It then makes a single
 * BalanceQuerier call for all of those orgs, using tomorrow's date and the four dimensions from
 * getBalanceDimensions. The returned rows are indexed into one map under two key shapes. A second
 * pass over the params, in their order, builds one output map per param and uses zero where no row
 * matched.
 */
package kd.fi.ap.mservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.balance.BalanceQuerier;
import kd.fi.arapcommon.balance.BalanceType;
import kd.fi.arapcommon.util.DateUtils;

/**
 * 供应商余额查询
 **/
public class SupplierBalanceQueryService {

    /**
     * 根据查询条件查询余额
     */
    public List<Map<String, Object>> queryBalance(List<Map<String, Object>> params) {
        List<Map<String, Object>> balanceList = new ArrayList<Map<String, Object>>(16);
        Set<Long> orgIds = new HashSet<>(16);
        Set<Long> asstactIds = new HashSet<>(16);
        Map<String, BigDecimal> balanceMap = new HashMap<String, BigDecimal>(16);
        // Each param must hold Long values under "org" and "asstact"; any other number type fails
        // the cast.
        for (Map<String, Object> param : params) {
            Long orgId = (Long) param.get("org");
            // 多核算主体
            orgIds.add(orgId);
            asstactIds.add((Long) param.get("asstact"));

        }
        // 标准关账日期：取次日
        Date standardCloseDate = DateUtils.getDataFormat(DateUtils.getNextDay(new Date(), 1), false);
        // 获取核算维度
        List<String> balanceDimensions = getBalanceDimensions();
        //取数过滤条件
        List<QFilter> filters = new ArrayList<>(16);
        // The filter covers every requested asstact for every requested org, so rows for
        // org/asstact pairs nobody asked for are also read. They are stored but never looked up.
        filters.add(new QFilter("asstact", "in", asstactIds));
        BalanceQuerier querier = new BalanceQuerier(BalanceType.AP_FIN);
        DataSet blDataSet = querier.queryBalance(new ArrayList<>(orgIds), standardCloseDate, balanceDimensions, filters);
        try {
        while (blDataSet.hasNext()) {
            Row row = blDataSet.next();
            // For org 1, asstact 2 and currency 3, the currency key is "1_2_3" and the base key is
            // "1_2".
            String currencyKey = row.getLong("org") + "_" + row.getLong("asstact") + "_" + row.getLong("currency");
            String baseCurrencyKey = row.getLong("org") + "_" + row.getLong("asstact");
            // If several rows share org, asstact and currency but differ in basecurrency, the last
            // row's periodamt replaces the earlier ones. The local amount below keeps adding all
            // of them.
            balanceMap.put(currencyKey, row.getBigDecimal("periodamt"));
            BigDecimal localPeriodAmt = balanceMap.get(baseCurrencyKey);
            // 本位币余额,相同本位币
            if (localPeriodAmt == null) {
                balanceMap.put(baseCurrencyKey, row.getBigDecimal("localperiodamt"));
            } else {
                // Example: rows for org 1 and asstact 2 with localperiodamt 50 in currency 3 and
                // 30 in currency 4 leave "1_2" at 80.
                balanceMap.put(baseCurrencyKey, localPeriodAmt.add(row.getBigDecimal("localperiodamt")));
            }
        }
        } finally {
            // Runs even when reading a row throws, so the DataSet is always released.
            blDataSet.close();
        }

        // Output follows the params one to one, so duplicate params give duplicate entries. A null
        // currency gives the key "1_2_null", which never matches, so the balance is zero.
        for (Map<String, Object> param : params) {
            Long orgId = (Long) param.get("org");
            Long asstactId = (Long) param.get("asstact");
            Long currencyId = (Long) param.get("currency");
            String currencyKey = orgId + "_" + asstactId + "_" + currencyId;
            String baseCurrencyKey = orgId + "_" + asstactId;
            // 余额
            BigDecimal balanceAmt = balanceMap.getOrDefault(currencyKey, BigDecimal.ZERO);
            BigDecimal localBalanceAmt = balanceMap.getOrDefault(baseCurrencyKey, BigDecimal.ZERO);
            Map<String, Object> map = new HashMap<String, Object>(16);
            map.put("org", orgId);
            map.put("asstact", asstactId);
            map.put("currency", currencyId);
            map.put("balanceamt", balanceAmt);
            map.put("localbalanceamt", localBalanceAmt);
            balanceList.add(map);
        }
        return balanceList;
    }

    /**
     * 获取核算维度
     */
    private List<String> getBalanceDimensions() {
        // Adding basecurrency as a dimension makes the rows finer than org/asstact/currency, which
        // is why the currency-level put above can be overwritten.
        List<String> balanceDimensions = new ArrayList<>(16);
        balanceDimensions.add("org");
        balanceDimensions.add("asstact");
        balanceDimensions.add("currency");
        balanceDimensions.add("basecurrency");
        return balanceDimensions;
    }
}
