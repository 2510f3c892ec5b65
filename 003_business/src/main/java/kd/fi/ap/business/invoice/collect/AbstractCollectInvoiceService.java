/*
 * Template for collecting invoices onto bills. collectInvoice builds the invoices to collect,
 * keyed by serial number, through the abstract analysisInvoiceData. It then runs the before,
 * write-back and after hooks, which do nothing here, and builds the result from the map's keys.
 * The one-argument overload sets isForm and passes null entities. Subclasses can also use helpers
 * that submit and audit invoices still in status A, that map operation errors back to bill
 * numbers, that pull serial numbers from returned data, and that show a counterparty mismatch
 * warning on the form.
 */
package kd.fi.ap.business.invoice.collect;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Label;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ap.enums.ApplyInvSrcTypeEnum;
import kd.fi.ap.enums.InvoiceSrcTypeEnum;
import kd.fi.ap.enums.ReplaceInvSrcTypeEnum;
import kd.fi.ap.piaozone.InvoiceHelper;
import kd.fi.ap.vo.CloudInvoiceResultVO;
import kd.fi.ap.vo.InvoiceCollectParam;
import kd.fi.arapcommon.business.piaozone.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.StringUtils;

/**
 * 抽象的收票逻辑服务类
 */
public abstract class AbstractCollectInvoiceService implements ICollectInvoiceService {

    protected static final Log logger = LogFactory.getLog(AbstractCollectInvoiceService.class);

    //收票操作参数
    protected InvoiceCollectParam collectParam;

    /**
     * Set to true by the form overload; nothing in this class sets it back to false, so the flag
     * stays on the instance for later calls.
     */
    protected boolean isForm = false;

    @Override
    public CloudInvoiceResultVO collectInvoice(InvoiceCollectParam collectParam, DynamicObject[] entities) {
        logger.info("InvoiceCollectService collectInvoice_1 begin ");
        logger.info("InvoiceCollectService collectInvoice isForm : " + isForm);
        // Stored before any hook runs, because subclass hooks and the helpers below read
        // collectParam rather than a parameter.
        this.collectParam = collectParam;
        //解析发票数据,本次需要收票的发票数据
        Map<String, DynamicObject> invoiceMap = this.analysisInvoiceData(entities);
        logger.info("InvoiceCollectService collectInvoice invoiceMap is : " + invoiceMap.keySet());
        //收票前
        this.beforeCollectInvoice(entities, invoiceMap);
        //回写单据
        this.writeBackBills(entities, invoiceMap);
        //收票后
        this.afterCollectInvoice(entities, invoiceMap);
        //返回数据
        return this.processResultVO(entities, invoiceMap);
    }

    @Override
    public CloudInvoiceResultVO collectInvoice(InvoiceCollectParam collectParam) {
        logger.info("InvoiceCollectService collectInvoice_2 begin ");
        this.isForm = true;
        // Entities are null on this path, so hooks reached from a form must not rely on the bill
        // array.
        return this.collectInvoice(collectParam, null);
    }

    /**
     * 解析本次需要收票的发票数据
     *
     * @param entities 单据
     */
    protected abstract Map<String, DynamicObject> analysisInvoiceData(DynamicObject[] entities);

    protected void beforeCollectInvoice(DynamicObject[] entities, Map<String, DynamicObject> invoiceMap) {
    }

    protected void writeBackBills(DynamicObject[] entities, Map<String, DynamicObject> invoiceMap) {
    }

    protected void afterCollectInvoice(DynamicObject[] entities, Map<String, DynamicObject> invoiceMap) {

    }

    /**
     * 组装收票结果，记录已处理的发票流水号
     *
     * @param entities
     * @param invoiceMap
     * @return
     */
    protected CloudInvoiceResultVO processResultVO(DynamicObject[] entities, Map<String, DynamicObject> invoiceMap) {
        CloudInvoiceResultVO resultVO = new CloudInvoiceResultVO();
        // Every serial number collected this time goes into hasRemoveSerialNos; an empty map gives
        // a result with empty lists.
        if (!invoiceMap.isEmpty()) {
            resultVO.getHasRemoveSerialNos().addAll(invoiceMap.keySet());
        }
        return resultVO;
    }

