/*
 * Two open API endpoints that write off AP financial bills selected by bill number, passing the
 * work to ApWriteOffServiceImpl.assignBillPush. finApWriteOff wraps each matching bill id in an
 * AssignBillPushParam. ctFinApWriteOffByInv does the same, and also attaches invoice entries built
 * from the serial numbers given for each bill number. Both skip bills whose hadwrittenoff flag is
 * true and return success with an empty result when nothing matches. Both copy the ids returned by
 * assignBillPush into successPkIds. Any exception becomes a failure with code AP_WRITEOFF_002 plus
 * the full stack trace text.
 */
package kd.fi.ap.mservice.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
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
import kd.fi.ap.mservice.api.writeoff.ApWriteOffServiceImpl;
import kd.fi.arapcommon.api.param.AssignBillPushParam;
import kd.fi.arapcommon.ct.api.ApiErrorCode;
import kd.fi.arapcommon.helper.ArApHelper;

/**
 * @Description 财务应付单冲销API
 */
@ApiController(value = "FinApBillCTWriteOffApiController", desc = "财务应付单冲销api")
public class FinApBillCTWriteOffApiController {


    private static final Log logger = LogFactory.getLog(FinApBillCTWriteOffApiController.class);

    @ApiPostMapping(value = "/finApWriteOff", desc = "冲销")
    public CustomApiResult<@ApiResponseBody OperationResult> finApWriteOff(@ApiParam(value = "billNos", required = true) List<String> billNos) {
        logger.info("FinApBillCTWriteOffApiController.params:" + billNos);
        QFilter filter = new QFilter("billno", "in", billNos);
        // Numbers that match nothing, or only bills already written off, are dropped silently. A
        // list made up only of such numbers returns success with no ids and no error.
        filter.and("hadwrittenoff", "=", Boolean.FALSE);
        DynamicObjectCollection bills = QueryServiceHelper.query("ap_finapbill", "id", filter.toArray(), null, -1);
        List<Long> billIds = bills.stream().map(bill -> bill.getLong("id")).collect(Collectors.toList());
        OperationResult result = new OperationResult();
        if(billIds.isEmpty()) {
            return CustomApiResult.success(result);
        } else {
            ApWriteOffServiceImpl service = new ApWriteOffServiceImpl();
            // Each bill gets one push parameter that holds only its id, with no invoice entries.
            List<AssignBillPushParam> paramList = new ArrayList<>(billIds.size());
            for (Long finId : billIds) {
                paramList.add(new AssignBillPushParam(finId));
            }
            try {
                // All bills go to the service in a single call. Only the ids it returns are
                // reported as successful.
                List<Object> successPks = service.assignBillPush("ap_finapbill", paramList);
                result.setSuccessPkIds(successPks);
                return CustomApiResult.success(result);
            } catch (Exception e) {
                // The full stack trace text goes into the log and is also appended to the API
                // failure message.
                String stackTraceMessage = ArApHelper.getStackTraceMessage(e);
                logger.info("FinApBillCTWriteOffApiController error message:" + stackTraceMessage);
                return CustomApiResult.fail(ApiErrorCode.AP_WRITEOFF_002.getCode(),
                        ApiErrorCode.AP_WRITEOFF_002.getErrorMsg() + stackTraceMessage);
            }
        }
    }

    @ApiPostMapping(value = "/ctFinApWriteOffByInv", desc = "冲销带发票明细")
    public CustomApiResult<@ApiResponseBody OperationResult> ctFinApWriteOffByInv(@ApiParam(value = "invByBillNosMap", required = true) Map<String, List<String>> invByBillNosMap) {
        logger.info("FinApBillCTWriteOffApiController.params:" + invByBillNosMap);
        // The map's keys are bill numbers and its values are lists of invoice serial numbers.
        QFilter filter = new QFilter("billno", "in", invByBillNosMap.keySet());
        filter.and("hadwrittenoff", "=", Boolean.FALSE);
        // billno is selected with the id so that each row can be matched back to its entry in the
        // request map.
        DynamicObjectCollection bills = QueryServiceHelper.query("ap_finapbill", "id,billno", filter.toArray(), null, -1);
        OperationResult result = new OperationResult();
        if(bills.isEmpty()){
            return CustomApiResult.success(result);
        } else {
            ApWriteOffServiceImpl service = new ApWriteOffServiceImpl();
            List<AssignBillPushParam> paramList = new ArrayList<>(bills.size());
            for (DynamicObject apBill : bills) {
                Long finId = apBill.getLong("id");
                String billno = apBill.getString("billno");
                AssignBillPushParam apPushParam = new AssignBillPushParam(finId);
                List<Map<String, Object>> tarInvEntrys = new ArrayList<>(8);
                // Example: an entry mapping the bill's number to ["S1","S2"] gives two entries,
                // each with its i_serialno and i_srctype "invcloud". A null list is treated as
                // empty.
                List<String> serialnos = invByBillNosMap.get(billno);
                if (serialnos == null) {
                    serialnos = new ArrayList<>();
                }
                for (String serialno : serialnos) {
                    Map<String, Object> serialMap = new HashMap<>(serialnos.size());
                    serialMap.put("i_serialno", serialno);
                    serialMap.put("i_srctype", "invcloud");
                    tarInvEntrys.add(serialMap);
                }
                // A bill with no serial numbers is sent without invoice entries, the same way
                // finApWriteOff sends it.
                if(tarInvEntrys.size() > 0) {
                    apPushParam.setTarInvEntrys(tarInvEntrys);
                }
                paramList.add(apPushParam);
            }
            try {
                // Bills with and without invoice entries are pushed together in one call; only the
                // returned ids count as successful.
                List<Object> successPks = service.assignBillPush("ap_finapbill", paramList);
                result.setSuccessPkIds(successPks);
                return CustomApiResult.success(result);
            } catch (Exception e) {
                String stackTraceMessage = ArApHelper.getStackTraceMessage(e);
                logger.info("FinApBillCTWriteOffApiController error message:" + stackTraceMessage);
                return CustomApiResult.fail(ApiErrorCode.AP_WRITEOFF_002.getCode(),
                        ApiErrorCode.AP_WRITEOFF_002.getErrorMsg() + stackTraceMessage);
            }
        }
    }

}
