/*
 * Sends invoices waiting for synchronization to the invoice cloud by running the synchrocloud
 * operation on them. It does nothing when the isSynchInvoiceCloud setting is "false" in any letter
 * case. Otherwise it selects ap_invoice records in waitsynchro status that have a serial number
 * and were received within the last days parameter, or 7 days by default. All selected ids go to
 * one operation call.
 */
package kd.fi.ap.business.task;

import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.arapcommon.util.StdConfig;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 将待同步的发票同步到发票云
 */
@SdkDeprecated
public class UpdateInvCloudTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(UpdateInvCloudTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        String isSynchInvoiceCloud = StdConfig.get("isSynchInvoiceCloud");
        // Any other value, including a missing setting, lets the sync proceed.
        if ("false".equalsIgnoreCase(isSynchInvoiceCloud)) {
            return;
        }
        QFilter qFilter = new QFilter("synstatus", "=", "waitsynchro");
        // Serial numbers that are empty or a single space are excluded.
        qFilter.and(new QFilter("serialno", "not in", Arrays.asList(" ", "")));
        Object days = params.get("days");
        Instant endTime = null;
        // When days is given it must be a numeric string; "3" limits the query to invoices
        // received in the last three days.
        if (days == null) {
            endTime = Instant.now().minus(Duration.ofDays(7));
        } else {
            int limitDays = Integer.parseInt((String) params.get("days"));
            endTime = Instant.now().minus(Duration.ofDays(limitDays));
        }
        qFilter.and(new QFilter("receivedate", ">=", Date.from(endTime)));
        DynamicObjectCollection invoices = QueryServiceHelper.query("ap_invoice", "id", new QFilter[]{qFilter});
        if (ObjectUtils.isEmpty(invoices)) {
            return;
        }
        Long[] invoiceIds = invoices.stream().map(invoice -> invoice.getLong("id")).toArray(Long[] :: new);
        OperateOption option = OperateOption.create();
        // The mutex_writeback option is set to false for this operation call.
        option.setVariableValue("mutex_writeback", "false");
        OperationResult operationResult = OperationServiceHelper.executeOperate("synchrocloud", "ap_invoice", invoiceIds, option);
        // A failed operation is only logged; the task still ends normally and the invoices remain
        // selectable on the next run if their status is unchanged.
        if (!operationResult.isSuccess()) {
            LOGGER.info("UpdateInvCloudTask execute fail , message is ：" + operationResult.getMessage());
        }
        LOGGER.info("UpdateInvCloudTask execute : UpdateInvCloudTask is over ");
    }
}
