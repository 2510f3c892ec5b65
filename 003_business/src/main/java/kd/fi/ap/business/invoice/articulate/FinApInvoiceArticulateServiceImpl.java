/*
 * Offsets open amounts between ap_invoice bills and ap_finapbill bills. The two construct methods
 * turn parameters and queried rows into header and row DTOs whose canArticulateAmt fields act as
 * running balances; executeArticulate consumes those balances in a fixed sequence of passes, and
 * writeBack applies the resulting record amounts to the stored bills. Each pass reads and mutates
 * the same DTOs, so amounts matched by an earlier pass are no longer available to later ones.
 * Matching is done by articulateByRow, which offsets positive against negative rows inside one DTO
 * into a single record, and by articulateByBill, which walks a main list and an assistant list
 * greedily and emits one single-row ap_matchrecord_verify record per match. When the context asks
 * for it, self-offset records among ap_finapbill bills that never met an invoice are dropped
 * before the records are returned.
 */
package kd.fi.ap.business.invoice.articulate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.business.pojo.InvoiceArticulateBillDTO;
import kd.fi.ap.business.pojo.InvoiceArticulateBillParam;
import kd.fi.ap.business.pojo.InvoiceArticulateContext;
import kd.fi.ap.business.pojo.InvoiceArticulateRowDTO;
import kd.fi.ap.enums.InvoiceSrcTypeEnum;

/**
 * executeArticulate saves nothing: it only lowers DTO balances and builds unsaved records.
 * writeBack is the one hook here that saves bills.
 */
public class FinApInvoiceArticulateServiceImpl extends AbstractInvoiceArticulateService {
	
	/**
	 * 查询无关联发票
	 */
	@Override
	protected List<InvoiceArticulateBillDTO> getMainBillVOs(InvoiceArticulateContext articulateContext,
			List<InvoiceArticulateBillParam> invoiceParams) {
		// The context is not consulted; the list comes back already sorted by invoiceBillVosSort,
		// and that order decides which invoice DTO is matched first.
		return constructMainBillDTOByBill(invoiceParams);
	}

	/**
	 * 查询未关联的外购入库
	 */
	@Override
	protected List<InvoiceArticulateBillDTO> getAsstBillVOs(InvoiceArticulateContext articulateContext,
			List<InvoiceArticulateBillParam> asstParams) {
		// The list comes back ordered by bizdate and id, and is reordered by articulateOrder when
		// any DTO carries one.
		return constructAsstBillDTOByBill(asstParams);
	}

	/**
	 * 核销
	 */
	@Override
	protected DynamicObject[] executeArticulate(InvoiceArticulateContext articulateContext,
			List<InvoiceArticulateBillDTO> invoiceBillVOs, List<InvoiceArticulateBillDTO> finApBillVOs) {
		// The pass order matters because each pass lowers the balances it uses. Row self-offsets
		// inside each ap_finapbill bill come before red/blue offsets between its header DTOs, and
		// both invoice self-passes run before invoices are matched to ap_finapbill, which only
		// sees what is left.
		List<DynamicObject> articulateRecords = new ArrayList<DynamicObject>(64);
		
		// 外购入库行自核销
		articulateRecords.addAll(articulateByRow(finApBillVOs, 1893666267970144256L));
		logger.info("FinApInvoiceArticulateServiceImpl articulateByRow1 articulateRecords size :" + articulateRecords.size());
		// 外购入库单单内红蓝冲
		articulateRecords.addAll(finApRedAndBlueArticulate(articulateContext, finApBillVOs));
		logger.info("FinApInvoiceArticulateServiceImpl finApRedAndBlueArticulate articulateRecords size :" + articulateRecords.size());
		// 无关联发票自核销
		articulateRecords.addAll(articulateByRow(invoiceBillVOs, 1893666802358029312L));
		logger.info("FinApInvoiceArticulateServiceImpl articulateByRow2 articulateRecords size :" + articulateRecords.size());
		// 无关联发票单内红蓝冲
		articulateRecords.addAll(invoiceRedAndBlueArticulate(articulateContext, invoiceBillVOs));
		logger.info("FinApInvoiceArticulateServiceImpl invoiceRedAndBlueArticulate articulateRecords size :" + articulateRecords.size());
		// 无关联发票与外购入库核销
		articulateRecords.addAll(invoiceArticulateFinAp(articulateContext, invoiceBillVOs, finApBillVOs));
		logger.info("FinApInvoiceArticulateServiceImpl invoiceArticulateFinAp articulateRecords size :" + articulateRecords.size());

		// This must run before the filter. It swaps the raw writeofftypeid for the loaded object,
		// which is why filterUnArticulateInvoiceRecords reads writeofftypeid.id.
		this.setArticulateRecordOtherFieldValue(articulateRecords);
		// 只生成与无关联发票核销的核销记录
		if (articulateContext.isFilerOnlyApArticulate()) {
			// Only ap_finapbill self-type records can be dropped; records with an invoice side are
			// always kept.
			DynamicObject[] records = this.filterUnArticulateInvoiceRecords(articulateRecords);
			logger.info("FinApInvoiceArticulateServiceImpl filterUnArticulateInvoiceRecords records size :" + records.length);
			return records;
		}
		return articulateRecords.toArray(new DynamicObject[0]);
	}

	/**
	 * 回写无关联发票与外购入库的金额
	 */
	@Override
	protected void writeBack(InvoiceArticulateContext articulateContext, DynamicObject[] articulateRecords) {
		// Totals are kept per row id in two maps, one per bill type, so rows of different types
		// are never summed together. A row that appears in several records, on either side,
		// accumulates all its amounts.
		Map<Long, BigDecimal> finApRowWriteBackAmtMap = new HashMap<>(64);
		Map<Long, BigDecimal> invoiceRowWriteBackAmtMap = new HashMap<>(64);
		Set<Long> finApBillIds = new HashSet<>(64);
		Set<Long> invoiceBillIds = new HashSet<>(64);
		for (DynamicObject articulateRecord : articulateRecords) {
			DynamicObjectCollection entry = articulateRecord.getDynamicObjectCollection("entry");
			for (DynamicObject row : entry) {
				String mainBillType = row.getString("billtype.number");
				long mainBillId = row.getLong("billid");
				long mainEntryId = row.getLong("billentryid");
				BigDecimal mainArticulateAmt = row.getBigDecimal("matchamt");
				String asstBillType = row.getString("assbilltype.number");
				long asstBillId = row.getLong("assbillid");
				long asstEntryId = row.getLong("assbillentryid");
				BigDecimal asstArticulateAmt = row.getBigDecimal("assmatchamt");

				// Any type other than ap_finapbill is treated as ap_invoice. For a red/blue
				// record, matchamt and assmatchamt have opposite signs, e.g. +60 and -60, so the
				// blue row gains 60 of invoiced amount and the red row gains -60.
				if ("ap_finapbill".equals(mainBillType)) {
					BigDecimal finApRpwWriteBackAmt = finApRowWriteBackAmtMap.getOrDefault(mainEntryId, BigDecimal.ZERO);
					finApRpwWriteBackAmt = finApRpwWriteBackAmt.add(mainArticulateAmt);
					finApRowWriteBackAmtMap.put(mainEntryId, finApRpwWriteBackAmt);
					finApBillIds.add(mainBillId);
				} else {
					BigDecimal invoiceRpwWriteBackAmt = invoiceRowWriteBackAmtMap.getOrDefault(mainEntryId, BigDecimal.ZERO);
					invoiceRpwWriteBackAmt = invoiceRpwWriteBackAmt.add(mainArticulateAmt);
					invoiceRowWriteBackAmtMap.put(mainEntryId, invoiceRpwWriteBackAmt);
					invoiceBillIds.add(mainBillId);
				}
				if ("ap_finapbill".equals(asstBillType)) {
					BigDecimal finApRpwWriteBackAmt = finApRowWriteBackAmtMap.getOrDefault(asstEntryId, BigDecimal.ZERO);
					finApRpwWriteBackAmt = finApRpwWriteBackAmt.add(asstArticulateAmt);
					finApRowWriteBackAmtMap.put(asstEntryId, finApRpwWriteBackAmt);
					finApBillIds.add(asstBillId);
				} else {
					BigDecimal invoiceRpwWriteBackAmt = invoiceRowWriteBackAmtMap.getOrDefault(asstEntryId, BigDecimal.ZERO);
					invoiceRpwWriteBackAmt = invoiceRpwWriteBackAmt.add(asstArticulateAmt);
					invoiceRowWriteBackAmtMap.put(asstEntryId, invoiceRpwWriteBackAmt);
					invoiceBillIds.add(asstBillId);
				}
			}
		}
		
		// Each helper returns early when its set or map is empty, so a batch that touches only one
		// bill type saves only that type.
		this.writeBackFinAp(finApBillIds, finApRowWriteBackAmtMap, articulateContext);
		
		this.writeBackInvoice(invoiceBillIds, invoiceRowWriteBackAmtMap, articulateContext);
	}

