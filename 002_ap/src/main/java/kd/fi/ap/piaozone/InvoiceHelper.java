/*
 * Static helpers for payable invoices ("ap_invoice"), payable bills ("ap_finapbill") and related
 * bills that carry invoice rows. They trigger invoice operations, check that linked invoices still
 * exist, rebuild BOTP links between invoices and a target bill, group serial numbers by
 * organization, set a bill's tax-deduction flag from its first invoice row, and find invoices used
 * by more than one payable bill. Most methods read the bills' "inventry" invoice rows, then query
 * or write through the platform query, operation and DB services. processInvoiceBOTPRelation reads
 * the stored bills first, then calls deleteRelation for each in-memory invoice row, then saves new
 * links built from the stored rows. The class has no fields, so no state is kept between calls.
 */
package kd.fi.ap.piaozone;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.LinkSetElement;
import kd.bos.entity.LinkSetItemElement;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.ap.enums.InvoiceSrcTypeEnum;
import kd.fi.arapcommon.enums.ECTxBizEnum;
import kd.fi.arapcommon.helper.ApFarmTaxAmtHelper;
import kd.fi.arapcommon.helper.BillRelationBuilder;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.kdtx.ec.ECServiceHelper;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.StdConfig;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 发票工具类
 */
@SdkDeprecated
public class InvoiceHelper {

	/**
	 * 刷新发票状态
	 * @param invoiceIds  发票ids
	 */
	public static void updateInvoiceStatus(Long[] invoiceIds) {
		// A null or empty id array returns before any operation runs.
		if (ObjectUtils.isEmpty(invoiceIds)) return;
		OperateOption operateOption = OperateOption.create();
		// These variables are set as the text "true" or "false", not as booleans, and are passed
		// with the "updateinvstatus" operation on "ap_invoice".
		operateOption.setVariableValue("ishasright", "true");
		operateOption.setVariableValue("mutex_writeback", "false");
		operateOption.setVariableValue("isStrict", "false");
		operateOption.setVariableValue("ignoreValidation", "true");
		// The returned OperationResult is not read here. saveFinAndWriteBack, by contrast, passes
		// its result to OperationHelper.assertResult.
		OperationServiceHelper.executeOperate("updateinvstatus",
				"ap_invoice", invoiceIds, operateOption);
	}

	/**
	 * 发票电子税务云相关操作校验
	 * @return
	 */
	public static List<ECTxBizEnum> getInvoiceECTxBiz() {
		// Each call builds a new list of these four electronic-tax-cloud transaction types, so a
		// caller may change it.
		List<ECTxBizEnum> needValidatorECTxs = new ArrayList<>(8);
		needValidatorECTxs.add(ECTxBizEnum.AP_EMPLOYINVCLOUD);
		needValidatorECTxs.add(ECTxBizEnum.AP_PULLINVIMAGE);
		needValidatorECTxs.add(ECTxBizEnum.AP_UPDATETAXDEDUCTION);
		needValidatorECTxs.add(ECTxBizEnum.AP_SYNCHROCLOUD);
		return needValidatorECTxs;
	}

	/**
	 * 同步云发票发票池补充信息
	 *
	 * @param invoiceIds 发票id列表
	 */
	public static void ecUpdateCloudInvoicePool(Collection<Long> invoiceIds) {
		CommonParam param = new CommonParam();
		param.put("invoiceIds", invoiceIds);
		// Only the exact, case-sensitive text "false" turns the sync off. A missing value, an
		// empty value or "FALSE" lets it run.
		String ecsynchrocloud = StdConfig.get("ecsynchrocloud");
		if (!EmptyUtils.isEmpty(ecsynchrocloud) && "false".equals(ecsynchrocloud)) {
			return;
		}
		// The sync is registered inside the "synchrocloud" transaction. On any exception the
		// transaction is marked for rollback and the exception is rethrown, so the caller still
		// sees the failure.
		try (TXHandle tx = TX.required("synchrocloud")) {
			try {
				// 调用电子发票云同步服务
				ECServiceHelper.beginAndRegisterWithBusInfo("ap_synchrocloud", "",
						"fi", "ap",
						"ApInvoiceSynchroCloudECService", param, "", Arrays.asList(invoiceIds.toArray()));
			} catch (Exception ex) {
				tx.markRollback();
				throw ex;
			}
		}
		return;
	}

