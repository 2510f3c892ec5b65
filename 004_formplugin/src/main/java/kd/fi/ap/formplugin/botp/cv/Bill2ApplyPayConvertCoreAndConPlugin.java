/*
 * Fills core-bill and contract fields on the payment application bills a conversion produces, but
 * only for bills whose settlement organization has settlement parameter 2. afterConvert picks out
 * those bills and hands them to setCoreAndConFieldValues. That method reads the first link row of
 * each entry row to get the source financial bill id, and runs one batched query per source type
 * (payable or receivable financial bill). It then copies values from one detail row per source
 * bill onto the entry rows. Receivable sources supply only the core bill type; payable sources
 * also supply core id and number, project and contract data.
 */
package kd.fi.ap.formplugin.botp.cv;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.helper.ArApHelper;

public class Bill2ApplyPayConvertCoreAndConPlugin extends AbstractConvertPlugIn {

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey("ap_payapply");
        // Org ids are collected into a set first, so the settlement parameters for all orgs come
        // back in one batch call rather than one call per bill.
        Set<Long> settleorgIdSet = Arrays.stream(entitys).map(t -> t.getDataEntity().getLong("settleorg.id")).collect(Collectors.toSet());
        Map<Long, Integer> settleParamMap = ArApHelper.batchGetApSettleParam(settleorgIdSet);

        List<DynamicObject> planSettleApplyBills = new ArrayList<DynamicObject>(8);

