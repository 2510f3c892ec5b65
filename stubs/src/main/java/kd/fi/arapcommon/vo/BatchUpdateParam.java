// Stand-in for the shared AR/AP library (kd.fi.arapcommon): what a batch data upgrade works on (entity and its handler class).
package kd.fi.arapcommon.vo;

public class BatchUpdateParam {

    private String bizObj;
    private String plugin;

    public String getBizObj() {
        return bizObj;
    }

    public void setBizObj(String bizObj) {
        this.bizObj = bizObj;
    }

    public String getPlugin() {
        return plugin;
    }

    public void setPlugin(String plugin) {
        this.plugin = plugin;
    }
}
