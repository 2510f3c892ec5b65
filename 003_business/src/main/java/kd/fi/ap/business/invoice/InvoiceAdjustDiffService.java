/*
 * Adjusts payable bills so that their amounts match the totals of their input invoices, or rolls
 * back an earlier adjustment of that kind. preValidateFinApBills loads per-org system parameters
 * and, when no invoices are selected, the invoices referenced by each bill's invoice entries, then
 * sorts unfit bills into reason sets keyed by bill number. preAdjustDiff drops those bills and
 * builds one InvoiceAdjustDiffVO per remaining bill, holding the old and new amounts of a single
 * detail row without touching the bill. executeAdjustDiff then writes those values into the row,
 * shifts the header totals by the same deltas, re-splits the payment plan and recomputes premium,
 * allocation, farm-tax and unallocated amounts. The instance keeps the parameter object, the org
 * parameter cache and the invoice map between calls, so init must run first, which preAdjustDiff
 * does through preValidateFinApBills.
 */
package kd.fi.ap.business.invoice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.enums.InvoiceAdjustEnum;
import kd.fi.ap.enums.InvoiceAdjustFilterEnum;
import kd.fi.ap.enums.InvoiceSrcTypeEnum;
import kd.fi.ap.piaozone.InvoiceHelper;
import kd.fi.ap.vo.InvoiceAdjustDiffVO;
import kd.fi.ap.vo.InvoiceAdjustParam;
import kd.fi.arapcommon.enums.ApInvoiceServiceEnum;
import kd.fi.arapcommon.helper.ApFarmTaxAmtHelper;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.BizExtendHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.service.log.LogUtil;
import kd.fi.arapcommon.service.plan.split.PlanSplitAndBuilder;
import kd.fi.arapcommon.util.AllocationUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 发票差异调整
 *
 */
public class InvoiceAdjustDiffService{

    private static final Log logger = LogFactory.getLog(InvoiceAdjustDiffService.class);
    /**
     * Set by init and read by almost every other method, including getInvoiceAmount,
     * getHasAdjustDetailRow and isNormalFinApBill. It stays null until init has run with a
     * non-null parameter.
     */
    private InvoiceAdjustParam invoiceAdjustParam;
    /**
     * Cache of system parameters keyed by org id, each value a map of parameter key to value. init
     * only adds entries and never clears them, so one instance reuses the values across calls.
     */
    private final Map<Long, Map<String, Object>> appParameters = new HashMap<>(64);
    /**
     * Invoices keyed by invoice id, replaced only when init runs with no selected invoices;
     * otherwise it keeps whatever it already held. An invoice missing from the map is treated as
     * not voided by both readers.
     */
    private Map<Long, DynamicObject> handAdjustInvoiceMap = new HashMap<>(8);

    /**
     * 发票调整应付单
     *
     * @param finApBills          应付单数组
     * @param invoiceAdjustParam  业务参数对象
     */
    @SdkDeprecated
    public void executeAdjustDiff(DynamicObject[] finApBills, InvoiceAdjustParam invoiceAdjustParam) {
        // Two-phase flow: preAdjustDiff works out the new amounts without changing the bills, and
        // calculateFinApBill then writes them. A null or empty array does nothing.
        if (ObjectUtils.isEmpty(finApBills)) {
            return;
        }
        logger.info("InvoiceAdjustDiffService_executeAdjustDiff finApBills.size = " + finApBills.length);
        // Returns an empty list when every bill is filtered out, and calculateFinApBill then
        // returns at once.
        List<InvoiceAdjustDiffVO> adjustDiffVOS = preAdjustDiff(finApBills, invoiceAdjustParam);
        calculateFinApBill(finApBills, adjustDiffVOS);
    }

    /**
     * 提前计算明细行的差异调整，返回差异调整后的金额对象列表
     *
     * @param finApBills          应付单数组
     * @param invoiceAdjustParam  业务参数对象
     * @return 调整后的金额对象列表
     */
    public List<InvoiceAdjustDiffVO> preAdjustDiff(DynamicObject[] finApBills, InvoiceAdjustParam invoiceAdjustParam) {
        // Returns an empty list rather than null for a null or empty array, so callers can iterate
        // the result without a check.
        if (ObjectUtils.isEmpty(finApBills)) {
            return new ArrayList<>(2);
        }
        // Runs init and then the first-pass validation (isSecond false); bills named in any of the
        // reason sets are removed on the next line.
        Map<InvoiceAdjustFilterEnum,Set<String>> notAdjustApBillMap = preValidateFinApBills(finApBills, invoiceAdjustParam);
        DynamicObject[] canAdjustDiffBills = filterFinApBills(finApBills, notAdjustApBillMap);
        if (ObjectUtils.isEmpty(canAdjustDiffBills)) {
            logger.info("InvoiceAdjustDiffService_preAdjustDiff filtered is null.");
            return new ArrayList<>(2);
        }
        // Computes new amounts only for the bills that passed validation; bills whose chosen row
        // would not change are already dropped from this list.
        List<InvoiceAdjustDiffVO> adjustDiffVOS = processAdjustDiffAmount(canAdjustDiffBills);
        logger.info("InvoiceAdjustDiffService_preAdjustDiff adjustDiffVOS : " + adjustDiffVOS);
        // One operation-log entry is written for the whole batch, under the bill number of the
        // first bill in the input array, even if that bill was filtered out.
        this.addAdjustLog(finApBills[0].getString("billno"), adjustDiffVOS, invoiceAdjustParam);
        return adjustDiffVOS;
    }

    /**
     * 前置校验，返回不符合调整条件的应付单
     *
     * @param finApBills          应付单数组
     * @param invoiceAdjustParam  业务参数对象
     * @return 不符合条件单据的原因和单据集合
     */
    public Map<InvoiceAdjustFilterEnum,Set<String>> preValidateFinApBills(DynamicObject[] finApBills, InvoiceAdjustParam invoiceAdjustParam) {
        // Empty input returns an empty map without running init, so the cached parameters and the
        // invoice map keep their earlier state.
        if (ObjectUtils.isEmpty(finApBills)) {
            return new HashMap<>(8);
        }
        // 1.初始化
        init(finApBills, invoiceAdjustParam);
        // 2.要进行差异调整对单据的拦截条件
        return getNotAdjustFinApBillMap(finApBills, false);
    }

