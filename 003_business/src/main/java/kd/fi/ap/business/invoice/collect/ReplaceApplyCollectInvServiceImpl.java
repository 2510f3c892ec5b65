/*
 * Collects invoices for a replacement-invoice application bill in two modes chosen by isForm. In
 * form mode, invoices returned by a cloud collection action on the open form are resolved, checked
 * against the bill's old-invoice currency and its existing new-invoice rows, appended as rows of
 * the newinventry entry, and the entry is refreshed. In operation mode, saved bills' collected
 * new-invoice rows are turned into stored invoice records through a cloud query, linked back to
 * those rows by serial number, queued for audit on submit, and the bills are saved. The overridden
 * hooks share collectParam, the isForm flag and an invoice map keyed by serial number.
 */
package kd.fi.ap.business.invoice.collect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.business.invoice.Invoice4CloudResolveService;
import kd.fi.ap.business.pojo.InvoiceResolveParam;
import kd.fi.ap.enums.ApplyInvSrcTypeEnum;
import kd.fi.ap.enums.ReplaceInvSrcTypeEnum;
import kd.fi.ap.piaozone.InvoiceCollectHelper;
import kd.fi.ap.piaozone.InvoiceHelper;
import kd.fi.ap.piaozone.ReplaceInvoiceHelper;
import kd.fi.arapcommon.business.piaozone.info.InvoiceVO;
import kd.fi.arapcommon.enums.ApInvoiceServiceEnum;
import kd.fi.arapcommon.enums.InvoiceType;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;
import kd.fi.arapcommon.helper.InvoiceTypeHelper;
import kd.fi.arapcommon.invcloud.CallCloudHelper;

/**
 * 描述：替单申请界面收票处理
 */
public class ReplaceApplyCollectInvServiceImpl extends AbstractCollectInvoiceService {

	/**
	 * Builds the serial-number-to-invoice map that the other hooks work on; Collectors.toMap
	 * throws IllegalStateException if two resolved invoices carry the same serial number.
	 */
	@Override
	protected Map<String, DynamicObject> analysisInvoiceData(DynamicObject[] entities) {
		logger.info("ReplaceApplyCollectInvServiceImpl analysisInvoiceData begin.");
		List<DynamicObject> invoices = new ArrayList<>(16);
		String actionId = collectParam.getActionId();
		Map<String, String> returnData = collectParam.getReturnData();
		// Form mode resolves the JSON the cloud action returned for this form view; operation mode
		// instead generates and saves invoices from the bills' own rows.
		if (isForm) {
			Invoice4CloudResolveService resolveService = (Invoice4CloudResolveService) ArApServiceAPIFactory.getService(ApInvoiceServiceEnum.CLOUDJSONRESOLVE.getValue());
			invoices = resolveService.importInvoice4Cloud(collectParam.getFormView(), returnData, actionId);
		} else {
			List<DynamicObject> savedInvoices = replaceApplyOperateToSaveInv(entities);
			invoices.addAll(savedInvoices);
		}
		return invoices.stream().collect(Collectors.toMap(inv -> inv.getString("serialno"), Function.identity()));
	}

