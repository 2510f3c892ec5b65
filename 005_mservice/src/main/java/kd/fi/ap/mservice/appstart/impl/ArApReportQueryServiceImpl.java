/*
 * Runs AR/AP summary, detail and aging reports for the SDK report query service. query reads
 * "reportType" from the principle-process map and, for a known type, calls validatorByType and
 * then handleByType. These fill in defaults for the config id, key columns and amount columns, and
 * swap the raw custom parameters for a typed report parameter object. It then copies the
 * normalized request into a QueryParam and loads the "scmc_report_conf" record by config id.
 * Finally it runs ReportQuery into a DataSetOutputHandle and reads the result back. Validation has
 * to come first because handling clears the raw custom map that the validators read.
 */
package kd.fi.ap.mservice.appstart.impl;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bplat.scmc.report.common.QueryParam;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.DataSetOutputHandle;
import kd.bplat.scmc.report.util.ReportQuery;
import kd.fi.ap.mservice.appstart.helper.ReportQueryImplHelper;
import kd.fi.arapcommon.report.acctagev2.AcctageParam;
import kd.fi.arapcommon.vo.SumRptParam;
import kd.sdk.fi.arapcommon.param.ReportQueryParam;
import kd.sdk.fi.arapcommon.service.IArApReportQueryService;

public class ArApReportQueryServiceImpl implements IArApReportQueryService {
    private static final Log logger = LogFactory.getLog(ArApReportQueryServiceImpl.class);



    /**
     * Normalizes the request in place, so the caller's ReportQueryParam and its custom map are
     * changed by this call.
     */
    @Override
    public DataSet query(ReportQueryParam queryParam) {
        logger.info("ArApReportQueryServiceImpl.query.queryParam:" + queryParam);
        Map<String, Object> principleProcessParam = queryParam.getPrincipleProcessParam();
        // With no principle-process map or no "reportType", both steps are skipped. The request is
        // then used as given, including its config id.
        if (principleProcessParam != null && !principleProcessParam.isEmpty()) {
            Object reportType = principleProcessParam.get("reportType");
            if (reportType != null) {
                // reportType must be a String here; any other type causes a ClassCastException.
                // Unknown names fall to the default branches and pass through unchanged.
                String reportName = (String)reportType;
                validatorByType(reportName, queryParam);
                handleByType(reportName, queryParam);
            }
        }
        logger.info("ArApReportQueryServiceImpl.query.queryParam.afterHandle:" + queryParam);
        // 处理后转换为报表查询参数
        QueryParam param = new QueryParam();
        param.setCommonFs(queryParam.getCommonFs());
        // The config id is set by the caller or defaulted by handleByType for a known report type.
        DynamicObject conf = BusinessDataServiceHelper.loadSingle(queryParam.getConfigId(), "scmc_report_conf");
        param.setConf(conf);
        param.setCustomParam(queryParam.getCustomParam());
        param.setShowKeyCols(queryParam.getShowKeyCols());
        param.setShowQtyCols(queryParam.getShowQtyCols());
        param.setSumKeyCols(queryParam.getSumKeyCols());

        param.setShowTotalQty(queryParam.isShowTotalQty());
        ReportDataCtx reportDataCtx = ReportQuery.buildReportDataCtx(param);

        DataSetOutputHandle handle = new DataSetOutputHandle();

        // The query writes into the handle, and its output id is used to read the DataSet from the
        // current job afterward.
        ReportQuery.query(reportDataCtx, handle);

        return reportDataCtx.getCurrentJob().readDataSet(handle.getOutId());
    }

    /**
     * 对查询条件进行验证
     */
    private void validatorByType(String type, ReportQueryParam queryParam) {
        // Summary and detail reports use the same checks: the common parameter validation plus the
        // summary custom-parameter validation. Aging reports also pass the principle-process map
        // to their own custom validation. All messages are gathered and thrown together as one
        // KDBizException joined by newlines. The list returned by validateReportQueryParam is
        // extended with addAll, so it must be modifiable.
        switch (type) {
            case "APSUM":
            case "ARSUM":
                List<String> result = ReportQueryImplHelper.validateReportQueryParam(queryParam);
                Map<String, Object> customParam = queryParam.getCustomParam();
                result.addAll(ReportQueryImplHelper.validateSumReportCustomParam(customParam));
                if (!result.isEmpty()) {
                    throw new KDBizException(String.join("\n",result));
                }
                break;
            case "APDETAIL":
            case "ARDETAIL":
                List<String> detailResult = ReportQueryImplHelper.validateReportQueryParam(queryParam);
                Map<String, Object> detailCustomParam = queryParam.getCustomParam();
                detailResult.addAll(ReportQueryImplHelper.validateSumReportCustomParam(detailCustomParam));
                if (!detailResult.isEmpty()) {
                    throw new KDBizException(String.join("\n",detailResult));
                }
                break;
            case "APACCTAGE":
            case "ARACCTAGE":
                List<String> acctageResult = ReportQueryImplHelper.validateReportQueryParam(queryParam);
                Map<String, Object> acctageCustomParam = queryParam.getCustomParam();
                Map<String, Object> principleProcessParam = queryParam.getPrincipleProcessParam();
                acctageResult.addAll(ReportQueryImplHelper.validateAcctageReportCustomParam(acctageCustomParam, principleProcessParam));
                if (!acctageResult.isEmpty()) {
                    throw new KDBizException(String.join("\n", acctageResult));
                }
                break;
            default:
                break;
        }


    }

