/*
 * Validates the cancel-assign operation on financial payable bills (ap_finapbill), adding errors
 * or messages per bill. Bill and org ids for the batch are first sent to ReplaceInvoiceHelper in
 * one call to find bills with pending invoice-replacement records. Each bill is then checked in
 * turn: a bill in status "A" gets an error and nothing more. Any other bill is checked for
 * assigned invoice rows, for the org's ap_033 parameter against audited status "C", and for
 * pending replacement records. Each org's parameter value is cached in paramMap, so it is read
 * once per org.
 */
package kd.fi.ap.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.ap.enums.InvoiceSrcTypeEnum;
import kd.fi.ap.piaozone.ReplaceInvoiceHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;

/**
 * 描述：财务应付单取消指定校验规则
 *
 */
public class FinApAntiAssignValidator extends AbstractValidator {
    @Override
    public void validate() {

        OperateOption option = this.getOption();
        option.getVariables();
        // 组织id -> 参数ap_033
        Map<Long, Boolean> paramMap = new HashMap<>(8);

        Set<Long> orgIds = new HashSet<>(8);
        List<Long> billIds = new ArrayList<>(16);
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            orgIds.add(info.getLong("org.id"));
            billIds.add(info.getLong("id"));
        }

        // Only the key set of this map is used below: a bill id present as a key means the bill
        // has a pending record.
        Map<Long, Set<Long>> onTheWayBillIdsMap = ReplaceInvoiceHelper.returnOnTheWayBillIds(
                "ap_finapbill", orgIds, billIds);

        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            // 暂存状态的单据不允许取消指定
            if ("A".equals(info.getString("billstatus"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("状态为暂存态的单据不允许取消指定。", "FinApAntiAssignValidator_3", "fi-ap-opplugin"));
            } else {
                String billStatus = info.getString("billstatus");
                long orgPk = info.getLong("org.id");
                Boolean param = paramMap.get(orgPk);
                // Lazily fills the per-org cache, so bills sharing an org trigger a single
                // parameter lookup.
                if (param == null) {
                    param = SystemParameterHelper.getAPBooleanParam(orgPk, "ap_033");
                    paramMap.put(orgPk, param);
                }
                DynamicObjectCollection invEntrys = info.getDynamicObjectCollection("inventry");
                Set<String> entrySrctypes = new HashSet<>(8);

                for (DynamicObject invEntry : invEntrys) {
                    entrySrctypes.add(invEntry.getString("i_srctype"));
                }

                // A bill with no invoice rows gets an error, and neither the parameter check nor
                // the source-type check runs for it.
                if (invEntrys.isEmpty()) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("没有指定发票，无需取消指定。", "FinApAntiAssignValidator_0", "fi-ap-opplugin"));
                } else {
                    // With ap_033 on, a bill in status "C" may not release invoices.
                    if (param && "C".equals(billStatus)) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("单据已审核，不允许释放发票。如需释放发票，请先反审核单据。", "FinApAntiAssignValidator_1", "fi-ap-opplugin"));
                    }

                    // A message is added only when no invoice row has the assign-invoice source
                    // type; one matching row among several is enough to pass.
                    boolean contains = entrySrctypes.contains(InvoiceSrcTypeEnum.ASSIGNINVOICE.getValue());
                    if (!contains) {
                        addMessage(dataEntity, ResManager.loadKDString("发票明细的行来源不为“应付指定发票”，无需取消指定。\n若需释放发票请按以下内容处理：行来源为“发票采集”、“应收协同”、“供应商协同”，需删除发票行；"
                                + "行来源为“发票指定应付”，需找到对应收票单进行取消指定；行来源为“发票下推”、“发票匹配”，需删除应付单。", "FinApAntiAssignValidator_2", "fi-ap-opplugin"));
                    }
                }

                // 判断是否有未审核的换票记录
                if (onTheWayBillIdsMap.containsKey(info.getLong("id"))) {
                    addMessage(dataEntity, String.format(ResManager.loadKDString("单据编号“%1$s”：操作失败。存在未审核的换票记录，请通过“联查>查看换票记录”删除或审核换票记录后重试。", "FinApAntiAssignValidator_4",
                            "fi-ap-opplugin"), info.getString("billno")));
                }
            }
        }
    }
}
