// Stand-in for the host platform (kd.bos): an error message of an operation, about one bill.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo extends OperateInfo {

    public OperateErrorInfo() {
    }

    public OperateErrorInfo(Object pkValue, String message, ErrorLevel errorLevel) {
        super(pkValue, message, errorLevel);
    }
}
