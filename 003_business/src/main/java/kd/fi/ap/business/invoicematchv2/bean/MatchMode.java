/*
 * Two matching modes for a match scheme, each carrying its stored string; getValue and VALUE
 * return that same string.
 */
package kd.fi.ap.business.invoicematchv2.bean;

/**
 *  分摊匹配方案匹配方式
 */
public enum MatchMode {
    TOTAL("total"), //成批匹配
    DETAIL("detail"); //逐行匹配

    private final String value;

    public String getValue() {
        return value;
    }

    public String VALUE() {
        return value;
    }

    MatchMode(String value) {
        this.value = value;
    }
}
