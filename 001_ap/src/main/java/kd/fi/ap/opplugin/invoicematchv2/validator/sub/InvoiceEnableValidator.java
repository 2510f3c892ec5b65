/*
 * Checks, before invoice matching runs, that every payable invoice referenced by the match records
 * in a batch may take part and has not changed since the record captured it. A first pass gathers
 * invoice ids from all records' invoice_e rows and loads those invoices in one call. It also looks
 * up other match records and pending replacement bills that hold the same invoices. A second pass
 * builds one combined eligibility message per invoice. A final pass walks each record's rows,
 * reports that message, and compares the row's snapshot with the loaded invoice, either by header
 * totals or by entry depending on the record's match mode; all findings are fatal errors added
 * through the base class.
 */
package kd.fi.ap.opplugin.invoicematchv2.validator.sub;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.business.invoicematchv2.bean.MatchMode;
import kd.fi.ap.business.invoicematchv2.consts.InvoiceMatchConst;
import kd.fi.ap.piaozone.ReplaceInvoiceHelper;

public class InvoiceEnableValidator extends InvoiceMatchBaseValidator {
    @Override
    public void execute(AbstractValidator validator) {
        ExtendedDataEntity[] dataEntities = validator.getDataEntities();
        // Record ids of every entity in the batch; match mode is read per entity below.
        Set<Long> matchRecordIds = new HashSet(2);
        // Invoice ids are deduplicated here, so an invoice used by several records or rows is
        // loaded and checked only once.
        Set<Long> invIds = new HashSet(2);

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject matchRecord = dataEntity.getDataEntity();
            DynamicObjectCollection invEntry = matchRecord.getDynamicObjectCollection("invoice_e");

            for (DynamicObject invRow : invEntry) {
                invIds.add(invRow.getLong("id_i"));
            }
            matchRecordIds.add(matchRecord.getLong("id"));
        }

        // Loads only the fields the checks below read; the entry fields serve both the per-row
        // unrelated-amount test and the entry-mode comparison.
        DynamicObject[] invoices = BusinessDataServiceHelper.load("ap_invoice", "id,billno,billstatus,ismatched,invoicestatus,org,currency,asstacttype,receivablessupp,amount,tax,pricetaxtotal,entry.id,entry.e_unrelatedamt,entry.e_pricetaxtotal,entry.e_amount,entry.e_tax,entry.quantity,entry.e_baseunitqty", new QFilter[]{new QFilter("id", "in", invIds)});
        Set<Long> matchedInvIds = new HashSet(2);
        // Looks for other match records, excluding the ids of the records in this batch, that
        // already hold one of these invoices. Any hit is reported as an error below.
        DynamicObjectCollection matchedRecords = QueryServiceHelper.query(InvoiceMatchConst.ENTITY(), "invoice_e.id_i", new QFilter[]{new QFilter("invoice_e.id_i", "in", invIds), new QFilter("id", "not in", matchRecordIds)});

        for (DynamicObject matchedRecord : matchedRecords) {
            matchedInvIds.add(matchedRecord.getLong("invoice_e.id_i"));
        }

        // Replacement lookup is scoped by the orgs of the loaded invoices, not by those of the
        // match records.
        Set<Long> orgIds = new HashSet(2);

        for (DynamicObject invoice : invoices) {
            orgIds.add(invoice.getLong("org.id"));
        }

        // Only the keys matter: any invoice id present in the returned map is treated as having a
        // pending replacement and gets an error fragment below.
        Map<Long, Set<Long>> replaceInvMap = ReplaceInvoiceHelper.returnOnTheWayBillIds("ap_invoice", orgIds, new ArrayList(invIds));
        // checkedInvMap holds the finished error text per invoice id and has an entry only when at
        // least one condition failed; invMap and invEntryMap index the loaded invoices and their
        // entry rows by id for the final pass.
        Map<Long, String> checkedInvMap = new HashMap(2);
        Map<Long, DynamicObject> invMap = new HashMap(2);
        Map<Long, DynamicObject> invEntryMap = new HashMap(2);

