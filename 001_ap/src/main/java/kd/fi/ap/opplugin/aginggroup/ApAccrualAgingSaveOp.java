/*
 * Handles saving accrual aging interval records inside the save transaction. Every saved record
 * gets status "C". If a record is marked default, the existing default records of the use org,
 * taken from the operation variables, have their default flag cleared and are saved. If a record's
 * enable value is "0", the "enable" operation is run on its id. onPreparePropertys loads the three
 * fields these steps read.
 */
package kd.fi.ap.opplugin.aginggroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.validator.AgingGroupSaveOpValidator;

/**
 * 核销账龄区间保存操作
 *
 */
public class ApAccrualAgingSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // 增加保存的单据校验器
        e.addValidator(new AgingGroupSaveOpValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // Each data entity is handled in turn, including when several are saved at once.
        for (DynamicObject accrualAging : dataEntities) {
        accrualAging.set("status", "C");
        boolean isDefault  = accrualAging.getBoolean("isdefault");

        // 选择默认按钮，需要更新已有默认值
        if(isDefault){
            // The use org comes only from the operation option variables; when the caller leaves
            // it out, existing defaults are not cleared.
            Map<String, String> opMap = this.getOption().getVariables();
            String useOrg = opMap.get("useorg");
            // 取使用组织
            if(EmptyUtils.isNotEmpty(useOrg)){
                // A non-numeric useorg value makes parseLong throw a NumberFormatException.
                Long orgId = Long.parseLong(useOrg);
                List<DynamicObject> updateAgings = new ArrayList<>(8);
                QFilter filter = new QFilter("isdefault", "=", Boolean.TRUE);
                // queryBaseData returns plain rows scoped to the org, so only their ids are
                // collected here and the records are loaded again below for updating.
                DynamicObjectCollection agings = BaseDataServiceHelper.queryBaseData("ap_accrualaging",
                        orgId, filter, "id");
                List<Long> agingId = new ArrayList<>(8);
                for (DynamicObject aging : agings) {
                    agingId.add(aging.getLong("id"));
                }
                // Only isdefault is loaded, since that is the only field changed before saving.
                DynamicObject[] accrualAgings = BusinessDataServiceHelper.load("ap_accrualaging",
                        "isdefault", new QFilter[]{new QFilter("id", "in", agingId)});
                for (DynamicObject aging : accrualAgings) {
                    aging.set("isdefault", Boolean.FALSE);
                    updateAgings.add(aging);
                }
                // The cleared defaults are saved within the same transaction as the record being
                // saved.
                SaveServiceHelper.save(updateAgings.toArray(new DynamicObject[0]));
            }
        }

        // 默认启用
        String isEnable = accrualAging.getString("enable");
        //默认启用
        if("0".equals(isEnable)){
            OperateOption option = OperateOption.create();
            // ishasright is passed as a variable to the enable operation that runs below.
            option.setVariableValue("ishasright", "true");
            OperationResult enableResult = OperationServiceHelper.executeOperate("enable", "ap_accrualaging", new Long[]{accrualAging.getLong("id")}, option);
            // A failed enable result is handed to OperationHelper.assertResult; a successful one
            // needs no further handling.
            if (!enableResult.isSuccess()){
                OperationHelper.assertResult(enableResult);
            }
        }
        }
     }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> props = e.getFieldKeys();
        props.add("status");
        props.add("isdefault");
        props.add("enable");
    }
}
