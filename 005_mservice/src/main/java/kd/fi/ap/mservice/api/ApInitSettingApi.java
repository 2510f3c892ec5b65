/*
 * Open API endpoint that runs AP initial setup for a batch of org settings inside one new
 * transaction. executeApInit opens the transaction and calls executeArInitSetting. That method
 * checks each parameter's six codes, resolves them to base-data objects through cached lookups,
 * and calls ApInitService.initSet for the parameter. The JSONObject passed back carries
 * "issuccess" and "errorMsg". If the flag is false or an exception is thrown, executeApInit marks
 * rollback and returns a failure with code AP_APINITSETTING_001; otherwise it returns a successful
 * OperationResult.
 */
package kd.fi.ap.mservice.api;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.business.service.impl.ApInitService;
import kd.fi.arapcommon.ct.api.ApiErrorCode;
import kd.fi.arapcommon.ct.param.ArApInitVoParam;
import kd.fi.arapcommon.util.StringUtils;

/**
 * @Description 应付期初设置API
 */
@ApiController(value = "ApInitSettingApi", desc = "")
public class ApInitSettingApi implements IBillWebApiPlugin {

    /**
     * Runs the whole batch in a new transaction. An exception thrown inside it, or a failure
     * reported by any parameter, marks the transaction for rollback.
     */
    @ApiPostMapping("/apInitSetting")
    public CustomApiResult<@ApiResponseBody OperationResult> executeApInit(@ApiParam(value = "params",required = true) List<ArApInitVoParam> params){
        // Carries only the success flag; none of the output from initSet is copied into it.
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        // Try-with-resources closes the handle on every exit, including the early returns inside,
        // so any markRollback call is in place before the close.
        try (TXHandle tx = TX.requiresNew("apInitSetting")) {
            try {
                JSONObject opResult = executeArInitSetting(params);
                // If "issuccess" were missing, unboxing the null would throw NullPointerException;
                // the catch below would then report it under the same error code.
                if (!(Boolean) opResult.get("issuccess")) {
                    tx.markRollback();
                    StringBuilder error = new StringBuilder();
                    // append(Object) writes "null" when the error message is absent.
                    error.append(opResult.get("errorMsg"));
                    return CustomApiResult.fail(ApiErrorCode.AP_APINITSETTING_001.getCode(),error.toString());
                }
            }catch (Exception e){
                tx.markRollback();
                // The message is the error code's own text followed directly by the exception
                // message, which may itself be "null".
                return CustomApiResult.fail(ApiErrorCode.AP_APINITSETTING_001.getCode(),ApiErrorCode.AP_APINITSETTING_001.getErrorMsg() + e.getMessage());
            }
        }
        return CustomApiResult.success(result);
    }

    /**
     * Stops at the first parameter that fails validation or whose org is refused by initSet and
     * returns its error. Parameters after it are not checked or initialized.
     */
    private JSONObject executeArInitSetting(List<ArApInitVoParam> params){
        JSONObject result = new JSONObject();
        // An empty list marks failure but does not return. The loop then does nothing and this
        // same failing result is returned. A null list throws here and is caught by the caller.
        if(params.isEmpty()){
            result.put("issuccess",Boolean.FALSE);
            result.put("errorMsg", ResManager.loadKDString("params: 不能为空", "ArInitSettingApi_0", "fi-ar-mservice", new Object[0]));
        }
        for (ArApInitVoParam arApInitVoParam : params) {
            String orgNumber = arApInitVoParam.getOrgNumber();
            String currencyNumber = arApInitVoParam.getCurrencyNumber();
            String exratetableNumber = arApInitVoParam.getExratetableNumber();
            String periodtypeNumber = arApInitVoParam.getPeriodtypeNumber();
            String startPeriodNumber = arApInitVoParam.getStartPeriodNumber();
            String settleModel = arApInitVoParam.getSettleModel();
            if (StringUtils.isEmpty(orgNumber)) {
                result.put("errorMsg", ResManager.loadKDString("结算组织编码不能为空。", "InitService_0", "fi-arapcommon", new Object[0]));
                result.put("issuccess",Boolean.FALSE);
                return result;
            }
            if (StringUtils.isEmpty(currencyNumber)) {
                result.put("errorMsg", ResManager.loadKDString("结算币别编码不能为空。", "InitService_1", "fi-arapcommon", new Object[0]));
                result.put("issuccess",Boolean.FALSE);
                return result;
            }
            if (StringUtils.isEmpty(exratetableNumber)) {
                result.put("errorMsg", ResManager.loadKDString("汇率表编码不能为空。", "InitService_2", "fi-arapcommon", new Object[0]));
                result.put("issuccess",Boolean.FALSE);
                return result;
            }
            if (StringUtils.isEmpty(periodtypeNumber)) {
                result.put("errorMsg", ResManager.loadKDString("期间类型编码不能为空。", "InitService_3", "fi-arapcommon", new Object[0]));
                result.put("issuccess",Boolean.FALSE);
                return result;
            }
            if (StringUtils.isEmpty(startPeriodNumber)) {
                result.put("errorMsg", ResManager.loadKDString("会计期间编码不能为空。", "InitService_4", "fi-arapcommon", new Object[0]));
                result.put("issuccess",Boolean.FALSE);
                return result;
            }
            if (StringUtils.isEmpty(settleModel)) {
                result.put("errorMsg", ResManager.loadKDString("结算模型参数不能为空。", "InitService_4", "fi-arapcommon", new Object[0]));
                result.put("issuccess",Boolean.FALSE);
                return result;
            }
            // A lookup returns null when no record has the given number. Such nulls go to initSet
            // unchanged, and initSet decides how to handle them.
            DynamicObject orgDym = BusinessDataServiceHelper.loadSingleFromCache("bos_org", new QFilter[]{new QFilter("number", "=", orgNumber)});
            DynamicObject currencyDym = BusinessDataServiceHelper.loadSingleFromCache("bd_currency", new QFilter[]{new QFilter("number", "=", currencyNumber)});
            DynamicObject exratetableDym = BusinessDataServiceHelper.loadSingleFromCache("bd_exratetable", new QFilter[]{new QFilter("number", "=", exratetableNumber)});
            DynamicObject periodtypeDym = BusinessDataServiceHelper.loadSingleFromCache("bd_period_type", new QFilter[]{new QFilter("number", "=", periodtypeNumber)});
            DynamicObject startPeriodDym = null;
            if(periodtypeDym != null){
                // The start period is looked up only when the period type resolved. It must match
                // both the number and that type's id, so a period with the same number under
                // another type is not picked.
                startPeriodDym = BusinessDataServiceHelper.loadSingleFromCache("bd_period", "isadjustperiod,periodtype,begindate", new QFilter[]{new QFilter("number", "=", startPeriodNumber).and("periodtype.id", "=", periodtypeDym.getLong("id"))});
            }
            // A new service instance is created for each parameter.
            ApInitService initService = new ApInitService();
            // Replaces the local result, so after the loop the method returns the last parameter's
            // initSet output.
            result = initService.initSet(orgDym, currencyDym, exratetableDym, periodtypeDym, startPeriodDym, settleModel);
            if (!result.getBooleanValue("issuccess")) {
                return result;
            }
        }
        return result;
    }
}
