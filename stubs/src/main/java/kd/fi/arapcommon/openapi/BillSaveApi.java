// Stand-in for the shared AR/AP library (kd.fi.arapcommon): base of the web APIs that save bills from rows ("datas"): each row passes the subclass's bizCheck, then the rows go through the host's import into bills of the API's entity (body "formid", else getEntityName()).
package kd.fi.arapcommon.openapi;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.servicehelper.ImportServiceHelper;

public abstract class BillSaveApi implements IBillWebApiPlugin {

    private final boolean needAudit;

    public BillSaveApi() {
        this(false);
    }

    /** needAudit: the saved bills are also submitted and audited. */
    public BillSaveApi(boolean needAudit) {
        this.needAudit = needAudit;
    }

    /** The entity the rows become; by default the body's "formid". */
    protected String getEntityName() {
        return null;
    }

    /** Checks one row; a message refuses the whole request. */
    protected String bizCheck(LinkedHashMap<String, Object> data) {
        return null;
    }

    @SuppressWarnings("unchecked")
    public ApiResult doCustomService(Map<String, Object> params) {
        String entity = params.get("formid") != null ? params.get("formid").toString() : getEntityName();
        if (entity == null) {
            return ApiResult.fail("formid is missing");
        }
        List<Map<String, Object>> datas = (List<Map<String, Object>>) params.get("datas");
        if (datas == null || datas.isEmpty()) {
            return ApiResult.fail("datas is empty");
        }
        List<String> errors = new ArrayList<>();
        List<Map<String, Object>> rows = new ArrayList<>();
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        for (int i = 0; i < datas.size(); i++) {
            LinkedHashMap<String, Object> row = new LinkedHashMap<>(datas.get(i));
            String message = bizCheck(row);
            if (message != null && !message.isEmpty()) {
                errors.add((i + 1) + ": " + message);
                continue;
            }
            rows.add(asImportRow(row, type));
        }
        if (!errors.isEmpty()) {
            return ApiResult.fail(String.join("\n", errors));
        }
        OperationResult result = ImportServiceHelper.importData(entity, null, rows);
        if (!result.isSuccess()) {
            List<String> messages = new ArrayList<>();
            for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                messages.add(info.getMessage());
            }
            return ApiResult.fail(messages.isEmpty() ? String.valueOf(result.getMessage()) : String.join("\n", messages));
        }
        if (needAudit && !result.getSuccessPkIds().isEmpty()) {
            Object[] ids = result.getSuccessPkIds().toArray();
            kd.fi.arapcommon.helper.OperationHelper.assertResult(kd.bos.servicehelper.operation.OperationServiceHelper
                    .executeOperate("submit", entity, ids, kd.bos.dataentity.OperateOption.create()));
            kd.fi.arapcommon.helper.OperationHelper.assertResult(kd.bos.servicehelper.operation.OperationServiceHelper
                    .executeOperate("audit", entity, ids, kd.bos.dataentity.OperateOption.create()));
        }
        return ApiResult.success(result.getSuccessPkIds());
    }

    /** A reference given by its number (text) is passed to the import as {"number": ...}. */
    private static Map<String, Object> asImportRow(Map<String, Object> row, MainEntityType type) {
        Map<String, Object> out = new LinkedHashMap<>(row);
        if (type == null) {
            return out;
        }
        for (Map.Entry<String, Object> e : row.entrySet()) {
            IDataEntityProperty p = type.getProperties().get(e.getKey());
            if (p instanceof BasedataProp && e.getValue() instanceof String) {
                Map<String, Object> ref = new LinkedHashMap<>();
                ref.put("number", e.getValue());
                out.put(e.getKey(), ref);
            }
        }
        return out;
    }
}
