/*
 * Finishes the submit of invoice match records inside the operation transaction: it writes match
 * results back to the referenced receipt invoices and then checks those invoices against the
 * submitted rows. writeBackInvoiceForSave gathers invoice ids from every record's invoice_e rows,
 * marks each loaded invoice as matched with zero unmatched amounts and, for detail matching,
 * copies a changed material onto the invoice entry before saving them all. validateInvoice then
 * reloads the same invoices, records an error message for each ineligible invoice and compares
 * each match row, as a whole invoice in total mode or per entry otherwise, throwing KDBizException
 * at the first problem.
 */
package kd.fi.ap.opplugin.invoicematchv2;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.business.invoicematchv2.bean.MatchMode;
import kd.fi.ap.business.invoicematchv2.consts.InvoiceMatchConst;
import kd.fi.ap.opplugin.invoicematchv2.validator.InvoiceMatchSubmitValidator;
import kd.fi.ap.piaozone.ReplaceInvoiceHelper;
import kd.fi.arapcommon.service.concurrency.ConcurrencyCtrlUtil;

public class InvoiceMatchSubmitOp extends AbstractOperationServicePlugIn {

    private static final Log logger =  LogFactory.getLog(InvoiceMatchSubmitOp.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // 添加校验器
        e.addValidator( new InvoiceMatchSubmitValidator());
    }

    /**
     * Write-back runs before validation; both walk the same data entities array, and either step
     * throws KDBizException at the first problem it meets.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        logger.info("InvoiceMatchSaveOp.endOperationTransaction start");
        DynamicObject[] entities = e.getDataEntities();
        logger.info("InvoiceMatchSaveOp.endOperationTransaction writeBackInvoiceForSave start");
        writeBackInvoiceForSave(entities);
        logger.info("InvoiceMatchSaveOp.endOperationTransaction writeBackInvoiceForSave end");
        logger.info("InvoiceMatchSaveOp.endOperationTransaction validateInvoice start");
        validateInvoice(entities);
        logger.info("InvoiceMatchSaveOp.endOperationTransaction validateInvoice end");
        logger.info("InvoiceMatchSaveOp.endOperationTransaction end");
    }

    /**
     * Both collections span the whole batch: invoiceIds holds every invoice referenced by any
     * record, while entryId2MaterialMap holds invoice entry ids from detail-mode records only, so
     * one detail-mode record is enough for the material pass below to run on every loaded invoice.
     */
    private void writeBackInvoiceForSave(DynamicObject[] entities) {
        Set<Long> invoiceIds = new HashSet<>(2);
        Map<Long, DynamicObject> entryId2MaterialMap = new HashMap<>(2);
        for (DynamicObject entity : entities) {
            String matchMode = entity.getString("matchmode");
            DynamicObjectCollection invEntry = entity.getDynamicObjectCollection("invoice_e");
            for (DynamicObject invRow : invEntry) {
                invoiceIds.add(invRow.getLong("id_i"));
                // 明细匹配时记录物料信息，如果发票上物料有变更，则需要进行变更
                if (MatchMode.DETAIL.VALUE().equals(matchMode)) {
                    // Keyed by the invoice entry id; if two detail rows point at the same entry,
                    // the later row's material overwrites the earlier one.
                    entryId2MaterialMap.put(invRow.getLong("entryid_i"), invRow.getDynamicObject("material_i"));
                }
            }
        }
        // The concurrency control is registered for all collected invoice ids before they are
        // loaded and modified in this transaction.
        ConcurrencyCtrlUtil.addCtrlInTX("ap_invoice", "invoicematch", invoiceIds, false);
        // The field list covers every property read or set in the loop below.
        DynamicObject[] invoices = BusinessDataServiceHelper.load("ap_invoice",
                "id,billno,biztype,billstatus,ismatched,matchstatus,unmatchamt,entry.id,entry.e_unmatchamt,entry.e_unmatchqty,entry.e_unmatchbaseqty,"
                        + "entry.material,entry.expenseitem,entry.e_unmatchbaseqty,entry.measureunit,entry.e_baseunit,entry.e_baseunitqty,entry.spectype,entry.quantity,entry.e_materialversion",
                new QFilter[]{new QFilter("id", "in", invoiceIds)});
        for (DynamicObject invoice : invoices) {
            // 只有C状态的发票才被允许匹配
            if (!"C".equals(invoice.getString("billstatus"))) {
                String billNo = invoice.getString("billno");
                // Throwing here comes before the save at the end of the method, so one invoice
                // outside status C leaves every invoice in the batch unsaved.
                throw new KDBizException(
                        String.format(ResManager.loadKDString("收票单“%1$s”未审核，不允许匹配。", "InvoiceMatchSubmitOp_0", "fi-ap-opplugin", new Object[0]), billNo));
            }
            // 匹配后整单标记为已匹配
            invoice.set("ismatched", Boolean.TRUE);
            // Set together with ismatched and the zero header unmatched amount, regardless of how
            // much of the invoice the match rows cover.
            invoice.set("matchstatus", "2");
            invoice.set("unmatchamt", BigDecimal.ZERO);
            // 行上的未匹配金额、未匹配数量、未匹配数量（基本计量单位）都置为0
            DynamicObjectCollection entry = invoice.getDynamicObjectCollection("entry");
            for (DynamicObject row : entry) {
                row.set("e_unmatchamt", BigDecimal.ZERO);
                row.set("e_unmatchqty", BigDecimal.ZERO);
                row.set("e_unmatchbaseqty", BigDecimal.ZERO);
            }
            // The map is the same for every invoice, so when no record in the batch is in detail
            // mode this skips the material pass for all of them.
            if (ObjectUtils.isEmpty(entryId2MaterialMap)) {
                continue;
            }
            // 如果发票上的物料和匹配记录上的物料有差异，则将发票上的物料、计量单位、数量（基本计量单位）、规格型号、物料版本进行更新
            for (DynamicObject row : entry) {
                // Invoice rows whose id is not among the detail match rows' entryid_i values are
                // left unchanged.
                long entryId = row.getLong("id");
                DynamicObject matchRecorMmaterial = entryId2MaterialMap.get(entryId);
                if (matchRecorMmaterial == null) {
                    continue;
                }
                // 物料相同，不需要处理
                long invMaterialId = row.getLong("material.id");
                // Ids are compared as longs; only a different material id leads to the update
                // below.
                if (invMaterialId == matchRecorMmaterial.getLong("id")) {
                    continue;
                }
                // Both the transaction unit and the base unit take the new material's base unit,
                // which is why the base quantity is copied straight from quantity without
                // conversion.
                row.set("material", matchRecorMmaterial);
                row.set("measureunit", matchRecorMmaterial.getDynamicObject("baseunit"));
                row.set("e_baseunit", matchRecorMmaterial.getDynamicObject("baseunit"));
                row.set("e_baseunitqty", row.getBigDecimal("quantity"));
                // For rows with a changed material the unmatched base quantity stays zero. Example:
                // quantity 10 gives e_baseunitqty 10 and e_unmatchbaseqty 0.
                row.set("e_unmatchbaseqty", BigDecimal.ZERO);
                row.set("spectype", matchRecorMmaterial.getString("modelnum"));
                // The material version is cleared rather than kept from the previous material.
                row.set("e_materialversion", null);
            }
        }
        // One save call writes all loaded invoices, reached only after every one has passed the
        // status check.
        SaveServiceHelper.save(invoices);
    }

