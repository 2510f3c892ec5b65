/*
 * Checks the payable bills in a batch for whether the payable amount or base quantity charged
 * against a linked purchase order, purchase contract, subcontract order or simple outsourcing
 * order line goes past that line's tolerance, and adds a message to each offending row. validate
 * first reads two switches, then queryCoreBill groups the linked core lines by core type and asks
 * the scmc business services for their over-pay flag, amount, quantity limit, settlement currency
 * and creation time. getCtrlBillInfo adds up the current bills' rows and the stored payables for
 * the same core line, org and supplier. PaymentSecurityToleranceValidatorService returns the keys
 * that fail, and doValidate turns each failing key into a row message. The fields isValidataQty,
 * isValidataAmt, operateKey and minDate carry state between these steps, so the steps must run in
 * the order validate calls them.
 */
package kd.fi.ap.validator;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.validator.validatorService.PaymentSecurityToleranceValidatorService;
import kd.fi.arapcommon.excecontrol.AbstractExecControlValidator;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.vo.CoreBillInfo;

/**
 * 源单保存如果参与管控的数量和金额直接超过容差范围是否允许保存..
 *
 */
public class FinPaymentSecurityAuditValidator extends AbstractExecControlValidator {

    private static final Log logger = LogFactory.getLog(FinPaymentSecurityAuditValidator.class);

    /**
     * 是否校验数量超收
     */
    private boolean isValidataQty;
    /**
     * 是否校验金额超收
     */
    private boolean isValidataAmt;
    /**
     * 操作标识
     */
    private String operateKey;

    /**
     * 核心单据最早创建时间,作为历史单据查询的起始日期
     */
    private Date minDate = null;

    /**
     * Lists the fields each bill needs for these checks: header fields feed the exclusion tests,
     * grouping keys and currency match, and detailentry fields feed the core-line link, the sums
     * and the row numbers in messages.
     */
    @Override
    public Set<String> preparePropertys() {

        Set<String> lst = new HashSet<String>(16);

        lst.add("billno");
        lst.add("org");
        lst.add("iswrittenoff");
        lst.add("ispremium");
        lst.add("istanspay");

        lst.add("asstact");
        lst.add("payproperty");
        lst.add("sourcebilltype");
        lst.add("currency");

        // corebillid and corebillentryid together name the linked core line; a zero in either
        // marks an unlinked row, which every step skips.
        lst.add("detailentry.corebillid");
        lst.add("detailentry.corebillentryid");

        lst.add("detailentry.corebilltype");
        lst.add("detailentry.seq");
        // e_pricetaxtotal and e_baseunitqty are the amount and base quantity added into the
        // running sums in getCtrlBillInfo.
        lst.add("detailentry.e_pricetaxtotal");
        lst.add("detailentry.e_baseunitqty");
        lst.add("biztype");
        lst.add("detailentry.material");
        lst.add("detailentry.e_baseunit");
        // A non-empty e_expensebillids_tag on the first entry marks a bill created from expense
        // reimbursement, which is left out of the sums.
        lst.add("detailentry.e_expensebillids_tag");

        return lst;
    }

