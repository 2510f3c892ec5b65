/*
 * Names the two match bases, quantity and amount, each carrying a lowercase value string that
 * VALUE() and getValue() both return.
 */
package kd.fi.ap.business.invoicematchv2.bean;

public enum MatchBizType {
    // 数量匹配业务类型，用于表明当前匹配的业务依据是数量
    QTY("qty"),

    // 金额匹配业务类型，用于表明当前匹配的业务依据是金额
    AMT("amt");

    private final String value;

    public String getValue() {
        return value;
    }

    public String VALUE() { return value; }

    MatchBizType(String value) {
        this.value = value;
    }
}
