// Stand-in for the shared AR/AP library (kd.fi.arapcommon): base of the import helpers that bill forms hand their import events to (the row's source data, the model and page cache, the initial setting of the row's organisation).
package kd.fi.arapcommon.impt;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.fi.arapcommon.helper.InitHelper;

public abstract class AbstractBillImport {

    protected IDataModel model;
    protected IPageCache pageCache;
    protected IFormView view;
    /** Initial setting of the current row's organisation. */
    protected InitHelper init;
    /** Initial settings already read, by organisation id. */
    protected Map<Object, Object> initMap = new HashMap<>();
    /** Dates already worked out during this import (e.g. earliest booking date by initial setting). */
    protected Map<String, Object> cacheDateMap = new HashMap<>();

    public void initImportData(InitImportDataEventArgs e) {
    }

    public void beforeImportData(BeforeImportDataEventArgs e) {
    }

    public void afterImportData(ImportDataEventArgs e) {
    }

    /** A required header value of the row. */
    protected void checkNull(String key, String title, Map<String, Object> sourceData) {
        Object value = sourceData.get(key);
        if (value == null || value.toString().trim().isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("“%s”不能为空。", "AbstractBillImport_0", "fi-arapcommon"), title));
        }
    }

    /** The row value as a number (null when absent). */
    @SuppressWarnings("rawtypes")
    protected BigDecimal getEntryBigDecimal(Map entry, String key) {
        Object value = entry.get(key);
        if (value == null || value.toString().trim().isEmpty()) {
            return null;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString().trim());
    }

    /** Drops fields the import may not set (they are calculated). */
    @SuppressWarnings("rawtypes")
    protected void removeNoAssignField(Map data, List<String> fields) {
        for (String field : fields) {
            data.remove(field);
        }
    }

    @SuppressWarnings("rawtypes")
    protected void removeNoAssignField(Map data, String[] fields) {
        for (String field : fields) {
            data.remove(field);
        }
    }
}
