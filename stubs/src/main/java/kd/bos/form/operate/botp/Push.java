// Stand-in for the host platform (kd.bos): the push (convert to a target bill) operation of a form.
package kd.bos.form.operate.botp;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;
import kd.bos.form.operate.FormOperate;

public class Push extends FormOperate {

    public Push(String operateKey, OperateOption option, IFormView view) {
        super(operateKey, option, view);
    }
}