        for (DynamicObject invoice : invoices) {
            // Each failed condition appends a fragment, and the '；' separator is added only when
            // text already exists, so the message never starts with a separator.
            StringBuilder errInfo = new StringBuilder();
            String billStatus = invoice.getString("billstatus");
            // Only bill status C passes this check.
            if (!billStatus.equals("C")) {
                errInfo.append(ResManager.loadKDString("单据状态为“已审核”", "InvoiceEnableValidator_2", "fi-ap-opplugin", new Object[0]));
            }

            String invoiceStatus = invoice.getString("invoicestatus");
            // Invoice status 0, 7 or empty passes; any other value fails.
            if (!invoiceStatus.equals("0") && !invoiceStatus.equals("") && !invoiceStatus.equals("7")) {
                if (errInfo.length() > 0) {
                    errInfo.append("；");
                }

                errInfo.append(ResManager.loadKDString("发票状态为空/正常/部分红冲。", "InvoiceEnableValidator_3", "fi-ap-opplugin", new Object[0]));
            }

            DynamicObjectCollection entry = invoice.getDynamicObjectCollection("entry");

            // One mismatched row is enough, and the break keeps the fragment from repeating for
            // later rows; compareTo ignores scale, so 100.00 and 100 count as equal.
            for (DynamicObject row : entry) {
                BigDecimal unRelatedAmt = row.getBigDecimal("e_unrelatedamt");
                BigDecimal priceTaxTotal = row.getBigDecimal("e_pricetaxtotal");
                if (unRelatedAmt.compareTo(priceTaxTotal) != 0) {
                    if (errInfo.length() > 0) {
                        errInfo.append("；");
                    }

                    errInfo.append(ResManager.loadKDString("未关联金额=价税合计", "InvoiceEnableValidator_4", "fi-ap-opplugin", new Object[0]));
                    break;
                }
            }

            long invId = invoice.getLong("id");
            // This set comes from the query that excludes this batch's record ids, so an invoice
            // shared only by records in the same batch does not trip this check.
            if (matchedInvIds.contains(invId)) {
                if (errInfo.length() > 0) {
                    errInfo.append("；");
                }

                errInfo.append(ResManager.loadKDString("未关联“发票匹配”或关联的“发票匹配”状态均为已审核。", "InvoiceEnableValidator_5", "fi-ap-opplugin", new Object[0]));
            }

            if (replaceInvMap.containsKey(invId)) {
                if (errInfo.length() > 0) {
                    errInfo.append("；");
                }

                errInfo.append(ResManager.loadKDString("未关联“换票申请”或关联的“换票申请”状态均为已审核。", "InvoiceEnableValidator_6", "fi-ap-opplugin", new Object[0]));
            }

            // Example: bill status A plus one entry row with unrelated amount 50 against a total
            // of 113 gives header + status fragment + '；' + amount fragment + '。'.
            if (errInfo.length() > 0) {
                errInfo.insert(0, ResManager.loadKDString("收票单满足以下条件，才允许参与匹配：", "InvoiceEnableValidator_0", "fi-ap-opplugin", new Object[0]));
                errInfo.append("。");
                checkedInvMap.put(invId, errInfo.toString());
            }

            // Entry rows are indexed for every loaded invoice, failed or not, because entry-mode
            // rows still look them up below.
            for (DynamicObject row : entry) {
                invEntryMap.put(row.getLong("id"), row);
            }

            invMap.put(invoice.getLong("id"), invoice);
        }

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject matchRecord = dataEntity.getDataEntity();
            DynamicObjectCollection invEntry = matchRecord.getDynamicObjectCollection("invoice_e");
            // Kept per record, so an invoice whose rows appear several times in one record is
            // reported at most once there, while another record using it gets its own messages.
            Set<Long> errInvIds = new HashSet(2);
            String matchMode = matchRecord.getString("matchmode");

