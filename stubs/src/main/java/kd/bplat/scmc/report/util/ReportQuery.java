// Stand-in for the report platform (kd.bplat): runs a report. The configuration (scmc_report_conf) names
// either a class reading the rows (dataclass, an IReportDataSource) or the entity to read (srcentity): its
// key columns (sum keys, else show keys) and quantity columns are read with the common filter, and the
// quantities are summed by the keys.
package kd.bplat.scmc.report.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.framework.Registration;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bplat.scmc.report.common.QueryParam;
import kd.bplat.scmc.report.core.IReportDataSource;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.DataSetOutputHandle;

public class ReportQuery {

    public static ReportDataCtx buildReportDataCtx(QueryParam param) {
        return new ReportDataCtx(param);
    }

    public static void query(ReportDataCtx ctx, DataSetOutputHandle handle) {
        QueryParam param = ctx.getQueryParam();
        DynamicObject conf = param.getConf();
        if (conf == null) {
            throw new KDBizException("The report configuration does not exist.");
        }
        String dataClass = has(conf, "dataclass") ? conf.getString("dataclass") : null;
        DataSet result;
        if (dataClass != null && !dataClass.trim().isEmpty()) {
            result = ((IReportDataSource) Registration.newInstance(dataClass.trim())).query(ctx);
        } else {
            String entity = has(conf, "srcentity") ? conf.getString("srcentity") : null;
            if (entity == null || entity.trim().isEmpty()) {
                throw new KDBizException("The report configuration names no data source.");
            }
            Set<String> keys = new LinkedHashSet<>(param.getSumKeyCols() == null || param.getSumKeyCols().isEmpty()
                    ? nonNull(param.getShowKeyCols()) : param.getSumKeyCols());
            Set<String> qtys = nonNull(param.getShowQtyCols());
            List<String> select = new ArrayList<>(keys);
            select.addAll(qtys);
            if (select.isEmpty()) {
                throw new KDBizException("The report query shows no column.");
            }
            QFilter[] filters = param.getCommonFs() == null ? new QFilter[0] : new QFilter[]{param.getCommonFs()};
            result = QueryServiceHelper.queryDataSet(ReportQuery.class.getSimpleName(), entity.trim(),
                    String.join(",", select), filters, null);
            if (!keys.isEmpty()) {
                GroupbyDataSet grouped = result.groupBy(keys.toArray(new String[0]));
                for (String qty : qtys) {
                    grouped = grouped.sum(qty);
                }
                result = grouped.finish();
            }
        }
        ctx.getCurrentJob().writeDataSet(handle.getOutId(), result);
    }

    private static Set<String> nonNull(Set<String> cols) {
        return cols == null ? new LinkedHashSet<>() : cols;
    }

    private static boolean has(DynamicObject object, String field) {
        return object.getDataEntityType().getProperties().get(field) != null;
    }
}
