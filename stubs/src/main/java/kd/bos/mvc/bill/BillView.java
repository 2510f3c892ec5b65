// Stand-in for the host platform (kd.bos): the view of a bill form.
package kd.bos.mvc.bill;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;

public class BillView extends FormView {

    public BillView(FormShowParameter parameter, BillModel model) {
        super(parameter == null ? new BillShowParameter() : parameter, model);
    }
}
