/*
 * Splits a main bill's amount and tax differences across match-object rows that may span several
 * generations, reading each generation's fields with the suffix InvoiceMatchHelper.getSuffix gives
 * for its generation number. Each row is weighted by its current matched tax, or by its current
 * matched total amount when every row's tax is zero, and rows whose weight is zero get nothing.
 * Every weighted row but the last gets a share truncated to the currency precision. The last row
 * of the last generation takes what is left, capped so it cannot push that row's amount or tax
 * past zero, and any part it cannot hold is pushed back up through the earlier rows. Results are
 * keyed by each row's bill entry id and hold amtdiff, taxdiff and their sum amttotaldiff.
 */
package kd.fi.ap.business.invoicematchv2.service.calculator;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.ap.business.invoicematchv2.helper.InvoiceMatchHelper;

/**
 * 发票匹配分摊差异---按比例分摊
 */
public class InvoiceMatchProportionCalculator {

    /**
     * 子单要分摊的差异值
     * @param allMatchObjectList  每一代匹配对象集合
     * @param totalDiff   主单的差异值
     * @return Map<Long, Map<String, BigDecimal>>
     */
    public Map<Long, Map<String, BigDecimal>> loadMatchObjectDiffMap(List<List<DynamicObject>> allMatchObjectList, Map<String, BigDecimal> totalDiff, DynamicObject currency) {
        List<List<DynamicObject>> allNoZeroMatchObjects = new ArrayList<>(allMatchObjectList.size());
        Map<Long, Map<String, BigDecimal>> result = new HashMap<>(allNoZeroMatchObjects.size());
        // Two decimals apply only when no currency is passed; otherwise the currency's amount
        // precision governs every truncation below.
        int precision = 2;
        if (currency!=null) {
             precision = currency.getInt("amtprecision"); //分摊计算必须用 币别精度
        }

        // Starts true and is cleared by the first non-zero current matched tax in any generation;
        // the inner break only stops scanning that generation's list.
        boolean isTaxZero = true;
        BigDecimal remainAmt = totalDiff.get("amtdiff");
        BigDecimal remainTax = totalDiff.get("taxdiff");

        // 判断所有匹配对象的本次匹配税额是否都为零
        for (int i = 0; i < allMatchObjectList.size(); i++) {
            List<DynamicObject> matchObjectList = allMatchObjectList.get(i);
            String suffix = InvoiceMatchHelper.getSuffix(i + 1);
            for (DynamicObject matchObject : matchObjectList) {
                BigDecimal tax = matchObject.getBigDecimal("curmatchtax_" + suffix); // 本次匹配单据的税
                if (tax.compareTo(BigDecimal.ZERO) != 0) {
                    isTaxZero = false;
                    break ;
                }
            }
        }
        // With any tax present the split follows tax, so rows with an amount but no tax drop out
        // of the split entirely.
        String curMatchField = isTaxZero ? "curmatchtotalamt_" : "curmatchtax_";
        // 筛选出所有非零的匹配对象
        for (int i = 0; i < allMatchObjectList.size(); i++) {
            List<DynamicObject> noZeroMatchObjects = new ArrayList<>(2);
            List<DynamicObject> matchObjectList = allMatchObjectList.get(i);
            String suffix = InvoiceMatchHelper.getSuffix(i + 1);
            for (DynamicObject matchObject : matchObjectList) {
                if (matchObject.getBigDecimal(curMatchField + suffix).compareTo(BigDecimal.ZERO) != 0) {
                    noZeroMatchObjects.add(matchObject);
                }
            }
            allNoZeroMatchObjects.add(noZeroMatchObjects);
        }

        // Sum of the weights of the kept rows only; it is the denominator for every proportional
        // share below.
        BigDecimal matchObjectTotalFieldAmt = sumMatchObjectShareAmt(allNoZeroMatchObjects, isTaxZero ? "curmatchtotalamt_" : "curmatchtax_");
        for (int i = 0; i < allNoZeroMatchObjects.size(); i++) {
            List<DynamicObject> noZeroMatchObjects = allNoZeroMatchObjects.get(i);
            String suffix = InvoiceMatchHelper.getSuffix(i + 1);
            for (int j = 0; j < noZeroMatchObjects.size(); j++) {
                DynamicObject matchObject = noZeroMatchObjects.get(j);
                // The last row is handled after all others, so by then remainAmt and remainTax
                // have every truncated share subtracted and this row absorbs the rounding left
                // over.
                if (i == allNoZeroMatchObjects.size() - 1 && j == noZeroMatchObjects.size() - 1) { // 最后一行的分摊 全额分摊
                    BigDecimal tax = matchObject.getBigDecimal("curmatchtax_" + suffix); // 本次匹配单据的税
                    BigDecimal amount = matchObject.getBigDecimal("curmatchamt_" + suffix); // 本次匹配单据的无税金额
                    BigDecimal noUsedAmtDiff = BigDecimal.ZERO; // 剩余的金额差异
                    BigDecimal noUsedTaxDiff = BigDecimal.ZERO; // 剩余的税额差异
                    Map<String, BigDecimal> curDiffMap = new HashMap<>(2);
                    // A same-sign difference grows the row's amount, so the row can take all of
                    // it; an opposite-sign difference is capped at the row's amount. Example:
                    // amount 5.00 and remainder -8.00 give amtdiff -5.00 and leave -3.00 unplaced.
                    if (remainAmt.signum() == amount.signum()) {  // 可以全额分摊金额
                        curDiffMap.put("amtdiff", remainAmt);
                    } else if (remainAmt.abs().compareTo(amount.abs()) > 0) { //  错分摊则直接为当前以匹配的金额
                        curDiffMap.put("amtdiff", amount.negate());
                        noUsedAmtDiff = remainAmt.add(amount);
                    } else { // 可以全额分摊金额
                        curDiffMap.put("amtdiff", remainAmt);
                    }
                    if (!isTaxZero) {
                        if (remainTax.signum() == tax.signum()) {  // 可以全额分摊税额
                            curDiffMap.put("taxdiff", remainTax);
                        } else if (remainTax.abs().compareTo(tax.abs()) > 0) { //  错分摊则直接为当前以匹配的金额
                            curDiffMap.put("taxdiff", tax.negate());
                            noUsedTaxDiff = remainTax.add(tax);
                        } else {
                            curDiffMap.put("taxdiff", remainTax);
                        }
                    } else {
                        // With no tax on any row, the tax remainder is placed only if the row's
                        // amount after its difference keeps the same sign. Amount 5.00 with
                        // amtdiff -5.00 leaves 0, so a tax remainder of -0.50 is held back as
                        // unplaced.
                        BigDecimal amountDiff = curDiffMap.get("amtdiff");
                        BigDecimal canUseTax = amount.add(amountDiff);
                        if (canUseTax.signum() == remainTax.signum()) {  // 可以全额分摊税额
                            curDiffMap.put("taxdiff", remainTax);
                        } else {
                            curDiffMap.put("taxdiff", BigDecimal.ZERO);
                            noUsedTaxDiff = remainTax;
                        }
                    }
                    curDiffMap.put("amttotaldiff", curDiffMap.get("taxdiff").add(curDiffMap.get("amtdiff")));
                    result.put(matchObject.getLong("billentryid_" + suffix), curDiffMap);
                    /*
                     * 存在剩余的金额差异（比如本次匹配的单据上没有分摊这么多差异，因此要从下至上，重新分摊这部分差异）
                     */
                    if (noUsedAmtDiff.compareTo(BigDecimal.ZERO) != 0 || noUsedTaxDiff.compareTo(BigDecimal.ZERO) != 0) {
                        // At this point every other kept row already has its map in result, which
                        // the bottom-up pass relies on.
                        shareNoUsedDiffBottomToTop(allNoZeroMatchObjects, noUsedAmtDiff, noUsedTaxDiff, result, isTaxZero);
                    } // end 从下至上的分摊

                } else { // 中间的按比例分摊
                    BigDecimal curMatchAmt = matchObject.getBigDecimal(curMatchField + suffix);
                    // The proportion is truncated to ten places and each share to the currency
                    // precision, both downward. Example: weights 3 and 7 with amtdiff 10.00 and
                    // taxdiff 1.30 give the first row 0.3, so 3.00 and 0.39, leaving 7.00 and 0.91
                    // for the last row.
                    BigDecimal proportion = curMatchAmt.divide(matchObjectTotalFieldAmt, 10, RoundingMode.DOWN);

                    // Shares come from the full totals, not from what is left, so earlier rows do
                    // not shrink later ones; only the remainders track what has been handed out.
                    BigDecimal amtDiff = totalDiff.get("amtdiff");
                    BigDecimal taxDiff = totalDiff.get("taxdiff");
                    Map<String, BigDecimal> curDiffMap = new HashMap<>(2);
                    BigDecimal curAmtDiff = amtDiff.multiply(proportion).setScale(precision, RoundingMode.DOWN);
                    BigDecimal curTaxDiff = taxDiff.multiply(proportion).setScale(precision, RoundingMode.DOWN);
                    curDiffMap.put("amtdiff", curAmtDiff);
                    curDiffMap.put("taxdiff", curTaxDiff);
                    curDiffMap.put("amttotaldiff", curAmtDiff.add(curTaxDiff));
                    result.put(matchObject.getLong("billentryid_" + suffix), curDiffMap);
                    remainAmt = remainAmt.subtract(curAmtDiff);
                    remainTax = remainTax.subtract(curTaxDiff);
                }
            }
        }
        return result;
    }