	@Override
	protected void beforeCollectInvoice(DynamicObject[] entities, Map<String, DynamicObject> invoiceMap) {
		logger.info("ReplaceApplyCollectInvServiceImpl beforeCollectInvoice begin.");
		if (!isForm) {
			return;
		}
		// Serial numbers the collection action asked for; each one that resolved is removed in the
		// loop below, so afterwards only requested but unresolved serials remain.
		List<String> originalSerialNos = getOriginalSerialNos(collectParam.getReturnData());
		Set<String> needRemoveSerialNos = new HashSet<>(2);
		IDataModel model = collectParam.getFormView().getModel();
		DynamicObjectCollection oldInvEntry = (DynamicObjectCollection) model.getEntryEntity("oldinventry");
		DynamicObjectCollection newInvEntry = (DynamicObjectCollection) model.getEntryEntity("newinventry");
		// Serial numbers already on new-invoice rows, used to reject an invoice collected a second
		// time.
		Set<String> serialNoSet = newInvEntry.stream().map(i -> i.getString("n_serialno")).collect(Collectors.toSet());
		StringBuilder builder = new StringBuilder();
		for (Map.Entry<String, DynamicObject> entrySet : invoiceMap.entrySet()) {
			DynamicObject invoice = entrySet.getValue();
			String serialNo = invoice.getString("serialno");
			originalSerialNos.remove(serialNo);
			String invoiceNo = invoice.getString("invoiceno");
			String invoiceCode = invoice.getString("invoicecode");
			String invoiceMessage = ObjectUtils.isEmpty(invoiceCode) ? String.format(ResManager.loadKDString("发票号码%1$s", "ReplaceApplyCollectInvServiceImpl_0", "fi-ap-business", new Object[0]), invoiceNo)
					: String.format(ResManager.loadKDString("发票号码：%1$s，发票代码：%2$s", "ReplaceApplyCollectInvServiceImpl_1", "fi-ap-business", new Object[0]), invoiceNo, invoiceCode);
			// Currency is checked only against the first old-invoice row, so all old rows are
			// taken to share one settlement currency.
			if (!oldInvEntry.isEmpty() && ((DynamicObject) oldInvEntry.get(0)).getLong("o_currency.id") != invoice.getLong("currency.id")) {
				builder.append(String.format(ResManager.loadKDString("%1$s：新发票结算币与原发票结算币“%2$s”不一致，请修改。", "ReplaceApplyCollectInvServiceImpl_2", "fi-ap-business", new Object[0]), invoiceMessage, ((DynamicObject) oldInvEntry.get(0)).getString("o_currency.name")));
				builder.append('\n');
				needRemoveSerialNos.add(serialNo);
			}
			// An invoice can fail both checks; the set keeps one removal entry while both messages
			// are reported.
			if (!newInvEntry.isEmpty() && serialNoSet.contains(serialNo)) {
				builder.append(String.format(ResManager.loadKDString("“%1$s”：发票已存在，不允许采集。", "ReplaceApplyCollectInvServiceImpl_3", "fi-ap-business", new Object[0]), invoiceMessage));
				builder.append('\n');
				needRemoveSerialNos.add(serialNo);
			}
		}
		
		// Requested serials that did not resolve are looked up in the cloud under the form's org,
		// and each one found is reported as already existing; they are not in invoiceMap, so
		// nothing is removed for them.
		if (!originalSerialNos.isEmpty()) {
			originalSerialNos.removeIf(invoiceMap::containsKey);
			if(!originalSerialNos.isEmpty()) {
				DynamicObject org = (DynamicObject) model.getValue("org");
				Map<Long, String> orgForSerialMap = new HashMap<>(2);
				orgForSerialMap.put(org.getLong("id"), String.join(",", originalSerialNos));
				List<InvoiceVO> invoiceVOS = CallCloudHelper.queryCloudInvoice(orgForSerialMap);
				for (InvoiceVO invoiceVO : invoiceVOS) {
					String invoiceNo = invoiceVO.getInvoiceNo();
					String invoiceCode = invoiceVO.getInvoiceCode();
					String invoiceMessage = ObjectUtils.isEmpty(invoiceCode) ? String.format(ResManager.loadKDString("发票号码%1$s", "ReplaceApplyCollectInvServiceImpl_4", "fi-ap-business", new Object[0]), invoiceNo)
							: String.format(ResManager.loadKDString("发票号码：%1$s，发票代码：%2$s", "ReplaceApplyCollectInvServiceImpl_5", "fi-ap-business", new Object[0]), invoiceNo, invoiceCode);
					builder.append(String.format(ResManager.loadKDString("“%1$s”：发票已存在，不允许采集。", "ReplaceApplyCollectInvServiceImpl_6", "fi-ap-business", new Object[0]), invoiceMessage));
					builder.append('\n');
				}
			}
		}
		
		// All problems go out as one notification, one message per line, and the valid invoices
		// still continue.
		if (builder.length() > 0) {
			collectParam.getFormView().showErrorNotification(String.valueOf(builder));
		}
		
		// Removal runs after the loop so the map is not changed while its entry set is being
		// iterated.
		for (String removeSerialNo : needRemoveSerialNos) {
			invoiceMap.remove(removeSerialNo);
		}
	}

