// Stand-in for the report platform (kd.bplat): what a report query asks for: the report configuration, the
// common filter, the custom parameters and the key and quantity columns to show and to sum by.
package kd.bplat.scmc.report.common;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class QueryParam {

    private DynamicObject conf;
    private QFilter commonFs;
    private Map<String, Object> customParam = new HashMap<>();
    private Set<String> showKeyCols = new LinkedHashSet<>();
    private Set<String> showQtyCols = new LinkedHashSet<>();
    private Set<String> sumKeyCols = new LinkedHashSet<>();
    private boolean showTotalQty;

    public DynamicObject getConf() {
        return conf;
    }

    public void setConf(DynamicObject conf) {
        this.conf = conf;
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
}
