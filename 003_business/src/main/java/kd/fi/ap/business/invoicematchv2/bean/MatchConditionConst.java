/*
 * Builds the fixed list of match conditions used for allocation matching: settlement org, currency
 * and supplier. Each condition pairs an invoice field key and its localized label with the
 * matching field key and label on the matched bill. Only four purchase bill numbers get a
 * bill-side key and label. Any other value, including null (equals is called on the string
 * literal), leaves those two properties null. The list is built fresh on each call, and its
 * entries stay mutable through the plain accessors.
 */
package kd.fi.ap.business.invoicematchv2.bean;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;

/**
 * 分摊匹配条件常量
 */
public class MatchConditionConst {

    private String invoiceKey;

    private String invoiceKeyName;

    private String matchObjectKey;

    private String matchObjectKeyName;

    /**
     * The result always has exactly three entries, in the order org, currency, supplier, whatever
     * matchObjectNumber is. For example, "pm_purorderbill" yields the bill keys
     * billentry.entrysettleorg, settlecurrency and invoicesupplier.
     */
    public static List<MatchConditionConst> loadMatchConditionInfo(String matchObjectNumber){
        List<MatchConditionConst> consts = new ArrayList<>(3);
        MatchConditionConst orgConst = new MatchConditionConst();
        orgConst.setInvoiceKey("org");
        String orgStr = ResManager.loadKDString("结算组织", "MatchConditionConst_0", "fi-ap-business");
        orgConst.setInvoiceKeyName(orgStr);
        // All four recognised bills read the org from the entry-level field
        // billentry.entrysettleorg, and the bill-side label reuses the same text as the
        // invoice-side label.
        if("im_purinbill".equals(matchObjectNumber)){
            // 采购入库
            orgConst.setMatchObjectKey("billentry.entrysettleorg");
            orgConst.setMatchObjectKeyName(orgStr);
        }else if("pm_purorderbill".equals(matchObjectNumber)){
            // 采购订单
            orgConst.setMatchObjectKey("billentry.entrysettleorg");
            orgConst.setMatchObjectKeyName(orgStr);
        }else if("pm_puracceptbill".equals(matchObjectNumber)){
            orgConst.setMatchObjectKey("billentry.entrysettleorg");
            orgConst.setMatchObjectKeyName(orgStr);
        }else if("im_purreceivebill".equals(matchObjectNumber)){
            // 采购收货单
            orgConst.setMatchObjectKey("billentry.entrysettleorg");
            orgConst.setMatchObjectKeyName(orgStr);
        }
        consts.add(orgConst);

        MatchConditionConst currencyConst = new MatchConditionConst();
        currencyConst.setInvoiceKey("currency");
        String currencyStr = ResManager.loadKDString("结算币别", "MatchConditionConst_1", "fi-ap-business");
        // The invoice-side label uses a different resource key than currencyStr, so the two sides
        // can show different text for this condition.
        currencyConst.setInvoiceKeyName(ResManager.loadKDString("结算币", "MatchConditionConst_2", "fi-ap-business"));

        // Currency comes from the header-level field settlecurrency for all four bills, with no
        // billentry prefix.
        if("im_purinbill".equals(matchObjectNumber)){
            // 采购入库
            currencyConst.setMatchObjectKey("settlecurrency");
            currencyConst.setMatchObjectKeyName(currencyStr);
        }else if("pm_purorderbill".equals(matchObjectNumber)){
            // 采购订单
            currencyConst.setMatchObjectKey("settlecurrency");
            currencyConst.setMatchObjectKeyName(currencyStr);
        }else if("pm_puracceptbill".equals(matchObjectNumber)){
            currencyConst.setMatchObjectKey("settlecurrency");
            currencyConst.setMatchObjectKeyName(currencyStr);
        }else if("im_purreceivebill".equals(matchObjectNumber)){
            // 采购收货单
            currencyConst.setMatchObjectKey("settlecurrency");
            currencyConst.setMatchObjectKeyName(currencyStr);
        }
        consts.add(currencyConst);

        MatchConditionConst asstactConst = new MatchConditionConst();
        asstactConst.setInvoiceKey("receivablessupp");
        String asstactStr = ResManager.loadKDString("结算供应商", "MatchConditionConst_3", "fi-ap-business");

        // As with currency, the invoice-side label comes from a different resource key than the
        // bill-side label asstactStr.
        asstactConst.setInvoiceKeyName(ResManager.loadKDString("往来户", "MatchConditionConst_4", "fi-ap-business"));
        // pm_purorderbill reads the supplier from the header field invoicesupplier; the other
        // three bills read it from billentry.invoicesupplier.
        if("im_purinbill".equals(matchObjectNumber)){
            // 采购入库
            asstactConst.setMatchObjectKey("billentry.invoicesupplier");
            asstactConst.setMatchObjectKeyName(asstactStr);
        }else if("pm_purorderbill".equals(matchObjectNumber)){
            // 采购订单
            asstactConst.setMatchObjectKey("invoicesupplier");
            asstactConst.setMatchObjectKeyName(asstactStr);
        }else if("pm_puracceptbill".equals(matchObjectNumber)){
            asstactConst.setMatchObjectKey("billentry.invoicesupplier");
            asstactConst.setMatchObjectKeyName(asstactStr);
        }else if("im_purreceivebill".equals(matchObjectNumber)){
            // 采购收货单
            asstactConst.setMatchObjectKey("billentry.invoicesupplier");
            asstactConst.setMatchObjectKeyName(asstactStr);
        }
        consts.add(asstactConst);


        return consts;
    }

    //region getter/setter
    public String getInvoiceKey() {
        return invoiceKey;
    }

    public void setInvoiceKey(String invoiceKey) {
        this.invoiceKey = invoiceKey;
    }

    public String getInvoiceKeyName() {
        return invoiceKeyName;
    }

    public void setInvoiceKeyName(String invoiceKeyName) {
        this.invoiceKeyName = invoiceKeyName;
    }

    public String getMatchObjectKey() {
        return matchObjectKey;
    }

    public void setMatchObjectKey(String matchObjectKey) {
        this.matchObjectKey = matchObjectKey;
    }

    public String getMatchObjectKeyName() {
        return matchObjectKeyName;
    }

    public void setMatchObjectKeyName(String matchObjectKeyName) {
        this.matchObjectKeyName = matchObjectKeyName;
    }

    //endregion
}
