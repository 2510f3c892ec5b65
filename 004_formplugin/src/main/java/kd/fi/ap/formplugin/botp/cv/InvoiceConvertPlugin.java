/*
 * Finishes invoices produced by a bill conversion into ap_invoice. It groups the target invoices
 * by organization for an initialization helper and has issue information filled. It then
 * recomputes each invoice's amounts and defaults. Every entry row gets local-currency amounts and,
 * under whole-bill discount, a discount amount, while running totals feed the header amount, tax
 * and price-tax fields. Buyer name, counterparty name, tax-deduction flag and receive date are
 * then derived from the organization, counterparty, invoice type and dates.
 */
package kd.fi.ap.formplugin.botp.cv;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.fi.arapcommon.convert.InitConvertHelper;
import kd.fi.arapcommon.enums.InvoiceType;
import kd.fi.arapcommon.invoice.FillIssueInfoHelper;
import kd.fi.arapcommon.util.StringUtils;

public class InvoiceConvertPlugin extends AbstractConvertPlugIn {

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey("ap_invoice");
        // Target invoices keyed by organization id, built before anything else so the helper below
        // receives the complete grouping for the batch.
        Map<Long, List<DynamicObject>> billByOrgId = new HashMap<>(4);
        for(ExtendedDataEntity entity : entitys) {
            DynamicObject bill = entity.getDataEntity();
            Long orgId = bill.getLong("org.id");
            // One invoice without an organization makes the whole method return here, so no
            // invoice in the batch gets the helper calls or the amount pass below.
            if(ObjectUtils.isEmpty(orgId)) {
                //组织为空先不处理
                return;
            }
            List<DynamicObject> bills = billByOrgId.computeIfAbsent(orgId,orgKey->new ArrayList<>(64));
            bills.add(bill);
        }
        // The helper instance is not kept; any effect of passing the rule and the org grouping
        // comes from its constructor.
        new InitConvertHelper("ap_init", getRule(), billByOrgId);
        FillIssueInfoHelper.fillInfo(true,entitys);