	/**
	 * Reloads only the three amount fields and adjusts every row with a nonzero total. It then
	 * moves the header by the same sum and saves all loaded bills in one call.
	 */
	private void writeBackFinAp(Set<Long> finApBillIds, Map<Long, BigDecimal> finApRowWriteBackAmtMap, InvoiceArticulateContext articulateContext) {
		if (ObjectUtils.isEmpty(finApBillIds) || ObjectUtils.isEmpty(finApRowWriteBackAmtMap)) {
			return;
		}
		
		// Bills listed under ap_finapbill in the context's no-write-back map are removed from the
		// caller's set in place. If no bills remain, nothing is loaded.
		Map<String, Set<Long>> noWriteBackBillMap = articulateContext.getUnWriteBackBillMap();
		Set<Long> noWriteBackFinBillIds = noWriteBackBillMap == null ? null : noWriteBackBillMap.get("ap_finapbill");  
		if (!ObjectUtils.isEmpty(noWriteBackFinBillIds)) {
			finApBillIds.removeAll(noWriteBackFinBillIds);
		}
		if (ObjectUtils.isEmpty(finApBillIds)) {
			return;
		}
		
		// uninvoicedamt (未开票金额), e_invoicedamt(已开票金额), e_uninvoicedamt(未开票金额)
		String selectors = "uninvoicedamt,e_invoicedamt,e_uninvoicedamt";
		DynamicObject[] finApBills = BusinessDataServiceHelper.load("ap_finapbill", selectors, new QFilter[] { new QFilter("id", "in", finApBillIds) });
		for (DynamicObject finApBill : finApBills) {
			BigDecimal totalWriteBackAmt = BigDecimal.ZERO;
			DynamicObjectCollection detailEntry = finApBill.getDynamicObjectCollection("detailentry");
			for (DynamicObject detail : detailEntry) {
				// Rows with no total, or with a net zero total, keep their stored amounts.
				BigDecimal finApRowWriteBackAmt = finApRowWriteBackAmtMap.get(detail.getLong("id"));
				if (finApRowWriteBackAmt == null || finApRowWriteBackAmt.compareTo(BigDecimal.ZERO) == 0) {
					continue;
				}
				 
				BigDecimal eInvoicedAmt = detail.getBigDecimal("e_invoicedamt");
				BigDecimal eUnInvoicedAmt = detail.getBigDecimal("e_uninvoicedamt");
				// isArticulate true moves the amount from uninvoiced to invoiced, and false moves
				// it back. Example: invoiced 0, uninvoiced 100 and total 60 give 60 and 40 when
				// articulating; undoing 60 afterwards restores 0 and 100.
				if (articulateContext.isArticulate()) {
					eInvoicedAmt = eInvoicedAmt.add(finApRowWriteBackAmt);
					eUnInvoicedAmt = eUnInvoicedAmt.subtract(finApRowWriteBackAmt);
				} else {
					eInvoicedAmt = eInvoicedAmt.subtract(finApRowWriteBackAmt);
					eUnInvoicedAmt = eUnInvoicedAmt.add(finApRowWriteBackAmt);
				}
				detail.set("e_invoicedamt", eInvoicedAmt);
				detail.set("e_uninvoicedamt", eUnInvoicedAmt);
				totalWriteBackAmt = totalWriteBackAmt.add(finApRowWriteBackAmt);
			}
			
			// The header changes only by the sum of the adjusted rows, so header and rows move by
			// the same amount.
			BigDecimal unInvoicedAmt = finApBill.getBigDecimal("uninvoicedamt");
			if (articulateContext.isArticulate()) {
				unInvoicedAmt = unInvoicedAmt.subtract(totalWriteBackAmt);
			} else {
				unInvoicedAmt = unInvoicedAmt.add(totalWriteBackAmt);
			}
			finApBill.set("uninvoicedamt", unInvoicedAmt);
		}
		
		// Bills whose rows had no totals are still saved, with their loaded values.
		SaveServiceHelper.save(finApBills);
	}

	/**
	 * Mirrors the ap_finapbill write-back for ap_invoice, moving amounts between e_unrelatedamt
	 * and e_relatedamt on each row.
	 */
	protected void writeBackInvoice(Set<Long> invoiceBillIds, Map<Long, BigDecimal> invoiceRowWriteBackAmtMap, InvoiceArticulateContext articulateContext) {
		if (ObjectUtils.isEmpty(invoiceBillIds) || ObjectUtils.isEmpty(invoiceRowWriteBackAmtMap)) {
			return;
		}
		// unrelatedamt (未关联金额), e_relatedamt(已关联金额), e_unrelatedamt(未关联金额)
		String selectors = "unrelatedamt,e_relatedamt,e_unrelatedamt";
		DynamicObject[] invoiceBills = BusinessDataServiceHelper.load("ap_invoice", selectors, new QFilter[] { new QFilter("id", "in", invoiceBillIds) });
		for (DynamicObject invoice : invoiceBills) {
			BigDecimal totalWriteBackAmt = BigDecimal.ZERO;
			DynamicObjectCollection detailEntry = invoice.getDynamicObjectCollection("entry");
			for (DynamicObject detail : detailEntry) {
				BigDecimal invoiceRowWriteBackAmt = invoiceRowWriteBackAmtMap.get(detail.getLong("id"));
				if (invoiceRowWriteBackAmt == null || invoiceRowWriteBackAmt.compareTo(BigDecimal.ZERO) == 0) {
					continue;
				}
				BigDecimal eRelatedAmt = detail.getBigDecimal("e_relatedamt");
				BigDecimal eUnRelatedAmt = detail.getBigDecimal("e_unrelatedamt");
				if (articulateContext.isArticulate()) {
					eRelatedAmt = eRelatedAmt.add(invoiceRowWriteBackAmt);
					eUnRelatedAmt = eUnRelatedAmt.subtract(invoiceRowWriteBackAmt);
				} else {
					eRelatedAmt = eRelatedAmt.subtract(invoiceRowWriteBackAmt);
					eUnRelatedAmt = eUnRelatedAmt.add(invoiceRowWriteBackAmt);
				}
				detail.set("e_relatedamt", eRelatedAmt);
				detail.set("e_unrelatedamt", eUnRelatedAmt);
				totalWriteBackAmt = totalWriteBackAmt.add(invoiceRowWriteBackAmt);
			}
			
			// unrelatedamt drops by the total taken from the rows' e_unrelatedamt when
			// articulating, and rises by it when undoing.
			BigDecimal unInvoicedAmt = invoice.getBigDecimal("unrelatedamt");
			if (articulateContext.isArticulate()) {
				unInvoicedAmt = unInvoicedAmt.subtract(totalWriteBackAmt);
			} else {
				unInvoicedAmt = unInvoicedAmt.add(totalWriteBackAmt);
			}
			invoice.set("unrelatedamt", unInvoicedAmt);
		}
		
		SaveServiceHelper.save(invoiceBills);
	}
	
