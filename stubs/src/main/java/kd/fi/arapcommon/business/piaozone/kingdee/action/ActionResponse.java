// Stand-in for the shared AR/AP library (kd.fi.arapcommon): reply of an invoice cloud action: error code
// ("0000" is success), description and data.
package kd.fi.arapcommon.business.piaozone.kingdee.action;

public class ActionResponse {

    public static final String SUCCESS = "0000";

    private String errcode;
    private String description;
    private Object data;

    public ActionResponse() {
    }

    public ActionResponse(String errcode, String description, Object data) {
        this.errcode = errcode;
        this.description = description;
        this.data = data;
    }

    public boolean success() {
        return SUCCESS.equals(errcode);
    }

    public String getErrcode() {
        return errcode;
    }

    public void setErrcode(String errcode) {
        this.errcode = errcode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
