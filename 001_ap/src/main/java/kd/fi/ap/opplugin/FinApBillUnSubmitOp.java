/*
 * Undoes the submission of payable bills and reverses automatic settlement for those that have
 * moved past the unsettled state. Validators from the ArapBaseOp base class run first, followed by
 * the unsubmit check and the expense-contract check. Inside the transaction, the bills whose
 * settlestatus is not UNSETTLE are collected. If any exist, settleAddMutexCtrlInTX is called for
 * the ids of the whole batch, and ApPayAutoSettleService.unAutoSettle then reverses only the
 * collected bills. onPreparePropertys loads settlestatus plus the amount, plan, currency and
 * invoice fields these steps read.
 */
package kd.fi.ap.opplugin;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.ap.mservice.ApPayAutoSettleService;
import kd.fi.ap.validator.FinApBillUnSubmitValidator;
import kd.fi.arapcommon.enums.APSettleStatusEnum;
import kd.fi.arapcommon.opplugin.ArapBaseOp;
import kd.fi.arapcommon.service.IAutoSettleService;
import kd.fi.arapcommon.service.helper.CommonSettleServiceHelper;
import kd.fi.arapcommon.validator.UnFinishECValidator;

/**
 * 应付单撤销 OP
 */
public class FinApBillUnSubmitOp extends ArapBaseOp {

	private static final Log logger = LogFactory.getLog(FinApBillUnSubmitOp.class);

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new FinApBillUnSubmitValidator());
		// 撤销时判断单据的费用合同是否已结束
		e.addValidator(new UnFinishECValidator());
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		// The base class's transaction work runs before any settlement is reversed.
		super.beginOperationTransaction(e);
		logger.info("FinApBillUnSubmitOp.beginOperationTransaction start");
		DynamicObject[] entities = e.getDataEntities();

		// 剔除未结算的单据
		List<DynamicObject> needExecuteUnSettleBills = Arrays.stream(entities)
				.filter(s -> !APSettleStatusEnum.UNSETTLE.getValue().equals(s.getString("settlestatus")))
				.collect(Collectors.toList());

		// 有已结算、已付款、已核销的单据进行取消自动结算
		if (needExecuteUnSettleBills.size() > 0) {
			// Takes the ids of every bill in the operation, not only the filtered ones. For
			// example, with three bills of which one is UNSETTLE, two bills are reversed but all
			// three ids are passed.
			Set<Long> idSet = Arrays.stream(entities).map(s -> s.getLong("id")).collect(Collectors.toSet());
			// Called with the entity type name and false, always before unAutoSettle.
			CommonSettleServiceHelper.settleAddMutexCtrlInTX(idSet, billEntityType.getName(), false);
			// A new service instance is created for each operation run.
			IAutoSettleService iService = new ApPayAutoSettleService();
			iService.unAutoSettle(needExecuteUnSettleBills.toArray(new DynamicObject[] {}));
		}
		logger.info("FinApBillUnSubmitOp.beginOperationTransaction end");
	}

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		List<String> fieldKeys = e.getFieldKeys();
		// settlestatus must be loaded, because the filter in beginOperationTransaction reads it
		// from every bill.
		fieldKeys.add("settlestatus");
		fieldKeys.add("isvoucher");

		fieldKeys.add("quantity");
		fieldKeys.add("amount");
		fieldKeys.add("pricetaxtotal");
		fieldKeys.add("tax");
		// 冲销数据、回写冲销金额， 发票立账后去回写， 已付款金额
		fieldKeys.add("e_taxdiffamt");
		fieldKeys.add("e_amountdiffamt");
		fieldKeys.add("e_pricetaxdiffamt");

		fieldKeys.add("e_tax");
		fieldKeys.add("e_amount");
		fieldKeys.add("e_pricetaxtotal");
		fieldKeys.add("e_adjustamount");
		fieldKeys.add("e_unverifyamount");
		fieldKeys.add("e_uninvoicedamt");
		fieldKeys.add("unsettleamt");
		fieldKeys.add("unverifyamount");
		fieldKeys.add("unsettleamount");
		fieldKeys.add("uninvoicedamt");
		fieldKeys.add("unlockamt");
		// 回写发票
		fieldKeys.add("i_tax");
		fieldKeys.add("i_amount");
		fieldKeys.add("i_pricetaxtotal");

		// 多期次
		fieldKeys.add("splitscheme");
		fieldKeys.add("planpricetax");
		fieldKeys.add("unplansettleamt");
		fieldKeys.add("unplanlockamt");
		fieldKeys.add("e_taxlocalamt");
		fieldKeys.add("e_amountbase");
		fieldKeys.add("e_pricetaxtotalbase");
		fieldKeys.add("taxlocamt");
		fieldKeys.add("amountbase");
		fieldKeys.add("pricetaxtotalbase");
		fieldKeys.add("planpricetaxloc");
		fieldKeys.add("unplansettlelocamt");
		fieldKeys.add("e_sourcebillid");
		fieldKeys.add("e_pricetaxtotal");
		// 多币种
		fieldKeys.add("basecurrency");
		fieldKeys.add("unsettleamtbase");
		fieldKeys.add("unsettleamountbase");
		fieldKeys.add("lockedamt");
		fieldKeys.add("quotation");
		fieldKeys.add("exchangerate");
		fieldKeys.add("settlementtype");
		// Plan-row seq, settle type and freeze state are loaded so that plan rows are available
		// for the settlement reversal.
		fieldKeys.add("planentity.seq");
		fieldKeys.add("planentity.plansettletype");
		fieldKeys.add("planentity.e_freezestate");
	}
}
