// Stand-in for the host platform (kd.bos): the outcome of an upgrade step: success, log, error log.
package kd.bos.service.upgrade;

import java.util.Map;

public class UpgradeResult {

    private boolean success;
    private String log;
    private String el;

    public UpgradeResult() {
    }

    /** From a map holding "success", "log" and "el". */
    public UpgradeResult(Map<String, Object> result) {
        Object success = result.get("success");
        this.success = success instanceof Boolean ? (Boolean) success : Boolean.parseBoolean(String.valueOf(success));
        this.log = result.get("log") == null ? null : String.valueOf(result.get("log"));
        this.el = result.get("el") == null ? null : String.valueOf(result.get("el"));
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getLog() {
        return log;
    }

    public void setLog(String log) {
        this.log = log;
    }

    public String getEl() {
        return el;
    }

    public void setEl(String el) {
        this.el = el;
    }

    @Override
    public String toString() {
        return "UpgradeResult{success=" + success + ", log=" + log + ", el=" + el + "}";
    }
}
