/*
 * Supplies the accounts-payable field, toolbar and parameter keys that the inherited freeze
 * template works with, and adds this bill's own checks before a freeze or unfreeze.
 * onAddValidators vets the selected plan rows and returns the text for the first row that fails.
 * autoFreezeValidator blocks an unfreeze when an upstream order, or a purchase contract linked to
 * a purchase order, matches the whole-bill freeze info returned by FreezeServiceHelper. When
 * nothing blocks, it passes plan entry ids on through FreezeVO.setEntryIds. A blocking check shows
 * an error notification and returns the same text; a pass returns null.
 */
package kd.fi.ap.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.EntryGrid;
import kd.fi.arapcommon.enums.FreezeStateEnum;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.service.freeze.FreezeServiceHelper;
import kd.fi.arapcommon.service.freeze.template.AbstractBillFreezeEdit;
import kd.fi.arapcommon.service.freeze.vo.FreezeVO;
import kd.fi.arapcommon.util.EmptyUtils;

public class FinApFreezeBillEdit extends AbstractBillFreezeEdit{
    /**
     * The getters below only hand fixed keys to the template; renaming a field on the form means
     * changing the matching string here.
     */
    @Override
    protected String getOrgEntity() {
        return "org";
    }

    @Override
    protected String getFreezeStateEntity() {
        return "freezestate";
    }

    @Override
    protected String getEntryFreezeStateEntity() {
        return "e_freezestate";
    }

    @Override
    protected String getBarFreezeEntity() {
        return "bar_freeze";
    }

    @Override
    protected String getBarUnFreezeEntity() {
        return "bar_unfreeze";
    }

    @Override
    protected String getBarSearchLogEntity() {
        return "bar_searchlog";
    }

    /**
     * The three system parameter keys are passed as given and resolved by the template, not here.
     */
    @Override
    protected String getFreezeWhySysParamEntity() {
        return "ap_011";
    }

    @Override
    protected String getUnFreezeWhySysParamEntity() {
        return "ap_012";
    }

    @Override
    protected String getUnAuditAutoUnFreezeSysParamEntity() {
        return "ap_010";
    }

    @Override
    protected String getEntryToolEntity() {
        return "advcontoolbarap1";
    }

    @Override
    protected String getEntryEntity() {
        return "planentity";
    }

    /**
     * Left empty, so no extra data is written around the freeze and nothing needs undoing in
     * rollbackHandelData.
     */
    @Override
    protected void beginHandelDataTransaction(FreezeVO freezeVO) {

    }

    @Override
    protected void rollbackHandelData(FreezeVO freezeVO) {

    }

    @Override
    protected String onAddValidators(String opKey) {
        String msg = "";
        // Rows come from the grid bound to planentity; with no selection the loop never runs and
        // the empty string is returned.
        EntryGrid entryGrid = this.getControl(this.getEntryEntity());
        int[] selectRows = entryGrid.getSelectRows();
        for (int i = 0; i < selectRows.length; i++) {
            DynamicObject row = getModel().getEntryRowEntity(this.getEntryEntity(), selectRows[i]);
            // Both state checks read the plan row's e_freezestate value and compare it with the
            // enum values, not with literals.
            if ("m_freeze".equals(opKey) && FreezeStateEnum.ALLFREEZE.getValue().equals(row.getString(this.getEntryFreezeStateEntity()))) {
                msg = String.format(ResManager.loadKDString("分录第%s行，未冻结的数据才可以冻结。", "AbstractBillFreezeEdit_0", "fi-ap-formplugin"), selectRows[i] + 1);
            }
            if ("m_unfreeze".equals(opKey) && FreezeStateEnum.UNFREEZE.getValue().equals(row.getString(this.getEntryFreezeStateEntity()))) {
                msg = String.format(ResManager.loadKDString("分录第%s行：已冻结的数据才可以解冻。", "AbstractBillFreezeEdit_1", "fi-ap-formplugin"), selectRows[i] + 1);
            }
            // Unlocked amount is tax-inclusive plan amount minus locked amount, e.g. 100 - 100 =
            // 0, which rejects a freeze of that row, while 100 - 40 = 60 passes.
            BigDecimal freezeAmt = row.getBigDecimal("planpricetax").subtract(row.getBigDecimal("planlockedamt"));
            // When a row fails both the state check and this amount check, this message overwrites
            // the earlier one, so the amount message is the one returned.
            if ("m_freeze".equals(opKey) && freezeAmt.compareTo(BigDecimal.ZERO) == 0) {
                msg = String.format(ResManager.loadKDString("分录第%s行，“未锁定金额”不为0的数据才允许行冻结。", "AbstractBillFreezeEdit_2", "fi-ap-formplugin"), selectRows[i] + 1);
            }
            // Stops at the first row that produced a message, so later selected rows are not
            // checked; the row number shown is the grid index plus one, e.g. index 0 shows as row
            // 1.
            if (!EmptyUtils.isEmpty(msg)) {
                break;
            }
        }
        return msg;
    }

