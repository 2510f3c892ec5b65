// Stand-in for the shared AR/AP library (kd.fi.arapcommon): the header fields every AR/AP bill must have (organisation, currency, trading party) are filled.
package kd.fi.arapcommon.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class MustInputValidator extends AbstractValidator {

    private static final String[][] FIELDS = {{"org", "组织"}, {"currency", "币别"}, {"asstact", "往来户"}};

    @Override
    public void validate() {
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject bill = data.getDataEntity();
            for (String[] field : FIELDS) {
                if (bill.getDataEntityType().getProperties().get(field[0]) != null && bill.get(field[0]) == null) {
                    addErrorMessage(data, String.format(ResManager.loadKDString("“%s”不能为空。", "MustInputValidator_0", "fi-arapcommon"), field[1]));
                }
            }
        }
    }
}