            for (DynamicObject invRow : invEntry) {
                long invId = invRow.getLong("id_i");
                if (!errInvIds.contains(invId)) {

                    // After this message the comparison below still runs for the same row, so one
                    // row can add both this text and the changed-data text.
                    if (checkedInvMap.containsKey(invId)) {
                        addFatalErrorMessage(dataEntity, checkedInvMap.get(invId));
                        errInvIds.add(invId);
                    }

                    DynamicObject invoice = invMap.get(invId);
                    String billNo = invoice.getString("billno");
                    // Total mode compares the row with the invoice header; any other mode value
                    // falls to the entry-level branch.
                    if (MatchMode.TOTAL.VALUE().equals(matchMode)) {
                        long orgIdDB = invoice.getLong("org.id");
                        long currencyIdDB = invoice.getLong("currency.id");
                        String asstactTypeDB = invoice.getString("asstacttype");
                        long asstactIdDB = invoice.getLong("receivablessupp.id");
                        BigDecimal amountDB = invoice.getBigDecimal("amount");
                        BigDecimal taxDB = invoice.getBigDecimal("tax");
                        BigDecimal priceTaxTotalDB = invoice.getBigDecimal("pricetaxtotal");
                        long orgId = invRow.getDynamicObject("org_i").getLong("id");
                        long currencyId = invRow.getDynamicObject("currency_i").getLong("id");
                        String asstactType = invRow.getString("asstacttype_i");
                        long asstactId = invRow.getDynamicObject("asstact_i").getLong("id");
                        BigDecimal amount = invRow.getBigDecimal("amount_i");
                        BigDecimal tax = invRow.getBigDecimal("tax_i");
                        BigDecimal priceTaxTotal = invRow.getBigDecimal("pricetaxtotal_i");
                        BigDecimal curMatchAmt = invRow.getBigDecimal("curmatchamt_i");
                        BigDecimal curMatchTax = invRow.getBigDecimal("curmatchtax_i");
                        BigDecimal curMatchTotalAmt = invRow.getBigDecimal("curmatchtotalamt_i");
                        // Every field must match, and the current match amount, tax and total must
                        // each equal the full invoice figures, so total mode accepts only matching
                        // of the whole invoice. Example: header amount 100, tax 13 and total 113
                        // with curmatchamt_i 90 fails and reports the bill number.
                        if (orgId == orgIdDB && currencyId == currencyIdDB && asstactType.equals(asstactTypeDB) && asstactId == asstactIdDB && amount.compareTo(amountDB) == 0 && tax.compareTo(taxDB) == 0 && priceTaxTotal.compareTo(priceTaxTotalDB) == 0 && curMatchAmt.compareTo(amountDB) == 0 && curMatchTax.compareTo(taxDB) == 0 && curMatchTotalAmt.compareTo(priceTaxTotalDB) == 0) {
                            continue;
                        }

                        addFatalErrorMessage(dataEntity, String.format(ResManager.loadKDString("收票单“%1$s”的数据已发生变化，操作失败。", "InvoiceEnableValidator_1", "fi-ap-opplugin", new Object[0]), billNo));

                        errInvIds.add(invId);
                    } else {
                        long orgIdDB = invoice.getLong("org.id");
                        long currencyIdDB = invoice.getLong("currency.id");
                        String asstactTypeDB = invoice.getString("asstacttype");
                        long asstactIdDB = invoice.getLong("receivablessupp.id");
                        // entryid_i selects the entry row loaded with the invoice, while org,
                        // currency and counterparty are still compared against the header.
                        long invEntryId = invRow.getLong("entryid_i");
                        DynamicObject invoiceEntry = invEntryMap.get(invEntryId);
                        BigDecimal quantityDB = invoiceEntry.getBigDecimal("quantity");
                        BigDecimal baseQtyDB = invoiceEntry.getBigDecimal("e_baseunitqty");
                        BigDecimal taxDB = invoiceEntry.getBigDecimal("e_tax");
                        BigDecimal amountDB = invoiceEntry.getBigDecimal("e_amount");
                        BigDecimal priceTaxTotalDB = invoiceEntry.getBigDecimal("e_pricetaxtotal");
                        long orgId = invRow.getDynamicObject("org_i").getLong("id");
                        long currencyId = invRow.getDynamicObject("currency_i").getLong("id");
                        String asstactType = invRow.getString("asstacttype_i");
                        long asstactId = invRow.getDynamicObject("asstact_i").getLong("id");
                        BigDecimal quantity = invRow.getBigDecimal("quantity_i");
                        BigDecimal baseQty = invRow.getBigDecimal("baseqty_i");
                        BigDecimal tax = invRow.getBigDecimal("e_tax_i");
                        BigDecimal amount = invRow.getBigDecimal("e_amount_i");
                        BigDecimal priceTaxTotol = invRow.getBigDecimal("e_pricetaxtotal_i");
                        BigDecimal curMatchQty = invRow.getBigDecimal("curmatchqty_i");
                        BigDecimal curMatchBaseQty = invRow.getBigDecimal("curmatchbaseqty_i");
                        BigDecimal curMatchAmt = invRow.getBigDecimal("curmatchamt_i");
                        BigDecimal curMatchTax = invRow.getBigDecimal("curmatchtax_i");
                        BigDecimal curMatchTotalAmt = invRow.getBigDecimal("curmatchtotalamt_i");
                        // The same rule applies at entry level: quantities, amounts and tax must
                        // match the stored entry, and the current match quantities and amounts
                        // must equal the entry's full values.
                        if (orgId == orgIdDB && currencyId == currencyIdDB && asstactType.equals(asstactTypeDB) && asstactId == asstactIdDB && quantity.compareTo(quantityDB) == 0 && baseQty.compareTo(baseQtyDB) == 0 && tax.compareTo(taxDB) == 0 && amount.compareTo(amountDB) == 0 && priceTaxTotol.compareTo(priceTaxTotalDB) == 0 && curMatchQty.compareTo(quantityDB) == 0 && curMatchBaseQty.compareTo(baseQtyDB) == 0 && curMatchAmt.compareTo(amountDB) == 0 && curMatchTax.compareTo(taxDB) == 0 && curMatchTotalAmt.compareTo(priceTaxTotalDB) == 0) {
                            continue;
                        }

                        addFatalErrorMessage(dataEntity, String.format(ResManager.loadKDString("收票单“%1$s”的数据已发生变化，操作失败。", "InvoiceEnableValidator_1", "fi-ap-opplugin", new Object[0]), billNo));
                        errInvIds.add(invId);
                    }
                }
            }
        }

    }
}