    @Override
    protected String autoFreezeValidator(String key, FreezeVO freezeVO) {
        // 校验单据是否需要整单冻结
        Long id = (Long) getModel().getValue("id");
        // The service takes a set, so the current bill id is wrapped in one; the returned map is
        // then looked up by upstream bill id and its value compared with a composite key.
        Set<Long> ids = new HashSet<>(2);
        ids.add(id);
        Map<Long, String> finApFreezeInfo = FreezeServiceHelper.findNeedFreezeBill(ids);
        // The org and asstact ids are read directly, so both fields must be filled before this
        // runs.
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        Long orgId = org.getLong("id");
        DynamicObject asstact = (DynamicObject) this.getModel().getValue("asstact");
        Long asstactId = asstact.getLong("id");
        String billNo = (String)this.getModel().getValue("billno");
        // Display names for the four known upstream bill types; any other type formats as "null"
        // in the message.
        Map<String, String> coreBillNameMap = new HashMap<>(16);
        coreBillNameMap.put("pm_purorderbill",
                ResManager.loadKDString("采购订单", "FinApFreezeBillEdit_0", "fi-ap-formplugin"));
        coreBillNameMap.put("conm_purcontract",
                ResManager.loadKDString("采购合同", "FinApFreezeBillEdit_1", "fi-ap-formplugin"));
        coreBillNameMap.put("sctm_scpo",
                ResManager.loadKDString("委外采购订单", "FinApFreezeBillEdit_2", "fi-ap-formplugin"));
        coreBillNameMap.put("pm_om_purorderbill",
                ResManager.loadKDString("简单委外订单", "FinApFreezeBillEdit_3", "fi-ap-formplugin"));
        // Any key other than "unfreeze" takes the second branch, which checks only the selected
        // plan rows.
        if ("unfreeze".equals(key)) {
            // A value of 1 picks the shorter message; any other value picks the longer one that
            // also suggests row unfreeze.
            int param = ArApHelper.getApSettleParam(orgId);
            DynamicObjectCollection entry = this.getModel().getEntryEntity("detailentry");
            for (DynamicObject row : entry) {
                String coreBillType = row.getString("corebilltype");
                Long coreBillId = row.getLong("corebillid");
                // Detail rows with no upstream bill cannot match the freeze info and are skipped.
                if (coreBillId == 0) {
                    continue;
                }
                String coreBillNo = row.getString("corebillno");
                // 上游单据拼上组织，核算维度id
                String coreKey = coreBillId + "_" + orgId + "_" + asstactId;
                // 判断上游单据是否需要整单冻结
                String coreMatchKey = finApFreezeInfo.get(coreBillId);
                // For upstream id 1001, org 5 and asstact 7 the key is "1001_5_7"; a missing map
                // entry gives null, which never equals the key, so the row passes.
                if (coreKey.equals(coreMatchKey)) {
                    // 在途预付整单解冻管控
                    String message;
                    if (1 == param) {
                        message = String.format(ResManager.loadKDString("单据编号“%1$s”：“%2$s”（编号：%3$s）存在在途预付，不允许手工整单解冻。如需解冻，请将预付款全部支付，"
                                + "或打开系统参数“反审核自动解冻”并反审核单据。", "FinApFreezeBillEdit_4", "fi-ap-formplugin"),
                                billNo, coreBillNameMap.get(coreBillType), coreBillNo);
                    } else {
                        message = String.format(ResManager.loadKDString("单据编号“%1$s”：“%2$s”（编号：%3$s）存在在途预付，不允许手工整单解冻。如需解冻存在在途预付款的计划行，"
                                + "请将预付款全部支付，或打开系统参数“反审核自动解冻”并反审核单据。如需解冻无在途预付款的计划行，请对这些行进行“行解冻”。", "FinApFreezeBillEdit_5", "fi-ap-formplugin"),
                                billNo, coreBillNameMap.get(coreBillType), coreBillNo);
                    }
                    // The first blocking detail row ends the method here, so later rows are not
                    // checked and freezeVO gets no entry ids.
                    this.getView().showErrorNotification(message);
                    return message;
                } else {
                    // The linked contract is checked only when the upstream bill itself did not
                    // match, and only for purchase orders with a non-zero contract id.
                    Long conBillId = row.getLong("e_conbillid");
                    // 上游是采购订单关联采购合同
                    if ("pm_purorderbill".equals(coreBillType) && conBillId != 0) {
                        // 合同单拼上组织，核算维度id
                        String conKey = conBillId + "_" + orgId + "_" + asstactId;
                        String conMatchKey = finApFreezeInfo.get(conBillId);
                        // 判断合同单是否需要整单冻结
                        if (conKey.equals(conMatchKey)) {
                            String conBillNo = row.getString("e_conbillnumber");
                            String message;
                            if (1 == param) {
                                message = String.format(ResManager.loadKDString("单据编号“%1$s”：采购合同“%2$s”存在在途预付，不允许手工整单解冻。如需解冻，请将预付款全部支付，或打"
                                        + "开系统参数“反审核自动解冻”并反审核单据。", "FinApFreezeBillEdit_6", "fi-ap-formplugin"),
                                        billNo, conBillNo);
                            } else {
                                message = String.format(ResManager.loadKDString("单据编号“%s”：采购合同“%2$s”存在在途预付款，不允许手工整单解冻。如需解冻存在在途预付款的计划行，"
                                        + "请将预付款全部支付，或打开系统参数“反审核自动解冻”并反审核单据。如需解冻无在途预付款的计划行，请对这些行进行“行解冻”。", "FinApFreezeBillEdit_7", "fi-ap-formplugin"),
                                        billNo, conBillNo);
                            }
                            this.getView().showErrorNotification(message);
                            return message;
                        }
                    }
                }
            }
            // 整单解冻,给解冻单赋值已冻结的分录id
            List<Long> entryIds = new ArrayList<>(16);
            // The whole-bill unfreeze takes every plan row marked "allfreeze", whatever is
            // selected in the grid.
            DynamicObjectCollection planEntitys = this.getModel().getEntryEntity("planentity");
            for (DynamicObject row : planEntitys) {
                String freezeStatus = row.getString("e_freezestate");
                if ("allfreeze".equals(freezeStatus)) {
                    Long entryId = row.getLong("id");
                    entryIds.add(entryId);
                }
            }
            freezeVO.setEntryIds(entryIds);
        } else {
            // The upstream id comes from plancorebillid on each selected plan row and is then
            // matched against corebillid on the detail rows.
            EntryGrid entryGrid = this.getControl(this.getEntryEntity());
            int[] selectRows = entryGrid.getSelectRows();
            List<Long> entryIds = new ArrayList<>(16);
            List<Long> coreBillIds = new ArrayList<>(16);
            for (int selectRow : selectRows) {
                DynamicObject row = getModel().getEntryRowEntity(this.getEntryEntity(), selectRow);
                Long entryId = row.getLong("id");
                Long coreBillId = row.getLong("plancorebillid");
                // Every selected plan row is unfrozen; only those with an upstream bill are checked.
                entryIds.add(entryId);
                if (coreBillId != 0) {
                    coreBillIds.add(coreBillId);
                }
            }
            // With no upstream bill in the selection, this returns null without setting entry ids
            // on freezeVO: the template keeps the rows it chose, which are the same rows.
            if (coreBillIds.size() == 0) {
                return null;
            }
            DynamicObjectCollection entry = this.getModel().getEntryEntity("detailentry");
            for (DynamicObject row : entry) {
                String coreBillType = row.getString("corebilltype");
                Long coreBillId = row.getLong("corebillid");
                // Only detail rows whose upstream bill is among the selected plan rows are
                // checked; rows from unselected plans cannot block a row unfreeze.
                if (coreBillId != 0 && coreBillIds.contains(coreBillId)) {
                    // 上游单据拼上组织，核算维度id
                    String coreKey = coreBillId + "_" + orgId + "_" + asstactId;
                    // 判断上游单据是否需要整单冻结
                    String coreMatchKey = finApFreezeInfo.get(coreBillId);
                    if (coreKey.equals(coreMatchKey)) {
                        String coreBillNo = row.getString("corebillno");
                        String message = String.format(ResManager.loadKDString("单据编号“%1$s”：“%2$s”（编号：%3$s）存在在途预付款，不允许手工解冻。"
                                + "如需解冻存在在途预付款的计划行，请将预付款全部支付，或打开系统参数“反审核自动解冻”并反审核单据。如需"
                                + "解冻无在途预付款的计划行，请对这些行进行“行解冻”。", "FinApFreezeBillEdit_8"
                                , "fi-ap-formplugin"), billNo, coreBillNameMap.get(coreBillType), coreBillNo);
                        this.getView().showErrorNotification(message);
                        return message;
                    } else {
                        Long conBillId = row.getLong("e_conbillid");
                        // Same contract fallback as the whole-bill branch, but with one message
                        // whatever the settle parameter is.
                        if ("pm_purorderbill".equals(coreBillType) && conBillId != 0) {
                            // 合同单拼上组织，核算维度id
                            String conKey = conBillId + "_" + orgId + "_" + asstactId;
                            String conMatchKey = finApFreezeInfo.get(conBillId);
                            // 判断合同单是否需要整单冻结
                            if (conKey.equals(conMatchKey)) {
                                String conBillNo = row.getString("e_conbillnumber");
                                String message = String.format(ResManager.loadKDString("单据编号“%1$s”：采购合同（编号：%2$s）存在在途预付款，不允许手工解冻。"
                                        + "如需解冻存在在途预付款的计划行，请将预付款全部支付，或打开系统参数“反审核自动解冻”并反审核单据。"
                                        + "如需解冻无在途预付款的计划行，请对这些行执行“行解冻”。", "FinApFreezeBillEdit_9"
                                        , "fi-ap-formplugin"), billNo, conBillNo);
                                this.getView().showErrorNotification(message);
                                return message;
                            }
                        }
                    }
                }
            }
            // Reached only when no detail row blocked, so the selected plan rows, including those
            // without an upstream bill, become the entry ids.
            freezeVO.setEntryIds(entryIds);
        }
        return null;
    }

    /**
     * 收集未冻结的计划行分录id并赋值给freezeVO
     */
    public void setEntryIds(FreezeVO freezeVO) {
        List<Long> entryIds = new ArrayList<>(16);
        DynamicObjectCollection planEntitys = this.getModel().getEntryEntity("planentity");
        for (DynamicObject row : planEntitys) {
            String freezeStatus = row.getString("e_freezestate");
            // Only rows whose state is the literal "unfreeze" are taken; rows marked "allfreeze"
            // or any other value are left out, the opposite of the set built for a whole-bill
            // unfreeze.
            if ("unfreeze".equals(freezeStatus)) {
                Long entryId = row.getLong("id");
                entryIds.add(entryId);
            }
        }
        freezeVO.setEntryIds(entryIds);
    }
}
