/*
 * Blocks unaudit of payable bills that already have downstream target bills, with two exceptions:
 * target payable bills, and payment bills that are all drafts. validate finds the target bills of
 * the whole batch through BOTP in one call. It collects every payment-bill id among them and reads
 * their statuses in one query. It then checks each bill's targets entity by entity and adds at
 * most one error per bill.
 */
package kd.fi.ap.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.helper.BOTPHelper;

/**
 * 财务应付单反审核下推校验：已下推生成下游单据的单据不允许反审核。
 * 下游的财务应付单（质保金、冲销单）由反审核自身处理，暂存的付款单由反审核自动删除，不在此拦截。
 */
public class FinApBillUnAuditPushValidator extends AbstractValidator {

    @Override
    public Set<String> preparePropertys() {
        Set<String> fields = new HashSet<>(16);
        fields.add("billno");
        return fields;
    }

    private static final String FINAPBILL = "ap_finapbill";

    private static final String PAYBILL = "cas_paybill";

    @Override
    public void validate() {
        List<Long> billIds = new ArrayList<>(getDataEntities().length);
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            billIds.add(dataEntity.getDataEntity().getLong("id"));
        }
        if (billIds.isEmpty()) {
            return;
        }
        Map<Long, Map<String, Set<Long>>> targetBillMap = BOTPHelper.findDirtTargetBillMap(FINAPBILL,
                billIds.toArray(new Long[0]));
        // A null or empty map means no bill in the batch has a target, and nothing is reported.
        if (targetBillMap == null || targetBillMap.isEmpty()) {
            return;
        }
        // 下游付款单的状态，暂存的付款单不拦截
        Set<Long> payBillIds = new HashSet<>(8);
        for (Map<String, Set<Long>> targets : targetBillMap.values()) {
            Set<Long> ids = targets.get(PAYBILL);
            if (ids != null) {
                payBillIds.addAll(ids);
            }
        }
        // Payment bills that the query does not return have no status in this map, and the check
        // below treats them like drafts.
        Map<Long, String> payBillStatusMap = new HashMap<>(payBillIds.size());
        if (!payBillIds.isEmpty()) {
            for (DynamicObject payBill : QueryServiceHelper.query(PAYBILL, "id,billstatus",
                    new QFilter[]{new QFilter("id", "in", payBillIds)})) {
                payBillStatusMap.put(payBill.getLong("id"), payBill.getString("billstatus"));
            }
        }
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            Map<String, Set<Long>> targets = targetBillMap.get(bill.getLong("id"));
            if (targets == null) {
                continue;
            }
            for (Map.Entry<String, Set<Long>> target : targets.entrySet()) {
                String targetEntity = target.getKey();
                // Targets of the payable bill entity itself, and entries with no ids, never block.
                if (FINAPBILL.equals(targetEntity) || target.getValue() == null || target.getValue().isEmpty()) {
                    continue;
                }
                if (PAYBILL.equals(targetEntity)) {
                    // A payment-bill entry blocks only if some id has a known status other than A;
                    // e.g. ids {7, 8} with statuses A and B block, while A and a missing status
                    // pass.
                    boolean onlyDraft = true;
                    for (Long payBillId : target.getValue()) {
                        String status = payBillStatusMap.get(payBillId);
                        if (status != null && !"A".equals(status)) {
                            onlyDraft = false;
                            break;
                        }
                    }
                    if (onlyDraft) {
                        continue;
                    }
                }
                // The message names the target entity key exactly as BOTP returned it.
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                        "单据编号“%1$s”：单据已下推生成下游单据（%2$s），请先删除下游单据后再反审核。",
                        "FinApBillUnAuditPushValidator_0", "fi-ap-opplugin"), bill.getString("billno"), targetEntity));
                // Stops at the first blocking target, so each bill gets one message; the entity
                // named depends on the map's iteration order.
                break;
            }
        }
    }
}
