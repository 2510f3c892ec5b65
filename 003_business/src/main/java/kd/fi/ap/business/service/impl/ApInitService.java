/*
 * Sets up the payables initialization record for one settlement organization and returns the
 * outcome as a JSON object holding issuccess plus either errorMsg or successMsg. The string
 * overload loads the org, currency, exchange-rate table, period type and start period by id and
 * passes them to the object overload. That overload checks them in turn, checks the finish-init
 * permission and refuses if the org already has opening or business bills. It then, in one
 * transaction, deletes an unfinished earlier setting and saves a new one through doInitSet.
 * getInitEntity names the init entity and also decides the permission app id.
 */
package kd.fi.ap.business.service.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ap.business.init.ApInitHelper;
import kd.fi.arapcommon.helper.BaseDataHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.init.info.InitEntryInfo;

public class ApInitService {

	/**
	 * Checked in initSet for the org and app, so creating a setting needs the same right as
	 * finishing initialization.
	 */
	private static final String PERMISSION_FINISH_INIT = "4730fc9f000005ae";// "结束初始化"功能权限点

	public JSONObject initSet(String orgPK, String currencyPK, String exratetablePK, String periodtypePK,
			String startPeriodPK, String settleModel) {
		// Parsing happens outside any try block, so non-numeric text throws NumberFormatException
		// to the caller instead of producing an error result.
		long orgId = Long.parseLong(orgPK);
		long currencyId = Long.parseLong(currencyPK);
		long exratetableId = Long.parseLong(exratetablePK);
		long periodtypeId = Long.parseLong(periodtypePK);
		long startPeriodId = Long.parseLong(startPeriodPK);

		DynamicObject orgDym = BusinessDataServiceHelper.loadSingleFromCache("bos_org",
				new QFilter[] { new QFilter("id", "=", orgId) });
		DynamicObject currencyDym = BusinessDataServiceHelper.loadSingleFromCache("bd_currency",
				new QFilter[] { new QFilter("id", "=", currencyId) });
		DynamicObject exratetableDym = BusinessDataServiceHelper.loadSingleFromCache("bd_exratetable",
				new QFilter[] { new QFilter("id", "=", exratetableId) });
		DynamicObject periodtypeDym = BusinessDataServiceHelper.loadSingleFromCache("bd_period_type",
				new QFilter[] { new QFilter("id", "=", periodtypeId) });
		// Only the adjust flag, period type and begin date are loaded for the period, which is all
		// that the checks and doInitSet read from it.
		DynamicObject startPeriodDym = BusinessDataServiceHelper.loadSingleFromCache("bd_period",
				"isadjustperiod,periodtype,begindate", new QFilter[] { new QFilter("id", "=", startPeriodId) });

		// Any record that comes back null is reported by the other overload as not found.
		return initSet(orgDym, currencyDym, exratetableDym, periodtypeDym, startPeriodDym, settleModel);
	}

