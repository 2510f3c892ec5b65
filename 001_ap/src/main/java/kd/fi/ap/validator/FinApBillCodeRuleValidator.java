/*
 * Rejects filled-in bill numbers that clash with another payable bill in the database or with
 * another bill in the same batch. validate makes one pass to collect the non-blank numbers and
 * count each one in the batch. It then runs one query for stored bills with those numbers, and a
 * second pass flags each clashing bill.
 */
package kd.fi.ap.validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 单据编号校验：已填写的单据编号不能与其他财务应付单（库中或本批次中）重复；未填写的编号由编码规则生成，不在此校验
 */
public class FinApBillCodeRuleValidator extends AbstractValidator {

    @Override
    public Set<String> preparePropertys() {
        Set<String> fields = new HashSet<>(16);
        fields.add("billno");
        return fields;
    }

    @Override
    public void validate() {
        Set<String> billNos = new HashSet<>(16);
        // Counts how often each number occurs in this batch; a count above 1 flags every bill that
        // shares the number.
        Map<String, Integer> batchCount = new HashMap<>(16);
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            String billNo = dataEntity.getDataEntity().getString("billno");
            if (billNo != null && !billNo.trim().isEmpty()) {
                billNos.add(billNo);
                batchCount.merge(billNo, 1, Integer::sum);
            }
        }
        if (billNos.isEmpty()) {
            return;
        }
        // 库中已有的编号及其单据
        Map<String, Set<Long>> storedIds = new HashMap<>(16);
        for (DynamicObject stored : QueryServiceHelper.query("ap_finapbill", "id,billno",
                new QFilter[]{new QFilter("billno", "in", billNos)})) {
            storedIds.computeIfAbsent(stored.getString("billno"), k -> new HashSet<>(2)).add(stored.getLong("id"));
        }
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            String billNo = bill.getString("billno");
            if (billNo == null || billNo.trim().isEmpty()) {
                continue;
            }
            Set<Long> ids = storedIds.get(billNo);
            // A stored number counts as used by another bill when two or more stored ids carry it,
            // or one id that is not this bill's; e.g. stored {101} passes for bill id 101 and
            // fails for bill id 102.
            boolean usedByOther = ids != null && (ids.size() > 1 || !ids.contains(bill.getLong("id")));
            // batchCount.get is non-null here, because the first pass counted every non-blank
            // number.
            if (usedByOther || batchCount.get(billNo) > 1) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                        "单据编号“%1$s”已存在，请修改单据编号后重试。", "FinApBillCodeRuleValidator_0", "fi-ap-opplugin"),
                        billNo));
            }
        }
    }
}
