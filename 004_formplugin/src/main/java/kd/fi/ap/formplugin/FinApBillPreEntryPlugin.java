/*
 * Runs the prepayment grid ("preentry") of an AP finance bill form, where each row points at a
 * cas_paybill or an ap_paidbill. Clicking the y_billno cell builds a query filter from the
 * header's org, counterparty, currency and amount sign, leaves out rows already picked, and opens
 * a picker. The closed callback writes the picked bills into the rows, reloads their details
 * through loadPreEntryInfo, and spreads the price-tax total minus the premium over the rows'
 * settle amounts. The header flag ispreentry is read at every step and decides whether rows are
 * keyed by source entry ID (y_billentryid) or by whole-bill ID (y_billid). Changing the header
 * currency or counterparty clears the grid, and a settle amount typed with a sign opposite to the
 * row's actual amount is rejected and replaced.
 */
package kd.fi.ap.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.helper.ArApRecOrPayBillHelper;
import kd.fi.arapcommon.helper.BaseDataHelper;
import kd.fi.arapcommon.helper.BizExtendHelper;
import kd.fi.arapcommon.util.EmptyUtils;

public class FinApBillPreEntryPlugin extends AbstractBillPlugIn implements HyperLinkClickListener {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// 对单据行业务标签添加F7控件事件
		this.addClickListeners("y_billno");
		// Registering this instance as the grid's hyperlink listener is what routes clicks on the
		// bill-number link cells to hyperLinkClick below.
		EntryGrid preEntry = getView().getControl("preentry");
		preEntry.addHyperClickListener(this);
	}

	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		DynamicObjectCollection preEntry = this.getModel().getEntryEntity("preentry");
		// Only the first row is checked: a nonzero y_billentryid there turns ispreentry on before
		// loadPreEntryInfo reads it, so rows saved per source entry are reloaded by entry ID.
		if (!ObjectUtils.isEmpty(preEntry)) {  
			Long billEntryId = (Long) preEntry.get(0).get("y_billentryid");
			if (billEntryId != 0L) {
				getModel().setValue("ispreentry", Boolean.TRUE);
			}
		}
		loadPreEntryInfo();
		// Values written by loadPreEntryInfo during load are not user edits, so the model is
		// marked unchanged again.
		this.getModel().setDataChanged(false);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		ChangeData[] changeData = e.getChangeSet();
		// Only the first change record is used; its row index matters only for entry fields such
		// as y_billtype.
		Object oldValue = changeData[0].getOldValue();
		int currentIndex = changeData[0].getRowIndex();
		IDataModel model = this.getModel();
		if ("currency".equals(key)) {
			// Every picked bill was filtered by the header currency, so a currency change drops
			// all rows.
			model.deleteEntryData("preentry");
		} else if ("asstact".equals(key)) {
			// Rows are kept when the counterparty is first filled in (old value null) and dropped
			// only when an existing counterparty is replaced.
			if (oldValue != null) {
				model.deleteEntryData("preentry");
			}
		} else if ("y_billtype".equals(key)) {
			// A new bill type makes the row's reference meaningless, so its IDs and loaded details
			// are reset while y_billtype keeps the new value.
			clearCurrentPreEntryRow(currentIndex, model);
		}
	}

	/**
	 * 清空当前单据行
	 * 
	 * @param currentIndex
	 * @param model
	 */
	private void clearCurrentPreEntryRow(int currentIndex, IDataModel model) {
		model.setValue("y_billid", null, currentIndex);
		model.setValue("y_billno", null, currentIndex);
		model.setValue("y_currency", null, currentIndex);
		model.setValue("y_exchangerate", null, currentIndex);
		model.setValue("y_asstact", null, currentIndex);
		model.setValue("y_asstacttype", null, currentIndex);
		model.setValue("y_amount", null, currentIndex);
		model.setValue("y_actamt", null, currentIndex);
		model.setValue("y_unsettleamt", null, currentIndex);
		model.setValue("y_settleamt", null, currentIndex);
		model.setValue("y_date", null, currentIndex);
		model.setValue("y_description", null, currentIndex);
		model.setValue("y_billentryid", null, currentIndex);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control c = (Control) evt.getSource();
		// The key is lowercased before comparing with "y_billno".
		String key = c.getKey().toLowerCase();

		IDataModel model = getModel();
		
		if ( "y_billno".equals(key)) {
			int rowIndex = model.getEntryCurrentRowIndex("preentry");
			String billType = (String) model.getValue("y_billtype", rowIndex);

			// The bill type is needed both to choose the filter and to know which form the picker
			// lists.
			if (StringUtils.isEmpty(billType)) {
				getView().showTipNotification(ResManager.loadKDString("请先选择预付信息的单据类型。",
						"FinApBillPreEntryPlugin_0",
						"fi-ap-formplugin", new Object[0]));
				return;
			}
			int entryRowCount = model.getEntryRowCount("preentry");
			boolean isMergeRows = (Boolean)getModel().getValue("ispreentry");
			List<Long> selectedPks = new ArrayList<>(entryRowCount);
			// A null filter means a header precondition failed and a message has already been
			// shown, so the picker is not opened.
			QFilter filter = "cas_paybill".equals(billType) ? getPayBillQueryFilter() : getPaidBillQueryFilter();
			if (isMergeRows) {
				// 组装已录入的对方支付单据分录ID，过滤条件排除已录入的单据分录
				for (int i = 0; i < entryRowCount; i++) {
					// Only rows of the same type are compared because the two bill types have
					// separate ID spaces; a zero ID marks a row with nothing picked. Example: rows
					// (cas_paybill 11, ap_paidbill 11, cas_paybill 0) with type cas_paybill give
					// selectedPks = [11].
					if (billType.equals(model.getValue("y_billtype", i))) {
						Long billId = (Long) model.getValue("y_billentryid", i);
						if (billId != 0L) {
							selectedPks.add(billId);
						}
					}
				}
				if (filter != null && !ObjectUtils.isEmpty(selectedPks)) {
					filter.and("entry.id", "not in", selectedPks);
				}
			} else {
				for (int i = 0; i < entryRowCount; i++) {
					if (billType.equals(model.getValue("y_billtype", i))) {
						Long billId = (Long) model.getValue("y_billid", i);
						if (billId != 0L) {
							selectedPks.add(billId);
						}
					}
				}
				if (filter != null && !ObjectUtils.isEmpty(selectedPks)) {
					filter.and("id", "not in", selectedPks);
				}
			}
			if (filter != null) {
				// An extension hook may add further conditions before the picker opens.
				QFilter extFilter = BizExtendHelper.getFilterbeforeShowRecOrPayBillF7(this.getView(), billType);
				if (extFilter != null) {
					filter.and(extFilter);
				}
				ArApRecOrPayBillHelper.showRecOrPayBillF7(billType, getView(), getPluginName(), filter, !isMergeRows);
			}
		}
	}

	/**
	 * Builds the cas_paybill picker filter, or returns null after showing a message when the
	 * counterparty is missing or the header unsettled amount is zero.
	 */
	private QFilter getPayBillQueryFilter() {
		DynamicObject org = (DynamicObject) getModel().getValue("org");
		String asstActType = getModel().getValue("asstacttype").toString();
		DynamicObject asstAct = (DynamicObject) getModel().getValue("asstact");
		if (asstAct == null) {
			ItemClassEdit asstactControl = this.getControl("asstact");
			getView().showMessage(ResManager.loadKDString("请先录入%s。",
					"FinApBillPreEntryPlugin_1",
					"fi-ap-formplugin", new Object[] { asstactControl.getDisplayName() }));
			return null;
		}
		Long asstactMasterId = asstAct.getLong("masterid");
		// All base-data records that share the counterparty's master ID are accepted as payee.
		List<Long> asstactIds = BaseDataHelper.getBaseDataIds(asstActType, asstactMasterId);
		BigDecimal unSettleAmount = (BigDecimal) getModel().getValue("unsettleamount");
		DynamicObject currency = (DynamicObject) getModel().getValue("currency");

		QFilter filter = new QFilter("entry.settleorg", "=", org.getLong("id"));
		filter.and(new QFilter("payeetype", "=", asstActType));
		filter.and(new QFilter("payee", "in", asstactIds));
		filter.and(new QFilter("entry.e_paymenttype.ispartpayment", "=", Boolean.TRUE));
		// 预付业务类型过滤条件
		filter.and(new QFilter("entry.e_paymenttype.biztype", "=", "202"));
		// The sign of the header unsettled amount picks the entry sign: 500 keeps only entries
		// with positive unsettled amounts, -200 only negative ones, and 0 stops with a message.
		if (unSettleAmount.compareTo(BigDecimal.ZERO) > 0) {
			filter.and(new QFilter("entry.e_unsettledamt", ">", BigDecimal.ZERO));
		} else if (unSettleAmount.compareTo(BigDecimal.ZERO) < 0) {
			filter.and(new QFilter("entry.e_unsettledamt", "<", BigDecimal.ZERO));
		} else {
			getView().showMessage(ResManager.loadKDString("未结算金额不能为空。",
					"FinApBillPreEntryPlugin_2",
					"fi-ap-formplugin", new Object[0]));
			return null;
		}
		filter.and(new QFilter("billstatus", "in", new String[] { "D", "F", "I" }));
		filter.and(new QFilter("currency", "=", currency.getLong("id")));
		return filter;
	}

	/**
	 * Builds the ap_paidbill filter; unlike the pay bill filter it matches the header org and
	 * header payment type, requires a nonzero unsettled entry, takes the sign from pricetaxtotal
	 * against actpayamt, and accepts only status C.
	 */
	private QFilter getPaidBillQueryFilter() {
		IDataModel model = getModel();
		DynamicObject org = (DynamicObject) getModel().getValue("org");
		String asstactType = (String) model.getValue("asstacttype");
		DynamicObject asstact = (DynamicObject) model.getValue("asstact");
		if (asstact == null) {
			ItemClassEdit asstactControl = this.getControl("asstact");
			getView().showMessage(ResManager.loadKDString("请先录入%s。",
					"FinApBillPreEntryPlugin_1",
					"fi-ap-formplugin", new Object[] { asstactControl.getDisplayName() }));
			return null;
		}
		Long asstactMasterId = asstact.getLong("masterid");
		List<Long> asstactIds = BaseDataHelper.getBaseDataIds(asstactType, asstactMasterId);
		DynamicObject currency = (DynamicObject) getModel().getValue("currency");
		BigDecimal priceTaxTotal = (BigDecimal) model.getValue("pricetaxtotal");
		QFilter filter = new QFilter("org", "=", org.getLong("id"));
		filter.and("payeetype", "=", asstactType);
		filter.and("payee", "in", asstactIds);
		filter.and("currency", "=", currency.getLong("id"));
		filter.and("paymenttype.ispartpayment", "=", Boolean.TRUE);
		filter.and("paymenttype.biztype", "=", "202");  //预付类型过滤条件
		filter.and("entry.e_unsettledamt", "<>", BigDecimal.ZERO);  //等于0的不能引用
		// Example: pricetaxtotal 1000 keeps paid bills with actpayamt above zero; -1000 keeps
		// those below zero.
		if (priceTaxTotal.compareTo(BigDecimal.ZERO) > 0) {
			filter.and("actpayamt", ">", BigDecimal.ZERO);
		} else if (priceTaxTotal.compareTo(BigDecimal.ZERO) < 0) {
			filter.and("actpayamt", "<", BigDecimal.ZERO);
		} else {
			getView().showMessage(ResManager.loadKDString("未结算金额不能为空。",
					"FinApBillPreEntryPlugin_2",
					"fi-ap-formplugin", new Object[0]));
			return null;
		}
		filter.and("billstatus", "=", "C");
		return filter;
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		Object returnData = closedCallBackEvent.getReturnData();
		// The action ID is the one the picker helper uses when the recOrPayBill list closes.
		if ("recOrPayBill".equals(actionId)) {
			ArApRecOrPayBillHelper.closeRecOrPayBillF7(this.getModel(), "preentry", returnData);
			// The helper only fills the rows from the selection; loadPreEntryInfo then fills each
			// row's details from the source bills.
			loadPreEntryInfo();
			//自动定位 本次结算金额:前面单据的本次结算金额都为最大值，最后一行填剩余的结算金额
			BigDecimal priceTaxTotal = (BigDecimal) getModel().getValue("pricetaxtotal");  //价税合计
			BigDecimal premiumAmt = (BigDecimal) getModel().getValue("premiumamt"); //溢价金额
			// Example: total 1000 and premium 100 leave 900. A new row with unsettled 500 gets
			// 500, leaving 400, and the next row with unsettled 600 gets only 400. Rows that
			// already hold a settle amount reduce the remainder first.
			priceTaxTotal = priceTaxTotal.subtract(premiumAmt);
			int count = getModel().getEntryRowCount("preentry");
			for(int i=0; i< count; i++){
				//本次结算金额不为空时，需要扣除
				BigDecimal settleAmt = (BigDecimal) getModel().getValue("y_settleamt", i);
				priceTaxTotal = priceTaxTotal.subtract(settleAmt);
				if( settleAmt.compareTo( BigDecimal.ZERO) == 0 ){  //先设置结算金额，再最后一行减法获取结算金额
					BigDecimal unsettleAmt = (BigDecimal) getModel().getValue("y_unsettleamt", i);  //未结算金额
					// Magnitudes are compared so negative bills are capped the same way: the row
					// takes its own unsettled amount unless the remainder is smaller.
					unsettleAmt = priceTaxTotal.abs().compareTo(unsettleAmt.abs()) >= 0 ? unsettleAmt : priceTaxTotal;
					getModel().setValue("y_settleamt", unsettleAmt ,i);
					priceTaxTotal =  priceTaxTotal.subtract( unsettleAmt );
				}
			}
		}
	}

	/**
	 * 加载预付信息中的明细信息
	 */
	private void loadPreEntryInfo() {
		// Collects each row's key by bill type, queries both bill types, and hands the results to
		// setPreEntryInfo with a key-to-row map; if a key appears in two rows, only the last row's
		// index is kept.
		IDataModel model = this.getModel();
		DynamicObject org = (DynamicObject) model.getValue("org");
		long orgId = org.getLong("id");
		int entryRowCount = model.getEntryRowCount("preentry");
		Set<Long> payBillIds = new HashSet<>(entryRowCount);
		Set<Long> paidBillIds = new HashSet<>(entryRowCount);
		Map<Long, Integer> indexMap = new HashMap<>(entryRowCount);
		boolean isMergeRows = (Boolean)getModel().getValue("ispreentry");
		String billIdType = isMergeRows? "y_billentryid" : "y_billid";
		for (int i = 0; i < entryRowCount; i++) {
			
			// The key column comes from ispreentry, and the value is read through toString, so it
			// must be set on every row.
			String billIdStr = model.getValue(billIdType, i).toString();
			Long billId = Long.valueOf(billIdStr);
			String billType = (String) model.getValue("y_billtype", i);
			if ("cas_paybill".equals(billType)) {
				payBillIds.add(billId);
			} else {
				paidBillIds.add(billId);
			}
			indexMap.put(billId, i);
		}
		if(payBillIds.isEmpty() && paidBillIds.isEmpty()){
			return;
		}
		QFilter payBillIdFilter ;
		QFilter paidBillIdFilter ;
		// In entry mode only the listed entries come back. In whole-bill mode, pay bill entries
		// are limited to the header settle org and the prepayment payment type, so only those
		// entries are summed later; paid bills get no extra condition.
		if(isMergeRows){
			payBillIdFilter = new QFilter("entry.id", "in", payBillIds);
			paidBillIdFilter = new QFilter("entry.id", "in", paidBillIds);
		} else {
			payBillIdFilter = new QFilter("id", "in", payBillIds);
			paidBillIdFilter = new QFilter("id", "in", paidBillIds);
			payBillIdFilter.and(new QFilter("entry.settleorg", "=", orgId));
			payBillIdFilter.and(new QFilter("entry.e_paymenttype.ispartpayment", "=", Boolean.TRUE));
			payBillIdFilter.and(new QFilter("entry.e_paymenttype.biztype", "=", "202"));
		}
		// Both queries sort by id, which keeps rows of the same bill next to each other for the
		// merge in setPreEntryInfo.
		DynamicObjectCollection payBills = QueryServiceHelper.query("cas_paybill",
				String.join(",", getPayBillSelector()), new QFilter[] { payBillIdFilter }, "id");
		DynamicObjectCollection paidBills = QueryServiceHelper.query("ap_paidbill",
				String.join(",", getPaidBillSelector()), new QFilter[] { paidBillIdFilter }, "id");
		setPreEntryInfo(payBills, model, "cas_paybill", indexMap);
		setPreEntryInfo(paidBills, model, "ap_paidbill", indexMap);
	}

	/**
	 * Aliases give both selectors the same column names (y_amount, y_actamt, y_unsettleamt) that
	 * setPreEntryInfo reads; for pay bills the amount column is the entry payable amount.
	 */
	private List<String> getPayBillSelector() {
		List<String> selector = new ArrayList<>(16);
		selector.add("id");
		selector.add("org");
		selector.add("billno");
		selector.add("currency");
		selector.add("exchangerate");
		selector.add("payeetype");
		selector.add("payeename");
		selector.add("entry.id"); // 单据分录ID、结算组织、应付款金额、本次支付金额、单据日期、原始单据描述
		selector.add("entry.settleorg");
		selector.add("entry.e_payableamt y_amount");
		selector.add("entry.e_actamt y_actamt");
		selector.add("bizdate");
		selector.add("description");
		selector.add("entry.e_unsettledamt y_unsettleamt");
		selector.add("entry.e_paymenttype");
		return selector;
	}

	/**
	 * Paid bills have no separate payable amount, so e_actamt feeds both y_amount and y_actamt,
	 * and usage stands in for description.
	 */
	private List<String> getPaidBillSelector() {
		List<String> selector = new ArrayList<>(16);
		selector.add("id");
		selector.add("billno");
		selector.add("currency");
		selector.add("exchangerate");
		selector.add("payeetype");
		selector.add("payeename");
		selector.add("org");
		selector.add("entry.id");
		selector.add("entry.e_actamt y_amount");
		selector.add("entry.e_actamt y_actamt");
		selector.add("bizdate");
		selector.add("usage");
		selector.add("entry.e_unsettledamt y_unsettleamt");
		return selector;
	}

	private void setPreEntryInfo(DynamicObjectCollection bills, IDataModel model, String billType, Map<Long, Integer> indexMap) {
		if (ObjectUtils.isEmpty(bills)) {
			return;
		}
		// 根据参数“合并同一单据行录录预付值”判断
		boolean isMergeRows = (Boolean)getModel().getValue("ispreentry");
		// In whole-bill mode the query returns one row per entry, so adjacent rows with the same
		// id are folded into one by summing the three amounts. Walking backward lets remove(i) run
		// without shifting rows not yet visited. Example: ids (7, amount 100), (7, 50), (9): row 9
		// is kept, the second 7 becomes tempObj, and the first 7 is added into it (150) and
		// removed.
		if(!isMergeRows){
			DynamicObject tempObj = null;
			// 合并相同的单据
			for(int i=bills.size()-1; i >= 0; i--){
				DynamicObject obj = bills.get(i);
				if(tempObj != null && tempObj.getLong("id") == obj.getLong("id")){
					tempObj.set("y_amount", tempObj.getBigDecimal("y_amount").add(obj.getBigDecimal("y_amount")));
					tempObj.set("y_actamt", tempObj.getBigDecimal("y_actamt").add(obj.getBigDecimal("y_actamt")));
					tempObj.set("y_unsettleamt", tempObj.getBigDecimal("y_unsettleamt").add(obj.getBigDecimal("y_unsettleamt")));
					bills.remove(i);
				} else {
					tempObj = obj;
				}
			}
		}
		for (DynamicObject bill : bills) {
			long id = bill.getLong("id"); // 录单的时候取ID
			long entryId = bill.getLong("entry.id"); 
			String billNo = bill.getString("billno");
			long currencyId = bill.getLong("currency");
			BigDecimal exchangeRate = bill.getBigDecimal("exchangerate");
			String payeeType = bill.getString("payeetype");
			String payeeName = bill.getString("payeename");
			Date bizDate = bill.getDate("bizdate");
			String description = bill.getString("cas_paybill".equals(billType) ? "description" : "usage");
			BigDecimal payableAmt = bill.getBigDecimal("y_amount");
			BigDecimal actAmt = bill.getBigDecimal("y_actamt");
			BigDecimal unsettleAmt = bill.getBigDecimal("y_unsettleamt");
			// The lookup key must match the one loadPreEntryInfo used to build indexMap, so the
			// two methods have to agree on the mode.
			int currentIndex = isMergeRows? indexMap.get(entryId) : indexMap.get(id);
			model.setValue("y_billno", billNo, currentIndex);
			// The currency is written as an ID, and the counterparty is written by name, not as a
			// reference.
			model.setValue("y_currency", currencyId, currentIndex);
			model.setValue("y_exchangerate", exchangeRate, currentIndex);
			model.setValue("y_asstacttype", payeeType, currentIndex);
			model.setValue("y_asstact", payeeName, currentIndex);
			model.setValue("y_amount", payableAmt, currentIndex);
			model.setValue("y_actamt", actAmt, currentIndex);
			model.setValue("y_unsettleamt", unsettleAmt, currentIndex);
			model.setValue("y_date", bizDate, currentIndex);
			model.setValue("y_description", description, currentIndex);
		}
	}

	@Override
	public void afterCopyData(EventObject e) {
		super.afterCopyData(e);
		// A copied bill keeps none of the source's prepayment references and starts with a single
		// blank row.
		getModel().deleteEntryData("preentry");
		getModel().appendEntryRow("preentry", 0, 1);
	}
	
	@Override
	public void beforeFieldPostBack(BeforeFieldPostBackEvent event) {
		super.beforeFieldPostBack(event);
		Control source = (Control) event.getSource();
		String key = source.getKey();
		Object value = event.getValue();
		int index = event.getRowIndex();
		// Index -1 means the field is not in an entry row, and only entry cells are checked here.
		if(index == -1){
			return;
		}
		IDataModel model = this.getModel();
		if ("y_settleamt".equals(key)) {
			// A cleared value is allowed through without the sign check.
			if(value == null){
				return;
			}
			verifySettleAmt(model, event, index, new BigDecimal(value.toString()));
		}

	}
	
	/**
	 * 本次结算金额录入校验：不允许修改方向
	 * @param model
	 * @param e
	 * @param i
	 * @param value
	 */
	private void verifySettleAmt(IDataModel model,BeforeFieldPostBackEvent e, int i, BigDecimal value){
		// 预付金额
		BigDecimal amount = (BigDecimal) model.getValue("y_actamt", i);
		// A product below zero means opposite signs, and zero on either side passes. Example:
		// actual amount 300 and input -50 give -15000, so the input is rejected.
		if ( amount.multiply(value).compareTo( BigDecimal.ZERO) < 0 ) {// 结算金额为两者方向异号
			getView().showMessage(
					ResManager.loadKDString("输入的本次结算金额方向不能改变。", "FinApBillPreEntryPlugin_3",
							"fi-ap-formplugin", new Object[0]));
			// Cancelling stops the typed value from posting; the cell is then overwritten with the
			// source bill's total unsettled amount.
			e.setCancel(true);   
			//获取源单
			long billId = (long) model.getValue("y_billid",i);
			String billType = (String) model.getValue("y_billtype",i) ;
			//未结算金额
			BigDecimal unSettleAmtSum = BigDecimal.ZERO;
			DynamicObject org = (DynamicObject) model.getValue("org");
			if(ObjectUtils.isEmpty( org )){
				return;
			}
			//分录
			long orgId = org.getLong("id");
			// settleorg is loaded only for pay bills so their entries can be limited to the header
			// org; all paid bill entries are summed.
			String selectors = "cas_paybill".equals(billType) ? "entry.e_unsettledamt,entry.settleorg" : "entry.e_unsettledamt" ;
			DynamicObject bill = BusinessDataServiceHelper.loadSingle(billType,selectors, new QFilter[] {new QFilter("id", "=",billId) });
			if (bill != null) {
				DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry") ;
				for(DynamicObject row : entry){
					if(!"cas_paybill".equals(billType) || orgId == row.getLong("settleorg.id")){
						//未结算金额取entry的e_unsettledamt;
						unSettleAmtSum = unSettleAmtSum.add( row.getBigDecimal("e_unsettledamt")  ) ;
					}
				}
			}
			model.setValue("y_settleamt",unSettleAmtSum, i);
			// The postback was cancelled, so the cell is refreshed explicitly to show the value
			// set in the model.
			getView().updateView("y_settleamt",i);
		}
	}

	// 处理单据编号超链接点击事件
	@Override
	public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
		int rowIndex = hyperLinkClickEvent.getRowIndex();
		Long billId = (Long) getModel().getValue("y_billid", rowIndex);
		String billType = (String) getModel().getValue("y_billtype", rowIndex);
		// The source bill is checked for existence first, then opened read-only in a modal window.
		if (EmptyUtils.isNotEmpty(billId)) {
			boolean isExists = QueryServiceHelper.exists(billType, billId);
			if (!isExists) {
				getView().showTipNotification(ResManager.loadKDString("对应预付款单已不存在。", "FinApBillPreEntryPlugin_4",
						"fi-ap-formplugin", new Object[0]));
				return ;
			}
		    BillShowParameter formshowParameter = new BillShowParameter();
		    formshowParameter.setFormId(billType);
		    formshowParameter.getOpenStyle().setInlineStyleCss(new StyleCss());
		    formshowParameter.setPkId(billId);
		    formshowParameter.getOpenStyle().setShowType(ShowType.Modal);
		    formshowParameter.setStatus(OperationStatus.VIEW);
		    getView().showForm(formshowParameter);
		}
	}
}