    /**
     * Step order matters: queryCoreBill sets minDate, which bounds the history query in
     * getCtrlBillInfo, and both read the operateKey stored here.
     */
    @Override
    public void validate() {

        // With both switches off, no core bill lookup, query or service call is made.
        initValidataLevel();

        if (!isValidataQty && !isValidataAmt) {
            logger.info("execcontrol is disable");
            return;
        }

        // Kept in a field because queryCoreBill and getCtrlBillInfo both treat delete differently
        // from every other operation.
        operateKey = getOperateKey();
        //财务应付单
        DynamicObject finApBill = dataEntities[0].getDataEntity();

        //未冲销的单据保存时不校验
        if (!finApBill.getBoolean("iswrittenoff") && "save".equals(operateKey)) {
            // Only the first bill's written-off flag is read, so on save a batch whose first bill
            // is not written off skips validation for every bill; other operations such as delete
            // carry on.
            return;
        }

        //根据核心单据编码,行id查询核心单据信息
        Map<String, CoreBillInfo> coreBillInfoMap = queryCoreBill();

        // 汇总本次单据及历史单据
        Map<String, CoreBillInfo> coreBillInfoGroupByOrg = getCtrlBillInfo(coreBillInfoMap);

        //校验数量金额是否超过容差,取出不通过的单据
        Map<String, List<String>> toleranceResult = PaymentSecurityToleranceValidatorService
                .getQtyTolearnceResult(coreBillInfoGroupByOrg, isValidataQty, isValidataAmt, "ap_finapbill");

        // Each list in toleranceResult is looked up under "qty" or "amt", and doValidate tests
        // membership using keys in the coreBillId_entryId_orgId_supplierId form built by
        // getCtrlBillInfo.
        doValidate(coreBillInfoGroupByOrg, toleranceResult);
    }