    /**
     * 初始化调整差异的必要参数。
     *
     * @param finApBills 要调整差异的应付单数组
     * @param invoiceAdjustParam 业务参数类
     */
    private void init(DynamicObject[] finApBills, InvoiceAdjustParam invoiceAdjustParam) {
        // With a null parameter the fields are not set, and getNotAdjustFinApBillMap then returns
        // an empty map.
        if (invoiceAdjustParam == null) {
            return;
        }
        // Collects only the orgs with no cached, non-empty parameter map, so each org is fetched
        // from the database at most once per instance.
        List<Long> needQueryOrgIds = new ArrayList<>(64);
        for (DynamicObject finApBill : finApBills) {
            long orgId = finApBill.getLong("org.id");
            if (ObjectUtils.isEmpty(appParameters.get(orgId))) {
                needQueryOrgIds.add(orgId);
            }
        }
        // 批量获取账簿对应的系统参数，放入缓存
        if (!needQueryOrgIds.isEmpty()) {
            // Fetches, in one batch, the enable flag for adjustment (ap_024) plus the range flag
            // (ap_022) and its threshold (ap022_condition); both are read by
            // getNotAdjustFinApBillMap and isInAdjustDiffRange.
            Map<Long, Map<String, Object>> tempAppParameters = SystemParameterHelper
                    .batchGetAppParameters(Boolean.FALSE, needQueryOrgIds, new String[]{"ap_024", "ap_022", "ap022_condition"});
            appParameters.putAll(tempAppParameters);
        }
        // 已选发票为空时，需要加载应付单关联的发票
        this.invoiceAdjustParam = invoiceAdjustParam;
        // Runs only when the caller selected no invoices. In that case invoice totals come from
        // each bill's invoice entry rows, and this map supplies the status used to skip voided
        // invoices.
        if (ObjectUtils.isEmpty(invoiceAdjustParam.getInvoices())) {
            // 获取所有的进项发票id
            Set<Long> invoiceIds = new HashSet<>(8);
            for (DynamicObject finApBill : finApBills) {
                DynamicObjectCollection invEntry = finApBill.getDynamicObjectCollection("inventry");
                for (DynamicObject invRow : invEntry) {
                    invoiceIds.add(invRow.getLong("invid"));
                }
            }
            // Loads only the status and the three amount fields of every invoice referenced by any
            // bill in the batch; the set removes ids shared between bills.
            DynamicObject[] invoices = BusinessDataServiceHelper.load("ap_invoice", "invoicestatus,amount,tax,pricetaxtotal"
                    , new QFilter[]{new QFilter("id", "in", invoiceIds)});
            // The ids are unique because each loaded row is keyed by its own id, so toMap does not
            // meet a duplicate key here.
            handAdjustInvoiceMap = Arrays
                    .stream(invoices)
                    .collect(Collectors.toMap(inv -> inv.getLong("id"), Function.identity()));
        }
    }

    /**
     * 调整应付单差异
     *
     * @param finApBills     应付单数组
     * @param adjustDiffVOS  调整后的金额对象列表
     */
    private void calculateFinApBill(DynamicObject[] finApBills, List<InvoiceAdjustDiffVO> adjustDiffVOS) {
        // Both inputs must be non-empty, and each VO must carry a distinct bill id, because
        // Collectors.toMap throws IllegalStateException on a duplicate key.
        if (ObjectUtils.isEmpty(finApBills) || ObjectUtils.isEmpty(adjustDiffVOS)) {
            return;
        }
        // 只需计算有调整的单据
        Map<Long, InvoiceAdjustDiffVO> adjustDiffVOMap = adjustDiffVOS.stream().collect(Collectors.toMap(InvoiceAdjustDiffVO::getBillId, Function.identity()));
        List<DynamicObject> hasAdjustBills = new ArrayList<>(64);
        for (DynamicObject finApBill : finApBills) {
            // Bills with no VO were filtered out or had no change; they are left untouched and are
            // not passed to the later steps.
            InvoiceAdjustDiffVO adjustDiffVO = adjustDiffVOMap.get(finApBill.getLong("id"));
            // Only the one detail row held in the VO is rewritten; every other row of the bill
            // keeps its values.
            if (adjustDiffVO != null && adjustDiffVO.getDetailRow() != null) {
                DynamicObject detailRow = adjustDiffVO.getDetailRow();
                // 设置明细行调整后的信息
                detailRow.set("e_amount", adjustDiffVO.getNewAmount());
                detailRow.set("e_tax", adjustDiffVO.getNewTax());
                detailRow.set("e_pricetaxtotal", adjustDiffVO.getNewPriceTax());
                detailRow.set("e_taxdiffamt", adjustDiffVO.getTaxDiffAmt());
                detailRow.set("e_amountdiffamt", adjustDiffVO.getAmountDiffAmt());
                detailRow.set("e_pricetaxdiffamt", adjustDiffVO.getPriceTaxDiffAmt());
                detailRow.set("e_amountbase", adjustDiffVO.getNewLocalAmount());
                detailRow.set("e_taxlocalamt", adjustDiffVO.getNewLocalTax());
                detailRow.set("e_pricetaxtotalbase", adjustDiffVO.getNewLocalPriceTax());
                // Each open amount is recomputed as new total minus the part already used. For
                // example, a new price-tax total of 113.57 with settledamt 50 gives unsettleamt
                // 63.57.
                detailRow.set("e_unverifyamount", adjustDiffVO.getNewAmount().subtract(detailRow.getBigDecimal("verifyamount")));
                detailRow.set("unlockamt", adjustDiffVO.getNewPriceTax().subtract(detailRow.getBigDecimal("lockedamt")));
                detailRow.set("unsettleamt", adjustDiffVO.getNewPriceTax().subtract(detailRow.getBigDecimal("settledamt")));
                detailRow.set("unsettleamtbase", adjustDiffVO.getNewLocalPriceTax().subtract(detailRow.getBigDecimal("settledamtbase")));
                // The row's uninvoiced amount is the new price-tax total minus the amount already
                // invoiced on that row.
                detailRow.set("e_uninvoicedamt", adjustDiffVO.getNewPriceTax().subtract(detailRow.getBigDecimal("e_invoicedamt")));
                hasAdjustBills.add(finApBill);
            }
        }
        logger.info("InvoiceAdjustDiffService_calculateFinApBill hasAdjustBills.size = " + hasAdjustBills.size());
        // 无调整对单据不必后续操作
        if (hasAdjustBills.isEmpty()) {
            // Header recalculation and plan splitting are skipped when no row was written.
            return;
        }
        // 计算主表行和计划行
        calculateHeadAndPlanEntry(hasAdjustBills, adjustDiffVOMap);
        // 差异调整后其他字段的计算
        this.afterAdjustDiff(hasAdjustBills);
    }