	/**
	 * In form mode, appends rows for the accepted invoices to the form; in operation mode, fills
	 * each collected row's invoice id and bill number from the saved invoices.
	 */
	@Override
	protected void writeBackBills(DynamicObject[] entities, Map<String, DynamicObject> invoiceMap) {
		logger.info("ReplaceApplyCollectInvServiceImpl writeBackBills begin.");
		if (isForm && !invoiceMap.isEmpty()) {
			IDataModel model = collectParam.getFormView().getModel();
			List<Long> finApBillIds = new ArrayList<>(8);
			Map<Long, String> applyBillNoMap = new HashMap<>(8);
			DynamicObjectCollection oldInvEntry = (DynamicObjectCollection) model.getEntryEntity("oldinventry");
			// Old rows with a zero AP bill id or apply bill id are skipped; apply bills go into a
			// map so repeats collapse to one entry.
			for (DynamicObject oldInvRow : oldInvEntry) {
				long finApBillId = oldInvRow.getLong("o_apbillid");
				long applyBillId = oldInvRow.getLong("o_applybillid");
				String applyBillNo = oldInvRow.getString("o_applybillno");
				if (finApBillId != 0) {
					finApBillIds.add(finApBillId);
				}
				if (applyBillId != 0) {
					applyBillNoMap.put(applyBillId, applyBillNo);
				}
			}
			DynamicObjectCollection finApBills = QueryServiceHelper.query("ap_finapbill", "id,billno", new QFilter[]{new QFilter("id", "in", finApBillIds)});
			
			// createNewEntryRow returns an index into this same collection, which is how the new
			// row is fetched right after being created.
			DynamicObject replaceBill = model.getDataEntity(true);
			DynamicObjectCollection newInvEntry = replaceBill.getDynamicObjectCollection("newinventry");
			Map<String, DynamicObject> invoiceTypeMap = InvoiceTypeHelper.getInvoiceTypeMap();
			
			for (Map.Entry<String, DynamicObject> entrySet : invoiceMap.entrySet()) {
				int index = model.createNewEntryRow("newinventry");
				DynamicObject newInvRow = (DynamicObject) newInvEntry.get(index);
				DynamicObject downloadInv = entrySet.getValue();
				newInvRow.set("n_srctype", ApplyInvSrcTypeEnum.INVOICECOLLECT.getValue());
				newInvRow.set("n_invid", downloadInv.getLong("id"));
				newInvRow.set("n_serialno", downloadInv.getString("serialno"));
				fillUpUnDbFieldValue(newInvRow, downloadInv, invoiceTypeMap);
				
				// With exactly one AP bill, the row links to it directly and its used amount is
				// the invoice's unrelated amount.
				if (!finApBills.isEmpty()) {
					if (finApBills.size() == 1) {
						newInvRow.set("n_apbillno", ((DynamicObject) finApBills.get(0)).getString("billno"));
						newInvRow.set("n_apbillid", ((DynamicObject) finApBills.get(0)).getLong("id"));
						newInvRow.set("n_usedamt", downloadInv.getBigDecimal("unrelatedamt"));
					} else {
						// With several AP bills, one extra row per bill is inserted through
						// insertEntryRow at the new row's index, each copying the invoice fields
						// and naming its bill, while the first row gets the joined bill numbers.
						// For example, bills AP-1 and AP-2 give "AP-1,AP-2" in HashSet order, cut
						// to 255 characters.
						Set<String> finApBillNos = new HashSet<>(8);
						for (DynamicObject finApBill : finApBills) {
							finApBillNos.add(finApBill.getString("billno"));
							int sonIndex = model.insertEntryRow("newinventry", index);
							DynamicObject sonOldInvRow = model.getEntryEntity("newinventry").get(sonIndex);
							sonOldInvRow.set("n_invid", downloadInv.get("id"));
							sonOldInvRow.set("n_serialno", downloadInv.get("serialno"));
							sonOldInvRow.set("n_srctype", ReplaceInvSrcTypeEnum.INVOICECOLLECT.getValue());
							fillUpUnDbFieldValue(sonOldInvRow, downloadInv, invoiceTypeMap);
							sonOldInvRow.set("n_apbillno", finApBill.getString("billno"));
							sonOldInvRow.set("n_apbillid", finApBill.getLong("id"));
						}
						String finApBillNosJson = String.join(",", finApBillNos);
						newInvRow.set("n_apbillno", finApBillNosJson.length() > 255 ? finApBillNosJson.substring(0, 255) : finApBillNosJson);
					}
				}
			}
			
			// Only when the old rows name exactly one apply bill is it stamped on every new row,
			// including rows that were already there; with none or several, the fields are left as
			// they are.
			if (applyBillNoMap.size() == 1) {
				DynamicObjectCollection newinventry = (DynamicObjectCollection) model.getEntryEntity("newinventry");
				Map.Entry<Long, String> next = applyBillNoMap.entrySet().iterator().next();
				for (DynamicObject row : newinventry) {
					row.set("n_applybillid", next.getKey());
					row.set("n_applybillno", next.getValue());
				}
			}
		}

		// invoiceIds only serves as an early exit when no row of any bill came from collection.
		if (!isForm) {
			Set<Long> invoiceIds = new HashSet<>(32);
			for (DynamicObject replaceBill : entities) {
				DynamicObjectCollection newInvEntry = replaceBill.getDynamicObjectCollection("newinventry");
				for (DynamicObject newInvRow : newInvEntry) {
					if (ApplyInvSrcTypeEnum.INVOICECOLLECT.getValue().equals(newInvRow.getString("n_srctype"))) {
						invoiceIds.add(newInvRow.getLong("n_invid"));
					}
				}
			}
			if (invoiceIds.isEmpty()) {
				return;
			}
			for (DynamicObject replaceBill : entities) {
				DynamicObjectCollection newInvEntry = replaceBill.getDynamicObjectCollection("newinventry");
				for (DynamicObject newInvRow : newInvEntry) {
					String iSrcType = newInvRow.getString("n_srctype");
					String invBillNo = newInvRow.getString("n_invbillno");
					// Collected rows that have no invoice bill number yet must find their invoice
					// in invoiceMap by serial number; if none is found, the whole save or submit
					// fails, naming the operation in the message.
					if (ReplaceInvSrcTypeEnum.INVOICECOLLECT.getValue().equals(iSrcType) && ObjectUtils.isEmpty(invBillNo)) {
						String serialNo = newInvRow.getString("n_serialno");
						DynamicObject savedInvoice = invoiceMap.get(serialNo);
						if (savedInvoice == null) {
							String opKey = "save".equals(collectParam.getOperateKey()) ? ResManager.loadKDString("保存", "ReplaceApplyCollectInvServiceImpl_7", "fi-ap-business", new Object[0]) : ResManager.loadKDString("提交", "ReplaceApplyCollectInvServiceImpl_8", "fi-ap-business", new Object[0]);
							throw new KDBizException(ResManager.loadKDString("已存在相同发票号码、发票代码的收票单，“%s”失败。", "ReplaceApplyCollectInvServiceImpl_9", "fi-ap-business", new Object[]{opKey}));
						}
						newInvRow.set("n_invid", savedInvoice.getLong("id"));
						newInvRow.set("n_invbillno", savedInvoice.getString("billno"));
					}
				}
			}
		}


	}


