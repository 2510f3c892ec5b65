/*
 * Reverses initialization for one payables organization. validate refuses once the org has moved
 * past its start, meaning a current date later than the start date or a current period different
 * from the start period. process un-audits, in batches, audited opening finance and business bills
 * and all audited paid bills. It then resets the init record to unfinished with no current period,
 * date or entries, clears the matching close-account entries, and deletes the org's close records
 * and balances. Bills that have vouchers, settlement or verification records, or downstream bills
 * stay audited.
 */
package kd.fi.ap.business.service.impl;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.errorcode.SystemErrorCode;
import kd.fi.ap.enums.BillStatusEnum;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.helper.SettleRecordQueryHelper;
import kd.fi.arapcommon.init.InitServiceHelper;
import kd.fi.arapcommon.journal.JournalService;
import kd.fi.arapcommon.service.AbstractOpService;
import kd.fi.arapcommon.service.BalanceService;
import kd.fi.arapcommon.service.CloseRecordService;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.EntityMetadataUtils;

public class InitAntiCloseImpl extends AbstractOpService {

	/**
	 * Batch size for un-auditing, read from InitServiceHelper on first use and then kept for later
	 * calls on this instance.
	 */
	private int BATCHCOUNT = 0;

	/**
	 * Fields that validate and process read from the init record: org, the finish flag, start and
	 * current period and date, and the entry collection.
	 */
	public List<String> getSelector() {
		List<String> lst = new ArrayList<String>();
		lst.add("org");
		lst.add("isfinishinit");
        lst.add("startperiod");
        lst.add("curperiod");
        lst.add("startdate");
		lst.add("currentdate");
		lst.add("entryentity");
		return lst;
	}

	@Override
	public void validate(DynamicObject info) throws KDException {
		super.validate(info);
		DynamicObject org = info.getDynamicObject("org");
		Date currentDate = info.getDate("currentdate");
		Date startDate = info.getDate("startdate");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String startDateStr = sdf.format(startDate);
		// Fails when a current date exists and the start date is before it, or when a current
		// period exists whose id differs from the start period; a current date equal to the start
		// date passes, and with neither field set the check passes.
		if (!ObjectUtils.isEmpty(currentDate) && startDate.compareTo(currentDate) < 0 ||
				info.getDynamicObject("curperiod") != null &&
				!info.getDynamicObject("startperiod").getPkValue().equals(info.getDynamicObject("curperiod").getPkValue())) {
			throw new KDBizException(SystemErrorCode.EXISTS_CLOSEACC_CANNOT_ANITCLOSE(), org.getString("name"), startDateStr);
		}
	}

	@Override
	public void process(DynamicObject info) {
		super.process(info);

		Object orgPk = info.getDynamicObject("org").getPkValue();

		// Bills are un-audited before the init record is reset, so an exception from any batch
		// stops process before the record is changed.
		updateBill(orgPk,"ap_finapbill", true);	//仅期初单
		updateBill(orgPk,"ap_busbill", true);	//仅期初单
		updateBill(orgPk,"ap_paidbill", false);	//不限期初

		info.set("curperiod", null);	// 结束期间
		info.set("currentdate", null);  // 结束日期
		info.set("isfinishinit", Boolean.FALSE);

		DynamicObjectCollection entrys = info.getDynamicObjectCollection("entryentity");
		if(!entrys.isEmpty()){
			entrys.clear();
		}
		SaveServiceHelper.save(new DynamicObject[]{ info });

		//清空关账表对应数据
		DynamicObject closeAccountInfo = BusinessDataServiceHelper.loadSingle(info.getPkValue(), "ap_closeaccount", "failedmessage");
		// The close-account record is loaded by the init record's own primary key, so the two
		// records share an id; its entries are cleared and saved.
		closeAccountInfo.set("entryentity",null);
		SaveServiceHelper.save(closeAccountInfo.getDataEntityType(),new DynamicObject[]{closeAccountInfo});

		//根据反初始化的组织删除关账记录、余额数据
		CloseRecordService closeRecordService = new CloseRecordService("ap");
		// Close records and balances for the org are deleted last, after both saves.
		closeRecordService.deleteCloseRecordByAntiInit((Long)orgPk);

		BalanceService balanceService = new BalanceService("ap");
		balanceService.deleteBalanceByInit((Long)orgPk);
	}

	/******
	 * 更新单据
	 * @param orgPk
	 * @param entityKey
	 * @param isPeriod true条件过滤为期初单
	 */
	private void updateBill(Object orgPk, String entityKey, boolean isPeriod){
		// Selects only audited bills of the org, and only opening ones when isPeriod is true.
		QFilter qFilter = new QFilter("org", "=", orgPk);
		qFilter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
		if(isPeriod) qFilter.and(new QFilter("isperiod", "=", Boolean.TRUE));

		List<Long> ids = new LinkedList<>();
		if(BATCHCOUNT == 0){
			BATCHCOUNT = InitServiceHelper.getInitBatchHandleCount();
		}
		try(DataSet billDataSet = QueryServiceHelper.queryDataSet("fi.ap.InitAntiCloseImpl",
				entityKey, "id", qFilter.toArray(), null)){
			for(Row bill:billDataSet){
				ids.add(bill.getLong("id"));
				// Ids are flushed whenever a batch fills; for example, with a batch size of 500
				// and 1,200 matching bills, two batches of 500 run inside the loop and the last
				// 200 run after it.
				if(ids.size() == BATCHCOUNT){
					this.doUpdateStatus(ids, entityKey);
					ids.clear();
				}
			}
		}

		if(!ids.isEmpty())
			this.doUpdateStatus(ids,entityKey);
	}


