// Stand-in for the shared AR/AP library (kd.fi.arapcommon): outcome of a data check of one bill (passed, or failed with a message).
package kd.fi.arapcommon.check.base;

public class DataCheckResult {

    private boolean success;
    private String errorMessage;

    public DataCheckResult() {
        this.success = true;
    }

    public DataCheckResult(String errorMessage) {
        this.success = false;
        this.errorMessage = errorMessage;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