	/**
	 * In form mode, refreshes the new-invoice entry for the collected serial numbers; in operation
	 * mode, audits invoices on submit and then saves the bills.
	 */
	@Override
	protected void afterCollectInvoice(DynamicObject[] entities, Map<String, DynamicObject> invoiceMap) {
		logger.info("ReplaceApplyCollectInvServiceImpl afterCollectInvoice begin.");
		if (isForm && !invoiceMap.isEmpty()) {
			IFormView formView = collectParam.getFormView();
			ReplaceInvoiceHelper.refreshReplaceNewInvEntry(formView, new HashSet<>(2), invoiceMap.keySet());
		}
		if (!isForm) {
			Map<Long, String> needAuditInvoiceMap = new HashMap<>(8);
			for (DynamicObject replaceBill : entities) {
			DynamicObjectCollection newInvEntry = replaceBill.getDynamicObjectCollection("newinventry");
				for(DynamicObject newInvRow : newInvEntry) {
					// Rows with a non-zero pid are skipped, so each invoice is queued once through
					// its top-level row.
					if (newInvRow.getLong("pid") != 0) {
						continue;
					}
					// Only submit queues collected invoices for audit; on save the map stays
					// empty, and the audit call and save still run.
					if ("submit".equals(collectParam.getOperateKey()) && ReplaceInvSrcTypeEnum.INVOICECOLLECT.getValue().equals(newInvRow.getString("n_srctype"))) {
						needAuditInvoiceMap.put(newInvRow.getLong("n_invid"), String.valueOf(newInvRow.getLong("n_invid")));
					}
				}
			}
			// Keyed by invoice id, so an invoice referenced by several bills is audited once.
			executeAuditForInvoice(needAuditInvoiceMap, entities);
			SaveServiceHelper.save(entities);
		}
	}