	/**
	 * 校验发票是否被删除
	 * @param invoiceMap   来源单据关联的发票
	 * @param invoices     有效的发票id、单据编号
	 * @return
	 */
	public static String validatorInvoiceExist(Map<Long, String> invoiceMap, DynamicObject[] invoices) {
		// A null or empty map, or a null array, returns null, which means no error. An empty array
		// with a non-empty map reports every invoice as missing.
		if (ObjectUtils.isEmpty(invoiceMap) || invoices == null) return null;
		// The map is copied so the caller's map is not changed by the removals below.
		Map<Long, String> invoiceBillNoMap = new HashMap<>(invoiceMap);
		for (DynamicObject invoice : invoices) {
			// Every invoice that was found is removed. What remains are linked ids with no loaded
			// invoice. Example: map {1:"A", 2:"B"} and one loaded invoice with id 1 leaves
			// {2:"B"}, so the message names "B".
			invoiceBillNoMap.remove(invoice.getLong("id"));
		}
		if (invoiceBillNoMap.isEmpty()) return null;
		// The remaining bill numbers are joined with commas in HashMap order, which is not
		// defined.
		return ResManager.loadKDString("业务单据关联的收票单：%s已不存在，请检查。",
				"InvoiceHelper_0", "fi-ap-common", String.join(",", invoiceBillNoMap.values()));
	}

