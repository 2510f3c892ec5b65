/*
 * Unaudits ap_invoice records. It adds the unaudit validators and loads the org, serial number and
 * sync status fields. At transaction end it first deletes the ap_finapbill records sourced from
 * invoices whose org has parameter "ap_001" set to true. It then passes every serial-numbered
 * invoice still marked "waitsynchro" to InvoiceHelper.ecUpdateCloudInvoicePool.
 */
package kd.fi.ap.opplugin;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ap.helper.SystemParameterHelper;
import kd.fi.ap.piaozone.InvoiceHelper;
import kd.fi.ap.validator.InvoiceSrcCollectValidator;
import kd.fi.ap.validator.InvoiceUnauditValidator;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.opplugin.ArapBaseOp;

public class InvoiceUnauditOp extends ArapBaseOp {

	public void onAddValidators(AddValidatorsEventArgs e) {
		InvoiceUnauditValidator v = new InvoiceUnauditValidator();
		v.setEntityKey("ap_invoice");
		e.addValidator(v);
		e.addValidator(new InvoiceSrcCollectValidator());
		super.onAddValidators(e);
	}

	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
	}

	public void endOperationTransaction(EndOperationTransactionArgs e) {
		DynamicObject[] entities = e.getDataEntities();
		// Financial payable bills are deleted before the cloud pool update below.
		this.deleteFinApBills(entities);

		// 反审核后，推送待同步的发票进入发票池
		List<Long> invoiceIds = Arrays.stream(entities).filter(
				inv -> !ObjectUtils.isEmpty(inv.getString("serialno")) && "waitsynchro".equals(inv.getString("synstatus")))
				.map(inv -> inv.getLong("id")).collect(Collectors.toList());
		// The cloud pool call is skipped when no invoice qualifies.
		if (!ObjectUtils.isEmpty(invoiceIds)) {
			InvoiceHelper.ecUpdateCloudInvoicePool(invoiceIds);
		}
	}

	/**
	 * @Description 删除应付单
	 */
	private void deleteFinApBills(DynamicObject[] entities) {
		// The parameter is cached per org id, so ten invoices from two orgs cause only two
		// parameter reads.
		Map<Long, Boolean> ap001Map = new HashMap<>(8);
		Set<Long> invoiceIds = new HashSet<>(64);
		for (DynamicObject entity : entities) {
			long orgId = entity.getLong("org.id");
			Boolean ap001 = ap001Map.computeIfAbsent(orgId, t -> SystemParameterHelper.getParameterBoolean(orgId, "ap_001"));
			// Boolean.TRUE.equals treats a null parameter value as false, so that invoice is
			// skipped.
			if (Boolean.TRUE.equals(ap001)) {
				invoiceIds.add(entity.getLong("id"));
			}
		}
		if (invoiceIds.isEmpty()) {
			return;
		}
		QFilter qFilter = new QFilter("sourcebillid", "in", invoiceIds);
		// Looks up the keys of the ap_finapbill records whose sourcebillid is one of the collected
		// invoice ids. If none are found, the method returns early.
		List<Object> finApIds = QueryServiceHelper.queryPrimaryKeys("ap_finapbill", new QFilter[] { qFilter }, "", -1);
		if (ObjectUtils.isEmpty(finApIds)) {
			return;
		}
		OperateOption option = OperateOption.create();
		// The nested delete runs with no writeback mutex and with rights granted.
		option.setVariableValue("mutex_writeback", "false");
		option.setVariableValue("ishasright", "true");
		OperationResult result = OperationServiceHelper.executeOperate("noprotocoldelete", "ap_finapbill", finApIds.toArray(),
				option);
		// The delete result is passed to OperationHelper.assertResult so its outcome is checked
		// before the method returns.
		OperationHelper.assertResult(result);
	}

	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// "org" supplies the "org.id" read in deleteFinApBills, and "serialno" and "synstatus"
		// drive the pool filter in endOperationTransaction.
		e.getFieldKeys().add("org");
		e.getFieldKeys().add("finbillno");
		e.getFieldKeys().add("unrelatedamt");
		e.getFieldKeys().add("pricetaxtotal");
		e.getFieldKeys().add("isreffin");
		e.getFieldKeys().add("businesssource");
		e.getFieldKeys().add("serialno");
		e.getFieldKeys().add("synstatus");
	}
}