	/**
	 * Generates and saves invoice records for the bills' collected rows whose serial numbers are
	 * not yet stored, one resolve call per bill, and returns every invoice created.
	 */
	private List<DynamicObject> replaceApplyOperateToSaveInv(DynamicObject[] entities) {
		logger.info("ReplaceApplyCollectInvServiceImpl replaceApplyOperateToSaveInv begin");
		List<DynamicObject> savedInvoices = new ArrayList<>(32);
		if(ObjectUtils.isEmpty(entities))
			return savedInvoices;

		// The org-to-serial map drives one cloud query for all bills; an empty result ends the
		// method with an empty list.
		Map<Long, String> orgForSerialMap = InvoiceHelper.getOrgForSerialMap(entities);
		logger.info("ReplaceApplyCollectInvServiceImpl replaceApplyOperateToSaveInv orgForSerialMap : " + orgForSerialMap);
		
		List<InvoiceVO> invoiceVOS = CallCloudHelper.queryCloudInvoice(orgForSerialMap);
		if (ObjectUtils.isEmpty(invoiceVOS)){
			return savedInvoices;
		}

		// toMap throws IllegalStateException if the cloud returns two invoices with the same
		// serial number.
		Map<String, InvoiceVO> invoiceVOMap = invoiceVOS.stream().collect(Collectors.toMap(InvoiceVO::getSerialNo, Function.identity()));
		//收票单中存在的serialno
		Set<String> hasInDbInvoiceSerialNos = getHasInDbInvoiceSerialNos(entities);
		Invoice4CloudResolveService resolveService = (Invoice4CloudResolveService) ArApServiceAPIFactory.getService(ApInvoiceServiceEnum.CLOUDJSONRESOLVE.getValue());
		for (DynamicObject replaceBill : entities) {
			Map<String, Long> serialNoToIdMap = new HashMap<>(8);
			DynamicObjectCollection newInvEntry = replaceBill.getDynamicObjectCollection("newinventry");
			for (DynamicObject newInvRow : newInvEntry) {
				if (!ReplaceInvSrcTypeEnum.INVOICECOLLECT.getValue().equals(newInvRow.getString("n_srctype"))) {
					continue;
				}
				String serialNo = newInvRow.getString("n_serialno");
				// Empty serials and serials already stored are skipped; the value is the row's
				// current invoice id, which goes to the resolver through the serial map.
				if(!ObjectUtils.isEmpty(serialNo) && !hasInDbInvoiceSerialNos.contains(serialNo)){
					serialNoToIdMap.put(serialNo,newInvRow.getLong("n_invid"));
				}
			}
			if(serialNoToIdMap.isEmpty())
				continue;
			
			// Narrows the cloud results to this bill's pending serials, so each invoice is
			// generated under the bill that lists it.
			List<InvoiceVO> tempInvoiceVOs = invoiceVOMap.entrySet().stream().filter(e1 -> serialNoToIdMap.containsKey(e1.getKey())).map(Map.Entry::getValue).collect(Collectors.toList());
			if(tempInvoiceVOs.isEmpty()){
				continue;
			}

			// The bill must have a counterparty, since its id is read without a null check.
			String asstactType = replaceBill.getString("asstacttype");
			DynamicObject asstact = replaceBill.getDynamicObject("asstact");

			InvoiceResolveParam resolveParam = new InvoiceResolveParam();
			// The business type follows the counterparty type: "bd_supplier" gives "PUR", any
			// other type, such as a customer or employee, gives "FEE".
			resolveParam.setAppId(collectParam.getAppId()).setOrgId(replaceBill.getLong("org.id"))
					.setBizType("bd_supplier".equals(asstactType) ? "PUR" : "FEE")
					.setSerialNoMap(serialNoToIdMap).setAsstactType(asstactType).setAsstactId(asstact.getLong("id"))
					.setSrcCollect(true)
					.setNeedSave(true);//真正保存收票单及收票分录
			List<DynamicObject> invoices = resolveService.genInvoice(resolveParam, tempInvoiceVOs);
			savedInvoices.addAll(invoices);
		}
		logger.info("ReplaceApplyCollectInvServiceImpl replaceApplyOperateToSaveInv savedInvoices size : " + savedInvoices.size());
		return savedInvoices;

	}

