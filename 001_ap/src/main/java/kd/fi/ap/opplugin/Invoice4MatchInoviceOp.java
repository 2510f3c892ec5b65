/*
 * Checks a multi-selection of received-invoice bills before matching: the first bill's settlement
 * org, contact type, contact party, invoice type and currency become the reference, and each later
 * bill must equal it on all five. onPreparePropertys loads those fields so that the validator can
 * read them.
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
import kd.bos.exception.KDBizException;

public class Invoice4MatchInoviceOp extends AbstractOperationServicePlugIn {

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		// 所选收票单的结算组织、往来类型、往来户、发票类型、结算币必须与第一张一致
		e.addValidator(new AbstractValidator() {
			@Override
			public void validate() {
				ExtendedDataEntity[] datas = this.getDataEntities();
				// These starting values are overwritten by the first bill before any comparison,
				// so they never take part in one.
				Long firstOrgId = 0L;
				String firstAsstActType = "";
				Long firstAsstActId = 0L;
				String firstInvoiceType = "";
				Long firstCurrencyId = 0L;
				boolean isFirst = true;

				// An empty or single-bill selection passes without any comparison.
				for (ExtendedDataEntity data : datas) {
					DynamicObject invBill = data.getDataEntity();
					Long orgId = invBill.getLong("org.id");
					String asstActType = invBill.getString("asstacttype");
					// The contact party is read from the receivablessupp field.
					Long asstActId = invBill.getLong("receivablessupp.id");
					String invoiceType = invBill.getString("invoicetype");
					Long currencyId = invBill.getLong("currency.id");
					if (isFirst) {
						isFirst = false;
						firstOrgId = orgId;
						firstAsstActType = asstActType;
						firstAsstActId = asstActId;
						firstInvoiceType = invoiceType;
						firstCurrencyId = currencyId;
					} else {
						// Checks stop at the first differing field, in the order org, contact
						// type, contact party, invoice type, currency, and throw rather than
						// record an error, so the whole operation fails with that field's message.
						// Example: a second bill differing in both org and currency reports only
						// the org.
						if (!firstOrgId.equals(orgId)) {
							throw new KDBizException(
									ResManager.loadKDString("所选多张收票单“结算组织”不一致。所选收票单的结算组织、往来类型、往来户、发票类型、结算币必须一致，请重新选择。", "Invoice4MatchInoviceOp_0", "fi-ap-opplugin", new Object[0]));
						} else if (!firstAsstActType.equals(asstActType)) {
							throw new KDBizException(
									ResManager.loadKDString("所选多张收票单“往来类型”不一致。所选收票单的结算组织、往来类型、往来户、发票类型、结算币必须一致，请重新选择。", "Invoice4MatchInoviceOp_1", "fi-ap-opplugin", new Object[0]));
						} else if (!firstAsstActId.equals(asstActId)) {
							throw new KDBizException(
									ResManager.loadKDString("所选多张收票单“往来户”不一致。所选收票单的结算组织、往来类型、往来户、发票类型、结算币必须一致，请重新选择。", "Invoice4MatchInoviceOp_2", "fi-ap-opplugin", new Object[0]));
						} else if (!firstInvoiceType.equals(invoiceType)) {
							throw new KDBizException(
									ResManager.loadKDString("所选多张收票单“发票类型”不一致。所选收票单的结算组织、往来类型、往来户、发票类型、结算币必须一致，请重新选择。", "Invoice4MatchInoviceOp_3", "fi-ap-opplugin", new Object[0]));
						} else if (!firstCurrencyId.equals(currencyId)) {
							throw new KDBizException(
									ResManager.loadKDString("所选多张收票单“结算币”不一致。所选收票单的结算组织、往来类型、往来户、发票类型、结算币必须一致，请重新选择。", "Invoice4MatchInoviceOp_4", "fi-ap-opplugin", new Object[0]));
						}
					}
				}
			}
		});
	}

	/**
	 * Requests the five fields that the validator compares; it reads the ids through org,
	 * receivablessupp and currency.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("org");
		fieldKeys.add("invoicetype");
		fieldKeys.add("asstacttype");
		fieldKeys.add("receivablessupp");
		fieldKeys.add("currency");
	}

}
