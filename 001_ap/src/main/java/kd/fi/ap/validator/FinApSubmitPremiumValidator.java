/*
 * Validates retention amounts on submit and picks one of two checks for each bill. A retention
 * bill transferred from a payable bill is checked against its source. The stored transferred
 * amounts, plus those of earlier batch bills from the same source, plus its own amount, must not
 * exceed the source's retention amount. Any other bill that is not a write-off bill has its own
 * retention rate and amount checked. Source bills and stored transferred amounts are loaded up
 * front in two queries.
 */
package kd.fi.ap.validator;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 质保金校验：
 * 1. 质保金比例须在 0 到 100 之间，质保金金额不超过应付金额且方向一致；
 * 2. 由财务应付单转出的质保金应付单（ispremium，非冲销生成），同一源单转出的质保金应付金额之和不超过源单的质保金金额。
 */
public class FinApSubmitPremiumValidator extends AbstractValidator {

    @Override
    public Set<String> preparePropertys() {
        Set<String> fields = new HashSet<>(16);
        fields.add("billno");
        fields.add("ispremium");
        fields.add("iswrittenoff");
        fields.add("sourcebilltype");
        fields.add("sourcebillid");
        fields.add("premiumrate");
        fields.add("premiumamt");
        fields.add("pricetaxtotal");
        return fields;
    }

    private static final BigDecimal HUNDRED = new BigDecimal("100");

    @Override
    public void validate() {
        Set<Long> srcBillIds = new HashSet<>(8);
        // Ids of the batch bills are left out of the stored sums, so a bill that is already stored
        // is not counted twice when the second loop adds its own amount.
        Set<Long> curBillIds = new HashSet<>(8);
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            curBillIds.add(bill.getLong("id"));
            if (isPremiumFromFinAp(bill)) {
                srcBillIds.add(bill.getLong("sourcebillid"));
            }
        }
        Map<Long, DynamicObject> srcBillMap = new HashMap<>(8);
        // 源单已转出（不含本批次、未被冲销）的质保金应付金额
        Map<Long, BigDecimal> pushedAmtMap = new HashMap<>(8);
        if (!srcBillIds.isEmpty()) {
            for (DynamicObject src : QueryServiceHelper.query("ap_finapbill", "id,billno,premiumamt",
                    new QFilter[]{new QFilter("id", "in", srcBillIds)})) {
                srcBillMap.put(src.getLong("id"), src);
            }
            // Only retention bills from a payable source that are neither write-off bills nor
            // written off count as transferred.
            QFilter filter = new QFilter("sourcebillid", "in", srcBillIds)
                    .and(new QFilter("sourcebilltype", "=", "ap_finapbill"))
                    .and(new QFilter("ispremium", "=", Boolean.TRUE))
                    .and(new QFilter("iswrittenoff", "=", Boolean.FALSE))
                    .and(new QFilter("hadwrittenoff", "=", Boolean.FALSE));
            for (DynamicObject pushed : QueryServiceHelper.query("ap_finapbill", "id,sourcebillid,pricetaxtotal",
                    new QFilter[]{filter})) {
                if (curBillIds.contains(pushed.getLong("id"))) {
                    continue;
                }
                pushedAmtMap.merge(pushed.getLong("sourcebillid"), pushed.getBigDecimal("pricetaxtotal"), BigDecimal::add);
            }
        }
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            String billNo = bill.getString("billno");
            if (isPremiumFromFinAp(bill)) {
                long srcBillId = bill.getLong("sourcebillid");
                DynamicObject src = srcBillMap.get(srcBillId);
                // When the source bill is not found, no limit is applied to this bill.
                if (src == null) {
                    continue;
                }
                BigDecimal total = pushedAmtMap.getOrDefault(srcBillId, BigDecimal.ZERO).add(bill.getBigDecimal("pricetaxtotal"));
                // The running total is written back, so later batch bills from the same source
                // include this one; e.g. stored 300 against a source retention of 500, with two
                // batch bills of 150: the first totals 450 and passes, the second totals 600 and
                // fails.
                pushedAmtMap.put(srcBillId, total);
                // Absolute values are compared, so the limit also holds for negative bills.
                if (total.abs().compareTo(src.getBigDecimal("premiumamt").abs()) > 0) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                            "单据编号“%1$s”：质保金应付金额之和超过源单“%2$s”的质保金金额。", "FinApSubmitPremiumValidator_0", "fi-ap-opplugin"),
                            billNo, src.getString("billno")));
                }
                continue;
            }
            // 冲销生成的单据沿用源单的质保金，不再校验
            if (bill.getBoolean("iswrittenoff")) {
                continue;
            }
            BigDecimal premiumRate = bill.getBigDecimal("premiumrate");
            BigDecimal premiumAmt = bill.getBigDecimal("premiumamt");
            BigDecimal priceTaxTotal = bill.getBigDecimal("pricetaxtotal");
            // Rate bounds are inclusive: 0 and 100 pass, while -1 and 100.5 fail. A bad rate skips
            // the amount check.
            if (premiumRate.signum() < 0 || premiumRate.compareTo(HUNDRED) > 0) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                        "单据编号“%1$s”：质保金比例须在0到100之间。", "FinApSubmitPremiumValidator_1", "fi-ap-opplugin"), billNo));
            } else if (premiumAmt.signum() != 0 && (premiumAmt.signum() != priceTaxTotal.signum()
                    || premiumAmt.abs().compareTo(priceTaxTotal.abs()) > 0)) {
                // A zero amount always passes. Otherwise, for a total of -1000, an amount of -200
                // passes, 200 fails on sign, and -1200 fails on size.
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                        "单据编号“%1$s”：质保金金额不能超过应付金额，且须与应付金额方向一致。", "FinApSubmitPremiumValidator_2", "fi-ap-opplugin"),
                        billNo));
            }
        }
    }

    /**
     * True for a retention bill whose source type is the payable bill and which is not itself a
     * write-off bill.
     */
    private boolean isPremiumFromFinAp(DynamicObject bill) {
        return bill.getBoolean("ispremium") && !bill.getBoolean("iswrittenoff")
                && "ap_finapbill".equals(bill.getString("sourcebilltype"));
    }
}