	/**
	 * 初始设置服务
	 */
	public JSONObject initSet(DynamicObject orgDym, DynamicObject currencyDym, DynamicObject exratetableDym,
			DynamicObject periodtypeDym, DynamicObject startPeriodDym, String settleModel) {
		JSONObject result = new JSONObject();
		// Each check below returns at its first failure with issuccess false and a localized
		// errorMsg, in this order: org, currency, rate table, period type, period, adjust flag,
		// type match, settle model, permission, opening bills, business bills.
		try {
			String initEntity = getInitEntity();

			if (orgDym == null) {
				result.put("errorMsg",
						ResManager.loadKDString("结算组织不存在。", "InitService_0", "fi-arapcommon", new Object[0]));
				result.put("issuccess", Boolean.FALSE);
				return result;
			}
			if (currencyDym == null) {
				result.put("errorMsg",
						ResManager.loadKDString("结算币别不存在。", "InitService_1", "fi-arapcommon", new Object[0]));
				result.put("issuccess", Boolean.FALSE);
				return result;
			}
			if (exratetableDym == null) {
				result.put("errorMsg",
						ResManager.loadKDString("汇率表不存在。", "InitService_2", "fi-arapcommon", new Object[0]));
				result.put("issuccess", Boolean.FALSE);
				return result;
			}
			if (periodtypeDym == null) {
				result.put("errorMsg",
						ResManager.loadKDString("期间类型不存在。", "InitService_3", "fi-arapcommon", new Object[0]));
				result.put("issuccess", Boolean.FALSE);
				return result;
			}
			if (startPeriodDym == null) {
				result.put("errorMsg",
						ResManager.loadKDString("会计期间不存在。", "InitService_4", "fi-arapcommon", new Object[0]));
				result.put("issuccess", Boolean.FALSE);
				return result;
			}
			boolean isAdjustPeriod = startPeriodDym.getBoolean("isadjustperiod");
			if (isAdjustPeriod) {
				result.put("errorMsg", ResManager.loadKDString("请传入非调整期的期间。", "InitService_5", "fi-arapcommon",
						new Object[0]));
				result.put("issuccess", Boolean.FALSE);
				return result;
			}
			// The start period must belong to the chosen period type; for example, a period whose
			// periodtype.id is 10, paired with a period type of id 20, is rejected.
			long typeId = startPeriodDym.getLong("periodtype.id");
			if (typeId != periodtypeDym.getLong("id")) {
				result.put("errorMsg",
						ResManager.loadKDString("期间与期间类型不匹配。", "InitService_6", "fi-arapcommon", new Object[0]));
				result.put("issuccess", Boolean.FALSE);
				return result;
			}
			// Only the exact strings "1" (material-row settlement) and "2" (plan-row settlement)
			// pass; null, empty, " 1" or "3" are all rejected.
			if (StringUtils.isEmpty(settleModel) || ("1".equals(settleModel) == false && "2".equals(settleModel) == false)) {
				result.put("errorMsg", ResManager.loadKDString("结算模型参数传入值不符合规范，物料行结算传'1'，计划行结算传'2'。", "InitService_7"
						, "fi-arapcommon", new Object[0]));
				result.put("issuccess", Boolean.FALSE);
				return result;
			}

			// 检查“结束初始化”操作的功能权限
			String appId = "ap_init".equals(initEntity) ? "ap" : "ar";
			Long orgId = (Long) orgDym.getLong("id");
			// The app id is "ap" only when getInitEntity returns "ap_init", so an override that
			// returns another entity is checked under "ar".
			if (!BaseDataHelper.checkCurrentUserPermission(orgId, appId, initEntity, PERMISSION_FINISH_INIT)) {
				result.put("errorMsg", ResManager.loadKDString("您没有“结束初始化”操作的功能权限。", "InitService_10", "fi-arapcommon", new Object[0]));
				result.put("issuccess", Boolean.FALSE);
				return result;
			}
			// The paid-bill query in existBizBill ignores the isperiod flag, so an org with any
			// paid bill already fails here with the opening-bill message.
			if (existBizBill(orgId, true)) {
				result.put("errorMsg", ResManager.loadKDString("该组织存在期初单据，不能重新设置！", "InitService_12", "fi-arapcommon",
						new Object[0]));
				result.put("issuccess", Boolean.FALSE);
				return result;
			}
			if (existBizBill(orgId, false)) {
				result.put("errorMsg", ResManager.loadKDString("该组织存在业务单据，不能重新设置！", "InitService_13", "fi-arapcommon",
						new Object[0]));
				result.put("issuccess", Boolean.FALSE);
				return result;
			}

			// The delete and the save share this transaction, so a failure in the save also undoes
			// the delete.
			try (TXHandle tx = TX.required("doInitSet")) {		// 删除与保存在同一事务中
				try {
					// 未完成初始化的旧设置先删除
					DynamicObject initDym = BusinessDataServiceHelper.loadSingleFromCache(getInitEntity(), new QFilter[] { new QFilter("org", "=", orgId) });
					// Only an unfinished setting is deleted here; a finished one is not removed.
					if (initDym != null && !initDym.getBoolean("isfinishinit")) {
						DeleteServiceHelper.delete(getInitEntity(), new QFilter[] { new QFilter("org", "=", orgId) });
					}

					doInitSet(orgDym, currencyDym, exratetableDym, startPeriodDym, settleModel);
					result.put("successMsg", ResManager.loadKDString("组织初始设置成功。", "InitService_14", "fi-arapcommon", new Object[0]));
					result.put("issuccess", Boolean.TRUE);
				}
				catch (Throwable t){
					// The rollback mark is set before rethrowing, so the outer catch can turn the
					// error into a result without committing the delete or a partial save.
					tx.markRollback();
					throw t;
				}
			}
		} catch (Throwable e) {
			// Any throwable, including one rethrown from the transaction, becomes an errorMsg
			// carrying its toString text instead of propagating.
			result.put("errorMsg", ResManager.loadKDString("初始设置失败：%s", "InitService_15", "fi-arapcommon", new Object[] { e.toString() }));
			result.put("issuccess", Boolean.FALSE);
		}
		return result;
	}

