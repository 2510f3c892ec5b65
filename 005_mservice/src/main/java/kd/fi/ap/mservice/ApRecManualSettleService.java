/*
 * Runs a manual write-off between payable bills and receipt or received bills. manualSettle
 * gathers ids from the rows, reloads the bills, trims entries and amounts in processMain and
 * processAsst, merges the two asst arrays sorted by bizdate, and passes the VOs to
 * ApRecSettleService. Unlike the pay variant, it has no self-settlement pass and no submit flag.
 * In total mode it also removes some entries before spreading the amounts.
 */
package kd.fi.ap.mservice;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.service.IManualSettleService;
import kd.fi.arapcommon.service.helper.FinApBillHandleHelper;
import kd.fi.arapcommon.service.helper.RecBillHandlerHelper;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.ManualSettleParam;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public class ApRecManualSettleService implements IManualSettleService {
    /**
     * Asst rows of this type go into the receipt sets; rows of every other type are treated as
     * received bills.
     */
    public static final String ASST_RECBILL = "cas_recbill";

    /**
     * Performs the final settlement in manualSettle and can be replaced through the second
     * constructor.
     */
    private ApRecSettleService service;

    public ApRecManualSettleService() {
        this.service = new ApRecSettleService();
    }

    /**
     * 可以自己指定结算服务
     *
     * @param service
     */
    public ApRecManualSettleService(ApRecSettleService service) {
        this.service = service;
    }


    /**
     * Rows carry the same fields as in the pay variant. Here the bills are trimmed before they are
     * merged, and the scheme is built only after processMain and processAsst have run.
     */
    public void manualSettle(DynamicObject[] mainRows, DynamicObject[] asstRows, ManualSettleParam manualParam) throws KDBizException {
        /********************************* 传入的分录信息 ************************************/
        //用于重新加载单据的查询filter
        Set<Long> mainBillIdSet = new HashSet<Long>(mainRows.length);//应收单id
        Set<Long> mainEntryIdSet = new HashSet<Long>(mainRows.length);//应收单分录id
        for (DynamicObject main : mainRows) {
            mainBillIdSet.add(main.getLong("id"));//应收单ID
            mainEntryIdSet.add(main.getLong("entryid"));//应收单分录ID
        }


        // All four asst sets are sized to asstRows.length, even though each row lands in only one
        // pair.
        Set<Long> recBillIdSet = new HashSet<Long>(asstRows.length);//收款单ID
        Set<Long> recEntryIdSet = new HashSet<Long>(asstRows.length);//收款单分录ID
        Set<Long> recedBillIdSet = new HashSet<Long>(asstRows.length);//已收单ID
        Set<Long> recedEntryIdSet = new HashSet<Long>(asstRows.length);//已收单分录ID

        for (DynamicObject asst : asstRows) {
            String entityName = asst.getString("asst_billtype");
            if (ASST_RECBILL.equals(entityName)) {
                //收款单
                recBillIdSet.add(asst.getLong("asst_id"));//收款单ID
                recEntryIdSet.add(asst.getLong("asst_entryid"));//收款单分录ID
            } else {
                //已收单
                recedBillIdSet.add(asst.getLong("asst_id"));//已收单ID
                recedEntryIdSet.add(asst.getLong("asst_entryid"));//已收单分录ID
            }
        }

        /********************************* 重新加载单据信息 ************************************/
        // 重新加载应收单的行数据
        DynamicObject[] mainArr = reloadMainArr(mainBillIdSet);
        // 重新加载收款单的行数据
        DynamicObject[] recArr = reloadRecArr(recBillIdSet);
        // 重新加载已收单的行数据
        DynamicObject[] recedArr = reloadRecedArr(recedBillIdSet);

        /********************************* 按实体和分录id过滤传入的数据 ************************************/
        // 应收单
        processMain(mainArr, mainRows, mainEntryIdSet, manualParam);

        // 收款单,已收单
        processAsst(recArr, asstRows, recEntryIdSet, manualParam);
        // Each call sees all of asstRows; rows are matched to the array by asst id and entry id.
        processAsst(recedArr, asstRows, recedEntryIdSet, manualParam);

        /********************************* 进行同币种进行单据和分录的结算 ************************************/
        SettleSchemeVO scheme = new SettleSchemeVO();
        scheme.setSettle(true);
        scheme.setManual(true);
        scheme.setDiffCurrencySettle(manualParam.isDiffCurrencySettle());
        scheme.setSettleEntryParam(manualParam.getSettleEntryParam());
        scheme.setSettleDate(manualParam.getSettleDate());

        // The arrays are merged after processAsst, so the merged array holds the trimmed receipt
        // and received bills.
        DynamicObject[] recMergeArr = (DynamicObject[]) ArrayUtils.addAll(recArr, recedArr);
        // 将收款单和已收单合并在一起,按日期排序
        Arrays.sort(recMergeArr, new Comparator<DynamicObject>() {
            @Override
            public int compare(DynamicObject o1, DynamicObject o2) {
                // compareTo is called on o1's bizdate, so every reloaded receipt and received bill
                // needs that date set.
                return o1.getDate("bizdate").compareTo(o2.getDate("bizdate"));
            }
        });

        // 转成结算对象
        List<BillSettleVO> mainListVO = FinApBillHandleHelper.getMainListVO(mainArr,scheme);
        List<BillSettleVO> asstListVO = RecBillHandlerHelper.getAsstListVO(recMergeArr);

        // settleSelf is never set on this scheme, and no self-settlement runs before this call.
        service.settleByVO(mainListVO,asstListVO,scheme, SettleTypeEnum.MANUAL.getValue());

    }
    /**
     * Same contract as processMain in the pay variant, except that total mode first drops some
     * entries before it spreads curSettleAmt.
     */
    private void processMain(DynamicObject[] mainArr, DynamicObject[] mainRows, Set<Long> mainEntryIdSet, ManualSettleParam param){
        int settleEntryParam = param.getSettleEntryParam();

        if (param.isTotal()) {
            //总额结算
            for (DynamicObject main : mainRows) {
                BigDecimal curSettleAmt = main.getBigDecimal("curSettleAmt");
                long id = main.getLong("id");
                for (DynamicObject mainObj : mainArr) {
                    if (id == mainObj.getLong("id")) {
                        // 设置汇率
                        mainObj.set("exchangerate", main.getBigDecimal("exchangerate"));
                        // 遍历分录
                        DynamicObjectCollection entrys = mainObj.getDynamicObjectCollection(getApEntryKey(settleEntryParam));
                        Iterator<DynamicObject> iterator = entrys.iterator();
                        while(iterator.hasNext()){
                            DynamicObject entry = iterator.next();
                            BigDecimal entryUnLockAmt = entry.getBigDecimal(getApEntryUnLockKey(settleEntryParam));
                            //业务锁判断
                            if (entryUnLockAmt.compareTo(BigDecimal.ZERO) > 0){
                                // Iterator.remove is used here because removing from the
                                // collection inside a for-each loop would break the iteration.
                                iterator.remove();
                                continue;
                            }
                            // Magnitudes are compared and the signed amount is subtracted. For
                            // example, -150 over entries of -100 and -80 sets -100 and leaves -50,
                            // then sets -50 and leaves 0.
                            if (curSettleAmt.abs().compareTo(entryUnLockAmt.abs()) >= 0) {
                                // 如果本金额>=分录本金额，那么分录本次结算金额=分录本金额,剩余金额=剩余金额-分录本金额
                                entry.set(getApEntryAmtKey(settleEntryParam), entryUnLockAmt);//本次结算
                                curSettleAmt = curSettleAmt.subtract(entryUnLockAmt);//剩余金额
                            } else {
                                entry.set(getApEntryAmtKey(settleEntryParam), curSettleAmt);//本次结算
                                //剩余金额,直接置为0
                                curSettleAmt = BigDecimal.ZERO;
                            }
                        }
                    }
                }
            }
        } else {
            //单笔结算||部分结算
            for (DynamicObject mainObj : mainArr) {
                // Entries not listed in mainEntryIdSet are removed; a kept entry is changed only
                // when a row matches both its bill id and its entry id.
                long id = mainObj.getLong("id");
                DynamicObjectCollection entrys = mainObj.getDynamicObjectCollection(getApEntryKey(settleEntryParam));
                //倒序遍历，因中间可能删除分录
                for (int i = entrys.size() - 1; i >= 0; i--) {
                    DynamicObject entry = entrys.get(i);
                    long entryId = entry.getLong("id");
                    BigDecimal unSettleAmt = entry.getBigDecimal(getApEntryAmtKey(settleEntryParam));
                    if (mainEntryIdSet.contains(entryId)) {
                        for (DynamicObject main : mainRows) {
                            if (id == main.getLong("id") && entryId == main.getLong("entryid")) {
                                // 设置汇率
                                mainObj.set("exchangerate", main.getBigDecimal("exchangerate"));
                                // 本次结算金额
                                BigDecimal curSettleAmt = main.getBigDecimal("curSettleAmt");
                                int comparevalue = unSettleAmt.abs().compareTo(curSettleAmt.abs());
                                // Takes whichever value has the smaller magnitude: an amount of 80
                                // with a request of 100 gives 80. On a tie the request is kept.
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
     * Trims receipt or received bills in place, writing the amount to settle into e_unsettledamt
     * of each entry in the "entry" collection and copying the row's exchange rate onto the bill.
     */
    private void processAsst(DynamicObject[] asstArr, DynamicObject[] asstRows, Set<Long> asstEntryIdSet, ManualSettleParam param){
        if (param.isTotal()) {
            //总额结算
            for (DynamicObject asst : asstRows) {
                BigDecimal curSettleAmt = asst.getBigDecimal("asst_cursettleamt");
                long id = asst.getLong("asst_id");
                for (DynamicObject asstObj : asstArr) {
                    if (id == asstObj.getLong("id")) {
                        // 设置汇率
                        asstObj.set("exchangerate", asst.getBigDecimal("asst_exchangerate"));
                        //遍历分录
                        DynamicObjectCollection entrys = asstObj.getDynamicObjectCollection("entry");
                        Iterator<DynamicObject> iterator = entrys.iterator();
                        while (iterator.hasNext()){
                            DynamicObject entry = iterator.next();
                            BigDecimal entryUnSettleAmt = entry.getBigDecimal("e_unsettledamt");
                            //业务锁判断，过滤掉未解锁的分录
                            if (entryUnSettleAmt.compareTo(BigDecimal.ZERO) < 0){
                                iterator.remove();
                                continue;
                            }
                            // 收款单判断是否支持部分结算
                            if (ASST_RECBILL.equals(asstObj.getDataEntityType().getName()) && (
                                    !param.getOrgPk().equals(entry.get("e_settleorg.id"))
                                    || ObjectUtils.isEmpty(entry.getDynamicObject("e_receivingtype"))||
                                    !entry.getDynamicObject("e_receivingtype").getBoolean("ispartreceivable"))) {
                                entry.set("e_unsettledamt", BigDecimal.ZERO);
                            } else {
                                // A fully covered entry keeps its whole amount. For example, 150
                                // over 100 and 80 keeps 100 and sets the second entry to 50.
                                if (curSettleAmt.abs().compareTo(entryUnSettleAmt.abs()) >= 0) {
                                    // 如果本金额>=分录本金额，那么剩余金额=结算金额-分录本金额
                                    //不需要重置本次结算金额了
                                    curSettleAmt = curSettleAmt.subtract(entryUnSettleAmt);//剩余金额
                                } else {
                                    entry.set("e_unsettledamt", curSettleAmt);//本次结算
                                    //剩余金额,直接置为0
                                    curSettleAmt = BigDecimal.ZERO;
                                }
                            }
                        }
                    }
                }
            }
        } else {
            //单笔结算||部分结算
            for (DynamicObject asstObj : asstArr) {
                // Runs backwards so that remove(i) does not shift entries still to be visited;
                // entries not in asstEntryIdSet are dropped.
                long id = asstObj.getLong("id");
                DynamicObjectCollection entrys = asstObj.getDynamicObjectCollection("entry");
                //倒序遍历，因中间可能删除分录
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

    /**
     * Loads the payable bills by id only, with no submit flag; manualSettle uses this for the main
     * side.
     */
    protected DynamicObject[] reloadMainArr(Set<Long> mainBillIdSet) {
        QFilter[] filter = new QFilter[] {new QFilter("id", "in", mainBillIdSet)};
        return FinApBillHandleHelper.load(filter);
    }

}
