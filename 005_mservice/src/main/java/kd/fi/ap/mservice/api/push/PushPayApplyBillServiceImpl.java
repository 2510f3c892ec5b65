/*
 * Pushes payable bills into payment application bills (ap_payapply), from whole source bills or
 * from chosen source entries, then checks, fills and saves the results. Both public entry points
 * run a fixed sequence: parameter check, push through the inherited engine, currency check and
 * header assignment. Entry pushes then also assign entry fields and recalculate amounts. Every run
 * ends with the afterPush hook and the save. Header and entry values come from each parameter's
 * target field map, matched to pushed entries through the first row of their entry_lk link
 * collection. Any failure is logged with its stack trace and rethrown unchanged.
 */
package kd.fi.ap.mservice.api.push;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.script.annotations.KSMethod;
import kd.fi.arapcommon.api.param.AssignBillPushParam;
import kd.fi.arapcommon.api.param.ServiceNameEnum;
import kd.fi.arapcommon.api.push.AbstractPushBillService;
import kd.fi.arapcommon.helper.BizExtendHelper;
import kd.fi.arapcommon.model.BillModel;
import kd.fi.arapcommon.service.helper.SettleLogHelper;
import kd.fi.arapcommon.util.EntityMetadataUtils;

/**
 * 应付单下推付款申请单服务实现
 *
 */
public class PushPayApplyBillServiceImpl extends AbstractPushBillService {
    /**
     * Shared logger for the start message and the failure traces of both push methods.
     */
    private static final Log logger = LogFactory.getLog(PushPayApplyBillServiceImpl.class);


    /**
     * Whole-bill push: no entry entity is passed (empty string) and the check runs with
     * assignEntry false. Entry fields and amounts therefore stay as the push rule produced them,
     * and only header values from the parameters are applied.
     */
    @Override
    @KSMethod
    public List<Object> assignBillPush(String sourEntity, List<AssignBillPushParam> paramList, String ruleId) {
        try {
            logger.info("PushPayApplyBillServiceImpl-assignBillPush:begin");
            // 基本校验
            checkParam(sourEntity, "", paramList, false);
            // 下推目标单据
            List<DynamicObject> targetBills = pushTargetBillsBySourBill(sourEntity, paramList, ruleId);
            // 下推后校验
            checkAfterPush(paramList, targetBills);
            // 赋值单据头
            setHeadFieldByParam(targetBills, paramList);
            // 自定义后续处理
            afterPush(sourEntity, "", paramList, ruleId, targetBills);
            // 保存数据
            return saveTargetBills(sourEntity, "", paramList, ruleId, targetBills);
        } catch (Throwable e) {
            // Catches Throwable so that errors as well as exceptions are logged with their full
            // stack trace, then rethrows the same object so callers see the original failure.
            logger.info("assignBillPush:" + SettleLogHelper.getStackTraceMessage(e));
            throw e;
        }
    }

    /**
     * Entry-level push: after the header step it writes entry values and then recomputes every
     * amount from each entry's application amount. An e_applyamount set by a parameter therefore
     * flows into the approved amounts and the header totals.
     */
    @KSMethod
    public List<Object> assignBillEntryPush(String sourEntity, String sourEntryEntity, List<AssignBillPushParam> paramList, String ruleId) {
        try {
            // 基本校验
            checkParam(sourEntity, sourEntryEntity, paramList, true);
            // 下推目标单据
            List<DynamicObject> targetBills = pushTargetBillsBySourEntry(sourEntity, sourEntryEntity, paramList, ruleId);
            // 下推后校验
            checkAfterPush(paramList, targetBills);
            // 赋值单据头
            setHeadFieldByParam(targetBills, new ArrayList<>(paramList));
            // 赋值单据体
            setEntryFieldByParam(targetBills, paramList);
            // 按申请金额重算分录及表头金额
            resetAmountField(targetBills);
            // 自定义后续处理
            afterPush(sourEntity, sourEntryEntity, paramList, ruleId, targetBills);
            // 保存数据
            return saveTargetBills(sourEntity, sourEntryEntity, paramList, ruleId, targetBills);
        } catch (Throwable e) {
            // Same log-and-rethrow handling as the whole-bill push, with this method's name as the
            // prefix.
            logger.info("assignBillEntryPush:" + SettleLogHelper.getStackTraceMessage(e));
            throw e;
        }
    }

