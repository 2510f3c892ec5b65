/*
 * Holds payables constants, and the private constructor blocks instances.
 */
package kd.fi.ap.consts;

import java.math.BigDecimal;

/**
 * 应付通用常量
 */
public class Constants {

    /**
     * 金额零值，用于过滤条件中与金额字段比较
     */
    public static final BigDecimal ZERO = BigDecimal.ZERO;

    private Constants() {
    }
}