    /**
     * 校验发票是否存在，并对暂存状态的发票执行提交和审核
     *
     * @param needAuditInvoiceMap
     * @param entities
     */
    protected void executeAuditForInvoice(Map<Long, String> needAuditInvoiceMap, DynamicObject[] entities) {
        // A null or empty map returns at once, without querying or running any operation.
        if (ObjectUtils.isEmpty(needAuditInvoiceMap)) {
            return;
        }
        QFilter filter = new QFilter("id", "in", needAuditInvoiceMap.keySet());
        DynamicObjectCollection invoices = QueryServiceHelper.query("ap_invoice", "id,billno,billstatus", new QFilter[]{filter});
        // Existence is checked for all requested ids before any status filtering, and a non-empty
        // message aborts the whole collection.
        String errorMessage = InvoiceHelper.validatorInvoiceExist(needAuditInvoiceMap, invoices.toArray(new DynamicObject[0]));
        if(!ObjectUtils.isEmpty(errorMessage)){
            throw new KDBizException(errorMessage);
        }
        // Invoices whose billstatus is not A are removed from the caller's map, so only status A
        // invoices are submitted and audited, and the caller sees the reduced map.
        for (DynamicObject invoice : invoices) {
            if (!"A".equals(invoice.getString("billstatus"))) {
                needAuditInvoiceMap.remove(invoice.getLong("id"));
            }
        }
        if (!needAuditInvoiceMap.isEmpty()) {
            // One option object serves both operations; finBillno is taken from the first bill
            // only.
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("isreffin", "true");
            operateOption.setVariableValue("WF", "false");
            operateOption.setVariableValue("finBillno", entities[0].getString("billno"));// 当前单据的单据编号
            operateOption.setVariableValue("ishasright", "true");
            OperationResult submitResult = OperationServiceHelper.executeOperate("submit",
                    "ap_invoice", needAuditInvoiceMap.keySet().toArray(new Long[0]), operateOption);
            // A failed submit throws inside assertResult, so audit runs only after a fully
            // successful submit.
            this.assertResult(submitResult, entities);
            OperationResult auditResult = OperationServiceHelper.executeOperate("audit",
                    "ap_invoice", needAuditInvoiceMap.keySet().toArray(new Long[0]), operateOption);
            this.assertResult(auditResult, entities);
        }
    }

