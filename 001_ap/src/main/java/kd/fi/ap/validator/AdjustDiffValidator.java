/*
 * Blocks submit and assign-save of payable bills whose difference between invoice amount and
 * payable amount is outside the range the system parameters allow for adjustment. validate unwraps
 * the batch bills and passes them to the invoice adjust-diff service with an ADJUST parameter that
 * carries the operation key. It then reads back the bill numbers the service grouped under
 * DATANOTINRANGE, and each batch bill whose number is in that group gets one error. Any other
 * groups the service returns are not acted on here.
 */
package kd.fi.ap.validator;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.ap.business.invoice.InvoiceAdjustDiffService;
import kd.fi.ap.enums.InvoiceAdjustEnum;
import kd.fi.ap.enums.InvoiceAdjustFilterEnum;
import kd.fi.ap.piaozone.InvoiceHelper;
import kd.fi.ap.vo.InvoiceAdjustParam;
import kd.fi.arapcommon.enums.ApInvoiceServiceEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;

/**
 * 发票差异调整校验：提交（及指定保存）时，发票金额与应付金额的差异超出系统参数允许范围的单据不允许通过，
 * 否则单据会带着未调整的差异提交
 */
public class AdjustDiffValidator extends AbstractValidator {

    /**
     * 差异调整前置校验读取的字段，与差异调整一致
     */
    @Override
    public Set<String> preparePropertys() {
        return InvoiceHelper.getInvoiceAdjustSelectors();
    }

    @Override
    public void validate() {
        String operateKey = getOperateKey();
        // 与操作插件一致，只有提交和指定保存才进行差异调整
        if (!"submit".equals(operateKey) && !"assignsave".equals(operateKey)) {
            return;
        }
        ExtendedDataEntity[] dataEntities = getDataEntities();
        // An empty batch returns before the service is looked up or called.
        if (dataEntities.length == 0) {
            return;
        }
        // The service takes plain data objects, so the entity wrappers are unwrapped in batch
        // order.
        DynamicObject[] bills = new DynamicObject[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            bills[i] = dataEntities[i].getDataEntity();
        }
        InvoiceAdjustDiffService adjustDiffService = (InvoiceAdjustDiffService) ArApServiceAPIFactory
                .getService(ApInvoiceServiceEnum.INVOCIEADJUST.getValue());
        InvoiceAdjustParam adjustParam = new InvoiceAdjustParam(InvoiceAdjustEnum.ADJUST);
        // The operate key travels in the parameter alongside ADJUST, so the service sees which
        // operation it is validating for.
        adjustParam.setOperateKey(operateKey);
        Map<InvoiceAdjustFilterEnum, Set<String>> notAdjustBillMap = adjustDiffService.preValidateFinApBills(bills, adjustParam);
        Set<String> notInRangeBillNos = notAdjustBillMap.get(InvoiceAdjustFilterEnum.DATANOTINRANGE);
        // A missing or empty DATANOTINRANGE entry means no bill is out of range, and nothing is
        // reported.
        if (notInRangeBillNos == null || notInRangeBillNos.isEmpty()) {
            return;
        }
        // Bills are matched by bill number, not by id, so every batch bill that carries a listed
        // number is flagged.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            String billNo = dataEntity.getDataEntity().getString("billno");
            if (notInRangeBillNos.contains(billNo)) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                        "单据编号“%1$s”：发票金额与应付金额的差异超出系统参数允许的调整范围，请检查发票或单据金额。",
                        "AdjustDiffValidator_0", "fi-ap-opplugin"), billNo));
            }
        }
    }
}
