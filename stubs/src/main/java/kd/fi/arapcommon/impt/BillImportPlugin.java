// Stand-in for the shared AR/AP library (kd.fi.arapcommon): base of the AR/AP import plug-ins. For each row the host hands over, it runs the subclass's bizCheck and then its save hook on that row; a message or a dropped row refuses the row, otherwise the host builds and saves the bill.
// A plug-in that asks for one batch (isForceBatch) takes all rows at once: bizCheck on each, then one save hook on all
// that pass, whose refusal refuses them all.
package kd.fi.arapcommon.impt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public abstract class BillImportPlugin implements IImportPlugin {

    /** The import run: its options as the host gives them (importtype, KeyFields, ...). */
    public static class ImportContext {

        private Map<String, Object> option = new HashMap<>();

        public Map<String, Object> getOption() {
            return option;
        }
    }

    protected ImportContext ctx = new ImportContext();
    private final boolean forceBatch;
    private int rowIndex;

    public BillImportPlugin() {
        this(false);
    }

    public BillImportPlugin(boolean forceBatch) {
        this.forceBatch = forceBatch;
    }

    @Override
    public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        ctx.option = option == null ? new HashMap<>() : option;
        importlogs.addAll(importRows(Collections.singletonList(data), rowIndex++));
        return importlogs.isEmpty();
    }

    /** When the import asks for one batch (isForceBatch), the host hands it all rows at once. */
    @Override
    public List<ImportLogger.ImportLog> beforeImportData(List<Map<String, Object>> data, Map<String, Object> option) {
        if (!isForceBatch()) {
            return null;
        }
        ctx.option = option == null ? new HashMap<>() : option;
        return importRows(data, 0);
    }

    /**
     * bizCheck on each row, then the save hook on the rows that pass, all at once; the logs of the rows refused (by
     * index, from firstIndex). A row the hook drops or logs is refused; a refusal of the hook refuses all its rows.
     */
    private List<ImportLogger.ImportLog> importRows(List<Map<String, Object>> data, int firstIndex) {
        List<ImportLogger.ImportLog> importlogs = new ArrayList<>();
        List<ImportBillData> rows = new ArrayList<>();
        for (int i = 0; i < data.size(); i++) {
            int index = firstIndex + i;
            JSONObject row = data.get(i) instanceof JSONObject ? (JSONObject) data.get(i) : new JSONObject(data.get(i));
            // references and entries reach the plug-ins as JSON objects and arrays, as the host's import gives them
            for (Map.Entry<String, Object> e : row.entrySet()) {
                if (!(e.getValue() instanceof com.alibaba.fastjson.JSON) && (e.getValue() instanceof Map || e.getValue() instanceof List)) {
                    e.setValue(com.alibaba.fastjson.JSON.toJSON(e.getValue()));
                }
            }
            try {
                String message = bizCheck(row);
                if (message != null && !message.isEmpty()) {
                    importlogs.add(new ImportLogger.ImportLog(index, message));
                } else {
                    rows.add(new ImportBillData(row, "", index, index));
                }
            } catch (KDBizException e) {
                importlogs.add(new ImportLogger.ImportLog(index, e.getMessage()));
            }
        }
        if (rows.isEmpty()) {
            return importlogs;
        }
        List<ImportBillData> kept = new ArrayList<>(rows);
        String refusal;
        try {
            ImportLogger logger = new ImportLogger();
            ApiResult result = save(kept, logger);
            for (ImportLogger.ImportLog log : logger.getLogs()) {
                importlogs.add(new ImportLogger.ImportLog(log.getRowIndex() == null ? firstIndex : log.getRowIndex(), log.getMessage()));
            }
            refusal = result != null && !result.isSuccess() ? result.getMessage() : null;
        } catch (KDBizException e) {
            kept.clear();
            refusal = e.getMessage();
        }
        for (ImportBillData billData : rows) {
            boolean logged = importlogs.stream().anyMatch(log -> log.getRowIndex() == billData.getStartIndex());
            if (!logged && (!kept.contains(billData) || refusal != null)) {
                importlogs.add(new ImportLogger.ImportLog(billData.getStartIndex(), refusal == null ? "" : refusal));
            }
        }
        return importlogs;
    }

    /** Checks one row; a message refuses it. */
    protected String bizCheck(JSONObject data) {
        return null;
    }

    /** Hook before the rows are saved; the rows left in the list go on to the host's save. */
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        return ApiResult.success(rowdatas.size());
    }

    /** Whether the import must run as one batch. */
    protected boolean isForceBatch() {
        return forceBatch;
    }

    public String getEntityName() {
        Object entity = ctx.getOption().get("entity");
        return entity == null ? null : entity.toString();
    }

    /** The two fine-tuning switches of a bill may not both be on. */
    protected void checkIsFx(boolean isfx, boolean isfxpricetaxtotal) {
        if (isfx && isfxpricetaxtotal) {
            throw new KDBizException(ResManager.loadKDString("“微调金额”与“微调应付金额”开关不可同时打开，请修改后重新导入。",
                    "BillImportPlugin_0", "fi-arapcommon"));
        }
    }

    /** A required row value (row counted from 1). */
    protected void checkEntryNull(Object value, String title, int row) {
        if (value == null || value.toString().trim().isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("第%1$s行分录：请补充%2$s。", "BillImportPlugin_1", "fi-arapcommon"), row, title));
        }
    }

    /**
     * The operator (bd_operator by number) must exist, and when a group is given too, the
     * operator must belong to it (bd_operator.operatorgrp). Returns the message, or null.
     */
    protected String checkOperatorAndgroup(JSONObject data, String operatorField, String groupField) {
        String operator = number(data.get(operatorField));
        if (operator == null) {
            return null;
        }
        DynamicObject row = QueryServiceHelper.queryOne("bd_operator", "id,operatorgrp.number",
                new QFilter[]{new QFilter("number", "=", operator)});
        if (row == null) {
            return String.format(ResManager.loadKDString("业务员“%s”不存在。", "BillImportPlugin_2", "fi-arapcommon"), operator);
        }
        String group = number(data.get(groupField));
        if (group != null && row.getString("operatorgrp.number") != null && !group.equals(row.getString("operatorgrp.number"))) {
            return String.format(ResManager.loadKDString("业务员“%1$s”不属于“%2$s”。", "BillImportPlugin_3", "fi-arapcommon"), operator, group);
        }
        return null;
    }

    @SuppressWarnings("rawtypes")
    private static String number(Object value) {
        if (value instanceof Map) {
            Object n = ((Map) value).get("number");
            return n == null ? null : n.toString();
        }
        return value == null || value.toString().isEmpty() ? null : value.toString();
    }
}
