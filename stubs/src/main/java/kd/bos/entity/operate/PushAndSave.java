// Stand-in for the host platform (kd.bos): the push-and-save operation of a form (push, then save the targets).
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;
import kd.bos.form.operate.FormOperate;

public class PushAndSave extends FormOperate {

    public PushAndSave(String operateKey, OperateOption option, IFormView view) {
        super(operateKey, option, view);
    }
}