	/**
	 * 无关联发票与外购入库根据精准核销标记,分组核销
	 */
	private List<DynamicObject> invoiceArticulateFinAp(InvoiceArticulateContext articulateContext,
			List<InvoiceArticulateBillDTO> invoiceBillVOs, List<InvoiceArticulateBillDTO> finApBillVOs) {
		//精准核销
		if (articulateContext.isAccurateArticulate()) {
			// Groups keep the input order of each list, so the sort done by the construct methods
			// still decides which DTO is matched first inside a group.
			List<DynamicObject> articulateRecords = new ArrayList<>(32);
			//按精准核销编号分组,只有编号相同的数据才能核销匹配
			Map<Long, List<InvoiceArticulateBillDTO>> sameAccurateIdInvoiceVOMap = new HashMap<Long, List<InvoiceArticulateBillDTO>>(16);
			Map<Long, List<InvoiceArticulateBillDTO>> sameAccurateIdFinApVOMap = new HashMap<Long, List<InvoiceArticulateBillDTO>>(16);
			// 无关联发票按精准核销分组
			for (InvoiceArticulateBillDTO invoiceBillVO : invoiceBillVOs) {
				long accurateArticulateId = invoiceBillVO.getAccurateArticulateId();
				List<InvoiceArticulateBillDTO> sameAccurateIdInvoiceVos = sameAccurateIdInvoiceVOMap.getOrDefault(accurateArticulateId, new ArrayList<>(32));
				sameAccurateIdInvoiceVos.add(invoiceBillVO);
				sameAccurateIdInvoiceVOMap.put(accurateArticulateId, sameAccurateIdInvoiceVos);
			}

			// 外购入库按精准核销分组
			for (InvoiceArticulateBillDTO finApBillVO : finApBillVOs) {
				long accurateArticulateId = finApBillVO.getAccurateArticulateId();
				List<InvoiceArticulateBillDTO> sameAccurateIdFinApVos = sameAccurateIdFinApVOMap.getOrDefault(accurateArticulateId, new ArrayList<>(32));
				sameAccurateIdFinApVos.add(finApBillVO);
				sameAccurateIdFinApVOMap.put(accurateArticulateId, sameAccurateIdFinApVos);
			}

			// Only accurate ids present on both sides produce records; a group found on one side
			// only is left untouched. The order in which groups are visited follows HashMap
			// iteration and is not defined.
			for (Map.Entry<Long, List<InvoiceArticulateBillDTO>> entrySet : sameAccurateIdInvoiceVOMap.entrySet()) {
				List<InvoiceArticulateBillDTO> sameAccurateIdFinApVos = sameAccurateIdFinApVOMap.get(entrySet.getKey());
				if (ObjectUtils.isEmpty(sameAccurateIdFinApVos)) {
					continue;
				}
				List<InvoiceArticulateBillDTO> sameAccurateIdInvoiceVos = entrySet.getValue();
				// Invoices are the main side and ap_finapbill bills the assistant side, and
				// amounts of the same sign offset each other. Example: invoice row 100 against an
				// ap_finapbill row of 60 records 60 on both sides. Without accurate articulation
				// the whole lists are matched the same way.
				articulateRecords.addAll(articulateByBill(sameAccurateIdInvoiceVos, sameAccurateIdFinApVos, 1893667005572058112L));
			}
			return articulateRecords;
		} 
		// 非精准核销
		return articulateByBill(invoiceBillVOs, finApBillVOs, 1893667005572058112L);
	}

	/**
	 * 无关联红发票和蓝发票自核销
	 */
	private List<DynamicObject> invoiceRedAndBlueArticulate(InvoiceArticulateContext articulateContext, List<InvoiceArticulateBillDTO> invoiceBillVOs) {
		List<DynamicObject> invoiceBillArticulateRecords = new ArrayList<>(32);
		//按精准核销编号分组,只有编号相同的数据才能核销匹配
		Map<Long, List<InvoiceArticulateBillDTO>> groupByAccurateIdMap = new HashMap<Long, List<InvoiceArticulateBillDTO>>(8);
		if (articulateContext.isAccurateArticulate()) {
			// 按精准核销分组
			for (InvoiceArticulateBillDTO billVO : invoiceBillVOs) {
				long accurateArticulateId = billVO.getAccurateArticulateId();
				List<InvoiceArticulateBillDTO> sameAccurateIdVos = groupByAccurateIdMap.getOrDefault(accurateArticulateId, new ArrayList<>(32));
				sameAccurateIdVos.add(billVO);
				groupByAccurateIdMap.put(accurateArticulateId, sameAccurateIdVos);
			}
		} else { // 默认全单核销
			// Without accurate articulation, all DTOs form one group under key 0, so any positive
			// invoice can offset any negative one.
			groupByAccurateIdMap.put(0L, invoiceBillVOs);
		}

		for (Map.Entry<Long, List<InvoiceArticulateBillDTO>> entrySet : groupByAccurateIdMap.entrySet()) {
			List<InvoiceArticulateBillDTO> sameAccurateIdVos = entrySet.getValue();

			// 按来源类型分组
			Map<String, List<InvoiceArticulateBillDTO>> assignInvoiceISrcTypeMap = new HashMap<String, List<InvoiceArticulateBillDTO>>(8);
			for (InvoiceArticulateBillDTO invoiceBillVO : sameAccurateIdVos) {
				String iSrcType = invoiceBillVO.getBillOriginType();
				List<InvoiceArticulateBillDTO> sameISrcTypeInvoices = assignInvoiceISrcTypeMap.getOrDefault(iSrcType, new ArrayList<>(32));
				sameISrcTypeInvoices.add(invoiceBillVO);
				assignInvoiceISrcTypeMap.put(iSrcType, sameISrcTypeInvoices);
			}
			// 按来源类型分单内核销
			for (Map.Entry<String, List<InvoiceArticulateBillDTO>> entrySet2 : assignInvoiceISrcTypeMap.entrySet()) {
				List<InvoiceArticulateBillDTO> sameISrcTypeInvoices = entrySet2.getValue();
				List<InvoiceArticulateBillDTO> mainBillArticulateVOs = new ArrayList<>(32);
				List<InvoiceArticulateBillDTO> asstBillArticulateVOs = new ArrayList<>(32);
				// DTOs with a zero balance join neither list.
				for (InvoiceArticulateBillDTO invoiceBillVo : sameISrcTypeInvoices) {
					// 可以核销金额大于零的做为被核销对象，小于零做为核销对象
					if (invoiceBillVo.getCanArticulateAmt().compareTo(BigDecimal.ZERO) > 0) {
						mainBillArticulateVOs.add(invoiceBillVo);
					} else if (invoiceBillVo.getCanArticulateAmt().compareTo(BigDecimal.ZERO) < 0) {
						asstBillArticulateVOs.add(invoiceBillVo);
					}
				}
				invoiceBillArticulateRecords.addAll(articulateByBill(mainBillArticulateVOs, asstBillArticulateVOs, 1893666802358029312L));
			}
			// 单内核销
			List<InvoiceArticulateBillDTO> mainBillVOs = new ArrayList<>(32);
			List<InvoiceArticulateBillDTO> asstBillVOs = new ArrayList<>(32);
			for (InvoiceArticulateBillDTO invoiceBillVO : sameAccurateIdVos) {
				BigDecimal canArticulateBasic = invoiceBillVO.getCanArticulateAmt();
				// 可以核销金额大于零的做为被核销对象，小于零做为核销对象
				if (canArticulateBasic.compareTo(BigDecimal.ZERO) > 0) {
					mainBillVOs.add(invoiceBillVO);
				} else if (canArticulateBasic.compareTo(BigDecimal.ZERO) < 0) {
					asstBillVOs.add(invoiceBillVO);
				}
			}
			invoiceBillArticulateRecords.addAll(articulateByBill(mainBillVOs, asstBillVOs, 1893666802358029312L));
		}
		return invoiceBillArticulateRecords;
	}

	/**
	 * 外购入库红蓝自核销
	 */
	private List<DynamicObject> finApRedAndBlueArticulate(InvoiceArticulateContext articulateContext, List<InvoiceArticulateBillDTO> billVOS) {
		// Works like the invoice red/blue pass, but with a single pass per group that ignores
		// origin type. Row balances already reduced by the row self-offset pass feed into it.
		List<DynamicObject> finApBillArticulateRecords = new ArrayList<>(32);
		//按精准核销编号分组,只有编号相同的数据才能核销匹配
		Map<Long, List<InvoiceArticulateBillDTO>> groupByAccurateIdMap = new HashMap<Long, List<InvoiceArticulateBillDTO>>(8);
		if (articulateContext.isAccurateArticulate()) {
			// 按精准核销分组
			for (InvoiceArticulateBillDTO billVO : billVOS) {
				long accurateArticulateId = billVO.getAccurateArticulateId();
				List<InvoiceArticulateBillDTO> sameAccurateIdVos = groupByAccurateIdMap.getOrDefault(accurateArticulateId, new ArrayList<>(32));
				sameAccurateIdVos.add(billVO);
				groupByAccurateIdMap.put(accurateArticulateId, sameAccurateIdVos);
			}
		} else { // 默认全单核销
			groupByAccurateIdMap.put(0L, billVOS);
		}
		// 单内核销
		for (Map.Entry<Long, List<InvoiceArticulateBillDTO>> entrySet : groupByAccurateIdMap.entrySet()) {
			List<InvoiceArticulateBillDTO> sameAccurateIdVos = entrySet.getValue();

			List<InvoiceArticulateBillDTO> mainBillArticulateVOs = new ArrayList<InvoiceArticulateBillDTO>(32);
			List<InvoiceArticulateBillDTO> asstBillArticulateVOs = new ArrayList<InvoiceArticulateBillDTO>(32);
			for (InvoiceArticulateBillDTO billVO : sameAccurateIdVos) {
				// 可以核销金额大于零的做为被核销对象，小于零做为核销对象
				if (billVO.getCanArticulateAmt().compareTo(BigDecimal.ZERO) > 0) {
					mainBillArticulateVOs.add(billVO);
				} else if (billVO.getCanArticulateAmt().compareTo(BigDecimal.ZERO) < 0) {
					asstBillArticulateVOs.add(billVO);
				}
			}
			finApBillArticulateRecords.addAll(articulateByBill(mainBillArticulateVOs, asstBillArticulateVOs, 1893666267970144256L));
		}
		return finApBillArticulateRecords;
	}

