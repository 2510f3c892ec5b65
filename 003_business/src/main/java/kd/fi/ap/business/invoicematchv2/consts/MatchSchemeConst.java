/*
 * String keys of the "ap_matchscheme_v2" scheme entity. Besides the header fields, it names a
 * match-object entry "matchobject_e" and a condition sub-entry "matchconditon_s". That sub-entry
 * pairs an invoice field with a match-object field under a comparison and an allow-null flag. An
 * algorithm entry "matchobjectalgo_e" names an invoice field, a match-object field and a match
 * algorithm.
 */
package kd.fi.ap.business.invoicematchv2.consts;

/**
 * 发票匹配方案常量
 */
public class MatchSchemeConst {
    /**
     * 发票匹配方案
     */
    public static final String ENTITYNAME = "ap_matchscheme_v2";
    /**
     * 中间面板容器控件Key
     */
    public static final String CONENTPANEL = "conentpanel";
    /**
     * 字段
     */
    public static final String NUMBNER = "number";
    /**
     * MATCHRELATION, MATCHMODE and TOLERANCESCHEME equal the strings of the same names in
     * InvoiceMatchConst. CONENTPANEL, NUMBNER, DESCRIPTION, ENABLE, ISPRESET and ISDEFAULT repeat
     * the values in MatchRelationConst.
     */
    public static final String NAME = "name";
    public static final String MATCHRELATION = "matchrelation";
    public static final String MATCHMODE = "matchmode";
    public static final String TOLERANCESCHEME = "tolerancescheme";
    public static final String EXECUTOR = "executor";
    public static final String EXCEPLAN = "exceplan";
    public static final String SHEDULEPLANID = "sheduleplanid";
    public static final String DESCRIPTION = "description";
    // 启用
    public static final String ENABLE = "enable";
    //预置方案
    public static final String ISPRESET = "ispreset";
    // 默认方案
    public static final String ISDEFAULT = "isdefault";

    /**
     * 匹配对象
     */
    public static final String MATCHOBJECT_ENTRY = "matchobject_e";
    /**
     * "e_matchobject" is also the value of MatchRelationConst.E_MATCHOBJECT.
     */
    public static final String E_MATCHOBJECT = "e_matchobject";

    /**
     * 单据分录匹配条件
     */
    public static final String MATCHCONDITON_SUBENTRY = "matchconditon_s";
    // 待匹配发票字段名称
    public static final String S_INVOICEKEYNAME = "s_invoicekeyname";
    // 待匹配发票字段key
    public static final String S_INVOICEKEY = "s_invoicekey";
    // 匹配对象单据字段名称
    public static final String S_MATCHOBJECTKEYNAME = "s_matchobjectkeyname";
    // 匹配对象单据字段key
    public static final String S_MATCHOBJECTKEY = "s_matchobjectkey";
    // 比较关系
    public static final String S_COMPARISON = "s_comparison";
    // 允许空值匹配
    public static final String S_ISNULLMATCH = "s_isnullmatch";
    // 预置数据
    public static final String S_ISPRESET = "s_ispreset";

    /**
     * 匹配对象业务算法
     */
    public static final String MATCHOBJECTALGO_ENTRY = "matchobjectalgo_e";
    // 待匹配发票字段
    public static final String E_INVOICEFIELD = "e_invoicefield";
    // 匹配对象单据名称
    public static final String E_MATCHOBJECTALGO = "e_matchobjectalgo";
    // 匹配对象单据字段
    public static final String E_MATCHOBJECTFIELD = "e_matchobjectfield";
    // 匹配算法
    public static final String E_MATCHALGO = "e_matchalgo";
    // 描述
    public static final String E_MATCHALGODESC = "e_matchalgodesc";
}
