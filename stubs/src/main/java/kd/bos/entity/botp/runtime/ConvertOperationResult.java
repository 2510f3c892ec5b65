// Stand-in for the host platform (kd.bos): the outcome of a push: the target bills built (and saved).
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public class ConvertOperationResult {

    private boolean success = true;
    private String message;
    private final List<DynamicObject> targetDataEntities = new ArrayList<>();
    private OperationResult saveResult;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<DynamicObject> getTargetDataEntities() {
        return targetDataEntities;
    }

    /** The result of saving the targets; null when they were not saved. */
    public OperationResult getSaveResult() {
        return saveResult;
    }

    public void setSaveResult(OperationResult saveResult) {
        this.saveResult = saveResult;
    }
}