	/**
	 * 单据行自核销
	 * @param billVOs
	 * @param writeOffTypeId 核销类型ID
	 */
	private List<DynamicObject> articulateByRow(List<InvoiceArticulateBillDTO> billVOs, long writeOffTypeId) {
		// For each DTO, positive rows are the main side and negative rows the assistant side. One
		// record per DTO collects every row pair it offsets.
		List<DynamicObject> entrySelfRecords = new ArrayList<>(32);
		
		for (InvoiceArticulateBillDTO billVO : billVOs) {
			List<InvoiceArticulateRowDTO> entryArticulateVOs = billVO.getEntryArticulateVOs();
			List<InvoiceArticulateRowDTO> mainEntryVOs = new ArrayList<InvoiceArticulateRowDTO>(32);
			List<InvoiceArticulateRowDTO> asstEntryVOs = new ArrayList<InvoiceArticulateRowDTO>(32);
			// 可以核销金额大于零的做为被核销对象，小于零做为核销对象
			for (InvoiceArticulateRowDTO entryVO : entryArticulateVOs) {
				if (entryVO.getCanArticulateAmt().compareTo(BigDecimal.ZERO) > 0) {
					mainEntryVOs.add(entryVO);
				} else if (entryVO.getCanArticulateAmt().compareTo(BigDecimal.ZERO) < 0) {
					asstEntryVOs.add(entryVO);
				}
			}
			
			// A DTO whose rows have only one sign produces no record. Each call ends with either
			// every positive or every negative row at zero, so a second DTO sharing the same row
			// list finds one side empty and is skipped.
			if (mainEntryVOs.isEmpty() || asstEntryVOs.isEmpty()) {
				continue;
			}
			
			// The record takes the DTO's org. Main and assistant fields both come from this DTO,
			// so billid equals assbillid on every row.
			DynamicObject record = this.createNewArticulateRecord(billVO, writeOffTypeId);
			Iterator<InvoiceArticulateRowDTO> asstEntryIterator = asstEntryVOs.iterator();
			// asstEntryVOs is non-empty here, so next() cannot fail. The cursor persists across
			// main rows, so a partly used negative row carries over into the next positive row.
			InvoiceArticulateRowDTO nowAsstEntryVO = asstEntryIterator.next();
			for (InvoiceArticulateRowDTO mainEntryVO : mainEntryVOs) {
				BigDecimal mainArticulateAmt = mainEntryVO.getCanArticulateAmt();
				while (nowAsstEntryVO != null) {
					BigDecimal asstArticulateAmt = nowAsstEntryVO.getCanArticulateAmt();
					
					BigDecimal articulateAmt = BigDecimal.ZERO;
					// 进项与出项
					if (mainArticulateAmt.abs().compareTo(asstArticulateAmt.abs()) >= 0) {
						articulateAmt = asstArticulateAmt.negate();
					} else {
						articulateAmt = mainArticulateAmt;
					}
					// 可核销金额减小
					mainArticulateAmt = mainArticulateAmt.subtract(articulateAmt);
					// 被核销金额增加 正负号同可核销金额一样
					asstArticulateAmt = asstArticulateAmt.add(articulateAmt);
					
					// Only the assistant row is written inside the loop; the main row's balance is
					// stored once, after the loop.
					nowAsstEntryVO.setCanArticulateAmt(asstArticulateAmt);
					
					this.createNewArticulateRecordRow(record, articulateAmt, billVO, mainEntryVO, billVO, nowAsstEntryVO);
					// 如果被核销的表体可核销为零需要获取下一次表体循环
					if (asstArticulateAmt.compareTo(BigDecimal.ZERO) == 0) {
						nowAsstEntryVO = (asstEntryIterator.hasNext() ? asstEntryIterator.next() : null);
					}
					// 如果可核销的表体已经核销做完需要循环下笔分录
					if (mainArticulateAmt.compareTo(BigDecimal.ZERO) == 0) {
						break;
					}
				}
				// 可核销的行被核销完毕且被核销的还有 循环下一笔可核销的
				mainEntryVO.setCanArticulateAmt(mainArticulateAmt);
				// When the negatives run out, the remaining positive rows keep their full balance.
				if (nowAsstEntryVO == null) {
					break;
				}
			}
			
			entrySelfRecords.add(record);
		}
		
		return entrySelfRecords;
	}

