/*
 * A check outcome that starts as passed, so a caller only needs to set ispass to false and add a
 * message on failure.
 */
package kd.fi.ap.vo;

/**
 * 校验结果：是否通过及不通过时的提示信息
 */
public class CheckResult {

    private boolean ispass = true;

    private String message;

    public boolean isIspass() {
        return ispass;
    }

    public void setIspass(boolean ispass) {
        this.ispass = ispass;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