    /**
     * 处理差异调整后应付单明细变动的金额值
     *
     * @param finApBills  需要调整的应付单数组
     */
    private List<InvoiceAdjustDiffVO> processAdjustDiffAmount(DynamicObject[] finApBills) {
        // Reads invoiceAdjustParam, so init must already have run. Besides preAdjustDiff,
        // getNotAdjustFinApBillMap also calls this with one bill as a dry run to test the range,
        // because this method reads the bill and never writes it.
        List<InvoiceAdjustDiffVO> adjustDiffVOS = new ArrayList<>(64);
        InvoiceAdjustEnum invoiceAdjustEnum = invoiceAdjustParam.getInvoiceAdjustEnum();
        // 对每个应付单进行调整差异处理
        for (DynamicObject finApBill : finApBills) {
            // Only the rollback-then-adjust mode decides here whether a fresh difference is
            // applied after the rollback. In ADJUST mode the flag stays false and the mode alone
            // allows it.
            boolean isCanForwardAdjust = false;
            if (InvoiceAdjustEnum.ROLLBACKTHENADJUST == invoiceAdjustEnum) {
                // Second-pass validation with isSecond true, which makes ap_024 mandatory. That
                // path never calls this method again, because it only does so in ADJUST mode.
                Map<InvoiceAdjustFilterEnum,Set<String>> notAdjustApBillMap = getNotAdjustFinApBillMap(new DynamicObject[]{finApBill}, true);
                DynamicObject[] canForwardAdjust = filterFinApBills(new DynamicObject[]{finApBill}, notAdjustApBillMap);
                // 该应付单可以进行正向调整
                isCanForwardAdjust = !ObjectUtils.isEmpty(canForwardAdjust);
            }
            // In rollback modes the row that carries an earlier difference is reused. If none
            // exists, or in ADJUST mode, the row is chosen by the tax-based rule in
            // findNeedAdjustDetail; a null result skips the bill.
            DynamicObject needAdjustDetail = getHasAdjustDetailRow(finApBill);
            needAdjustDetail = needAdjustDetail != null ? needAdjustDetail : findNeedAdjustDetail(finApBill);
            if (needAdjustDetail != null) {
                // Fills the VO with the invoice totals. With selected invoices these totals are
                // the same for every bill in the batch.
                InvoiceAdjustDiffVO adjustDiffVO = this.getInvoiceAmount(finApBill);
                String quotation = finApBill.getString("quotation");
                BigDecimal exchangeRate = finApBill.getBigDecimal("exchangerate");
                int basePrecision = finApBill.getInt("basecurrency.amtprecision");
                // A precision of 0 is replaced by 2 before rounding local amounts.
                basePrecision = basePrecision == 0 ? 2 : basePrecision;
                adjustDiffVO.setBillId(finApBill.getLong("id"));
                adjustDiffVO.setDetailRow(needAdjustDetail);
                // 后续计算值，需要加上差异金额，所以最开始保留主表的原始值
                BigDecimal newHeadAmount = finApBill.getBigDecimal("amount");
                BigDecimal newHeadTax = finApBill.getBigDecimal("tax");
                BigDecimal newHeadPriceTax = finApBill.getBigDecimal("pricetaxtotal");
                BigDecimal newEAmount = needAdjustDetail.getBigDecimal("e_amount");
                BigDecimal newETax = needAdjustDetail.getBigDecimal("e_tax");
                BigDecimal newEPriceTax = needAdjustDetail.getBigDecimal("e_pricetaxtotal");
                // 差异调整的值。如果不需要调整差异值，默认是0
                BigDecimal taxDiffAmt = BigDecimal.ZERO;
                // With all three differences left at zero, a pure rollback records zero
                // differences on the row, which clears the earlier adjustment.
                BigDecimal amountDiffAmt = BigDecimal.ZERO;
                BigDecimal priceTaxDiffAmt = BigDecimal.ZERO;
                // Removes the earlier difference from both the row and the header. For example,
                // with e_amountdiffamt 0.5, e_amount 50.5 and header amount 100.5, this gives 50
                // and 100, the values before the earlier adjustment.
                if (InvoiceAdjustEnum.ROLLBACK == invoiceAdjustEnum || InvoiceAdjustEnum.ROLLBACKTHENADJUST == invoiceAdjustEnum) {
                    newEAmount = newEAmount.subtract(needAdjustDetail.getBigDecimal("e_amountdiffamt"));
                    newETax = newETax.subtract(needAdjustDetail.getBigDecimal("e_taxdiffamt"));
                    newEPriceTax = newEPriceTax.subtract(needAdjustDetail.getBigDecimal("e_pricetaxdiffamt"));
                    newHeadAmount = newHeadAmount.subtract(needAdjustDetail.getBigDecimal("e_amountdiffamt"));
                    newHeadTax = newHeadTax.subtract(needAdjustDetail.getBigDecimal("e_taxdiffamt"));
                    newHeadPriceTax = newHeadPriceTax.subtract(needAdjustDetail.getBigDecimal("e_pricetaxdiffamt"));
                }
                // 调整之前，先判断是否满足配置的合理范围
                if (isCanForwardAdjust && !isInAdjustDiffRange(finApBill.getLong("org.id"), adjustDiffVO, newHeadAmount, newHeadTax, newHeadPriceTax)) {
                    isCanForwardAdjust = false;
                }
                // 需要调整差异值的情况: 1.差异调整 2.二次差异调整（回滚差异再调整） 且满足调整的范围，可以进行调整
                if ((InvoiceAdjustEnum.ADJUST == invoiceAdjustEnum || isCanForwardAdjust)
                        && (adjustDiffVO.getInvTax().signum() != 0
                        || adjustDiffVO.getInvAmount().signum() != 0
                        || adjustDiffVO.getInvPriceTax().signum() != 0)) {
                    // The difference is invoice total minus header and is added in full to the one
                    // row. For example, header 100/13/113 and invoices 100.5/13.07/113.57 give
                    // +0.5/+0.07/+0.57, so a row of 50/6.5/56.5 becomes 50.5/6.57/57.07. When all
                    // three invoice totals are zero, no difference is applied.
                    taxDiffAmt = adjustDiffVO.getInvTax().subtract(newHeadTax);
                    amountDiffAmt = adjustDiffVO.getInvAmount().subtract(newHeadAmount);
                    priceTaxDiffAmt = adjustDiffVO.getInvPriceTax().subtract(newHeadPriceTax);
                    newETax = newETax.add(taxDiffAmt);
                    newEAmount = newEAmount.add(amountDiffAmt);
                    newEPriceTax = newEPriceTax.add(priceTaxDiffAmt);
                }
                // The VO records only the newly applied difference, not a total of earlier ones;
                // after a rollback without a forward step it is zero.
                adjustDiffVO.setTaxDiffAmt(taxDiffAmt);
                adjustDiffVO.setAmountDiffAmt(amountDiffAmt);
                adjustDiffVO.setPriceTaxDiffAmt(priceTaxDiffAmt);
                // Old values are the row's stored amounts, read again because the locals above may
                // already include the rollback and the new difference.
                adjustDiffVO.setOldAmount(needAdjustDetail.getBigDecimal("e_amount"));
                adjustDiffVO.setOldTax(needAdjustDetail.getBigDecimal("e_tax"));
                adjustDiffVO.setOldPriceTax(needAdjustDetail.getBigDecimal("e_pricetaxtotal"));
                adjustDiffVO.setNewAmount(newEAmount);
                adjustDiffVO.setNewTax(newETax);
                adjustDiffVO.setNewPriceTax(newEPriceTax);
                BigDecimal eLocalAmount = BigDecimal.ZERO;
                BigDecimal eLocalTax = BigDecimal.ZERO;
                BigDecimal eLocalPriceTax = BigDecimal.ZERO;
                if ("0".equals(quotation)) {
                    // 直接标价法
                    eLocalAmount = adjustDiffVO.getNewAmount().multiply(exchangeRate).setScale(basePrecision, RoundingMode.HALF_UP);
                    eLocalTax = adjustDiffVO.getNewTax().multiply(exchangeRate).setScale(basePrecision, RoundingMode.HALF_UP);
                    eLocalPriceTax = adjustDiffVO.getNewPriceTax().multiply(exchangeRate).setScale(basePrecision, RoundingMode.HALF_UP);
                } else {
                    // 间接标价法
                    eLocalAmount = adjustDiffVO.getNewAmount().divide(exchangeRate, basePrecision, RoundingMode.HALF_UP);
                    eLocalTax = adjustDiffVO.getNewTax().divide(exchangeRate, basePrecision, RoundingMode.HALF_UP);
                    eLocalPriceTax = adjustDiffVO.getNewPriceTax().divide(exchangeRate, basePrecision, RoundingMode.HALF_UP);
                }
                adjustDiffVO.setOldLocalAmount(needAdjustDetail.getBigDecimal("e_amountbase"));
                adjustDiffVO.setOldLocalTax(needAdjustDetail.getBigDecimal("e_taxlocalamt"));
                adjustDiffVO.setOldLocalPriceTax(needAdjustDetail.getBigDecimal("e_pricetaxtotalbase"));
                adjustDiffVO.setNewLocalAmount(eLocalAmount);
                adjustDiffVO.setNewLocalTax(eLocalTax);
                adjustDiffVO.setNewLocalPriceTax(eLocalPriceTax);
                // After the loop, removeIf drops every VO whose row price-tax, tax and amount are
                // all equal before and after. compareTo ignores scale, so 50.0 and 50.00 count as
                // equal.
                adjustDiffVOS.add(adjustDiffVO);
            }
        }
        // 如果调整前后的含税金额、税额和金额都没有变化，就没必要处理该数据
        adjustDiffVOS.removeIf(diffVO -> diffVO.getOldPriceTax().compareTo(diffVO.getNewPriceTax()) == 0 &&
                diffVO.getOldTax().compareTo(diffVO.getNewTax()) == 0 &&
                diffVO.getOldAmount().compareTo(diffVO.getNewAmount()) == 0);
        return adjustDiffVOS;
    }