        for(ExtendedDataEntity entity : entitys) {
            DynamicObject invoice = entity.getDataEntity();
            DynamicObject org = invoice.getDynamicObject("org");
            BigDecimal amount = BigDecimal.ZERO; //原币金额
            BigDecimal localamt = BigDecimal.ZERO; //本币金额
            BigDecimal tax = BigDecimal.ZERO;
            BigDecimal recamount = BigDecimal.ZERO;
            BigDecimal unrelatedamt = BigDecimal.ZERO; //原币未匹配金额
            BigDecimal reclocalamt = BigDecimal.ZERO;
            // Rate and quotation mode decide below whether local amounts come from dividing or
            // multiplying the transaction amounts.
            BigDecimal exchangerate = invoice.getBigDecimal("exchangerate");
            String quotation = invoice.getString("quotation");
            // 本位币转源币，汇率为0，汇率类型强制转成源币转本位币
            if (exchangerate.compareTo(BigDecimal.ZERO) == 0 && "1".equals(quotation)) {
                // Switching to multiply mode avoids dividing by a zero rate; the local amounts
                // then come out as zero.
                quotation = "0";
            }
            // Local amounts are rounded to the base currency's amount precision, not the
            // transaction currency's.
            int localprecision = invoice.getDynamicObject("basecurrency").getInt("amtprecision");
            DynamicObjectCollection entrys = invoice.getDynamicObjectCollection("entry");
            for(DynamicObject entry : entrys) {

                BigDecimal rowamount = entry.getBigDecimal("e_amount");
                BigDecimal rowtax = entry.getBigDecimal("e_tax");
                BigDecimal pricetaxtotal = entry.getBigDecimal("e_pricetaxtotal");
                // A row's unrelated amount starts as its full price-tax total.
                entry.set("e_unrelatedamt", pricetaxtotal);
                BigDecimal localrowamt;
                BigDecimal localpricetaxtotal;
                // Quotation "1" divides by the rate: with rate 7 and a row amount of 700 at
                // precision 2, the local amount is 100.00. Any other value multiplies, so rate 7
                // and 100 give 700.00.
                if ("1".equals(quotation)) {
                    localrowamt = rowamount.divide(exchangerate,
                            localprecision, RoundingMode.HALF_UP);
                    localpricetaxtotal = pricetaxtotal.divide(exchangerate,
                            localprecision, RoundingMode.HALF_UP);
                    entry.set("e_amountbase", localrowamt);
                    entry.set("e_pricetaxtotalbase", localpricetaxtotal);
                } else {
                    localrowamt = rowamount.multiply(exchangerate)
                            .setScale(localprecision, RoundingMode.HALF_UP);
                    localpricetaxtotal = pricetaxtotal.multiply(exchangerate)
                            .setScale(localprecision, RoundingMode.HALF_UP);
                    entry.set("e_amountbase", localrowamt);
                    entry.set("e_pricetaxtotalbase", localpricetaxtotal);
                }

                //整单折扣
                String discountMode = entry.getString("discountmode");
                // Discount amounts use the transaction currency's precision, unlike the local
                // amounts above.
                int precision = invoice.getInt("currency.amtprecision");
                BigDecimal quantity = entry.getBigDecimal("quantity");
                BigDecimal disCountRate = entry.getBigDecimal("discountrate");
                // Only whole-bill discount rows with a non-zero discount rate get a recomputed
                // discountamt; other rows keep their existing value.
                if ("TOTAL".equals(discountMode) && disCountRate.compareTo(BigDecimal.ZERO) != 0) {
                    Boolean isIncludetax = invoice.getBoolean("isincludetax");
                    BigDecimal taxRate = entry.getBigDecimal("taxrate");
                    if (isIncludetax) {
                        entry.set("discountamt", disCountRate.multiply(quantity).setScale(precision, RoundingMode.HALF_UP));
                    } else {
                        // When prices exclude tax, rate times quantity is grossed up by the tax
                        // rate read as a percentage: rate 2, quantity 10 and tax rate 13 give 20 ×
                        // 1.13 = 22.60 at precision 2.
                        entry.set("discountamt", (disCountRate.multiply(quantity).
                                multiply(BigDecimal.ONE.add(taxRate.divide(BigDecimal.valueOf(100L))))).setScale(precision, RoundingMode.HALF_UP));
                    }
                }

                amount = amount.add(rowamount);
                tax = tax.add(rowtax);
                recamount = recamount.add(pricetaxtotal);
                localamt = localamt.add(localrowamt);
                reclocalamt = reclocalamt.add(localpricetaxtotal);
                unrelatedamt = unrelatedamt.add(pricetaxtotal);
            }
            // Header totals are plain sums of the row values, so the local header totals add up
            // already-rounded row amounts rather than rounding the sum once.
            invoice.set("amount", amount);
            invoice.set("amountbase", localamt);
            invoice.set("tax", tax);
            invoice.set("pricetaxtotal", recamount);
            invoice.set("pricetaxtotalbase", reclocalamt);
            invoice.set("unrelatedamt", unrelatedamt);
            // The unrelated and unmatched header amounts both start as the full price-tax total.
            invoice.set("unmatchamt", unrelatedamt);
            String firmName =  org.getString("ffirmname");
            // Buyer name prefers the organization's ffirmname and falls back to its localized name
            // when that is empty.
            if(StringUtils.isEmpty(firmName)) {
                invoice.set("buyername", org.getLocaleString("name"));
            } else {
                invoice.set("buyername", firmName);
            }
            DynamicObject asstact = invoice.getDynamicObject("asstact");
            if(asstact != null) {
                invoice.set("asstactname", asstact.getString("name"));
            }
            DynamicObject invoiceTypef7 = invoice.getDynamicObject("invoicetypef7");
            String f7Number = invoiceTypef7.getString("number");
            String invoiceType = InvoiceType.getValue(f7Number);
            // Only types SP, SE and MAELETIC mark the invoice as tax-deductible; every other type
            // clears the flag.
            if("SP".equals(invoiceType)||"SE".equals(invoiceType)|| "MAELETIC".equals(invoiceType)) {
                invoice.set("istaxdeduction", Boolean.TRUE);
            } else {
                invoice.set("istaxdeduction", Boolean.FALSE);
            }
            Date receivedate = invoice.getDate("receivedate");
            Date issuedate = invoice.getDate("issuedate");
            // A missing receive date, or one earlier than the issue date, is replaced by the issue
            // date so the receive date does not precede it.
            if(ObjectUtils.isEmpty(receivedate) || receivedate.before(issuedate)) {
                invoice.set("receivedate", issuedate);
            }
        }
    }
}
