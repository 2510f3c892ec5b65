/*
 * Collects the string keys used by the invoice match form: header fields, invoice-side columns
 * ending in "_i", and prefixes ending in "_" for controls of each match object. The only logic is
 * ENTITY(), which returns the match form key. It takes the key from an extension helper and falls
 * back to a fixed key.
 */
package kd.fi.ap.business.invoicematchv2.consts;

import kd.fi.ap.business.invoicematchv2.helper.BizExtendInvoiceMatchHelper;
import kd.fi.arapcommon.util.StringUtils;

/**
 * 发票匹配常量类
 *
 */
public class InvoiceMatchConst {

    /**
     * Every member except ENTITY() is a static final String set from a literal. That makes each
     * one a compile-time constant, so its value is inlined into other classes and those classes
     * must be recompiled when a value changes.
     */
    public static final String TOOLBARAP = "toolbarap";
    /**
     * 字段
     */
    public static final String BILLNO = "billno";
    public static final String BILLSTATUS = "billstatus";

    /**
     * MATCHRELATION, MATCHMODE and TOLERANCESCHEME hold the same strings as the fields of the same
     * names in MatchSchemeConst.
     */
    public static final String MATCHRELATION = "matchrelation";
    public static final String MATCHSCHEME = "matchscheme";
    public static final String MATCHDATE = "matchdate";
    public static final String MATCHMODE = "matchmode";
    public static final String TOLERANCESCHEME = "tolerancescheme";

    /**
     * Flag and status keys. Their values are the constant names in lower case.
     */
    public static final String ISDIFFMATCH = "isdiffmatch";
    public static final String ISCONFIRMFINAP = "isconfirmfinap";
    public static final String MATCHSTATUS = "matchstatus";

    /**
     * The three total keys drop the invoice part of the constant name: INVOICEAMTTOTAL is
     * "amttotal", INVOICETAXTOTAL is "taxtotal" and INVOICEPRICETOTAL is "pricetotal".
     */
    public static final String CURRENCY = "currency";
    public static final String INVOICEAMTTOTAL = "amttotal";
    public static final String INVOICETAXTOTAL = "taxtotal";
    public static final String INVOICEPRICETOTAL = "pricetotal";
    public static final String MATCHENTRYAMTINFO = "matchentryamtinfo";

    public static final String VIEW_DETAIL = "viewdetail";
    /**
     * The value of QUERY_FINAP is "queryap", not the constant name in lower case.
     */
    public static final String QUERY_FINAP = "queryap";
    /**
     * The value is "invoice_e". All INVOICE_ keys that follow end in "_i".
     */
    public static final String MATCH_INVOICE_ENTRY = "invoice_e";

    public static final String INVOICE_AMTDIFF_INFO = "amtdiffinfo";

    /**
     * Several invoice keys equal a prefix constant further down with the letter i appended. For
     * example, AMOUNT_PREIX "amount_" plus "i" gives INVOICE_AMT "amount_i". CURRENCY_PREIX,
     * TAX_PREIX and BILLNO_PREIX give "currency_i", "tax_i" and "billno_i" the same way.
     */
    public static final String INVOICE_ID = "id_i";
    public static final String INVOICE_BILLNO = "billno_i";
    public static final String INVOICE_ENTRYID = "entryid_i";
    public static final String INVOICE_INVOICECODE = "invoicecode_i";
    public static final String INVOICE_INVOICENO = "invoiceno_i";
    public static final String INVOICE_ISSUEDATE = "issuedate_i";
    public static final String INVOICE_RECEIVEDATE = "receivedate_i";
    public static final String INVOCIE_ISTAXDEDUCTION = "istaxdeduction_i";
    public static final String INVOICE_INVOICETYPEF7 = "invoicetypef7_i";

    public static final String INVOICE_BIZTYPE = "biztype_i";    //发票张头业务类型

