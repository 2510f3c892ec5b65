/*
 * Holds the field and entry-column keys used by the bill selection form for invoice matching. Only
 * the form entity key is computed: ENTITY() asks the extension helper for a key from registered
 * plugins and uses "ap_selectbill" when the helper returns an empty string. All other members are
 * fixed constants, and the entry-column keys share the "_s" suffix.
 */
package kd.fi.ap.business.invoicematchv2.consts;

import kd.fi.ap.business.invoicematchv2.helper.BizExtendInvoiceMatchHelper;
import kd.fi.arapcommon.util.StringUtils;

/**
 * @description 选单界面字段、属性常量
 */
public class SelectMatchBillConst {

    /**
     * 单据实体
     */
    public static String ENTITY(){
        // Returns "" when no extension plugin is registered or none supplies a value, so the empty
        // check below covers both cases.
        String selectBillKey = BizExtendInvoiceMatchHelper.invokeGetSelectMatchBillKey();
        if(StringUtils.isEmpty(selectBillKey)){
            // Default entity key, used unless an extension replaces it.
            selectBillKey = "ap_selectbill";
        }
        // The lookup runs again on every call, so callers should not assume two calls return the
        // same key if the plugin set changes.
        return selectBillKey;
    };
    /**
     * 匹配方案
     */
    public static final String MATCHSCHEME = "matchscheme";

    /**
     * 发票单据体key
     */
    public static final String MATCHOBJECTKEY ="matchobjectkey";
    /**
     * 发票分录标识
     */
    public static final String MATCHENTRYKEY ="matchentrykey";

    /**
     * 筛选字段面板
     */
    public static final String FILTERFLEXPANEL = "filterflexpanel";
    /**
     * 简单筛选字段
     */
    public static final String COMMONFILTERGRID = "commonfiltergrid";
    /**
     * 高级筛选字段
     */
    public static final String CUSTOMFILTERGRID = "customfiltergrid";
//--------------entry---------------
    /**
     * 分录
     */
    public static final String ENTRY = "entry";
    /**
     * 发票单据体分录ID
     */
    public static final String INVENTRYID = "inventryid";

    /**
     * 单据体分录-单据ID
     */
    public static final String ENTRY_BILLID = "billid_s";
    /**
     * 单据体分录-单据分录ID
     */
    public static final String ENTRY_BILLENTRYID = "billentryid_s";
    /**
     * 单据体分录-未匹配数量
     */
    public static final String ENTRY_UNMATCHQTY = "unmatchqty_s";
    /**
     * 单据体分录-未匹配基本单位数量
     */
    public static final String ENTRY_UNMATCHBASEQTY = "unmatchbaseqty_s";
    /**
     * 单据体分录-未匹配不含税金额
     */
    public static final String ENTRY_UNMATCHAMT = "unmatchamt_s";
    /**
     * 单据体分录-未匹配税额
     */
    public static final String ENTRY_UNMATCHTAX = "unmatchtax_s";
    /**
     * 单据体分录-未匹配含税金额
     */
    public static final String ENTRY_UNMATCHPRICETOTAL = "unmatchtotalamt_s";
    /**
     * 源单本位币金额(未含税) 未匹配
     */
    public static final String ENTRY_UNMATCHLOCALAMT = "unmatchlocalamt_s";
    /**
     * 源单本位币金额(母币)(税额) 未匹配
     */
    public static final String ENTRY_UNMATCHLOCALTAX = "unmatchlocaltax_s";
    /**
     * 源单本位币金额(含税) 未匹配
     */
    public static final String ENTRY_UNMATCHLOCALPRICETOTAL = "unmatchlocaltotalamt_s";
    /**
     * 单据体分录-物料
     */
    public static final String ENTRY_MATERIAL = "material_s";
    /**
     * 单据体分录-费用项目
     */
    public static final String ENTRY_EXPENSEITEM = "expenseitem_s";

}
