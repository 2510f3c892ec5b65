// Stand-in for the host platform (kd.bos): the messages all validators of an operation left.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidateResultCollection {

    private final List<ValidateResult> validateErrors = new ArrayList<>();

    public void addValidateError(ValidateResult result) {
        validateErrors.add(result);
    }

    public List<ValidateResult> getValidateErrors() {
        return validateErrors;
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        List<OperateErrorInfo> all = new ArrayList<>();
        for (ValidateResult result : validateErrors) {
            all.addAll(result.getAllErrorInfo());
        }
        return all;
    }

    public int errorSize() {
        return getAllErrorInfo().size();
    }

    public boolean isSuccess() {
        for (ValidateResult result : validateErrors) {
            if (!result.isSuccess()) {
                return false;
            }
        }
        return true;
    }
}
