/*
 * Pairs each invoice-side field key with the match-object field key it corresponds to. Entry-level
 * constants, prefixed E_, use invoice keys ending in "_i", and total constants use keys starting
 * with "total_". Three totals share their match key with an entry constant; for example, AMOUT and
 * E_AMOUT both map to "curmatchamt_". getMatchObjectKeyByInvoiceKey looks up a match key by its
 * invoice key.
 */
package kd.fi.ap.business.invoicematchv2.bean;

/**
 * @description 表示发票所涉及的字段映射关系的枚举类。
 */
public enum MatchAlgoFiledMapping {
    /**
     * 本次匹配基本数量的字段映射。
     */
    E_BASEQTY("curmatchbaseqty_i", "curmatchbaseqty_"),

    /**
     * 价格的字段映射。
     */
    E_PRICE("price_i", "price_"),

    /**
     * 金额的字段映射。
     */
    E_AMOUT("curmatchamt_i", "curmatchamt_"),

    /**
     * 税额的字段映射。
     */
    E_TAX("curmatchtax_i", "curmatchtax_"),

    /**
     * 价税合计的字段映射。
     */
    E_PRICETOTAL("curmatchtotalamt_i", "curmatchtotalamt_"),

    /**
     * 总金额的字段映射。
     */
    AMOUT("total_curmatchamt_i", "curmatchamt_"),

    /**
     * 总税额的字段映射。
     */
    TAX("total_curmatchtax_i", "curmatchtax_"),

    /**
     * 总价税合计的字段映射。
     */
    PRICETOTAL("total_curmatchtotalamt_i", "curmatchtotalamt_");

    private final String invoiceKey;

    private final String matchObjectKey;
    
    /**
     * 构造方法，初始化枚举值。
     *
     * @param invoiceKey 发票字段名
     * @param matchObjectKey 发票字段对应匹配对象字段名
     */
    MatchAlgoFiledMapping(String invoiceKey, String matchObjectKey){
        this.invoiceKey = invoiceKey;
        this.matchObjectKey = matchObjectKey;
    }

    /**
     * 获取发票字段名。
     *
     * @return 发票字段名
     */
    public String getInvoiceKey(){
        return invoiceKey;
    }

    /**
     * 获取发票字段对应匹配对象字段名。
     *
     * @return 发票字段对应匹配字段名
     */
    public String getMatchObjectKey(){
        return matchObjectKey;
    }

    /**
     * 根据发票字段名获取对应的匹配对象字段名。
     *
     * @param invoiceKey 发票字段
     * @return 如果存在与提供的发票字段对应的匹配对象字段，则返回该字段名；否则返回null。
     */
    public static String getMatchObjectKeyByInvoiceKey(String invoiceKey)
    {
        //遍历枚举
        for(MatchAlgoFiledMapping mapKey: MatchAlgoFiledMapping.values()){
            // Constants are scanned in declaration order, and the invoice keys are all distinct,
            // so at most one matches; "total_curmatchtax_i" gives "curmatchtax_", and an unknown
            // or null key gives null.
            if(mapKey.invoiceKey.equals(invoiceKey)) return mapKey.matchObjectKey;
        }
        return null;
    }
}
