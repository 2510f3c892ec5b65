/*
 * Queries AP closing balances for the orgs and asstacts named in a list of parameter maps, grouped
 * by org, asstact, currency and base currency, and logs and wraps each result row in a
 * BalanceResultRowVo.
 */
package kd.fi.ap.mservice.balance;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.balance.BalanceQuerier;
import kd.fi.arapcommon.balance.BalanceType;
import kd.fi.arapcommon.util.DateUtils;

public class SupplierBalanceQueryServiceV2 {

    private static final Log logger = LogFactory.getLog(SupplierBalanceQueryServiceV2.class);

    /**
     * Grouping columns for the query; BalanceResultRowVo reads these same names from each row.
     */
    private static final List<String> BALANCE_DIMENSIONS = new ArrayList<>(4);

    static {
        BALANCE_DIMENSIONS.add("org");
        BALANCE_DIMENSIONS.add("asstact");
        BALANCE_DIMENSIONS.add("currency");
        BALANCE_DIMENSIONS.add("basecurrency");
    }

    /**
     * 查询期末余额
     *
     * @param params 过滤参数
     * @return 查询结果
     */
    public static List<BalanceResultRowVo> queryBalance(List<Map<String, Object>> params) {
        // The maps' org and asstact values are cast unchecked to Long, and their pairing is lost:
        // orgs and asstacts are passed separately, so params {org1, A} and {org2, B} can also
        // return org1 with B.
        List<Long> orgIds = (List) params.stream().map(param -> param.get("org")).distinct().collect(Collectors.toList());
        Set<Long> asstactIds = (Set) params.stream().map(param -> param.get("asstact")).collect(Collectors.toSet());

        // 取次日作为查询截止日期
        Date standardCloseDate = DateUtils.getDataFormat(DateUtils.getNextDay(new Date(), 1), false);

        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("asstact", "in", asstactIds));

        List<BalanceResultRowVo> result = new ArrayList<>();

        BalanceQuerier balanceQuerier = new BalanceQuerier(BalanceType.AP_FIN);
        // try-with-resources closes the DataSet even when reading a row throws.
        try (final DataSet balanceDataSet = balanceQuerier.queryBalance(orgIds, standardCloseDate, BALANCE_DIMENSIONS, filters)){
            while (balanceDataSet.hasNext()) {
                Row row = balanceDataSet.next();

                logger.info("queryBalance,org:{},asstact:{},currency:{},basecurrency:{},localperiodamt:{},periodamt:{}"
                        , row.getLong("org"), row.getLong("asstact"), row.getLong("currency"), row.getLong("basecurrency"), row.getBigDecimal("localperiodamt"), row.getBigDecimal("periodamt"));
                result.add(new BalanceResultRowVo(row));
            }
        }
        return result;
    }
}