    /**
     * Fills in missing report settings by type and converts the custom map into the typed
     * parameter object that the report reads. Non-empty caller-supplied column sets and a non-zero
     * config id are kept as they are.
     */
    private void handleByType(String type, ReportQueryParam queryParam){
        switch (type) {
            case "APSUM":
            case "ARSUM":
                Map<String, Object> customParam = queryParam.getCustomParam();
                // A missing flag counts as false and is written back as a Boolean. A present value
                // must be a Boolean or the cast fails.
                boolean apSys = customParam.get("apSys") != null && (Boolean)customParam.get("apSys");
                customParam.put("apSys", apSys);
                boolean showMainCurrency = customParam.get("showMainCurrency") != null && (Boolean)customParam.get("showMainCurrency");
                customParam.put("showMainCurrency", showMainCurrency);

                // A null or 0 config id means it is unset, and apSys picks between the two summary
                // configuration ids.
                if (queryParam.getConfigId() == null || queryParam.getConfigId() == 0L) {
                    queryParam.setConfigId(apSys ? 1401465251689417728L : 1419292205813630976L);
                }
                Set<String> showKeyCols = queryParam.getShowKeyCols();
                // When no key columns are given, the default is {asstacttype, asstact, currency}.
                // showMainCurrency adds basecurrency.
                if (showKeyCols == null || showKeyCols.isEmpty()){
                    showKeyCols = new HashSet<>(8);
                    showKeyCols.add("asstacttype");
                    showKeyCols.add("asstact");
                    showKeyCols.add("currency");
                    if (showMainCurrency){
                        showKeyCols.add("basecurrency");
                    }
                    queryParam.setShowKeyCols(showKeyCols);
                }


                Set<String> showQtyCols = queryParam.getShowQtyCols();
                // The default amount columns are six. With showMainCurrency true, the five
                // local-currency counterparts are added, for eleven in all.
                if (showQtyCols == null || showQtyCols.isEmpty()){
                    showQtyCols = new HashSet<>(8);
                    showQtyCols.add("periodamt");
                    showQtyCols.add("finamt");
                    showQtyCols.add("balance");
                    showQtyCols.add("settleamt");
                    showQtyCols.add("cassettleamt");
                    showQtyCols.add("precasamt");
                    if (showMainCurrency){
                        showQtyCols.add("localfinamt");
                        showQtyCols.add("localbalance");
                        showQtyCols.add("localsettleamt");
                        showQtyCols.add("localcassettleamt");
                        showQtyCols.add("localprecasamt");
                    }

                    queryParam.setShowQtyCols(showQtyCols);
                }
                // 公共自定义参数转换为报表直接使用的参数HelperClass，如果需要对参数进行校验，则需要先调用validator校验完再转换
                SumRptParam sumRptParam = ReportQueryImplHelper.sumRptCustomParamExchange(customParam);
                customParam.clear();
                customParam.put(SumRptParam.class.getName(), sumRptParam);
                queryParam.setCustomParam(customParam);
                break;
            case "APDETAIL":
            case "ARDETAIL":
                Map<String, Object> detailCustomParam = queryParam.getCustomParam();
                boolean detailApSys = detailCustomParam.get("apSys") != null && (Boolean)detailCustomParam.get("apSys");
                detailCustomParam.put("apSys", detailApSys);
                boolean detailShowMainCurrency = detailCustomParam.get("showMainCurrency") != null && (Boolean)detailCustomParam.get("showMainCurrency");
                detailCustomParam.put("showMainCurrency", detailShowMainCurrency);

                if (queryParam.getConfigId() == null || queryParam.getConfigId() == 0L) {
                    // Detail reports use their own pair of configuration ids, chosen by apSys in
                    // the same way.
                    queryParam.setConfigId(detailApSys ? 1413869083333526528L : 1419292270816954368L);
                }
                Set<String> detailShowKeyCols = queryParam.getShowKeyCols();
                if (detailShowKeyCols == null || detailShowKeyCols.isEmpty()){
                    detailShowKeyCols = new HashSet<>(8);
                    detailShowKeyCols.add("asstacttype");
                    detailShowKeyCols.add("asstact");
                    detailShowKeyCols.add("currency");
                    if (detailShowMainCurrency){
                        detailShowKeyCols.add("basecurrency");
                    }
                    queryParam.setShowKeyCols(detailShowKeyCols);
                }


                Set<String> detailShowQtyCols = queryParam.getShowQtyCols();
                // The defaults match the summary report but omit periodamt: five base columns, or
                // ten with main currency shown.
                if (detailShowQtyCols == null || detailShowQtyCols.isEmpty()){
                    detailShowQtyCols = new HashSet<>(8);
                    detailShowQtyCols.add("finamt");
                    detailShowQtyCols.add("balance");
                    detailShowQtyCols.add("settleamt");
                    detailShowQtyCols.add("cassettleamt");
                    detailShowQtyCols.add("precasamt");
                    if (detailShowMainCurrency){
                        detailShowQtyCols.add("localfinamt");
                        detailShowQtyCols.add("localbalance");
                        detailShowQtyCols.add("localsettleamt");
                        detailShowQtyCols.add("localcassettleamt");
                        detailShowQtyCols.add("localprecasamt");
                    }
                    queryParam.setShowQtyCols(detailShowQtyCols);
                }
                // 公共自定义参数转换为报表直接使用的参数HelperClass，如果需要对参数进行校验，则需要先调用validator校验完再转换
                SumRptParam sumDetailRptParam = ReportQueryImplHelper.sumRptCustomParamExchange(detailCustomParam);
                detailCustomParam.clear();
                detailCustomParam.put(SumRptParam.class.getName(), sumDetailRptParam);
                queryParam.setCustomParam(detailCustomParam);
                break;
            case "APACCTAGE":
            case "ARACCTAGE":
                Map<String, Object> acctagePrincipleProcessParam = queryParam.getPrincipleProcessParam();
                // isAp is true only when the stored value equals the string "true". A Boolean true
                // here would not match and would select the AR configuration.
                boolean isAp = "true".equals(acctagePrincipleProcessParam.get("isAp"));
                Map<String, Object> acctageCustomParam = queryParam.getCustomParam();
                // The local-amount flag is normalized in the same way as apSys, a missing value
                // becoming false.
                boolean isShowLocalAmt = acctageCustomParam.get("isShowLocalAmt") != null && (Boolean)acctageCustomParam.get("isShowLocalAmt");
                acctageCustomParam.put("isShowLocalAmt", isShowLocalAmt);
                if (queryParam.getConfigId() == null || queryParam.getConfigId() == 0L) {
                    queryParam.setConfigId(isAp ? 1377003848144532480L : 1403488822460711936L);
                }

                Set<String> acctageShowKeyCols = queryParam.getShowKeyCols();
                if (acctageShowKeyCols == null || acctageShowKeyCols.isEmpty()){
                    acctageShowKeyCols = new HashSet<>(8);
                    acctageShowKeyCols.add("asstacttype");
                    acctageShowKeyCols.add("asstact");
                    acctageShowKeyCols.add("currency");
                    if (isShowLocalAmt){
                        acctageShowKeyCols.add("basecurrency");
                    }
                    queryParam.setShowKeyCols(acctageShowKeyCols);
                }

                Set<String> acctageShowQtyCols = queryParam.getShowQtyCols();
                // The default aging amounts are pricetaxtotal and balance, plus balanceloc and
                // pricetaxtotalloc when local amounts are shown.
                if (acctageShowQtyCols == null || acctageShowQtyCols.isEmpty()){
                    acctageShowQtyCols = new HashSet<>(8);
                    acctageShowQtyCols.add("pricetaxtotal");
                    acctageShowQtyCols.add("balance");
                    if (isShowLocalAmt){
                        acctageShowQtyCols.add("balanceloc");
                        acctageShowQtyCols.add("pricetaxtotalloc");
                    }
                    queryParam.setShowQtyCols(acctageShowQtyCols);
                }
                // 公共自定义参数转换为报表直接使用的参数HelperClass，如果需要对参数进行校验，则需要先调用validator校验完再转换
                AcctageParam acctageRptParam = ReportQueryImplHelper.acctageRptCustomParamExchange(acctageCustomParam, acctagePrincipleProcessParam);
                acctageCustomParam.clear();
                acctageCustomParam.put(AcctageParam.class.getName(), acctageRptParam);
                queryParam.setCustomParam(acctageCustomParam);
                break;
            default:
                break;
        }
    }

}
