// Stand-in for the host platform (kd.bos): what a bill form is opened with (adds the bill's primary key; the
// stand-in's own: the new bill a push built, which the form opens with).
package kd.bos.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {

    private Object pkId;
    private String billTypeId;
    private DynamicObject pushedData;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public DynamicObject getPushedData() {
        return pushedData;
    }

    public void setPushedData(DynamicObject pushedData) {
        this.pushedData = pushedData;
    }

    public String getBillTypeId() {
        return billTypeId;
    }

    public void setBillTypeId(String billTypeId) {
        this.billTypeId = billTypeId;
    }
}
