/*
 * Writes the result of saving invoice match records back to the linked invoices. It first collects
 * invoice ids from each record's invoice_e rows. In detail match mode it also maps each invoice
 * entry id to the row's material for PUR rows or expense item for others. It then adds concurrency
 * control on those ids and loads the invoices. Any invoice not in status "C" is rejected. Each
 * remaining invoice is set fully matched with zero unmatched values, and mapped entry rows whose
 * item differs take the item from the record. All invoices are saved together at the end.
 */
package kd.fi.ap.opplugin.invoicematchv2;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.business.invoicematchv2.bean.MatchMode;
import kd.fi.ap.opplugin.invoicematchv2.validator.InvoiceMatchSaveValidator;
import kd.fi.arapcommon.service.concurrency.ConcurrencyCtrlUtil;

/**
 * 发票与入库单据关联-保存操作插件
 * 
 */
public class InvoiceMatchSaveOp extends AbstractOperationServicePlugIn {

	private static final Log logger = LogFactory.getLog(InvoiceMatchSaveOp.class);

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		// 增加保存的单据校验器
		e.addValidator(new InvoiceMatchSaveValidator());
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		DynamicObject[] entities = e.getDataEntities();
		logger.info("InvoiceMatchSaveOp.endOperationTransaction start");
		logger.info("InvoiceMatchSaveOp.endOperationTransaction writeBackInvoiceForSave start");
		writeBackInvoiceForSave(entities);
		logger.info("InvoiceMatchSaveOp.endOperationTransaction writeBackInvoiceForSave end");
		logger.info("InvoiceMatchSaveOp.endOperationTransaction end");
	}

	private void writeBackInvoiceForSave(DynamicObject[] entities) {
		// 收集匹配记录中更新后的物料ID或费用项目ID并写入到发票分录中
		Set<Long> invoiceIds = new HashSet<>(2);
		// Keyed by invoice entry id; if two rows share an entry id, the later row's item replaces
		// the earlier one.
		Map<Long, DynamicObject> entryId2MaterialOrExpenseitemMap = new HashMap<>(2);
		for (DynamicObject entity : entities) {
			String matchMode = entity.getString("matchmode");
			DynamicObjectCollection invEntry = entity.getDynamicObjectCollection("invoice_e");
			for (DynamicObject invRow : invEntry) {
				invoiceIds.add(invRow.getLong("id_i"));
				// Only detail mode fills the map, so in any other mode the invoices' materials and
				// expense items are left unchanged.
				if (MatchMode.DETAIL.VALUE().equals(matchMode)) {
					String bizType = invRow.getString("biztype_i");
					// PUR rows map the material and skip the expense-item put; any other biztype,
					// including null, maps the expense item.
					if ("PUR".equals(bizType)) {
						entryId2MaterialOrExpenseitemMap.put(
								invRow.getLong("entryid_i"),
								invRow.getDynamicObject("material_i")
						);
						continue;
					}
					entryId2MaterialOrExpenseitemMap.put(
						invRow.getLong("entryid_i"), invRow.getDynamicObject("expenseitem_i")
					);
				}
			}
		}
		//增加并发控制
		ConcurrencyCtrlUtil.addCtrlInTX("ap_invoice", "invoicematch", invoiceIds, false);
		// The entry fields loaded here cover the zeroed amounts and every field changed when a
		// material is replaced.
		DynamicObject[] invoices = BusinessDataServiceHelper.load("ap_invoice",
				"id,billno,biztype,billstatus,ismatched,matchstatus,unmatchamt,entry.id,entry.e_unmatchamt,entry.e_unmatchqty,entry.e_unmatchbaseqty,entry.material,entry.expenseitem,entry.e_unmatchbaseqty,entry.measureunit,entry.e_baseunit,entry.e_baseunitqty,entry.spectype,entry.quantity,entry.e_materialversion",
				new QFilter[]{new QFilter("id", "in", invoiceIds)});
		for (DynamicObject invoice : invoices) {
			// The first invoice not in status "C" throws and ends the loop before the save call,
			// so no invoice is saved by this method.
			if (!"C".equals(invoice.getString("billstatus"))) {
				String billNo = invoice.getString("billno");
				throw new KDBizException(
						String.format(ResManager.loadKDString("收票单“%1$s”未审核，不允许匹配。",
								"InvoiceMatchSaveOp_0", "fi-ap-opplugin", new Object[0]), billNo)
				);
			}
			invoice.set("ismatched", Boolean.TRUE);
			// Status "2" is the matched counterpart of the "0" written when a match record is
			// deleted.
			invoice.set("matchstatus", "2");
			invoice.set("unmatchamt", BigDecimal.ZERO);
			DynamicObjectCollection entry = invoice.getDynamicObjectCollection("entry");
			for (DynamicObject row : entry) {
				row.set("e_unmatchamt", BigDecimal.ZERO);
				row.set("e_unmatchqty", BigDecimal.ZERO);
				row.set("e_unmatchbaseqty", BigDecimal.ZERO);
			}
			// 匹配记录中更新后的物料ID或费用项目ID与发票中不一致且entryId2MaterialOrExpenseitemMap不为空时，更新发票分录关联物料或费用中的明细择匹配记录中的物料或费用
			if (!ObjectUtils.isEmpty(entryId2MaterialOrExpenseitemMap)) {
				// Material or expense item is chosen from the invoice header's biztype, while the
				// map's values were chosen from each record row's biztype_i.
				String bizType = invoice.getString("biztype");
				for (DynamicObject row : entry) {
					long entryId = row.getLong("id");
					// Rows whose entry id is not in the map keep their current material or expense
					// item.
					DynamicObject matchRecordItem = entryId2MaterialOrExpenseitemMap.get(entryId);
					if (matchRecordItem == null) {
						continue;
					}
					if ("PUR".equals(bizType)) {
						long invMaterialId = row.getLong("material.id");
						// Compares by value, so material id 1001 on both sides means the row is
						// already correct and is skipped.
						if (Long.valueOf(invMaterialId).equals(matchRecordItem.getLong("id"))) {
							continue;
						}
						// 更新物料时，要更新对应的计量单位、基本计量单位、规格型号、基本计量单位数量与版本号
						row.set("material", matchRecordItem);
						// Both units become the new material's base unit, so the base quantity
						// equals the quantity. For example, quantity 10 gives e_baseunitqty 10, while
						// e_unmatchbaseqty keeps the zero set above.
						row.set("measureunit", matchRecordItem.getDynamicObject("baseunit"));
						row.set("e_baseunit", matchRecordItem.getDynamicObject("baseunit"));
						row.set("e_baseunitqty", row.getBigDecimal("quantity"));
						// The spec type is copied from the new material's model number, and the
						// material version is cleared.
						row.set("spectype", matchRecordItem.getString("modelnum"));
						row.set("e_materialversion", null);
						continue;
					}
					long invExpenseitem = row.getLong("expenseitem.id");
					// Compares ids as primitives; rows whose expense item already matches are left
					// unchanged.
					if (invExpenseitem == matchRecordItem.getLong("id")) {
						continue;
					}
					row.set("expenseitem", matchRecordItem);
				}
			}
		}
		// All changed invoices are written in one save call after every invoice has passed the
		// status check.
		SaveServiceHelper.save(invoices);
	}

}
