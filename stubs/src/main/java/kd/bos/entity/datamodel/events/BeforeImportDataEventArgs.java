// Stand-in for the host platform (kd.bos): one imported row is about to be filled in; a plug-in may change or cancel it.
package kd.bos.entity.datamodel.events;

import java.util.Map;

public class BeforeImportDataEventArgs extends ImportDataEventArgs {

    private static final long serialVersionUID = 1L;

    public BeforeImportDataEventArgs(Object source, Map<String, Object> sourceData, Map<String, Object> option) {
        super(source, sourceData, option);
    }
}
