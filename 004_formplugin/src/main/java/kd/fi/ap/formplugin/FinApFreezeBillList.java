/*
 * Sets up the freeze and unfreeze list for ap_finapbill by handing field, button and
 * system-parameter keys to AbstractBillFreezeList, and adds a validator that runs for the list
 * action. For a manual unfreeze, the validator reads the detail entries of the selected bills. It
 * looks up each core bill in the map from FreezeServiceHelper.findNeedFreezeBill, and for purchase
 * orders the linked contract too, and rejects the action at the first match. After any such check
 * it collects the plan-entry ids whose row freeze state is the opposite of the target state and
 * stores them on the FreezeVO.
 */
package kd.fi.ap.formplugin;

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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.service.freeze.FreezeServiceHelper;
import kd.fi.arapcommon.service.freeze.template.AbstractBillFreezeList;
import kd.fi.arapcommon.service.freeze.vo.FreezeVO;

/**
 * The subclass only supplies keys and the validator. The two transaction hooks further down are
 * empty, so nothing extra happens around the data update.
 */
public class FinApFreezeBillList extends AbstractBillFreezeList {

    @Override
    protected String getOrgEntity() {
        return "org";
    }

    /**
     * 获取【单据】冻结状态实体
     *
     * @return
     */
    @Override
    protected String getFreezeStateEntity() {
        return "freezestate";
    }

    /**
     * 获取【行】冻结状态实体
     *
     * @return
     */
    @Override
    protected String getEntryFreezeStateEntity() {
        return "e_freezestate";
    }

    /**
     * 获取【单据】冻结按钮实体
     *
     * @return
     */
    @Override
    protected String getBarFreezeEntity() {
        return "bar_freeze";
    }

    /**
     * 获取【单据】解冻按钮实体
     *
     * @return
     */
    @Override
    protected String getBarUnFreezeEntity() {
        return "bar_unfreeze";
    }

    /**
     * 操作日志
     *
     * @return
     */
    @Override
    protected String getBarSearchLogEntity() {
        return "bar_searchlog";
    }

    /**
     * 冻结原因参数实体
     *
     * @return
     */
    @Override
    protected String getFreezeWhySysParamEntity() {
        return "ap_011";
    }

    /**
     * 解冻原因参数实体
     *
     * @return
     */
    @Override
    protected String getUnFreezeWhySysParamEntity() {
        return "ap_012";
    }

    /**
     * 反审核自动解冻参数
     *
     * @return
     */
    @Override
    protected String getUnAuditAutoUnFreezeSysParamEntity() {
        return "ap_010";
    }

    /**
     * 开始处理数据
     *
     * @param freezeVO
     */
    @Override
    protected void beginHandelDataTransaction(FreezeVO freezeVO) {

    }

    /**
     * 处理异常时回滚
     *
     * @param freezeVO
     */
    @Override
    protected void rollbackHandelData(FreezeVO freezeVO) {

    }

    /**
     * Plan entries, not detail entries, are the rows whose freeze state is read here. The
     * validator's final query reads planentity.e_freezestate for the same reason.
     */
    @Override
    protected String getEntryEntity() {
        return "planentity";
    }

