/*
 * Scheduled job that downloads received invoices for the organization of the request context and
 * turns them into invoice records. execute checks the org, the biztype parameter and the AP init
 * start date. It merges the salerTaxNo parameter with tax numbers of the suppliers named in the
 * supplier JSON into one comma-separated string. It then picks a date window: no dates means the
 * previous-day-to-today default, two dates mean that range if it is not reversed, and a single
 * date means nothing is downloaded. download asks APIHelper for the invoices and passes any it
 * gets to the resolve service. executeTask dispatches one run of this job for the current user.
 */
package kd.fi.ap.business.task;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.business.invoice.Invoice4CloudResolveService;
import kd.fi.ap.business.pojo.InvoiceResolveParam;
import kd.fi.ap.errorcode.SystemErrorCode;
import kd.fi.arapcommon.business.piaozone.info.InvoiceCloudCfg;
import kd.fi.arapcommon.business.piaozone.info.InvoiceVO;
import kd.fi.arapcommon.business.piaozone.kingdee.APIHelper;
import kd.fi.arapcommon.business.piaozone.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.arapcommon.enums.ApInvoiceServiceEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.StdConfig;
import kd.fi.arapcommon.util.StringUtils;

/**
 * Description: 发票下载定时任务
 */
public class InvoiceDownloadTask extends AbstractTask {

    private final static Log logger = LogFactory.getLog(InvoiceDownloadTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        logger.info("---InvoiceDownloadTask is begin! params = " + params);
        long orgPk = requestContext.getOrgId();
        if(EmptyUtils.isEmpty(orgPk)){
            logger.info("---orgPk is invalid");
            logger.info("---InvoiceDownloadTask is end");
            return;
        }
        String bizType = (String)params.get("biztype");
        String salerTaxNo = (String)params.get("salerTaxNo");
        String supplierJson = (String)params.get("supplier");
        // A missing salerTaxNo is treated as empty; executeTask passes an empty
        // string.
        salerTaxNo = getSupplierTaxNoFromJson(supplierJson, salerTaxNo);
        // The supplier lookup above has already run by the time a missing biztype stops the task.
        if(EmptyUtils.isEmpty(bizType)){
            logger.info("---params is invalid--- params={orgPk:" + orgPk + ", biztype:" + bizType + ", salerTaxNos:" + salerTaxNo + "}");
            return;
        }
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgPk, "bos_org", "id, number, name");
        InitHelper init = new InitHelper(orgPk, "ap_init");
        // An empty AP start date for the org stops the job with an error carrying the org's
        // localized name rather than downloading anything.
        if (ObjectUtils.isEmpty(init.getStartDate())) {
            throw new KDBizException(SystemErrorCode.ORGNAME_NOT_FINISHSET(), org.getLocaleString("name").getLocaleValue());
        }
        String beginDate = (String)params.get("beginDate");
        String endDate = (String)params.get("endDate");

        // Only one of beginDate and endDate given matches neither branch, so the task just logs
        // its end.
        if(EmptyUtils.isEmpty(beginDate) && EmptyUtils.isEmpty(endDate)){
            download(org, bizType, salerTaxNo);
        }

        else if(!EmptyUtils.isEmpty(beginDate) && !EmptyUtils.isEmpty(endDate)){
            Date startTime = DateUtils.parseDate(beginDate, "yyyy-MM-dd");
            Date endTime = DateUtils.parseDate(endDate, "yyyy-MM-dd");
            // Equal begin and end dates pass this check, giving a one-day range.
            if(endTime.compareTo(startTime) >= 0) {
                download(org, bizType, salerTaxNo, startTime, endTime);
            }
            else{
                logger.info("---date is invalid! beginDate = " + beginDate + ", endDate = " + endDate);
            }
        }

