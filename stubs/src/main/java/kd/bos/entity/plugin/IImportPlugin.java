// Stand-in for the host platform (kd.bos): an import plug-in; the host calls beforeImportData for each row
// read from the file before it is turned into a bill; returning false (or adding logs) refuses the row. A plug-in that
// imports the file as one batch gets all rows at once first instead.
package kd.bos.entity.plugin;

import java.util.List;
import java.util.Map;

public interface IImportPlugin {

    default boolean beforeImportData(Map<String, Object> data, Map<String, Object> option,
            List<ImportLogger.ImportLog> importlogs) {
        return true;
    }

    /**
     * All rows of the file at once, before any is turned into a bill, for a plug-in that imports them as one batch:
     * the logs of the rows it refuses (by row index, from 0); null when it takes the rows one at a time.
     */
    default List<ImportLogger.ImportLog> beforeImportData(List<Map<String, Object>> rows, Map<String, Object> option) {
        return null;
    }
}