    /**
     * 手工解冻时校验源单是否存在在途预付，并收集需处理的计划行
     *
     * @param key
     * @param freezeVO
     * @return 校验失败时的提示信息，通过时为 null
     */
    @Override
    protected String autoFreezeValidator(String key, FreezeVO freezeVO) {
        // Selected primary keys are cast directly to Long, so the list's key type must be long.
        // Repeated keys collapse into one entry in the set.
        IListView listview = (IListView) this.getView();
        ListSelectedRowCollection listSelectedRowCollection = listview.getSelectedRows();
        Object[] billPks = listSelectedRowCollection.getPrimaryKeyValues();
        Set<Long> billIds = Arrays.stream(billPks).map(v -> (Long) v).collect(Collectors.toSet());
        if ("unfreeze".equals(key)) {
            //手工解冻校验
            Set<Long> orgIds = new HashSet<>(16);
            // billNos and coreBillNos are filled in the first pass only for rows that have a core
            // bill. The second pass examines exactly those rows, so its lookups find a value.
            Map<Long, String> billNos = new HashMap<>(16);
            Map<Long, String> coreBillNos = new HashMap<>(16);
            // The map is keyed by bill id. Its value is compared below with an id_org_asstact
            // string, and a match means the bill carries in-transit prepayment.
            Map<Long, String> finApFreezeInfo = FreezeServiceHelper.findNeedFreezeBill(billIds);
            // Selecting detailentry fields yields rows that each carry one detail entry's
            // core-bill fields, so one bill can appear several times in the loops below.
            DynamicObjectCollection bills = QueryServiceHelper.query("ap_finapbill",
                    "id,billno,org.id,asstact.id,detailentry.id,detailentry.corebillid,detailentry.e_conbillid,detailentry.corebilltype,detailentry.corebillno,detailentry.e_conbillnumber",
                    new QFilter[]{new QFilter("id", "in", billIds)});
            for (DynamicObject bill : bills) {
                Long billId = bill.getLong("id");
                Long orgId = bill.getLong("org.id");
                orgIds.add(orgId);
                Long coreBillId = bill.getLong("detailentry.corebillid");
                // A core bill id of 0 means the entry has no source order or contract, so there is
                // nothing to check for it.
                if (coreBillId == 0L){
                    continue;
                }
                coreBillNos.put(coreBillId, bill.getString("detailentry.corebillno"));
                String coreBillType = bill.getString("detailentry.corebilltype");
                Long conBillId = bill.getLong("detailentry.e_conbillid");
                // The contract number goes into the same map under the contract id. This only
                // happens for purchase-order rows with a non-zero contract, which matches the
                // conKey check in the second pass.
                if ("pm_purorderbill".equals(coreBillType) && conBillId != 0L){
                    coreBillNos.put(conBillId, bill.getString("detailentry.e_conbillnumber"));
                }
                billNos.put(billId, bill.getString("billno"));
            }
            // Settlement parameters are fetched in one call for every org gathered in the first
            // pass. This is why the bills are walked twice.
            Map<Long, Integer> settleParamMap = ArApHelper.batchGetApSettleParam(orgIds);
            for (DynamicObject bill : bills) {
                Long billId = bill.getLong("id");
                Long orgId = bill.getLong("org.id");
                Long asstactId = bill.getLong("asstact.id");
                Long coreBillId = bill.getLong("detailentry.corebillid");
                if(coreBillId == 0L){
                    continue;
                }
                String coreBillType = bill.getString("detailentry.corebilltype");
                // For example, core bill 1001 in org 100 with asstact 200 gives "1001_100_200".
                // Only an exact match in finApFreezeInfo blocks the unfreeze, so the same core
                // bill under another org or asstact does not.
                String coreKey = coreBillId + "_" + orgId + "_" + asstactId;
                int settleModel = settleParamMap.get(orgId);
                // Core bill types outside the four handled below leave the display name null.
                String coreBillName = null;
                //0-采购订单 1-采购合同 2-委外采购订单 3-简单委外订单
                if("pm_purorderbill".equals(coreBillType)){
                    coreBillName = ResManager.loadKDString("采购订单", "FinApFreezeBillList_0", "fi-ap-formplugin");
                }else if("conm_purcontract".equals(coreBillType)){
                    coreBillName = ResManager.loadKDString("采购合同", "FinApFreezeBillList_1", "fi-ap-formplugin");
                }else if("sctm_scpo".equals(coreBillType)){
                    coreBillName = ResManager.loadKDString("委外采购订单", "FinApFreezeBillList_2", "fi-ap-formplugin");
                }else if("pm_om_purorderbill".equals(coreBillType)){
                    coreBillName = ResManager.loadKDString("简单委外订单", "FinApFreezeBillList_3", "fi-ap-formplugin");
                }
                if (coreKey.equals(finApFreezeInfo.get(coreBillId))) {
                    String billNo = billNos.get(billId);
                    String coreBillNo = coreBillNos.get(coreBillId);
                    String message;
                    // A settlement parameter of 1 picks the message about whole-bill unfreeze. Any
                    // other value picks the variant that also points the user to row unfreeze for
                    // lines without in-transit prepayment.
                    if(1 == settleModel){
                        message = String.format(ResManager.loadKDString("单据编号“%1$s”：“%2$s”（编号：%3$s）存在在途预付，不允许手工整单解冻。如需解冻，请将预付款全部支付，或打开系统参数“反审核自动解冻”并反审核单据。", "FinApFreezeBillList_4", "fi-ap-formplugin"), billNo, coreBillName, coreBillNo);
                    }else{
                        message = String.format(ResManager.loadKDString("单据编号“%1$s”：“%2$s”（编号：%3$s）存在在途预付款，不允许手工整单解冻。如需解冻存在在途预付款的计划行，请将预付款全部支付，或打开系统参数“反审核自动解冻”并反审核单据。如需解冻无在途预付款的计划行，请对这些行进行“行解冻”。", "FinApFreezeBillList_5", "fi-ap-formplugin"), billNo, coreBillName, coreBillNo);
                    }
                    getView().showErrorNotification(message);
                    // The method stops at the first blocked row, so later rows are not reported.
                    // The notification is shown, and the message is also returned as the failure
                    // result.
                    return message;
                }
                //对于采购订单，还要继续判断采购合同的情况
                Long conBillId = bill.getLong("detailentry.e_conbillid");
                // This repeats the key check for the purchase contract behind a purchase order.
                // The coreBillType test keeps it from applying to other core bill types.
                String conKey = conBillId + "_" + orgId + "_" + asstactId;
                if("pm_purorderbill".equals(coreBillType) && conKey.equals(finApFreezeInfo.get(conBillId))){
                    String billNo = billNos.get(billId);
                    String conBillNo = coreBillNos.get(conBillId);
                    String message;
                    if(1 == settleModel){
                        message = String.format(ResManager.loadKDString("单据编号“%1$s”：采购合同“%2$s”存在在途预付款，不允许手工整单解冻。如需解冻，请将预付款全部支付，或打开系统参数“反审核自动解冻”并反审核单据。", "FinApFreezeBillList_6", "fi-ap-formplugin"), billNo, conBillNo);
                    }else{
                        message = String.format(ResManager.loadKDString("单据编号“%s”：采购合同“%2$s”存在在途预付，不允许手工解冻。如需解冻存在在途预付款的计划行，请将预付款全部支付，或打开系统参数“反审核自动解冻”并反审核单据。如需解冻无在途预付款的计划行，请对这些行进行“行解冻”。", "FinApFreezeBillList_7", "fi-ap-formplugin"), billNo, conBillNo);
                    }
                    getView().showErrorNotification(message);
                    return message;
                }

            }
        }

        //获取明细行
        List<Long> planEntryIds = new ArrayList<>(16);
        // This part runs for every key once the unfreeze check has passed. For key "unfreeze",
        // plan rows in state allfreeze are collected. For any other key, rows in state unfreeze
        // are collected. Rows in other states are left out.
        DynamicObjectCollection billPlanEntity = QueryServiceHelper.query("ap_finapbill", "id,planentity.id,planentity.e_freezestate", new QFilter[]{new QFilter("id", "in", billIds)});
        for (DynamicObject row : billPlanEntity) {
            if ("unfreeze".equals(key)) {
                if("allfreeze".equals(row.getString("planentity.e_freezestate"))){
                    planEntryIds.add(row.getLong("planentity.id"));
                }
            } else {
                if("unfreeze".equals(row.getString("planentity.e_freezestate"))){
                    planEntryIds.add(row.getLong("planentity.id"));
                }
            }
        }
        // The collected ids, which may be empty, travel on the FreezeVO. The null return signals
        // that validation passed.
        freezeVO.setEntryIds(planEntryIds);
        return null;
    }
}
