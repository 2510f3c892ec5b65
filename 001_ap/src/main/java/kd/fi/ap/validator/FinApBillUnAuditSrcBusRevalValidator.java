/*
 * Stops un-auditing of payable bills whose linked provisional payables (ap_busbill) are already
 * revalued, and attaches an error to each affected bill. Bills are split by source type. Bills
 * sourced from ap_busbill are checked through their own source id. The rest are matched to
 * ap_busbill rows whose srcfinbillid points back at them, and the revaluation flag is then read
 * from each of those rows' source bill. Both paths query ap_busbill with the hadrevaluation flag
 * and share the same error text.
 */
package kd.fi.ap.validator;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FinApBillUnAuditSrcBusRevalValidator extends AbstractValidator {

    //反审核应付单时，若对应的暂估应付单已重估，则不允许反审核，给与提示
    @Override
    public void validate() {
        // Both lists only feed IN filters, so a repeated id just repeats a value in the filter.
        List<Long> directSrcBusIds = new ArrayList<>(2);
        List<Long> sameSrcFinIds = new ArrayList<>(2);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            String srcType = bill.getString("sourcebilltype");
            // Bills with no source type take neither path and are never flagged here.
            if (srcType == null) {
                continue;
            }
            if ("ap_busbill".equals(srcType)) {
                directSrcBusIds.add(bill.getLong("sourcebillid"));
            } else {
                sameSrcFinIds.add(bill.getLong("id"));
            }
        }
        if (directSrcBusIds.size() > 0) {
            // Keeps only the source ids whose provisional payable carries the revalued flag, so
            // hadRevalBusIds is a subset of directSrcBusIds.
            DynamicObjectCollection hadRevalBusBill = QueryServiceHelper.query("ap_busbill", "id",
                    new QFilter[]{
                            new QFilter("id", "in", directSrcBusIds),
                            new QFilter("hadrevaluation", "=", Boolean.TRUE)
                    });
            List<Long> hadRevalBusIds = hadRevalBusBill.stream().map(
                    row -> row.getLong("id"))
                    .collect(Collectors.toList());

            // Every bill in the batch is matched against the revalued ids by its sourcebillid,
            // whatever its source type.
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject bill = dataEntity.getDataEntity();
                String billNo = bill.getString("billno");
                Long sourcebillId = bill.getLong("sourcebillid");

                if (hadRevalBusIds.contains(sourcebillId)) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("单据编号“%s”：对应的暂估应付单已重估，不允许反审核。",
                            "FinApBillUnAuditSrcBusRevalValidator_0", "fi-ap-opplugin", billNo));
                }
            }
        }

        //同源存在并联暂估应付单的情况
        if (sameSrcFinIds.size() > 0) {
            List<Long> hadSrcRevalBusIds = new ArrayList<>(2);
            // Finds provisional payables that name one of the batch bills as srcfinbillid; their
            // own sourcebillid leads to the provisional payable whose revaluation is tested.
            DynamicObjectCollection sameWoffBills = QueryServiceHelper.query("ap_busbill",
                    String.join(",", "id", "srcfinbillid", "sourcebillid"),
                    new QFilter[]{
                            new QFilter("srcfinbillid", "in", sameSrcFinIds)
                    });

            List<Long> srcBusIds = new ArrayList<>(sameSrcFinIds.size());
            for (DynamicObject woffBill : sameWoffBills) {
                Long srcBusId = Long.valueOf(woffBill.getString("sourcebillid"));
                srcBusIds.add(srcBusId);
            }

            if (srcBusIds.size() > 0) {
                DynamicObjectCollection hadRevalSameSrcBills = QueryServiceHelper.query("ap_busbill", "id",
                        new QFilter[]{
                                new QFilter("id", "in", srcBusIds),
                                new QFilter("hadrevaluation", "=", Boolean.TRUE)
                        });
                // Returning here ends validate, and no further checks follow this branch.
                if (hadRevalSameSrcBills == null || hadRevalSameSrcBills.size() == 0) {
                    return;
                }
                List<Long> hadRevalBillIds = hadRevalSameSrcBills.stream().map(
                        row -> row.getLong("id"))
                        .collect(Collectors.toList());


                // Maps each revalued source back to the batch bill id stored in srcfinbillid: a
                // row with srcfinbillid 10 and sourcebillid 7, where 7 is revalued, flags bill 10.
                for (DynamicObject woffBill : sameWoffBills) {
                    if (hadRevalBillIds.contains(Long.valueOf(woffBill.getString("sourcebillid")))) {
                        hadSrcRevalBusIds.add(woffBill.getLong("srcfinbillid"));
                    }
                }
            }

            if (hadSrcRevalBusIds.size() > 0) {
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject bill = dataEntity.getDataEntity();
                    String billNo = bill.getString("billno");

                    if (hadSrcRevalBusIds.contains(bill.getLong("id"))) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("单据编号“%s”：对应的暂估应付单已重估，不允许反审核。",
                                "FinApBillUnAuditSrcBusRevalValidator_0", "fi-ap-opplugin", billNo));
                    }
                }
            }
        }
    }
}