        for (ExtendedDataEntity entity : entitys) {
            DynamicObject applypayBill = entity.getDataEntity();
            Long settleorgId = applypayBill.getLong("settleorg.id");
            // Bills without a settlement organization are skipped, because the parameter map is
            // keyed by org id.
            if (ObjectUtils.isEmpty(settleorgId)) {
                continue;
            }
            Integer param = settleParamMap.get(settleorgId);
            // Only parameter value 2 selects a bill; bills of orgs with any other value keep what
            // the conversion rules set.
            if (param == 2) {
                planSettleApplyBills.add(applypayBill);
            }
        }
        setCoreAndConFieldValues(planSettleApplyBills);
    }

    /**
     * 设置核心单据类型、编号以及合同字段值
     */
    private void setCoreAndConFieldValues(List<DynamicObject> planSettleApplyBills) {
        // When no bill qualified, nothing is loaded and no query runs.
        if (ObjectUtils.isEmpty(planSettleApplyBills)) {
            return;
        }

        Set<Long> finArBillIds = new HashSet<>(64);
        Set<Long> finApBillIds = new HashSet<>(64);
        // 遍历每个付款申请单实体
        for (DynamicObject apply : planSettleApplyBills) {
            String sourceBillType = apply.getString("sourcebilltype");

            // 获取应付付款申请单分录的动态集合
            DynamicObjectCollection entry = apply.getDynamicObjectCollection("entry");
            // 遍历每个付款申请单分录
            for (DynamicObject row : entry) {
                DynamicObjectCollection entrylk = row.getDynamicObjectCollection("entry_lk");
                if (ObjectUtils.isEmpty(entrylk)) {
                    continue;
                }
                // Only the first link row of each entry row is read. Its source bill id goes to
                // the payable or receivable set according to the header's source bill type, and
                // rows of any other source type are ignored.
                Long billId = (Long) entrylk.get(0).get("entry_lk_sbillid");
                if ("ap_finapbill".equals(sourceBillType)) {
                    finApBillIds.add(billId);
                } else if ("ar_finarbill".equals(sourceBillType)) {
                    finArBillIds.add(billId);
                }
            }
        }

        Map<Long, DynamicObject> finApRowMap = new HashMap<Long, DynamicObject>(64);
        Map<Long, DynamicObject> finArRowMap = new HashMap<Long, DynamicObject>(64);
        if (!finApBillIds.isEmpty()) {
            String selector = "id,detailentry.corebillid,detailentry.corebillno,detailentry.corebilltype,detailentry.e_conbillentity,detailentry.e_conbillnumber,detailentry.e_conbillrownum,detailentry.e_conbillid,detailentry.e_conbillentryid,detailentry.e_contract,detailentry.project";
            QFilter filter = new QFilter("id", "in", finApBillIds);
            // Restricting detail rows to seq 0 or 1 keeps the result small. putIfAbsent below then
            // keeps the first returned row per bill id, so every entry row linked to the same
            // source bill takes values from the same detail row.
            filter.and("detailentry.seq", "in", Arrays.asList(0, 1));
            DynamicObjectCollection finApBills = QueryServiceHelper.query(
                    "ap_finapbill",
                    selector,
                    new QFilter[]{ filter });
            for (DynamicObject finApBill : finApBills) {
                finApRowMap.putIfAbsent(finApBill.getLong("id"), finApBill);
            }
        }
        if (!finArBillIds.isEmpty()) {
            String selector = "id,entry.e_corebilltype";
            QFilter filter = new QFilter("id", "in", finArBillIds);
            // Same narrowing as the payable query, but only the core bill type column is read from
            // receivable bills.
            filter.and("entry.seq", "in", Arrays.asList(0, 1));
            DynamicObjectCollection finArBills = QueryServiceHelper.query(
                    "ar_finarbill",
                    selector,
                    new QFilter[]{ filter });
            for (DynamicObject finArBill : finArBills) {
                finArRowMap.putIfAbsent(finArBill.getLong("id"), finArBill);
            }
        }

        // 遍历每个付款申请单
        for (DynamicObject applyBill : planSettleApplyBills) {
            String sourceBillType = applyBill.getString("sourcebilltype");

            // 获取应付付款申请单分录的动态集合
            DynamicObjectCollection entry = applyBill.getDynamicObjectCollection("entry");
            // 判断是否已经设置了核心单据编号，有的话就不匹配了
            boolean settingCoreBillNo = settingCorebillno(entry);
            // 遍历每个付款申请单分录
            for (DynamicObject applyRow : entry) {
                DynamicObjectCollection entryLK = applyRow.getDynamicObjectCollection("entry_lk");
                if (ObjectUtils.isEmpty(entryLK)) {
                    continue;
                }
                Long billId = (Long) entryLK.get(0).get("entry_lk_sbillid");
                // A link id with no fetched detail row leaves the entry row unchanged.
                if ("ar_finarbill".equals(sourceBillType) && finArRowMap.get(billId) != null) {
                    DynamicObject finArRow = finArRowMap.get(billId);
                    applyRow.set("e_corebilltype", finArRow.get("entry.e_corebilltype"));
                } else if ("ap_finapbill".equals(sourceBillType) && finApRowMap.get(billId) != null) {
                    DynamicObject finApRow = finApRowMap.get(billId);
                    long coreBillId = finApRow.getLong("detailentry.corebillid");
                    String coreBillNo = finApRow.getString("detailentry.corebillno");
                    // Core fields are copied only when the source row has a nonzero core id or a
                    // non-empty core number, and no row of this bill already had a core number.
                    // For example, in a bill of three rows where row two already holds a core
                    // number, no row gets core values, but the project and contract fields below
                    // are still filled.
                    if ((coreBillId != 0 || !ObjectUtils.isEmpty(coreBillNo))
                            && !settingCoreBillNo) {
                        applyRow.set("e_corebilltype", finApRow.getString("detailentry.corebilltype"));
                        applyRow.set("e_corebillid", coreBillId);
                        applyRow.set("e_corebillno", coreBillNo);
                    }
                    // Each field below is taken from the source only when the entry row's own
                    // value is empty, so values set by the conversion rules are kept.
                    if (ObjectUtils.isEmpty(applyRow.get("project"))) {
                        applyRow.set("project_id", finApRow.get("detailentry.project"));
                    }
                    if (ObjectUtils.isEmpty(applyRow.get("e_contract"))) {
                        applyRow.set("e_contract", finApRow.get("detailentry.e_contract"));
                    }
                    if (ObjectUtils.isEmpty(applyRow.get("e_conbillentity"))) {
                        applyRow.set("e_conbillentity_id", finApRow.get("detailentry.e_conbillentity"));
                    }
                    if (ObjectUtils.isEmpty(applyRow.get("e_conbillnumber"))) {
                        applyRow.set("e_conbillnumber", finApRow.get("detailentry.e_conbillnumber"));
                    }
                    if (ObjectUtils.isEmpty(applyRow.get("e_conbillid"))) {
                        applyRow.set("e_conbillid", finApRow.get("detailentry.e_conbillid"));
                    }
                }
            }
        }
    }

    /**
     * 判断是否已经设置了核心单据编号
     */
    private boolean settingCorebillno(DynamicObjectCollection entrys) {
        // Returns true at the first entry row with a non-empty core bill number; an empty
        // collection gives false.
        boolean flag = false;
        for (DynamicObject entry : entrys) {
            if (!ObjectUtils.isEmpty(entry.get("e_corebillno"))) {
                flag = true;
                break;
            }
        }
        return flag;
    }
}