    /**
     * 提交和审核之后结果判断，失败时按单据编号汇总错误信息并抛出异常
     * @param result
     * @param entities
     */
    private void assertResult(OperationResult result, DynamicObject[] entities) {
        if (result.isSuccess()){
            return;
        }
        // Detailed infos are turned into one message per error. Without them the method falls back
        // to the result's overall message.
        List<IOperateInfo> validateInfos = result.getAllErrorOrValidateInfo();
        if (validateInfos != null && !validateInfos.isEmpty()) {
            String entityName = entities[0].getDataEntityType().getName();
            // The source types that count as collected rows depend on the bill type: one for
            // payment apply, two for the financial payable bill, and one for every other entity.
            Set<String> invSrcTypes = new HashSet<>(4);
            if ("ap_payapply".equals(entityName)) {
                invSrcTypes.add(ApplyInvSrcTypeEnum.INVOICECOLLECT.getValue());
            } else if ("ap_finapbill".equals(entityName)) {
                invSrcTypes.add(InvoiceSrcTypeEnum.INVOICECOLLECT.getValue());
                invSrcTypes.add(InvoiceSrcTypeEnum.SUPPLIERCOORDINATE.getValue());
            } else {
                invSrcTypes.add(ReplaceInvSrcTypeEnum.INVOICECOLLECT.getValue());
            }
            StringBuilder sb = new StringBuilder();
            for (IOperateInfo err : validateInfos) {
                // The error's primary key is an invoice id, cast to Long and matched against each
                // bill's invoice rows.
                Long pkValue = (Long) err.getPkValue();
                String billNo = "";
                // The first bill that holds a collected row for that invoice supplies the prefix.
                // If no bill matches, the prefix stays empty and only the raw error message is
                // appended.
                for (DynamicObject bill : entities) {
                    List<DynamicObject> errorPks;
                    // Replace-invoice applies keep invoices in newinventry with n_invid and
                    // n_srctype; every other bill type uses inventry with invid and i_srctype.
                    if ("ap_replaceinvapply".equals(entityName)) {
                        DynamicObjectCollection inventries = bill.getDynamicObjectCollection("newinventry");
                        errorPks = (List<DynamicObject>) inventries.stream().filter(
                                inventry -> inventry.getLong("n_invid") == pkValue && invSrcTypes.contains(inventry.getString("n_srctype")))
                                .collect(Collectors.toList());
                    } else {
                        DynamicObjectCollection inventries = bill.getDynamicObjectCollection("inventry");
                        errorPks = (List<DynamicObject>) inventries.stream().filter(
                                inventry -> inventry.getLong("invid") == pkValue && invSrcTypes.contains(inventry.getString("i_srctype")))
                                .collect(Collectors.toList());
                    }
                    if (errorPks.isEmpty()) {
                        continue;
                    }
                    if ("ap_payapply".equals(entityName)) {
                        billNo = ResManager.loadKDString("\u4ed8\u6b3e\u7533\u8bf7\u5355\u7f16\u53f7\u201c%s\u201d\u5bf9\u5e94\u7684\u6536\u7968\u5355",
                                "AbstractCollectInvoiceService_1", "fi-ap-business",
                                new Object[0]);
                    } else if ("ap_finapbill".equals(entityName)) {
                        billNo = ResManager.loadKDString("\u8d22\u52a1\u5e94\u4ed8\u5355\u7f16\u53f7%s\u5bf9\u5e94\u7684\u6536\u7968\u5355",
                                "AbstractCollectInvoiceService_0", "fi-ap-business",
                                new Object[0]);
                    } else {
                        billNo = ResManager.loadKDString("\u6362\u7968\u7533\u8bf7\u7f16\u53f7\u201c%s\u201d\u5bf9\u5e94\u7684\u6536\u7968\u5355\uff1a",
                                "AbstractCollectInvoiceService_4", "fi-ap-business",
                                new Object[0]);
                    }
                    // The localized template's %s is filled with that bill's billno.
                    billNo = String.format(billNo, bill.getString("billno"));
                    break;
                }
                // Each error gets its own line. Two errors on invoices of the same bill give two
                // lines with the same bill prefix.
                sb.append(billNo).append(err.getMessage()).append('\n');
            }
            // All lines travel under the ARAP_OPERATION_RESULT error code in one exception.
            ErrorCode errorCode = new ErrorCode("ARAP_OPERATION_RESULT", sb.toString());
            throw new KDBizException(errorCode);
        } else {
            throw new KDBizException(result.getMessage());
        }
    }

    protected List<String> getOriginalSerialNos(Map<String, String> returnData) {
        // A non-empty msg value takes precedence; only when it is empty are serial numbers read
        // from invoiceData.
        String serialNosStr = returnData.get("msg");
        if (StringUtils.isEmpty(serialNosStr)) {
            StringBuilder buf = new StringBuilder();
            JSONArray invoiceData = JSON.parseArray(JSON.toJSONString(returnData.get("invoiceData")));
            if (invoiceData != null && invoiceData.size() > 0) {
                for (Object invoiceDatum : invoiceData) {
                    JSONObject invoice = (JSONObject) invoiceDatum;
                    if (invoice != null) {
                        // Each serialNo is followed by a comma. For example, serials A1 and B2
                        // give "A1,B2,", and split drops the trailing empty piece, so the list is
                        // [A1, B2].
                        String serialNo = invoice.get("serialNo").toString();
                        buf.append(serialNo);
                        buf.append(',');
                    }
                }
                serialNosStr = buf.toString();
            }
        }
        logger.info("AbstractCollectInvoiceService getOriginalSerialNos---\u8fd4\u56de\u7684\u53d1\u7968\u6d41\u6c34\u53f7\u662f" + serialNosStr);
        // With neither msg nor usable invoiceData, an empty list is returned rather than null.
        if (ObjectUtils.isEmpty(serialNosStr)) {
            return new ArrayList<>(2);
        }
        return Arrays.stream(serialNosStr.split(",")).collect(Collectors.toList());
    }

