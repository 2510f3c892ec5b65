// Stand-in for the shared AR/AP library (kd.fi.arapcommon): a settle scheme can run only when it is enabled and a rule of it names a settlement relation.
package kd.fi.arapcommon.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class SettleSchemeExecuteValidator extends AbstractValidator {

    private final boolean isAr;

    public SettleSchemeExecuteValidator(boolean isAr) {
        this.isAr = isAr;
    }


    @Override
    public void validate() {
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject scheme = data.getDataEntity();
            String enable = scheme.getString("enable");
            if (enable != null && !"1".equals(enable)) {
                addErrorMessage(data, ResManager.loadKDString("结算方案已禁用，不能执行。", "SettleSchemeExecuteValidator_0", "fi-arapcommon"));
                continue;
            }
            // the relations are named by the scheme's rules (ruleentry)
            boolean hasRelation = false;
            for (DynamicObject rule : scheme.getDynamicObjectCollection("ruleentry")) {
                String relation = rule.getString("settlerelation");
                hasRelation |= relation != null && !relation.isEmpty();
            }
            if (!hasRelation) {
                addErrorMessage(data, ResManager.loadKDString("结算方案未设置结算关系。", "SettleSchemeExecuteValidator_1", "fi-arapcommon"));
            }
        }
    }
}