	/**
	 * 获取期初录入界面所需要的模版
	 */
	public List<InitEntryInfo> getInitEntryInfo(String orgId) {
		// 默认只需要一个
		List<InitEntryInfo> result = new ArrayList<InitEntryInfo>(1);
		// A non-numeric id throws here; an unknown org and an empty template list from
		// ApInitHelper both yield an empty list rather than null.
		long orgPK = Long.parseLong(orgId);
		DynamicObject orgDym = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(orgPK), "bos_org");// BD的缓存
		if (orgDym == null) {
			return result;
		}
		List<InitEntryInfo> initEntryList = ApInitHelper.getInitEntryList(orgPK);
		if (ObjectUtils.isEmpty(initEntryList)) {
			return result;
		}
		return initEntryList;
	}

	/**
	 * 判断是否存在单据，isPeriod代表期初单据，否则代表业务单据
	 * 
	 * @param orgPk
	 *            初始化组织
	 * @param isPeriod
	 *            true代表期初单据，false代表业务单据
	 */
	protected boolean existBizBill(long orgPk, boolean isPeriod) {
		boolean exist = false;
		QFilter qFilter = new QFilter("org", "=", orgPk);
		QFilter pFilter = new QFilter("isperiod", "=", isPeriod);
		// The finance-bill and business-bill checks apply the isperiod filter, but the paid-bill
		// check filters on org only, so an org with any paid bill returns true for both values of
		// isPeriod.
		if (QueryServiceHelper.exists("ap_finapbill", new QFilter[] { qFilter, pFilter })
				|| QueryServiceHelper.exists("ap_busbill", new QFilter[] { qFilter, pFilter })
				|| QueryServiceHelper.exists("ap_paidbill", new QFilter[] { qFilter })) {
			exist = true;
		}
		return exist;
	}

	/**
	 * 生成初始化单据
	 */
	protected void doInitSet(DynamicObject org, DynamicObject currency, DynamicObject exratetable,
			DynamicObject startPeriodDym, String settleModel) {
		String initEntity = getInitEntity();
		// Builds a fresh record that starts unfinished; its period type is taken from the start
		// period's own reference, which initSet has already matched to the chosen type.
		DynamicObject init = BusinessDataServiceHelper.newDynamicObject(initEntity);
		init.set("org", org);
		init.set("isfinishinit", Boolean.FALSE);
		init.set("standardcurrency", currency);
		init.set("exratetable", exratetable);
		init.set("periodtype", startPeriodDym.getDynamicObject("periodtype"));
		init.set("startperiod", startPeriodDym);
		// The start date is the begin date of the start period.
		init.set("startdate", startPeriodDym.getDate("begindate"));
		init.set("creator", RequestContext.get().getCurrUserId());
		init.set("createtime", new Date());
		init.set("settlemodel", settleModel);

		// Saves through the save operation and passes the result to OperationHelper.assertResult;
		// an exception from either reaches the transaction block in initSet, which marks rollback.
		OperationResult saveOpResult = OperationServiceHelper.executeOperate("save", getInitEntity(),
				new DynamicObject[] { init }, OperateOption.create());
		OperationHelper.assertResult(saveOpResult);
	}

	/**
	 * Protected, so a subclass can override it; the key is used for loading, deleting and saving
	 * the setting and for choosing the permission app id.
	 */
	protected String getInitEntity() {
		return "ap_init";
	}
}
