// Stand-in for the shared AR/AP library (kd.fi.arapcommon): asks a customised control point before a form operation; a message from it stops the operation and is shown.
package kd.fi.arapcommon.helper;

import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.fi.arapcommon.excecontrol.ExecCtrlHelper;

public class ArApOperateCheckHelper {

    public static void operateCheck(IFormView view, BeforeDoOperationEventArgs args, String ctrlNumber) {
        Object message = ExecCtrlHelper.execCustomizeCtrlService(ctrlNumber, null, view, args);
        if (message != null && !message.toString().isEmpty()) {
            args.setCancel(true);
            view.showTipNotification(message.toString());
        }
    }
}
