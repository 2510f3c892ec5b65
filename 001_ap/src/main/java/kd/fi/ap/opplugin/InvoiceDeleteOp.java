/*
 * Handles deletion of invoices. It registers validators, and when the operation option carries the
 * "isreffin" variable it also removes one push-related form validator. It asks the platform to
 * load the extra fields that the transaction step reads. Inside the transaction, every invoice
 * with a serial number has its cloud-side value released. Before that release, invoices still
 * marked "waitsynchro" are run through the "synchrocloud" operation on ap_invoice, but only when
 * ErStdConfigHelper.isInvoiceCloudXh() is true. The "serialno" and "synstatus" keys added in
 * onPreparePropertys are the fields beginOperationTransaction tests, so the two methods must be
 * kept in step.
 */
package kd.fi.ap.opplugin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ap.piaozone.ErStdConfigHelper;
import kd.fi.ap.piaozone.InvoiceHelper;
import kd.fi.ap.validator.InvoiceSrcCollectValidator;
import kd.fi.arapcommon.invcloud.CallCloudHelper;
import kd.fi.arapcommon.validator.UnFinishECValidator;

public class InvoiceDeleteOp extends AbstractOperationServicePlugIn {
	private static final Log logger = LogFactory.getLog(InvoiceDeleteOp.class);

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {

		e.addValidator(new InvoiceSrcCollectValidator());

		e.addValidator(new UnFinishECValidator(InvoiceHelper.getInvoiceECTxBiz()));

		// Only the presence of the variable matters, not its value, so any value marks the run as
		// automatic.
		boolean autoOp = this.getOption().containsVariable("isreffin");
		if (autoOp) {// 如果是自动流程，去掉下推校验器
			for (Iterator<AbstractValidator> iterator = e.getValidators().iterator(); iterator.hasNext();) {
				AbstractValidator validator = iterator.next();
				Map<String, Object> validation = validator.getValidation();
				// The conditions are checked left to right, so "enabled" is only unboxed once
				// ruleType is "FormValidate" and express is "IsPush()".
				if (validation != null && ("FormValidate".equals(validation.get("ruleType")))
						&& ("IsPush()".equals(validation.get("express")))
						&& ((boolean) validation.get("enabled") == true)) {
					// Removing through the iterator keeps the validator list traversal valid. The
					// break stops at the first match, so at most one validator is dropped.
					iterator.remove();
					break;
				}
			}

		}

	}

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// Keys appended here are loaded onto each data entity, which lets
		// beginOperationTransaction read them.
		List<String> list = e.getFieldKeys();
		list.add("org");
		list.add("billno");
		list.add("serialno");
		list.add("isreffin");
		list.add("businesssource");
		list.add("buyertin");
		list.add("synstatus");
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);

		logger.info("InvoiceDeleteOp endOperationTransaction begin");

		DynamicObject[] dataEntities = e.getDataEntities();
		List<Long> needReleaseInvIds = new ArrayList<>(2);
		List<Long> needUpdateInvIds = new ArrayList<>(2);
		for (DynamicObject inv : dataEntities) {
			// Only invoices with a non-empty serial number are handled. For example, one with
			// synstatus "waitsynchro" lands in both lists, while one with any other status lands
			// only in the release list.
			if (!ObjectUtils.isEmpty(inv.getString("serialno"))) {
				// 删除单据后，增票云值释放
				needReleaseInvIds.add(inv.getLong("id"));
				if (("waitsynchro").equals(inv.getString("synstatus"))) {
					needUpdateInvIds.add(inv.getLong("id"));
				}
			}
		}
		// The sync step runs before the release call below. When no invoice is waiting, it is
		// skipped entirely.
		if (!ObjectUtils.isEmpty(needUpdateInvIds)) {
			// 星瀚环境下，同步待同步的发票到云端
				if (ErStdConfigHelper.isInvoiceCloudXh()) {
					OperateOption option = OperateOption.create();
					// The nested operation is run with rights granted, workflow disabled and no
					// writeback mutex.
					option.setVariableValue("ishasright", "true");
					option.setVariableValue("WF", Boolean.FALSE.toString());
					option.setVariableValue("mutex_writeback", "false");
					OperationServiceHelper.executeOperate("synchrocloud", "ap_invoice",
							needUpdateInvIds.toArray(new Object[0]), option);
				}

		}
		if (!ObjectUtils.isEmpty(needReleaseInvIds)) {
			// Release covers every serial-numbered invoice, whether or not it was sent to
			// synchronisation above.
			CallCloudHelper.releaseInvoice(needReleaseInvIds);
		}

		logger.info("InvoiceDeleteOp endOperationTransaction end");
	}
}
