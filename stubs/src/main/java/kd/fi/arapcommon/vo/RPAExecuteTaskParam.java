// Stand-in for the shared AR/AP library (kd.fi.arapcommon): what a scheduled settle-scheme run works on (scheme ids, app).
package kd.fi.arapcommon.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RPAExecuteTaskParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<Object> schemeIds = new ArrayList<>();
    private String appId;

    public RPAExecuteTaskParam() {
    }

    public RPAExecuteTaskParam(List<?> schemeIds, String appId) {
        this.schemeIds = new ArrayList<>(schemeIds);
        this.appId = appId;
    }

    public List<Object> getSchemeIds() {
        return schemeIds;
    }

    public void setSchemeIds(List<Object> schemeIds) {
        this.schemeIds = schemeIds;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
