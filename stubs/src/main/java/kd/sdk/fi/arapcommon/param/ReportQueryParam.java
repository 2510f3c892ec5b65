// Stand-in for the SDK (kd.sdk): an SDK caller's request for an AR/AP report.
package kd.sdk.fi.arapcommon.param;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;

public class ReportQueryParam {

    private Long configId;
    private QFilter commonFs;
    private Map<String, Object> customParam = new HashMap<>();
    private Map<String, Object> principleProcessParam = new HashMap<>();
    private Set<String> showKeyCols;
    private Set<String> showQtyCols;
    private Set<String> sumKeyCols;
    private boolean showTotalQty;

    public Long getConfigId() {
        return configId;
    }

    public void setConfigId(Long configId) {
        this.configId = configId;
    }

    public QFilter getCommonFs() {
        return commonFs;
    }

    public void setCommonFs(QFilter commonFs) {
        this.commonFs = commonFs;
    }

    public Map<String, Object> getCustomParam() {
        return customParam;
    }

    public void setCustomParam(Map<String, Object> customParam) {
        this.customParam = customParam;
    }

    public Map<String, Object> getPrincipleProcessParam() {
        return principleProcessParam;
    }

    public void setPrincipleProcessParam(Map<String, Object> principleProcessParam) {
        this.principleProcessParam = principleProcessParam;
    }

    public Set<String> getShowKeyCols() {
        return showKeyCols;
    }

    public void setShowKeyCols(Set<String> showKeyCols) {
        this.showKeyCols = showKeyCols;
    }

    public Set<String> getShowQtyCols() {
        return showQtyCols;
    }

    public void setShowQtyCols(Set<String> showQtyCols) {
        this.showQtyCols = showQtyCols;
    }

    public Set<String> getSumKeyCols() {
        return sumKeyCols;
    }

    public void setSumKeyCols(Set<String> sumKeyCols) {
        this.sumKeyCols = sumKeyCols;
    }

    public boolean isShowTotalQty() {
        return showTotalQty;
    }

    public void setShowTotalQty(boolean showTotalQty) {
        this.showTotalQty = showTotalQty;
    }

    @Override
    public String toString() {
        return "ReportQueryParam{configId=" + configId + ", customParam=" + customParam
                + ", principleProcessParam=" + principleProcessParam + ", showKeyCols=" + showKeyCols
                + ", showQtyCols=" + showQtyCols + ", sumKeyCols=" + sumKeyCols + "}";
    }
}