    /**
     * 校验下推出的单据，子类可重写，处理特殊逻辑
     *
     * @param paramList
     * @param targetBills
     */
    protected void checkAfterPush(List<AssignBillPushParam> paramList, List<DynamicObject> targetBills) {
        // Runs right after the push and before any parameter values are written, so it checks
        // currencies as the push rule set them. The first bill whose payment currency id differs
        // from its settlement currency id aborts the whole call.
        for (DynamicObject targetBill : targetBills) {
            // 校验付款币别与结算币别必须一致
            long payCurrencyId = targetBill.getLong("paycurrency.id");
            long settleCurrencyId = targetBill.getLong("settlecurrency.id");
            if (payCurrencyId != settleCurrencyId) {
                throw new KDBizException(ResManager.loadKDString("下推生成的付款申请单付款币别与结算币别不一致，请检查。", "PushPayApplyBillServiceImpl_0", "fi-arapcommon", new Object[0]));
            }
        }
    }


    /**
     * For each bill, walks its entries until one links to a source bill that has a parameter,
     * applies that parameter's header values, then stops. Bills whose entries match no parameter
     * are left unchanged. Parameters are matched by source bill id only, and the first one in list
     * order wins.
     */
    @Override
    protected void setHeadFieldByParam(List<DynamicObject> targetBills, List<AssignBillPushParam> paramList) {
        for (DynamicObject targetBill : targetBills) {
            DynamicObjectCollection targetBillEntries = targetBill.getDynamicObjectCollection(getTargetEntryEntity());
            for (DynamicObject targetBillEntry : targetBillEntries) {
                DynamicObjectCollection entry_lk = targetBillEntry.getDynamicObjectCollection("entry_lk");
                // Each entry is expected to carry at least one link row; only the first row's
                // source bill id is used for matching.
                long sourId = entry_lk.get(0).getLong("entry_lk_sbillid");

                // 按源单id匹配指定参数，匹配到首个即处理单据头
                Optional<AssignBillPushParam> pushBillParamOptional = paramList.stream().filter(assignBillPushParam -> sourId == assignBillPushParam.getSourBillId())
                        .findFirst();
                if (!pushBillParamOptional.isPresent()) {
                    continue;
                }
                AssignBillPushParam assignBillPushParam = pushBillParamOptional.get();
                Map<String, Object> tarFieldValueMap = assignBillPushParam.getTarFieldValueMap();
                for (Map.Entry<String, Object> mapEntry : tarFieldValueMap.entrySet()) {
                    String fieldKey = mapEntry.getKey();
                    // 当前单据同币，则汇率不支持指定
                    if ("exchangerate".equals(fieldKey)) {
                        long currencyId = targetBill.getLong("paycurrency.id");
                        long baseCurrencyId = targetBill.getLong("settlecurrency.id");
                        if (currencyId == baseCurrencyId) {
                            continue;
                        }
                    }
                    // Keys that are not properties of the bill are skipped instead of failing, so
                    // entry-level keys in the same map do not break the header step.
                    if (!EntityMetadataUtils.isExistProperty(targetBill, fieldKey)) {
                        continue;
                    }
                    Object fieldValue = mapEntry.getValue();
                    // Empty values are not written and the pushed value stays in place, so a
                    // header field cannot be cleared through the map.
                    if (!ObjectUtils.isEmpty(fieldValue)) {
                        targetBill.set(fieldKey, fieldValue);
                    }
                }
                // Only the first matching entry's parameter is applied to each bill.
                break;
            }
        }
    }

    /**
     * 根据指定赋值分录属性
     *
     * @param targetBills
     * @param paramList
     */
    @Override
    protected void setEntryFieldByParam(List<DynamicObject> targetBills, List<AssignBillPushParam> paramList) {
        // Matches each pushed entry to the first parameter whose source entry id equals the
        // entry_lk_sid of the entry's first link row; unmatched entries keep their pushed values.
        // Unlike the header step, every map key that is an entry property is written, empty values
        // included.
        for (DynamicObject targetBill : targetBills) {
            DynamicObjectCollection targetBillEntries = targetBill.getDynamicObjectCollection(getTargetEntryEntity());
            for (DynamicObject targetBillEntry : targetBillEntries) {
                DynamicObjectCollection entry_lk = targetBillEntry.getDynamicObjectCollection("entry_lk");
                long sourEntryId = entry_lk.get(0).getLong("entry_lk_sid");

                // 按源单分录id匹配指定参数
                Optional<AssignBillPushParam> entryParamOptional = paramList.stream().filter(entryPushParam -> sourEntryId == entryPushParam.getSourBillEntryId())
                        .findFirst();
                if (!entryParamOptional.isPresent()) {
                    continue;
                }
                AssignBillPushParam entryPushParam = entryParamOptional.get();
                Map<String, Object> tarFieldValueMap = entryPushParam.getTarFieldValueMap();
                for (Map.Entry<String, Object> mapEntry : tarFieldValueMap.entrySet()) {
                    String fieldKey = mapEntry.getKey();
                    if (!EntityMetadataUtils.isExistProperty(targetBillEntry, fieldKey)) {
                        continue;
                    }
                    Object fieldValue = mapEntry.getValue();
                    // 校验申请金额值
                    if ("e_applyamount".equals(fieldKey)) {
                        // The supplied amount must have the same sign as the payable amount and
                        // must not exceed it in magnitude. With e_payamount 100, a value of 80
                        // passes and 120 fails on size. A value of -30 fails on sign, since the
                        // product -3000 is below zero. A value of 0 passes because the product is
                        // not negative.
                        BigDecimal targetFieldValue = (BigDecimal) fieldValue;
                        BigDecimal payamount = targetBillEntry.getBigDecimal("e_payamount");
                        if (targetFieldValue.multiply(payamount).compareTo(BigDecimal.ZERO) < 0
                                || targetFieldValue.abs().compareTo(payamount.abs()) > 0) {
                            throw new KDBizException(ResManager.loadKDString("申请金额的值须与应付金额方向一致且不能大于应付金额，请检查。", "PushPayApplyBillServiceImpl_1", "fi-arapcommon", new Object[0]));
                        }
                    }
                    // Keys other than e_applyamount are written as given; e_applyamount reaches
                    // this line only after passing the check above.
                    targetBillEntry.set(fieldKey, fieldValue);
                }
            }
        }
    }

