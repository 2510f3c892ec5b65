// Stand-in for the host platform (kd.bos): a series of a pie chart (name, slices, radius, look).
package kd.bos.form.chart;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds the name, slices, radii and extra properties in memory; setData keeps the caller's array
 * itself, not a copy.
 */
public class PieSeries {

    private final String name;
    private ItemValue[] data = new ItemValue[0];
    private String innerRadius;
    private String outerRadius;
    private final Map<String, Object> props = new LinkedHashMap<String, Object>();

    public PieSeries(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public ItemValue[] getData() {
        return data;
    }

    public void setData(ItemValue[] data) {
        this.data = data;
    }

    public void setRadius(String innerRadius, String outerRadius) {
        this.innerRadius = innerRadius;
        this.outerRadius = outerRadius;
    }

    public String getInnerRadius() {
        return innerRadius;
    }

    public String getOuterRadius() {
        return outerRadius;
    }

    public void setPropValue(String key, Object value) {
        props.put(key, value);
    }

    public Map<String, Object> getProps() {
        return props;
    }
}
