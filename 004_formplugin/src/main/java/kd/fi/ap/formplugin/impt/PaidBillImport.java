/*
 * Validates one row of a paid-bill import and returns an error message or null. It drops any
 * imported bill status, requires a payment date and a paying organization, and requires an amount
 * on each entry. A failing check throws a KDBizException, and bizCheck turns it into the returned
 * message.
 */
package kd.fi.ap.formplugin.impt;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.arapcommon.impt.BillImportPlugin;

public class PaidBillImport extends BillImportPlugin {

	public PaidBillImport() {
		super(false);
	}
	
	@Override
	protected String bizCheck(JSONObject data) {
		String message = null;
		try {
			// 不导入单据状态
			data.remove("billstatus");
			
			// 校验业务必填字段
			this.checkNull(data, "bizdate", ResManager.loadKDString("付款日期", "PaidBillImport_0", "fi-ap-formplugin"));
			// The payment date is checked first, so a row missing both fields reports only the
			// date.
			this.checkNull(data, "payorg",  ResManager.loadKDString("付款组织", "PaidBillImport_1", "fi-ap-formplugin"));
			
			// 校验金额字段必填
			JSONArray entryList = (JSONArray) data.get("entry");
			for (int i = 0; i < entryList.size(); i++) {
				JSONObject entry = (JSONObject) entryList.get(i);
				Object actamt = entry.get("e_actamt");
				// Entry positions are reported one-based, so a missing amount on the third entry
				// is reported as row 3.
				this.checkEntryNull(actamt, ResManager.loadKDString("付款金额", "PaidBillImport_2", "fi-ap-formplugin"), i+1);
			}
			
		} catch (KDBizException e){
			message = e.getMessage();
		}
		return message;
	}
	
	/**
	 * Throws when the key is absent or its value is null. This ends the row, and bizCheck returns
	 * the exception's message.
	 */
	private void checkNull(JSONObject data, String key, String title) {
		Object value = data.get(key);
		if (value == null) {
			throw new KDBizException(ResManager.loadKDString("请补充%s。", "PaidBillImport_3", "fi-ap-formplugin", title));
		}
	}
	
}