	/**
	 * 获取发票信息，key为发票Id，value为对应数据
	 * @return
	 */
	public static Map<Long, DynamicObject> getInvoiceMap(ExtendedDataEntity[] dataEntities) {
		// Invoice ids from every bill's invoice rows go into a set, so an invoice used by several
		// bills or rows is queried once.
		Set<Long> invoiceIds = new HashSet<>(64);
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject finApBill = dataEntity.getDataEntity();
			DynamicObjectCollection invEntry = finApBill.getDynamicObjectCollection("inventry");
			invEntry.forEach(invRow -> {
				invoiceIds.add(invRow.getLong("invid"));
			});
		}
		// With no invoice rows the method returns an empty map and runs no query.
		if (invoiceIds.isEmpty()) return new HashMap<>(2);
		// Only id, billno and invoicestatus are loaded. An id with no stored invoice has no key in
		// the result.
		DynamicObjectCollection invoices = QueryServiceHelper.query("ap_invoice", "id,billno,invoicestatus",
				new QFilter[]{new QFilter("id", "in", invoiceIds)});
		return invoices.stream().collect(Collectors.toMap(inv -> inv.getLong("id"), Function.identity()));
	}

	/**
	 * BOTP关系，由于表头数据已经更新到数据库中，因此需要先查出db中的数据
	 * 删除本单发票的历史关联关系
	 * 再按db中非暂存单据的发票分录重建关联关系
	 * @param bills
	 */
	public static void processInvoiceBOTPRelation(DynamicObject[] bills) {
		if (ObjectUtils.isEmpty(bills)) return;
		// The entity name is taken from the first bill and used for every bill, so all bills are
		// expected to be of the same type.
		String targetName = bills[0].getDataEntityType().getName();
		List<Map<String, Long>> deleteBotpParamList = new ArrayList<>(8);
		// 发票和供应商应付源单关联关系
		Set<Long> finApBillIds = new HashSet<>(16);
		// Each in-memory invoice row adds one (invoice id, bill id) pair to delete, even when its
		// invoice id is 0. Each bill id is kept for the reload query.
		for (DynamicObject bill : bills) {
			Long billId = bill.getLong("id");
			DynamicObjectCollection invEntry = bill.getDynamicObjectCollection("inventry");
			for (DynamicObject invRow : invEntry) {
				Long invId = invRow.getLong("invid");
				Map<String, Long> paramMap = new HashMap<>(2);
				paramMap.put("srcBillId", invId);
				paramMap.put("tarBillId", billId);
				deleteBotpParamList.add(paramMap);
			}
			finApBillIds.add(billId);
		}
		QFilter filter = new QFilter("id", "in", finApBillIds);
		// Bills whose stored billstatus is "A" are left out of the rebuild, but their in-memory
		// pairs are still deleted below.
		filter.and("billstatus", "!=", "A");
		// The query runs before any delete, and the rebuild uses what is stored in the database,
		// not the in-memory invoice rows.
		// 处理需要构建新的关联关系
		Map<Long, List<Long>> needSaveBotpMap = new HashMap<>(8);
		// The DataSet returns one row per stored invoice row. try-with-resources closes it before
		// any delete runs.
		try (DataSet finApBillDataSet = QueryServiceHelper.queryDataSet("query_latest_bill",targetName,
				"id,inventry.i_usedamt,inventry.invid",  new QFilter[]{filter}, "")) {
			for(Row finApRow : finApBillDataSet) {
				Long finApBillId = finApRow.getLong("id");
				Long invId = finApRow.getLong("inventry.invid");
				// Rows read with an invoice id of 0 (or none: a bill without invoice rows) get no link rebuilt.
				if (invId != null && invId != 0) {
					// Invoice ids are grouped per bill. Example: stored bill 10 with invoice rows
					// 5 and 6 becomes {10:[5,6]}.
					List<Long> tempInvoiceIds = needSaveBotpMap.getOrDefault(finApBillId, new ArrayList<>(8));
					tempInvoiceIds.add(invId);
					needSaveBotpMap.put(finApBillId, tempInvoiceIds);
				}
			}
		}
		// 处理需要删除的部分
		if (! deleteBotpParamList.isEmpty()) {
			// Each pair gets its own deleteRelation call, which opens its own requiresNew
			// transaction for the basedata tracker delete.
			for(Map<String, Long> paramMap : deleteBotpParamList) {
				long srcBillId = paramMap.get("srcBillId");
				long tarBillId = paramMap.get("tarBillId");
				deleteRelation(targetName, tarBillId, srcBillId);
			}
		}
		// 处理需要修改的部分
		if (! needSaveBotpMap.isEmpty()) {
			// Links are saved from "ap_invoice" to the target entity: one saveRelation call per
			// bill, with that bill's invoice ids, for example saveRelation([5,6], 10).
			BillRelationBuilder billRelationBuilder = new BillRelationBuilder("ap_invoice",targetName);
			for (Map.Entry<Long, List<Long>> entrySet : needSaveBotpMap.entrySet()) {
				billRelationBuilder.saveRelation(entrySet.getValue(), entrySet.getKey());
			}
		}
	}

	/**
	 * 删除单据主表上游关联数据
	 *
	 * @param tarEntityKey 本单标识
	 * @param tarBillId    本单id
	 * @param srcBillId    上游单据id
	 */
	public static void deleteRelation(String tarEntityKey, Long tarBillId, Long srcBillId) {
		// 删除botp
		try (TXHandle h = TX.requiresNew();) {
			// 删除BOTP数据
			List<SqlParameter> params = new ArrayList<>();
			// This delete runs in a requiresNew transaction, apart from any transaction the caller
			// holds.
			String deleteTrackerSql = "delete from T_BOTP_BillTracker where FSBillId= ? and FTBillId= ?";
			// The SQL uses positional "?" markers, so values bind in list order: source id first,
			// then target id. The names given here do not decide the order.
			params.add(new SqlParameter(":FSBillId", java.sql.Types.BIGINT, srcBillId));
			params.add(new SqlParameter(":FTBillId", java.sql.Types.BIGINT, tarBillId));
			DB.execute(DBRoute.basedata, deleteTrackerSql, params.toArray(new SqlParameter[]{}));
		}
		// The main entity's alias is used as the table name for the sharding hint.
		MainEntityType mt = EntityMetadataCache.getDataEntityType(tarEntityKey);
		String hintTable = mt.getAlias();
		// 获取本单对应的数据库路由信息
		MainEntityType targetEntityType = MetadataServiceHelper.getDataEntityType(tarEntityKey);
		String dbRouteKey = targetEntityType.getDBRouteKey();
		DBRoute tarDbRoute = DBRoute.of(dbRouteKey);
		LinkSetElement linkSet = EntityMetadataCache.getLinkSet(tarEntityKey);
		// The hint fid = tarBillId lets the sharding layer send both statements in this block to
		// the shard that holds this bill.
		HintCondition[] conditions = new HintCondition[]{new HintCondition("fid", FilterType.eq, tarBillId)};
		try (ShardingHintContext ctx = ShardingHintContext.createAndSet(hintTable, conditions)) {
			// 删除tracker数据
			String tcTableName = linkSet.getTrackerTable();
			List<SqlParameter> paramTc = new ArrayList<>(2);
			// The table name comes from link-set metadata and is joined into the SQL text. The ids
			// are bound as parameters.
			String tcDeleteSql = "delete from " + tcTableName + " where FSBillId= ? and FTBillId= ?";
			paramTc.add(new SqlParameter(":FSBillId", java.sql.Types.BIGINT, srcBillId));
			paramTc.add(new SqlParameter(":FTBillId", java.sql.Types.BIGINT, tarBillId));
			DB.execute(tarDbRoute, tcDeleteSql, paramTc.toArray(new SqlParameter[]{}));

			// 删除link数据
			LinkSetElement loadLinkSet = ConvertMetaServiceHelper.loadLinkSet(tarEntityKey);
			List<SqlParameter> paramLk = new ArrayList<>(1);
			paramLk.add(new SqlParameter(":FSBillId", java.sql.Types.BIGINT, srcBillId));
			paramLk.add(new SqlParameter(":fid", java.sql.Types.BIGINT, tarBillId));
			String lkDeleteSql = "delete from " + ((LinkSetItemElement) loadLinkSet.getItems().get(0)).getTableName() + " where FSBillId= ? and fid = ?";
			DB.execute(tarDbRoute, lkDeleteSql, paramLk.toArray(new SqlParameter[]{}));
		}
	}

	/**
	 * 构建错误提示，key为组织ID，value为串号集合
	 * 应付单：分录串号
	 * 发票：表头串号
	 * 付款申请单：分录
	 *
	 * @return
	 */
	public static Map<Long, List<String>> getSerialMap(DynamicObject[] entities) {
		// Keys are organization ids and values are serial numbers in the order read. Duplicates
		// are kept, and an organization with no serial numbers gets no key.
		Map<Long, List<String>> serialMap = new HashMap<>(64);
		if (ObjectUtils.isEmpty(entities)) return serialMap;
		// The first entity's type chooses the branch for every element. Any other entity type
		// leaves the map empty.
		String entityKey = entities[0].getDataEntityType().getName();
		for(DynamicObject entity : entities) {
			if ("ap_finapbill".equals(entityKey)) {
				long orgId = entity.getLong("org.id");
				DynamicObjectCollection invEntry = entity.getDynamicObjectCollection("inventry");
				// The same list is reused for each organization, so serials from several bills
				// accumulate. Example: two bills of org 100 with rows "S1" and "S2" give
				// {100:[S1,S2]}. Blank serial numbers are skipped.
				List<String> serialNos = serialMap.getOrDefault(orgId, new ArrayList<>(8));
				for (DynamicObject invRow : invEntry) {
					String serialNo = invRow.getString("i_serialno");
					if (ObjectUtils.isEmpty(serialNo)) continue;
					serialNos.add(serialNo);
				}
				if (! serialNos.isEmpty()) {
					serialMap.put(orgId, serialNos);
				}
			} else if ("ap_invoice".equals(entityKey)) {
				// Invoices carry their serial number on the header. A blank one is skipped before
				// the organization is read.
				String serialNo = entity.getString("serialno");
				if (ObjectUtils.isEmpty(serialNo)) continue;
				long orgId = entity.getLong("org.id");
				List<String> serials = serialMap.getOrDefault(orgId, new ArrayList<>(64));
				serials.add(serialNo);
				if (!serials.isEmpty()) {
					serialMap.put(orgId, serials);
				}
			} else if ("ap_payapply".equals(entityKey)) {
				// Payment applications are grouped by settlement organization ("settleorg")
				// instead of "org".
				long orgId = entity.getLong("settleorg.id");
				DynamicObjectCollection invEntry = entity.getDynamicObjectCollection("inventry");
				List<String> serialNos = serialMap.getOrDefault(orgId, new ArrayList<>(8));
				for (DynamicObject invRow : invEntry) {
					String serialNo = invRow.getString("i_serialno");
					if (ObjectUtils.isEmpty(serialNo)) continue;
					serialNos.add(serialNo);
				}
				if (! serialNos.isEmpty()) {
					serialMap.put(orgId, serialNos);
				}
			} else if ("ap_replaceinvapply".equals(entityKey)) {
				long orgId = entity.getLong("org.id");
				// Replacement applications read the new-invoice rows ("newinventry") and their
				// "n_serialno" field.
				DynamicObjectCollection invEntry = entity.getDynamicObjectCollection("newinventry");
				List<String> serialNos = serialMap.getOrDefault(orgId, new ArrayList<>(8));
				for (DynamicObject invRow : invEntry) {
					String serialNo = invRow.getString("n_serialno");
					if (ObjectUtils.isEmpty(serialNo)) continue;
					serialNos.add(serialNo);
				}
				if (! serialNos.isEmpty()) {
					serialMap.put(orgId, serialNos);
				}
			}
		}
		return serialMap;
	}

	/**
	 * 按组织汇总串号，value为逗号拼接的串号
	 * @param entities
	 * @return
	 */
	public static Map<Long, String> getOrgForSerialMap(DynamicObject[] entities) {
		// Each organization's serial list is joined into one comma-separated string. Example:
		// {100:[S1,S2]} becomes {100:"S1,S2"}.
		Map<Long, List<String>> serialMap = InvoiceHelper.getSerialMap(entities);
		// An empty result from getSerialMap gives a new empty map.
		if (ObjectUtils.isEmpty(serialMap)) return new HashMap<>(8);
		Map<Long, String> orgForSerialMap = new HashMap<>(64);
		for(Map.Entry<Long, List<String>> entrySet : serialMap.entrySet()) {
			orgForSerialMap.put(entrySet.getKey(), String.join(",", entrySet.getValue()));
		}
		return orgForSerialMap;
	}


	/**
	 * 获取采集类发票来源类型：发票采集、协同发票、供应商协同及扩展来源类型
	 *
	 * @param isFinAp true:应付，false:返回空集合
	 * @return 来源类型值集合
	 */
	public static Set<String> getCollectInvoiceSrcTypeEnums(boolean isFinAp) {
		// With isFinAp false the returned set stays empty.
		Set<String> invoiceSrcTypeEnums = new HashSet<>(8);
		if (isFinAp) {
			invoiceSrcTypeEnums.add(InvoiceSrcTypeEnum.INVOICECOLLECT.getValue());
			invoiceSrcTypeEnums.add(InvoiceSrcTypeEnum.COORDINATEINVOICE.getValue());
			invoiceSrcTypeEnums.add(InvoiceSrcTypeEnum.SUPPLIERCOORDINATE.getValue());
			// Configured extension types are added after the three built-in values. The set drops
			// any that repeat them.
			List<String> extendRowTypes = getExtendSrcTypes();
			invoiceSrcTypeEnums.addAll(extendRowTypes);
		}
		return invoiceSrcTypeEnums;
	}

	/**
	 * 获取扩展来源类型
	 *
	 * @return
	 */
	public static List<String> getExtendSrcTypes() {
		// The config value is split on commas without trimming, so "a, b" gives "a" and " b". A
		// missing or empty value gives an empty list.
		String invoiceCollectExtendRowType = StdConfig.get("invoiceCollectExtendRowType");
		if (! ObjectUtils.isEmpty(invoiceCollectExtendRowType)) {
			// Arrays.asList returns a fixed-size list, so a caller cannot add to this branch's
			// result. Reading it, as addAll does, works either way.
			return Arrays.asList(invoiceCollectExtendRowType.split(","));
		} else {
			return new ArrayList<>(2);
		}
	}

	/**
	 * 保存应付单并执行应付单生效操作，完全生效
	 * @param finApBills
	 */
	public static void saveFinAndWriteBack(DynamicObject[] finApBills) {
		if (ObjectUtils.isEmpty(finApBills)) return;
		// The bills are saved first. Their ids are read after the save and passed to the "valid"
		// operation on "ap_finapbill", with the WF variable set to "false".
		SaveServiceHelper.save(finApBills);
		Long[] billIds = Arrays.stream(finApBills).map(bill -> {
			return bill.getLong("id");
		}).toArray(Long[]::new);
		OperateOption operateOption = OperateOption.create();
		operateOption.setVariableValue("WF", "false");
		OperationResult saveResult = OperationServiceHelper.executeOperate("valid", "ap_finapbill", billIds,
				operateOption);
		// Only the "valid" operation's result is passed to OperationHelper.assertResult. The save
		// call returns nothing that is checked here.
		OperationHelper.assertResult(saveResult);
	}

	/**
	 * 更新发票抵扣逻辑
	 *
	 * @param finBills        应付单
	 * @param isIgnoreSys     是否忽略参数ap_035
	 */
	public static void updateFinTaxDeductionLogic(DynamicObject[] finBills, boolean isIgnoreSys) {
		if (ObjectUtils.isEmpty(finBills)) {
			return;
		}
		// 查询ap035
		if(!isIgnoreSys) {
			List<Long> orgIds = new ArrayList<>(8);
			for (DynamicObject finApBill : finBills) {
				orgIds.add(finApBill.getLong("org.id"));
			}
			Map<Long, Object> ap035Map = SystemParameterHelper.batchGetAppParameter(Boolean.FALSE, orgIds, "ap_035");
			finBills = Arrays.stream(finBills)
					.filter(bill -> Boolean.parseBoolean(
							String.valueOf(ap035Map.get(bill.getLong("org.id")))))
					.toArray(DynamicObject[]::new);
		}
		// If every bill was filtered out, the method returns before the farm-products amount step
		// too.
		if(ObjectUtils.isEmpty(finBills)) return;
		for (DynamicObject finBill : finBills) {
			DynamicObjectCollection invEntry = finBill.getDynamicObjectCollection("inventry");
			// A bill with no invoice rows keeps its current flag. Only the first invoice row is
			// read for each bill.
			if(invEntry.isEmpty()) continue;
			DynamicObject invRow = invEntry.get(0);
			// A row that has a serial number takes the cloud branch. All other rows take the rule
			// that uses the invoice business type.
			boolean isCloud = !ObjectUtils.isEmpty(invRow.getString("i_serialno"));
			boolean invoiceDeduction = invRow.getBoolean("i_istaxdeduction");
			String taxPayerType = finBill.getString("org.taxpayertype");
			String invoiceBizTypeNumber = finBill.getString("invoicebiztype.number");
			String invTypeNum = invRow.getString("i_invoicetypef7.number");
			// Invoice type numbers "2", "4" and "27" are counted as special invoices, which
			// matters only in the cloud branch when the row's deduction flag is off.
			boolean isSpeciInv = "2".equals(invTypeNum) || "4".equals(invTypeNum) || "27".equals(invTypeNum);
			// Cloud branch, row flag on: taxpayer type "1" sets true and "2" sets false. Row flag
			// off: "2" sets false, and "1" sets true only for the special types above. Any other
			// taxpayer type leaves the flag unchanged here.
			if (isCloud) {
				if (invoiceDeduction) {
					if ("1".equals(taxPayerType)) {
						finBill.set("istaxdeduction", Boolean.TRUE);
					} else if ("2".equals(taxPayerType)) {
						finBill.set("istaxdeduction", Boolean.FALSE);
					}
				} else {
					if ("2".equals(taxPayerType)) {
						finBill.set("istaxdeduction", Boolean.FALSE);
					}
					else if ("1".equals(taxPayerType) && ! isSpeciInv) {
						finBill.set("istaxdeduction", Boolean.FALSE);
					}else if ("1".equals(taxPayerType) && isSpeciInv) {
						finBill.set("istaxdeduction", Boolean.TRUE);
					}
				}
				// This runs after the branch above, so an empty taxpayer type always copies the
				// row's own deduction flag onto the bill.
				if(ObjectUtils.isEmpty(taxPayerType)){
					finBill.set("istaxdeduction", invoiceDeduction);
				}
			} else {
				// Non-cloud branch, type "1": "SP00002_S" and "SP00004_S" set true, and
				// "SP00001_S" and "SP00003_S" set false. Example: type "1" with "SP00004_S" gives
				// true. Other business types leave the flag unchanged.
				if ("1".equals(taxPayerType)) {
					if ("SP00004_S".equals(invoiceBizTypeNumber) || "SP00002_S".equals(invoiceBizTypeNumber)) {
						finBill.set("istaxdeduction", Boolean.TRUE);
					}
					if ("SP00001_S".equals(invoiceBizTypeNumber) || "SP00003_S".equals(invoiceBizTypeNumber)) {
						finBill.set("istaxdeduction", Boolean.FALSE);
					}
				} else if ("2".equals(taxPayerType)) {
					// Type "2" sets false for any of the four business types or an empty one. Any
					// other taxpayer type sets false only for "SP00001_S" or "SP00003_S".
					if ("SP00001_S".equals(invoiceBizTypeNumber)
							|| "SP00002_S".equals(invoiceBizTypeNumber)
							|| "SP00003_S".equals(invoiceBizTypeNumber)
							|| "SP00004_S".equals(invoiceBizTypeNumber)
							|| ObjectUtils.isEmpty(invoiceBizTypeNumber)) {
						finBill.set("istaxdeduction", Boolean.FALSE);
					}
				} else {
					if ("SP00001_S".equals(invoiceBizTypeNumber)
							|| "SP00003_S".equals(invoiceBizTypeNumber)) {
						finBill.set("istaxdeduction", Boolean.FALSE);
					}
				}
			}
		}
		// 设置农副产品抵扣金额
		ApFarmTaxAmtHelper.setFinDecuAmt(finBills);
	}

	/**
	 * 获取存在其他占用的发票，key应付单号码，value对应的发票号码
	 * 发票存在多占场景有两种：
	 * 一：单据本身存在多占
	 * 二：发票被其他单据占用
	 * 因此需要将二中的发票占用数据查询到
	 * @param assignInvoiceIds:表头仍旧占用的发票id
	 * @return
	 */
	public static Map<String, Set<String>> getInvoiceOtherOccupyMap(DynamicObject[] finApBills, Set<Long> assignInvoiceIds) {
		if (ObjectUtils.isEmpty(finApBills)) return new HashMap<>(2);
		// 储存本单发票占用情况，以便筛选超过一张发票占用的应付单
		Map<Long, Set<String>> invoiceForFinApMap = new HashMap<>(8);
		// 储存本单已在DB中，后续无需关注
		Set<Long> hasInDbFinApIds = new HashSet<>(8);
		for(DynamicObject finApBill : finApBills) {
			String billNo = finApBill.getString("billno");
			DynamicObjectCollection invEntry = finApBill.getDynamicObjectCollection("inventry");
			// For bills whose status is not "A", rows with a zero used amount are skipped. Status
			// "A" bills count every row, whatever its amount.
			for (DynamicObject invRow : invEntry) {
				// 过滤0值数据，不认为该张发票被本单占用
				// A状态含金额占用，走逻辑占用
				if(! "A".equals(finApBill.getString("billstatus"))
						&& BigDecimal.ZERO.compareTo(invRow.getBigDecimal("i_usedamt")) == 0) continue;
				long invId = invRow.getLong("invid");
				Set<String> finApBillNos = invoiceForFinApMap.getOrDefault(invId, new HashSet<>(8));
				finApBillNos.add(billNo);
				invoiceForFinApMap.put(invId, finApBillNos);
			}
			long billId = finApBill.getLong("id");
			// Bills that already have an id are noted so their stored copies are skipped below,
			// and their in-memory rows stand in for the stored ones.
			if (billId != 0) {
				hasInDbFinApIds.add(billId);
			}
		}
		if (! ObjectUtils.isEmpty(assignInvoiceIds)) {
			// Every id in assignInvoiceIds is booked under the first bill's number only.
			String billNo = finApBills[0].getString("billno");
			for(Long assignInvoiceId : assignInvoiceIds) {
				Set<String> finApBillNos = invoiceForFinApMap.getOrDefault(assignInvoiceId, new HashSet<>(8));
				finApBillNos.add(billNo);
				invoiceForFinApMap.put(assignInvoiceId, finApBillNos);
			}
		}
		// 查询发票被其他应付单占用的情况，跳过本单已在DB中的单据
		Set<Long> orgIds = Arrays.stream(finApBills).map(finApBill -> {
			return finApBill.getLong("org.id");
		}).collect(Collectors.toSet());
		// Other bills are searched only in the passed bills' organizations, for the collected
		// invoices, with a non-zero used amount and hadwrittenoff false.
		QFilter filter = new QFilter("org", "in", orgIds);
		filter.and("inventry.invid", "in", invoiceForFinApMap.keySet());
		// 排除0值
		filter.and("inventry.i_usedamt", "!=", BigDecimal.ZERO);
		filter.and("hadwrittenoff", "in", Boolean.FALSE);
		try (DataSet queryDataSet = QueryServiceHelper.queryDataSet("getInvoiceAssignOthers", "ap_finapbill",
				"id,billno,inventry.invid", new QFilter[]{filter}, "")) {
			for(Row row : queryDataSet) {
				// Stored rows of bills passed in are ignored, so a bill is not counted twice
				// against itself.
				if (hasInDbFinApIds.contains(row.getLong("id"))) continue;
				Long invId = row.getLong("inventry.invid");
				Set<String> finApBillNos = invoiceForFinApMap.getOrDefault(invId, new HashSet<>(64));
				finApBillNos.add(row.getString("billno"));
				invoiceForFinApMap.put(invId, finApBillNos);
			}
		}
		Map<Long, String> invoiceBillNoMap = new HashMap<>(8);
		// Invoice bill numbers are loaded so that the result reports numbers instead of ids.
		try (DataSet invoiceDataSet = QueryServiceHelper.queryDataSet("queryInvoiceBillno",
				"ap_invoice",
				"id,billno", new QFilter[]{new QFilter("id", "in", invoiceForFinApMap.keySet())}, "")) {
			for(Row invoiceRow : invoiceDataSet) {
				invoiceBillNoMap.put(invoiceRow.getLong("id"), invoiceRow.getString("billno"));
			}
		}
		Map<String, Set<String>> moreOccupyInvApMap = new HashMap<>(8);
		for(Map.Entry<Long, Set<String>> entrySet : invoiceForFinApMap.entrySet()) {
			Long invoiceId = entrySet.getKey();
			Set<String> finApBillNos = entrySet.getValue();
			// Only invoices held by two or more bill numbers are reported. Example: invoice 5
			// (number INV5) in AP1 in memory and AP2 in the database gives {AP1:{INV5},
			// AP2:{INV5}}.
			if (finApBillNos.size() <= 1) continue;
			for(String finApBillNo : finApBillNos) {
				Set<String> invoiceNos = moreOccupyInvApMap.getOrDefault(finApBillNo, new HashSet<>(8));
				invoiceNos.add(invoiceBillNoMap.get(invoiceId));
				moreOccupyInvApMap.put(finApBillNo, invoiceNos);
			}
		}
		return moreOccupyInvApMap;
	}

	/**
	 * 获取调整发票金额需要的query字段
	 * @return
	 */
	@SdkDeprecated
	public static Set<String> getInvoiceAdjustSelectors() {
		// Each call builds a new set of field names for the query. Names prefixed "inventry.",
		// "planentity.", "preentry." or "detailentry." select fields of those entry rows, and the
		// others are header fields. The set keeps one copy of any name added twice.
		Set<String> selectors = new HashSet<>(64);
		selectors.add("currency");
		selectors.add("billstatus");
		selectors.add("uninvoicedamt");
		selectors.add("isvoucher");
		selectors.add("quantity");
		selectors.add("e_uninvoicedamt");
		selectors.add("e_invoicedamt");
		selectors.add("inventry.invid");
		selectors.add("inventry.i_usedamt");
		selectors.add("inventry.seq");
		selectors.add("inventry.i_billno");
		selectors.add("inventry.i_invoicetype");
		selectors.add("inventry.i_invoicetypef7");
		selectors.add("inventry.i_invoicecode");
		selectors.add("inventry.i_invoiceno");
		selectors.add("inventry.i_invoicedate");
		selectors.add("inventry.i_pricetaxtotal");
		selectors.add("inventry.i_taxrate");
		selectors.add("inventry.i_tax");
		selectors.add("inventry.i_srctype");
		selectors.add("inventry.i_amount");
		selectors.add("inventry.i_asstactname");
		selectors.add("inventry.i_buyername");
		selectors.add("inventry.i_istaxdeduction");
		selectors.add("inventry.i_remark");
		selectors.add("inventry.i_serialno");
		selectors.add("inventry.i_issupplement");
		selectors.add("inventry.i_currency");
		selectors.add("paycond");
		selectors.add("termsdate");
		selectors.add("planentity");
		selectors.add("planduedate");
		selectors.add("duedate");
		selectors.add("org");
		selectors.add("istaxdeduction");
		selectors.add("bilselectorsatus");
		selectors.add("isinvoicematch");
		selectors.add("amount");
		selectors.add("pricetaxtotal");
		selectors.add("tax");
		selectors.add("unlockamt");

		selectors.add("e_taxdiffamt");
		selectors.add("e_amountdiffamt");
		selectors.add("e_pricetaxdiffamt");
		selectors.add("e_tax");
		selectors.add("e_amount");
		selectors.add("e_pricetaxtotal");
		selectors.add("e_adjustamount");

		selectors.add("planpricetaxloc");
		selectors.add("unplanlockamt");
		selectors.add("unplansettleamt");
		selectors.add("unplansettlelocamt");
		selectors.add("splitscheme");
		selectors.add("sourcebilltype");
		selectors.add("detailentry.seq");

		selectors.add("e_unverifyamount");
		selectors.add("unsettleamt");
		selectors.add("unverifyamount");
		selectors.add("unsettleamount");
		selectors.add("e_taxlocalamt");
		selectors.add("e_amountbase");
		selectors.add("e_pricetaxtotalbase");

		selectors.add("planpricetax");
        selectors.add("taxlocamt");
        selectors.add("amountbase");
        selectors.add("pricetaxtotalbase");

		selectors.add("basecurrency");
		selectors.add("quotation");
		selectors.add("exchangerate");

        selectors.add("settlementtype");

		selectors.add("unsettleamtbase");
		selectors.add("planentity.plansettletype");
		selectors.add("planentity.e_freezestate");
		selectors.add("unsettleamountbase");
		selectors.add("lockedamt");
		selectors.add("bizdate");
		selectors.add("istanspay");
		selectors.add("iswrittenoff");
		selectors.add("ispremium");
		selectors.add("material");
		selectors.add("planmaterial");
		selectors.add("settleamount");
		selectors.add("e_farmproducts");
		selectors.add("deductiblerate");
		selectors.add("taxrate");
		selectors.add("invoicebiztype");
		selectors.add("curdeductibleamt");
		selectors.add("intercostamt");
		selectors.add("e_unallocatedamt");//表头未分摊金额
		selectors.add("isexpensealloc"); // 进项费用类型:是否费用分摊
		selectors.add("allocatebyper"); // 进项费用类型:按称重比例分摊
		selectors.add("isintax"); // 进项费用类型:是否计入成本分摊
		selectors.add("preentry");
		selectors.add("preentry.y_settleamt"); // 预付已结算金额
		selectors.add("preentry.y_unsettleamt");// 预付未结算金额
		selectors.add("preentry.y_amount");// 预付金额
		selectors.add("preentry.y_billtype");  // 预付款关联预收、预付单据
		selectors.add("preentry.y_billid");  // 预付款关联预收、预付单据
		selectors.add("a_allocationamt");     // 实际分摊金额
		selectors.add("a_localamt");           // 本位币分摊金额
		selectors.add("a_allocationper");    // 较正百分比
		selectors.add("relationpay");         // 预付款
		selectors.add("planentity.seq");		  // 序号
		selectors.add("inventry.i_canuseamt"); // 可用金额
		selectors.add("isincludetax");
		selectors.add("ispricetotal");
		selectors.add("discountmode");
		selectors.add("discountrate");
		selectors.add("discountamount");
		selectors.add("price");
		selectors.add("premiumamt");
		selectors.add("premiumrate");
		selectors.add("settledamt");
		selectors.add("verifyamount");
		selectors.add("settledamtbase");
		selectors.add("billno");

		//核心单据
		selectors.add("corebilltype");
		// The core-bill fields are listed for both the detail level ("core…") and the plan level
		// ("plancore…").
		selectors.add("corebillno");
		selectors.add("corebillid");
		selectors.add("plancorebilltype");
		selectors.add("plancorebillno");
		selectors.add("plancorebillid");

		//纸票缺失处理
		selectors.add("haspaperticket");

		//预付款处理
		selectors.add("isprepayinv");
		// These fields, with the prepayment flag above, are listed for the prepayment case.
		selectors.add("asstact");
		selectors.add("e_sourcebillid");
		selectors.add("e_sourcebillentryid");
		selectors.add("billsrctype");

		return selectors;
	}

}
