package kd.fi.ap.mservice.kdtx.ec;

import java.util.Collection;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 同步云发票发票池 (ap_synchrocloud), registered by InvoiceHelper.ecUpdateCloudInvoicePool: runs the
 * synchrocloud operation of the invoices in "invoiceIds". Synced invoices become "synchro"; those the
 * invoice cloud refuses stay "waitsynchro" for UpdateInvCloudTask, so a refusal does not fail the call.
 */
public class ApInvoiceSynchroCloudECService {

    private static final Log logger = LogFactory.getLog(ApInvoiceSynchroCloudECService.class);

    public void invoke(CommonParam param) {
        Collection<?> ids = (Collection<?>) param.get("invoiceIds");
        if (ids == null || ids.isEmpty()) {
            return;
        }
        Object[] invoiceIds = ids.stream().map(id -> Long.valueOf(String.valueOf(id))).toArray();
        OperateOption option = OperateOption.create();
        option.setVariableValue("mutex_writeback", "false");
        OperationResult result = OperationServiceHelper.executeOperate("synchrocloud", "ap_invoice", invoiceIds, option);
        if (!result.isSuccess()) {
            logger.info("ApInvoiceSynchroCloudECService: invoices left waiting for sync: "
                    + result.getAllErrorOrValidateInfo());
        }
    }
}
