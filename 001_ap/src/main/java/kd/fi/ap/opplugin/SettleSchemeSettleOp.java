/*
 * Settles settlement schemes once the operation's transaction has ended. It registers an execute
 * validator and asks for the scheme fields used here, including the org entries. It then hands the
 * entities to a pool thread. There, each enabled scheme has its org rows outside the user's
 * authorized orgs removed, and the scheme is settled through the AP service only if rows remain.
 */
package kd.fi.ap.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.fi.ap.mservice.ApSchemeSettleService;
import kd.fi.arapcommon.helper.OrgHelper;
import kd.fi.arapcommon.service.ISchemeSettleService;
import kd.fi.arapcommon.validator.SettleSchemeExecuteValidator;

/**
 * 结算方案-结算
 */
public class SettleSchemeSettleOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new SettleSchemeExecuteValidator(false));
    }



    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // The array is captured here and read later by the lambda, which runs after this method
        // has returned.
        DynamicObject[] entities = e.getDataEntities();
        //放在事务外执行,需要考虑重复调用问题
        ThreadService.execute(() -> {
        //查询财务组织权限
        List<Long> orgIds = OrgHelper.getAuthorizedBankOrgIds("ap", "ap_settlescheme", "/SJ=C433GRR6");
        ApSchemeSettleService service = new ApSchemeSettleService();
        for (DynamicObject obj : entities) {
            // Only the string "1" counts as enabled; any other value, including null, skips the
            // scheme.
            if ("1".equals(obj.getString("enable"))) {
                //仅对有权限的组织生成结算单
                DynamicObjectCollection entrys = obj.getDynamicObjectCollection("orgentry");
                // Walks backwards so that removing index i leaves the unvisited lower indexes
                // unchanged; with 3 rows, removing index 2 still leaves indexes 1 and 0 valid.
                for (int i = entrys.size() - 1; i >= 0; i--){
                    DynamicObject entry = entrys.get(i);
                    long orgId = entry.getLong("org.id");
                    if (!orgIds.contains(orgId)){
                        // This trims the collection held on obj, so schemeSettle sees only the
                        // authorized orgs.
                        entrys.remove(i);
                    }
                }
                // A scheme with no org rows, or with all of them removed, is not settled.
                if (entrys.size() > 0){
                    //设置了财务组织才执行
                    ((ISchemeSettleService) service).schemeSettle(obj);
                }

            }
        }
        },TaskType.FI_SCHEMESETTLE_POOL_TASK);
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("creator");
        e.getFieldKeys().add("executer");
        e.getFieldKeys().add("enable");
        // No ruleentry field is read in this class; they are loaded together with the scheme for
        // the settle call.
        e.getFieldKeys().add("ruleentry.timeorder");
        e.getFieldKeys().add("ruleentry.settlerelation");
        e.getFieldKeys().add("ruleentry.description");
        e.getFieldKeys().add("ruleentry.matchfieldinfo");
        e.getFieldKeys().add("ruleentry.asstbill");
        e.getFieldKeys().add("ruleentry.mainfilter_tag");
        e.getFieldKeys().add("ruleentry.asstfilter_tag");
        e.getFieldKeys().add("ruleentry.maindatesrc");
        e.getFieldKeys().add("ruleentry.asstdatesrc");
        e.getFieldKeys().add("orgentry.org");
    }
}