    /**
     * 根据发票的开票公司数据动态设置标签，适用导入、拍照确认等收票情况
     *
     * @param invoiceMap
     */
    protected void invoiceAsstactWarn(Map<String, DynamicObject> invoiceMap) {
        // Needs a form view in collectParam; the counterparty and org are read from the form's
        // model, not from the invoices.
        IDataModel model = collectParam.getFormView().getModel();
        DynamicObject dataEntity = model.getDataEntity();
        String entityName = model.getDataEntityType().getName();
        boolean hasConfigWarn = false;
        String asstName = null;
        DynamicObject org;
        // Financial payable bills use the header counterparty and org. Other bills use the first
        // entry's e_asstact and the applyorg field, leaving asstName null when there are no
        // entries.
        if ("ap_finapbill".equals(entityName)) {
            asstName = dataEntity.getString("asstact.name");
            org = (DynamicObject) model.getValue("org");
        } else {
            DynamicObjectCollection entry = dataEntity.getDynamicObjectCollection("entry");
            if (!entry.isEmpty()) {
                asstName = entry.get(0).getString("e_asstact.name");
            }
            org = (DynamicObject) model.getValue("applyorg");
        }
        if (null != org) {
            Set<Long> orgIds = new HashSet<>(1);
            Long orgId = org.getLong("id");
            orgIds.add(orgId);
            Map<Long, DynamicObject> configByOrg = KingdeeInvoiceCloudConfig.getErConfigByOrg(orgIds);
            // The warning is wanted when the org has no config, or when identicalpartyinvcom is
            // "2" or empty. Any other value hides the warning area.
            DynamicObject config = configByOrg.get(orgId);
            //未查到配置，或配置值为“2”或空时，需要显示提示
            hasConfigWarn = EmptyUtils.isEmpty(config)
                    || (config != null && ("2".equals(config.getString("identicalpartyinvcom"))
                    || "".equals(config.getString("identicalpartyinvcom"))));
            //无需提示时隐藏提示区域
            if (!hasConfigWarn){
                collectParam.getFormView().setVisible(false, "invasstactinfoflex");
            }
        }

        //无需提示或没有往来户名称时不做预警
        if (!hasConfigWarn || asstName == null) {
            // When the org is null, hasConfigWarn stays false, so the method returns here without
            // changing visibility.
            return;
        }
        // Names are compared after trimming. The first invoice whose issuing company differs sets
        // the label and shows the area, then the loop stops, so only one message appears however
        // many invoices differ.
        for (Map.Entry<String, DynamicObject> entrySet : invoiceMap.entrySet()) {
            DynamicObject invoice = entrySet.getValue();
            //发票开票公司与单据往来户一致时跳过
            if (asstName.trim().equals(invoice.getString("asstactname").trim())) {
                continue;
            }
            String showMessage;
            if ("ap_finapbill".equals(entityName)) {
                showMessage = ResManager.loadKDString("\u5e94\u4ed8\u5355\u5f80\u6765\u6237\u4e0e\u53d1\u7968\u5f00\u7968\u516c\u53f8\u4e0d\u4e00\u81f4\u3002",
                        "AbstractCollectInvoiceService_2", "fi-ap-business", new Object[0]);
            } else {
                showMessage = ResManager.loadKDString("\u4ed8\u6b3e\u7533\u8bf7\u5355\u201c\u6536\u6b3e\u4f9b\u5e94\u5546\u201d\u4e0e\u201c\u5f00\u7968\u516c\u53f8\u201d\u4e0d\u4e00\u81f4\uff0c\u8bf7\u5173\u6ce8\u3002",
                        "AbstractCollectInvoiceService_3", "fi-ap-business", new Object[0]);
            }
            Label label = (Label) collectParam.getFormView().getControl("invasstactinfo_labelap");
            label.setText(showMessage);
            collectParam.getFormView().setVisible(true, "invasstactinfoflex");
            break;
        }
    }

}