    /**
     * 赋值单据体及表头金额
     *
     * @param targetBills
     */
    private void resetAmountField(List<DynamicObject> targetBills) {
        // Copies each entry's application amount into its selected, approved and approved-selected
        // amounts, and sums the entries into the four header totals. For example, entries of 30
        // and 70 put 100 in each header field. Runs after setEntryFieldByParam so caller-set
        // application amounts are used; a bill with no entries gets zero totals.
        for (DynamicObject targetBill : targetBills) {
            BigDecimal headAmtSum = BigDecimal.ZERO;
            DynamicObjectCollection targetBillEntries = targetBill.getDynamicObjectCollection(getTargetEntryEntity());
            for (DynamicObject targetBillEntry : targetBillEntries) {
                BigDecimal e_applyamount = targetBillEntry.getBigDecimal("e_applyamount");
                targetBillEntry.set("e_appseleamount", e_applyamount);
                targetBillEntry.set("e_approvedamt", e_applyamount);
                targetBillEntry.set("e_approvedseleamt", e_applyamount);
                headAmtSum = headAmtSum.add(e_applyamount);
            }
            targetBill.set("applyamount", headAmtSum);
            targetBill.set("appseleamount", headAmtSum);
            targetBill.set("approvalamount", headAmtSum);
            targetBill.set("aprseleamount", headAmtSum);
        }
    }

    /**
     * Target entity key of the push: the payment application bill.
     */
    protected String getTargetEntity() {
        return "ap_payapply";
    }

    @Override
    protected String getTargetEntryEntity() {
        // Entry collection key read by the header, entry and amount steps alike.
        return "entry";
    }

    /**
     * Lists the header and entry field keys callers may set, plus any extension keys registered
     * under this service's name. When no extension keys are registered, an empty list is added.
     */
    @Override
    protected List<String> canModifyFields() {
        // 单据头可修改字段
        List<String> canModifyFields = new ArrayList<>(10);
        canModifyFields.add("applydate");// 申请日期
        canModifyFields.add("payorg");// 付款组织
        canModifyFields.add("purorg");// 采购组织
        canModifyFields.add("purdept");// 采购部门
        canModifyFields.add("applycause");// 申请事由
        canModifyFields.add("exratetable");// 汇率表
        canModifyFields.add("exratedate");// 汇率日期
        // 单据体可修改字段
        canModifyFields.add("e_paymenttype");// 付款方式
        canModifyFields.add("e_assacct");// 资金账号
        canModifyFields.add("e_bebank");// 收款账号
        canModifyFields.add("e_applyamount");// 申请金额，校验方向一致并小于等于应付金额
        canModifyFields.add("e_expaydate");// 预估付款日期
        canModifyFields.add("e_duedate");// 到期日
        canModifyFields.add("e_settlementtype");// 结算方式
        canModifyFields.add("project");// 项目
        canModifyFields.add("e_costcenter");// 成本中心
        canModifyFields.add("e_remark");// 备注
        // SDK扩展字段回调
        Map<String, List<String>> sdkExtendFieldMap = BizExtendHelper.invoicePushAssignFieldCallback();
        List<String> extendFieldList = sdkExtendFieldMap.getOrDefault(getServiceName(), new ArrayList<>(2));
        canModifyFields.addAll(extendFieldList);
        return canModifyFields;
    }

    /**
     * Service name, also used as the key into the extension field map.
     */
    public String getServiceName() {
        return ServiceNameEnum.PUSHPAYAPPLY.getValue();
    }

    protected BillModel getBillModel() {
        return null;
    }

    /**
     * 检查是否可修改字段
     *
     * @param paramList
     */
    protected void checkCanModifyField(List<AssignBillPushParam> paramList) {
        // 字段均不用校验
    }


}
