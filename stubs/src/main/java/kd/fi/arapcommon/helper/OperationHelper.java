// Stand-in for the shared AR/AP library (kd.fi.arapcommon): turns a failed operation result into an exception carrying its messages.
package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;

public class OperationHelper {

    public static void assertResult(OperationResult result) {
        if (result == null || result.isSuccess()) {
            return;
        }
        List<String> messages = new ArrayList<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            messages.add(info.getMessage());
        }
        if (messages.isEmpty() && result.getMessage() != null) {
            messages.add(result.getMessage());
        }
        throw new KDBizException(String.join("\n", messages));
    }
}