    /**
     * 过滤出不符合调整条件的应付单
     *
     * @param finApBills  需要调整的应付单数组
     * @param isSecond    是否是二次差异调整
     * @return 按不调整原因区分的应付单号集合
     */
    private Map<InvoiceAdjustFilterEnum,Set<String>> getNotAdjustFinApBillMap(DynamicObject[] finApBills, boolean isSecond) {
        // Reason sets are keyed by bill number, not id. A null parameter gives an empty map, which
        // filterFinApBills treats as nothing to exclude.
        Map<InvoiceAdjustFilterEnum,Set<String>> notAdjustApBillMap = new HashMap<>(8);
        if (invoiceAdjustParam == null) {
            return notAdjustApBillMap;
        }
        // The map is new and empty, so getOrDefault always yields a fresh set; all three sets are
        // put into the map at the end, even when empty.
        Set<String> dataNotInRangeBillNos = notAdjustApBillMap.getOrDefault(InvoiceAdjustFilterEnum.DATANOTINRANGE, new HashSet<>(8));
        Set<String> otherApOccupyBillNos = notAdjustApBillMap.getOrDefault(InvoiceAdjustFilterEnum.OTHERBILLOCCUPY, new HashSet<>(8));
        Set<String> otherFilterBillNos = notAdjustApBillMap.getOrDefault(InvoiceAdjustFilterEnum.OTHERS, new HashSet<>(8));
        InvoiceAdjustEnum invoiceAdjustEnum = invoiceAdjustParam.getInvoiceAdjustEnum();
        DynamicObject[] invoices = invoiceAdjustParam.getInvoices();
        // Computed once for the whole batch before the loop; it is only consulted for bills that
        // pass every earlier check.
        Set<String> invHasMoreFinBillNos = getInvoiceAssignOthers(finApBills);
        for (DynamicObject finApBill : finApBills) {
            String billNo = finApBill.getString("billno");
            long orgId = finApBill.getLong("org.id");
            String billStatus = finApBill.getString("billstatus");
            String sourceBillType = finApBill.getString("sourcebilltype");
            DynamicObjectCollection invEntry = finApBill.getDynamicObjectCollection("inventry");
            // Checks run in order, and the first one that matches puts the bill into OTHERS. The
            // ap_024 check applies to ADJUST and to the second pass of rollback-then-adjust, but
            // not to pure rollback or the first pass, so rollback is allowed without it unless
            // isIgnoreSysParam is set.
            Map<String, Object> parameterMap = appParameters.get(orgId);
            // 未忽略系统参数时，差异调整或二次差异调整要求账簿开启系统参数ap_024
            if (!invoiceAdjustParam.isIgnoreSysParam() && (InvoiceAdjustEnum.ADJUST == invoiceAdjustEnum || (InvoiceAdjustEnum.ROLLBACKTHENADJUST == invoiceAdjustEnum && isSecond))
                    && (parameterMap == null || !(boolean) parameterMap.get("ap_024"))) {
                // 开启了ap_024系统参数才能进行差异调整
                otherFilterBillNos.add(billNo);
            } else if ("C".equals(billStatus)) {
                // 单据状态为已审核，不进行调整
                otherFilterBillNos.add(billNo);
            } else if (finApBill.getDynamicObjectCollection("detailentry").isEmpty()) {
                // 若明细行为空，不需要调整
                otherFilterBillNos.add(billNo);
            } else {

                // 如果是一次差异调整且未选发票，则判断关联的发票是否全部已作废，全部已作废无需执行调整
                if (InvoiceAdjustEnum.ADJUST == invoiceAdjustEnum && (invoices == null || invoices.length == 0)) {
                    // Only for ADJUST without selected invoices: a bill whose invoice rows all
                    // point to voided invoices (status "2") is excluded. Rows whose invoice was
                    // not loaded count as adjustable, so an empty invoice entry also excludes the
                    // bill.
                    List<DynamicObject> canAdjustInvRows = new ArrayList<>(8);
                    for (DynamicObject invRow : invEntry) {
                        DynamicObject invoice = handAdjustInvoiceMap.get(invRow.getLong("invid"));
                        if (invoice == null || !"2".equals(invoice.getString("invoicestatus"))) {
                            canAdjustInvRows.add(invRow);
                        }
                    }
                    // 如果没有可调整的发票，标记本次不需要调整
                    if (canAdjustInvRows.isEmpty()) {
                        otherFilterBillNos.add(billNo);
                        continue;
                    }
                }

                // The settled-amount check is skipped for the antiassign and deleteinventry
                // operations, which may therefore change a settled bill.
                if (!"antiassign".equals(invoiceAdjustParam.getOperateKey()) && !"deleteinventry".equals(invoiceAdjustParam.getOperateKey())
                        && finApBill.getBigDecimal("settleamount").signum() != 0) {
                    // 非反关联、删除进项发票分录操作时，已结算金额不为0的单据不进行调整
                    otherFilterBillNos.add(billNo);
                } else if (finApBill.getBoolean("istanspay") || finApBill.getBoolean("iswrittenoff")
                        || finApBill.getBoolean("ispremium") || finApBill.getBoolean("isvoucher")) {
                    // istanspay、iswrittenoff、ispremium、isvoucher任一为是的单据不进行调整
                    otherFilterBillNos.add(billNo);
                } else if (finApBill.getBoolean("relationpay") && "ar_finarbill".equals(sourceBillType)) {
                    // 关联付款且来源为应收单的应付单不进行调整
                    otherFilterBillNos.add(billNo);
                } else if (isNormalFinApBill(finApBill)) {
                    // 无需回滚差异或发票金额与单据金额一致，该单据无需进行调整
                    otherFilterBillNos.add(billNo);
                } else {
                    // 一次差异调整时，差异需在系统参数配置的合理范围内
                    if (InvoiceAdjustEnum.ADJUST == invoiceAdjustEnum) {
                        // ADJUST mode runs the full computation on this one bill only to test it.
                        // An empty result means the chosen row would not change, or no row matches
                        // the sign of the header total.
                        List<InvoiceAdjustDiffVO> invoiceAdjustDiffVOS = processAdjustDiffAmount(new DynamicObject[]{finApBill});
                        if (invoiceAdjustDiffVOS.isEmpty()) {
                            // 因为调整会去掉前后没变化的数据，所以拿不到数据说明无需调整
                            otherFilterBillNos.add(billNo);
                            continue;
                        }
                        // A list built from a single bill holds at most one VO.
                        InvoiceAdjustDiffVO adjustDiffVO = invoiceAdjustDiffVOS.get(0);
                        BigDecimal amount = finApBill.getBigDecimal("amount");
                        BigDecimal tax = finApBill.getBigDecimal("tax");
                        BigDecimal priceTaxTotal = finApBill.getBigDecimal("pricetaxtotal");
                        // Compares invoice totals with the stored header totals; no rollback
                        // applies in ADJUST mode.
                        if (!isInAdjustDiffRange(orgId, adjustDiffVO, amount, tax, priceTaxTotal)) {
                            dataNotInRangeBillNos.add(billNo);
                            continue;
                        }
                    }
                    // 有其他应付单占用影响: 已勾稽到除本单据外的其他应付单
                    if (invHasMoreFinBillNos.contains(finApBill.getString("billno"))) {
                        // A bill listed here is still recorded only once, under OTHERBILLOCCUPY,
                        // and is excluded like the other reasons.
                        otherApOccupyBillNos.add(billNo);
                    }
                }
            }
        }
        // The three sets are stored even when empty, so the result always has three keys once the
        // parameter is set.
        notAdjustApBillMap.put(InvoiceAdjustFilterEnum.DATANOTINRANGE, dataNotInRangeBillNos);
        notAdjustApBillMap.put(InvoiceAdjustFilterEnum.OTHERBILLOCCUPY, otherApOccupyBillNos);
        notAdjustApBillMap.put(InvoiceAdjustFilterEnum.OTHERS, otherFilterBillNos);
        return notAdjustApBillMap;
    }

