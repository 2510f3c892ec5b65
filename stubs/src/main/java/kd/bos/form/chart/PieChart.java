// Stand-in for the host platform (kd.bos): a pie chart; it keeps its series and legend settings.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

/**
 * Series, legend and tooltip settings live only in memory; refresh just counts its calls and draws
 * nothing.
 */
public class PieChart extends Control {

    private final List<PieSeries> series = new ArrayList<PieSeries>();
    private final Map<String, Object> legend = new LinkedHashMap<String, Object>();
    private boolean showTooltip;
    private int refreshCount;

    public PieSeries createPieSeries(String name) {
        PieSeries s = new PieSeries(name);
        series.add(s);
        return s;
    }

    public List<PieSeries> getSeries() {
        return series;
    }

    public void clearData() {
        series.clear();
    }

    public void setShowTooltip(boolean showTooltip) {
        this.showTooltip = showTooltip;
    }

    public boolean isShowTooltip() {
        return showTooltip;
    }

    public void setLegendPropValue(String key, Object value) {
        legend.put(key, value);
    }

    public Map<String, Object> getLegend() {
        return legend;
    }

    public void refresh() {
        refreshCount++;
    }

    public int getRefreshCount() {
        return refreshCount;
    }
}