    /**
     * 校验方法
     */
    private void doValidate(Map<String, CoreBillInfo> coreBillInfoGroupByOrg,
                            Map<String, List<String>> toleranceResult) {

        // Either list may be missing; each use below checks for null before calling contains.
        List<String> qtyToleranceRs = toleranceResult.get("qty");
        List<String> amtToleranceRs = toleranceResult.get("amt");

        // Nothing was summed, so no row can fail.
        if (coreBillInfoGroupByOrg.size() == 0) {
            return;
        }

        // Rows are tested bill by bill, so every failing row gets its own message naming its bill
        // number and seq.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            //所有单据逐行校验
            DynamicObject bill = dataEntity.getDataEntity();
            //获取单据表头信息
            String billNo = bill.getString("billno");
            //获取业务类型编码
            String bizTypeNum = bill.getString("biztype.number");


            //源单类型
            String sourceBillType = bill.getString("sourcebilltype");
            //过滤源单为费用报销单及不参与管控的单据
            if ("msbd_expensebill".equals(sourceBillType) || bill.getBoolean("ispremium") || bill.getBoolean("istanspay") ||
                    "114-1".equals(bizTypeNum)) {
                // Bills with biztype 114-1 are skipped only here; getCtrlBillInfo still adds their
                // rows to the sums, so they count toward other bills' totals but never get a
                // message themselves.
                continue;
            }
            //获取供应商 和组织
            Long orgId = bill.getLong("org.id");
            Long supplierId = bill.getLong("asstact.id");
            // When the payment property is based on amount, the quantity check is skipped for
            // every row of this bill.
            boolean isAmtBase = bill.getBoolean("payproperty.isbasedonamt");

            //获取核心单据行
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("detailentry");

            for (DynamicObject row : entry) {

                Long coreBillId = row.getLong("corebillid");
                Long coreBillEntryId = row.getLong("corebillentryid");
                // An unlinked row has no core line to compare against.
                if (coreBillId == 0 || coreBillEntryId == 0) {
                    //不关联单据
                    continue;
                }
                //核心单据类型  取分录类型
                String coreBillType = row.getString("corebilltype");
                // Display name used only in the amount message; only these four core types can
                // reach the summed map, because queryCoreBill collects no others.
                String coreBillName = null;

                if ("pm_purorderbill".equals(coreBillType)) {
                    coreBillName = ResManager.loadKDString("采购订单", "FinPaymentSecurityAuditValidator_0", "fi-ap-opplugin");
                } else if ("conm_purcontract".equals(coreBillType)) {
                    coreBillName = ResManager.loadKDString("采购合同", "FinPaymentSecurityAuditValidator_1", "fi-ap-opplugin");
                } else if ("sctm_scpo".equals(coreBillType)) {
                    coreBillName = ResManager.loadKDString("委外采购订单", "FinPaymentSecurityAuditValidator_2", "fi-ap-opplugin");
                } else if ("pm_om_purorderbill".equals(coreBillType)) {
                    coreBillName = ResManager.loadKDString("简单委外订单", "FinPaymentSecurityAuditValidator_3", "fi-ap-opplugin");
                }

                // Same key as in getCtrlBillInfo: core bill 1001, entry 2001, org 10 and supplier
                // 20 give 1001_2001_10_20, so a row is judged only on the totals for its own org
                // and supplier.
                String key = coreBillId + "_" + coreBillEntryId + "_" + orgId + "_" + supplierId;

                CoreBillInfo info = coreBillInfoGroupByOrg.get(key);
                // No totals exist for this key, for example when the row's currency differed from
                // the core bill's, so the row is not checked.
                if (info == null) {
                    continue;
                }

                //核心单据 是否允许超付
                if (info.isAllowOverPay()) {
                    // A core bill that allows over-payment exempts the row from both the amount
                    // and the quantity check.
                    continue;
                } else {
                    // The amount check applies to every core type and does not depend on the
                    // source bill type.
                    if ((isValidataAmt) && amtToleranceRs != null) {
                        if (amtToleranceRs.contains(key)) {
                            String msg = String.format(ResManager.loadKDString("单据编号%1$s：物料明细第%2$s行，按“%3$s”查询的财务应付单“应付金额”累计值与%3$s“价税合计”的差异超过容差范围，请检查。",
                                    "FinPaymentSecurityAuditValidator_5", "fi-ap-opplugin"), billNo, row.getInt("seq"),
                                    coreBillName);
                            addMessage(dataEntity, msg);
                        }
                    }

                    if (isValidataQty) {
                        //仅校验源单即核心单据且非按金额管控的行
                        if (!sourceBillType.equals(coreBillType) || isAmtBase) {
                            continue;
                        }

                        // The four branches differ only in the message key and text; each uses the
                        // same null-guarded membership test.
                        if ("pm_purorderbill".equals(coreBillType)) {

                            if (qtyToleranceRs != null && qtyToleranceRs.contains(key)) {
                                //按业务关联单据校验
                                String msg = String.format(ResManager.loadKDString("单据编号“%1$s”：物料明细第%2$s行，按采购订单查询的财务应付单“基本数量”累计值与采购订单“收货上限基本数量”的差异超过容差范围，请修改单据数量或修改容差方案后重试。",
                                        "FinPaymentSecurityAuditValidator_7", "fi-ap-opplugin"), billNo, row.getInt("seq"));
                                addMessage(dataEntity, msg);
                            }
                        } else if ("conm_purcontract".equals(coreBillType)) {
                            if (qtyToleranceRs != null && qtyToleranceRs.contains(key)) {
                                //按业务关联单据校验
                                String msg = String.format(ResManager.loadKDString("单据编号“%1$s”：明细第%2$s行，按采购合同查询的财务应付单“基本数量”累计值与采购合同“基本数量”的差异超过容差范围，请修改单据数量或修改容差方案后重试。",
                                        "FinPaymentSecurityAuditValidator_9", "fi-ap-opplugin"), billNo, row.getInt("seq"));
                                addMessage(dataEntity, msg);
                            }

                        } else if ("sctm_scpo".equals(coreBillType)) {
                            if (qtyToleranceRs != null && qtyToleranceRs.contains(key)) {
                                //按业务关联单据校验
                                String msg = String.format(ResManager.loadKDString("单据编号“%1$s”：明细第%2$s行，按直接上游是委外采购订单查询的财务应付单“基本数量”累计值与委外采购订单“收货上限基本数量”的差异超过容差范围，请修改单据数量或修改容差方案后重试。",
                                        "FinPaymentSecurityAuditValidator_11", "fi-ap-opplugin"), billNo, row.getInt("seq"));
                                addMessage(dataEntity, msg);
                            }
                        } else if ("pm_om_purorderbill".equals(coreBillType)) {
                            if (qtyToleranceRs != null && qtyToleranceRs.contains(key)) {
                                //按业务关联单据校验
                                String msg = String.format(ResManager.loadKDString("单据编号“%1$s”：物料明细第%2$s行，按直接上游简单委外订单查询的财务应付单“基本数量”累计值与简单委外订单“收货上限基本数量”的差异超过容差范围，请修改单据数量或修改容差方案后重试。",
                                        "FinPaymentSecurityAuditValidator_13", "fi-ap-opplugin"), billNo, row.getInt("seq"));
                                addMessage(dataEntity, msg);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 汇总本次单据及非暂存历史单据关联核心单据的金额和数量
     *
     * @param coreBillInfo 核心单据信息
     */
    private Map<String, CoreBillInfo> getCtrlBillInfo(Map<String, CoreBillInfo> coreBillInfo) {
        //过滤后的核心单据信息
        Map<String, CoreBillInfo> coreBillInfoGroupByOrg = new HashMap<>(16);


        // With no core lines found, an empty map is returned and doValidate stops early.
        if (coreBillInfo.size() == 0) {
            return coreBillInfoGroupByOrg;
        }

        // coreBillIds and orgIds bound the history query, while curBillIds lets the history loop
        // drop the stored copies of the bills being validated so their old values are not added on
        // top of the new ones.
        Set<Long> coreBillIds = new HashSet<>(16);
        Set<Long> curBillIds = new HashSet<>(16);
        Set<Long> orgIds = new HashSet<>(16);


        for (ExtendedDataEntity data : dataEntities) {
            //所有单据逐行校验
            DynamicObject bill = data.getDataEntity();

            //源单类型
            String sourceBillType = bill.getString("sourcebilltype");
            if ("msbd_expensebill".equals(sourceBillType)) {
                continue;
            }
            // Bills without entries are skipped here, before the first entry is read for its
            // expense tag.
            if (bill.getDynamicObjectCollection("detailentry").size() == 0) {
                continue;
            }
            // Only the first entry's tag is checked; a non-empty tag removes the whole bill from
            // the sums.
            String expenseBillIds = bill.getDynamicObjectCollection("detailentry").get(0).getString("e_expensebillids_tag");
            boolean isExpenseBill = expenseBillIds != null && !"".equals(expenseBillIds);

            if (bill.getBoolean("ispremium") || bill.getBoolean("istanspay") || isExpenseBill) {//过滤不参与管控及费用报销生成的单据
                continue;
            }

            curBillIds.add(bill.getLong("id"));

            Long currencyId = bill.getLong("currency.id");
            // Amount precision comes from the bill's currency and is copied onto each new summed
            // entry along with the row's unit precision.
            int amtPrecision = bill.getInt("currency" + ".amtprecision");

            //获取供应商 和组织
            Long orgId = bill.getLong("org.id");
            orgIds.add(orgId);

            Long supplierId = bill.getLong("asstact.id");

            //获取核心单据行
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("detailentry");

            for (DynamicObject row : entry) {

                Long coreBillId = row.getLong("corebillid");
                Long coreBillEntryId = row.getLong("corebillentryid");
                if (coreBillId == 0 || coreBillEntryId == 0) {
                    //不关联单据
                    continue;
                }

                String coreKey = coreBillId + "_" + coreBillEntryId;
                CoreBillInfo info = coreBillInfo.get(coreKey);
                if (info == null) {
                    continue;
                }
                Long coreCurrencyId = info.getCurrencyId();
                // Rows in a currency other than the core bill's settlement currency are not summed
                // and so are never controlled.
                if (!coreCurrencyId.equals(currencyId)) {
                    continue;
                }

                // Only core bills with at least one row in the matching currency go into the
                // history filter.
                coreBillIds.add(coreBillId);
                int qtyPrecision = row.getInt("e_baseunit.precision");
                Long materialId = row.getLong("material.id");

                // The grouping key adds org and supplier to the core line, so payables from
                // different orgs or suppliers against the same line are summed apart.
                String ctrlCoreKey = coreBillId + "_" + coreBillEntryId + "_" + orgId + "_" + supplierId;
                CoreBillInfo ctrlInfo = coreBillInfoGroupByOrg.get(ctrlCoreKey);
                if (ctrlInfo == null) {
                    // The first row for a key copies the core line's limits, over-pay flag and
                    // currency, and starts the sums from this row.
                    ctrlInfo = new CoreBillInfo();
                    ctrlInfo.setCoreBillId(coreBillId);
                    ctrlInfo.setSupplierId(supplierId);
                    ctrlInfo.setOrgId(orgId);
                    ctrlInfo.setCoreBillType(info.getCoreBillType());
                    ctrlInfo.setMaterialId(materialId);
                    ctrlInfo.setCurrencyId(coreCurrencyId);
                    ctrlInfo.setAllowOverPay(info.isAllowOverPay());
                    ctrlInfo.setCoreBillEntryId(coreBillEntryId);
                    ctrlInfo.setCoreBillAmt(info.getCoreBillAmt());
                    ctrlInfo.setCoreBaseQtyUp(info.getCoreBaseQtyUp());
                    ctrlInfo.setQtyPrecision(qtyPrecision);
                    ctrlInfo.setAmtPrecision(amtPrecision);
                    // On delete the bills being deleted add nothing: sums start at zero and later
                    // rows are not added, so with other stored payables of 12 and a deleted row of
                    // 5 the total checked is 12.
                    if ("delete".equals(operateKey)) {
                        ctrlInfo.setSumAmt(BigDecimal.ZERO);
                        ctrlInfo.setSumBaseQty(BigDecimal.ZERO);
                    } else {
                        ctrlInfo.setSumAmt(row.getBigDecimal("e_pricetaxtotal"));
                        ctrlInfo.setSumBaseQty(row.getBigDecimal("e_baseunitqty"));
                    }
                    coreBillInfoGroupByOrg.put(ctrlCoreKey, ctrlInfo);
                    continue;
                } else {
                    //删除单据不需要叠加
                    if ("delete".equals(operateKey)) {
                        continue;
                    }
                    //叠加 合计值
                    ctrlInfo.setSumBaseQty(ctrlInfo.getSumBaseQty().add(row.getBigDecimal("e_baseunitqty")));
                    ctrlInfo.setSumAmt(ctrlInfo.getSumAmt().add(row.getBigDecimal("e_pricetaxtotal")));
                }
            }
        }

        //查询历史单据
        QFilter filter = new QFilter("org", "in", orgIds);

        //核心单据
        filter.and(new QFilter("detailentry.corebillid", "in", coreBillIds));
        //过滤暂存单据
        filter.and(new QFilter("billstatus", "!=", "A"));
        // Stored bills with ispremium or istanspay set are left out, matching the exclusion of
        // current bills above.
        filter.and(new QFilter("ispremium", "=", false));

        filter.and(new QFilter("istanspay", "=", false));


        // minDate is the earliest creation time among the looked-up core bills, set in
        // setCoreBillInfoMap; after DateUtils.getDataFormat it limits history to payables whose
        // bizdate is on or after it. If no core bill had a creation time, history is not limited
        // by date.
        if (minDate != null) {
            minDate = DateUtils.getDataFormat(minDate, true);
            filter.and(new QFilter("bizdate", ">=", minDate));
        }

        // The query returns one row per detail entry under the aliases corebillid,
        // corebillentryid, baseqty and amt, so each stored line is added on its own.
        DynamicObjectCollection historyBills = QueryServiceHelper.query("ap_finapbill",
                "id,org,sourcebilltype,asstact,currency,detailentry.corebillid corebillid,detailentry.corebillentryseq corebillseq,detailentry.e_baseunitqty baseqty,detailentry.e_pricetaxtotal amt,detailentry.corebillentryid corebillentryid,detailentry.e_expensebillids_tag",
                new QFilter[]{filter});

        for (DynamicObject bill : historyBills) {
            //非当前单据
            Long billId = bill.getLong("id");
            // The stored version of a bill in this batch is skipped because its current values
            // were already summed above.
            if (curBillIds.contains(billId)) {
                continue;
            }

            String sourceBillType = bill.getString("sourcebilltype");
            if ("msbd_expensebill".equals(sourceBillType)) {
                continue;
            }

            // Unlike the current bills, the expense tag is tested on each history row rather than
            // on the first entry only.
            String expenseBillIds = bill.getString("detailentry.e_expensebillids_tag");
            boolean isExpenseBill = expenseBillIds != null && !"".equals(expenseBillIds);

            if (isExpenseBill) {
                continue;
            }

            //组织 供应商相同 在汇总 核心单据信息
            //查询核心单据信息从之前汇总 数据中
            Long orgId = bill.getLong("org");
            Long asstactId = bill.getLong("asstact");
            Long corebillId = bill.getLong("corebillid");
            Long coreBillEntryId = bill.getLong("corebillentryid");

            // A history row is added only when its key matches a line summed from the current
            // bills; rows for other lines, orgs or suppliers are ignored.
            String key = corebillId + "_" + coreBillEntryId + "_" + orgId + "_" + asstactId;
            CoreBillInfo info = coreBillInfoGroupByOrg.get(key);
            if (info == null) {
                continue;
            }
            Long infoCurrencyId = info.getCurrencyId();

            Long historyCurrencyId = bill.getLong("currency");

            // As with current rows, a stored payable in another currency does not count toward the
            // total.
            if (!infoCurrencyId.equals(historyCurrencyId)) {
                continue;
            }

            // Example: a current sum of 8 plus a stored row of 4 gives 12 for this key.
            info.setSumAmt(info.getSumAmt().add(bill.getBigDecimal("amt")));
            info.setSumBaseQty(info.getSumBaseQty().add(bill.getBigDecimal("baseqty")));
        }
        return coreBillInfoGroupByOrg;
    }

    /**
     * 查询核心单据信息
     */
    private Map<String, CoreBillInfo> queryCoreBill() {
        //采购订单
        Map<Long, Set<Long>> coreOrderBillInfo = new HashMap<>(16);
        //采购合同
        Map<Long, Set<Long>> coreConBillInfo = new HashMap<>(16);
        //委外采购
        Map<Long, Set<Long>> coreOmBillInfo = new HashMap<>(16);
        //简单委外订单
        Map<Long, Set<Long>> corePmOmBillInfo = new HashMap<>(16);

        // Builds, per core type, a map from core bill id to the set of its entry ids that the
        // current bills link to.
        for (ExtendedDataEntity data : dataEntities) {
            //获取表头
            DynamicObject bill = data.getDataEntity();
            boolean isPremium = bill.getBoolean("ispremium");
            boolean isTanspay = bill.getBoolean("istanspay");
            String sourceBillType = bill.getString("sourcebilltype");

            DynamicObjectCollection entry = bill.getDynamicObjectCollection("detailentry");
            if (entry.size() == 0) {
                continue;
            }
            String expenseBillIds = entry.get(0).getString("e_expensebillids_tag");
            boolean isExpenseBill = expenseBillIds != null && !"".equals(expenseBillIds);

            // The same exclusions as in getCtrlBillInfo, so lines from these bills are never
            // looked up.
            if (isPremium || isTanspay || isExpenseBill || "msbd_expensebill".equals(sourceBillType)) {
                continue;
            }

            //获取核心单据行
            for (DynamicObject row : entry) {
                //基本单位数量
                BigDecimal qty = row.getBigDecimal("e_baseunitqty");
                //如果是删除单据,数量大于0不参与管控
                if ("delete".equals(operateKey) && (qty.compareTo(BigDecimal.ZERO) > 0)) {
                    // On delete, rows with a positive base quantity are not looked up, so such
                    // rows never produce a key to check; only rows with zero or negative quantity
                    // link core lines.
                    continue;
                }
                //获取核心单据编号
                Long coreBillId = row.getLong("corebillid");
                Long coreBillEntryId = row.getLong("corebillentryid");
                if (coreBillId == 0 || coreBillEntryId == 0) {
                    //不关联单据
                    continue;
                }

                //核心单据类型
                String coreBillType = row.getString("corebilltype");
                // Each core type has its own map because each is looked up through a different
                // service; the Set drops entry ids repeated across rows.
                if ("pm_purorderbill".equals(coreBillType)) {
                    Set<Long> coreOrderBillEntryIds = coreOrderBillInfo.get(coreBillId);
                    if (coreOrderBillEntryIds == null) {
                        coreOrderBillEntryIds = new HashSet<>(16);
                        coreOrderBillEntryIds.add(coreBillEntryId);
                        coreOrderBillInfo.put(coreBillId, coreOrderBillEntryIds);
                    } else {
                        coreOrderBillEntryIds.add(coreBillEntryId);
                    }
                } else if ("conm_purcontract".equals(coreBillType)) {
                    Set<Long> coreConBillEntryIds = coreConBillInfo.get(coreBillId);
                    if (coreConBillEntryIds == null) {
                        coreConBillEntryIds = new HashSet<>(16);
                        coreConBillEntryIds.add(coreBillEntryId);
                        coreConBillInfo.put(coreBillId, coreConBillEntryIds);
                    } else {
                        coreConBillEntryIds.add(coreBillEntryId);
                    }
                } else if ("sctm_scpo".equals(coreBillType)) {
                    Set<Long> coreOmBillEntryIds = coreOmBillInfo.get(coreBillId);
                    if (coreOmBillEntryIds == null) {
                        coreOmBillEntryIds = new HashSet<>(16);
                        coreOmBillEntryIds.add(coreBillEntryId);
                        coreOmBillInfo.put(coreBillId, coreOmBillEntryIds);
                    } else {
                        coreOmBillEntryIds.add(coreBillEntryId);
                    }
                } else if ("pm_om_purorderbill".equals(coreBillType)) {
                    Set<Long> corePmOmBillEntryIds = corePmOmBillInfo.get(coreBillId);
                    if (corePmOmBillEntryIds == null) {
                        corePmOmBillEntryIds = new HashSet<>(16);
                        corePmOmBillEntryIds.add(coreBillEntryId);
                        corePmOmBillInfo.put(coreBillId, corePmOmBillEntryIds);
                    } else {
                        corePmOmBillEntryIds.add(coreBillEntryId);
                    }
                }
            }
        }
        // Each service is called only when its map is non-empty, and the results of all four go
        // into one map keyed coreBillId_entryId.
        Map<String, CoreBillInfo> coreBillInfoMap = new HashMap<>(16);
        if (coreOrderBillInfo.size() > 0) {
            logger.info(coreOrderBillInfo.toString());
            // The result is cast to a list of maps, one per core bill, whose keys
            // setCoreBillInfoMap reads.
            List<Map<String, Object>> orderInfo = (List<Map<String, Object>>)
                    DispatchServiceHelper.invokeBizService("scmc", "pm", "PurOrderService",
                            "queryOverPayParamAndAmount", new Object[]{coreOrderBillInfo});
            logger.info(orderInfo.toString());
            setCoreBillInfoMap(coreBillInfoMap, orderInfo, "pm_purorderbill");

        }
        if (coreConBillInfo.size() > 0) {
            List<Map<String, Object>> orderInfo = (List<Map<String, Object>>)
                    DispatchServiceHelper.invokeBizService("scmc", "conm", "PurConmService",
                            "queryOverPayParamAndAmount", new Object[]{coreConBillInfo});
            setCoreBillInfoMap(coreBillInfoMap, orderInfo, "conm_purcontract");
        }
        if (coreOmBillInfo.size() > 0) {
            List<Map<String, Object>> orderInfo = (List<Map<String, Object>>)
                    DispatchServiceHelper.invokeBizService("scmc", "sctm", "ScPoService",
                            "queryOverPayParamAndAmount", new Object[]{coreOmBillInfo});
            setCoreBillInfoMap(coreBillInfoMap, orderInfo, "sctm_scpo");
        }
        if (corePmOmBillInfo.size() > 0) {
            // Simple outsourcing orders use a differently named service method, but its result is
            // read through the same setCoreBillInfoMap.
            List<Map<String, Object>> orderInfo = (List<Map<String, Object>>)
                    DispatchServiceHelper.invokeBizService("scmc", "pm", "OmPurOrderbillService",
                            "getOmPurOrderbillInfo", new Object[]{corePmOmBillInfo});
            setCoreBillInfoMap(coreBillInfoMap, orderInfo, "pm_om_purorderbill");
        }
        return coreBillInfoMap;
    }

    /**
     * 设置核心单据信息
     *
     * @param coreBillType    核心单据类型
     */
    private void setCoreBillInfoMap(Map<String, CoreBillInfo> coreBillInfoMap, List<Map<String, Object>> params, String coreBillType) {
        // Each map is one core bill with header values and an entryinfo list; each entry becomes
        // one CoreBillInfo carrying the header's over-pay flag, supplier and currency.
        for (Map<String, Object> map : params) {
            // The value is unboxed to a boolean, so a null isallowoverpay would throw here.
            boolean isAllowOverPay = (Boolean) map.get("isallowoverpay");
            Long id = (Long) map.get("billid");
            Long supplierId = (Long) map.get("invoicesupplier");
            Long currencyId = (Long) map.get("settlecurrency");
            Date coreCreateTime = (Date) map.get("createtime");
            // Keeps the earliest creation time across all core types and calls; of two times the
            // earlier one stays in minDate.
            if (coreCreateTime != null) {
                if (minDate == null) {
                    minDate = coreCreateTime;
                } else {
                    minDate = minDate.before(coreCreateTime) ? minDate : coreCreateTime;
                }
            }

            List<Map<String, Object>> entrys = (List<Map<String, Object>>) map.get("entryinfo");

            for (Map<String, Object> entry : entrys) {
                CoreBillInfo info = new CoreBillInfo();
                Long entryId = (Long) entry.get("entryid");
                info.setCoreBillId(id);
                info.setCoreBillType(coreBillType);
                info.setCoreBillEntryId(entryId);
                info.setAllowOverPay(isAllowOverPay);

                // The org comes from the entry's settleorg rather than from the core bill header.
                info.setOrgId((Long) entry.get("settleorg"));
                info.setSupplierId(supplierId);
                info.setCurrencyId(currencyId);

                info.setCoreBillAmt((BigDecimal) entry.get("amountandtax"));
                Object baseQty = entry.get("receivebaseqtyup");
                // receivebaseqtyup is used as the quantity limit when present, otherwise baseqty.
                if (baseQty == null) {
                    baseQty = entry.get("baseqty");
                }
                info.setCoreBaseQtyUp((BigDecimal) baseQty);
                // A later entry with the same bill id and entry id replaces the earlier one in the
                // map.
                String key = id + "_" + entryId;
                coreBillInfoMap.put(key, info);
            }
        }
    }

    /**
     * 判断数量和金额是否参与管控
     */
    private void initValidataLevel() {

        // Both switch records are read in one query; SZJK-PRE-0087 drives the amount check and
        // SZJK-PRE-0088 the quantity check.
        DynamicObjectCollection execcontrols = QueryServiceHelper.query("arap_execcontrol", "number,enable", new QFilter[]{
                new QFilter("number", "in", new String[]{"SZJK-PRE-0087", "SZJK-PRE-0088",})
        });

        // Flags are only ever set to true here; a missing or disabled record leaves the field as
        // it was, which starts as false.
        for (DynamicObject ctrl : execcontrols) {

            String number = ctrl.getString("number");

            if ("SZJK-PRE-0087".equals(number)) {
                if (ctrl.getBoolean("enable")) {
                    //金额
                    isValidataAmt = true;
                }
            } else if ("SZJK-PRE-0088".equals(number)) {
                if (ctrl.getBoolean("enable")) {
                    //数量
                    isValidataQty = true;

                }
            }
        }
    }
}