	/**
	 * Returns which serial numbers from any new-invoice row of the bills already exist in
	 * ap_invoice; it reads every row, not only collected ones, and skips the query when no row has
	 * a serial number.
	 */
	private Set<String> getHasInDbInvoiceSerialNos(DynamicObject[] entities) {
		Set<String> serialNos = new HashSet<>(16);
		for (DynamicObject replaceBill : entities) {
			DynamicObjectCollection invEntry = replaceBill.getDynamicObjectCollection("newinventry");
			for (DynamicObject invRow : invEntry) {
				if(!ObjectUtils.isEmpty(invRow.getString("n_serialno"))){
					serialNos.add(invRow.getString("n_serialno"));
				}
			}
		}
		Set<String> hasInDbSerialNos = new HashSet<>(16);
		if (!serialNos.isEmpty()) {
			// try-with-resources closes the DataSet once it has been read.
			try (DataSet invoiceDataSet = QueryServiceHelper.queryDataSet("queryInvoice", "ap_invoice", "id,serialno", new QFilter[]{new QFilter("serialno", "in", serialNos)}, "")) {
				for(Row invoice : invoiceDataSet){
					hasInDbSerialNos.add(invoice.getString("serialno"));
				}
			}
		}
		return hasInDbSerialNos;
	}

	/**
	 * Copies the invoice's display fields onto an entry row, which the form needs beyond the
	 * stored id and serial number.
	 */
	private void fillUpUnDbFieldValue(DynamicObject newInvRow, DynamicObject downloadInv, Map<String, DynamicObject> invoiceTypeMap) {
		String invoicetype = downloadInv.getString("invoicetype");
		// The invoice type code is mapped to a type number for the lookup; when getTypeNo returns
		// null the raw code is used, and a missing entry leaves the type field null.
		String typeNo = InvoiceType.getTypeNo(invoicetype);
		DynamicObject invTypeF7 = invoiceTypeMap.get(typeNo == null ? invoicetype : typeNo);
		newInvRow.set("n_invoicetypef7", invTypeF7);
		newInvRow.set("n_currency", downloadInv.getDynamicObject("currency"));
		newInvRow.set("n_invoicecode", downloadInv.getString("invoicecode"));
		newInvRow.set("n_invoiceno", downloadInv.getString("invoiceno"));
		newInvRow.set("n_issuedate", downloadInv.getDate("issuedate"));
		newInvRow.set("n_receivedate", downloadInv.getDate("receivedate"));
		newInvRow.set("n_buyername", downloadInv.getString("buyername"));
		newInvRow.set("n_asstactname", downloadInv.getString("asstactname"));
		newInvRow.set("n_amount", downloadInv.getBigDecimal("amount"));
		newInvRow.set("n_tax", downloadInv.getBigDecimal("tax"));
		newInvRow.set("n_pricetaxtotal", downloadInv.getBigDecimal("pricetaxtotal"));
		// The tax rate comes from the invoice through InvoiceCollectHelper, not from a stored
		// field.
		newInvRow.set("n_taxrate", InvoiceCollectHelper.calculateTaxRate(downloadInv));
		newInvRow.set("n_istaxdeduction", downloadInv.getBoolean("istaxdeduction"));
		newInvRow.set("n_invoicestatus", downloadInv.getString("invoicestatus"));
		newInvRow.set("n_remark", downloadInv.getString("remark"));
	}
}
