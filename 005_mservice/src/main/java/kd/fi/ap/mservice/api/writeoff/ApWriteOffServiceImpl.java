/*
 * Pushes payable bills into write-off financial payable bills (ap_finapbill) with one fixed
 * conversion rule, whatever rule id the caller passes. Before the push, the distinct source bill
 * ids go through the write-off verifier, and entry-level pushes are refused outright. After the
 * push, invoice-cloud serial numbers given in the parameters are queried from the invoice service
 * by the target bill's organisation. Each returned invoice becomes an inventry row, and the tax
 * deduction logic is then updated across the target bills.
 */
package kd.fi.ap.mservice.api.writeoff;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.fi.ap.enums.InvoiceSrcTypeEnum;
import kd.fi.ap.helper.WriteoffVerify;
import kd.fi.ap.piaozone.InvoiceCollectHelper;
import kd.fi.ap.piaozone.InvoiceHelper;
import kd.fi.ap.vo.CheckResult;
import kd.fi.arapcommon.api.param.AssignBillPushParam;
import kd.fi.arapcommon.api.param.ServiceNameEnum;
import kd.fi.arapcommon.api.push.AbstractPushBillService;
import kd.fi.arapcommon.business.piaozone.info.InvoiceItemVO;
import kd.fi.arapcommon.business.piaozone.info.InvoiceVO;
import kd.fi.arapcommon.business.piaozone.info.QueryInvoiceDetailInfo;
import kd.fi.arapcommon.business.piaozone.kingdee.APIHelper;
import kd.fi.arapcommon.enums.InvoiceType;
import kd.fi.arapcommon.helper.InvoiceTypeHelper;
import kd.fi.arapcommon.util.StringUtils;

/**
 * 应付冲销服务实现
 *
 */
public class ApWriteOffServiceImpl extends AbstractPushBillService {
    /**
     * Fixed conversion rule id used by every push from this service.
     */
    private String writeOffRuleId = "520819751337865216";

    /**
     * Overload for callers without a rule id; it delegates to the overriding method, which forces
     * the fixed rule anyway.
     */
    public List<Object> assignBillPush(String sourEntity, List<AssignBillPushParam> paramList) {
        return assignBillPush(sourEntity, paramList, writeOffRuleId);
    }

    /**
     * 冲销服务下推服务
     *
     * @param sourEntity
     * @param paramList
     * @param ruleId
     * @return
     */
    @Override
    public List<Object> assignBillPush(String sourEntity, List<AssignBillPushParam> paramList, String ruleId) {
        // 固定使用冲销下推规则
        ruleId = writeOffRuleId;
        // The caller's ruleId has been overwritten just above, so any value passed in is ignored.
        return super.assignBillPush(sourEntity, paramList, ruleId);
    }

    /**
     * Both entry-level overloads throw, so a write-off always starts from whole source bills.
     */
    public List<Object> assignBillEntryPush(String sourEntity, String sourEntryEntity, List<AssignBillPushParam> paramList, String ruleId) {
        throw new KDBizException(ResManager.loadKDString("应付单冲销不支持指定源单分录冲销。", "ApWriteOffServiceImpl_0", "fi-ap-mservice", new Object[0]));
    }

    // 选择分录下推，不指定下推规则
    public List<Object> assignBillEntryPush(String sourEntity, String sourEntryEntity, List<AssignBillPushParam> paramList) { throw new KDBizException(ResManager.loadKDString("应付单冲销不支持指定源单分录冲销。", "ApWriteOffServiceImpl_0",
            "fi-ap-mservice", new Object[0])); }

    /**
     * Runs the inherited checks first, then collects the distinct source bill ids and passes them
     * to the write-off verifier. A failed result throws with the verifier's own message. If no ids
     * are collected, the verifier is not called.
     */
    @Override
    protected void checkParam(String sourEntity, String sourEntryEntity, List<AssignBillPushParam> paramList, boolean assignEntry) {
        super.checkParam(sourEntity, sourEntryEntity, paramList, assignEntry);
        // 源单冲销校验
        Set<Long> srcBillIds = paramList.stream().map(param -> param.getSourBillId()).collect(Collectors.toSet());
        if (srcBillIds.size() > 0) {
            CheckResult result = WriteoffVerify.check(srcBillIds.toArray());
            if (!result.isIspass()) {
                throw new KDBizException(result.getMessage());
            }
        }
    }

    /**
     * Target entity key, also used to look up the row type of the inventry collection.
     */
    protected String getTargetEntity() {
        return "ap_finapbill";
    }

    public String getServiceName() {
        return ServiceNameEnum.FINAPWRITEOFF.getValue();
    }

    /**
     * Post-push hook that only adds invoice rows; all other target fields stay as the push
     * produced them.
     */
    @Override
    protected void afterPush(String sourEntity, String sourEntryEntity, List<AssignBillPushParam> paramList, String ruleId, List<DynamicObject> targetBills) {
        // 回写发票信息录入分录
        setInvoiceEntry(paramList, targetBills);
    }

