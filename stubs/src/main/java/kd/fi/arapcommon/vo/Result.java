// Stand-in for the shared AR/AP library (kd.fi.arapcommon): outcome of a service call given back to another app (success, failure with code, or exception).
package kd.fi.arapcommon.vo;

import java.io.Serializable;

public class Result implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean success;
    private String code;
    private String message;
    private Object data;

    public static Result success() {
        Result r = new Result();
        r.success = true;
        return r;
    }

    public static Result fail(String code, String message) {
        Result r = new Result();
        r.success = false;
        r.code = code;
        r.message = message;
        return r;
    }

    public static Result ex(Exception e) {
        return fail("500", e.getMessage());
    }

    public boolean isSuccess() {
        return success;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