    /**
     * 获取应付单需要调整对发票的金额
     *
     * @param finApBill  应付单
     * @return 发票合计金额对象
     */
    private InvoiceAdjustDiffVO getInvoiceAmount(DynamicObject finApBill) {
        // Totals start at zero, so a bill with no counted invoices yields zero totals, and
        // processAdjustDiffAmount then applies no forward difference.
        InvoiceAdjustDiffVO adjustDiffVO = new InvoiceAdjustDiffVO();
        BigDecimal totalInvAmount = BigDecimal.ZERO;
        BigDecimal totalInvTax = BigDecimal.ZERO;
        BigDecimal totalInvPriceTaxAmt = BigDecimal.ZERO;
        DynamicObject[] invoices = invoiceAdjustParam.getInvoices();
        // Selected invoices override the bill's own invoice entries, and their header amounts are
        // summed without any status filter.
        if (invoices != null && invoices.length > 0) {
            for (DynamicObject invoice : invoices) {
                totalInvAmount = totalInvAmount.add(invoice.getBigDecimal("amount"));
                totalInvTax = totalInvTax.add(invoice.getBigDecimal("tax"));
                totalInvPriceTaxAmt = totalInvPriceTaxAmt.add(invoice.getBigDecimal("pricetaxtotal"));
            }
        } else {
            DynamicObjectCollection invEntry = finApBill.getDynamicObjectCollection("inventry");
            if (!invEntry.isEmpty()) {
                // Only rows whose i_srctype equals the value of some InvoiceSrcTypeEnum constant
                // are counted.
                Set<String> srcTypeEnums = Arrays.stream(InvoiceSrcTypeEnum.values())
                        .map(InvoiceSrcTypeEnum::getValue)
                        .collect(Collectors.toSet());
                for (DynamicObject invRow : invEntry) {
                    // Amounts come from the entry row, not the invoice; the loaded invoice is used
                    // only to skip status "2", and a missing invoice does not skip the row.
                    DynamicObject invoice = handAdjustInvoiceMap.get(invRow.getLong("invid"));
                    // 排除已作废发票分录行的金额
                    // 只统计来源类型属于InvoiceSrcTypeEnum的分录行
                    if (!srcTypeEnums.contains(invRow.getString("i_srctype"))
                            || (invoice != null && "2".equals(invoice.getString("invoicestatus")))) {
                        continue;
                    }
                    totalInvAmount = totalInvAmount.add(invRow.getBigDecimal("i_amount"));
                    totalInvTax = totalInvTax.add(invRow.getBigDecimal("i_tax"));
                    totalInvPriceTaxAmt = totalInvPriceTaxAmt.add(invRow.getBigDecimal("i_pricetaxtotal"));
                }
            }
        }
        adjustDiffVO.setInvAmount(totalInvAmount);
        adjustDiffVO.setInvTax(totalInvTax);
        adjustDiffVO.setInvPriceTax(totalInvPriceTaxAmt);
        return adjustDiffVO;
    }

