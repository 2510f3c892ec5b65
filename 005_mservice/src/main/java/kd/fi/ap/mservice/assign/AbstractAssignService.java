/*
 * Moves an allocation amount out of the uninvoiced or unrelated fields of the detail rows of a
 * payable bill or an invoice and into the matching invoiced or related fields. Subclasses supply
 * how invoice keys are parsed and how invoices meet bills. The amount deductFinBill returns is the
 * figure to pass to deductInvoice, so the bill and the invoice change by the same sum. Both
 * methods change the passed objects in place.
 */
package kd.fi.ap.mservice.assign;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 发票分摊服务抽象类
 */
@Deprecated
@SdkDeprecated
public abstract class AbstractAssignService {

    /**
     * 解析json内容，获取发票的主键
     *
     * @param jsonStr 发票分摊的信息内容，json格式
     * @return 存入待分摊发票的主键
     */
    @SdkDeprecated
    public abstract List<Long> getInvoicePks(Object jsonStr);

    /**
     * 进行发票的分摊逻辑
     * 包括对FinBill的分摊，和更新发票的分摊信息
     *
     * @param finBills 发票关联的应付单数组
     * @param invoices 分摊的发票
     * @return 分摊后的FinBill和发票信息
     */
    public abstract Tuple<List<DynamicObject>, List<DynamicObject>> deductAmt(DynamicObject[] finBills, DynamicObject[] invoices);

    /**
     * 分摊应付单
     *
     * @param deductAmt 待分摊金额
     * @param finbill   扣减应付单
     * @return 扣减金额
     */
    public BigDecimal deductFinBill(BigDecimal deductAmt, DynamicObject finbill) {
        BigDecimal usedAmt = BigDecimal.ZERO;
        DynamicObjectCollection entry = finbill.getDynamicObjectCollection("detailentry");

        // 定义负项总的未开票金额
        BigDecimal negativeAmt = BigDecimal.ZERO;

        //从头到尾扫描分录行，先处理方向与待分摊金额相反的负项行
        for (DynamicObject row : entry) {
            BigDecimal priceTaxTotal = row.getBigDecimal("e_pricetaxtotal");
            BigDecimal uninvoicedAmt = row.getBigDecimal("e_uninvoicedamt");
            //所有负项的未开票金额都必须归0，并累加负项行的未开票
            if (uninvoicedAmt.compareTo(BigDecimal.ZERO) != 0 && isNegativeRow(deductAmt, priceTaxTotal)) {
                row.set("e_uninvoicedamt", BigDecimal.ZERO);
                row.set("e_invoicedamt", priceTaxTotal);
                // Subtracting a negative row amount raises deductAmt, so 100 with a row of -30
                // becomes 130; the same-signed rows must then absorb the cleared opposite amount
                // too.
                deductAmt = deductAmt.add(uninvoicedAmt.negate());
                //同时开始计数负数的总金额
                negativeAmt = negativeAmt.add(uninvoicedAmt);
            }
        }

        // 从前往后扫描非负项分录行，逐一抵扣未开票金额，直至待分摊金额抵扣完
        for (DynamicObject detail : entry) {
            BigDecimal applyAmt = detail.getBigDecimal("e_uninvoicedamt");
            BigDecimal rowPriceTaxTotal = detail.getBigDecimal("e_pricetaxtotal");
            // deductAmt keeps its sign while it grows, so rows cleared in the first loop are
            // skipped here; with a zero deductAmt no row counts as opposite.
            if (isNegativeRow(deductAmt, rowPriceTaxTotal)) {
                continue;
            }
            // A row that covers the remainder takes all of it and ends the scan; otherwise the row
            // is emptied and the rest moves on, so rows fill in entry order.
            if (applyAmt.abs().compareTo(deductAmt.abs()) >= 0) {
                detail.set("e_uninvoicedamt", applyAmt.subtract(deductAmt));
                detail.set("e_invoicedamt", rowPriceTaxTotal.subtract(detail.getBigDecimal("e_uninvoicedamt")));
                usedAmt = usedAmt.add(deductAmt);
                break;
            } else if (applyAmt.abs().compareTo(deductAmt.abs()) < 0) {
                detail.set("e_uninvoicedamt", applyAmt.subtract(applyAmt));
                detail.set("e_invoicedamt", rowPriceTaxTotal.subtract(detail.getBigDecimal("e_uninvoicedamt")));
                deductAmt = deductAmt.subtract(applyAmt);
                usedAmt = usedAmt.add(applyAmt);
            }
        }

        // Adds negativeAmt back to give the bill's net change: 130 spread over rows of 80 and 100
        // gives usedAmt 130, and 130 + (-30) = 100; rows holding only 60 give 60 - 30 = 30.
        usedAmt = usedAmt.subtract(negativeAmt.negate());
        return usedAmt;
    }

    /**
     * True only when both values are nonzero and of opposite sign; a zero on either side gives
     * false.
     */
    private boolean isNegativeRow(BigDecimal deductAmt, BigDecimal priceTaxTotal) {
        return (deductAmt.compareTo(BigDecimal.ZERO) > 0 && priceTaxTotal.compareTo(BigDecimal.ZERO) < 0) || (deductAmt.compareTo(BigDecimal.ZERO) < 0 && priceTaxTotal.compareTo(BigDecimal.ZERO) > 0);
    }

    /**
     * 分摊发票：从前往后扫描发票分录行，逐一抵扣未关联金额，直至分摊金额不大于当前行未关联金额，最后更新发票头的未关联金额
     *
     * @param usedAmt 本次分摊金额
     * @param invoice 发票单据
     */
    public void deductInvoice(BigDecimal usedAmt, DynamicObject invoice) {
        // Rows fill in entry order as on the bill: usedAmt 100 over rows of 40 and 90 leaves 0 and
        // 30.
        BigDecimal decompAmt = usedAmt;
        for (DynamicObject detail : invoice.getDynamicObjectCollection("entry")) {
            BigDecimal applyAmt = detail.getBigDecimal("e_unrelatedamt");
            if (applyAmt.abs().compareTo(decompAmt.abs()) >= 0) {
                detail.set("e_unrelatedamt", applyAmt.subtract(decompAmt));
                detail.set("e_relatedamt", detail.getBigDecimal("e_pricetaxtotal").subtract(detail.getBigDecimal("e_unrelatedamt")));
                break;
            } else if (applyAmt.abs().compareTo(decompAmt.abs()) < 0) {
                detail.set("e_unrelatedamt", applyAmt.subtract(applyAmt));
                detail.set("e_relatedamt", detail.getBigDecimal("e_pricetaxtotal").subtract(detail.getBigDecimal("e_unrelatedamt")));
                decompAmt = decompAmt.subtract(applyAmt);
            }
        }
        // The header drops by the full usedAmt, even when the rows held less.
        invoice.set("unrelatedamt", invoice.getBigDecimal("unrelatedamt").subtract(usedAmt));
    }
}
