/*
 * Scheduled cleanup that deletes log records older than the days parameter. It removes operation
 * logs except those whose business object is arap_execcontrol, the AP and AR RPA settlement logs
 * by start time, and the AP and AR settlement logs by begin time. All five deletions share one
 * cutoff and log their row counts.
 */
package kd.fi.ap.business.task;

import java.text.MessageFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 操作日志清理定时任务
 */
public class OpLogCleanTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(AbstractTask.class);

    private static final String OP_LOG_ENTITY = "ap_oplog";

    private static final String DAYS = "days";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        LOGGER.info("--begin execute clean task--");
        // query param -> max days to keep in database
        int days = Integer.parseInt((String) params.get(DAYS));
        // With days 30 the cutoff is now minus 30 days, and rows stamped at or before it are
        // removed.
        Instant endTime = Instant.now().minus(Duration.ofDays(days));
        QFilter endTimeFilter = new QFilter("optime", "<=", Date.from(endTime));
        // Operation logs for arap_execcontrol are kept regardless of age.
        QFilter bizObjFilter = new QFilter("bizobj.id", "!=", "arap_execcontrol");
        QFilter[] filters = {endTimeFilter, bizObjFilter};
        int deletedRows = DeleteServiceHelper.delete(OP_LOG_ENTITY, filters);
        LOGGER.info(MessageFormat.format("--end execute clean task,deleted rows : {0}:--", deletedRows));
//        RPA日志、结算日志清理
        int deletedApRpaLogRows = DeleteServiceHelper.delete("ap_rpa_settlelog",
                new QFilter[]{new QFilter("starttime", "<=", Date.from(endTime))});
        LOGGER.info(MessageFormat.format("--end execute clean deletedApRpaLogRows,deleted rows : {0}:--",
                deletedApRpaLogRows));
        // Each deletion is a separate call, so an exception in one leaves the earlier deletions in
        // place.
        int deletedArRpaLogRows = DeleteServiceHelper.delete("ar_rpa_settlelog",
                new QFilter[]{new QFilter("starttime", "<=", Date.from(endTime))});
        LOGGER.info(MessageFormat.format("--end execute clean deletedArRpaLogRows,deleted rows : {0}:--",
                deletedArRpaLogRows));
//        应收/应付结算日志清理
        int deleteApSettleLogRows = DeleteServiceHelper.delete("ap_settlelog",
                new QFilter[]{new QFilter("begintime", "<=", Date.from(endTime))});
        LOGGER.info(MessageFormat.format("--end execute clean deletedApSettleLogRows,deleted rows : {0}:--",
                deleteApSettleLogRows));
        int deleteArSettleLogRows = DeleteServiceHelper.delete("ar_settlelog",
                new QFilter[]{new QFilter("begintime", "<=", Date.from(endTime))});
        LOGGER.info(MessageFormat.format("--end execute clean deletedArSettleLogRows,deleted rows : {0}:--",
                deleteArSettleLogRows));
    }

}
