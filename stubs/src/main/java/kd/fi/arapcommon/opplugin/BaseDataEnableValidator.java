// Stand-in for the shared AR/AP library (kd.fi.arapcommon): the base data a bill refers to (party, currency, settlement type, payment condition, row materials) must be enabled (enable "1").
package kd.fi.arapcommon.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataEnableValidator extends AbstractValidator {

    private static final String[] HEAD_FIELDS = {"asstact", "currency", "settlementtype", "paycond"};

    @Override
    public void validate() {
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject bill = data.getDataEntity();
            for (String field : HEAD_FIELDS) {
                if (bill.getDataEntityType().getProperties().get(field) == null) {
                    continue;
                }
                check(data, bill.get(field), null);
            }
            String entryKey = "ap_finapbill".equals(bill.getDataEntityType().getName()) ? "detailentry" : "entry";
            if (bill.getDataEntityType().getProperties().get(entryKey) == null) {
                continue;
            }
            for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
                for (String key : new String[]{"material", "e_material"}) {
                    if (row.getDataEntityType().getProperties().get(key) != null) {
                        check(data, row.get(key), row.getInt("seq"));
                    }
                }
            }
        }
    }

    private void check(ExtendedDataEntity data, Object value, Integer seq) {
        if (!(value instanceof DynamicObject)) {
            return;
        }
        DynamicObject ref = (DynamicObject) value;
        String entity = ref.getDataEntityType().getName();
        DynamicObject stored = QueryServiceHelper.queryOne(entity, "enable,name", new QFilter[]{new QFilter("id", "=", ref.getPkValue())});
        if (stored == null || stored.getString("enable") == null || "1".equals(stored.getString("enable"))) {
            return;
        }
        String name = stored.getString("name");
        String message = seq == null
                ? String.format(ResManager.loadKDString("“%s”已禁用。", "BaseDataEnableValidator_0", "fi-arapcommon"), name)
                : String.format(ResManager.loadKDString("第%1$s行：“%2$s”已禁用。", "BaseDataEnableValidator_1", "fi-arapcommon"), seq, name);
        addErrorMessage(data, message);
    }
}
