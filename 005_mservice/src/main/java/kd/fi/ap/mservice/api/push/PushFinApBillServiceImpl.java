/*
 * Push service that builds ap_finapbill target bills, hooking into the parent push flow at amount
 * calculation, entry and head amount resets, and the post-push step. The amount hooks pass each
 * entry's adjustment amount to the calculator and start every open balance at the freshly computed
 * totals. afterPush then runs in a fixed order: the parent's work, zeroing uninvoiced amounts when
 * the source is an invoice, recomputing quantities when any parameter supplies one, rebuilding
 * plan entries, and finally adding invoice rows. finApBillModel supplies the field names used
 * throughout, and the adjustment subclass shares it.
 */
package kd.fi.ap.mservice.api.push;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.ext.fi.plugin.ArApConvert.InitConvertHelper;
import kd.bos.script.annotations.KSObject;
import kd.fi.ap.enums.InvoiceSrcTypeEnum;
import kd.fi.arapcommon.api.param.AssignBillPushParam;
import kd.fi.arapcommon.api.param.BillHeadAmtParam;
import kd.fi.arapcommon.api.param.CalculatorParam;
import kd.fi.arapcommon.api.param.ServiceNameEnum;
import kd.fi.arapcommon.api.push.AbstractPushBillService;
import kd.fi.arapcommon.business.price.PriceLocalCalculator;
import kd.fi.arapcommon.helper.InvoiceTypeHelper;
import kd.fi.arapcommon.model.FinApBillModel;
import kd.fi.arapcommon.service.plan.split.PlanSplitAndBuilder;

@KSObject
public class PushFinApBillServiceImpl extends AbstractPushBillService {
    /**
     * Field-name holder, protected so subclasses use the same keys.
     */
    protected FinApBillModel finApBillModel = new FinApBillModel();

    @Override
    protected CalculatorParam genCalculatorParam(DynamicObject targetBill, DynamicObject targetBillEntry) {
        // The adjustment amount already on the target entry is copied into the calculator so the
        // computed totals include it.
        CalculatorParam calculatorParam = super.genCalculatorParam(targetBill, targetBillEntry);
        // 调整金额
        calculatorParam.setAdjustAmt(targetBillEntry.getBigDecimal(finApBillModel.E_ADJUSTAMOUNT));
        return calculatorParam;
    }

    /**
     * 重新设置分录单据，应付单业务字段
     */
    @Override
    protected void resetEntryAmtField(PriceLocalCalculator localCalculator, DynamicObject targetBillEntry, List<AssignBillPushParam> paramList) {
        super.resetEntryAmtField(localCalculator, targetBillEntry, paramList);

        // Adjustment amounts are written back from the calculator in both original and local
        // currency.
        targetBillEntry.set(finApBillModel.E_ADJUSTAMOUNT, localCalculator.getAdjustamt());
        targetBillEntry.set(finApBillModel.E_ADJUSTLOCALAMT, localCalculator.getAdjustamtlocal());  // 调整金额(本位币)

        // Open balances start out equal to the totals: pending verification equals the amount,
        // while uninvoiced, unlocked and unsettled equal the price-tax total.
        targetBillEntry.set(finApBillModel.E_UNVERIFYAMT, localCalculator.getAmount());     // 待核销金额=原币金额
        targetBillEntry.set(finApBillModel.E_UNINVOICEDAMT, localCalculator.getPricetaxtotal());  // 未开票金额(原币)

        targetBillEntry.set(finApBillModel.E_UNLOCKAMT, localCalculator.getPricetaxtotal());
        targetBillEntry.set(finApBillModel.E_UNSETTLEAMT, localCalculator.getPricetaxtotal());
        // 待结算金额本位币，初始时等于价税合计本位币
        targetBillEntry.set(finApBillModel.E_UNSETTLELOCALAMT, localCalculator.getPricetaxtotallocal());

    }

