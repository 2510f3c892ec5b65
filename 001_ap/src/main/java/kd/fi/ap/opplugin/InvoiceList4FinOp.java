/*
 * Guards the operation that assigns a payable to an invoice in the list. It loads the invoice
 * status field and adds a validator that rejects every invoice whose status is non-empty and not
 * "0", giving each rejected invoice a localized error message.
 */
package kd.fi.ap.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.arapcommon.util.StringUtils;

/**
 * @Description 财务云增值票页签清单指定应付单操作插件
 *
 */
public class InvoiceList4FinOp extends AbstractOperationServicePlugIn {
	/***
	 * 增加属性字段
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Without this key, the validator below would have no status value to read.
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("invoicestatus");
	}

	/***
	 * 新增发票状态校验
	 */
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new AbstractValidator() {
			@Override
			public void validate() {
				for (ExtendedDataEntity dataEntity : this.dataEntities) {
					DynamicObject info = dataEntity.getDataEntity();
					String invoiceStatus = info.getString("invoicestatus");
					// An empty status or "0" passes. Any other code, for example "1", adds the
					// error and stops that entity.
					if (StringUtils.isNotEmpty(invoiceStatus)
							&& !"0".equals(invoiceStatus)) {
						this.addErrorMessage(
								dataEntity,
								ResManager
										.loadKDString(
												"发票状态为异常/红冲/作废/失控，不允许指定应付。",
												"InvoiceList4FinOp_0",
												"fi-ap-opplugin",
												new Object[0]));
					}
				}
			}
		});
	}

}
