/*
 * Allocates invoices to payable bills in the given order: each invoice's unrelated amount is
 * offered to the bills one after another through deductFinBill, and each bill's share is recorded
 * on its header and in its invoice entry. Bills change in place, so a later invoice meets what
 * earlier invoices left. The invoice is then reduced by its total through deductInvoice. The
 * result holds every distinct bill passed in and only the invoices that allocated a nonzero
 * amount.
 */
package kd.fi.ap.mservice.assign;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.ap.enums.InvoiceSrcTypeEnum;
import kd.fi.ap.piaozone.InvoiceCollectHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 手工发票分摊
 */

@Deprecated
@SdkDeprecated
public class ManauAssignService extends AbstractAssignService {
    @Override
    public List<Long> getInvoicePks(Object jsonStr) {
        // Expects a JSON array string of ids; any other argument type fails at the cast.
        String json = (String) jsonStr;
        return JSONObject.parseArray(json, Long.class);
    }

    /**
     * 发票分摊规则：按发票顺序将发票未关联金额依次分摊至各应付单，并在应付单发票分录中记录分摊信息
     *
     * @param finBills 发票关联的应付单数组
     * @param invoices 分摊的发票
     * @return 分摊后的应付单和发票
     */
    @Override
    public Tuple<List<DynamicObject>, List<DynamicObject>> deductAmt(DynamicObject[] finBills, DynamicObject[] invoices) {
        // 记录所有不重复的应付单
        Set<Long> idSet = new HashSet<>();
        // Holds each passed bill once, in first-seen order, whether or not it took any amount.
        List<DynamicObject> finList = new ArrayList<>();
        // 分摊后的发票，要保存的才写进去
        List<DynamicObject> invoiceList = new ArrayList<>();

        // i 为新增发票分录行的序号
        int i = 1;
        for (DynamicObject invoice : invoices) {
            // 发票的未关联金额作为待分摊金额
            BigDecimal deductAmt = invoice.getBigDecimal("unrelatedamt");
            BigDecimal usedAmt = BigDecimal.ZERO;
            // Each bill is handed what the bills before it left of the invoice's unrelatedamt.
            for (DynamicObject finbill : finBills) {
                // 首先做一个应付单级的分摊
                BigDecimal c_usedAmt = deductFinBill(deductAmt, finbill);
                // A zero share, as when nothing of the invoice is left, adds no entry row and
                // leaves the bill header as it was.
                if (c_usedAmt.compareTo(BigDecimal.ZERO) != 0) {
                    finbill.set("uninvoicedamt", finbill.getBigDecimal("uninvoicedamt").subtract(c_usedAmt));
                    // 查看应付单发票分录中是否已存在该发票
                    DynamicObjectCollection invEntrys = finbill.getDynamicObjectCollection("inventry");
                    // An invoice already linked to this bill gets its used amount raised instead
                    // of a second row.
                    Optional<DynamicObject> hasExistInvRow = invEntrys.stream().filter(inv -> invoice.getLong("id") == inv.getLong("invid")).findFirst();

                    if (hasExistInvRow.isPresent()) {
                        DynamicObject invEntry = hasExistInvRow.get();
                        invEntry.set("i_usedamt", c_usedAmt.add(invEntry.getBigDecimal("i_usedamt")));
                    }
                    else {
                        // i is moved past the current bill's existing rows for each new row,
                        // e.g. 3 rows give seq 4.
                        i = invEntrys.size() + 1;

                        DynamicObject invEntry = new DynamicObject(invEntrys.getDynamicObjectType());
                        invEntry.set("seq", i);
                        invEntry.set("invid", invoice.getPkValue());
                        // Stores what was still unallocated before this bill took its share, e.g.
                        // 40 when an earlier bill took 60 of 100.
                        invEntry.set("i_canuseamt", deductAmt);
                        invEntry.set("i_usedamt", c_usedAmt);

                        BigDecimal priceTaxTotal = invoice.getBigDecimal("pricetaxtotal");
                        BigDecimal tax = invoice.getBigDecimal("tax");
                        // Net amount is price-tax total minus tax, e.g. 113 - 13 = 100.
                        BigDecimal amount = priceTaxTotal.subtract(tax);
                        // 拷贝一些信息
                        invEntry.set("i_invoicetype", invoice.getString("invoicetype"));
                        invEntry.set("i_invoicetypef7", invoice.get("invoicetypef7"));
                        invEntry.set("i_invoicecode", invoice.getString("invoicecode"));
                        invEntry.set("i_invoiceno", invoice.getString("invoiceno"));
                        invEntry.set("i_invoicedate", invoice.getDate("issuedate"));
                        invEntry.set("i_pricetaxtotal", priceTaxTotal);
                        invEntry.set("i_taxrate", InvoiceCollectHelper.calculateTaxRate(invoice));
                        invEntry.set("i_tax", tax);
                        invEntry.set("i_amount", amount);
                        invEntry.set("i_asstactname", invoice.getString("asstactname"));
                        invEntry.set("i_buyername", invoice.getString("buyername"));

                        invEntry.set("i_istaxdeduction", invoice.getBoolean("istaxdeduction"));
                        invEntry.set("i_remark", invoice.getString("remark"));
                        invEntry.set("i_srctype", InvoiceSrcTypeEnum.ASSIGNINVOICE.getValue());
                        invEntry.set("i_billno", invoice.getString("billno"));
                        // The row is a supplement only when the invoice's bill status is C.
                        invEntry.set("i_issupplement", "C".equals(invoice.getString("billstatus")) ? "1" : "0");
                        invEntry.set("i_serialno", invoice.getString("serialno"));
                        invEntry.set("i_currency", invoice.getDynamicObject("currency"));
                        // True only when businesssource equals ap_payapply.
                        invEntry.set("isprepayinv", "ap_payapply".equals(invoice.getString("businesssource")));

                        invEntrys.add(invEntry);
                        i++;
                    }
                }

                // 过程收集
                long finPk = (Long) finbill.getPkValue();
                // The set keeps a bill that several invoices touch from being returned twice.
                if (idSet.add(finPk)) {
                    finList.add(finbill);
                }
                usedAmt = usedAmt.add(c_usedAmt);
                // With 100 to allocate and bills taking 60 and 40, the second bill is offered 40
                // and usedAmt ends at 100.
                deductAmt = deductAmt.subtract(c_usedAmt);
            }

            // Invoices no bill took anything from are neither changed nor returned.
            if (usedAmt.compareTo(BigDecimal.ZERO) != 0) {
                // 之后再做发票级的分摊
                deductInvoice(usedAmt, invoice);
                invoiceList.add(invoice);
            }
        }

        return Tuple.create(finList, invoiceList);
    }

}
