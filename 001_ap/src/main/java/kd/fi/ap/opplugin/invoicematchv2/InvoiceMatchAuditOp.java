/*
 * Finalises the audit of invoice match bills. Before the transaction, it spreads each bill's gap
 * between invoice and matched amounts over the matched document rows and fills their curinvoice*
 * fields. It then checks those fields row by row and throws KDBizException on the first row that
 * breaks a rule. After the transaction work, it loads every invoice referenced by the audited
 * bills, clears its unmatched amounts and quantities, and saves it. onPreparePropertys asks for
 * all header fields and all first-level entry fields, so that the fields these steps read are
 * loaded.
 */
package kd.fi.ap.opplugin.invoicematchv2;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.business.invoicematchv2.bean.MatchMode;
import kd.fi.ap.business.invoicematchv2.bean.MatchObjectEntryAmtInfo;
import kd.fi.ap.business.invoicematchv2.helper.InvoiceMatchHelper;
import kd.fi.ap.business.invoicematchv2.service.calculator.InvoiceMatchProportionCalculator;
import kd.fi.ap.opplugin.invoicematchv2.validator.InvoiceMatchAuditValidator;

/**
 * @description 发票匹配审核操作插件
 *
 */
public class InvoiceMatchAuditOp extends AbstractOperationServicePlugIn {

    /**
     * Each step logs a start marker and an end marker, so the last marker written shows which step
     * failed.
     */
    private static final Log logger = LogFactory.getLog(InvoiceMatchAuditOp.class);

