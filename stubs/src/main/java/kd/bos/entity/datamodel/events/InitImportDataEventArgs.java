// Stand-in for the host platform (kd.bos): the import is about to start: the row's source data and the import options; a plug-in may cancel it.
package kd.bos.entity.datamodel.events;

import java.util.Map;

public class InitImportDataEventArgs extends ImportDataEventArgs {

    private static final long serialVersionUID = 1L;

    public InitImportDataEventArgs(Object source, Map<String, Object> sourceData, Map<String, Object> option) {
        super(source, sourceData, option);
    }
}