    /**
     * 非正向调整时，找到应付单中第一条差异调整额不为0的明细行，即上次差异调整的明细行。
     *
     * @param finApBill  应付单对象
     * @return  上次差异调整的明细行，没有则返回null
     */
    private DynamicObject getHasAdjustDetailRow(DynamicObject finApBill) {
        // ADJUST never reuses an earlier row, so the row is always chosen fresh by
        // findNeedAdjustDetail.
        if (InvoiceAdjustEnum.ADJUST == invoiceAdjustParam.getInvoiceAdjustEnum()) {
            return null;
        }
        DynamicObject lastAdjustDetailRow = null;
        DynamicObjectCollection detailEntry = finApBill.getDynamicObjectCollection("detailentry");
        // Returns the first row, in entry order, with any non-zero difference; later rows with
        // differences are not examined.
        for (DynamicObject detailRow : detailEntry) {
            // 三个差异调整额任一不为0即为上次调整的明细行
            if (detailRow.getBigDecimal("e_taxdiffamt").signum() != 0
                    || detailRow.getBigDecimal("e_amountdiffamt").signum() != 0
                    || detailRow.getBigDecimal("e_pricetaxdiffamt").signum() != 0) {
                lastAdjustDetailRow = detailRow;
                break;
            }
        }
        return lastAdjustDetailRow;
    }

    /**
     * 差异调整后计算主表的金额，并重新拆分付款计划
     *
     * @param finApBills    需要调整的应付单数组
     * @param adjustDiffVOMap 调整差异的最新的金额值对象
     */
    private void calculateHeadAndPlanEntry(List<DynamicObject> finApBills, Map<Long, InvoiceAdjustDiffVO> adjustDiffVOMap) {
        if (ObjectUtils.isEmpty(finApBills)) {
            return;
        }
        // Used only with bills that had a row written, so the VO lookup normally succeeds; a
        // missing VO skips the bill.
        for (DynamicObject finApBill : finApBills) {
            InvoiceAdjustDiffVO adjustDiffVO = adjustDiffVOMap.get(finApBill.getLong("id"));
            if (adjustDiffVO == null) {
                continue;
            }
            // Deltas come from the one changed row. For example, a row going from 50 to 50.5 moves
            // the header amount from 100 to 100.5; the local deltas use the rounded local values.
            BigDecimal amountDiff = adjustDiffVO.getNewAmount().subtract(adjustDiffVO.getOldAmount());
            BigDecimal amountLocalDiff = adjustDiffVO.getNewLocalAmount().subtract(adjustDiffVO.getOldLocalAmount());
            BigDecimal taxDiff = adjustDiffVO.getNewTax().subtract(adjustDiffVO.getOldTax());
            BigDecimal taxLocalDiff = adjustDiffVO.getNewLocalTax().subtract(adjustDiffVO.getOldLocalTax());
            BigDecimal priceTaxDiff = adjustDiffVO.getNewPriceTax().subtract(adjustDiffVO.getOldPriceTax());
            BigDecimal priceTaxLocalDiff = adjustDiffVO.getNewLocalPriceTax().subtract(adjustDiffVO.getOldLocalPriceTax());
            // Header totals are shifted rather than re-summed from the rows, so values already on
            // the other rows and header stay consistent only if the header held their sum before.
            finApBill.set("amount", finApBill.getBigDecimal("amount").add(amountDiff));
            finApBill.set("amountbase", finApBill.getBigDecimal("amountbase").add(amountLocalDiff));
            finApBill.set("tax", finApBill.getBigDecimal("tax").add(taxDiff));
            finApBill.set("taxlocamt", finApBill.getBigDecimal("taxlocamt").add(taxLocalDiff));
            finApBill.set("pricetaxtotal", finApBill.getBigDecimal("pricetaxtotal").add(priceTaxDiff));
            finApBill.set("pricetaxtotalbase", finApBill.getBigDecimal("pricetaxtotalbase").add(priceTaxLocalDiff));
            // 未结算金额 = 未结算金额 + 差异金额
            finApBill.set("unsettleamount", finApBill.getBigDecimal("unsettleamount").add(priceTaxDiff));
            // Unverified amount follows the amount delta, while unsettled and uninvoiced amounts
            // follow the price-tax delta.
            finApBill.set("unsettleamountbase", finApBill.getBigDecimal("unsettleamountbase").add(priceTaxLocalDiff));
            // 未核销金额 = 未核销金额 + 差异金额
            finApBill.set("unverifyamount", finApBill.getBigDecimal("unverifyamount").add(amountDiff));
            // 未开票金额 = 未开票金额 + 差异金额
            finApBill.set("uninvoicedamt", finApBill.getBigDecimal("uninvoicedamt").add(priceTaxDiff));
        }
        // Runs after all headers are updated, because the plan is split from the new header
        // amounts.
        PlanSplitAndBuilder.splitAndBuild(finApBills.toArray(new DynamicObject[0]));
    }

