/*
 * Runs a manual write-off between payable bills (the main rows) and pay or paid bills (the asst
 * rows) that the user picked. manualSettle collects bill and entry ids from the rows, reloads the
 * bills, and merges the pay and paid bills into one list sorted by bizdate. Depending on
 * ManualSettleParam, it may first settle positive against negative amounts within each side. It
 * then trims each reloaded bill to the selected entries and amounts through processMain and
 * processAsst, and hands the VOs to the ApPaySettleService held in service.
 */
package kd.fi.ap.mservice;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.service.IManualSettleService;
import kd.fi.arapcommon.service.helper.FinApBillHandleHelper;
import kd.fi.arapcommon.service.helper.PayBillHandleHelper;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.ManualSettleParam;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public class ApPayManualSettleService implements IManualSettleService {

	public static final String ASST_PAYBILL = "cas_paybill";
	public static final String ASST_PAIDBILL = "ap_paidbill";

	/**
	 * Performs the final main-against-asst settlement in manualSettle; the second constructor lets
	 * a caller supply its own instance, such as a subclass of ApPaySettleService.
	 */
	protected ApPaySettleService service;

	public ApPayManualSettleService() {
		this.service = new ApPaySettleService();
	}

	/**
	 * 可以自己指定结算服务
	 * 
	 * @param service
	 */
	public ApPayManualSettleService(ApPaySettleService service) {
		this.service = service;
	}

	/**
	 * Main rows carry id, entryid, curSettleAmt and exchangerate; asst rows carry asst_billtype,
	 * asst_id, asst_entryid, asst_cursettleamt and asst_exchangerate. Ids go into sets, so
	 * duplicate rows lead to one reload of a bill, while the amount steps still visit every row.
	 */
	public void manualSettle(DynamicObject[] mainRows, DynamicObject[] asstRows, ManualSettleParam manualParam)
			throws KDBizException {
		/********************************* 传入的分录信息 ************************************/
		// 用于重新加载单据的查询filter
		Set<Long> mainBillIdSet = new HashSet<Long>(mainRows.length);// 应付单id
		Set<Long> mainEntryIdSet = new HashSet<Long>(mainRows.length);// 应付单分录id
		for (DynamicObject main : mainRows) {
			mainBillIdSet.add(main.getLong("id"));// 应付单ID
			mainEntryIdSet.add(main.getLong("entryid"));// 应付单分录ID
		}

		Set<Long> payBillIdSet = new HashSet<>();// 付款单ID
		Set<Long> payEntryIdSet = new HashSet<>();// 付款单分录ID
		Set<Long> paidBillIdSet = new HashSet<>();// 已付单ID
		Set<Long> paidEntryIdSet = new HashSet<>();// 已付单分录ID
		for (DynamicObject asst : asstRows) {
			String entityName = asst.getString("asst_billtype");
			// Any asst row whose type is not cas_paybill is treated as a paid bill, including rows
			// with an empty or unexpected type.
			if (ASST_PAYBILL.equals(entityName)) {
				// 付款单
				payBillIdSet.add(asst.getLong("asst_id"));// 付款单ID
				payEntryIdSet.add(asst.getLong("asst_entryid"));// 付款单分录ID
			} else {
				// 已付单
				paidBillIdSet.add(asst.getLong("asst_id"));// 已付单ID
				paidEntryIdSet.add(asst.getLong("asst_entryid"));// 已付单分录ID
			}
		}
		// The cast needs getOrgPk to hold a Long; any other type throws ClassCastException here.
		Long orgPk = (Long) manualParam.getOrgPk();
		// The org-level flag ap_016 is passed on to every reload of the payable bills.
		boolean submitSettle = SystemParameterHelper.getAPBooleanParam(orgPk, "ap_016");

		/********************************* 重新加载单据信息 ************************************/
		SettleSchemeVO scheme = new SettleSchemeVO();
		scheme.setSettle(true);
		scheme.setManual(true);
		scheme.setDiffCurrencySettle(manualParam.isDiffCurrencySettle());
		scheme.setSettleEntryParam(manualParam.getSettleEntryParam());
		scheme.setSettleDate(manualParam.getSettleDate());

		// 重新加载应付单的行数据
		DynamicObject[] mainArr = reloadMainArr(mainBillIdSet, submitSettle);
		// 重新加载付款单的行数据
		DynamicObject[] payArr = reloadPayArr(payBillIdSet);
		// 重新加载已付单的行数据
		DynamicObject[] paidArr = reloadPaidArr(paidBillIdSet);
		// Pay and paid bills are settled as one asst list, ordered by bizdate so that earlier
		// documents come first.
		DynamicObject[] payMergeArr = (DynamicObject[]) ArrayUtils.addAll(payArr, paidArr);
		// 将付款单和已付单合并在一起,按日期排序
		Arrays.sort(payMergeArr, new Comparator<DynamicObject>() {

			@Override
			public int compare(DynamicObject o1, DynamicObject o2) {
				// The comparator calls compareTo on o1's bizdate, so every reloaded pay and paid
				// bill needs that date set.
				return o1.getDate("bizdate").compareTo(o2.getDate("bizdate"));
			}
		});

		// 转成结算对象
		List<BillSettleVO> mainListVO = FinApBillHandleHelper.getMainListVO(mainArr, scheme);
		List<BillSettleVO> asstListVO = PayBillHandleHelper.getAsstListVO(payMergeArr);

		// 单笔结算不需继续往下走
		if (manualParam.isSingleSettle()) {
			// Single settlement ends after self-settlement, so processMain, processAsst and the
			// main-against-asst settlement below do not run.
			scheme.setSettleSelf(true);
			settleSelfFirst(mainListVO, asstListVO, scheme);
			return;
		}

		// 先同币种
		if ((manualParam.isSettleSelfFirst() || manualParam.isTotal()) && !manualParam.isDiffCurrencySettle()) {
			// Same-currency self-settlement runs first when it is asked for or in total mode, but
			// not when settling across currencies.
			scheme.setSettleSelf(true);
			settleSelfFirst(mainListVO, asstListVO, scheme);

			// 重新构造结算实体
			mainArr = reloadMainArr(mainBillIdSet, submitSettle);
			// The bills are loaded again after self-settlement, so the steps below work on their
			// state as it stands then and not on the objects already turned into VOs.
			payArr = reloadPayArr(payBillIdSet);
			paidArr = reloadPaidArr(paidBillIdSet);
			payMergeArr = (DynamicObject[]) ArrayUtils.addAll(payArr, paidArr);
		}

		/********************************* 按实体和分录id过滤传入的数据 ************************************/
		// 应付单
		processMain(mainArr, mainRows, mainEntryIdSet, manualParam);

		// 付款单,已付单
		processAsst(payArr, asstRows, payEntryIdSet, manualParam);
		// Both calls get the full asstRows; matching on asst id and entry id picks out the rows
		// that belong to each array.
		processAsst(paidArr, asstRows, paidEntryIdSet, manualParam);

		/********************************* 进行同币种进行单据和分录的结算 ************************************/
		Arrays.sort(payMergeArr, new Comparator<DynamicObject>() {

			@Override
			public int compare(DynamicObject o1, DynamicObject o2) {
				return o1.getDate("bizdate").compareTo(o2.getDate("bizdate"));
			}
		});

		// Rebuilt after trimming so that the VOs carry the selected entries, amounts and exchange
		// rates.
		mainListVO = FinApBillHandleHelper.getMainListVO(mainArr, scheme);
		asstListVO = PayBillHandleHelper.getAsstListVO(payMergeArr);

		// If self-settlement ran, settleSelfFirst has already set settleSelf back to false on the
		// shared scheme before this call.
		service.settleByVO(mainListVO, asstListVO, scheme, SettleTypeEnum.MANUAL.getValue());
	}

	/**
	 * Settles the positive VOs against the negative ones, first within the payable list and then
	 * within the asst list, and only when both sides are non-empty; for example, a list of only
	 * positive bills is skipped. getPositiveList and getNegativeList decide the split. The scheme
	 * is left with settleSelf false, so the caller's later settleByVO runs as a main-against-asst
	 * settlement.
	 */
	private void settleSelfFirst(List<BillSettleVO> mainListVO, List<BillSettleVO> asstListVO,
			SettleSchemeVO scheme) {
		// 应付单的自结算
		List<BillSettleVO> mainPositiveList = getPositiveList(mainListVO);
		List<BillSettleVO> mainNegativeList = getNegativeList(mainListVO);
		if (mainPositiveList.size() > 0 && mainNegativeList.size() > 0) {
			ApSelfSettleService apSelfService = new ApSelfSettleService();
			apSelfService.settleByVO(mainPositiveList, mainNegativeList, scheme, SettleTypeEnum.MANUAL.getValue());
		}

		// 付款单,已付单的自结
		List<BillSettleVO> asstPositiveList = getPositiveList(asstListVO);
		List<BillSettleVO> asstNegativeList = getNegativeList(asstListVO);
		if (asstPositiveList.size() > 0 && asstNegativeList.size() > 0) {
			PaySelfSettleService paySelfService = new PaySelfSettleService();
			paySelfService.settleByVO(asstPositiveList, asstNegativeList, scheme, SettleTypeEnum.MANUAL.getValue());
		}

		scheme.setSettleSelf(false);
	}

	/**
	 * Loads the payable bills with the given ids without the submit flag; manualSettle uses the
	 * two-argument overload below.
	 */
	protected DynamicObject[] reloadMainArr(Set<Long> billIdSet) {
		QFilter filter = new QFilter("id", "in", billIdSet);
		return FinApBillHandleHelper.load(new QFilter[] { filter });
	}

	/**
	 * Uses the same bill-id filter and passes submitSettle through to FinApBillHandleHelper.load.
	 */
	private DynamicObject[] reloadMainArr(Set<Long> billIdSet, boolean submitSettle) {
		QFilter filter = new QFilter("id", "in", billIdSet);
		return FinApBillHandleHelper.load(new QFilter[] { filter }, submitSettle);
	}

	/**
	 * Works on the reloaded bills in place. It sets each bill's exchange rate from the matching
	 * row and writes the amount to settle into the entry field from getApEntryAmtKey. The entry
	 * collection and the field keys depend on settleEntryParam.
	 */
	protected void processMain(DynamicObject[] mainArr, DynamicObject[] mainRows, Set<Long> mainEntryIdSet,
			ManualSettleParam param) {
		int settleEntryParam = param.getSettleEntryParam();

		// Total mode spreads each row's curSettleAmt over all entries of the matching bill in
		// order, capping each entry at its unlocked amount. For example, 150 over entries unlocked
		// at 100 and 80 gives the first 100 and leaves 50, then gives the second 50 and leaves 0;
		// any later entries get 0. No entries are removed, and a bill named by several rows is
		// rewritten by each row, so the last row wins.
		if (param.isTotal()) {
			// 总额结算
			for (DynamicObject main : mainRows) {
				BigDecimal curSettleAmt = main.getBigDecimal("curSettleAmt");
				long id = main.getLong("id");
				for (DynamicObject mainObj : mainArr) {
					if (id == mainObj.getLong("id")) {
						// 设置汇率
						mainObj.set("exchangerate", main.getBigDecimal("exchangerate"));
						// 遍历分录
						DynamicObjectCollection entrys = mainObj.getDynamicObjectCollection(getApEntryKey(settleEntryParam));
						for (DynamicObject entry : entrys) {
							BigDecimal entryUnLockAmt = entry.getBigDecimal(getApEntryUnLockKey(settleEntryParam));
							// Magnitudes are compared but the signed amount is subtracted, so -150
							// against an entry of -100 sets -100 and leaves -50.
							if (curSettleAmt.abs().compareTo(entryUnLockAmt.abs()) >= 0) {
								// 如果本金额>=分录本金额，那么分录本次结算金额=分录本金额,剩余金额=结算金额-分录本金额
								entry.set(getApEntryAmtKey(settleEntryParam), entryUnLockAmt);// 本次结算
								curSettleAmt = curSettleAmt.subtract(entryUnLockAmt);// 剩余金额
							} else {
								entry.set(getApEntryAmtKey(settleEntryParam), curSettleAmt);// 本次结算
								// 剩余金额,直接置为0
								curSettleAmt = BigDecimal.ZERO;
							}
						}
					}
				}
			}
		} else {
			// 单笔结算||部分结算
			for (DynamicObject mainObj : mainArr) {
				// Partial or single mode keeps only entries whose id is in mainEntryIdSet and caps
				// each one. The loop runs backwards so that remove(i) does not shift entries still
				// to be visited.
				long id = mainObj.getLong("id");
				DynamicObjectCollection entrys = mainObj.getDynamicObjectCollection(getApEntryKey(settleEntryParam));
				// 只需要单笔结算\部分结算
				for (int i = entrys.size() - 1; i >= 0; i--) {
					DynamicObject entry = entrys.get(i);
					long entryId = entry.getLong("id");
					BigDecimal unSettleAmt = entry.getBigDecimal(getApEntryAmtKey(settleEntryParam));
					// The id set spans all bills, so the inner loop also checks the bill id. A
					// kept entry with no row for this bill keeps its loaded amount, and the bill
					// keeps its loaded exchange rate.
					if (mainEntryIdSet.contains(entryId)) {
						for (DynamicObject main : mainRows) {
							if (id == main.getLong("id") && entryId == main.getLong("entryid")) {
								// 设置汇率
								mainObj.set("exchangerate", main.getBigDecimal("exchangerate"));
								// 本次结算金额
								BigDecimal curSettleAmt = main.getBigDecimal("curSettleAmt");
								int comparevalue = unSettleAmt.abs().compareTo(curSettleAmt.abs());
								// Takes whichever value has the smaller magnitude: an unsettled 80
								// with a request of 100 gives 80, and a request of 50 gives 50. On
								// a tie the request is kept.
								curSettleAmt = comparevalue >= 0 ? curSettleAmt : unSettleAmt;
								entry.set(getApEntryAmtKey(settleEntryParam), curSettleAmt);
							}
						}
					} else {
						entrys.remove(i);
					}
				}
			}
		}
	}

	/**
	 * Follows the same pattern as processMain for a pay or paid array, but the entry collection is
	 * always "entry" and the amount to settle is written into e_unsettledamt.
	 */
	protected void processAsst(DynamicObject[] asstArr, DynamicObject[] asstRows, Set<Long> asstEntryIdSet,
			ManualSettleParam param) {
		if (param.isTotal()) {
			// 总额结算
			for (DynamicObject asst : asstRows) {
				BigDecimal curSettleAmt = asst.getBigDecimal("asst_cursettleamt");
				long id = asst.getLong("asst_id");
				for (DynamicObject asstObj : asstArr) {
					if (id == asstObj.getLong("id")) {
						// 设置汇率
						asstObj.set("exchangerate", asst.getBigDecimal("asst_exchangerate"));
						// 遍历分录
						DynamicObjectCollection entrys = asstObj.getDynamicObjectCollection("entry");
						for (DynamicObject entry : entrys) {
							BigDecimal entryUnSettleAmt = entry.getBigDecimal("e_unsettledamt");
							// 付款单判断是否支持部分结算
							if (ASST_PAYBILL.equals(asstObj.getDataEntityType().getName())
									&& (!param.getOrgPk().equals(entry.get("settleorg.id")) ||
											ObjectUtils.isEmpty(entry.getDynamicObject("e_paymenttype"))
											|| !entry.getDynamicObject("e_paymenttype").getBoolean("ispartpayment"))) {
								entry.set("e_unsettledamt", BigDecimal.ZERO);
							} else {
								// An entry that is fully covered keeps its whole e_unsettledamt;
								// only a partly covered entry is cut. For example, 150 over 100
								// and 80 leaves the first at 100 and sets the second to 50, and
								// any later non-zero entries to 0.
								if (curSettleAmt.abs().compareTo(entryUnSettleAmt.abs()) >= 0) {
									// 如果本金额>=分录本金额，那么剩余金额=结算金额-分录本金额
									// 不需要重置本次结算金额了
									curSettleAmt = curSettleAmt.subtract(entryUnSettleAmt);// 剩余金额
								} else {
									entry.set("e_unsettledamt", curSettleAmt);// 本次结算
									// 剩余金额,直接置为0
									curSettleAmt = BigDecimal.ZERO;
								}
							}
						}
					}
				}
			}
		} else {
			// 单笔结算||部分结算
			for (DynamicObject asstObj : asstArr) {
				// Runs backwards so removal is safe. Entries not listed in asstEntryIdSet are
				// dropped, and listed ones are capped to the smaller magnitude, as in processMain.
				long id = asstObj.getLong("id");
				DynamicObjectCollection entrys = asstObj.getDynamicObjectCollection("entry");
				// 只需要单笔结算\部分结算
				for (int i = entrys.size() - 1; i >= 0; i--) {
					DynamicObject entry = entrys.get(i);
					long entryId = entry.getLong("id");
					BigDecimal unSettleAmt = entry.getBigDecimal("e_unsettledamt");
					if (asstEntryIdSet.contains(entryId)) {
						for (DynamicObject asst : asstRows) {
							if (id == asst.getLong("asst_id") && entryId == asst.getLong("asst_entryid")) {
								// 设置汇率
								asstObj.set("exchangerate", asst.getBigDecimal("asst_exchangerate"));
								// 本次结算金额
								BigDecimal curSettleAmt = asst.getBigDecimal("asst_cursettleamt");
								int comparevalue = unSettleAmt.abs().compareTo(curSettleAmt.abs());
								curSettleAmt = comparevalue >= 0 ? curSettleAmt : unSettleAmt;
								entry.set("e_unsettledamt", curSettleAmt);
							}
						}
					} else {
						entrys.remove(i);
					}
				}
			}
		}
	}

}
