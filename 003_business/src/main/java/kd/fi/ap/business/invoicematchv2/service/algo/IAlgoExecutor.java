package kd.fi.ap.business.invoicematchv2.service.algo;

import java.math.BigDecimal;

/**
 * 匹配算法执行接口
 *
 */
@FunctionalInterface
public interface IAlgoExecutor {

    /**
     * 执行接口
     * @param a
     * @param b
     */
    BigDecimal execute(BigDecimal a, BigDecimal b);

}
