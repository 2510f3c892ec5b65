/*
 * Checks whether the amounts requested on payment applications exceed the supplier balance, per
 * settlement org, supplier master and settlement currency. doValidator sums the approved amounts
 * of qualifying detail rows in the given bills. It then adds the outstanding amount of other open
 * payment applications for the same dimensions. Each total is compared with the period amount that
 * SupplierBalanceQueryServiceV2 reports. Each total above its balance yields one localized message
 * naming org, supplier, excess and currency.
 */
package kd.fi.ap.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.mservice.balance.BalanceResultRowVo;
import kd.fi.ap.mservice.balance.SupplierBalanceQueryServiceV2;
import kd.fi.arapcommon.excecontrol.IExecCtrlService;

/**
 * 付款申请单供应商余额控制：校验申请金额是否超出供应商余额
 */
public class PayApplySupplierBalanceCtrlService implements IExecCtrlService<Object> {
    private static final Log logger = LogFactory.getLog(PayApplySupplierBalanceCtrlService.class);

    @Override
    public <T> T execute(Object... param) {
        // Returns null when nothing is passed. Callers must pass the bills as the varargs array
        // itself, since the whole array is cast to DynamicObject[].
        if (param == null || param.length == 0) {
            return null;
        }
        DynamicObject[] bills = (DynamicObject[]) param;
        return (T) doValidator(bills);
    }