    /**
     * 重新设置单据头的金额字段
     */
    @Override
    protected void resetHeadAmtField(DynamicObject targetBill, BillHeadAmtParam billHeadAmtParam) {
        super.resetHeadAmtField(targetBill, billHeadAmtParam);
        targetBill.set(finApBillModel.HEAD_ADJUSTAMOUNT, billHeadAmtParam.getAdjustAmt());  // 调整金额
        targetBill.set(finApBillModel.HEAD_ADJUSTLOCALAMT, billHeadAmtParam.getAdjustAmtLocal());  // 调整金额(本位币)

        // The head mirrors the entry rule, starting each open balance from the summed head totals.
        targetBill.set(finApBillModel.HEAD_UNVERIFYAMOUNT, billHeadAmtParam.getAmount());       // 待核销总金额
        targetBill.set(finApBillModel.HEAD_UNINVOICEDAMT, billHeadAmtParam.getPriceTaxTotal());  // 未开票金额

        targetBill.set(finApBillModel.HEAD_UNSETTLEAMOUNT, billHeadAmtParam.getPriceTaxTotal());
        targetBill.set(finApBillModel.HEAD_UNSETTLELOCALAMT, billHeadAmtParam.getPriceTaxTotalLocal());  // 待结算总金额(本位币)
    }

    /**
     * 单据下推后，做一些额外处理操作
     */
    @Override
    protected void afterPush(String sourEntity, String sourEntryEntity, List<AssignBillPushParam> paramList, String ruleId, List<DynamicObject> targetBills) {
        super.afterPush(sourEntity, sourEntryEntity, paramList, ruleId, targetBills);
        // A bill pushed from an invoice counts as fully invoiced, so uninvoiced amounts are
        // zeroed.
        if ("ap_invoice".equals(sourEntity)) {
            //源单为发票时，将分录的未开票金额置为0
            reSetEntryInvoicedAmt(targetBills);
        }
        // One parameter with a quantity in its target field map is enough to recompute quantities
        // on every target bill, not only on that parameter's bills.
        Optional<AssignBillPushParam> entryPushParamOptional = paramList.stream().filter(entryPushParam -> entryPushParam.getTarFieldValueMap().get("quantity") != null).findAny();
        if (entryPushParamOptional.isPresent()) {
            reSetEntryQty(targetBills);
        }
        //重新拆分生成计划分录
        reSetPlanEntry(targetBills);
        // 根据下推参数中的发票信息生成发票分录
        setInvoiceEntry(paramList, targetBills);
    }

    protected String getTargetEntity() {
        return "ap_finapbill";
    }

    /**
     * 源单为发票时，分录未开票金额置为0，已开票金额等于价税合计
     */
    private void reSetEntryInvoicedAmt(List<DynamicObject> targetBills) {
        for (DynamicObject targetBill : targetBills) {
            targetBill.set(finApBillModel.HEAD_UNINVOICEDAMT, BigDecimal.ZERO);
            DynamicObjectCollection entries = targetBill.getDynamicObjectCollection(getTargetEntryEntity());
            for (DynamicObject entry : entries) {
                entry.set(finApBillModel.E_UNINVOICEDAMT, BigDecimal.ZERO);
                // The invoiced amount takes the entry's price-tax total, so invoiced plus
                // uninvoiced still adds up to it.
                entry.set(finApBillModel.E_INVOICEDAMT, entry.getBigDecimal(finApBillModel.E_PRICETAXTOTAL));
            }
        }
    }

    /**
     * 按下推数量重设分录的基本单位数量和未核销数量
     */
    private void reSetEntryQty(List<DynamicObject> targetBills) {
        for (DynamicObject targetBill : targetBills) {
            DynamicObjectCollection entries = targetBill.getDynamicObjectCollection(getTargetEntryEntity());
            for (DynamicObject entry : entries) {
                DynamicObject baseunit = entry.getDynamicObject(finApBillModel.E_BASEUNIT);
                BigDecimal quantity = entry.getBigDecimal(finApBillModel.E_QUANTITY); // 数量
                BigDecimal covertRate = entry.getBigDecimal(finApBillModel.E_UNITCOEFFICIENT);
                // The base-unit quantity is derived from the entry quantity and its unit
                // coefficient, while the unverified quantity is set to the entry quantity itself.
                BigDecimal baseQty = InitConvertHelper.getBaseunitqty(quantity, covertRate, baseunit);
                entry.set(finApBillModel.E_BASEUNITQTY, baseQty);
                entry.set(finApBillModel.E_UNVERIFYQTY, quantity);
            }
        }
    }

