/*
 * Holds the switches for one invoice write-off run: accurate matching (off by default), real
 * write-off (on), and filtering to AP-sourced write-off records (on). It also holds a map, keyed
 * by string, of bill IDs that must not be written back. Boolean setters return this for chaining.
 */
package kd.fi.ap.business.pojo;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

/**
 *
 * 执行发票上下文参数
 */
public class InvoiceArticulateContext implements Serializable {

    private static final long serialVersionUID = -8333148419362640110L;


    /**是否精确匹配*/
    private boolean isAccurateArticulate = false;

    /**是否真实核销*/
    private boolean isArticulate = true;

    /***是否过滤AP来源的核销记录，默认过滤*/
    private boolean isFilerOnlyApArticulate = true;

    /**不回写的单据ID集合*/
    private Map<String, Set<Long>> unWriteBackBillMap;

    /**
     * Null until set, since the field has no initializer. Each string key maps to a set of bill
     * IDs.
     */
    public Map<String, Set<Long>> getUnWriteBackBillMap() {
        return unWriteBackBillMap;
    }

    /**
     * Returns void, unlike the other setters, so it cannot be chained.
     */
    public void setUnWriteBackBillMap(Map<String, Set<Long>> unWriteBackBillMap) {
        this.unWriteBackBillMap = unWriteBackBillMap;
    }

    public boolean isAccurateArticulate() {
        return isAccurateArticulate;
    }

    public InvoiceArticulateContext setAccurateArticulate(boolean accurateArticulate) {
        isAccurateArticulate = accurateArticulate;
        return this;
    }

    public boolean isArticulate() {
        return isArticulate;
    }

    public InvoiceArticulateContext setArticulate(boolean articulate) {
        isArticulate = articulate;
        return this;
    }

    public boolean isFilerOnlyApArticulate() {
        return isFilerOnlyApArticulate;
    }

    public InvoiceArticulateContext setFilerOnlyApArticulate(boolean filerOnlyApArticulate) {
        isFilerOnlyApArticulate = filerOnlyApArticulate;
        return this;
    }

    @Override
    public String toString() {
        return "InvoiceArticulateContext{" +
            "isAccurateMatch=" + isAccurateArticulate +
                "isFilerOnlyApArticulate=" + isFilerOnlyApArticulate +
            ", isArticulate=" + isArticulate +
            '}';
    }
}
