/*
 * Specialises the payable push for adjustment pushes by validating each parameter's adjustment
 * arguments and always pushing with one fixed conversion rule. checkParam runs the base checks
 * first, then requires every parameter to carry an adjustment argument map, checks its sign rules
 * through isCheckAmtRules, and merges it into pushArgsMap, which getPushArgsMap exposes to the
 * rest of the push. Both assignBillPush overloads hand adjustRuleId to the parent, so a caller
 * cannot choose another rule.
 */
package kd.fi.ap.mservice.api.push;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.arapcommon.api.param.AssignBillPushParam;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 应付调整增加单据增加调整规则
 */
public class FinApAdjustServiceImpl extends PushFinApBillServiceImpl {
    /**
     * Conversion rule id passed to the parent in both assignBillPush overloads.
     */
    private String adjustRuleId = "646082310541694976";
    /**
     * Holds the merged adjustment arguments of all parameters; a key repeated by a later parameter
     * overwrites the earlier value, and nothing in this class clears the map between calls on the
     * same instance.
     */
    private Map<String, String> pushArgsMap = new HashMap<>(8);

    @Override
    protected void checkParam(String sourEntity, String sourEntryEntity, List<AssignBillPushParam> paramList, boolean assignEntry) {
        super.checkParam(sourEntity, sourEntryEntity, paramList, assignEntry);
        for (AssignBillPushParam param : paramList) {
            long sourceId = param.getSourBillId();
            Map<String, String> adjustPushArgsMap = param.getAdjustPushArgsMap();
            // A parameter without adjustment arguments stops the whole check, naming its source
            // bill id in the message.
            if (adjustPushArgsMap == null){
                throw new KDBizException(ResManager.loadKDString("源单id为:%s，的应付单下推调整没有下推参数，请检查。",
                        "FinApAdjustMaterialServiceImpl_0", "fi-arapcommon", sourceId));
            }
            // isCheckAmtRules either throws or returns true, so every parameter that passes has
            // its arguments merged.
            if (isCheckAmtRules(adjustPushArgsMap)) {
                this.pushArgsMap.putAll(adjustPushArgsMap);
            }
        }
    }

    /**
     * Reads the type and both totals as decimal strings; a missing total key makes new
     * BigDecimal(null) throw NullPointerException. Both totals zero is rejected; "buckle" and
     * "rebate" reject any positive total, "overdue" rejects any negative total, and other types
     * get only the zero check. Example: overdue with adjusttotalamt "0" and adjusttotaltaxamt "3"
     * passes, but adjusttotalamt "-5" throws.
     */
    public boolean isCheckAmtRules(Map<String, String> adjustPushArgsMap) {
        String adjustType = adjustPushArgsMap.get("adjusttype");
        BigDecimal adjusTtotalAmt = new BigDecimal(adjustPushArgsMap.get("adjusttotalamt"));
        BigDecimal adjusTtotalTaxAmt = new BigDecimal(adjustPushArgsMap.get("adjusttotaltaxamt"));
        if (adjusTtotalAmt.compareTo(BigDecimal.ZERO) == 0 && adjusTtotalTaxAmt.compareTo(BigDecimal.ZERO) == 0) {
            throw new KDBizException(ResManager.loadKDString("调整总金额、调整总税额、不可都为空，请修改。",
                    "FinApAdjustMaterialServiceImpl_5", "fi-arapcommon"));
        }
        if (("buckle".equals(adjustType)) || ("rebate".equals(adjustType))) {
            // Only values above zero are rejected, so one total may stay zero as long as the other
            // is not.
            if (adjusTtotalAmt.compareTo(BigDecimal.ZERO) > 0) {
                throw new KDBizException(ResManager.loadKDString("调整类型为扣罚款/返利折扣，调整总金额必须为负数。",
                        "FinApAdjustMaterialServiceImpl_1", "fi-arapcommon"));
            }
            if (adjusTtotalTaxAmt.compareTo(BigDecimal.ZERO) > 0) {
                throw new KDBizException(ResManager.loadKDString("调整类型为扣罚款/返利折扣，调整总税额必须为负数。",
                        "FinApAdjustMaterialServiceImpl_2", "fi-arapcommon"));
            }
        }
        if ("overdue".equals(adjustType)) {
            if (adjusTtotalAmt.compareTo(BigDecimal.ZERO) < 0) {
                throw new KDBizException(ResManager.loadKDString("调整类型为逾期利息，调整总金额必须为正数。",
                        "FinApAdjustMaterialServiceImpl_3", "fi-arapcommon"));
            }
            if (adjusTtotalTaxAmt.compareTo(BigDecimal.ZERO) < 0) {
                throw new KDBizException(ResManager.loadKDString("调整类型为逾期利息，调整总税额必须为正数。",
                        "FinApAdjustMaterialServiceImpl_4", "fi-arapcommon"));
            }
        }
        return true;
    }

    @SdkDeprecated
    public List<Object> assignBillPush(String sourEntity, List<AssignBillPushParam> paramList) {
        // The rule id is always adjustRuleId here.
        return super.assignBillPush(sourEntity, paramList, adjustRuleId);
    }

    @Override
    public List<Object> assignBillPush(String sourEntity, List<AssignBillPushParam> paramList, String ruleId) {
        // The ruleId argument is ignored and replaced by adjustRuleId.
        return super.assignBillPush(sourEntity, paramList, adjustRuleId);
    }

    protected Map<String, String> getPushArgsMap() {
        return pushArgsMap;
    }
}
