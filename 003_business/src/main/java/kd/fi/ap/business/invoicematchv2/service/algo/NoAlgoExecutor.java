/*
 * Ignores the second operand and returns the first operand plus zero, which has the first
 * operand's value.
 */
package kd.fi.ap.business.invoicematchv2.service.algo;

import java.math.BigDecimal;

/**
 * 不执行算法，仅占位，返回第一个数<p/>
 *
 */
public class NoAlgoExecutor implements IAlgoExecutor {

    @Override
    public BigDecimal execute(BigDecimal a, BigDecimal b) {
        return a.add(BigDecimal.ZERO);
    }

}
