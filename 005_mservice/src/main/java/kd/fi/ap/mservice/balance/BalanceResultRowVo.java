/*
 * Holds one balance query row as final values: the org, asstact, currency and base currency ids
 * and the closing balance in original and base currency, read once from a Row.
 */
package kd.fi.ap.mservice.balance;

import java.math.BigDecimal;

import kd.bos.algo.Row;

public class BalanceResultRowVo {

    /**
     * 组织
     */
    private final Long orgPk;
    /**
     * 往来户
     */
    private final Long asstactPk;
    /**
     * 原币币别
     */
    private final Long currencyPk;
    /**
     * 本位币币别
     */
    private final Long baseCurrencyPk;
    /**
     * 原币期末余额
     */
    private final BigDecimal periodAmount;
    /**
     * 本位币期末余额
     */
    private final BigDecimal localPeriodAmount;

    /**
     * The row must carry the columns org, asstact, currency, basecurrency, periodamt and
     * localperiodamt; values are stored as the Row returns them.
     */
    public BalanceResultRowVo(Row row) {
        this.orgPk = row.getLong("org");
        this.asstactPk = row.getLong("asstact");
        this.currencyPk = row.getLong("currency");
        this.baseCurrencyPk = row.getLong("basecurrency");
        this.localPeriodAmount = row.getBigDecimal("localperiodamt");
        this.periodAmount = row.getBigDecimal("periodamt");
    }


    /**
     * 返回组织id
     */
    public Long getOrgPk() {
        return orgPk;
    }

    /**
     * 返回往来户id
     */
    public Long getAsstactPk() {
        return asstactPk;
    }

    /**
     * 返回原币id
     */
    public Long getCurrencyPk() {
        return currencyPk;
    }

    /**
     * 返回本位币id
     */
    public Long getBaseCurrencyPk() {
        return baseCurrencyPk;
    }

    /**
     * 返回原币期末余额
     */
    public BigDecimal getPeriodAmount() {
        return periodAmount;
    }

    /**
     * 返回本位币期末余额
     */
    public BigDecimal getLocalPeriodAmount() {
        return localPeriodAmount;
    }
}