    public static final String INVOICE_AMT = "amount_i";
    public static final String INVOICE_TAX = "tax_i";
    public static final String INVOICE_ORG = "org_i";
    public static final String INVOICE_CURRENCY = "currency_i";
    public static final String INVOICE_ASSTACTTYPE = "asstacttype_i";
    public static final String INVOICE_ASSTACT = "asstact_i";
    /**
     * The value is "pricetaxtotal_i", which is PRICETAXTOTAL_PREIX plus "i".
     */
    public static final String INVOICE_PRICETOTAL = "pricetaxtotal_i";

    public static final String INVOICE_ENTRY_QUANTITY = "quantity_i";
    public static final String INVOICE_ENTRY_BASEQTY = "baseqty_i";
    public static final String INVOICE_ENTRY_TAX = "e_tax_i";
    public static final String INVOICE_ENTRY_AMOUNT = "e_amount_i";
    public static final String INVOICE_ENTRY_PRICETOTAL = "e_pricetaxtotal_i";
    /**
     * INVOICE_CURMATCHTOTALAMT below is "curmatchtotalamt_i", which is CURMATCHPRICETOTAL_PREIX
     * plus "i", so the "total amount" and "price total" names point at one key.
     */
    public static final String INVOICE_CURMATCHQTY = "curmatchqty_i";
    public static final String INVOICE_CURMATCHBASEQTY = "curmatchbaseqty_i";
    public static final String INVOICE_CURMATCHAMT = "curmatchamt_i";
    public static final String INVOICE_CURMATCHTAX = "curmatchtax_i";
    public static final String INVOICE_CURMATCHTOTALAMT = "curmatchtotalamt_i";

    /**
     * Difference keys for base quantity, amount, tax and price total, each ending in "_i" like the
     * other invoice row keys.
     */
    public static final String INVOICE_ENTRY_BASEQTYDIFF = "baseqtydiff_i";
    public static final String INVOICE_ENTRY_AMTDIFF = "amtdiff_i";
    public static final String INVOICE_ENTRY_TAXDIFF = "taxdiff_i";
    public static final String INVOICE_ENTRY_PRICETOTALDIFF = "pricetotaldiff_i";
    public static final String INVOICE_ENTRY_MATERIAL = "material_i";
    public static final String INVOICE_ENTRY_MATERIAL_NAME = "materialname_i";
    public static final String INVOICE_ENTRY_MEASUREUNIT = "measureunit_i";
    public static final String INVOICE_ENTRY_BASEUNIT = "baseunit_i";
    public static final String INVOICE_ENTRY_SPECTYPE = "spectype_i";
    public static final String INVOICE_ENTRY_MATERIALVERSION = "materialversion_i";
    public static final String INVOICE_ENTRY_EXPENSEITEM = "expenseitem_i";
    public static final String INVOICE_ENTRY_PRICE = "price_i";
    public static final String INVOICE_ENTRY_TAXRATE = "taxrate_i";
    public static final String INVOICE_ENTRY_TAXRATEID = "taxrateid_i";
    public static final String INVOICE_ENTRY_BLUE_NUM = "blueinvnum_i";
    public static final String INVOICE_ENTRY_BLUE_ENTRYID = "blueinventryid_i";

    /**
     * "ap_invoice" is the entity key of the invoice bill. It is a different key from the match
     * form key returned by ENTITY().
     */
    public static final String INVOICE_ENTITYNAME = "ap_invoice";

    /**
     * A value ending in an underscore is incomplete by itself and takes a suffix to form a full
     * key. MATCHOBJECTAMTINFO "matchentryinfo" is complete, and MATCHOBJECTAMTINFO_PREIX is that
     * same string plus an underscore. SELECTBILLBYORDER and SELECMATCHTBILLBYORDER_PREIX further
     * down both hold "selectbillbyorder_", so either name yields the same key.
     */
    public static final String MATCHOBJECTFLEX_PREIX = "matchobjectflex_";
    public static final String MATCHOBJECT_BAR = "matchobject_bar";
    public static final String ALLOCBYSCHEME_BAR = "allocbyscheme";
    public static final String MATCHOBJECTAMTINFO = "matchentryinfo";
    public static final String MATCHOBJECTNAME_PREIX = "matchobjectname_";
    public static final String MATCHOBJECTAMTINFO_PREIX = "matchentryinfo_";

