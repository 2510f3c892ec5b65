/*
 * Blocks cancelling or un-auditing match records that are already confirmed against a financial
 * payable bill (isconfirmfinap is true). When the operation option carries a non-empty
 * invoiceMatchWorkBench variable, invoice ids from all records are gathered and their bill numbers
 * fetched in one query. Each confirmed record then gets one error per invoice row, naming that
 * invoice. Without the variable, each confirmed record gets a single error.
 */
package kd.fi.ap.opplugin.invoicematchv2.validator.sub;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class InvoiceMatchUnConfirmValidator extends InvoiceMatchBaseValidator {
    @Override
    public void execute(AbstractValidator validator) {
        ExtendedDataEntity[] dataEntities = validator.getDataEntities();
        OperateOption option = validator.getOption();
        Map<String, String> variables = option.getVariables();
        String invoiceMatchWorkBench = variables.get("invoiceMatchWorkBench");
        // A null variable and an empty one both take the per-record branch below.
        if(invoiceMatchWorkBench != null && !"".equals(invoiceMatchWorkBench)){
            Set<Long> invoiceIdSet = new HashSet<>(8);
            for(ExtendedDataEntity dataEntity : dataEntities){
                DynamicObject matchRecord = dataEntity.getDataEntity();
                DynamicObjectCollection invoiceMatchColl = matchRecord.getDynamicObjectCollection("invoice_e");
                for(DynamicObject invoiceMatch : invoiceMatchColl){
                    Long invoiceId = invoiceMatch.getLong("id_i");
                    invoiceIdSet.add(invoiceId);
                }
            }

            // One query covers all records instead of one per record; only id and billno are
            // needed to name invoices in the messages.
            DynamicObjectCollection invoiceColl = QueryServiceHelper.query("ap_invoice", "id,billno",
                    new QFilter[]{new QFilter("id",QCP.in,invoiceIdSet)});
            Map<Long, String> invoiceIdAndBillNoMap = new HashMap<>(invoiceColl.size());
            for(DynamicObject invoice : invoiceColl){
                invoiceIdAndBillNoMap.put(invoice.getLong("id"), invoice.getString("billno"));
            }

            for(ExtendedDataEntity dataEntity : dataEntities){
                DynamicObject matchRecord = dataEntity.getDataEntity();
                DynamicObjectCollection invoiceMatchColl = matchRecord.getDynamicObjectCollection("invoice_e");
                boolean isConfirmAp = matchRecord.getBoolean("isconfirmfinap");
                if(isConfirmAp){
                    for(DynamicObject  invoiceMatch: invoiceMatchColl){
                        Long invoiceBillId = invoiceMatch.getLong("id_i");
                        String invoiceBillNo = invoiceIdAndBillNoMap.get(invoiceBillId);
                        // Invoice rows whose invoice was not returned by the query produce no
                        // message.
                        if(invoiceBillNo == null){
                            continue;
                        }
                        addFatalErrorMessage(dataEntity,
                                String.format(ResManager.loadKDString(
                                        "“%1$s”已通过“发票匹配”关联财务应付单，不允许取消匹配。", "InvoiceMatchUnConfirmValidator_1",
                                        "fi-ap-opplugin", new Object[0]), invoiceBillNo));
                    }
                }

            }
        }else{
            // Here the check is per record, so a confirmed record gets exactly one message however
            // many invoice rows it holds.
            for(ExtendedDataEntity dataEntity : dataEntities){
                DynamicObject matchRecord = dataEntity.getDataEntity();
                boolean isConfirmAp = matchRecord.getBoolean("isconfirmfinap");
                if(isConfirmAp){
                    addFatalErrorMessage(dataEntity, String.format(ResManager.loadKDString("已关联财务应付单，不允许反审核。",
                            "InvoiceMatchUnConfirmValidator_0", "fi-ap-opplugin", new Object[0]), matchRecord.getString("billno")));
                }
            }
        }


    }
}
