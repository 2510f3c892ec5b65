/*
 * Returns the sum of both operands; the factory falls back to this executor for any unknown
 * algorithm value.
 */
package kd.fi.ap.business.invoicematchv2.service.algo;

import java.math.BigDecimal;

/**
 * 加法算法<p/>
 *
 *
 */
public class AddAlgoExecutor implements IAlgoExecutor {

    @Override
    public BigDecimal execute(BigDecimal a, BigDecimal b) {
        return a.add(b);
    }

}
