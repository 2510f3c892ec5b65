/*
 * Returns the first operand minus the second, so 100 and 30 give 70; AlgoExecutorFactory still
 * returns it for MatchAlgo.SUBTRACT.
 */
package kd.fi.ap.business.invoicematchv2.service.algo;

import java.math.BigDecimal;

/**
 * 该算法已经废弃
 *
 * 减法算法，返回前一个数减后一个数。<p/>
 *
 * @deprecated
 *
 */
@Deprecated
public class SubtractAlgoExecutor implements IAlgoExecutor {

    @Override
    public BigDecimal execute(BigDecimal a, BigDecimal b) {
        return a.subtract(b);
    }
}