    //重新拆分生成计划分录
    private void reSetPlanEntry(List<DynamicObject> targetBills) {
        // This runs after the quantity reset so the split plan entries use the final amounts and
        // quantities.
        PlanSplitAndBuilder.splitAndBuild(targetBills.toArray(new DynamicObject[0]));
    }

    private void setInvoiceEntry(List<AssignBillPushParam> paramList, List<DynamicObject> targetBills) {
        //过滤关联发票的参数
        List<AssignBillPushParam> invoiceParamList = paramList.stream()
                .filter(pushParam -> !pushParam.getTarInvEntrys().isEmpty())
                .collect(Collectors.toList());
        // Without any parameter carrying invoice rows, no target bill is touched.
        if (ObjectUtils.isEmpty(invoiceParamList)) { // 如果没有关联发票的下推，直接返回
            return;
        }
        InvoiceTypeHelper.getInvoiceTypePKMap();
        for (DynamicObject targetBill : targetBills) {
            // 目标单分录
            DynamicObjectCollection targetBillEntries = targetBill.getDynamicObjectCollection(getTargetEntryEntity());
            // Source bill ids of this bill's entries decide which push parameters feed its invoice
            // rows; each entry's source id is parsed from its string form.
            Set<Long> srcBillIds = new HashSet<>(4);
            for (DynamicObject targetBillEntry : targetBillEntries) {
                Object sourIdObj = targetBillEntry.get(getTargetSourIdKey());
                srcBillIds.add(Long.parseLong(sourIdObj.toString()));
            }
            Set<String> invSerial = new HashSet<>(8);
            for (AssignBillPushParam pushParam : invoiceParamList) {
                // Parameters pushed from other source bills are skipped, so invoice rows are not
                // copied onto unrelated target bills.
                if (!srcBillIds.contains(pushParam.getSourBillId())){
                    continue;
                }
                List<Map<String, Object>> invEntryValues = pushParam.getTarInvEntrys();
                for (Map<String, Object> invRowValue : invEntryValues) {
                    // Only rows whose source type is "invcloud" are taken; the set drops
                    // duplicates, so a serial number given by two parameters yields one row.
                    if ("invcloud".equals(invRowValue.get("i_srctype"))) {
                        invSerial.add((String) invRowValue.get("i_serialno"));
                    }
                }
            }
            // A bill with no matching serial numbers is left unchanged.
            if(invSerial.isEmpty()){
                continue;
            }
            // 目标单结构
            EntryProp prop = (EntryProp) EntityMetadataCache.getDataEntityType(getTargetEntity())
                    .findProperty("inventry");
            // New rows take the item type of the target entity's inventry collection, so they
            // match the bill's own rows.
            DynamicObjectType dt = prop.getDynamicCollectionItemPropertyType();
            for (String serialNo : invSerial) {
                DynamicObject invoiceEntry = new DynamicObject(dt);
                invoiceEntry.set("i_serialno", serialNo);
                // Added rows are marked with the supplier-coordinate source type, not the incoming
                // "invcloud".
                invoiceEntry.set("i_srctype", InvoiceSrcTypeEnum.SUPPLIERCOORDINATE.getValue());
                targetBill.getDynamicObjectCollection("inventry").add(invoiceEntry);
            }
        }
    }

    public String getServiceName() {
        // Name under which this push service is identified.
        return ServiceNameEnum.PUSHFINAP.getValue();
    }
}
