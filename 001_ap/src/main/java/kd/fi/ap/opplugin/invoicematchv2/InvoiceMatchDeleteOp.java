/*
 * Resets invoices to unmatched after invoice match records are deleted. Once the delete
 * transaction ends, it collects the invoice ids from each record's invoice_e rows and loads those
 * invoices. It clears the match flag, sets matchstatus "0" and restores the unmatched amount and
 * quantities to full totals. This happens on the header and on every entry row, and the invoices
 * are saved in one call. onPreparePropertys loads the two fields that the collection step reads.
 */
package kd.fi.ap.opplugin.invoicematchv2;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.opplugin.invoicematchv2.validator.InvoiceMatchDelValidator;

/**
 * 发票与入库单据关联-删除操作插件
 * 
 */
public class InvoiceMatchDeleteOp extends AbstractOperationServicePlugIn {

	private static final Log logger = LogFactory.getLog(InvoiceMatchDeleteOp.class);

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		// 增加删除的单据校验器
		e.addValidator(new InvoiceMatchDelValidator());
	}

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("invoice_e");
		fieldKeys.add("id_i");
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		DynamicObject[] entities = e.getDataEntities();
		logger.info("InvoiceMatchDeleteOp.endOperationTransaction start");
		logger.info("InvoiceMatchSaveOp.endOperationTransaction writeBackInvoiceForDelete start");
		writeBackInvoiceForDelete(entities);
		logger.info("InvoiceMatchSaveOp.endOperationTransaction writeBackInvoiceForDelete end");
		logger.info("InvoiceMatchDeleteOp.endOperationTransaction end");
	}

	private void writeBackInvoiceForDelete(DynamicObject[] entities) {
		// The set removes duplicate ids when several deleted records point at the same invoice.
		Set<Long> invoiceIds = new HashSet<>(2);
		for (DynamicObject entity : entities) {
			DynamicObjectCollection invEntry = entity.getDynamicObjectCollection("invoice_e");
			for (DynamicObject invRow : invEntry) {
				invoiceIds.add(invRow.getLong("id_i"));
			}
		}
		// Only the fields written here and their source totals are loaded, which is enough for
		// this reset.
		DynamicObject[] invoices = BusinessDataServiceHelper.load("ap_invoice",
				"id,ismatched,matchstatus,pricetaxtotal,unmatchamt,entry.e_pricetaxtotal,entry.e_unmatchamt,entry.e_unmatchqty,entry.quantity,entry.e_unmatchbaseqty,entry.e_baseunitqty",
				new QFilter[]{new QFilter("id", "in", invoiceIds)});
		for (DynamicObject invoice : invoices) {
			invoice.set("ismatched", Boolean.FALSE);
			invoice.set("matchstatus", "0");
			// The header unmatched amount is restored to the full price-tax total, so a total of
			// 1130 gives unmatchamt 1130.
			invoice.set("unmatchamt", invoice.getBigDecimal("pricetaxtotal"));
			DynamicObjectCollection entry = invoice.getDynamicObjectCollection("entry");
			// Every entry row of each invoice is reset, not only the rows listed in the deleted
			// record.
			for (DynamicObject row : entry) {
				row.set("e_unmatchamt", row.getBigDecimal("e_pricetaxtotal"));
				// The quantities are restored from their own totals, so quantity 5 with base
				// quantity 50 gives e_unmatchqty 5 and e_unmatchbaseqty 50.
				row.set("e_unmatchqty", row.getBigDecimal("quantity"));
				row.set("e_unmatchbaseqty", row.getBigDecimal("e_baseunitqty"));
			}
		}
		SaveServiceHelper.save(invoices);
	}

}
