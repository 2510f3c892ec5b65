/*
 * Configures the shared bill freeze list template for the payment application bill, using the same
 * field keys, toolbar keys and system parameter ids as the edit form plugin. Unlike the edit
 * plugin, it overrides neither the entry toolbar key nor the row validation.
 */
package kd.fi.ap.formplugin;

import kd.fi.arapcommon.service.freeze.template.AbstractBillFreezeList;
import kd.fi.arapcommon.service.freeze.vo.FreezeVO;

public class ApplyPayFreezeBillList extends AbstractBillFreezeList {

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

	/**
	 * Returns null for every key and freeze object.
	 */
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
	protected String getEntryEntity() {
		return "entry";
	}

	/**
	 * Both data hooks are empty here, as they are in the edit plugin.
	 */
	@Override
	protected void beginHandelDataTransaction(FreezeVO freezeVO) {
		
	}

	@Override
	protected void rollbackHandelData(FreezeVO freezeVO) {
		
	}
	
	

}