        logger.info("---InvoiceDownloadTask is end");
    }

    /**
     * Expects JSON with number equal to bd_supplier and an ids array; for each supplier found it
     * appends tx_register_no, or societycreditcode when that is empty, comma-separated after the
     * trimmed salerTaxNo. With salerTaxNo " A1 ", one supplier with tax number B2 and one with
     * only credit code C3, the result is "A1,B2,C3"; suppliers with neither value add nothing.
     */
    private String getSupplierTaxNoFromJson(String supplierJson, String salerTaxNo){
        StringBuilder taxNo = new StringBuilder(salerTaxNo == null ? "" : salerTaxNo.trim());
        if(StringUtils.isNotEmpty(supplierJson)){
            JSONObject json = JSON.parseObject(supplierJson);
            if(json.containsKey("number") && json.containsKey("ids")) {
                String dataType = json.getString("number");
                String idStr = json.getString("ids");
                // A JSON whose number is any other entity, or whose ids string is empty, leaves
                // only the trimmed salerTaxNo.
                if (dataType.equals("bd_supplier") && StringUtils.isNotEmpty(idStr)) {
                    JSONArray ids = json.getJSONArray("ids");
                    QFilter filter = new QFilter("id", "in", ids.toArray(new Long[]{}));
                    DynamicObjectCollection supplier = QueryServiceHelper.query("bd_supplier", "id,name,tx_register_no,societycreditcode", new QFilter[]{filter});
                    DynamicObject dynamicObject;
                    for (int i = 0; i < supplier.size(); i++) {
                        dynamicObject = (DynamicObject) supplier.get(i);
                        if (StringUtils.isNotEmpty(dynamicObject.getString("tx_register_no"))) {
                            if (taxNo.length() > 0) {
                                taxNo.append(",");
                            }
                            taxNo.append(dynamicObject.getString("tx_register_no"));
                        } else if (StringUtils.isNotEmpty(dynamicObject.getString("societycreditcode"))) {
                            if (taxNo.length() > 0) {
                                taxNo.append(",");
                            }
                            taxNo.append(dynamicObject.getString("societycreditcode"));
                        }
                    }
                }
            }
        }
        return taxNo.toString();
    }

    private void download(DynamicObject org, String bizType, String taxNo){
        // The default window runs from the previous day to today, as computed by DateUtils.
        Date endTime = DateUtils.truncateDate(new Date());
        Date startTime = DateUtils.getNextDay(endTime, -1);
        download(org, bizType, taxNo, startTime, endTime);
    }

    /**
     * Builds the request with the buyer tax number from the org's invoice cloud config, the merged
     * seller tax numbers, page 1 of size 50, and invoice types and statuses from StdConfig,
     * falling back to the fixed lists when those keys are absent.
     */
    private void download(DynamicObject org, String bizType, String taxNo, Date startTime, Date endTime){
        InvoiceCloudCfg config = KingdeeInvoiceCloudConfig.getConfig(org);
        Map<String, Object> param = new HashMap<>();
        param.put("buyerTaxNo", config.getTaxRegnum());
        param.put("salerTaxNo", taxNo);
        param.put("startTime", startTime);
        param.put("endTime", endTime);
        param.put("pageNo", 1);
        param.put("pageSize", 50);
        String invoiceTypes = StdConfig.get("invoicecloud.invoiceTypes");
        param.put("invoiceTypes", invoiceTypes != null ? invoiceTypes : "1,2,3,4,5");
        String invoiceStatus = StdConfig.get("invoicecloud.invoiceStatus");
        param.put("invoiceStatus", invoiceStatus != null ? invoiceStatus : "0,1,2,3,4");
        List<InvoiceVO> invoiceVOs = new ArrayList<>();
        //下载发票信息
        APIHelper.invDownload(param, invoiceVOs);
        if(!invoiceVOs.isEmpty()) {
            //解析发票信息
            Invoice4CloudResolveService resolveService = (Invoice4CloudResolveService) ArApServiceAPIFactory.getService(ApInvoiceServiceEnum.CLOUDJSONRESOLVE.getValue());
            InvoiceResolveParam resolveParam = new InvoiceResolveParam();
            resolveParam.setOrgId(org.getLong("id")).setBizType(bizType);
            List<DynamicObject> downloadInv = resolveService.genInvoice(resolveParam, invoiceVOs);
            // A non-empty download that yields no new records is logged as data already
            // downloaded.
            if(downloadInv.size() == 0){
                logger.info("您需要的发票数据已经下载!");
            }
            else{
                logger.info("成功下载发票 " + downloadInv.size() + " 张!");
            }
        }
        else{
            logger.info("没有您需要的发票数据!");
        }
    }

    /**
     * Dispatches the job with biztype PUR, an empty seller tax number and no supplier or dates, so
     * the run uses the default one-day window.
     */
    public static void executeTask(){
        JobInfo jobInfo = new JobInfo();
        jobInfo.setId("InvoiceDownloadTask");
        jobInfo.setName(ResManager.loadKDString("收票单下载定时任务", "InvoiceDownloadTask_0", "fi-ap-business", new Object[0]));
        jobInfo.setJobType(JobType.BIZ);
        jobInfo.setTaskClassname(InvoiceDownloadTask.class.getName());
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        Map<String, Object> params = new HashMap<>();
        params.put("biztype", "PUR");
        params.put("salerTaxNo", "");
        jobInfo.setParams(params);
        JobClient.dispatch(jobInfo);
    }
}