	/**
	 *  AB核销
	 * @param mainBillVOs
	 * @param asstBillVOs
	 * @param writeOffTypeId 核销类型ID
	 */
	private List<DynamicObject> articulateByBill(List<InvoiceArticulateBillDTO> mainBillVOs, List<InvoiceArticulateBillDTO> asstBillVOs, long writeOffTypeId) {
		// A greedy two-cursor walk. Main DTOs are visited in list order, and a single assistant
		// cursor (bill plus row iterator) moves forward only when the current assistant row or
		// header reaches zero. A partly used assistant row therefore carries over to the next main
		// row and the next main DTO.
		List<DynamicObject> articulateRecords = new ArrayList<>(32);
		
		if (mainBillVOs.isEmpty() || asstBillVOs.isEmpty()) {
			return articulateRecords;
		}
		// 记录当前被核销的对象 第一个为循环的第一个进入的对象
		Iterator<InvoiceArticulateBillDTO> asstBillIterator = asstBillVOs.iterator();
		// Every assistant DTO must carry at least one row, since next() is called without a
		// hasNext check. The construct methods only build DTOs for bills that have queried rows.
		InvoiceArticulateBillDTO nowAsstBillVO = asstBillIterator.next();
		Iterator<InvoiceArticulateRowDTO> asstBillEntryIterator = nowAsstBillVO.getEntryArticulateVOs().iterator();
		InvoiceArticulateRowDTO nowAsstEntryVO = asstBillEntryIterator.next();
		// 开始核销逻辑判断
		for (InvoiceArticulateBillDTO mainBillVO : mainBillVOs) {
			// 头可核销金额
			BigDecimal mainHeadArticulateAmt = mainBillVO.getCanArticulateAmt();
			// Main DTOs already at zero, including those used up in earlier passes, are skipped.
			if (mainHeadArticulateAmt.compareTo(BigDecimal.ZERO) == 0) {
				continue;
			}
			
			List<InvoiceArticulateRowDTO> mainEntryVOs = mainBillVO.getEntryArticulateVOs();
			
			for (InvoiceArticulateRowDTO mainEntryVO : mainEntryVOs) {
				// The row amount is capped by the header balance in absolute value: a row of 100
				// under a header of 80 offers 80. Because one bill's DTOs share the same rows, the
				// header, not the row, limits each DTO to its own share.
				BigDecimal mainRowArticulateAmt = null;
				// 防止表体可核销金额比表头多
				mainRowArticulateAmt = mainEntryVO.getCanArticulateAmt().abs().compareTo(mainHeadArticulateAmt.abs()) > 0  ? mainHeadArticulateAmt : mainEntryVO.getCanArticulateAmt();
				
				// 如果可被核销金额已经为0则下一待核销表体
				BigDecimal beforeArticulateRowAmt = mainRowArticulateAmt;
				// beforeArticulateRowAmt keeps the capped starting value, so the amount actually
				// consumed can be derived after the loop.
				if (mainRowArticulateAmt.compareTo(BigDecimal.ZERO) == 0) {
					continue;
				}
				
				while (nowAsstBillVO != null) {
					// 防止表体的可核销额大于表头的
					BigDecimal asstHeadArticulateAmt = nowAsstBillVO.getCanArticulateAmt();
					while (nowAsstEntryVO != null) {
						// Assistant rows are capped by the assistant header the same way. A zero
						// capped value, which includes every row under a header already at zero,
						// only advances the row cursor.
						BigDecimal asstRowArticulateAmt = nowAsstEntryVO.getCanArticulateAmt().abs().compareTo(asstHeadArticulateAmt.abs()) > 0 ? asstHeadArticulateAmt
								: nowAsstEntryVO.getCanArticulateAmt();
						
						if (asstRowArticulateAmt.compareTo(BigDecimal.ZERO) == 0) { // 如果为零需找下一行
							nowAsstEntryVO = (asstBillEntryIterator.hasNext() ? asstBillEntryIterator.next() : null);
							continue;
						}
						
						BigDecimal articulateAmt = BigDecimal.ZERO;
						// For the invoice-to-ap_finapbill type both sides carry the same sign, and
						// the smaller absolute amount is taken with that sign. Example: main 100
						// and assistant 60 offset 60, leaving 40 and 0.
						if (1893667005572058112L == writeOffTypeId) {
							// 本次核销金额,发票核销采购入库同号相抵
							if (mainRowArticulateAmt.abs().compareTo(asstRowArticulateAmt.abs()) >= 0) {
								articulateAmt = asstRowArticulateAmt;
							} else {
								articulateAmt = mainRowArticulateAmt;
							}
							// 被核销减金额
							nowAsstEntryVO.setCanArticulateAmt(nowAsstEntryVO.getCanArticulateAmt().subtract(articulateAmt));
							// 被核销减金额
							asstHeadArticulateAmt = asstHeadArticulateAmt.subtract(articulateAmt);
						} else {
							// 本次核销金额,红蓝互冲正对负
							if (mainRowArticulateAmt.abs().compareTo(asstRowArticulateAmt.abs()) >= 0) {
								// Red/blue types pair opposite signs. Main 100 against assistant
								// -60 gives 60, and adding it brings the assistant to 0 while the
								// main drops to 40. Main 30 against -60 gives 30 and leaves -30.
								articulateAmt = asstRowArticulateAmt.negate();
							} else {
								articulateAmt = mainRowArticulateAmt;
							}
							// 被核销减金额
							nowAsstEntryVO.setCanArticulateAmt(nowAsstEntryVO.getCanArticulateAmt().add(articulateAmt));
							// 被核销减金额
							asstHeadArticulateAmt = asstHeadArticulateAmt.add(articulateAmt);
						}

						// 可核销金额减小
						mainRowArticulateAmt = mainRowArticulateAmt.subtract(articulateAmt);
						// Both the main row balance and the main header balance shrink, so the
						// next row's cap sees the lower header.
						mainHeadArticulateAmt = mainHeadArticulateAmt.subtract(articulateAmt);
						// 创建单据
						DynamicObject articulateRecord = this.createNewArticulateRecord(mainBillVO, writeOffTypeId);
						this.createNewArticulateRecordRow(articulateRecord, articulateAmt, mainBillVO, mainEntryVO, nowAsstBillVO, nowAsstEntryVO);
						articulateRecords.add(articulateRecord);

						// 如果被核销的表体可核销为零需要获取下一次表体循环
						if (nowAsstEntryVO.getCanArticulateAmt().compareTo(BigDecimal.ZERO) == 0) {
							nowAsstEntryVO = asstBillEntryIterator.hasNext() ? asstBillEntryIterator.next() : null;
						} 
						
						// The inner loop is left after each match unless the assistant header has
						// reached zero, so the header balance is written back before the next
						// match. With a zero header, the loop keeps running only to skip the now
						// zero-capped rows.
						if (mainRowArticulateAmt.compareTo(BigDecimal.ZERO) == 0 
								|| mainHeadArticulateAmt.compareTo(BigDecimal.ZERO) == 0
									|| asstHeadArticulateAmt.compareTo(BigDecimal.ZERO) != 0) {
							break;
						}
					}
					
					// Storing the header balance on the DTO lets later passes, and other lists
					// holding the same DTO, see it.
					nowAsstBillVO.setCanArticulateAmt(asstHeadArticulateAmt);
					// 如果被核销的单据已无可核销行或表头已核销完,取下一张被核销单据
					if (nowAsstEntryVO == null || asstHeadArticulateAmt.compareTo(BigDecimal.ZERO) == 0) {
						// Moving to a new assistant bill also resets the row iterator to that
						// bill's rows.
						nowAsstBillVO = (asstBillIterator.hasNext() ? asstBillIterator.next() : null);
						if (nowAsstBillVO != null) {
							asstBillEntryIterator = nowAsstBillVO.getEntryArticulateVOs().iterator();
							nowAsstEntryVO = asstBillEntryIterator.next();
						}
					}
					
					if (mainRowArticulateAmt.compareTo(BigDecimal.ZERO) == 0 || mainHeadArticulateAmt.compareTo(BigDecimal.ZERO) == 0) {
						break;
					}
				}

				// Example: a row balance of 100 under a header of 80 starts at 80. If all 80 is
				// consumed, the row is set to 100 - 80 = 20, which a sibling DTO of the same bill
				// can still use.
				BigDecimal happenArticulateRowAmt = beforeArticulateRowAmt.subtract(mainRowArticulateAmt);
				// 将被核销的金额在被核销对象上扣除
				mainEntryVO.setCanArticulateAmt(mainEntryVO.getCanArticulateAmt().subtract(happenArticulateRowAmt));
				// 如果可核销的表体已经核销做完需要循环下笔分录
				if (nowAsstBillVO == null || mainHeadArticulateAmt.compareTo(BigDecimal.ZERO) == 0) {
					break;
				} 
			}
			mainBillVO.setCanArticulateAmt(mainHeadArticulateAmt);
			// Once the assistant side is exhausted, any later main DTOs keep their balances
			// unchanged.
			if(nowAsstBillVO == null) {
				return articulateRecords;
			}
		}
		return articulateRecords;
	}
	/**
	 * 
	 * 过滤无发票核销记录
	 */
	private DynamicObject[] filterUnArticulateInvoiceRecords(List<DynamicObject> articulateRecords) {
		// Reading entry.get(0) is enough for each record. articulateByBill records hold one row,
		// and articulateByRow records hold rows of a single bill on both sides.
		Set<Long> articulateInvoiceFinApIds = new HashSet<>(32); // 与无关联发票核销的外购入库Id
		Map<Long, Set<Long>> finBillSelfRecordIdMap = new HashMap<>(16); // 采购入库的自核销记录
		Set<Long> hasFinRowSelfBillIds = new HashSet<>(8); // 有外购入库行内核销的采购入库
		for (DynamicObject record : articulateRecords) {
			long writeOffTypeId = record.getLong("writeofftypeid.id");
			DynamicObject row = record.getDynamicObjectCollection("entry").get(0);
			long mainBillId = row.getLong("billid");
			long assBillId = row.getLong("assbillid");

			// In invoice-to-ap_finapbill records the assistant is the ap_finapbill bill, so
			// assbillid marks that bill as invoice-matched.
			if (1893667005572058112L == writeOffTypeId) {
				articulateInvoiceFinApIds.add(assBillId);
				continue;
			} 
			
			// ap_finapbill self-type records between two different bills are stored in both
			// directions, so each bill knows all its partners.
			if (1893666267970144256L == writeOffTypeId && mainBillId != assBillId) {
				Set<Long> asstBillIds = finBillSelfRecordIdMap.getOrDefault(mainBillId, new HashSet<Long>(4));
				asstBillIds.add(assBillId);
				finBillSelfRecordIdMap.put(mainBillId, asstBillIds);
				
				Set<Long> mainBillIds = finBillSelfRecordIdMap.getOrDefault(assBillId, new HashSet<Long>(4));
				mainBillIds.add(mainBillId);
				finBillSelfRecordIdMap.put(assBillId, mainBillIds);
				
				continue;
			} 
			
			// Same-bill records come from row self-offsets, or from red/blue offsets between DTOs
			// of one bill.
			if (1893666267970144256L == writeOffTypeId) {
				hasFinRowSelfBillIds.add(mainBillId);
			}
		}

		/*
		 * 移除采购入库与采购入库的自核销记录并记录目标采购入库ID 和 来源采购入库ID
		 * 双方都未与无关联发票核销的采购入库之间的自核销记录需要移除
		 */
		Map<Long, Set<Long>> needRemoveFinBillSelfBillIdMap = new HashMap<>(16);
		// A link is removed only when neither bill is invoice-matched. Example: A is linked to B
		// and C, and only C is invoice-matched; this yields A -> {B}, B yields B -> {A}, and C is
		// skipped.
		for (Map.Entry<Long, Set<Long>> entrySet : finBillSelfRecordIdMap.entrySet()) {
			Long finApBillId = entrySet.getKey();
			if (articulateInvoiceFinApIds.contains(finApBillId)) {
				continue;
			}
			Set<Long> otherFinApBillIds = entrySet.getValue();
			Set<Long> needOtherFinApBillIds = new HashSet<>(8);
			for (Long otherFinApBillId : otherFinApBillIds) {
				if (!articulateInvoiceFinApIds.contains(otherFinApBillId)) {
					needOtherFinApBillIds.add(otherFinApBillId);
				} 
			}
			if (!needOtherFinApBillIds.isEmpty()) {
				needRemoveFinBillSelfBillIdMap.put(entrySet.getKey(), needOtherFinApBillIds);
			} 
		}

		/*
		 * 组装只有自核销的采购入库id,其行内自核销记录也需要移除
		 */
		for (Long hasFinRowSelfBillId : hasFinRowSelfBillIds) {
			// Invoice-matched bills keep their same-bill records.
			if (articulateInvoiceFinApIds.contains(hasFinRowSelfBillId)) {
				continue;
			}

			Set<Long> needRemoveOtherFinBillIds = needRemoveFinBillSelfBillIdMap.get(hasFinRowSelfBillId);
			Set<Long> allOtherFinApBillIds = finBillSelfRecordIdMap.get(hasFinRowSelfBillId);
			// Same-bill records go when the bill has no partners, or when every partner is being
			// removed; equal sizes suffice, since the removal set is a subset of the partner set.
			// Adding the bill to its own set makes the pair (id, id) match below. Example: A whose
			// only partner is B, neither invoice-matched, gets A -> {B, A}.
			if ((needRemoveOtherFinBillIds == null && allOtherFinApBillIds == null)
					|| (needRemoveOtherFinBillIds != null && allOtherFinApBillIds != null 
						&& allOtherFinApBillIds.size() == needRemoveOtherFinBillIds.size())){
				Set<Long> billIds = needRemoveFinBillSelfBillIdMap.getOrDefault(hasFinRowSelfBillId, new HashSet<Long>(2));
				billIds.add(hasFinRowSelfBillId);
				needRemoveFinBillSelfBillIdMap.put(hasFinRowSelfBillId, billIds);
			}
		}
		
		// 没有需要移除的
		if (needRemoveFinBillSelfBillIdMap.isEmpty()) {
			return articulateRecords.toArray(new DynamicObject[0]);
		}

		// Removes records from the caller's list in place. Only ap_finapbill self-type records are
		// candidates, and a record goes if its pair is listed in either direction.
		Iterator<DynamicObject> iterator = articulateRecords.iterator();
		while (iterator.hasNext()) {
			DynamicObject record = iterator.next();
			long writeOffTypeId = record.getLong("writeofftypeid.id");
			if (1893666267970144256L != writeOffTypeId) {
				continue;
			}
			DynamicObject row = record.getDynamicObjectCollection("entry").get(0);
			long mainBillId = row.getLong("billid");
			long assBillId = row.getLong("assbillid");
			
			Set<Long> needRemoverAssBillIds = needRemoveFinBillSelfBillIdMap.get(mainBillId);
			if (!ObjectUtils.isEmpty(needRemoverAssBillIds) && needRemoverAssBillIds.contains(assBillId)) {
				iterator.remove();
				continue;
			} 
			
			Set<Long> needRemoverMainBillIds = needRemoveFinBillSelfBillIdMap.get(assBillId);
			if (!ObjectUtils.isEmpty(needRemoverMainBillIds) && needRemoverMainBillIds.contains(mainBillId)) {
				iterator.remove();
			} 
		}

		return articulateRecords.toArray(new DynamicObject[0]);
	}
	/**
	 * 创建核销记录头
	 * @param billVO
	 * @param writeOffTypeId
	 */
	private DynamicObject createNewArticulateRecord(InvoiceArticulateBillDTO billVO, long writeOffTypeId) {
		// 创建单据实体
		DynamicObject record = BusinessDataServiceHelper.newDynamicObject("ap_matchrecord_verify");
		// The entry collection is cleared so the record starts with no rows and seq counts from 1.
		record.getDynamicObjectCollection("entry").clear();
		// Stores the raw type id. createNewArticulateRecordRow reads it back with getLong, and
		// setArticulateRecordOtherFieldValue later replaces it with the loaded object.
		record.set("writeofftypeid", writeOffTypeId);
		record.set("createtime", new Date());
		record.set("org", billVO.getOrgId());
		return record;
	}
	
