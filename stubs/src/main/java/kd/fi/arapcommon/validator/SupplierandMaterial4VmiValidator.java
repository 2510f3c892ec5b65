// Stand-in for the shared AR/AP library (kd.fi.arapcommon): a material kept by the supplier (VMI) may only be bought from a supplier that keeps stock for us (both marked isvmi).
package kd.fi.arapcommon.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SupplierandMaterial4VmiValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject bill = data.getDataEntity();
            DynamicObject asstact = bill.getDynamicObject("asstact");
            boolean supplierVmi = asstact != null && "bd_supplier".equals(bill.getString("asstacttype"))
                    && QueryServiceHelper.exists("bd_supplier", new QFilter[]{new QFilter("id", "=", asstact.getPkValue()),
                        new QFilter("isvmi", "=", Boolean.TRUE)});
            for (DynamicObject row : bill.getDynamicObjectCollection("detailentry")) {
                DynamicObject material = row.getDynamicObject("material");
                if (material == null || supplierVmi) {
                    continue;
                }
                if (QueryServiceHelper.exists("bd_material", new QFilter[]{new QFilter("id", "=", material.getPkValue()),
                        new QFilter("isvmi", "=", Boolean.TRUE)})) {
                    addErrorMessage(data, String.format(ResManager.loadKDString("第%s行：VMI物料只能向VMI供应商采购。",
                            "SupplierandMaterial4VmiValidator_0", "fi-arapcommon"), row.getInt("seq")));
                }
            }
        }
    }
}