    /** 匹配对象单据分录标识 */
    public static final String MATCHOBJECTENTRY_PREIX = "matchobjectentry_";

    /** 按订单逐单选单标识 */
    public static final String SELECTBILLBYORDER = "selectbillbyorder_";
    /** 匹配对象单据ID */
    public static final String BILLID_PREIX = "billid_";
    /** 匹配对象单据分录 */
    public static final String BILLENTRYID_PREIX = "billentryid_";
    /** 待匹配发票分录 */
    public static final String INVOICEBILLENTRYID_PREIX = "invoicebillentryid_";
    /** 按应付单逐单选单标识 */
    public static final String FINAPBILLID_PREIX = "finapbillid_";
    /** 单个匹配对象单据查看分摊明细 */
    public static final String MATCHOBJECTENTRY_BAR_PREIX = "matchobjectbar_";

    /** 按订单逐单选单标识 */
    public static final String SELECMATCHTBILLBYORDER_PREIX = "selectbillbyorder_";
    /** 逐单选单标识 */
    public static final String SELECTMATCHBILL_PREIX = "selectmatchbill_";
    /** 张体删除标识 */
    public static final String DELETEENTRY_PREIX = "deleteentry_";
    /** 单个对象自动分摊 */
    public static final String AUTO_ALLOC_BAR = "autoalloc_a";

    /** 价差控件标识 */
    public static final String PRICEDIFF_PREIX = "pricediff_";
    /** 单据币种标识 */
    public static final String CURRENCY_PREIX = "currency_";
    /** 本位币标识 */
    public static final String BASECURRENCY_PREIX = "basecurrency_";
    /** 汇率表标识 */
    public static final String QUOTATION_PREIX = "quotation_";
    /** 汇率标识 */
    public static final String EXCHANGERATE_PREIX = "exchangerate_";
    /** 计量单位 */
    public static final String MEASUREUNIT_PREIX = "measureunit_";
    /** 辅助计价单位 */
    public static final String BASEUNIT_PREIX = "baseunit_";
    /** 辅助计价单价 */
    public static final String PRICE_PREIX = "price_";
    /** 辅助含税单价 */
    public static final String PRICETAX_PREIX = "pricetax_";
    /** 单据编号 */
    public static final String BILLNO_PREIX = "billno_";
    /** 物料 */
    public static final String MATERIAL_PREIX = "material_";
    /**
     * "materialname_" plus "i" equals INVOICE_ENTRY_MATERIAL_NAME, in the same way that
     * MATERIAL_PREIX plus "i" equals INVOICE_ENTRY_MATERIAL.
     */
    public static final String MATERIALNAME_PREIX = "materialname_";
    /** 费用项目 */
    public static final String EXPENSEITEM_PREIX = "expenseitem_";
    /** 税率编码 */
    public static final String TAXRATEID_PREIX = "taxrateid_";
    /** 原币价税合计 */
    public static final String PRICETAXTOTAL_PREIX = "pricetaxtotal_";
    /** 原币金额 */
    public static final String AMOUNT_PREIX = "amount_";
    /** 原币税额 */
    public static final String TAX_PREIX = "tax_";
    /** 税率 */
    public static final String TAXRATE_PREIX = "taxrate_";
    /** 实时计价单价 */
    public static final String ACTPRICE_PREIX = "actprice_";
    /** 实时计价含税单价 */
    public static final String ACTPRICETAX_PREIX = "actpricetax_";
    /** 折扣类型 */
    public static final String DISCOUNTMODE_PREIX = "discountmode_";
    /** 折扣率% */
    public static final String DISCOUNTRATE_PREIX = "discountrate_";
    /** 折扣额 */
    public static final String DISCOUNTAMT_PREIX = "discountamt_";