    /**
     * Groups amounts by settlement org, supplier master id and settlement currency. equals and
     * hashCode use the same three fields, so keys built from batch rows and from history rows land
     * on one map entry.
     */
    private static class DimensionKey {
        Long orgId;
        Long asstactId;
        Long currencyId;
        public DimensionKey(Long orgId, Long asstactId, Long currencyId) {
            this.orgId = orgId;
            this.asstactId = asstactId;
            this.currencyId = currencyId;
        }
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            DimensionKey that = (DimensionKey) o;
            return orgId.equals(that.orgId) && asstactId.equals(that.asstactId) && currencyId.equals(that.currencyId);
        }
        @Override
        public int hashCode() {
            return Objects.hash(orgId, asstactId, currencyId);
        }
    }

    private List<String> doValidator(DynamicObject[] bills) {
        List<String> result = new ArrayList<>(16);
        List<Map<String, Object>> queryParams = new ArrayList<>(16);
        Set<Long> orgIds = new HashSet<>(16);
        Set<Long> currencyIds = new HashSet<>(16);
        Map<Long, String> orgNameMap = new HashMap<>(16);
        Map<String, String> supplierNameMap = new HashMap<>(16);
        Map<DimensionKey, BigDecimal> supplierUnPaidAmtMap = new HashMap<>(16);
        Set<Long> billIds = new HashSet<>(16);
        // Collects supplier ids from every qualifying row first, so masters are resolved in one
        // query. If no bill has a supplier row, the method returns null.
        Set<Long> asstactIds = getSupplierIds(bills);
        if (asstactIds.size() == 0) {
            return null;
        }
        Map<Long, Long> supplierId2MasterIds = getSupplierId2MasterIds(asstactIds);
        for (DynamicObject bill : bills) {
            Object settleOrg = bill.get("settleorg");
            Object settleCurrency = bill.get("settlecurrency");
            // Bills lacking a settlement org or currency are left out entirely, including from
            // billIds, so their rows add nothing.
            if (settleCurrency == null || settleOrg == null) {
                continue;
            }
            billIds.add(bill.getLong("id"));
            Long orgId = bill.getLong("settleorg.id");
            Long currencyId = bill.getLong("settlecurrency.id");
            orgIds.add(orgId);
            currencyIds.add(currencyId);
            orgNameMap.put(orgId, bill.getString("settleorg.name"));
            iterateSupplierEntry(bill, row -> {
                Long asstactId = row.getLong("e_asstact.id");
                // Falls back to the row's own supplier id when bd_supplier returned no master for
                // it.
                Long masterId = supplierId2MasterIds.getOrDefault(asstactId, asstactId);
                // The name key uses the master id, the same way getSupplierName rebuilds it from a
                // DimensionKey; the last row with that org and master sets the name.
                String asstStr = orgId + "_" + masterId;
                supplierNameMap.put(asstStr, row.getString("e_asstact.name"));
                DimensionKey key = new DimensionKey(orgId, masterId, currencyId);
                BigDecimal upPaidAmt = row.getBigDecimal("e_approvedamt");
                BigDecimal sumUnPaidAmt = supplierUnPaidAmtMap.get(key);
                // The first row of a dimension opens its total and registers one balance query;
                // later rows only add. Example: rows of 100 and 50 on the same org, master and
                // currency give 150 and one query param.
                if (sumUnPaidAmt == null) {
                    supplierUnPaidAmtMap.put(key, upPaidAmt);
                    addQueryParams(queryParams, orgId, currencyId, masterId);
                } else {
                    supplierUnPaidAmtMap.put(key, sumUnPaidAmt.add(upPaidAmt));
                }
            });
        }
        if (supplierUnPaidAmtMap.size() == 0) {
            return null;
        }
        // Must follow the loop, because it only raises totals for dimensions already in the map.
        getSupplierUnPaidAmt(orgIds, asstactIds, supplierId2MasterIds, supplierUnPaidAmtMap, billIds);

        List<BalanceResultRowVo> balanceQueryResults = SupplierBalanceQueryServiceV2.queryBalance(queryParams);
        // Throws when any org in the batch has no ap_init record.
        Map<Long, Long> orgBaseCurrencyMap = getOrgBaseCurrencyMap(orgIds);
        Map<Long, String> currencyNameMap = getCurrencyNameMap(currencyIds);
        supplierUnPaidAmtMap.entrySet().forEach(entry -> {
            BigDecimal unPaidAmt = entry.getValue();
            if (unPaidAmt == null) {
                return;
            }
            DimensionKey dimensionKey = entry.getKey();
            Long asstactId = dimensionKey.asstactId;
            Long orgId = dimensionKey.orgId;
            Long currencyId = dimensionKey.currencyId;
            AtomicReference<BigDecimal> periodAmount = new AtomicReference<>(BigDecimal.ZERO);
            // Takes any balance row for the same supplier master, currency and org whose base
            // currency equals the org's. If none matches, the balance stays zero and the whole
            // total counts as excess.
            balanceQueryResults.stream()
                    .filter(queryResult -> queryResult.getAsstactPk().equals(asstactId) &&
                            queryResult.getCurrencyPk().equals(currencyId) && queryResult.getOrgPk().equals(orgId) &&
                            orgBaseCurrencyMap.get(orgId).equals(queryResult.getBaseCurrencyPk()))
                    .findAny().ifPresent(balanceResultRowVo -> periodAmount.set(balanceResultRowVo.getPeriodAmount()));
            // Example: batch rows of 300 plus another open bill with 200 approved and 50 paid give
            // 450. A period amount of 400 leaves 50, which is reported; a difference of zero or
            // less adds nothing.
            BigDecimal dif = unPaidAmt.subtract(periodAmount.get());
            if (dif.compareTo(BigDecimal.ZERO) > 0) {
                String asstName = getSupplierName(supplierNameMap, asstactId, orgId);
                // A dimension with no stored name produces no message.
                if (asstName == null) {
                    return;
                }
                String message = String.format(ResManager.loadKDString("组织：%1$s，供应商：%2$s，将超额 %3$s %4$s。",
                        "PayApplySupplierBalanceSubmitValidator_0", "fi-ap-opplugin", new Object[0]),
                        orgNameMap.get(orgId), asstName, dif, currencyNameMap.get(currencyId));
                logger.info("PayApply amount exceed,orgId:{},asstactId:{},currencyId:{},unPaidAmt:{},periodAmount:{},message:{}",
                        orgId, asstactId, currencyId, unPaidAmt, periodAmount, message);
                result.add(message);
            }
        });
        return result;
    }

    /**
     * Builds one param map per distinct dimension, with the supplier given by its master id.
     */
    private void addQueryParams(List<Map<String, Object>> queryParams, Long orgId, Long currencyId, Long masterId) {
        Map<String, Object> param = new HashMap<>(16);
        param.put("org", orgId);
        param.put("asstact", masterId);
        param.put("currency", currencyId);
        queryParams.add(param);
    }

    private String getSupplierName(Map<String, String> supplierNameMap, Long asstactId, Long orgId) {
        String asstStr = orgId + "_" + asstactId;
        return supplierNameMap.get(asstStr);
    }

    private void iterateSupplierEntry(DynamicObject bill, Consumer<DynamicObject> entryRowConsumer) {
        DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
        for (DynamicObject row : entry) {
            if (isSupplierEntry.apply(row)) {
                entryRowConsumer.accept(row);
            }
        }
    }

    /**
     * Shared by getSupplierIds and iterateSupplierEntry, so the ids resolved to masters and the
     * rows summed follow one filter. A row qualifies when its biztype is not "202", its
     * counterparty type is "bd_supplier" and a counterparty is set.
     */
    private static final Function<DynamicObject, Boolean> isSupplierEntry = row -> {
        String payType = row.getString("e_paymenttype.biztype");
        if ("202".equals(payType)) {
            return false;
        }
        String asstactType = row.getString("e_asstacttype");
        if (!"bd_supplier".equals(asstactType)) {
            return false;
        }
        Object asstact = row.get("e_asstact");
        if (asstact == null) {
            return false;
        }
        return true;
    };

    /**
     * Spans every bill, including bills that doValidator later skips for a missing org or
     * currency.
     */
    private Set<Long> getSupplierIds(DynamicObject[] bills) {
        Set<Long> asstactIds = new HashSet<>(16);
        for (DynamicObject bill : bills) {
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
            for (DynamicObject row : entry) {
                if (isSupplierEntry.apply(row)) {
                    asstactIds.add(row.getLong("e_asstact.id"));
                }
            }
        }
        return asstactIds;
    }

    private Map<Long, Long> getSupplierId2MasterIds(Set<Long> asstactIds) {
        Map<Long, Long> supplierId2MasterIds = new HashMap<>(16);
        // Suppliers the query does not return get no entry; callers then fall back to the original
        // id.
        DynamicObjectCollection suppliers = QueryServiceHelper.query("bd_supplier", "id,masterid",
                new QFilter[]{new QFilter("id", "in", asstactIds)});
        for (DynamicObject supplier : suppliers) {
            supplierId2MasterIds.put(supplier.getLong("id"), supplier.getLong("masterid"));
        }
        return supplierId2MasterIds;
    }

    /**
     * Maps each org to the standardcurrency on its ap_init record and fails fast if any requested
     * org has none.
     */
    private Map<Long, Long> getOrgBaseCurrencyMap(Set<Long> orgIds) {
        Map<Long, Long> orgBaseCurrencyMap = new HashMap<>();
        QFilter qFilter = new QFilter("org", "in", orgIds);
        DynamicObject[] apInits = BusinessDataServiceHelper.load("ap_init",
                "id,org,standardcurrency", qFilter.toArray());
        Arrays.stream(apInits).forEach(apInit -> {
            orgBaseCurrencyMap.put((Long) apInit.getDynamicObject("org").getPkValue(), (Long) apInit.getDynamicObject("standardcurrency").getPkValue());
        });
        orgIds.stream().forEach(orgId -> {
            if (!orgBaseCurrencyMap.containsKey(orgId)) {
                throw new RuntimeException("orgid:" + orgId + " has no baseCurrency");
            }
        });
        return orgBaseCurrencyMap;
    }

    /**
     * Uses each currency's name in the current locale. Ids with no bd_currency record are absent,
     * so the message shows null for them.
     */
    public static Map<Long, String> getCurrencyNameMap(Set<Long> currencyIds) {
        QFilter qFilter = new QFilter("id", "in", currencyIds);
        DynamicObject[] bdCurrencies = BusinessDataServiceHelper.load("bd_currency",
                "id,name", qFilter.toArray());
        Map<Long, String> currencyNameMap = new HashMap<>();
        Arrays.stream(bdCurrencies).forEach(currency -> {
            currencyNameMap.put((Long) currency.getPkValue(), ((ILocaleString) currency.get("name")).getLocaleValue());
        });
        return currencyNameMap;
    }

    /**
     * Adds to each batch total the outstanding amount of other payment applications that still
     * count against the same supplier.
     */
    private void getSupplierUnPaidAmt(Set<Long> orgIds, Set<Long> asstactIds, Map<Long, Long> supplierId2MasterIds,
            Map<DimensionKey, BigDecimal> supplierUnPaidAmtMap, Set<Long> billIds) {

        // Adds master ids into the caller's asstactIds set in place, and the entry master filter
        // below uses that set.
        for (Map.Entry<Long, Long> entrySet : supplierId2MasterIds.entrySet()) {
            asstactIds.add(entrySet.getValue());
        }
        // Other bills count only if they are in a batch org, unpaid or in payment, in bill status
        // B, C or E, and have an entry row in close status "A".
        QFilter orgFilter = new QFilter("settleorg", "in", orgIds);
        QFilter payStatusFilter = new QFilter("paystatus", "in",
                new String[]{"Unpaid", "Inpayment"});
        QFilter statusFilter = new QFilter("billstatus", "in",
                new String[]{"B", "C", "E"});
        QFilter asstactFilter = new QFilter("entry.e_asstact.masterid", "in",
                asstactIds);
        QFilter closeStatus = new QFilter("entry.e_closestatus", "=", "A");
        DynamicObjectCollection historyBills = QueryServiceHelper.query("ap_payapply",
                "id,settleorg,settlecurrency,entry.e_asstact.masterid,entry.e_approvedamt,entry.e_paidamt,entry.e_paymenttype.biztype",
                new QFilter[]{orgFilter, payStatusFilter, statusFilter, asstactFilter, closeStatus});

        // Each result row carries entry-level fields next to its bill's id, org and currency, so
        // one bill can contribute several rows.
        for (DynamicObject bill : historyBills) {
            Long billId = bill.getLong("id");
            String payType = bill.getString("entry.e_paymenttype.biztype");
            // 不存在当前校验内并且付款类型不等于预付款
            if (!billIds.contains(billId) && !"202".equals(payType)) {
                Long asstactId = bill.getLong("entry.e_asstact.masterid");
                DimensionKey key = new DimensionKey(bill.getLong("settleorg"), asstactId,
                        bill.getLong("settlecurrency"));
                BigDecimal sumUnPaidAmt = supplierUnPaidAmtMap.get(key);
                // Only dimensions present in the batch are extended; other org, supplier or
                // currency combinations are ignored.
                if (sumUnPaidAmt == null) {
                    continue;
                }
                // Outstanding means approved minus paid; for example, 200 approved with 50 paid
                // adds 150.
                BigDecimal curBillUnPaidAmt = bill.getBigDecimal("entry.e_approvedamt")
                        .subtract(bill.getBigDecimal("entry.e_paidamt"));
                supplierUnPaidAmtMap.put(key, sumUnPaidAmt.add(curBillUnPaidAmt));
            }
        }
    }

}
