// Stand-in for the report platform (kd.bplat): runs a report. The configuration (scmc_report_conf) names
// either a class reading the rows (dataclass, an IReportDataSource) or the entity to read (srcentity): its
// key columns (sum keys, else show keys) and quantity columns are read with the common filter and the AR/AP
// report parameters of the custom parameters (SumRptParam: org, bizdate from start to end date, contact type,
// contacts, currencies; AcctageParam the same up to its end date), and the quantities are summed by the keys.
package kd.bplat.scmc.report.util;

import java.util.ArrayList;
import java.util.Date;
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
import kd.fi.arapcommon.report.acctagev2.AcctageParam;
import kd.fi.arapcommon.vo.SumRptParam;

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
            List<QFilter> filters = new ArrayList<>();
            if (param.getCommonFs() != null) {
                filters.add(param.getCommonFs());
            }
            Object sum = param.getCustomParam() == null ? null : param.getCustomParam().get(SumRptParam.class.getName());
            if (sum instanceof SumRptParam) {
                SumRptParam p = (SumRptParam) sum;
                addFilters(filters, p.getOrgIds(), p.getStartDate(), p.getEndDate(), p.getAsstActType(), p.getAsstActIds(),
                        p.getCurrencyIds());
            }
            Object age = param.getCustomParam() == null ? null : param.getCustomParam().get(AcctageParam.class.getName());
            if (age instanceof AcctageParam) {
                AcctageParam p = (AcctageParam) age;
                addFilters(filters, p.getOrgIds(), null, p.getEndDate(), p.getAsstActType(), p.getAsstActIds(),
                        p.getCurrencyIds());
            }
            result = QueryServiceHelper.queryDataSet(ReportQuery.class.getSimpleName(), entity.trim(),
                    String.join(",", select), filters.toArray(new QFilter[0]), null);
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

    private static void addFilters(List<QFilter> filters, List<Long> orgIds, Date startDate, Date endDate,
            String asstActType, List<Long> asstActIds, List<Long> currencyIds) {
        if (orgIds != null && !orgIds.isEmpty()) {
            filters.add(new QFilter("org", "in", orgIds));
        }
        if (startDate != null) {
            filters.add(new QFilter("bizdate", ">=", startDate));
        }
        if (endDate != null) {
            filters.add(new QFilter("bizdate", "<=", endDate));
        }
        if (asstActType != null && !asstActType.isEmpty()) {
            filters.add(new QFilter("asstacttype", "=", asstActType));
        }
        if (asstActIds != null && !asstActIds.isEmpty()) {
            filters.add(new QFilter("asstact", "in", asstActIds));
        }
        if (currencyIds != null && !currencyIds.isEmpty()) {
            filters.add(new QFilter("currency", "in", currencyIds));
        }
    }

    private static Set<String> nonNull(Set<String> cols) {
        return cols == null ? new LinkedHashSet<>() : cols;
    }

    private static boolean has(DynamicObject object, String field) {
        return object.getDataEntityType().getProperties().get(field) != null;
    }
}
