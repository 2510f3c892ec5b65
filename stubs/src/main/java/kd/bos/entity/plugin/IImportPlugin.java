// Stand-in for the host platform (kd.bos): an import plug-in; the host calls beforeImportData for each row
// read from the file before it is turned into a bill; returning false (or adding logs) refuses the row.
package kd.bos.entity.plugin;

import java.util.List;
import java.util.Map;

public interface IImportPlugin {

    default boolean beforeImportData(Map<String, Object> data, Map<String, Object> option,
            List<ImportLogger.ImportLog> importlogs) {
        return true;
    }
}