	/**
	 * 创建核销纪录分录
	 * @param record
	 * @param articulateAmt
	 * @param mainBillArticulateVO
	 * @param mainEntryArticulateVO
	 * @param asstBillArticulateVO
	 * @param asstEntryArticulateVO
	 */
	private void createNewArticulateRecordRow(DynamicObject record, BigDecimal articulateAmt, InvoiceArticulateBillDTO mainBillArticulateVO,
			InvoiceArticulateRowDTO mainEntryArticulateVO, InvoiceArticulateBillDTO asstBillArticulateVO, InvoiceArticulateRowDTO asstEntryArticulateVO) {
		// Reads the type id stored by createNewArticulateRecord, so this must be called before
		// setArticulateRecordOtherFieldValue replaces that value.
		long writeOffTypeId = record.getLong("writeofftypeid");
		DynamicObjectCollection entry = record.getDynamicObjectCollection("entry");

		DynamicObject newRow = entry.addNew();
		// seq is the 1-based position of the new row, read after addNew.
		newRow.set("seq", entry.size());
		newRow.set("matchamt", articulateAmt);
		// Both self/red-blue types negate assmatchamt, so each side records the sign of its own
		// row balance, e.g. 60 and -60. The invoice-to-ap_finapbill type uses the same amount on
		// both sides, because both rows carry the same sign.
		if (1893666267970144256L == writeOffTypeId) {
			// billtype values are entity numbers at this point; setArticulateRecordOtherFieldValue
			// later swaps them for loaded entity objects.
			newRow.set("billtype", "ap_finapbill");
			newRow.set("assbilltype", "ap_finapbill");
			newRow.set("assmatchamt", articulateAmt.negate());
		} else if (1893666802358029312L == writeOffTypeId){
			newRow.set("billtype", "ap_invoice");
			newRow.set("assbilltype", "ap_invoice");
			newRow.set("assmatchamt", articulateAmt.negate());
		} else {
			newRow.set("billtype", "ap_invoice");
			newRow.set("assbilltype", "ap_finapbill");
			newRow.set("assmatchamt", articulateAmt);
		}
		newRow.set("billentryid", mainEntryArticulateVO.getEntryId());
		newRow.set("billno", mainBillArticulateVO.getBillNo());
		newRow.set("billid", mainBillArticulateVO.getBillId());
		newRow.set("currency", mainBillArticulateVO.getCurrencyId());
		newRow.set("basecurrency", mainBillArticulateVO.getBaseCurrencyId());

		newRow.set("assbillid", asstBillArticulateVO.getBillId());
		newRow.set("assbillentryid", asstEntryArticulateVO.getEntryId());
		newRow.set("assbillno", asstBillArticulateVO.getBillNo());
		newRow.set("asscurrency", asstBillArticulateVO.getCurrencyId());
		newRow.set("assbasecurrency", asstBillArticulateVO.getBaseCurrencyId());
	}
	
	
	/**
	 * Builds one header DTO per parameter of an ap_invoice bill, so one bill can yield several
	 * DTOs that differ in origin type and accurate id. Those DTOs share one row list built from
	 * the queried rows. An empty parameter list yields an empty result.
	 */
	private List<InvoiceArticulateBillDTO> constructMainBillDTOByBill(List<InvoiceArticulateBillParam> invoiceParams) {
		if (ObjectUtils.isEmpty(invoiceParams)) {
			return new ArrayList<>(2);
		}
		//key:发票ID; value:invoiceParam
		Map<Long, List<InvoiceArticulateBillParam>> invoiceParamMap = new HashMap<Long, List<InvoiceArticulateBillParam>>(64);

		for (InvoiceArticulateBillParam invoiceParam : invoiceParams) {
			// Parameters for the same bill id are all kept, each becoming its own DTO.
			List<InvoiceArticulateBillParam> invoiceArticulateBillParamList = invoiceParamMap.getOrDefault(invoiceParam.getBillId(), new ArrayList<InvoiceArticulateBillParam>(8));
			invoiceArticulateBillParamList.add(invoiceParam);
			invoiceParamMap.put(invoiceParam.getBillId(), invoiceArticulateBillParamList);
		}
		
		// unrelatedamt(未关联金额) entry.e_unrelatedamt（行未关联金额）
		String selectors = "id,entry.id,unrelatedamt,entry.e_unrelatedamt,entry.e_pricetaxtotal,pricetaxtotal,currency,basecurrency,billno,entry.seq,org";
		// Only rows with a nonzero e_unrelatedamt are read, so a bill with no such rows produces
		// no DTO.
		QFilter filter = new QFilter("id", "in", invoiceParamMap.keySet());
		filter.and(new QFilter("entry.e_unrelatedamt", "!=", BigDecimal.ZERO));
		// Results are sorted by billno and row seq. Each result row repeats the header fields,
		// which is why header values are read from the first row.
		DynamicObjectCollection invoiceCollection = QueryServiceHelper.query("ap_invoice", selectors, new QFilter[] { filter }, "billno,entry.seq");
		//key:发票单据ID; value:发票dy
		Map<Long, List<DynamicObject>> invoiceRowMap = new HashMap<Long, List<DynamicObject>>(64);
		// invoiceIds records first-seen order, so DTOs follow the query order rather than HashMap
		// order.
		List<Long> invoiceIds = new ArrayList<>(64);

		for (DynamicObject invoiceRow : invoiceCollection) {
			Long invoiceId = invoiceRow.getLong("id");
			List<DynamicObject> invoiceRows = invoiceRowMap.get(invoiceId);
			if (invoiceRows == null) {
				invoiceRows = new ArrayList<DynamicObject>(32);
				invoiceIds.add(invoiceId);
			}
			invoiceRows.add(invoiceRow);
			invoiceRowMap.put(invoiceId, invoiceRows);
		}

		List<InvoiceArticulateBillDTO> invoiceArticulateBillVOs = new ArrayList<>(64);
		for (Long invoiceId : invoiceIds) {
			List<DynamicObject> invoiceRows = invoiceRowMap.get(invoiceId);
			if (ObjectUtils.isEmpty(invoiceRows)) {
				continue;
			}
			DynamicObject headInvoiceVo = invoiceRows.get(0);
			BigDecimal unRelatedAmt = headInvoiceVo.getBigDecimal("unrelatedamt");
			List<InvoiceArticulateBillParam> invoiceArticulateBillParamList = invoiceParamMap.get(invoiceId);
			if (ObjectUtils.isEmpty(invoiceArticulateBillParamList)) {
				continue;
			}
			// 按来源与精准核销编号分单
			List<InvoiceArticulateBillDTO> tempInvoiceArticulateBillVOs = new ArrayList<InvoiceArticulateBillDTO>(32);
			for (InvoiceArticulateBillParam invoiceArticulateBillParam : invoiceArticulateBillParamList) {
				// 可核销金额与未关联金额方向相反的跳过
				if (invoiceArticulateBillParam.getCanArticulateAmt().multiply(unRelatedAmt).compareTo(BigDecimal.ZERO) < 0) {
					continue;
				}
				
				InvoiceArticulateBillDTO invoiceArticulateBillDTO = new InvoiceArticulateBillDTO();
				// A zero parameter takes the whole amount. With unrelatedamt 500, a parameter of 0
				// gives 500, 700 is capped to 500, and 200 stays 200. When unrelatedamt is 0,
				// every parameter ends at 0, and the zero checks in the matching passes ignore the
				// DTO.
				BigDecimal canArticulateAmount = invoiceArticulateBillParam.getCanArticulateAmt().compareTo(BigDecimal.ZERO) == 0 ? unRelatedAmt : invoiceArticulateBillParam.getCanArticulateAmt();
				if (canArticulateAmount.abs().compareTo(unRelatedAmt.abs()) > 0) {
					canArticulateAmount = unRelatedAmt;
				}
				//设置头信息
				invoiceArticulateBillDTO.setBillId(invoiceId).setBillOriginType(invoiceArticulateBillParam.getBillOriginType())
						.setCanArticulateAmt(canArticulateAmount)
						.setAccurateArticulateId(invoiceArticulateBillParam.getAccurateArticulateId())
						.setArticulateOrder(invoiceArticulateBillParam.getArticulateOrder());

				invoiceArticulateBillDTO.setCurrencyId(headInvoiceVo.getLong("currency"))
						.setBaseCurrencyId(headInvoiceVo.getLong("basecurrency"))
						.setOrgId(headInvoiceVo.getLong("org"))
						.setBillNo(headInvoiceVo.getString("billno"));

				tempInvoiceArticulateBillVOs.add(invoiceArticulateBillDTO);
			}

			//设置entry信息
			List<InvoiceArticulateRowDTO> entryArticulateVOs = new ArrayList<InvoiceArticulateRowDTO>(16);
			// Row balances start from each row's e_unrelatedamt and are not capped here; the
			// matching methods cap them by the header.
			for (DynamicObject invoiceRow : invoiceRows) {
				InvoiceArticulateRowDTO invoiceArticulateRowDTO = new InvoiceArticulateRowDTO();
				invoiceArticulateRowDTO.setBillId(invoiceId)
						.setEntryId(invoiceRow.getLong("entry.id"))
						.setCanArticulateAmt(invoiceRow.getBigDecimal("entry.e_unrelatedamt"));
				entryArticulateVOs.add(invoiceArticulateRowDTO);
			}
			
			// All DTOs of this bill receive the same list instance, so a row consumed through one
			// DTO is reduced for the others.
			tempInvoiceArticulateBillVOs.forEach(vo -> vo.setEntryArticulateVOs(entryArticulateVOs));
			
			//头和entry组装
			invoiceArticulateBillVOs.addAll(tempInvoiceArticulateBillVOs);
		}
		// 排序 协同开票与发票采集来源的发票优先关联
		this.invoiceBillVosSort(invoiceArticulateBillVOs);
		return invoiceArticulateBillVOs;
	}