    /**
     * 校验收票单
     */
    private void validateInvoice(DynamicObject[] entities) {
        // Match mode is read from each record. The ids of all records in the batch are collected.
        Set<Long> matchRecordIds = new HashSet<>(2);

        // Invoice ids from all records are gathered so the invoices, the other match links and the
        // replacement data are each fetched with one call.
        Set<Long> invIds = new HashSet<>(2);
        for (DynamicObject matchRecord : entities) {
            matchRecordIds.add(matchRecord.getLong("id"));
            DynamicObjectCollection invEntry = matchRecord.getDynamicObjectCollection("invoice_e");
            for (DynamicObject invRow : invEntry) {
                invIds.add(invRow.getLong("id_i"));
            }
        }
        // This load runs after writeBackInvoiceForSave has saved, and fetches the header and entry
        // fields the eligibility and comparison checks need.
        DynamicObject[] invoices = BusinessDataServiceHelper.load("ap_invoice",
                "id,billno,billstatus,ismatched,invoicestatus,org,currency,asstacttype,receivablessupp,amount,tax,pricetaxtotal,entry.id,entry.e_unrelatedamt,entry.e_pricetaxtotal,entry.e_amount,entry.e_tax,entry.quantity,entry.e_baseunitqty",
                new QFilter[]{new QFilter("id", "in", invIds)});

        Set<Long> matchedInvIds = new HashSet<>(2);
        // Other match records that reference the same invoices. The records of this batch are left
        // out by id, so their own rows do not count as an earlier link.
        DynamicObjectCollection matchedRecords = QueryServiceHelper.query(InvoiceMatchConst.ENTITY(),
                "invoice_e.id_i", new QFilter[]{new QFilter("invoice_e.id_i", "in", invIds), new QFilter("id", "not in", matchRecordIds)});
        // The query returns one row per matching invoice_e row, so an invoice linked by several
        // other records appears several times; the set keeps it once.
        for (DynamicObject matchedRecord : matchedRecords) {
            matchedInvIds.add(matchedRecord.getLong("invoice_e.id_i"));
        }

        Set<Long> orgIds = new HashSet<>(2);
        for (DynamicObject invoice : invoices) {
            orgIds.add(invoice.getLong("org.id"));
        }
        // Only the keys of this map are used: an invoice id present as a key triggers the
        // replacement-application condition below.
        Map<Long, Set<Long>> replaceInvMap = ReplaceInvoiceHelper.returnOnTheWayBillIds("ap_invoice", orgIds, new ArrayList<>(invIds));
        StringBuilder errInfo;

        // checkedInvMap gets an entry only for an ineligible invoice, holding its complete
        // message; invMap and invEntryMap index every loaded invoice and every entry row by id,
        // ineligible ones included.
        Map<Long, String> checkedInvMap = new HashMap<>(2);
        Map<Long, DynamicObject> invMap = new HashMap<>(2);
        Map<Long, DynamicObject> invEntryMap = new HashMap<>(2);
        for (DynamicObject invoice : invoices) {
            // A fresh builder per invoice collects every failed condition, separated by "；".
            // Example: a status other than C plus one entry with unrelated amount 50 against a
            // total of 113 yields two messages joined by "；", then the heading is prepended and
            // "。" appended.
            errInfo = new StringBuilder();
            // 判断单据状态
            String billStatus = invoice.getString("billstatus");
            if (!billStatus.equals("C")) {
                errInfo.append(ResManager.loadKDString("单据状态为“已审核”", "InvoiceMatchSubmitOp_3", "fi-ap-opplugin", new Object[0]));
            }
            // 判断是否为正常发票、发票状态为空或者部分红冲
            String invoiceStatus = invoice.getString("invoicestatus");
            // Only the values "0", the empty string and "7" pass; any other value adds the invoice
            // status condition to the message.
            if (!invoiceStatus.equals("0") && !invoiceStatus.equals("") && !invoiceStatus.equals("7")) {
                if (errInfo.length() > 0) {
                    errInfo.append("；");
                }
                errInfo.append(ResManager.loadKDString("发票状态为空/正常/部分红冲。", "InvoiceMatchSubmitOp_4", "fi-ap-opplugin", new Object[0]));
            }
            // 未关联金额 == 价税合计
            DynamicObjectCollection entry = invoice.getDynamicObjectCollection("entry");
            for (DynamicObject row : entry) {
                BigDecimal unRelatedAmt = row.getBigDecimal("e_unrelatedamt");
                BigDecimal priceTaxTotal = row.getBigDecimal("e_pricetaxtotal");
                // compareTo ignores scale, so 113.00 and 113 count as equal where equals would
                // not.
                if (unRelatedAmt.compareTo(priceTaxTotal) == 0) {
                    continue;
                }
                if (errInfo.length() > 0) {
                    errInfo.append("；");
                }
                errInfo.append(ResManager.loadKDString("未关联金额=价税合计", "InvoiceMatchSubmitOp_5", "fi-ap-opplugin", new Object[0]));
                // One differing entry is enough; break keeps the message from being added once per
                // entry.
                break;
            }
            // 已被其他发票匹配记录关联
            long invId = invoice.getLong("id");
            // matchedInvIds excludes this batch's own records, so only links from other match
            // records trip this condition.
            if (matchedInvIds.contains(invId)) {
                if (errInfo.length() > 0) {
                    errInfo.append("；");
                }
                errInfo.append(ResManager.loadKDString("未关联“发票匹配”或关联的“发票匹配”状态均为已审核。", "InvoiceMatchSubmitOp_6", "fi-ap-opplugin", new Object[0]));
            }

            // 存在在途的换票申请
            if (replaceInvMap.containsKey(invId)) {
                if (errInfo.length() > 0) {
                    errInfo.append("；");
                }
                errInfo.append(ResManager.loadKDString("未关联“换票申请”或关联的“换票申请”状态均为已审核。", "InvoiceMatchSubmitOp_7", "fi-ap-opplugin", new Object[0]));
            }

            // Failures are stored rather than thrown; the throw happens in the next loop at the
            // first match row that refers to this invoice.
            if (errInfo.length() > 0) {
                errInfo.insert(0, ResManager.loadKDString("收票单满足以下条件，才允许参与匹配：", "InvoiceMatchSubmitOp_1", "fi-ap-opplugin", new Object[0]));
                errInfo.append("。");
                checkedInvMap.put(invId, errInfo.toString());
            }

            for (DynamicObject row : entry) {
                invEntryMap.put(row.getLong("id"), row);
            }
            invMap.put(invoice.getLong("id"), invoice);
        }

        // 校验发票
        for (DynamicObject matchRecord : entities) {
            // The mode is read per record, so one batch can mix total and detail records.
            String matchMode = matchRecord.getString("matchmode");
            DynamicObjectCollection invEntry = matchRecord.getDynamicObjectCollection("invoice_e");
            for (DynamicObject invRow : invEntry) {
                long invId = invRow.getLong("id_i");
                // Rows are checked in record and row order, and the first row referring to an
                // ineligible invoice throws that invoice's stored message.
                if (checkedInvMap.containsKey(invId)) {
                    throw new KDBizException(checkedInvMap.get(invId));
                }

                DynamicObject invoice = invMap.get(invId);
                String billNo = invoice.getString("billno");

                // Total mode compares the invoice header with the row: org, currency, contact type
                // and contact must agree, and the row's amounts and current match amounts must all
                // equal the header totals. Example: header amount 100, tax 13, total 113 passes
                // only when amount_i and curmatchamt_i are 100, tax_i and curmatchtax_i are 13,
                // and pricetaxtotal_i and curmatchtotalamt_i are 113; a curmatchamt_i of 90 fails.
                if (MatchMode.TOTAL.VALUE().equals(matchMode)) {
                    long orgIdDB = invoice.getLong("org.id"); // 主表 组织
                    long currencyIdDB = invoice.getLong("currency.id"); // 主表 币种
                    String asstactTypeDB = invoice.getString("asstacttype"); // 主表 往来类型
                    long asstactIdDB = invoice.getLong("receivablessupp.id"); // 主表 往来单位

                    BigDecimal amountDB = invoice.getBigDecimal("amount");  // 主表 金额
                    BigDecimal taxDB = invoice.getBigDecimal("tax");  // 主表 税额
                    BigDecimal priceTaxTotalDB = invoice.getBigDecimal("pricetaxtotal");  // 主表 价税合计

                    long orgId = invRow.getDynamicObject("org_i").getLong("id"); // 发票行 组织
                    long currencyId = invRow.getDynamicObject("currency_i").getLong("id"); // 发票行 币种
                    String asstactType = invRow.getString("asstacttype_i"); // 发票行 往来类型
                    long asstactId = invRow.getDynamicObject("asstact_i").getLong("id"); // 发票行 往来单位

                    BigDecimal amount = invRow.getBigDecimal("amount_i"); // 发票行 金额
                    BigDecimal tax = invRow.getBigDecimal("tax_i"); // 发票行 税额
                    BigDecimal priceTaxTotal = invRow.getBigDecimal("pricetaxtotal_i"); // 发票行 价税合计

                    BigDecimal curMatchAmt = invRow.getBigDecimal("curmatchamt_i");
                    BigDecimal curMatchTax = invRow.getBigDecimal("curmatchtax_i");
                    BigDecimal curMatchTotalAmt = invRow.getBigDecimal("curmatchtotalamt_i");
                    if (orgId == orgIdDB && currencyId == currencyIdDB && asstactType.equals(asstactTypeDB) && asstactId == asstactIdDB
                            && amount.compareTo(amountDB) == 0 && tax.compareTo(taxDB) == 0 && priceTaxTotal.compareTo(priceTaxTotalDB) == 0
                            && curMatchAmt.compareTo(amountDB) == 0 && curMatchTax.compareTo(taxDB) == 0
                            && curMatchTotalAmt.compareTo(priceTaxTotalDB) == 0) {
                        // A passing total-mode row skips the detail checks that follow.
                        continue;
                    }
                    throw new KDBizException(String.format(ResManager.loadKDString("收票单“%1$s”的数据已发生变化，操作失败。", "InvoiceMatchSubmitOp_2", "fi-ap-opplugin", new Object[0]), billNo));
                }

                // 如果是明细匹配，则需要对收票单的数量（交易计量单位）、数量（基本计量单位）、税额、金额、价税合计进行校验
                long orgIdDB = invoice.getLong("org.id"); // 主表 组织
                // Every mode other than total reaches this point and is checked per invoice entry;
                // the header dimensions are still compared as in total mode.
                long currencyIdDB = invoice.getLong("currency.id"); // 主表 币种
                String asstactTypeDB = invoice.getString("asstacttype"); // 主表 往来类型
                long asstactIdDB = invoice.getLong("receivablessupp.id"); // 主表 往来单位

                long invEntryId = invRow.getLong("entryid_i");
                // invEntryMap covers entries of all loaded invoices, so the entry is found by
                // entryid_i alone without going through the invoice.
                DynamicObject invoiceEntry = invEntryMap.get(invEntryId);
                BigDecimal quantityDB = invoiceEntry.getBigDecimal("quantity");  // 分录 数量（交易计量单位）
                BigDecimal baseQtyDB = invoiceEntry.getBigDecimal("e_baseunitqty");  // 分录 数量（基础计量单位）
                BigDecimal taxDB = invoiceEntry.getBigDecimal("e_tax");  // 分录 税额
                BigDecimal amountDB = invoiceEntry.getBigDecimal("e_amount");  // 分录 金额
                BigDecimal priceTaxTotalDB = invoiceEntry.getBigDecimal("e_pricetaxtotal");  // 分录 价税合计

                long orgId = invRow.getDynamicObject("org_i").getLong("id"); // 发票行 组织
                long currencyId = invRow.getDynamicObject("currency_i").getLong("id"); // 发票行 币种
                String asstactType = invRow.getString("asstacttype_i"); // 发票行 往来类型
                long asstactId = invRow.getDynamicObject("asstact_i").getLong("id"); // 发票行 往来单位

                BigDecimal quantity = invRow.getBigDecimal("quantity_i"); // 发票行 数量（交易计量单位）
                BigDecimal baseQty = invRow.getBigDecimal("baseqty_i"); // 发票行 数量（基础计量单位）
                BigDecimal tax = invRow.getBigDecimal("e_tax_i"); // 发票行 税额
                BigDecimal amount = invRow.getBigDecimal("e_amount_i"); // 发票行 金额
                BigDecimal priceTaxTotol = invRow.getBigDecimal("e_pricetaxtotal_i"); // 发票行 价税合计

                BigDecimal curMatchQty = invRow.getBigDecimal("curmatchqty_i");
                BigDecimal curMatchBaseQty = invRow.getBigDecimal("curmatchbaseqty_i");
                BigDecimal curMatchAmt = invRow.getBigDecimal("curmatchamt_i");
                BigDecimal curMatchTax = invRow.getBigDecimal("curmatchtax_i");
                BigDecimal curMatchTotalAmt = invRow.getBigDecimal("curmatchtotalamt_i");

                // Quantity, base quantity, tax, amount and total must each match the entry, and
                // each current match value must equal the entry figure, so only a fully matched
                // entry passes. Example: entry quantity 10 and amount 100 with curmatchqty_i 10
                // and curmatchamt_i 100 passes; curmatchqty_i 6 fails.
                if (orgId == orgIdDB && currencyId == currencyIdDB && asstactType.equals(asstactTypeDB) && asstactId == asstactIdDB
                        && quantity.compareTo(quantityDB) == 0 && baseQty.compareTo(baseQtyDB) == 0 && tax.compareTo(taxDB) == 0
                        && amount.compareTo(amountDB) == 0 && priceTaxTotol.compareTo(priceTaxTotalDB) == 0
                        && curMatchQty.compareTo(quantityDB) == 0 && curMatchBaseQty.compareTo(baseQtyDB) == 0
                        && curMatchAmt.compareTo(amountDB) == 0 && curMatchTax.compareTo(taxDB) == 0
                        && curMatchTotalAmt.compareTo(priceTaxTotalDB) == 0) {
                    continue;
                }
                // Same message as in total mode; it does not say which field differed.
                throw new KDBizException(String.format(ResManager.loadKDString("收票单“%1$s”的数据已发生变化，操作失败。", "InvoiceMatchSubmitOp_2", "fi-ap-opplugin", new Object[0]), billNo));
            }
        }
    }
}
