// Stand-in for the host platform (kd.bos): a chart was clicked.
package kd.bos.form.control.events;

import java.util.EventObject;

/**
 * Carries the clicked series name, item name and value, all fixed when the event is built.
 */
public class ChartClickEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String seriesName;
    private final String name;
    private final Object value;

    public ChartClickEvent(Object source, String seriesName, String name, Object value) {
        super(source);
        this.seriesName = seriesName;
        this.name = name;
        this.value = value;
    }

    public String getSeriesName() {
        return seriesName;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }
}