	/**
	 * Builds ap_finapbill DTOs the same way, from uninvoicedamt and detailentry.e_uninvoicedamt,
	 * with the query ordered by bizdate, id and row seq.
	 */
	private List<InvoiceArticulateBillDTO> constructAsstBillDTOByBill(List<InvoiceArticulateBillParam> asstParams) {
		if (ObjectUtils.isEmpty(asstParams)) {
			return new ArrayList<>(2);
		}
		//key:入库单ID; value:finAppParam
		Map<Long, List<InvoiceArticulateBillParam>> finApParamMap = new HashMap<Long, List<InvoiceArticulateBillParam>>(64);

		for (InvoiceArticulateBillParam invoiceParam : asstParams) {
			List<InvoiceArticulateBillParam> invoiceArticulateBillParamList = finApParamMap.getOrDefault(invoiceParam.getBillId(), new ArrayList<InvoiceArticulateBillParam>(8));
			invoiceArticulateBillParamList.add(invoiceParam);
			finApParamMap.put(invoiceParam.getBillId(), invoiceArticulateBillParamList);
		}
		
		// uninvoicedamt(未开票金额), detailentry.e_uninvoicedamt（行未开票金额）
		String selectors = "id,detailentry.id,uninvoicedamt,detailentry.e_uninvoicedamt,currency,pricetaxtotal,detailentry.e_pricetaxtotal,basecurrency,billno,detailentry.seq,org";
		QFilter filter = new QFilter("id", "in", finApParamMap.keySet());
		filter.and(new QFilter("detailentry.e_uninvoicedamt", "!=", BigDecimal.ZERO));
		DynamicObjectCollection finApCollection = QueryServiceHelper.query("ap_finapbill", selectors, new QFilter[] { filter }, "bizdate,id,detailentry.seq");
		//key:单据ID; value:入库dy
		Map<Long, List<DynamicObject>> finApRowMap = new HashMap<Long, List<DynamicObject>>(32);
		List<Long> billIds = new ArrayList<>(64);
		for (DynamicObject finApRow : finApCollection) {
			Long billId = finApRow.getLong("id");
			List<DynamicObject> finApRows = finApRowMap.get(billId);
			if (finApRows == null) {
				finApRows = new ArrayList<DynamicObject>(32);
				billIds.add(billId);
			}
			finApRows.add(finApRow);
			finApRowMap.put(billId, finApRows);
		}

		List<InvoiceArticulateBillDTO> finApArticulateBillVOs = new ArrayList<>(64);
		for (Long billId : billIds) {
			List<DynamicObject> finApRows = finApRowMap.get(billId);
			if (ObjectUtils.isEmpty(finApRows)) {
				continue;
			}
			DynamicObject headFinApVo = finApRows.get(0);
			BigDecimal unInvoicedAmt = headFinApVo.getBigDecimal("uninvoicedamt");
			List<InvoiceArticulateBillParam> invoiceArticulateBillParamList = finApParamMap.get(billId);
			if (ObjectUtils.isEmpty(invoiceArticulateBillParamList)) {
				continue;
			}
			// 按来源与精准核销编号分单
			List<InvoiceArticulateBillDTO> tempFinApArticulateBillVOs = new ArrayList<InvoiceArticulateBillDTO>(8);
			for (InvoiceArticulateBillParam invoiceArticulateBillParam : invoiceArticulateBillParamList) {
				// 可核销金额与未开票金额方向相反的跳过
				if (invoiceArticulateBillParam.getCanArticulateAmt().multiply(unInvoicedAmt).compareTo(BigDecimal.ZERO) < 0) {
					continue;
				}
				
				InvoiceArticulateBillDTO invoiceArticulateBillDTO = new InvoiceArticulateBillDTO();
				BigDecimal canArticulateAmount = invoiceArticulateBillParam.getCanArticulateAmt().compareTo(BigDecimal.ZERO) == 0 ? unInvoicedAmt : invoiceArticulateBillParam.getCanArticulateAmt();
				if (canArticulateAmount.abs().compareTo(unInvoicedAmt.abs()) > 0) {
					canArticulateAmount = unInvoicedAmt;
				}
				//设置头信息
				invoiceArticulateBillDTO.setBillId(billId).setBillOriginType(invoiceArticulateBillParam.getBillOriginType())
						.setCanArticulateAmt(canArticulateAmount)
						.setAccurateArticulateId(invoiceArticulateBillParam.getAccurateArticulateId())
						.setArticulateOrder(invoiceArticulateBillParam.getArticulateOrder());

				invoiceArticulateBillDTO.setCurrencyId(headFinApVo.getLong("currency"))
						.setOrgId(headFinApVo.getLong("org"))
						.setBaseCurrencyId(headFinApVo.getLong("basecurrency"))
						.setBillNo(headFinApVo.getString("billno"));

				tempFinApArticulateBillVOs.add(invoiceArticulateBillDTO);
			}

			//设置entry信息
			List<InvoiceArticulateRowDTO> entryArticulateVOs = new ArrayList<InvoiceArticulateRowDTO>(64);
			for (DynamicObject finApRow : finApRows) {
				InvoiceArticulateRowDTO invoiceArticulateRowDTO = new InvoiceArticulateRowDTO();
				invoiceArticulateRowDTO.setBillId(billId).setEntryId(finApRow.getLong("detailentry.id"))
						.setCanArticulateAmt(finApRow.getBigDecimal("detailentry.e_uninvoicedamt"));
				entryArticulateVOs.add(invoiceArticulateRowDTO);
			}
			
			// A shared row list, as on the invoice side, so sibling DTOs of one bill draw from the
			// same row balances.
			tempFinApArticulateBillVOs.forEach(vo -> vo.setEntryArticulateVOs(entryArticulateVOs));
			
			//头和entry组装
			finApArticulateBillVOs.addAll(tempFinApArticulateBillVOs);
		}
		// The stable sort keeps bizdate order among DTOs with the same articulateOrder.
		this.finApBillVoSort(finApArticulateBillVOs);
		return finApArticulateBillVOs;
	}
	
