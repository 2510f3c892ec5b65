// Stand-in for the host platform (kd.bos): the log of an import: one message per row, marked failed or not.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class ImportLogger {

    /** One message of an import, about one row (or the whole import when the row is null). */
    public static class ImportLog {

        private final Integer rowIndex;
        private final String message;
        private boolean failed = true;

        public ImportLog(String message) {
            this(null, message);
        }

        public ImportLog(Integer rowIndex, String message) {
            this.rowIndex = rowIndex;
            this.message = message;
        }

        public Integer getRowIndex() {
            return rowIndex;
        }

        public String getMessage() {
            return message;
        }

        public boolean isFailed() {
            return failed;
        }

        public void setFailed(boolean failed) {
            this.failed = failed;
        }

        @Override
        public String toString() {
            return (rowIndex == null ? "" : "row " + rowIndex + ": ") + message;
        }
    }

    private final List<ImportLog> logs = new ArrayList<>();

    /** Logs a message about a row; call fail() on the result to mark that row failed. */
    public ImportLogger log(Integer rowIndex, String message) {
        ImportLog log = new ImportLog(rowIndex, message);
        log.setFailed(false);
        logs.add(log);
        return this;
    }

    /** Marks the row of the last message failed. */
    public ImportLogger fail() {
        if (!logs.isEmpty()) {
            logs.get(logs.size() - 1).setFailed(true);
        }
        return this;
    }

    public List<ImportLog> getLogs() {
        return logs;
    }

    /** The rows marked failed. */
    public List<Integer> getFailedRows() {
        List<Integer> rows = new ArrayList<>();
        for (ImportLog log : logs) {
            if (log.isFailed() && log.getRowIndex() != null && !rows.contains(log.getRowIndex())) {
                rows.add(log.getRowIndex());
            }
        }
        return rows;
    }
}