    /** 当前匹配数量 */
    public static final String CURMATCHQTY_PREIX = "curmatchqty_";
    /** 当前匹配基本数量 */
    public static final String CURMATCHBASEQTY_PREIX = "curmatchbaseqty_";
    /** 当前匹配原币金额 */
    public static final String CURMATCHAMT_PREIX = "curmatchamt_";
    /** 当前匹配原币税额 */
    public static final String CURMATCHTAX_PREIX = "curmatchtax_";
    /** 当前匹配原币价税合计 */
    public static final String CURMATCHPRICETOTAL_PREIX = "curmatchtotalamt_";
    /** 当前匹配本位币金额 */
    public static final String CURMATCHLOCALAMT_PREIX = "curmatchlocalamt_";
    /** 当前匹配本位币税额 */
    public static final String CURMATCHLOCALTAX_PREIX = "curmatchlocaltax_";
    /** 当前匹配本位币价税合计 */
    public static final String CURMATCHLOCALPRICETOTAL_PREIX = "curmatchlocaltotalamt_";

    /** 当前开票数量 */
    public static final String CURINVOICEQTY_PREIX = "curinvoiceqty_";
    /** 当前开票基本数量 */
    public static final String CURINVOICEBASEQTY_PREIX = "curinvoicebaseqty_";
    /** 当前开票原币金额 */
    public static final String CURINVOICEAMT_PREIX = "curinvoiceamt_";
    /** 当前开票原币税额 */
    public static final String CURINVOICETAX_PREIX = "curinvoicetax_";
    /** 当前开票原币价税合计 */
    public static final String CURINVOICEPRICETOTAL_PREIX = "curinvoicetotalamt_";
    /** 当前开票本位币金额 */
    public static final String CURINVOICELOCALAMT_PREIX = "curinvoicelocalamt_";
    /** 当前开票本位币税额 */
    public static final String CURINVOICELOCALTAX_PREIX = "curinvoicelocaltax_";
    /** 当前开票本位币价税合计 */
    public static final String CURINVOICELOCALPRICETOTAL_PREIX = "curinvoicelocaltotalamt_";

    /** 未匹配数量 */
    public static final String UNMATCHQTY_PREIX = "unmatchqty_";
    /** 未匹配基本数量 */
    public static final String UNMATCHBASEQTY_PREIX = "unmatchbaseqty_";
    /** 未匹配原币金额 */
    public static final String UNMATCHAMT_PREIX = "unmatchamt_";
    /** 未匹配原币税额 */
    public static final String UNMATCHTAX_PREIX = "unmatchtax_";
    /** 未匹配原币价税合计 */
    public static final String UNMATCHPRICETOTAL_PREIX = "unmatchtotalamt_";
    /** 未匹配本位币金额 */
    public static final String UNMATCHLOCALAMT_PREIX = "unmatchlocalamt_";
    /** 未匹配本位币税额 */
    public static final String UNMATCHLOCALTAX_PREIX = "unmatchlocaltax_";
    /** 未匹配本位币价税合计 */
    public static final String UNMATCHLOCALPRICETOTAL_PREIX = "unmatchlocaltotalamt_";

    /**
     * Asks the extension helper on every call, so an extension can supply its own form key at
     * runtime. When StringUtils.isEmpty reports the helper's key as empty, the method returns
     * "ap_invoicematch". Being a method, its result is never inlined into callers the way the
     * constants are.
     */
    public static String ENTITY() {
        String invoiceMatchKey = BizExtendInvoiceMatchHelper.invokeGetShowInvoiceMatchKey();
        if (StringUtils.isEmpty(invoiceMatchKey)) {
            invoiceMatchKey = "ap_invoicematch";
        }
        return invoiceMatchKey;
    }
}