    /**
     * 实现冲销传发票
     * @param paramList
     * @param targetBills
     */
    private void setInvoiceEntry(List<AssignBillPushParam> paramList, List<DynamicObject> targetBills) {
        // Only parameters that carry invoice rows matter. If none do, the method returns before
        // the tax deduction update at its end.
        List<AssignBillPushParam> invoiceParamList = paramList.stream().filter(pushParam -> !pushParam.getTarInvEntrys().isEmpty()).collect(Collectors.toList());
        if (ObjectUtils.isEmpty(invoiceParamList)) {
            return;
        }
        Map<String, Long> invoiceTypePKMap = InvoiceTypeHelper.getInvoiceTypePKMap();
        for (DynamicObject targetBill : targetBills) {
            DynamicObjectCollection targetBillEntries = targetBill.getDynamicObjectCollection(getTargetEntryEntity());
            // 源头id范围
            Set<Long> srcBillIds = new HashSet<>(4);
            // Source bill ids come from each entry's source id field, parsed from its string form.
            // A parameter is therefore used only for bills that were actually pushed from its
            // source bill.
            for (DynamicObject targetBillEntry : targetBillEntries) {
                Object sourIdObj = targetBillEntry.get(getTargetSourIdKey());
                srcBillIds.add(Long.parseLong(sourIdObj.toString()));
            }
            // 发票编号
            Set<String> invSerial = new HashSet<>(8);
            for (AssignBillPushParam pushParam : invoiceParamList) {
                if (!srcBillIds.contains(pushParam.getSourBillId())) {
                    continue;
                }
                // 指定发票分录字段值，取发票云来源的发票流水号
                List<Map<String, Object>> invEntryValues = pushParam.getTarInvEntrys();
                for (Map<String, Object> invRowValue : invEntryValues) {
                    // Only rows whose i_srctype is invcloud contribute serial numbers; other rows
                    // are not carried over. The set removes duplicate serials across parameters.
                    if ("invcloud".equals(invRowValue.get("i_srctype"))) {
                        invSerial.add((String) invRowValue.get("i_serialno"));
                    }
                }
            }
            if (invSerial.isEmpty()) {
                continue;
            }
            //1、查询发票信息
            // 目标单据组织用于查询
            DynamicObject org = targetBill.getDynamicObject("org");
            // Serials are joined with commas into one query, e.g. S1 and S2 become S1,S2. Bills
            // with no serials, or with no invoices returned, are skipped.
            QueryInvoiceDetailInfo queryInvoiceDetail = InvoiceCollectHelper.buildQueryInvoiceDetail(org, String.join(",", invSerial));
            List<InvoiceVO> invoiceVOs = APIHelper.queryInvoiceDetailBySerialNo(queryInvoiceDetail);
            if (ObjectUtils.isEmpty(invoiceVOs)) {
                continue;
            }
            // The row type is read from the target entity metadata so that new rows match the
            // structure of the bill's inventry collection.
            EntryProp prop = (EntryProp) EntityMetadataCache.getDataEntityType(getTargetEntity()).findProperty("inventry");
            DynamicObjectType dt = prop.getDynamicCollectionItemPropertyType();
            // 2、追加发票分录
            for (InvoiceVO invoiceVO : invoiceVOs) {
                DynamicObject invoiceEntry = new DynamicObject(dt);
                String invoiceType = invoiceVO.getInvoiceType();
                invoiceEntry.set("i_invoicetype", InvoiceType.getValue(invoiceType));
                // Invoice types missing from the id map get 0, and computeIfAbsent also stores
                // that 0 under the type in the map.
                invoiceEntry.set("i_invoicetypef7", invoiceTypePKMap.computeIfAbsent(invoiceType, v -> 0L));
                invoiceEntry.set("i_invoicecode", invoiceVO.getInvoiceCode());
                invoiceEntry.set("i_invoiceno", invoiceVO.getInvoiceNo());
                invoiceEntry.set("i_invoicedate", invoiceVO.getInvoiceDate());
                invoiceEntry.set("i_pricetaxtotal", invoiceVO.getTotalAmount());
                invoiceEntry.set("i_canuseamt", invoiceVO.getTotalAmount());
                invoiceEntry.set("i_currency", 1L);
                invoiceEntry.set("i_tax", invoiceVO.getTaxAmount());
                invoiceEntry.set("i_amount", invoiceVO.getInvoiceAmount());
                invoiceEntry.set("i_serialno", invoiceVO.getSerialNo());
                invoiceEntry.set("i_asstactname", invoiceVO.getSalerName());
                invoiceEntry.set("i_buyername", invoiceVO.getBuyerName());
                // The deduction flag is true only when the service reports exactly "1".
                invoiceEntry.set("i_istaxdeduction", "1".equals(invoiceVO.getCanBeDeduction()) ? Boolean.TRUE : Boolean.FALSE);
                invoiceEntry.set("i_remark", StringUtils.trim(invoiceVO.getRemark()));
                invoiceEntry.set("i_srctype", InvoiceSrcTypeEnum.INVOICECOLLECT.getValue());
                invoiceEntry.set("i_issupplement", "0");
                List<InvoiceItemVO> items = invoiceVO.getItems();
                if (!ObjectUtils.isEmpty(items)) {
                    Set<BigDecimal> taxRateSet = items.stream().map(InvoiceItemVO::getTaxRate).collect(Collectors.toSet());
                    // The tax rate is filled only when all items share one rate, multiplied by
                    // 100, e.g. 0.13 becomes 13.00. A shared null rate becomes 0, and mixed rates
                    // leave the field unset.
                    if (taxRateSet.size() == 1) {
                        BigDecimal taxRate = items.get(0).getTaxRate();
                        invoiceEntry.set("i_taxrate", taxRate == null ? BigDecimal.ZERO : taxRate.multiply(BigDecimal.valueOf(100)));
                    }
                }
                // Rows are appended, so any invoice rows already on the bill are kept.
                targetBill.getDynamicObjectCollection("inventry").add(invoiceEntry);
            }
        }
        //3、发票抵扣逻辑
        InvoiceHelper.updateFinTaxDeductionLogic(targetBills.toArray(new DynamicObject[0]),false);
    }

}