    /**
     * 差异调整后一些其他字段的值设置
     *
     * @param finApBills  需要调整的应付单数组
     */
    private void afterAdjustDiff(List<DynamicObject> finApBills) {
        if (ObjectUtils.isEmpty(finApBills)) {
            return;
        }
        // After this loop, the farm-product deduction and unallocated amounts are recomputed for
        // the whole list at once.
        for (DynamicObject finApBill : finApBills) {
            BigDecimal priceTaxTotal = finApBill.getBigDecimal("pricetaxtotal");
            BigDecimal amount = finApBill.getBigDecimal("amount");
            BigDecimal pricetaxTotalBase = finApBill.getBigDecimal("pricetaxtotalbase");
            BigDecimal amountBase = finApBill.getBigDecimal("amountbase");
            BigDecimal premiumRate = finApBill.getBigDecimal("premiumrate");
            // A currency precision of 0 is replaced by 2. Premium = price-tax × rate / 100,
            // rounded half up; for example, 113.57 at 5 gives 5.6785, stored as 5.68.
            int precision = finApBill.getInt("currency.amtprecision");
            precision = precision == 0 ? 2 : precision;
            // 溢短装金额 = 含税金额 * 溢短装比例%，按照币别精度四舍五入
            finApBill.set("premiumamt", priceTaxTotal.multiply(premiumRate.divide(new BigDecimal(100))).setScale(precision, BigDecimal.ROUND_HALF_UP));
            // 摊销/结转需要重新拆分
            boolean isInTax = finApBill.getBoolean("isintax");
            // The tax-inclusive flag chooses whether allocation uses price-tax or untaxed amounts,
            // in both currencies.
            BigDecimal billAmt = isInTax ? priceTaxTotal : amount;
            BigDecimal billLocAmt = isInTax ? pricetaxTotalBase : amountBase;
            // Allocation is recalculated only when AllocationUtils reports it is needed for the
            // new amount.
            boolean needRecalculate = AllocationUtils.isNeedRecalculate(billAmt, finApBill);
            if (needRecalculate) {
                AllocationUtils.executeCalculation(billAmt, billLocAmt, finApBill);
            }
        }
        // 实时计算农产品抵扣金额
        ApFarmTaxAmtHelper.setFinDecuAmt(finApBills.toArray(new DynamicObject[0]));
        // 计算未分配金额
        this.putUnallocatedAmt(finApBills.toArray(new DynamicObject[0]));
    }

    /**
     * 根据校验规则过滤出满足调整条件对应付单
     *
     * @param finApBills           需要调整的应付单数组
     * @param notAdjustApBillMap  按不进行差异调整的条件区分对应付单号集合
     * @return  返回最终会修改的应付单数组
     */
    private DynamicObject[] filterFinApBills(DynamicObject[] finApBills, Map<InvoiceAdjustFilterEnum,Set<String>> notAdjustApBillMap) {
        // An empty or null map keeps every bill, and the business-extension filter below is not
        // called.
        if (ObjectUtils.isEmpty(notAdjustApBillMap)) {
            return finApBills;
        }
        // Union of all reason sets, matched by bill number, so bills sharing a number are excluded
        // together.
        Set<String> notAdjustApBillIds = new HashSet<>(8);
        for (Map.Entry<InvoiceAdjustFilterEnum, Set<String>> entrySet : notAdjustApBillMap.entrySet()) {
            notAdjustApBillIds.addAll(entrySet.getValue());
        }
        List<DynamicObject> canAdjustDiffBills = new ArrayList<>(64);
        for (DynamicObject finApBill : finApBills) {
            if (!notAdjustApBillIds.contains(finApBill.getString("billno"))) {
                canAdjustDiffBills.add(finApBill);
            }
        }
        // 过滤业务扩展不能调整的应付单
        BizExtendHelper.filterAdjustDiffFinAp(finApBills, canAdjustDiffBills);
        // The array is built from the list after the extension call, so any removal it makes from
        // the list takes effect.
        return canAdjustDiffBills.toArray(new DynamicObject[0]);
    }

    /**
     * 获取发票已被勾稽到以外其他应付单的单号集合
     *
     * @param finApBills  需要调整的应付单数组
     * @return Set<String> 被勾稽到以外其他应付单的单号集合
     */
    private Set<String> getInvoiceAssignOthers(DynamicObject[] finApBills) {
        // With no selected invoices the id set is empty, and InvoiceHelper receives an empty set.
        Set<Long> invoiceIds = new HashSet<>(64);
        DynamicObject[] invoices = invoiceAdjustParam.getInvoices();
        if (invoices != null) {
            invoiceIds = Arrays.stream(invoices).map(inv -> inv.getLong("id")).collect(Collectors.toSet());
        }
        // 直接获取被勾稽到其他应付单号的集合
        Map<String, Set<String>> moreOccupyFinMap = InvoiceHelper.getInvoiceOtherOccupyMap(finApBills, invoiceIds);
        // The keys are treated as bill numbers of bills whose invoices are also linked to other
        // payable bills; the caller compares them with billno.
        return moreOccupyFinMap.keySet();
    }

    /**
     * 验证应付单金额与发票金额的差异是否在系统参数配置的合理范围内
     *
     * @param orgId         应付单所属账簿id
     * @param adjustDiffVO  包含发票合计金额的金额对象
     * @param eAmount       应付单无税金额
     * @param eTax          应付单税额
     * @param ePriceTaxAmt  应付单含税金额
     * @return 是否在合理范围内
     */
    private boolean isInAdjustDiffRange(long orgId, InvoiceAdjustDiffVO adjustDiffVO, BigDecimal eAmount, BigDecimal eTax, BigDecimal ePriceTaxAmt) {
        // Missing org parameters default to an empty map, and ap_022 is then not TRUE, so the
        // difference is always in range.
        Map<String, Object> parameterMap = appParameters.getOrDefault(orgId, new HashMap<>(2));
        // The threshold applies to each of the three amounts separately, not to their sum.
        BigDecimal diffRang = ArApHelper.getBigDecimal(parameterMap.get("ap022_condition"));
        BigDecimal invAmount = adjustDiffVO.getInvAmount();
        BigDecimal invTax = adjustDiffVO.getInvTax();
        BigDecimal invPriceTaxAmt = adjustDiffVO.getInvPriceTax();
        // With ap_022 on, every absolute difference must be at or below the threshold. Threshold 1
        // with differences 0.5, 0.07 and 0.57 passes; 1.2 on any one amount fails.
        return !Boolean.TRUE.equals(parameterMap.get("ap_022"))
                || (invAmount.subtract(eAmount).abs().compareTo(diffRang) <= 0
                && invTax.subtract(eTax).abs().compareTo(diffRang) <= 0
                && invPriceTaxAmt.subtract(ePriceTaxAmt).abs().compareTo(diffRang) <= 0);
    }

