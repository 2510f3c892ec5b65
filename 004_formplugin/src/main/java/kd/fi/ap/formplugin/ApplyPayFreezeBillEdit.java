/*
 * Adapts the shared bill freeze edit template to the payment application bill. It returns the keys
 * of the settlement org field, the header and entry freeze-state fields, the toolbar buttons and
 * the system parameter ids. The transaction hooks are empty and autoFreezeValidator always returns
 * null. onAddValidators checks the selected entry rows before a freeze or unfreeze operation and
 * reports the first row that fails.
 */
package kd.fi.ap.formplugin;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.EntryGrid;
import kd.fi.arapcommon.enums.FreezeStateEnum;
import kd.fi.arapcommon.service.freeze.template.AbstractBillFreezeEdit;
import kd.fi.arapcommon.service.freeze.vo.FreezeVO;
import kd.fi.arapcommon.util.EmptyUtils;

public class ApplyPayFreezeBillEdit extends AbstractBillFreezeEdit {

	@Override
	protected String getOrgEntity() {
		return "settleorg";
	}

	@Override
	protected String getFreezeStateEntity() {
		return "freezestate";
	}

	@Override
	protected String getEntryFreezeStateEntity() {
		return "e_freezestate";
	}

	@Override
	protected String autoFreezeValidator(String key, FreezeVO freezeVO) {
		return null;
	}

	@Override
	protected String getBarFreezeEntity() {
		return "bar_freeze";
	}

	@Override
	protected String getBarUnFreezeEntity() {
		return "bar_unfreeze";
	}

	@Override
	protected String getBarSearchLogEntity() {
		return "bar_searchlog";
	}

	@Override
	protected String getFreezeWhySysParamEntity() {
		// These three getters return the system parameter ids that the template reads.
		return "ap_014";
	}

	@Override
	protected String getUnFreezeWhySysParamEntity() {
		return "ap_015";
	}

	@Override
	protected String getUnAuditAutoUnFreezeSysParamEntity() {
		return "ap_013";
	}

	@Override
	protected String getEntryToolEntity() {
		return "advcontoolbarap2";
	}

	@Override
	protected String getEntryEntity() {
		return "entry";
	}

	/**
	 * Both data hooks are empty, so nothing extra runs around this form's freeze data handling.
	 */
	@Override
	protected void beginHandelDataTransaction(FreezeVO freezeVO) {

	}

	@Override
	protected void rollbackHandelData(FreezeVO freezeVO) {

	}

	@Override
	protected String onAddValidators(String opKey) {

		// The method returns this empty string when no rows are selected or every selected row
		// passes the checks.
		String msg = "";
		EntryGrid entryGrid = this.getControl(getEntryEntity());
		int[] selectRows = entryGrid.getSelectRows();

		// 逐行校验所选分录，遇到第一条不通过的即返回
		for (int i = 0; i < selectRows.length; i++) {
			DynamicObject row = getModel().getEntryRowEntity(this.getEntryEntity(), selectRows[i]);
			// 冻结校验
			if ("m_freeze".equals(opKey) && (FreezeStateEnum.ALLFREEZE.getValue()
					.equals(row.getString(this.getEntryFreezeStateEntity())))) {
				// Messages use 1-based row numbers, so selected index 2 is reported as row 3.
				msg = String.format(ResManager.loadKDString("分录第%s行，未冻结的数据才可以冻结。", "AbstractBillFreezeEdit_0",
						"fi-ap-formplugin"), (selectRows[i] + 1));
			}
			// 解冻校验
			if ("m_unfreeze".equals(opKey) && (FreezeStateEnum.UNFREEZE.getValue()
					.equals(row.getString(this.getEntryFreezeStateEntity())))) {
				msg = String.format(ResManager.loadKDString("分录第%s行：已冻结的数据才可以解冻。", "AbstractBillFreezeEdit_1",
						"fi-ap-formplugin"), (selectRows[i] + 1));
			}
			// 关闭状态校验
			if ("m_freeze".equals(opKey) && "B".equals(row.getString("e_closestatus"))) {
				msg = String.format(ResManager.loadKDString("分录第%s行，未关闭的数据才允许冻结。", "AbstractBillFreezeEdit_4",
						"fi-ap-formplugin"), (selectRows[i] + 1));
			}
			// 可冻结金额 = 核准金额折结算币 - 锁定金额
			BigDecimal freezeAmt = row.getBigDecimal("e_approvedseleamt").subtract(row.getBigDecimal("lockedamt"));
			// Both header currencies are dereferenced without a null check, so each must be set
			// before the check runs.
			DynamicObject settleCurrency = (DynamicObject) getModel().getValue("settlecurrency");
			DynamicObject payCurrency = (DynamicObject) getModel().getValue("paycurrency");

			Long settleCurrencyId = settleCurrency.getLong("id");
			Long payCurrencyId = payCurrency.getLong("id");
			// If the pay and settlement currencies match, the message names the approved amount.
			// Otherwise it names the approved amount converted to the settlement currency.
			String approveField = payCurrencyId.equals(settleCurrencyId) ? ResManager.loadKDString("核准金额",
					"ApplyPayFreezeBillEdit_0", "fi-ap-formplugin")
					: ResManager.loadKDString("核准金额折结算币", "ApplyPayFreezeBillEdit_1", "fi-ap-formplugin");

			// 可冻结余额为0，不允许冻结
			if ("m_freeze".equals(opKey) && freezeAmt.compareTo(BigDecimal.ZERO) <= 0) {
				msg = String.format(ResManager.loadKDString("分录第%1$s行只能冻结满足条件（明细%2$s-明细关联付款金额>0）的数据。",
						"AbstractBillFreezeEdit_3", "fi-ap-formplugin"), (selectRows[i] + 1), approveField);
			}
			// Stops at the first row that produced a message, so only that row is reported.
			if (!EmptyUtils.isEmpty(msg)) {
				break;
			}
		}
		return msg;
	}

}