	/**
	 * 协同开票、供应商协同与发票采集来源的发票优先关联,其次按核销顺序降序
	 * @param invoiceBillVOs
	 */
	private void invoiceBillVosSort(List<InvoiceArticulateBillDTO> invoiceBillVOs) {
		// 直接返回
		if (invoiceBillVOs.isEmpty()) {
			return;
		}
		
		// Whether origin type drives the order is decided from the first DTO only. An
		// articulateOrder of -1 means no order was given, and the sort is skipped when neither key
		// applies.
		boolean isOrderByOriginType = !ObjectUtils.isEmpty(invoiceBillVOs.get(0).getBillOriginType());
		boolean isOrderByArg = invoiceBillVOs.stream().anyMatch(billVo -> billVo.getArticulateOrder() != -1);
		
		if (!(isOrderByOriginType || isOrderByArg)) {
			return;
		}
		
		// Sort keys in turn: COORDINATEINVOICE or SUPPLIERCOORDINATE origin first, then
		// INVOICECOLLECT, then higher articulateOrder first. List.sort is stable, so ties keep
		// billno order. Example: orders 3, -1, 5 with equal origin become 5, 3, -1.
		invoiceBillVOs.sort((o1, o2) -> {
			if (isOrderByOriginType) {
				String o1billOriginType = o1.getBillOriginType();
				String o2billOriginType = o2.getBillOriginType();
				boolean o1Coordinate = InvoiceSrcTypeEnum.COORDINATEINVOICE.getValue().equals(o1billOriginType) 
						|| InvoiceSrcTypeEnum.SUPPLIERCOORDINATE.getValue().equals(o1billOriginType);
				boolean o2Coordinate = InvoiceSrcTypeEnum.COORDINATEINVOICE.getValue().equals(o2billOriginType) 
						|| InvoiceSrcTypeEnum.SUPPLIERCOORDINATE.getValue().equals(o2billOriginType);
				if (o1Coordinate != o2Coordinate) {
					return o1Coordinate ? -1 : 1;
				}
				
				boolean o1Collect = InvoiceSrcTypeEnum.INVOICECOLLECT.getValue().equals(o1billOriginType);
				boolean o2Collect = InvoiceSrcTypeEnum.INVOICECOLLECT.getValue().equals(o2billOriginType);
				if (o1Collect != o2Collect) {
					return o1Collect ? -1 : 1;
				}
			}

			if (isOrderByArg) {
				int o1ArticulateOrder = o1.getArticulateOrder();
				int o2ArticulateOrder = o2.getArticulateOrder();
				if ( o1ArticulateOrder == o2ArticulateOrder) {
					return 0;
				}
				
				return o1ArticulateOrder > o2ArticulateOrder ? -1 : 1;
			}

			return 0;
		});
	}
	
	private void finApBillVoSort(List<InvoiceArticulateBillDTO> finApArticulateBillVOs) {
		// 排序
		if (finApArticulateBillVOs.isEmpty()) {
			return;
		}
		// -1 means no order; when every DTO has -1, the query order is kept.
		boolean isOrderByArg = finApArticulateBillVOs.stream().anyMatch(billVo -> billVo.getArticulateOrder() != -1);
		if(!isOrderByArg) {
			return;
		}
		// Sorts by descending articulateOrder, so 2, -1, 7 becomes 7, 2, -1; equal values keep
		// their order.
		finApArticulateBillVOs.sort((o1, o2) -> {
			int o1ArticulateOrder = o1.getArticulateOrder();
			int o2ArticulateOrder = o2.getArticulateOrder();
			if ( o1ArticulateOrder == o2ArticulateOrder) {
				return 0;
			}
			return o1ArticulateOrder > o2ArticulateOrder ? -1 : 1;
		});
	}
	
	private void setArticulateRecordOtherFieldValue(List<DynamicObject> articulateRecords) {
		// Loads the three write-off types and the two entity objects once for the whole batch.
		Map<Object, DynamicObject> writeOffTypeMap = BusinessDataServiceHelper.loadFromCache("msmod_writeofftype", new QFilter[] { new QFilter("id", "in", Arrays.asList(1893666267970144256L, 1893667005572058112L, 1893666802358029312L)) });
		Map<Object, DynamicObject> entityObjectTypeMap = BusinessDataServiceHelper.loadFromCache("bos_entityobject", new QFilter[] { new QFilter("id", "in", Arrays.asList("ap_finapbill", "ap_invoice")) });
		// One sequence id is generated per call and shared by every record in the batch.
		String wfSeq = String.valueOf(DB.genGlobalLongId());
		for (DynamicObject articulateRecord : articulateRecords) {
			DynamicObjectCollection entry = articulateRecord.getDynamicObjectCollection("entry");
			articulateRecord.set("creator", RequestContext.get().getCurrUserId());
			articulateRecord.set("wfseq", wfSeq);
			// wfnumber is the billno of the record's first row, which comes from the main bill.
			articulateRecord.set("wfnumber", entry.get(0).getString("billno"));
			// 给基础资料赋值,防止核销记录保存时系统会根据编码去查询基础资料，这会导致每笔都访问数据库
			articulateRecord.set("writeofftypeid", writeOffTypeMap.get(articulateRecord.getLong("writeofftypeid")));
			for (DynamicObject row : entry) {
				// billtype still holds the entity number string written by
				// createNewArticulateRecordRow, and that string is the cache key.
				row.set("billtype", entityObjectTypeMap.get(row.getString("billtype")));
				row.set("assbilltype", entityObjectTypeMap.get(row.getString("assbilltype")));
			}
		}
	}
}
