/*
 * Checks accounts-payable settlement-import records sent through an open API before the inherited
 * bill save runs. doCustomService first requires that every record shares one batch number not
 * already in ap_settleimport, throwing otherwise, and then passes the parameters on. bizCheck
 * returns a message per record instead of throwing: the settlement organisation must exist and
 * have finished AP initialisation, and the settlement relation must be one of six fixed codes.
 */
package kd.fi.ap.webapi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.openapi.BillSaveApi;
import kd.fi.arapcommon.util.QueryUtil;

public class ApImportSettleSaveApi extends BillSaveApi {

	/**
	 * Keyed by "bos_org_" plus the org number; a cached null reads the same as a miss, so only
	 * organisations that were found are reused.
	 */
	private final Map<String, Object> dataCache = new HashMap<>(2);
	private final QueryUtil queryUtil = new QueryUtil();

	public ApImportSettleSaveApi() {
		super(false);
	}

	@Override
	public ApiResult doCustomService(Map<String, Object> params) {
		List<Map<String, Object>> datas = (ArrayList<Map<String, Object>>) params.get("datas");

		// 判断批次号是否一致并存在
		checkBatchNo(datas);
		return super.doCustomService(params);
	}

	protected String bizCheck(LinkedHashMap<String, Object> data) {
		return this.check(data, this.getSettleRelation());
	}

	/**
	 * Throws on the first record whose batch number differs from an earlier one; null counts as
	 * its own value, so a null followed by "B1" is two batches.
	 */
	private void checkBatchNo(List<Map<String, Object>> datas) {
		Set<String> batchNos = new HashSet<>(2);
		for (Map<String, Object> data : datas) {
			String batchNumber = (String) data.get("batchnumber");
			batchNos.add(batchNumber);
			// 只允许1个批次号
			if (batchNos.size() > 1) {
				throw new KDBizException(ResManager.loadKDString("导入数据批次号必须一致。", "ApImportSettleSaveApi_0", "fi-ap-webapi", new Object[0]));
			}
		}
		// The one collected batch number must not already exist in ap_settleimport, so a batch can
		// be imported only once.
		boolean existsBatchNo = QueryServiceHelper.exists("ap_settleimport",
				new QFilter[] { new QFilter("batchnumber", "=", batchNos.iterator().next()) });
		if (existsBatchNo) {
			throw new KDBizException(ResManager.loadKDString("导入结算批号已存在，请检查。", "ApImportSettleSaveApi_1", "fi-ap-webapi", new Object[0]));
		}
	}

	/**
	 * Returns null when the record passes; the organisation check runs first, so an unknown
	 * organisation is reported instead of a bad relation.
	 */
	private String check(LinkedHashMap<String, Object> data, List<String> rightRelation) {
		String message = null;
		String orgNumber = (String) data.get("org");
		String settleRelation = (String) data.get("settlerelation");

		message = this.checkOrg(orgNumber);
		if (message != null) {
			return message;
		}

		if (!rightRelation.contains(settleRelation)) {
			return String.format(ResManager.loadKDString("结算关系不存在，不允许导入。", "ApImportSettleSaveApi_2", "fi-ap-webapi", new Object[0]),
					orgNumber);
		}
		return message;
	}

	/**
	 * 校验结算组织
	 *
	 * @param orgNumber 结算组织编号
	 * @return 校验结果
	 */
	public String checkOrg(String orgNumber) {
		String message = null;
		String orgKey = "bos_org_" + orgNumber;
		DynamicObject org = (DynamicObject) dataCache.get(orgKey);
		if (org == null) {
			org = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "isfinishinit", new QFilter[]{new QFilter("number", "=", orgNumber)});
			dataCache.put(orgKey, org);
		}
		if (org == null) {
			return String.format(ResManager.loadKDString("结算组织“%s”不存在，不允许导入。", "ApImportSettleSaveApi_4", "fi-ap-webapi", new Object[0]), orgNumber);
		}
		// 检验结算组织是否已结束初始化
		DynamicObject init = queryUtil.getInitObj(org.getLong("id"), "ap_init");
		// A missing ap_init record is rejected the same way as an unfinished initialisation.
		if (init == null || !init.getBoolean("isfinishinit")) {
			message = String.format(ResManager.loadKDString("结算组织“%s”未结束初始化，不允许导入。", "ApImportSettleSaveApi_3", "fi-ap-webapi", new Object[0]), orgNumber);
		}
		return message;
	}

	/**
	 * Builds a new list on each call, so callers get their own copy.
	 */
	public List<String> getSettleRelation() {
		List<String> settleRelation = new ArrayList<>();
		settleRelation.add("appaysettle");//应付对付款结算
		settleRelation.add("payself");//付款对付款结算
		settleRelation.add("apself");//应付对应付结算
		settleRelation.add("aparsettle");//应付对应收结算
		settleRelation.add("payrecsettle");//付款对收款结算
		settleRelation.add("aprecsettle");//应付对收款结算
		return settleRelation;
	}
}
