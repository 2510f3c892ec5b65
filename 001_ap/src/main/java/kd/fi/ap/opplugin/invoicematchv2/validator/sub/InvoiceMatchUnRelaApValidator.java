/*
 * Prevents deleting match records whose invoices already appear in the invoice entry of a
 * financial payable bill. Invoice ids from all records are gathered so that one query finds which
 * of them are referenced, and then each record is scanned again against that set.
 */
package kd.fi.ap.opplugin.invoicematchv2.validator.sub;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class InvoiceMatchUnRelaApValidator extends InvoiceMatchBaseValidator {
    @Override
    public void execute(AbstractValidator validator) {
        ExtendedDataEntity[] dataEntities = validator.getDataEntities();
        Set<Long> invoiceIds = new HashSet<>(2);
        for(ExtendedDataEntity dataEntity : dataEntities){

            DynamicObject matchRecord = dataEntity.getDataEntity();
            DynamicObjectCollection invoiceEntry = matchRecord.getDynamicObjectCollection("invoice_e");
            for(DynamicObject invoiceRow : invoiceEntry){
                invoiceIds.add(invoiceRow.getLong("id_i"));
            }
        }


        // Only the referenced invoice id is read; any payable bill row with a matching
        // inventry.invid marks that invoice as confirmed.
        DynamicObjectCollection finApBill = QueryServiceHelper.query("ap_finapbill", "inventry.invid", new QFilter[]{
                new QFilter("inventry.invid", QCP.in, invoiceIds)
        });
        Set<Long> confirmApInvoiceIds = finApBill.stream().map(temp -> temp.getLong("inventry.invid"))
                .collect(Collectors.toSet());


        for(ExtendedDataEntity dataEntity : dataEntities){
            DynamicObject matchRecord = dataEntity.getDataEntity();
            DynamicObjectCollection invoiceEntry = matchRecord.getDynamicObjectCollection("invoice_e");
            for(DynamicObject invoiceRow : invoiceEntry){
                // A message is added for each matching invoice row, so a record with two such rows
                // receives two identical errors.
                if(confirmApInvoiceIds.contains(invoiceRow.getLong("id_i"))){
                    addFatalErrorMessage(dataEntity, ResManager.loadKDString(
                            "发票匹配确认过财务应付单，不允许删除。", "InvoiceMatchUnRelaApValidator_0", "fi-ap-opplugin", new Object[0]));
                }
            }
        }

    }
}
