/*
 * Prepares invoice match records for unaudit by zeroing the current-invoice quantity and amount
 * fields on their numbered match object entries before the operation transaction executes.
 * onPreparePropertys adds those fields, plus matchrelation and the invoice_e rows, to the loaded
 * properties, and InvoiceMatchUnauditValidator is registered for the operation.
 */
package kd.fi.ap.opplugin.invoicematchv2;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.ap.business.invoicematchv2.helper.InvoiceMatchHelper;
import kd.fi.ap.opplugin.invoicematchv2.validator.InvoiceMatchUnauditValidator;

public class InvoiceMatchUnAuditOp extends AbstractOperationServicePlugIn {

    private static final Log logger =  LogFactory.getLog(InvoiceMatchUnAuditOp.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator( new InvoiceMatchUnauditValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // The zeroing changes the data entities in place before the transaction executes; nothing
        // is saved explicitly in this class.
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] entities = e.getDataEntities();
        logger.info("InvoiceMatchUnAuditOp.beforeExecuteOperationTransaction start");
        logger.info("InvoiceMatchUnAuditOp.beforeExecuteOperationTransaction clearCurInvoiceField start");
        clearCurInvoiceField(entities);
        logger.info("InvoiceMatchUnAuditOp.beforeExecuteOperationTransaction clearCurInvoiceField end");
        logger.info("InvoiceMatchUnAuditOp.beforeExecuteOperationTransaction end");
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Keys are added for suffixes 1 through getMatchObjectEntryNumber() inclusive: each
        // numbered match object entry plus its eight current-invoice fields, the same fields
        // clearCurInvoiceField sets to zero.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("matchrelation");
        fieldKeys.add("billno");
        fieldKeys.add("isconfirmfinap");
        fieldKeys.add("invoice_e");
        fieldKeys.add("invoice_e.id_i");
        // 需要修改的字段
        for (int i = 1; i <= InvoiceMatchHelper.getMatchObjectEntryNumber(); i++) {
            String suffix = InvoiceMatchHelper.getSuffix(i);
            fieldKeys.add("matchobjectentry_" + suffix);
            fieldKeys.add("matchobjectentry_" + suffix + "." + "curinvoiceqty_" + suffix);
            fieldKeys.add("matchobjectentry_" + suffix + "." + "curinvoicebaseqty_" + suffix);
            fieldKeys.add("matchobjectentry_" + suffix + "." + "curinvoiceamt_" + suffix);
            fieldKeys.add("matchobjectentry_" + suffix + "." + "curinvoicetax_" + suffix);
            fieldKeys.add("matchobjectentry_" + suffix + "." + "curinvoicetotalamt_" + suffix);
            fieldKeys.add("matchobjectentry_" + suffix + "." + "curinvoicelocalamt_" + suffix);
            fieldKeys.add("matchobjectentry_" + suffix + "." + "curinvoicelocaltax_" + suffix);
            fieldKeys.add("matchobjectentry_" + suffix + "." + "curinvoicelocaltotalamt_" + suffix);
        }
    }

    private void clearCurInvoiceField(DynamicObject[] entities) {
        for (DynamicObject entity : entities) {
            DynamicObject matchRelation = entity.getDynamicObject("matchrelation");
            DynamicObjectCollection matchRelationEntry = matchRelation.getDynamicObjectCollection("entry");
            // The bound is the row count of matchrelation's entry, not
            // getMatchObjectEntryNumber(): i runs from 1 while below that count, so 3 relation
            // rows clear the entries for suffixes of 1 and 2, and 0 or 1 rows clear none.
            for (int i = 1; i < matchRelationEntry.size(); i++) {
                String suffix = InvoiceMatchHelper.getSuffix(i);
                DynamicObjectCollection matchObjectEntry = entity.getDynamicObjectCollection("matchobjectentry_" + suffix);
                // All eight current-invoice values of every row are reset to zero, local currency
                // ones included.
                for (DynamicObject matchObjectRow : matchObjectEntry) {
                    matchObjectRow.set("curinvoiceqty_" + suffix, BigDecimal.ZERO);
                    matchObjectRow.set("curinvoicebaseqty_" + suffix, BigDecimal.ZERO);
                    matchObjectRow.set("curinvoiceamt_" + suffix, BigDecimal.ZERO);
                    matchObjectRow.set("curinvoicetax_" + suffix, BigDecimal.ZERO);
                    matchObjectRow.set("curinvoicetotalamt_" + suffix, BigDecimal.ZERO);
                    matchObjectRow.set("curinvoicelocalamt_" + suffix, BigDecimal.ZERO);
                    matchObjectRow.set("curinvoicelocaltax_" + suffix, BigDecimal.ZERO);
                    matchObjectRow.set("curinvoicelocaltotalamt_" + suffix, BigDecimal.ZERO);
                }
            }
        }
    }
}