    /**
     * 新增校验器
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Registers the audit validator, so its rules apply to the selected match bills as well as
        // the checks this plugin makes before the transaction.
        e.addValidator(new InvoiceMatchAuditValidator());
    }

    /**
     * 操作事务开始前
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        logger.info("InvoiceMatchAuditOp.beforeExecuteOperationTransaction start");
        DynamicObject[] entities = e.getDataEntities();
        logger.info("InvoiceMatchAuditOp.beforeExecuteOperationTransaction shareDiffsToInvoiceFields start");
        // Must run before the check on the next step, because it writes the curinvoice* fields
        // that the check reads; swapping them would validate values that have not been set yet.
        shareDiffsToInvoiceFields(entities);
        logger.info("InvoiceMatchAuditOp.beforeExecuteOperationTransaction shareDiffsToInvoiceFields end");
        logger.info("InvoiceMatchAuditOp.beforeExecuteOperationTransaction checkMatchObjectsInvoiceFields start");
        // Throws KDBizException on the first row that fails, so the audit does not go on into the
        // transaction with inconsistent rows.
        checkMatchObjectsInvoiceFields(entities);
        logger.info("InvoiceMatchAuditOp.beforeExecuteOperationTransaction checkMatchObjectsInvoiceFields end");
        logger.info("InvoiceMatchAuditOp.beforeExecuteOperationTransaction end");
    }

    /**
     * 操作事务结束时
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        logger.info("InvoiceMatchAuditOp.endOperationTransaction start");
        DynamicObject[] entities = e.getDataEntities();
        logger.info("InvoiceMatchAuditOp.endOperationTransaction writeBackInvoiceForAudit start");
        // Invoices are written only here, after the before-transaction steps have passed for the
        // same data entities.
        writeBackInvoiceForAudit(entities);
        logger.info("InvoiceMatchAuditOp.endOperationTransaction writeBackInvoiceForAudit end");
        logger.info("InvoiceMatchAuditOp.endOperationTransaction end");
    }

    /**
     * 差异分摊发票字段
     */
    private void shareDiffsToInvoiceFields(DynamicObject[] entities) {
        // Each entity is handled on its own; the only object reused within an entity is one
        // calculator, shared by all of that entity's shares.
        for (DynamicObject entity : entities) {
            DynamicObject matchRelation = entity.getDynamicObject("matchrelation");
            DynamicObjectCollection matchRelationEntry = matchRelation.
                    getDynamicObjectCollection("entry");
            String matchMode = entity.getString("matchmode");
            boolean isDiffCurrency = entity.getBoolean("isdiffmatch");
            InvoiceMatchProportionCalculator calculator = new InvoiceMatchProportionCalculator();
            // Only single-currency matches are shared. When isdiffmatch is true, this method
            // changes nothing, and the rows keep their current curinvoice* values for the check
            // that follows.
            if (!isDiffCurrency) {
                // The currency of the first invoice row is passed to every calculator call for
                // this entity, so invoice_e must have at least one row.
                DynamicObject currency = entity.getDynamicObjectCollection("invoice_e").
                        get(0).getDynamicObject("currency_i");
                // Total mode shares one header-level difference across all matched rows; any other
                // mode shares a difference per invoice row.
                if (MatchMode.TOTAL.VALUE().equals(matchMode)) {
                    BigDecimal totalAmt = entity.getBigDecimal("amttotal");
                    BigDecimal totalTax = entity.getBigDecimal("taxtotal");
                    BigDecimal totalPriceTaxTotal = entity.getBigDecimal("pricetotal");
                    BigDecimal amtTotal = BigDecimal.ZERO;
                    BigDecimal taxTotal = BigDecimal.ZERO;
                    BigDecimal priceTaxTotal = BigDecimal.ZERO;
                    String infoStr = entity.getString("matchentryamtinfo_tag");
                    // The tag holds a JSON array of per-entry matched totals, and their sums are
                    // subtracted from the header totals below.
                    List<MatchObjectEntryAmtInfo> matchObjectEntryAmtInfos = JSON.parseArray(infoStr,
                            MatchObjectEntryAmtInfo.class);
                    for (MatchObjectEntryAmtInfo matchObjectEntryAmtInfo : matchObjectEntryAmtInfos) {
                        amtTotal = amtTotal.add(matchObjectEntryAmtInfo.getAmtTotal());
                        taxTotal = taxTotal.add(matchObjectEntryAmtInfo.getTaxTotal());
                        priceTaxTotal = priceTaxTotal.add(matchObjectEntryAmtInfo.getPriceTaxTotal());
                    }
                    // Example: amttotal 100.00 with tag entries of 60.00 and 39.99 gives amtdiff
                    // 0.01. The three keys are the same ones used to read the calculator's result.
                    Map<String, BigDecimal> invoiceTotalDiff = new HashMap<>(3);
                    invoiceTotalDiff.put("amtdiff", totalAmt.subtract(amtTotal));
                    invoiceTotalDiff.put("taxdiff", totalTax.subtract(taxTotal));
                    invoiceTotalDiff.put("amttotaldiff",
                            totalPriceTaxTotal.subtract(priceTaxTotal));
                    List<List<DynamicObject>> allMatchObjectList = new ArrayList<>(2);
                    // Relation entry 0 is skipped. Each later index i maps to the
                    // matchobjectentry_ collection named with getSuffix(i), and the outer list
                    // keeps that order.
                    for (int i = 1; i < matchRelationEntry.size(); i++) {
                        String suffix = InvoiceMatchHelper.getSuffix(i);
                        DynamicObjectCollection matchObjectEntry = entity.getDynamicObjectCollection(
                                "matchobjectentry_" + suffix);
                        List<DynamicObject> matchObjectList = new ArrayList<>(2);
                        matchObjectList.addAll(matchObjectEntry);
                        allMatchObjectList.add(matchObjectList);
                    }
                    //  获取明细单据分摊结果
                    Map<Long, Map<String, BigDecimal>> entryId2DiffMap = calculator.loadMatchObjectDiffMap(
                            allMatchObjectList, invoiceTotalDiff, currency);
                    // Second pass: each row looks up its share by billentryid_<suffix>, the key of
                    // the calculator's result map.
                    for (int i = 1; i < matchRelationEntry.size(); i++) {
                        String suffix = InvoiceMatchHelper.getSuffix(i);
                        DynamicObjectCollection matchObjectEntry = entity.getDynamicObjectCollection(
                                "matchobjectentry_" + suffix);
                        for (DynamicObject row : matchObjectEntry) {
                            long entryId = row.getLong("billentryid_" + suffix);
                            Map<String, BigDecimal> diffMap = entryId2DiffMap.get(entryId);
                            //  分摊结果为空，直接取本次匹配值
                            if (diffMap != null) {
                                // Invoiced value = matched value + the row's share. For example,
                                // curmatchamt 50.00 with an amtdiff share of 0.01 gives
                                // curinvoiceamt 50.01.
                                row.set("curinvoiceamt_" + suffix,
                                        row.getBigDecimal("curmatchamt_" + suffix).
                                                add(diffMap.get("amtdiff")));
                                row.set("curinvoicetax_" + suffix,
                                        row.getBigDecimal("curmatchtax_" + suffix).
                                                add(diffMap.get("taxdiff")));
                                row.set("curinvoicetotalamt_" + suffix,
                                        row.getBigDecimal("curmatchtotalamt_" + suffix).
                                                add(diffMap.get("amttotaldiff")));
                            } else {
                                row.set("curinvoiceamt_" + suffix,
                                        row.getBigDecimal("curmatchamt_" + suffix));
                                row.set("curinvoicetax_" + suffix,
                                        row.getBigDecimal("curmatchtax_" + suffix));
                                row.set("curinvoicetotalamt_" + suffix,
                                        row.getBigDecimal("curmatchtotalamt_" + suffix));

                            }
                            // Quantities are copied unchanged; only amount, tax and total take
                            // part of the difference.
                            row.set("curinvoiceqty_" + suffix,
                                    row.getBigDecimal("curmatchqty_" + suffix));
                            row.set("curinvoicebaseqty_" + suffix,
                                    row.getBigDecimal("curmatchbaseqty_" + suffix));
                            // The local fields are copied from the curinvoice* values written just
                            // above, so in this branch local and original amounts are equal. These
                            // copies must stay after the amount writes.
                            row.set("curinvoicelocalamt_" + suffix,
                                    row.getBigDecimal("curinvoiceamt_" + suffix));
                            row.set("curinvoicelocaltax_" + suffix,
                                    row.getBigDecimal("curinvoicetax_" + suffix));
                            row.set("curinvoicelocaltotalamt_" + suffix,
                                    row.getBigDecimal("curinvoicetotalamt_" + suffix));

                        }
                    }
                } else {
                    // Non-total mode: each difference comes from an invoice row's own amtdiff_i,
                    // taxdiff_i and pricetotaldiff_i, keyed by entryid_i.
                    Map<Long, Map<String, BigDecimal>> invoiceEntryId2DiffMap = new HashMap<>();
                    DynamicObjectCollection invoiceEntry = entity.
                            getDynamicObjectCollection("invoice_e");
                    for (DynamicObject invoiceRow : invoiceEntry) {
                        //  只处理原始发票行
                        long blueInvEntryId = invoiceRow.getLong("blueinventryid_i");
                        // Rows with a nonzero blueinventryid_i get no entry in the map. Match rows
                        // linked to them are therefore never visited in the write-back loop below
                        // and keep their current values.
                        if (!Long.valueOf(blueInvEntryId).equals(0L)) {
                            continue;
                        }
                        long invoiceEntryId = invoiceRow.getLong("entryid_i");
                        BigDecimal invoiceAmtDiff = invoiceRow.getBigDecimal("amtdiff_i");
                        BigDecimal invoiceTaxDiff = invoiceRow.getBigDecimal("taxdiff_i");
                        BigDecimal invoiceAmtTotalDiff = invoiceRow.getBigDecimal(
                                "pricetotaldiff_i");
                        Map<String, BigDecimal> invoiceDiffMap = new HashMap<>(3);
                        invoiceDiffMap.put("amtdiff", invoiceAmtDiff);
                        invoiceDiffMap.put("taxdiff", invoiceTaxDiff);
                        invoiceDiffMap.put("amttotaldiff", invoiceAmtTotalDiff);
                        invoiceEntryId2DiffMap.put(invoiceEntryId, invoiceDiffMap);
                    }
                    //  获取发票关联的明细单据的集合<发票分录id，各匹配对象分录的明细单据集合>
                    Map<Long, List<List<DynamicObject>>> invoiceEntryId2MatchObjectListMap = new HashMap<>(2);
                    // Groups the match rows by invoicebillentryid_<suffix>. For each invoice entry
                    // there is one inner list per relation that has rows for that entry, in
                    // relation order.
                    for (int i = 1; i < matchRelationEntry.size(); i++) {
                        String suffix = InvoiceMatchHelper.getSuffix(i);
                        DynamicObjectCollection matchObjectEntry = entity.getDynamicObjectCollection(
                                "matchobjectentry_" + suffix);
                        for (DynamicObject row : matchObjectEntry) {
                            long invoiceEntryId = row.getLong("invoicebillentryid_"
                                    + suffix);
                            // For an invoice entry seen for the first time, getOrDefault returns a
                            // new list; the put below stores it, so later rows find and extend it.
                            List<List<DynamicObject>> allMatchObjects = invoiceEntryId2MatchObjectListMap.
                                    getOrDefault(invoiceEntryId, new ArrayList<>(matchRelationEntry.size()));
                            // Example for invoice entry 7, with two rows in relation 1 and one in
                            // relation 2. Row one (i=1, size 0) opens a new list; row two (i=1,
                            // size 1) appends to it; the relation 2 row (i=2, size 1) opens a
                            // second list, giving [[r1,r2],[r3]].
                            if (i == allMatchObjects.size()) {
                                List<DynamicObject> matchObjects = allMatchObjects.get(i - 1);
                                matchObjects.add(row);
                            } else {
                                List<DynamicObject> matchObjects = new ArrayList<>(1);
                                matchObjects.add(row);
                                allMatchObjects.add(matchObjects);
                            }
                            invoiceEntryId2MatchObjectListMap.put(invoiceEntryId, allMatchObjects);
                        }
                    }
                    // Each invoice row's difference is shared only across the match rows grouped
                    // under that invoice entry.
                    for (Map.Entry<Long, Map<String, BigDecimal>> map : invoiceEntryId2DiffMap.entrySet()) {
                        long invoiceEntryid = map.getKey();
                        Map<String, BigDecimal> totalDiffMap = map.getValue();
                        List<List<DynamicObject>> allMatchObjects = invoiceEntryId2MatchObjectListMap.
                                get(invoiceEntryid);
                        //  获取明细单据分摊结果
                        Map<Long, Map<String, BigDecimal>> entryId2DiffMap = calculator.
                                loadMatchObjectDiffMap(allMatchObjects, totalDiffMap, currency);
                        // Scans all match collections again and skips rows linked to other invoice
                        // entries. Each row is therefore updated once, under its own invoice
                        // entry.
                        for (int i = 1; i < matchRelationEntry.size(); i++) {
                            String suffix = InvoiceMatchHelper.getSuffix(i);
                            DynamicObjectCollection matchObjectEntry = entity.getDynamicObjectCollection(
                                    "matchobjectentry_" + suffix);
                            for (DynamicObject row : matchObjectEntry) {
                                long invEntryId = row.getLong("invoicebillentryid_"
                                        + suffix);
                                if (invEntryId != invoiceEntryid) {
                                    continue;
                                }
                                long entryId = row.getLong("billentryid_" + suffix);
                                Map<String, BigDecimal> diffMap = entryId2DiffMap.get(entryId);
                                //  分摊结果为空，直接取本次匹配值
                                if (diffMap != null) {
                                    // Same formula as in total mode, but the shares come from this
                                    // invoice entry's difference rather than the header totals.
                                    row.set("curinvoiceamt_" + suffix,
                                            row.getBigDecimal("curmatchamt_" + suffix).
                                                    add(diffMap.get("amtdiff")));
                                    row.set("curinvoicetax_" + suffix,
                                            row.getBigDecimal("curmatchtax_" + suffix).
                                                    add(diffMap.get("taxdiff")));
                                    row.set("curinvoicetotalamt_" + suffix,
                                            row.getBigDecimal("curmatchtotalamt_" + suffix).
                                                    add(diffMap.get("amttotaldiff")));
                                } else {
                                    row.set("curinvoiceamt_" + suffix,
                                            row.getBigDecimal("curmatchamt_" + suffix));
                                    row.set("curinvoicetax_" + suffix,
                                            row.getBigDecimal("curmatchtax_" + suffix));
                                    row.set("curinvoicetotalamt_" + suffix,
                                            row.getBigDecimal("curmatchtotalamt_" + suffix));
                                }
                                // As in total mode, quantities are copied as they are, and the
                                // local fields are then copied from the amounts just set.
                                row.set("curinvoiceqty_" + suffix,
                                        row.getBigDecimal("curmatchqty_" + suffix));
                                row.set("curinvoicebaseqty_" + suffix,
                                        row.getBigDecimal("curmatchbaseqty_" + suffix));
                                row.set("curinvoicelocalamt_" + suffix,
                                        row.getBigDecimal("curinvoiceamt_" + suffix));
                                row.set("curinvoicelocaltax_" + suffix,
                                        row.getBigDecimal("curinvoicetax_" + suffix));
                                row.set("curinvoicelocaltotalamt_" + suffix,
                                        row.getBigDecimal("curinvoicetotalamt_" + suffix));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 校验匹配对象关联发票信息
     */
    private void checkMatchObjectsInvoiceFields(DynamicObject[] entities) {
        // Checks every match-object row of every entity and stops at the first violation, so later
        // rows and entities are not checked after a failure.
        for (DynamicObject entity : entities) {
            DynamicObject matchRelation = entity.getDynamicObject("matchrelation");
            DynamicObjectCollection matchRelationEntry = matchRelation.
                    getDynamicObjectCollection("entry");
            //  校验带入到匹配对象分录中的关联发票信息
            for (int i = 1; i < matchRelationEntry.size(); i++) {
                // Uses the same relation-index-to-suffix mapping as the sharing step, starting
                // from index 1.
                String suffix = InvoiceMatchHelper.getSuffix(i);
                DynamicObjectCollection matchObjectEntry = entity.getDynamicObjectCollection(
                        "matchobjectentry_" + suffix);
                for (DynamicObject matchObjectRow : matchObjectEntry) {
                    BigDecimal curInvoiceAmt = matchObjectRow.getBigDecimal(
                            "curinvoiceamt_" + suffix);
                    BigDecimal curInvoiceTax = matchObjectRow.getBigDecimal(
                            "curinvoicetax_" + suffix);
                    BigDecimal curInvoiceTotalAmt = matchObjectRow.getBigDecimal(
                            "curinvoicetotalamt_" + suffix);
                    // compareTo ignores scale, so 10.0 + 1.30 against 11.30 passes, where
                    // BigDecimal.equals would fail. Every failure throws the same message listing
                    // all three rules; only the logged billno and label show which rule and row
                    // failed.
                    if (curInvoiceAmt.add(curInvoiceTax).compareTo(curInvoiceTotalAmt) != 0) {
                        String billNo = matchObjectRow.getString("billno_" + suffix);
                        logger.info("checkMatchObjectsInvoiceFields validate amt billNo : " + billNo);
                        throw new KDBizException(ResManager.loadKDString("不满足以下数据校验：",
                                "InvoiceMatchAuditOp_0", "fi-ap-opplugin")
                                + "\n" + ResManager.loadKDString("1.本次开票税额+本次开票金额=本次开票价税合计。",
                                "InvoiceMatchAuditOp_1", "fi-ap-opplugin")
                                + "\n" + ResManager.loadKDString("2.本次开票税额（本位币）+本次开票金额（本位币）=本"
                                        + "次开票价税合计（本位币）。", "InvoiceMatchAuditOp_2",
                                "fi-ap-opplugin")
                                + "\n" + ResManager.loadKDString("3.本次开票数量、本次开票基本数量、本次开票金额、"
                                        + "本次开票金额（本位币）、本次开票税额、本次开票税额（本位币）、本次开票价"
                                        + "税合计、本次开票价税合计（本位币）均在同一方向。",
                                "InvoiceMatchAuditOp_3", "fi-ap-opplugin"));
                    }
                    // Same sum rule applied to the local fields. After the sharing step these
                    // equal the original-currency fields, unless the entity was a
                    // different-currency match.
                    BigDecimal curInvoiceLocalAmt = matchObjectRow.getBigDecimal(
                            "curinvoicelocalamt_" + suffix);
                    BigDecimal curInvoiceLocalTax = matchObjectRow.getBigDecimal(
                            "curinvoicelocaltax_" + suffix);
                    BigDecimal curInvoiceLocalTotalAmt = matchObjectRow.getBigDecimal(
                            "curinvoicelocaltotalamt_" + suffix);
                    if (curInvoiceLocalAmt.add(curInvoiceLocalTax).compareTo(curInvoiceLocalTotalAmt) != 0) {
                        String billNo = matchObjectRow.getString("billno_" + suffix);
                        logger.info("checkMatchObjectsInvoiceFields validate baseAmt billNo : " + billNo);
                        throw new KDBizException(ResManager.loadKDString("不满足以下数据校验：",
                                "InvoiceMatchAuditOp_0", "fi-ap-opplugin")
                                + "\n" + ResManager.loadKDString("1.本次开票税额+本次开票金额=本次开票价税合计。",
                                "InvoiceMatchAuditOp_1", "fi-ap-opplugin")
                                + "\n" + ResManager.loadKDString("2.本次开票税额（本位币）+本次开票金额（本"
                                        + "位币）=本次开票价税合计（本位币）。",
                                "InvoiceMatchAuditOp_2", "fi-ap-opplugin")
                                + "\n" + ResManager.loadKDString("3.本次开票数量、本次开票基本数量、本次开"
                                        + "票金额、本次开票金额（本位币）、本次开票税额、本次开票税额（"
                                        + "本位币）、本次开票价税合计、本次开票价税合计（本位币）均在"
                                        + "同一方向。", "InvoiceMatchAuditOp_3", "fi-ap-opplugin"));
                    }
                    BigDecimal curInvoiceQty = matchObjectRow.getBigDecimal(
                            "curinvoiceqty_" + suffix);
                    BigDecimal curInvoiceBaseQty = matchObjectRow.getBigDecimal(
                            "curinvoicebaseqty_" + suffix);
                    // Collects the signs of all eight values. Zeros are allowed beside either
                    // sign, but positive and negative together are not. For example, amount 10,
                    // tax 0, qty 2 passes; amount 10 with qty -1 throws.
                    Set<Integer> signumSet = new HashSet<>(3);
                    signumSet.add(curInvoiceAmt.signum());
                    signumSet.add(curInvoiceTax.signum());
                    signumSet.add(curInvoiceTotalAmt.signum());
                    signumSet.add(curInvoiceLocalAmt.signum());
                    signumSet.add(curInvoiceLocalTax.signum());
                    signumSet.add(curInvoiceLocalTotalAmt.signum());
                    signumSet.add(curInvoiceQty.signum());
                    signumSet.add(curInvoiceBaseQty.signum());
                    if (signumSet.contains(-1) && signumSet.contains(1)) {
                        String billNo = matchObjectRow.getString("billno_" + suffix);
                        logger.info("checkMatchObjectsInvoiceFields validate signNum billNo : " + billNo);
                        throw new KDBizException(ResManager.loadKDString("不满足以下数据校验：",
                                "InvoiceMatchAuditOp_0", "fi-ap-opplugin")
                                + "\n" + ResManager.loadKDString("1.本次开票税额+本次开票金额=本次开票价税合计。",
                                "InvoiceMatchAuditOp_1", "fi-ap-opplugin")
                                + "\n" + ResManager.loadKDString("2.本次开票税额（本位币）+本次开票金额（本"
                                        + "位币）=本次开票价税合计（本位币）。",
                                "InvoiceMatchAuditOp_2", "fi-ap-opplugin")
                                + "\n" + ResManager.loadKDString("3.本次开票数量、本次开票基本数量、本次开"
                                        + "票金额、本次开票金额（本位币）、本次开票税额、本次开票税额（"
                                        + "本位币）、本次开票价税合计、本次开票价税合计（本位币）均在"
                                        + "同一方向。", "InvoiceMatchAuditOp_3", "fi-ap-opplugin"));
                    }
                }
            }
        }
    }


    /**
     * 审核时回写发票的匹配状态及未匹配金额、数量
     */
    private void writeBackInvoiceForAudit(DynamicObject[] entities) {
        // Invoice ids from every audited bill are gathered into a set, so an invoice referenced by
        // several rows or bills is loaded and saved once.
        Set<Long> invoiceIds = new HashSet<>(2);
        for (DynamicObject entity : entities) {
            DynamicObjectCollection invEntry = entity.getDynamicObjectCollection(
                    "invoice_e");
            for (DynamicObject invRow : invEntry) {
                invoiceIds.add(invRow.getLong("id_i"));
            }
        }
        // Loads only the invoice fields that are written below, plus the ids needed to save the
        // header and its entry rows.
        DynamicObject[] invoices = BusinessDataServiceHelper.load(
                "ap_invoice",
                "id,matchstatus,unmatchamt,entry.id,entry.e_unmatchamt,entry.e_unmatchqty,entry.e_unmatchbaseqty",
                new QFilter[]{new QFilter("id", "in", invoiceIds)}
        );
        // Every loaded invoice gets matchstatus "2" and zero unmatched amount. Every entry row is
        // zeroed as well, whether or not that row appeared in the match.
        for (DynamicObject invoice : invoices) {
            invoice.set("matchstatus", "2");
            invoice.set("unmatchamt", BigDecimal.ZERO);
            DynamicObjectCollection entry = invoice.getDynamicObjectCollection("entry");
            for (DynamicObject row : entry) {
                row.set("e_unmatchamt", BigDecimal.ZERO);
                row.set("e_unmatchqty", BigDecimal.ZERO);
                row.set("e_unmatchbaseqty", BigDecimal.ZERO);
            }
        }
        // All changed invoices are saved in one call.
        SaveServiceHelper.save(invoices);
    }

    /**
     * Adds the name of every header property, and every property inside an entry, to the loaded
     * field keys. Fields such as the dynamic matchobjectentry_<suffix> columns are then available
     * in the data entities.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        List<IDataEntityProperty> properties = getProperties(super.billEntityType);
        List<String> propertyKeys = properties.stream().map(IMetadata::getName).collect(Collectors.toList());
        fieldKeys.addAll(propertyKeys);
    }

    /**
     * Flattens one level: each entry is replaced by its item properties, and any other property is
     * kept as it is. An entry nested inside an entry appears under its own name but is not
     * expanded further.
     */
    private static List<IDataEntityProperty> getProperties(MainEntityType entityType){
        List<IDataEntityProperty> props = new ArrayList<>();
        DataEntityPropertyCollection properties = entityType.getProperties();
        for (IDataEntityProperty prop : properties) {
            if (prop instanceof EntryProp) {
                DataEntityPropertyCollection entryProperties = ((EntryProp) prop)._collectionItemPropertyType.getProperties();
                props.addAll(entryProperties);
            } else {
                props.add(prop);
            }
        }
        return props;
    }
}
