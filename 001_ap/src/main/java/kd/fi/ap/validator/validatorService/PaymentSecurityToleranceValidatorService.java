/*
 * Picks out payable summary keys whose summed amount or base quantity is over tolerance against
 * their core bill. The public entry runs one pass for amounts and one for quantities, each only
 * when requested. Each pass first drops keys that may overpay or that do not exceed the core
 * value. It sends the rest to ToleranceMatchService, one call per core bill type, and collects the
 * keys the service reports. Nothing is kept between calls.
 */
package kd.fi.ap.validator.validatorService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.fi.ap.mservice.ToleranceMatchService;
import kd.fi.arapcommon.vo.CoreBillInfo;

/**
 * 付款安全容差校验：按核心单据（采购订单、采购合同、委外订单）汇总的应付金额、基本数量超过核心单据时，
 * 交由容差服务判断是否超出容差，返回超出容差的汇总键（核心单据id_分录id_组织id_供应商id）。
 * 结果中 "amt" 为金额超容差的键，"qty" 为数量超容差的键。
 */
public class PaymentSecurityToleranceValidatorService {

    private static final String AMT = "amt";

    private static final String QTY = "qty";

    /**
     * Only static methods are offered, so the class is not instantiated.
     */
    private PaymentSecurityToleranceValidatorService() {
    }

    public static Map<String, List<String>> getQtyTolearnceResult(Map<String, CoreBillInfo> coreBillInfoGroupByOrg,
            boolean isValidataQty, boolean isValidataAmt, String entityKey) {
        // A key is present only for the checks requested, so a missing "amt" or "qty" means that
        // check was not run, while an empty list means it ran with nothing over.
        Map<String, List<String>> result = new HashMap<>(4);
        if (coreBillInfoGroupByOrg == null || coreBillInfoGroupByOrg.isEmpty()) {
            return result;
        }
        if (isValidataAmt) {
            result.put(AMT, getOverToleranceKeys(coreBillInfoGroupByOrg, entityKey, true));
        }
        if (isValidataQty) {
            result.put(QTY, getOverToleranceKeys(coreBillInfoGroupByOrg, entityKey, false));
        }
        return result;
    }

    /**
     * 汇总值超过核心单据值（按绝对值）的键，按核心单据类型分组交给容差服务
     */
    private static List<String> getOverToleranceKeys(Map<String, CoreBillInfo> infos, String entityKey, boolean isAmt) {
        // LinkedHashMap keeps the order in which core bill types are first met, so the service
        // calls run in that order.
        Map<String, List<Map<String, Object>>> paramsByType = new LinkedHashMap<>(4);
        // Holds every key sent to the service, used afterwards to ignore any returned key that was
        // not sent.
        Map<String, Map<String, Object>> pk2Param = new HashMap<>(16);
        for (Map.Entry<String, CoreBillInfo> entry : infos.entrySet()) {
            CoreBillInfo info = entry.getValue();
            if (info.isAllowOverPay()) {
                continue;
            }
            BigDecimal controlValue = isAmt ? info.getSumAmt() : info.getSumBaseQty();
            BigDecimal contrastValue = isAmt ? info.getCoreBillAmt() : info.getCoreBaseQtyUp();
            // Compares absolute values: a sum of -120 against a core value of 100 goes on to the
            // service, while 100 against 100, or 90 against -100, is skipped.
            if (controlValue == null || contrastValue == null || controlValue.abs().compareTo(contrastValue.abs()) <= 0) {
                continue;
            }
            Map<String, Object> param = new HashMap<>(16);
            param.put("pk", entry.getKey());
            param.put("bos_org", info.getOrgId());
            param.put("bd_supplier", info.getSupplierId());
            param.put("bd_currency", info.getCurrencyId());
            param.put("bd_material", info.getMaterialId());
            param.put("controlvalue", controlValue);
            param.put("contrastvalue", contrastValue);
            // Amount checks carry the amount precision and quantity checks the quantity precision.
            param.put("precision", isAmt ? info.getAmtPrecision() : info.getQtyPrecision());
            paramsByType.computeIfAbsent(info.getCoreBillType(), k -> new ArrayList<>(8)).add(param);
            pk2Param.put(entry.getKey(), param);
        }
        List<String> overKeys = new ArrayList<>(8);
        if (paramsByType.isEmpty()) {
            return overKeys;
        }
        ToleranceMatchService service = new ToleranceMatchService();
        // The field pair depends on the check: price-tax total against total amount, or base unit
        // quantity against base quantity.
        String srcField = isAmt ? "e_pricetaxtotal" : "e_baseunitqty";
        String targetField = isAmt ? "totalallamount" : "baseqty";
        for (Map.Entry<String, List<Map<String, Object>>> typeParams : paramsByType.entrySet()) {
            Map<String, Object> results = service.getAllResult(entityKey, typeParams.getKey(), srcField, targetField,
                    typeParams.getValue());
            // A null reply for one type skips only that type; the other types are still read.
            if (results == null) {
                continue;
            }
            for (Map.Entry<String, Object> reasonResult : results.entrySet()) {
                @SuppressWarnings("unchecked")
                List<String> pks = (List<String>) reasonResult.getValue();
                if (pks == null) {
                    continue;
                }
                for (String pk : pks) {
                    // Every key sent here already exceeds its core bill value, so all keys the service
                    // reports as failing are over tolerance.
                    if (pk2Param.containsKey(pk) && !overKeys.contains(pk)) {
                        // The contains check keeps each key once, in the order first reported,
                        // even when several result groups list it.
                        overKeys.add(pk);
                    }
                }
            }
        }
        return overKeys;
    }
}
