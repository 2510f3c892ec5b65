/*
 * Open API endpoint that un-audits the write-off bills created from the given source AP financial
 * bills. It selects ap_finapbill records whose sourcebillno is in the list, whose billstatus is
 * "C" and whose iswrittenoff flag is true. It then runs the "unaudit" operation on all of them in
 * a single call. No match returns success with an empty result. Any exception, including one from
 * OperationHelper.assertResult when the operation fails, returns a failure with code
 * AP_UNWRITEOFF_003.
 */
package kd.fi.ap.mservice.api;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.arapcommon.ct.api.ApiErrorCode;
import kd.fi.arapcommon.helper.OperationHelper;

/**
 * @Description 财务应付单冲销单反审核API
 */
@ApiController(value = "FinApBillUnAuditApiController", desc = "财务应付单冲销单反审核api")
public class FinApBillCTUnAuditApiController {

    /**
     * Uses the write-off controller's class as the log category, so this class's messages appear
     * under that name.
     */
    private static final Log logger = LogFactory.getLog(FinApBillCTWriteOffApiController.class);
    @ApiPostMapping(value = "/finApWriteOffUnAudit", desc = "冲销单反审核")
    public CustomApiResult<@ApiResponseBody OperationResult> finApWriteOffUnAudit(@ApiParam(value = "srcBillNos", required = true) List<String> srcBillNos){
        logger.info("FinApBillCTUnAuditApiController.params:" + srcBillNos);
        QFilter filter = new QFilter("sourcebillno", "in", srcBillNos);
        filter.and("billstatus", "=", "C");
        filter.and("iswrittenoff", "=", Boolean.TRUE);
        DynamicObjectCollection bills = QueryServiceHelper.query("ap_finapbill", "id", filter.toArray(), null, -1);
        // The ids are gathered as List<Object> so that toArray yields the Object[] that
        // executeOperate takes.
        List<Object> writeOffBillIds = bills.stream().map(bill -> bill.getLong("id")).collect(Collectors.toList());
        OperationResult opResult = new OperationResult();
        if(writeOffBillIds.isEmpty()){
            return CustomApiResult.success(opResult);
        }else {
            try {
                opResult = OperationServiceHelper.executeOperate("unaudit","ap_finapbill",writeOffBillIds.toArray(),OperateOption.create());
                // Turns an unsuccessful operation result into an exception, so it reaches the
                // catch and is reported as a failure rather than returned as success.
                OperationHelper.assertResult(opResult);
                return CustomApiResult.success(opResult);
            } catch (Exception e) {
                // Only the exception message is logged, not the stack trace.
                logger.info("FinApBillCTUnAuditApiController error message:" + e.getMessage());
                return CustomApiResult.fail(ApiErrorCode.AP_UNWRITEOFF_003.getCode(),
                        ApiErrorCode.AP_UNWRITEOFF_003.getErrorMsg() + e.getMessage());
            }
        }

    }

}