    /**
     * 求所有匹配对象分摊字段的金额本次匹配合计
     * @param allMatchObjects
     * @param field
     * @return BigDecimal
     */
    private BigDecimal sumMatchObjectShareAmt(List<List<DynamicObject>> allMatchObjects, String field) {
        BigDecimal totalFieldAmt = BigDecimal.ZERO;
        for (int i = 0; i < allMatchObjects.size(); i++) {
            List<DynamicObject> matchObjects = allMatchObjects.get(i);
            // Uses the same position-to-suffix rule as the caller, so list position i must hold
            // generation i+1.
            String suffix = InvoiceMatchHelper.getSuffix(i + 1);
            for (DynamicObject matchObject : matchObjects) {
                BigDecimal fieldAmt = matchObject.getBigDecimal(field + suffix);
                totalFieldAmt = totalFieldAmt.add(fieldAmt);
            }
        }
        return totalFieldAmt;
    }

    /**
     * 从下至上的分摊未分摊完的差异 到行上
     * @param allNoZeroMatchObjects allNoZeroMatchObjects
     * @param noUsedAmtDiff 未使用的金额
     * @param noUsedShareDiff 未使用的税额
     * @param result 分摊结果
     * @param isTaxZero isTaxZero
     */
    private void shareNoUsedDiffBottomToTop(List<List<DynamicObject>> allNoZeroMatchObjects, BigDecimal noUsedAmtDiff,
                                            BigDecimal noUsedShareDiff, Map<Long, Map<String, BigDecimal>> result, boolean isTaxZero) {
        // Walks generations from last to first, moving upward within each. The last generation
        // starts from its second-to-last row, so the capped last row is never adjusted here.
        for (int i = allNoZeroMatchObjects.size() - 1; i >= 0; i--) {
            String suffix = InvoiceMatchHelper.getSuffix(i + 1);
            List<DynamicObject> noZeroMatchObjects = allNoZeroMatchObjects.get(i);
            // When the last generation holds only its last row, the start index is -1 and that
            // generation is skipped.
            int startIndex = i == allNoZeroMatchObjects.size() - 1 ? noZeroMatchObjects.size() - 2 : noZeroMatchObjects.size() - 1;
            for (int j = startIndex; j >= 0; j--) {
                DynamicObject matchObject = noZeroMatchObjects.get(j);
                long entryId = matchObject.getLong("billentryid_" + suffix);
                // Never null here, since every kept row other than the last got a map before this
                // pass; the map is changed in place.
                Map<String, BigDecimal> curDiffMap = result.get(entryId);
                // The tax leftover is handled first, then the amount leftover, each by its own
                // rule, so one row can absorb parts of both.
                if (noUsedShareDiff.compareTo(BigDecimal.ZERO) != 0) {
                    BigDecimal tax = matchObject.getBigDecimal("curmatchtax_" + suffix); // 本次匹配单据的税
                    BigDecimal taxDiff = curDiffMap.get("taxdiff"); // 分摊的税差异
                    // What the row can still give back is its tax after its current difference; a
                    // row already at zero is passed over.
                    BigDecimal canUseShareAmt = tax.add(taxDiff);    // 匹配单据的可用税/含税额
                    if (canUseShareAmt.compareTo(BigDecimal.ZERO) != 0) {
                        if (canUseShareAmt.signum() == noUsedShareDiff.signum()) {  // 同向
                            curDiffMap.put("taxdiff", taxDiff.add(noUsedShareDiff));
                        } else if (canUseShareAmt.abs().compareTo(noUsedShareDiff.abs()) > 0) { //  当前行税/含税足够，直接全分摊
                            curDiffMap.put("taxdiff", taxDiff.add(noUsedShareDiff));
                        } else {  // 逆向
                            // Example: tax 2.00 with taxdiff 0.20 can give 2.20; against a
                            // leftover of -3.00 it gets taxdiff -2.00, bringing its tax to zero,
                            // and -0.80 moves on to the rows above.
                            curDiffMap.put("taxdiff", taxDiff.subtract(canUseShareAmt));
                            noUsedShareDiff = noUsedShareDiff.add(canUseShareAmt);
                        }
                    }
                }
                // The amount follows the same three cases as tax, using the row's current matched
                // amount.
                if (noUsedAmtDiff.compareTo(BigDecimal.ZERO) != 0) {
                    BigDecimal amount = matchObject.getBigDecimal("curmatchamt_" + suffix); // 本次匹配单据的金额
                    BigDecimal amtDiff = curDiffMap.get("amtdiff"); // 分摊的金额差异
                    BigDecimal canUseAmt = amount.add(amtDiff);    // 匹配单据的可用金额
                    if (canUseAmt.compareTo(BigDecimal.ZERO) != 0) {
                        if (canUseAmt.signum() == noUsedAmtDiff.signum()) {  // 同向
                            curDiffMap.put("amtdiff", amtDiff.add(noUsedAmtDiff));
                        } else if (canUseAmt.abs().compareTo(noUsedAmtDiff.abs()) > 0) { //  当前行金额足够，直接全分摊
                            curDiffMap.put("amtdiff", amtDiff.add(noUsedAmtDiff));
                        } else {  // 逆向
                            curDiffMap.put("amtdiff", amtDiff.subtract(canUseAmt));
                            noUsedAmtDiff = noUsedAmtDiff.add(canUseAmt);
                        }
                    }
                }
                // The total is rebuilt after either part changes, so it always equals amtdiff plus
                // taxdiff.
                curDiffMap.put("amttotaldiff", curDiffMap.get("amtdiff").add(curDiffMap.get("taxdiff")));
                result.put(entryId, curDiffMap);
                if (noUsedShareDiff.compareTo(BigDecimal.ZERO) == 0
                        && noUsedAmtDiff.compareTo(BigDecimal.ZERO) == 0) { // 差异全部分摊
                    break;
                }
            }
            // The inner break only leaves this generation; repeating the test here also stops the
            // walk up through earlier generations.
            if (noUsedShareDiff.compareTo(BigDecimal.ZERO) == 0
                    && noUsedAmtDiff.compareTo(BigDecimal.ZERO) == 0) { // 差异全部分摊
                break;
            }
        }
    }
}
