/*
 * Mutable holder for one match calculation rule: the invoice field key, the match-object key
 * paired with it, a list of match-object names and a rule string. All fields start null and the
 * setters do no validation.
 */
package kd.fi.ap.business.invoicematchv2.bean;

import java.util.List;

public class MatchAlgoInfo {
    /**
     * 发票标识
     */
    private String algoInvoiceKey;

    private List<String> matchObjects;


    /**
     * 发票对应的匹配标识
     */
    private String algoMatchObjectKey;

    /**
     * 计算规则
     */
    private String algo;

    public String getAlgoInvoiceKey() {
        return algoInvoiceKey;
    }

    public void setAlgoInvoiceKey(String algoInvoiceKey) {
        this.algoInvoiceKey = algoInvoiceKey;
    }

    public List<String> getMatchObjects() {
        return matchObjects;
    }

    /**
     * The list is stored as given, so later changes the caller makes to it show through the
     * getter.
     */
    public void setMatchObjects(List<String> matchObjects) {
        this.matchObjects = matchObjects;
    }

    public String getAlgoMatchObjectKey() {
        return algoMatchObjectKey;
    }

    public void setAlgoMatchObjectKey(String algoMatchObjectKey) {
        this.algoMatchObjectKey = algoMatchObjectKey;
    }

    public String getAlgo() {
        return algo;
    }

    public void setAlgo(String algo) {
        this.algo = algo;
    }




}
