// Stand-in for the host platform (kd.bos): the messages one validator left.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidateResult {

    private final List<OperateErrorInfo> allErrorInfo = new ArrayList<>();

    public void addErrorInfo(OperateErrorInfo errorInfo) {
        allErrorInfo.add(errorInfo);
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    /** True when no message of level FatalError or Error was left. */
    public boolean isSuccess() {
        for (OperateErrorInfo info : allErrorInfo) {
            if (info.getErrorLevel() == ErrorLevel.FatalError || info.getErrorLevel() == ErrorLevel.Error) {
                return false;
            }
        }
        return true;
    }
}
