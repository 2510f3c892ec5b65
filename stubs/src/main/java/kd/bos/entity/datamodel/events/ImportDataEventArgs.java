// Stand-in for the host platform (kd.bos): one imported row was filled in.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

public class ImportDataEventArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private Map<String, Object> sourceData;
    private Map<String, Object> option;
    private boolean cancel;

    public ImportDataEventArgs(Object source, Map<String, Object> sourceData, Map<String, Object> option) {
        super(source);
        this.sourceData = sourceData == null ? new HashMap<String, Object>() : sourceData;
        this.option = option == null ? new HashMap<String, Object>() : option;
    }

    public Map<String, Object> getSourceData() {
        return sourceData;
    }

    public void setSourceData(Map<String, Object> sourceData) {
        this.sourceData = sourceData;
    }

    public Map<String, Object> getOption() {
        return option;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