    /**
     * 找到需要调整的明细行：与单据含税金额正负一致的明细行中税额绝对值最大者，税额相同时取含税金额绝对值最大者
     * @param finApBill 应付单
     * @return 需要调整的明细行
     */
    private DynamicObject findNeedAdjustDetail(DynamicObject finApBill) {
        // Only rows whose price-tax sign equals the header's are candidates. If none match, both
        // lists stay empty and null is returned.
        BigDecimal priceTaxTotal = finApBill.getBigDecimal("pricetaxtotal");
        DynamicObjectCollection detailEntry = finApBill.getDynamicObjectCollection("detailentry");
        // 找到和单据含税金额正负一致的明细行
        List<DynamicObject> sameDirectionDetailRows = detailEntry.stream().filter(row -> row.getBigDecimal("e_pricetaxtotal").signum() == priceTaxTotal.signum()).collect(Collectors.toList());
        // 存放税额分组的明细行
        List<DynamicObject> maxTaxRows = new ArrayList<>(64);
        // 获取税额字段金额绝对值最大的明细行集合，存在多个相同的最大值
        for (DynamicObject sameDirectionDetailRow : sameDirectionDetailRows) {
            // Keeps every row tied for the largest absolute tax. For example, tax values 5, −8 and
            // 8 keep the two rows at 8.
            if (maxTaxRows.isEmpty()) {
                maxTaxRows.add(sameDirectionDetailRow);
                continue;
            }
            // Comparison uses the first kept row; all kept rows share the same absolute tax.
            BigDecimal maxTax = maxTaxRows.get(0).getBigDecimal("e_tax").abs();
            BigDecimal eTax = sameDirectionDetailRow.getBigDecimal("e_tax").abs();
            if (eTax.compareTo(maxTax) > 0) {
                maxTaxRows.clear();
                maxTaxRows.add(sameDirectionDetailRow);
            } else if (eTax.compareTo(maxTax) == 0) {
                maxTaxRows.add(sameDirectionDetailRow);
            }
        }
        // A single winner skips the price-tax tie-break.
        if (maxTaxRows.size() == 1) {
            // 如果明细行最大值只有一个，直接返回
            return maxTaxRows.get(0);
        }
        // 存放含税金额分组的明细行
        List<DynamicObject> maxPriceTaxRows = new ArrayList<>(64);
        // 税额相同的明细行中，获取含税金额绝对值最大的明细行集合，存在多个相同的最大值
        for (DynamicObject maxTaxRow : maxTaxRows) {
            // Among the tax ties, the largest absolute price-tax wins. Rows at tax 8 with
            // price-tax 100 and 120 give the row at 120.
            if (maxPriceTaxRows.isEmpty()) {
                maxPriceTaxRows.add(maxTaxRow);
                continue;
            }
            BigDecimal maxPriceTax = maxPriceTaxRows.get(0).getBigDecimal("e_pricetaxtotal").abs();
            BigDecimal ePriceTax = maxTaxRow.getBigDecimal("e_pricetaxtotal").abs();
            if (ePriceTax.compareTo(maxPriceTax) > 0) {
                maxPriceTaxRows.clear();
                maxPriceTaxRows.add(maxTaxRow);
            } else if (ePriceTax.compareTo(maxPriceTax) == 0) {
                maxPriceTaxRows.add(maxTaxRow);
            }
        }
        // 取第一条最大值明细行
        if (!maxPriceTaxRows.isEmpty()) {
            // Equal price-tax too falls back to entry order.
            return maxPriceTaxRows.get(0);
        }
        return null;
    }

    /**
     * 判断应付单是否无需进行差异调整
     * @param finApBill 应付单
     * @return 是否无需调整
     */
    private boolean isNormalFinApBill(DynamicObject finApBill) {
        // ROLLBACK excludes a bill when no row carries any difference, because there is nothing to
        // undo.
        if (InvoiceAdjustEnum.ROLLBACK == invoiceAdjustParam.getInvoiceAdjustEnum()) {
            // 回滚差异场景，需要判断应付单的三个差异调整额是否全部为0
            boolean isDiffAmtAllZero = true;
            DynamicObjectCollection detailEntry = finApBill.getDynamicObjectCollection("detailentry");
            for (DynamicObject detailRow : detailEntry) {
                if (detailRow.getBigDecimal("e_taxdiffamt").signum() != 0
                        || detailRow.getBigDecimal("e_amountdiffamt").signum() != 0
                        || detailRow.getBigDecimal("e_pricetaxdiffamt").signum() != 0) {
                    isDiffAmtAllZero = false;
                    break;
                }
            }
            return isDiffAmtAllZero;
        } else if (InvoiceAdjustEnum.ADJUST == invoiceAdjustParam.getInvoiceAdjustEnum()) {
            // 正向调整差异场景，需要判断发票合计金额是否等于应付单金额
            InvoiceAdjustDiffVO adjustDiffVO = this.getInvoiceAmount(finApBill);
            // ADJUST excludes a bill when invoice totals equal the header in all three amounts;
            // compareTo ignores scale.
            BigDecimal invAmount = adjustDiffVO.getInvAmount();
            BigDecimal invTax = adjustDiffVO.getInvTax();
            BigDecimal invPriceTaxAmt = adjustDiffVO.getInvPriceTax();
            return invAmount.compareTo(finApBill.getBigDecimal("amount")) == 0
                    && invTax.compareTo(finApBill.getBigDecimal("tax")) == 0
                    && invPriceTaxAmt.compareTo(finApBill.getBigDecimal("pricetaxtotal")) == 0;
        }
        // Rollback-then-adjust is never excluded here; whether it adjusts is decided later in
        // processAdjustDiffAmount.
        return false;
    }

    /**
     * 设置明细行未分配金额：内部结算金额为0时取本位币金额，否则取内部结算金额
     *
     * @param dataEntities 应付单
     */
    private void putUnallocatedAmt(DynamicObject[] dataEntities) {
        // Sets every detail row of each bill, not just the adjusted one, and runs after the new
        // local amount was written to the changed row.
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObjectCollection detailentries = dataEntity.getDynamicObjectCollection("detailentry");
            for (DynamicObject entry : detailentries) {
                // 内部结算金额（本位币）
                BigDecimal interCostAmt = entry.getBigDecimal("intercostamt");
                // A zero internal settlement amount falls back to the row's local amount;
                // otherwise it is used as is.
                if (BigDecimal.ZERO.compareTo(interCostAmt) == 0) { //内部结算金额（本位币）默认0
                    entry.set("e_unallocatedamt", entry.getBigDecimal("e_amountbase"));
                } else {
                    entry.set("e_unallocatedamt", interCostAmt);
                }
            }
        }
    }

    /**
     * 新增操作日志
     * @param billNo                单号
     * @param adjustDiffVOS         调整后的信息
     * @param invoiceAdjustParam    调整差异的参数对象
     */
    private void addAdjustLog(String billNo, List<InvoiceAdjustDiffVO> adjustDiffVOS, InvoiceAdjustParam invoiceAdjustParam) {
        // An empty list writes no log entry.
        if (ObjectUtils.isEmpty(adjustDiffVOS)) {
            return;
        }
        // Logs a JSON array of two strings: the toString of the parameter and of the VO list.
        List<String> logInfos = new ArrayList<>(2);
        logInfos.add(invoiceAdjustParam.toString());
        logInfos.add(adjustDiffVOS.toString());
        // Recorded against the payable bill entity, under the invoice-adjust operation value.
        LogUtil.addOpLog("ap_finapbill", billNo, ApInvoiceServiceEnum.INVOCIEADJUST.getValue()
                , SerializationUtils.toJsonString(logInfos), true);
    }
}
