// Stand-in for the shared AR/AP library (kd.fi.arapcommon): error codes and messages of the AP web APIs.
package kd.fi.arapcommon.ct.api;

public enum ApiErrorCode {
    AP_WRITEOFF_002("AP_WRITEOFF_002", "冲销失败："),
    AP_UNWRITEOFF_003("AP_UNWRITEOFF_003", "反冲销失败："),
    AP_APINITSETTING_001("AP_APINITSETTING_001", "应付初始化设置失败：");

    private final String code;
    private final String errorMsg;

    ApiErrorCode(String code, String errorMsg) {
        this.code = code;
        this.errorMsg = errorMsg;
    }

    public String getCode() {
        return code;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