	private void doUpdateStatus(List<Long> ids, String entityKey){

		// Loads only the fields needed to change the status and to read the voucher flag.
		DynamicObjectType subEntityType = EntityMetadataUtils.getSubEntityType(entityKey,"id,billstatus, auditdate,auditor,bookdate,isvoucher");
		DynamicObject[] bills = BusinessDataServiceHelper.load(ids.toArray(new Long[0]), subEntityType);
		List<Long> pks = ArApHelper.getPks(bills);

		// Gathers every id that must stay audited: bills named as main or assistant bill in
		// settlement records, and bills named under the bill or entry columns of either
		// verification entity.
		Set<Long> idSetHadRecords = new HashSet<Long>(64);

		//存在结算、核销记录的单据不反审核
		List<Long> mainSettleIds = SettleRecordQueryHelper.getBillIdsHadSettlesByMain("ap_settlerecord", entityKey, ids.toArray());
		idSetHadRecords.addAll(mainSettleIds);

		List<Long> asstSettleIds = SettleRecordQueryHelper.getBillIdsHadSettlesByAsst("ap_settlerecord", entityKey, ids.toArray());
		idSetHadRecords.addAll(asstSettleIds);

		// Downstream target bills found by the conversion tracker, keyed by source pk; a bill
		// whose list is non-empty is skipped.
		Map<Long,List<BFRow>> pushMap = BFTrackerServiceHelper.findDirtTargetBills(entityKey, pks.toArray(new Long[0]));

		idSetHadRecords.addAll(getBillIdSetHadRecords(ids,"ap_verifyrecord","billid"));
		idSetHadRecords.addAll(getBillIdSetHadRecords(ids,"ap_verifyrecord","entry.e_billid"));
		idSetHadRecords.addAll(getBillIdSetHadRecords(ids,"ap_bus_verifyrecord","entry.billid"));
		idSetHadRecords.addAll(getBillIdSetHadRecords(ids,"ap_bus_verifyrecord","entry.assbillid"));

		List<DynamicObject> billList = new ArrayList<>();

		for(DynamicObject bill: bills){
			//已生成凭证、存在记录或下游单据的单据跳过
			Object pk = bill.getPkValue();
			boolean exists = !ObjectUtils.isEmpty(pushMap) && !ObjectUtils.isEmpty(pushMap.get(pk));
			boolean isVucher = false;
			// isvoucher is read only when the loaded type has that property; otherwise the bill
			// counts as having no voucher.
			if(EmptyUtils.isNotEmpty(bill.getDataEntityType().getProperties().get("isvoucher"))){
				isVucher = bill.getBoolean("isvoucher");
			}
			// Eligible bills go back to submitted, with audit date and auditor cleared.
			if(!isVucher && !idSetHadRecords.contains(pk) && !exists){
				bill.set("billstatus",BillStatusEnum.SUBMIT.getValue());
				bill.set("auditdate", null);
				bill.set("auditor", null);
				billList.add(bill);
			}
		}


		if(!ObjectUtils.isEmpty(billList)){
			DynamicObject[] billArray = billList.toArray(new DynamicObject[0]);
			// The status change is saved first, then the periodunaudit operation runs on the same
			// ids and its result is asserted, and only after that are the bills' journals deleted.
			SaveServiceHelper.save(billArray);

			Object[] idArr = billList.stream().map(v -> v.get("id")).toArray(Object[]::new);

			OperationResult opResult = OperationServiceHelper.executeOperate("periodunaudit",
					entityKey, idArr, OperateOption.create());
			OperationHelper.assertResult(opResult);

			JournalService journalService = new JournalService();
			journalService.deleteJournals(billArray);

		}
	}

	/*******
	 * 取存在记录的单据id
	 * @param ids 单据id
	 * @param recordNameKey 记录实体
	 * @param column 记录中的单据id字段
	 * @return 存在记录的单据id
	 */
	private Set<Long> getBillIdSetHadRecords(List<Long> ids,String recordNameKey,String column){

		// Queries the record entity for rows whose column value is in the given ids and returns
		// the distinct values, so an id is included if at least one record references it.
		QFilter filter = new QFilter(column, "in", ids);

		DynamicObjectCollection records = QueryServiceHelper.query(recordNameKey, column, filter.toArray());
		return (Set<Long>)records.stream().map(bill -> bill.getLong(column)).collect(Collectors.toSet());

	}

}
