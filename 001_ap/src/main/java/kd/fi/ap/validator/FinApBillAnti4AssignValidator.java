/*
 * Stops the automatic release of assigned invoices when the invoices of a payable bill are held in
 * an unaudited exchange record. validate first collects the ids and organizations of bills that
 * have invoice rows. It makes one lookup of on-the-way exchange records for those bills, then adds
 * an error to each bill whose id is a key of the returned map.
 */
package kd.fi.ap.validator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.ap.piaozone.ReplaceInvoiceHelper;

/**
 * 财务应付单反分配发票校验（撤销、反审核、取消指定时自动释放发票）：bills without invoice rows have nothing
 * to release and pass; a bill whose invoices are in an unaudited exchange record cannot release them. The
 * user's own "取消指定" checks are FinApAntiAssignValidator's.
 */
public class FinApBillAnti4AssignValidator extends AbstractValidator {

    @Override
    public void validate() {
        Set<Long> orgIds = new HashSet<>(8);
        List<Long> billIds = new ArrayList<>(16);
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            // A bill with an empty inventry adds neither its org nor its id, so it is left out of
            // the lookup.
            if (!info.getDynamicObjectCollection("inventry").isEmpty()) {
                orgIds.add(info.getLong("org.id"));
                billIds.add(info.getLong("id"));
            }
        }
        if (billIds.isEmpty()) {
            return;
        }
        // Only the presence of a bill id as a key counts; the set of ids it maps to is not read.
        Map<Long, Set<Long>> onTheWayBillIdsMap = ReplaceInvoiceHelper.returnOnTheWayBillIds("ap_finapbill", orgIds, billIds);
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            if (onTheWayBillIdsMap.containsKey(info.getLong("id"))) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("单据编号“%1$s”：操作失败。存在未审核的换票记录，请通过“联查>查看换票记录”删除或审核换票记录后重试。",
                        "FinApAntiAssignValidator_4", "fi-ap-opplugin"), info.getString("billno")));
            }
        }
    }
}
