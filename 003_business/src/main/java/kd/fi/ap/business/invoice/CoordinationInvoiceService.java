package kd.fi.ap.business.invoice;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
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
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.MessageChannels;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.fi.ap.business.invoice.articulate.IInvoiceArticulateService;
import kd.fi.ap.business.invoice.assign.IAssignInvoiceService;
import kd.fi.ap.business.invoice.delinv.IInvoiceEntryDeleteService;
import kd.fi.ap.business.pojo.AssignInvoiceParam;
import kd.fi.ap.business.pojo.InvEntryDeleteParam;
import kd.fi.ap.business.pojo.InvoiceArticulateBillParam;
import kd.fi.ap.business.pojo.InvoiceArticulateContext;
import kd.fi.ap.business.pojo.InvoiceResolveParam;
import kd.fi.ap.enums.InvoiceSrcTypeEnum;
import kd.fi.ap.piaozone.InvoiceCollectHelper;
import kd.fi.ap.piaozone.InvoiceHelper;
import kd.fi.arapcommon.business.piaozone.info.InvoiceCloudCfg;
import kd.fi.arapcommon.business.piaozone.info.InvoiceVO;
import kd.fi.arapcommon.business.piaozone.kingdee.APIHelper;
import kd.fi.arapcommon.business.piaozone.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.arapcommon.enums.ApInvoiceServiceEnum;
import kd.fi.arapcommon.enums.BillSrcTypeEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.BOTPNewHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.service.concurrency.ConcurrencyCtrlUtil;
import kd.fi.arapcommon.util.ErStdConfig;

/**
 * 内部往来业务发票协同服务：自动收票、关联财务应付单以及发票红冲/作废处理。
 */
public class CoordinationInvoiceService {
    private static final Log logger = LogFactory.getLog(CoordinationInvoiceService.class);

    // 正常
    private static final String RIGHT_STATUS = "0";
    // 作废
    private static final String CANCEL_STATUS = "6";
    // 红冲
    private static final String REDROCK_STATUS = "3";

    /**
     * 发票协同
     *
     * @param coordinateParam：orgid 组织
     *            biztype 发票业务类型
     *            invoicecode 发票代码
     *            invoiceno 发票号码
     *            invoicedate 发票日期
     *            invoicestatus 协同指令
     */
    public void coordinationInvoice(Map<String, Object> coordinateParam) {
        // A null or empty map returns before any transaction is opened, so no lock, query or save
        // happens.
        if (ObjectUtils.isEmpty(coordinateParam)) {
            return;
        }
        logger.info("CoordinationInvoiceService coordinationInvoice begin, coordinateParam is :" + coordinateParam);
        // Opens the transaction scope named ap_invoice_coordination. The try-with-resources closes
        // it when the block ends, whether the block returns normally or throws.
        try (TXHandle tx = TX.required("ap_invoice_coordination")) {
            try {
                Object invoiceStatus = coordinateParam.get("invoicestatus");
                logger.info("CoordinationInvoiceService coordinationInvoice invoiceStatus is : " + invoiceStatus);
                // The instruction is compared with String.equals, so only the exact strings "0",
                // "6" and "3" do anything. An Integer 0, for example, matches no branch, and the
                // call finishes without error or effect.
                if (RIGHT_STATUS.equals(invoiceStatus)) {
                    // 发票正常
                    issueInvoice(coordinateParam);
                } else if (CANCEL_STATUS.equals(invoiceStatus) || REDROCK_STATUS.equals(invoiceStatus)) {
                    // 发票作废或者红冲
                    writeOffInv(coordinateParam);
                }
            } catch (Exception e) {
                // Marks the transaction for rollback before rethrowing. Saves and operations done
                // in issueInvoice or writeOffInv are then not committed, and the caller still
                // receives the original exception.
                tx.markRollback();
                throw e;
            }
        }

        logger.info("CoordinationInvoiceService coordinationInvoice end. ");
    }

    /**
     * 协同后进行精细化核销
     *
     * @param apBillIds 财务应付单ID
     * @param finAp4InvoiceAmtMap 财务应付单ID=>可用金额
     */
    public void articulate(List<Long> apBillIds, Map<Long, BigDecimal> finAp4InvoiceAmtMap) {

        logger.info("CoordinationInvoiceService articulate begin. ");
        // A null or empty id list ends here, so neither pass runs a query.
        if (ObjectUtils.isEmpty(apBillIds)) {
            return;
        }

        // The adjustment pass runs before the blue/red pass. The blue/red pass changes
        // finAp4InvoiceAmtMap in place through processCanUseAmt, and coordination later hands that
        // same map to writeBackFinApAndInvoice, so the offsets made here decide the amounts
        // written onto the payables.
        logger.info("CoordinationInvoiceService articulate apBillIds is" + apBillIds);

        // 调整单与调整原单之间进行核销
        adjustDiffBillArticulate(apBillIds);

        // 红冲单和蓝字单之间进行核销
        adjustBillArticulate(apBillIds, finAp4InvoiceAmtMap);

        logger.info("CoordinationInvoiceService articulate end. ");
    }

    /**
     * 内部往来业务蓝字单与红冲单之间精细化核销。
     *
     * @param apBillIds 财务应付单ID
     * @param finAp4InvoiceAmtMap 财务应付单ID=>可用金额
     */
    private void adjustBillArticulate(List<Long> apBillIds, Map<Long, BigDecimal> finAp4InvoiceAmtMap) {
        // Pairs are searched from both directions because the incoming ids may hold only the red
        // payable or only the blue payable of a pair. Each direction starts from the ids it
        // recognises in the batch.
        logger.info("CoordinationInvoiceService adjustBillArticulate begin. ");
        /** 蓝票和红冲单之间的核销关系 */
        Map<Long, Long> blueAp4RedApIdMap = new HashMap<>(16);
        // 从红字方向查找红冲单和蓝票之间的核销关系
        Map<Long, Long> blueAp4RedApIdMapByRed = getBlueAp4RedApIdMapByRed(apBillIds);
        logger.info("CoordinationInvoiceService adjustBillArticulate blueAp4RedApIdMapByRed is ： " + blueAp4RedApIdMapByRed);
        // 从蓝字方向查找红冲单和蓝票之间的核销关系
        Map<Long, Long> blueAp4RedApIdMapByBlue = getBlueAp4RedApIdMapByBlue(apBillIds);
        logger.info("CoordinationInvoiceService adjustBillArticulate blueAp4RedApIdMapByBlue is ： " + blueAp4RedApIdMapByBlue);

        // When neither direction finds a pair, no status query runs and nothing is articulated.
        if (blueAp4RedApIdMapByRed.isEmpty() && blueAp4RedApIdMapByBlue.isEmpty()) {
            return ;
        }
        // The blue-direction map is added last, so when both directions report the same blue id,
        // its red id from the blue direction wins. Keying by blue id keeps at most one red bill
        // per blue bill.
        blueAp4RedApIdMap.putAll(blueAp4RedApIdMapByRed);
        blueAp4RedApIdMap.putAll(blueAp4RedApIdMapByBlue);
        // 根据传入的可用金额调整蓝字和红字的可用金额
        processCanUseAmt(finAp4InvoiceAmtMap, blueAp4RedApIdMap);

        // 查询蓝字和红字财务应付单的单据状态
        List<Long> allFinApIds = new ArrayList<>(32);
        // Statuses are needed for both sides of every pair, including partners outside apBillIds.
        // Duplicate ids in the IN list do no harm.
        allFinApIds.addAll(blueAp4RedApIdMap.keySet());
        allFinApIds.addAll(blueAp4RedApIdMap.values());
        DataSet finApDataSet = QueryServiceHelper.queryDataSet("query_finap_status", "ap_finapbill", "id,billstatus", new QFilter[] {new QFilter("id", "in", allFinApIds ) }, "");
        Map<Long, String> finApStatusMap = new HashMap<>(32);
        for (Row row : finApDataSet) {
            finApStatusMap.put(row.getLong("id"), row.getString("billstatus"));
        }
        // The DataSet is closed once its rows have been copied into finApStatusMap.
        finApDataSet.close();

        logger.info("CoordinationInvoiceService adjustBillArticulate finApStatusMap is ： " + finApStatusMap);
        Map<Long, Long> needArticulteBlueAp4RedApIdMap = new HashMap<>(16);
        // Selects pairs by where each side sits and by bill status. In the code's own comments "A"
        // is saved, "B" is submitted and "C" is audited.
        for (Entry<Long, Long> entrySet : blueAp4RedApIdMap.entrySet()) {
            Long blueId = entrySet.getKey();
            Long redId = entrySet.getValue();
            String blueBillStatus = finApStatusMap.get(blueId);
            String redBillStatus = finApStatusMap.get(redId);
            // A bill that the status query did not return has no status, so its pair is skipped
            // instead of being sent to articulation.
            if (ObjectUtils.isEmpty(blueBillStatus) || ObjectUtils.isEmpty(redBillStatus)) {
                continue;
            }
            // When both bills are in this batch, both must be submitted ("B"). For example, blue B
            // with red C is skipped.
            if (apBillIds.contains(blueId) && apBillIds.contains(redId)) {
                if ("B".equals(blueBillStatus) && "B".equals(redBillStatus)) {
                    needArticulteBlueAp4RedApIdMap.put(blueId, redId);
                }
            } else if (apBillIds.contains(blueId) && !apBillIds.contains(redId)) {
                if ("B".equals(blueBillStatus) && !"A".equals(redBillStatus)) {
                    needArticulteBlueAp4RedApIdMap.put(blueId, redId);
                }
            } else if (!"A".equals(blueBillStatus) && "B".equals(redBillStatus)) {
                needArticulteBlueAp4RedApIdMap.put(blueId, redId);
            }
        }
        logger.info("CoordinationInvoiceService adjustBillArticulate needArticulteBlueAp4RedApIdMap is ： " + needArticulteBlueAp4RedApIdMap);
        if (needArticulteBlueAp4RedApIdMap.isEmpty()) {
            return;
        }
        List<InvoiceArticulateBillParam> finApParams = new ArrayList<>(32);
        for (Entry<Long, Long> entrySet : needArticulteBlueAp4RedApIdMap.entrySet()) {
            // One global id is shared by the blue and red parameters of a pair, which ties them
            // into one accurate write-off group. Each pair gets its own id.
            long accurateId = DB.genGlobalLongId();
            InvoiceArticulateBillParam blueFinApParam = new InvoiceArticulateBillParam();
            blueFinApParam.setBillId(entrySet.getKey()).setAccurateArticulateId(accurateId);
            finApParams.add(blueFinApParam);

            InvoiceArticulateBillParam redFinApParam = new InvoiceArticulateBillParam();
            redFinApParam.setBillId(entrySet.getValue()).setAccurateArticulateId(accurateId);
            finApParams.add(redFinApParam);
        }

        // 自动精细化核销
        InvoiceArticulateContext articulateContext = new InvoiceArticulateContext();
        // Accurate articulation is switched on and the only-AP filter flag is switched off for
        // this run.
        articulateContext.setAccurateArticulate(true).setFilerOnlyApArticulate(false);
        IInvoiceArticulateService articulateService =
                (IInvoiceArticulateService) ArApServiceAPIFactory.getService(ApInvoiceServiceEnum.INVOICEARTICULATEFINAP.getValue());
        // An empty list is passed as the second argument, so only the payable pairs built above
        // are supplied to the service.
        articulateService.articulate(articulateContext, new ArrayList<>(2), finApParams);
        logger.info("CoordinationInvoiceService adjustBillArticulate end  ");
    }

    /**
     * 蓝字和红字的可用金额方向相反时进行抵消：绝对值较大的一方保留抵消后的差额，另一方清零。
     *
     * @param finAp4InvoiceAmtMap 红冲单和蓝字的id及各自的可用金额
     * @param blueAp4RedApIdMap 蓝字id和红字id的对应关系
     */
    private void processCanUseAmt(Map<Long, BigDecimal> finAp4InvoiceAmtMap, Map<Long, Long> blueAp4RedApIdMap) {
        // A null or empty amount map means there is nothing to offset. Otherwise the map is
        // changed in place, and the caller sees the new values.
        if (ObjectUtils.isEmpty(finAp4InvoiceAmtMap)) {
            return;
        }
        logger.info("CoordinationInvoiceService processCanUseAmt finAp4InvoiceAmtMap is ： " + finAp4InvoiceAmtMap);
        for (Entry<Long, Long> entrySet : blueAp4RedApIdMap.entrySet()) {
            Long blueApId = entrySet.getKey();
            Long redApId = entrySet.getValue();
            BigDecimal blueApCanUseAmt = finAp4InvoiceAmtMap.get(blueApId);
            BigDecimal redApCanUseAmt = finAp4InvoiceAmtMap.get(redApId);
            // A pair is left untouched unless both of its bills have an amount in the map.
            if (null == blueApCanUseAmt || null == redApCanUseAmt) {
                continue;
            }
            // A positive product means both amounts are non-zero and have the same sign, so there
            // is nothing to offset. A zero on either side falls through; for example, blue 0 with
            // red -30 keeps red at -30 and blue at 0.
            if (blueApCanUseAmt.multiply(redApCanUseAmt).compareTo(BigDecimal.ZERO) > 0) {
                continue;
            }
            // The side with the larger absolute value keeps the net and the other side becomes
            // zero. Blue 100 with red -30 gives blue 70 and red 0. Blue 20 with red -50 gives red
            // -30 and blue 0. Equal sizes such as 40 and -40 take the else branch, so both end at
            // 0.
            if (blueApCanUseAmt.abs().compareTo(redApCanUseAmt.abs()) > 0) {
                blueApCanUseAmt = blueApCanUseAmt.add(redApCanUseAmt);
                redApCanUseAmt = BigDecimal.ZERO;
            } else {
                redApCanUseAmt = redApCanUseAmt.add(blueApCanUseAmt);
                blueApCanUseAmt = BigDecimal.ZERO;
            }
            // The offset values replace the old ones under the same ids, so later code sees only
            // the netted amounts.
            finAp4InvoiceAmtMap.put(blueApId, blueApCanUseAmt);
            finAp4InvoiceAmtMap.put(redApId, redApCanUseAmt);
        }
        logger.info("CoordinationInvoiceService processCanUseAmt finAp4InvoiceAmtMap is ： " + finAp4InvoiceAmtMap);
    }

    /**
     * 从蓝字财务应付单出发，经其来源财务应收单及红字财务应收单，查找对应的红字财务应付单。
     *
     * @param apBillIds 财务应付单ID
     * @return 蓝字应付单ID=>红字应付单ID
     */
    private Map<Long, Long> getBlueAp4RedApIdMapByBlue(List<Long> apBillIds) {
        logger.info("CoordinationInvoiceService getBlueAp4RedApIdMapByBlue begin. ");
        // 蓝票和红冲单之间的核销关系
        Map<Long, Long> blueAp4RedApIdMap = new HashMap<>(16);

        // 根据条件查询所有的蓝字单据
        QFilter filter1 = new QFilter("id", "in", apBillIds);
        // Blue candidates are batch payables that are not coordination adjustments, whose bill
        // type is not ApFin_borr_BT_S, that have relationpay set and that were generated from a
        // financial receivable.
        filter1.and(new QFilter("billsrctype", "!=", BillSrcTypeEnum.COORDINATEADJUST.getValue()));
        filter1.and(new QFilter("billtypeid.number", "!=", "ApFin_borr_BT_S"));
        filter1.and(new QFilter("relationpay", "=", Boolean.TRUE));
        filter1.and(new QFilter("sourcebilltype", "=", "ar_finarbill"));
        DataSet finApDataSet = QueryServiceHelper.queryDataSet("query_finap", "ap_finapbill", "id,sourcebilltype,sourcebillid", new QFilter[] {filter1 }, "");
        // When there are no blue candidates, the DataSet is closed and an empty map is returned,
        // skipping the two later queries.
        if (!finApDataSet.hasNext()) {
            finApDataSet.close();
            return blueAp4RedApIdMap;
        }
        // 应收id=>应付id
        Map<Long, Long> ar4ApIdMap = new HashMap<>(16);
        List<String> arBillIds = new ArrayList<>(8);
        // Builds a map from source receivable id to blue payable id. When two payables share one
        // source receivable, the later row overwrites the earlier one. The ids are also gathered
        // as strings for the next IN filter.
        for (Row row : finApDataSet) {
            ar4ApIdMap.put(row.getLong("sourcebillid"), row.getLong("id"));
            arBillIds.add(row.getString("sourcebillid"));
        }
        finApDataSet.close();
        logger.info("CoordinationInvoiceService getBlueAp4RedApIdMapByBlue end ,ar4ApIdMap is:  " + ar4ApIdMap);

        // Second hop: receivables of type arfin_borrowar_BT_S that were generated from the blue
        // receivables are the red receivables.
        QFilter filter21 = new QFilter("sourcebillid", "in", arBillIds);
        filter21.and(new QFilter("sourcebilltype", "=", "ar_finarbill"));
        filter21.and(new QFilter("relationpay", "=", Boolean.TRUE));
        filter21.and(new QFilter("billsrctype", "!=", BillSrcTypeEnum.COORDINATEADJUST.getValue()));
        filter21.and(new QFilter("billtype.number", "=", "arfin_borrowar_BT_S"));
        DataSet adjustFinArDataSet = QueryServiceHelper.queryDataSet("query_finar", "ar_finarbill", "id,sourcebillid", new QFilter[] {filter21 }, "");

        // 红字应收单ID = > 应付单ID
        Map<Long, Long> redAr4ApIdMap = new HashMap<>(16);
        for (Row row : adjustFinArDataSet) {
            Long billId = row.getLong("id");
            Long sourceBillId = row.getLong("sourcebillid");
            // Each red receivable is linked to the blue payable through its source receivable.
            // Missing or zero ids are skipped.
            Long apBillId = ar4ApIdMap.get(sourceBillId);
            if(apBillId==null||apBillId.longValue()==0L)
            	continue;
            redAr4ApIdMap.put(billId, apBillId);
        }
        adjustFinArDataSet.close();
        logger.info("CoordinationInvoiceService getBlueAp4RedApIdMapByBlue end ,redAr4ApIdMap is:  " + redAr4ApIdMap);
        // Without any red receivable no red payable can exist, so the third query is skipped.
        if (redAr4ApIdMap.isEmpty()) {
            return blueAp4RedApIdMap;
        }

        // Third hop: payables of type ApFin_borr_BT_S generated from the red receivables are the
        // red payables. For example, blue AP 11 from AR 21, red AR 22 from 21 and red AP 12 from
        // 22 give {11=12}.
        QFilter filter31 = new QFilter("sourcebillid", "in", redAr4ApIdMap.keySet());
        filter31.and(new QFilter("sourcebilltype", "=", "ar_finarbill"));
        filter31.and(new QFilter("billsrctype", "!=", BillSrcTypeEnum.COORDINATEADJUST.getValue()));
        filter31.and(new QFilter("relationpay", "=", Boolean.TRUE));
        filter31.and(new QFilter("billtypeid.number", "=", "ApFin_borr_BT_S"));
        DataSet adjustFinApDataSet = QueryServiceHelper.queryDataSet("query_adjust_finap", "ap_finapbill", "id,sourcebillid", new QFilter[] {filter31 }, "");
        for (Row row : adjustFinApDataSet) {
            Long redApId = row.getLong("id");
            Long arBillId = row.getLong("sourcebillid");
            Long apBillId = redAr4ApIdMap.get(arBillId);
            if(apBillId==null||apBillId.longValue()==0L)
            	continue;
            // When several red payables lead back to one blue payable, the last row read wins.
            blueAp4RedApIdMap.put(apBillId, redApId);
        }
        adjustFinApDataSet.close();
        logger.info("CoordinationInvoiceService getBlueAp4RedApIdMapByBlue blueAp4RedApIdMap is : " + blueAp4RedApIdMap);
        return blueAp4RedApIdMap;
    }

    /**
     * 从红字财务应付单出发，经红字财务应收单及其来源的蓝字财务应收单，查找对应的蓝字财务应付单。
     *
     * @param apBillIds 财务发票协同产生的应付单id集合
     * @return 蓝字应付单ID=>红字应付单ID
     */
    private Map<Long, Long> getBlueAp4RedApIdMapByRed(List<Long> apBillIds) {
        logger.info("CoordinationInvoiceService getBlueAp4RedApIdMapByRed begin. ");
        // 蓝票和红冲单之间的核销关系
        Map<Long, Long> blueAp4RedApIdMap = new HashMap<>(16);

        // 1：查询财务应付单所有是红字的单据
        QFilter filter1 = new QFilter("id", "in", apBillIds);
        filter1.and(new QFilter("billsrctype", "!=", BillSrcTypeEnum.COORDINATEADJUST.getValue()));
        // Red candidates are batch payables of type ApFin_borr_BT_S that are not coordination
        // adjustments, have relationpay set and were generated from a receivable.
        filter1.and(new QFilter("billtypeid.number", "=", "ApFin_borr_BT_S"));
        filter1.and(new QFilter("relationpay", "=", Boolean.TRUE));
        filter1.and(new QFilter("sourcebilltype", "=", "ar_finarbill"));
        DataSet adjustFinApDataSet = QueryServiceHelper.queryDataSet("query_adjust_finap", "ap_finapbill", "id,sourcebilltype,sourcebillid", new QFilter[] {filter1 }, "");
        // When no batch id is a red payable, the DataSet is closed and an empty map is returned.
        if (!adjustFinApDataSet.hasNext()) {
            adjustFinApDataSet.close();
            return blueAp4RedApIdMap;
        }
        // 红字应收单ID = > 红字应付单ID
        Map<Long, Long> redAr4RedApIdMap = new HashMap<>(16);
        // Builds a map from red receivable id (the source of each red payable) to red payable id.
        for (Row row : adjustFinApDataSet) {
            redAr4RedApIdMap.put(row.getLong("sourcebillid"), row.getLong("id"));
        }
        adjustFinApDataSet.close();
        logger.info("CoordinationInvoiceService getBlueAp4RedApIdMapByRed end ,redAr4RedApIdMap is:  " + redAr4RedApIdMap);
        // 2：查询红字应收单，找到其来源的蓝字应收单
        QFilter filter21 = new QFilter("id", "in", redAr4RedApIdMap.keySet());
        // Second hop: the red receivables themselves are read, restricted to type
        // arfin_borrowar_BT_S, to obtain their source blue receivable ids.
        filter21.and(new QFilter("sourcebilltype", "=", "ar_finarbill"));
        filter21.and(new QFilter("relationpay", "=", Boolean.TRUE));
        filter21.and(new QFilter("billsrctype", "!=", BillSrcTypeEnum.COORDINATEADJUST.getValue()));
        filter21.and(new QFilter("billtype.number", "=", "arfin_borrowar_BT_S"));
        DataSet adjustFinArDataSet = QueryServiceHelper.queryDataSet("query_finar", "ar_finarbill", "id,sourcebillid", new QFilter[] {filter21 }, "");

        // 蓝字应收单ID = > 红字应付单ID
        Map<Long, Long> ar4RedApIdMap = new HashMap<>(16);
        for (Row row : adjustFinArDataSet) {
            Long billId = row.getLong("id");
            Long sourceBillId = row.getLong("sourcebillid");
            // The red payable id moves onto the blue receivable key. Rows that cannot be traced
            // back to a red payable are skipped.
            Long redApId = redAr4RedApIdMap.get(billId);
            if(redApId==null||redApId.longValue()==0L)
            	continue;
            ar4RedApIdMap.put(sourceBillId, redApId);
        }
        adjustFinArDataSet.close();

        logger.info("CoordinationInvoiceService getBlueAp4RedApIdMapByRed end ,ar4RedApIdMap is:  " + ar4RedApIdMap);
        // Without any blue receivable the blue payable query is skipped, and an empty map is
        // returned.
        if (!ar4RedApIdMap.isEmpty()) {
            // 3：查询蓝字应收单生成的蓝字应付单
            QFilter filter31 = new QFilter("sourcebillid", "in", ar4RedApIdMap.keySet());
            filter31.and(new QFilter("sourcebilltype", "=", "ar_finarbill"));
            filter31.and(new QFilter("billsrctype", "!=", BillSrcTypeEnum.COORDINATEADJUST.getValue()));
            filter31.and(new QFilter("relationpay", "=", Boolean.TRUE));
            // 未开票金额不能等于0
            filter31.and(new QFilter("uninvoicedamt", "!=", BigDecimal.ZERO));
            DataSet finApDataSet = QueryServiceHelper.queryDataSet("query_finap", "ap_finapbill", "id,sourcebillid", new QFilter[] {filter31 }, "");
            // Each blue payable found is paired with the red payable reached through its source
            // receivable. For example, red AP 12 from red AR 22, AR 22 from AR 21, and blue AP 11
            // from AR 21 give {11=12}. The uninvoiced filter drops blue payables with nothing left
            // to invoice.
            for (Row row : finApDataSet) {
                Long apBillId = row.getLong("id");
                Long arBillId = row.getLong("sourcebillid");
                Long redApId = ar4RedApIdMap.get(arBillId);
                if(redApId==null||redApId.longValue()==0L)
                	continue;
                blueAp4RedApIdMap.put(apBillId, redApId);
            }
            finApDataSet.close();
        }
        logger.info("CoordinationInvoiceService getBlueAp4RedApIdMapByRed blueAp4RedApIdMap is : " + blueAp4RedApIdMap);
        return blueAp4RedApIdMap;
    }

    /**
     * 发票正常
     *
     * @param coordinateParam：orgid=组织,invoicecode=发票代码,invoiceno=发票号码,invoicedate=发票日期
     */
    private void issueInvoice(Map<String, Object> coordinateParam) {
        logger.info("CoordinationInvoiceService coordinateInv begin. ");
        // 内部往来业务自动收票参数ap_023未打开时报错
        Long orgId = (Long) coordinateParam.get("orgid");
        // The orgid value must be a Long, or this cast throws a ClassCastException. The ap_023
        // switch is read per org.
        boolean isCoorDinate = SystemParameterHelper.getAPBooleanParam(orgId, "ap_023");
        logger.info("CoordinationInvoiceService coordinateInv isCoorDinate is : " + isCoorDinate);
        // The KDBizException travels up to coordinationInvoice, which marks the transaction for
        // rollback and rethrows.
        if (!isCoorDinate) {
            throw new KDBizException(String.format(
                ResManager.loadKDString("“内部往来业务自动收票”参数未打开，自动收票失败。", "CoordinationInvoiceService_15", "fi-ap-business", new Object[] {})));
        }
        // 是否走云服务开关
        String invoiceCloudXh = ErStdConfig.get("invoicecloud.invoicecloudxh");
        logger.info("CoordinationInvoiceService issueInvoice invoicecloud.invoicecloudxh is : " + invoiceCloudXh);
        // Only the exact string "true" goes on. A null, blank or differently cased setting returns
        // quietly, without an error and without downloading anything.
        if (!"true".equals(invoiceCloudXh)) {
            return;
        }
        // 下载发票并且保存到票池中
        DynamicObject invoice = downloadInvoiceAndSave(coordinateParam);
        // 没下载到发票，弹MC
        if (invoice == null) {
            // When the download yields no invoice, the related payable creators are notified
            // first, and then the exception aborts the call and rolls back the transaction.
            downloadInvoiceSendMessage(coordinateParam);
            String invoiceCodeAndNoMessage = getInvoiceCodeAndNoMessage(coordinateParam.get("invoiceno"), coordinateParam.get("invoicecode"));
            throw new KDBizException(String
                .format(ResManager.loadKDString("进项票池不存在以下发票，自动收票失败。%1$s。", "CoordinationInvoiceService_10", "fi-ap-business", new Object[] {}), invoiceCodeAndNoMessage));
        }
        // An invoice whose own status is not "0" is left in the pool, and it is not linked to any
        // payable.
        if (!"0".equals(invoice.getString("invoicestatus"))) {
            return;
        }
        // 流水号
        String serialNo = invoice.getString("serialno");
        logger.info("CoordinationInvoiceService coordinateInv right status serialNo is : " + serialNo);
        // 发票正常，关联财务应付单并自动核销
        coordination(coordinateParam, serialNo);
        logger.info("CoordinationInvoiceService coordinateInv end. ");
    }

    /**
     * 发票作废或红冲：更新发票状态，删除财务应付单上关联的协同发票行，并发送MC提醒
     *
     * @param coordinateParam orgid=组织
     *            biztype 发票业务类型
     *            invoicecode 发票代码
     *            invoiceno 发票号码
     *            invoicedate 发票日期
     *            invoicestatus 协同指令
     */
    private void writeOffInv(Map<String, Object> coordinateParam) {

        logger.info("CoordinationInvoiceService writeOffInv begin. ");
        // Both values are cast to String, so a non-String code or number in the map throws a
        // ClassCastException.
        String invoiceCode = (String) coordinateParam.get("invoicecode");
        String invoiceNo = (String) coordinateParam.get("invoiceno");
        coordinateParam.get("invoicestatus");

        QFilter filter = new QFilter("invoicecode", "=", invoiceCode);
        filter.and("invoiceno", "=", invoiceNo);
        DynamicObject lockInvoice = QueryServiceHelper.queryOne("ap_invoice", "id", new QFilter[] {filter });

        // An invoice that is not in the pool ends the instruction with no status change and no
        // message.
        if (lockInvoice == null) {
            return;
        }

        Set<Long> invoiceIds = new HashSet<>(2);
        invoiceIds.add(lockInvoice.getLong("id"));
        // 针对作废以及红字发票需要加锁
        ConcurrencyCtrlUtil.addCtrlInTX("ap_invoice", "ap_invoice_coordination_red", invoiceIds, false);

        DynamicObject invoice =
            BusinessDataServiceHelper.loadSingle("ap_invoice", "org,id,invoicestatus,isreffin,businesssource,invoicecode,invoiceno",
                new QFilter[] {new QFilter("id", "=", lockInvoice.getLong("id")) });

        if (invoice == null) {
            return;
        }
        // 更新发票状态
        InvoiceHelper.updateInvoiceStatus(new Long[] {invoice.getLong("id") });

        // 过滤出需要处理的暂存财务应付单，并提醒相关人员
        List<DynamicObject> finApBills = getNeedProcessFinApBills(invoice);

        // getNeedProcessFinApBills has already sent the message to creators of every matching
        // payable, including submitted or audited ones that are not returned. That message
        // therefore goes out even when this list is empty.
        logger.info("CoordinationInvoiceService writeOffInv finApBills size is : " + finApBills.size());
        if (finApBills.isEmpty()) {
            return;
        }

        Map<Long, Set<Long>> bill4InvoiceMap = new HashMap<>(8);
        // For each saved payable, only rows that point at this invoice and are marked as
        // coordinated are kept. The set holds at most this one invoice id, and bills left with no
        // such row are skipped.
        for (DynamicObject finApBill : finApBills) {
            DynamicObjectCollection invEntry = finApBill.getDynamicObjectCollection("inventry");
            Set<Long> coorInvoiceIds = new HashSet<>(8);
            for (DynamicObject invRow : invEntry) {
                long invId = invRow.getLong("invid");
                if (invoice.getLong("id") != invId) {
                    continue;
                }
                if (!InvoiceSrcTypeEnum.COORDINATEINVOICE.getValue().equals(invRow.getString("i_srctype"))) {
                    continue;
                }
                coorInvoiceIds.add(invId);
            }
            if (coorInvoiceIds.isEmpty()) {
                continue;
            }

            bill4InvoiceMap.put(finApBill.getLong("id"), coorInvoiceIds);
        }

        logger.info("CoordinationInvoiceService writeOffInv bill4InvoiceMap is : " + bill4InvoiceMap);
        // The delete service receives bill id mapped to invoice ids and removes those coordinated
        // rows from each payable.
        if (!bill4InvoiceMap.isEmpty()) {
            InvEntryDeleteParam deleteParam = new InvEntryDeleteParam();
            deleteParam.setBill4InvoiceMap(bill4InvoiceMap);
            IInvoiceEntryDeleteService deleteService =
                (IInvoiceEntryDeleteService) ArApServiceAPIFactory.getService(ApInvoiceServiceEnum.FINAPDELETEINVROW.getValue());
            deleteService.deleteInvoiceRow(deleteParam);
        }

        logger.info("CoordinationInvoiceService writeOffInv end. ");
    }

    /**
     * Handles coordination adjustment payables and their source payables. When the pair has the
     * same sign, the coordinated invoice of the source bill is added to the adjustment bill, the
     * bill is saved and it runs the assign operation. When the signs differ, the two bills are
     * sent together for accurate articulation.
     */
    private void adjustDiffBillArticulate(List<Long> apBillIds) {
        logger.info("CoordinationInvoiceService adjustBillArticulate begin. ");
        // 不为0的调整单以及调整单原单之间要进行核销
        Map<Long, Long> finAp4AdjustBillMap = getFinAp4AdjustBillMap(apBillIds);
        // With no qualifying adjustment bill in the batch, nothing is loaded or saved.
        if (ObjectUtils.isEmpty(finAp4AdjustBillMap)) {
            return;
        }
        List<Long> allFinApBillIds = new ArrayList<>(32);
        allFinApBillIds.addAll(finAp4AdjustBillMap.keySet());
        allFinApBillIds.addAll(finAp4AdjustBillMap.values());

        String selectors = "id,pricetaxtotal,i_srctype,invid,i_billno,i_invoicetypef7,i_invoicetype,i_invoicecode,i_invoiceno,i_invoicedate,i_pricetaxtotal,i_taxrate,i_tax,i_amount,i_asstactname,i_buyername,i_istaxdeduction,i_remark,i_issupplement,i_serialno,i_canuseamt,i_currency";
        // Both sides of every pair are loaded with their invoice rows, so the signs and the
        // coordinated invoice can be read.
        DynamicObject[] finApBills = BusinessDataServiceHelper.load("ap_finapbill", selectors, new QFilter[] {new QFilter("id", "in", allFinApBillIds) });
        List<InvoiceArticulateBillParam> finApParams = new ArrayList<>(32);
        Map<Long, DynamicObject> finApBillMap = Arrays.stream(finApBills).collect(Collectors.toMap(bill -> bill.getLong("id"), Function.identity()));
        // Invoices are collected from the coordinated rows of all loaded bills, keyed by invoice
        // id.
        Map<Long, DynamicObject> invoiceMap = getCoordinateInvoiceMap(finApBills);
        // 预先生成精细化核销ID
        long[] accurateIds = DB.genGlobalLongIds(finApBills.length);
        int i = 0;
        List<DynamicObject> needAutoAssignBills = new ArrayList<>(8);
        List<Long> needAutoAssignBillIds = new ArrayList<>(8);
        for (Entry<Long, Long> entrySet : finAp4AdjustBillMap.entrySet()) {
            Long finApBillId = entrySet.getKey();
            Long adjustBillId = entrySet.getValue();
            DynamicObject finApBill = finApBillMap.get(finApBillId);
            DynamicObject adjustBill = finApBillMap.get(adjustBillId);
            DynamicObjectCollection invEntry = finApBill.getDynamicObjectCollection("inventry");
            long invId = 0;
            // Only the first coordinated row of the source payable is used. If there is none,
            // invId stays 0, the lookup below finds nothing and the pair is skipped.
            for (DynamicObject invRow : invEntry) {
                if (InvoiceSrcTypeEnum.COORDINATEINVOICE.getValue().equals(invRow.getString("i_srctype"))) {
                    invId = invRow.getLong("invid");
                    break;
                }
            }

            DynamicObject invoice = invoiceMap.get(invId);
            if (invoice == null) {
                continue;
            }

            long accurateId = accurateIds[i++];
            // 如果符号方向相同，则直接进行自动关联，如果不是符号相同，那么再进行一次精细化核销
            if (finApBill.getBigDecimal("pricetaxtotal").signum() == adjustBill.getBigDecimal("pricetaxtotal").signum()) {
                // The available amount put on the new row is the invoice's full total, not the
                // adjustment bill's amount.
                finApInvEntrySetValue(adjustBill, invoice, invoice.getBigDecimal("pricetaxtotal"));
                needAutoAssignBills.add(adjustBill);
                needAutoAssignBillIds.add(adjustBillId);
            } else {
                InvoiceArticulateBillParam blueFinApParam = new InvoiceArticulateBillParam();
                blueFinApParam.setBillId(finApBillId).setAccurateArticulateId(accurateId);
                finApParams.add(blueFinApParam);

                InvoiceArticulateBillParam redFinApParam = new InvoiceArticulateBillParam();
                redFinApParam.setBillId(adjustBillId).setAccurateArticulateId(accurateId);
                finApParams.add(redFinApParam);
            }
        }

        logger.info("CoordinationInvoiceService adjustBillArticulate needAutoAssignBillIds is  : " + needAutoAssignBillIds);
        if (!needAutoAssignBills.isEmpty()) {
            // The adjustment bills are saved with their new rows before the assign operation runs
            // on them by id, so the operation finds the rows in storage.
            SaveServiceHelper.save(needAutoAssignBills.toArray(new DynamicObject[0]));
            OperateOption assginOption = OperateOption.create();
            // The assign operation gets invPks set to an empty value and ishasright set to true.
            assginOption.setVariableValue("invPks", "");
            assginOption.setVariableValue("ishasright", "true");
            OperationResult assignResult =
                OperationServiceHelper.executeOperate("assign", "ap_finapbill", needAutoAssignBillIds.toArray(new Long[0]), assginOption);
            OperationHelper.assertResult(assignResult);
        }
        logger.info("CoordinationInvoiceService adjustBillArticulate finApParams is  :  " + finApParams);
        // Opposite-sign pairs go to the same articulation service as the blue/red pass, with the
        // same context settings.
        if (!finApParams.isEmpty()) {
            InvoiceArticulateContext articulateContext = new InvoiceArticulateContext();
            articulateContext.setAccurateArticulate(true).setFilerOnlyApArticulate(false);
            IInvoiceArticulateService articulateService =
                (IInvoiceArticulateService) ArApServiceAPIFactory.getService(ApInvoiceServiceEnum.INVOICEARTICULATEFINAP.getValue());
            articulateService.articulate(articulateContext, new ArrayList<>(2), finApParams);
        }
        logger.info("CoordinationInvoiceService adjustBillArticulate end. ");
    }

    /**
     * 查询已提交、价税合计不为0且尚未开票的协同调整单与调整原单的对应关系。
     *
     * @param apBillIds 财务应付单id
     * @return 调整原单id，调整单id
     */
    private Map<Long, Long> getFinAp4AdjustBillMap(List<Long> apBillIds) {
        // 查询调整单以及调整单之间的关联关系
        QFilter filter = new QFilter("id", "in", apBillIds);
        // Adjustment bills must be submitted, have a non-zero total, be marked as coordination
        // adjustments and come from a payable. The extra condition below also requires the whole
        // total to be uninvoiced.
        filter.and(new QFilter("billstatus", "=", "B"));
        filter.and(new QFilter("pricetaxtotal", "!=", BigDecimal.ZERO));
        filter.and(new QFilter("billsrctype", "=", BillSrcTypeEnum.COORDINATEADJUST.getValue()));
        filter.and(new QFilter("sourcebilltype", "=", "ap_finapbill"));
        // 调整单价税合计等于未开票金额
        filter.and(QFilter.of("pricetaxtotal = uninvoicedamt"));
        DynamicObjectCollection adjustBills = QueryServiceHelper.query("ap_finapbill", "id,sourcebillid", new QFilter[] {filter });
        Map<Long, Long> finAp4AdjustBillMap = new HashMap<>(16);
        for (DynamicObject adjustBill : adjustBills) {
            // Keys by source payable id. When one source has two qualifying adjustment bills, only
            // the last one read is kept.
            finAp4AdjustBillMap.put(adjustBill.getLong("sourcebillid"), adjustBill.getLong("id"));
        }
        logger.info("CoordinationInvoiceService getFinAp4AdjustBillMap finAp4AdjustBillMap is : " + finAp4AdjustBillMap);
        return finAp4AdjustBillMap;
    }

    /**
     * 获取财务应付单上协同发票行对应的发票
     *
     * @return 发票id=>发票
     */
    private Map<Long, DynamicObject> getCoordinateInvoiceMap(DynamicObject[] finApBills) {
        // Invoice ids come from every coordinated row of every loaded bill. The same invoice may
        // appear more than once in the IN list.
        List<Long> invoiceIds = new ArrayList<>(8);
        for (DynamicObject finApBill : finApBills) {
            DynamicObjectCollection invEntry = finApBill.getDynamicObjectCollection("inventry");
            for (DynamicObject invRow : invEntry) {
                if (InvoiceSrcTypeEnum.COORDINATEINVOICE.getValue().equals(invRow.getString("i_srctype"))) {
                    invoiceIds.add(invRow.getLong("invid"));
                }
            }
        }
        String selectors =
            "billno,invoicetype,invoicetypef7,invoicecode,invoiceno,issuedate,pricetaxtotal,tax,taxrate,amount,invoicetype,asstactname,buyername,istaxdeduction,remark,serialno,currency";
        DynamicObject[] invoices = BusinessDataServiceHelper.load("ap_invoice", selectors, new QFilter[] {new QFilter("id", "in", invoiceIds) });
        // Keys each loaded invoice by its id, which is what adjustDiffBillArticulate looks up
        // through the row's invid.
        return Arrays.stream(invoices).collect(Collectors.toMap(bill -> bill.getLong("id"), Function.identity()));
    }

    /**
     * 过滤出需要处理的财务应付单
     *
     * @return 财务应付单的DynamicObject
     */
    private List<DynamicObject> getNeedProcessFinApBills(DynamicObject invoice) {
        // Matches payables in the invoice's org that have a coordinated row pointing at this
        // invoice. The following condition leaves out coordination adjustment bills.
        QFilter filter1 = new QFilter("org", "=", invoice.getLong("org.id"));
        filter1.and("inventry.i_srctype", "=", InvoiceSrcTypeEnum.COORDINATEINVOICE.getValue());
        filter1.and("inventry.invid", "=", invoice.getLong("id"));
        // 排除协同调整单
        filter1.and("billsrctype", "<>", BillSrcTypeEnum.COORDINATEADJUST.getValue());
        // 查询出符合条件的财务应付单
        String selectors = "sourcebilltype,billstatus,invid,i_srctype,creator,billno";
        DynamicObject[] finApBills = BusinessDataServiceHelper.load("ap_finapbill", selectors, new QFilter[] {filter1 });

        // 存在未核销协同调整单的原单不处理
        List<Long> finApBillIds = Arrays.stream(finApBills).map(bill -> bill.getLong("id")).collect(Collectors.toList());
        // A source payable that still has a coordination adjustment not yet written off is dropped
        // completely. It is neither returned for row deletion nor included in the message.
        QFilter filter21 = new QFilter("sourcebillid", "in", finApBillIds);
        filter21.and("billsrctype", "=", BillSrcTypeEnum.COORDINATEADJUST.getValue());
        filter21.and("hadwrittenoff", "=", Boolean.FALSE);

        DynamicObjectCollection apAdjustBills = QueryServiceHelper.query("ap_finapbill", "sourcebillid", new QFilter[] {filter21 });
        Set<Long> noNeedProcessFinApBillIds =
            (Set<Long>) apAdjustBills.stream().map(bill -> bill.getLong("sourcebillid")).collect(Collectors.toSet());

        List<DynamicObject> needProcessFinApBills = new ArrayList<>(8);
        Set<Long> userIds = new HashSet<>(8);
        List<String> billNos = new ArrayList<>(8);
        for (DynamicObject finApBill : finApBills) {
            if (noNeedProcessFinApBillIds.contains(finApBill.getLong("id"))) {
                continue;
            }
            // Only saved payables are returned for row deletion. Every other remaining bill still
            // adds its creator and number to the message; for example, a submitted bill is
            // notified but keeps its invoice row.
            if ("A".equals(finApBill.getString("billstatus"))) {
                needProcessFinApBills.add(finApBill);
            }
            userIds.add(finApBill.getLong("creator.id"));
            billNos.add(finApBill.getString("billno"));
        }

        // One message goes to all collected creators, listing every bill number separated by
        // commas.
        if (!userIds.isEmpty()) {
            // 弹出提醒--发送MC消息，不区分状态
            String title = ResManager.loadKDString("内部往来业务发票红冲/作废提醒。", "CoordinationInvoiceService_8", "fi-ap-business", new Object[] {});
            String invoiceCodeAndNoMessage = getInvoiceCodeAndNoMessage(invoice.getString("invoiceno"), invoice.getString("invoicecode"));
            String content = String.format(
                ResManager.loadKDString("您好。内部往来业务财务应付单%1$s关联的发票（%2$s）已被红冲（或作废）。请关注财务应付单是否需要补票。",
                    "CoordinationInvoiceService_9", "fi-ap-business", new Object[] {}),
                String.join(",", billNos), invoiceCodeAndNoMessage);
            sendMCMessage(title, content, new ArrayList<>(userIds));
        }
        return needProcessFinApBills;
    }

    /**
     * 按流水号找到发票，关联对应的内部往来财务应付单并进行精细化核销。
     *
     * @param coordinateParam 协同参数
     * @param serialNo 发票流水号
     */
    private void coordination(Map<String, Object> coordinateParam, String serialNo) {
        logger.info("CoordinationInvoiceService coordination begin");
        // Looks up the invoice id by serial number and locks it under
        // ap_invoice_coordination_right before the full record is read.
        DynamicObject lockInvoice = QueryServiceHelper.queryOne("ap_invoice", "id", new QFilter[] {new QFilter("serialno", "=", serialNo) });
        if (lockInvoice == null) {
            return;
        }
        Set<Long> invoiceIds = new HashSet<>(2);
        invoiceIds.add(lockInvoice.getLong("id"));
        // 锁定标准发票，后续获取并更新标准发票信息
        ConcurrencyCtrlUtil.addCtrlInTX("ap_invoice", "ap_invoice_coordination_right", invoiceIds, false);
        // Reloaded after the lock, with the entry fields that constructCoordinationMap and the
        // write-back need.
        DynamicObject invoice = getInvoices(serialNo);

        // 构建财务应收单id=>发票可用金额
        Map<Long, BigDecimal> finAr4ApInvoiceAmtMap = constructCoordinationMap(invoice);
        logger.info("CoordinationInvoiceService coordination finAr4ApInvoiceAmtMap is : " + finAr4ApInvoiceAmtMap);
        // constructCoordinationMap returns null when no simplified invoice matches.
        // ObjectUtils.isEmpty treats both that case and an empty map as nothing to link.
        if (ObjectUtils.isEmpty(finAr4ApInvoiceAmtMap)) {
            return;
        }

        // 根据关联关系获得需要处理的内部往来财务应付单
        Map<Long, BigDecimal> finAp4InvoiceAmtMap = getFinAp4InvoiceAmtMap(finAr4ApInvoiceAmtMap, invoice);

        // 尝试调整单和调整单原单、蓝字和红字之间的精细化核销
        articulate(new ArrayList<>(finAp4InvoiceAmtMap.keySet()), finAp4InvoiceAmtMap);
        // The logged map already contains the offsets made by articulate, for example blue 100 and
        // red -30 become 70 and 0. Those netted amounts are what the write-back puts on the
        // payables and uses to pick bills for assignment.
        logger.info("CoordinationInvoiceService coordination finAp4InvoiceAmtMap is : " + finAp4InvoiceAmtMap);
        // 回写财务应付单和发票
        writeBackFinApAndInvoice(finAp4InvoiceAmtMap, invoice);

        logger.info("CoordinationInvoiceService coordination end");
    }

    /**
     * 发票明细行id => 对应财务应收单行的核心单据信息列表
     */
    private final Map<Long, List<Map<String, Object>>> invoiceEntryCoreInfoMap = new HashMap<>(8);

    /**
     * 根据财务应收单与可用金额的对应关系，找到对应的内部往来财务应付单及其可用金额。
     *
     * @param finAr4ApInvoiceAmtMap 财务应收单id与可用额的对应关系
     * @param invoice 发票对象
     * @return 财务应付单id=>可用额
     */
    private Map<Long, BigDecimal> getFinAp4InvoiceAmtMap(Map<Long, BigDecimal> finAr4ApInvoiceAmtMap, DynamicObject invoice) {
        logger.info("CoordinationInvoiceService getFinAp4InvoiceAmtMap begin ");

        Map<Long, BigDecimal> finAp4InvoiceAmtMap = new HashMap<>(8);
        // Only payables in the invoice's own org are matched on the first route.
        long orgId = invoice.getLong("org.id");

        // 查询同一组织下由财务应收单协同生成的财务应付单
        List<Long> finArBillIds = new ArrayList<>(finAr4ApInvoiceAmtMap.keySet());
        // First route: payables generated from these receivables, with relationpay set.
        QFilter filter = new QFilter("sourcebillid", "in", finArBillIds);
        filter.and(new QFilter("relationpay", "=", Boolean.TRUE));
        filter.and(new QFilter("org", "=", orgId));
        filter.and(new QFilter("sourcebilltype", "=", "ar_finarbill"));
        DataSet finApDataSet = QueryServiceHelper.queryDataSet("quer_coor_finap", "ap_finapbill", "id,sourcebillid", new QFilter[] {filter }, "");
        for (Row finApRow : finApDataSet) {
            Long finArBillId = finApRow.getLong("sourcebillid");
            BigDecimal canUseAmt = finAr4ApInvoiceAmtMap.get(finArBillId);
            if (canUseAmt == null) {
                continue;
            }
            // finArBillId is a Long, so remove(Object) drops the element itself, not the element
            // at an index. Every payable generated from the same receivable gets that receivable's
            // full amount.
            finArBillIds.remove(finArBillId);
            finAp4InvoiceAmtMap.put(finApRow.getLong("id"), canUseAmt);
        }
        finApDataSet.close();
        logger.info("CoordinationInvoiceService getFinAp4InvoiceAmtMap finArBillIds is : " + finArBillIds);
        // When every receivable was matched on the first route, the reverse lookup is skipped.
        if (finArBillIds.isEmpty()) {
            return finAp4InvoiceAmtMap;
        }

        // 剩余的财务应收单由财务应付单协同生成，查询其来源财务应付单
        QFilter filter11 = new QFilter("id", "in", finArBillIds);
        // Second route: the remaining receivables that were themselves generated from payables.
        // Their source ids are read as strings, and blank ones are skipped.
        filter11.and(new QFilter("relationpay", "=", Boolean.TRUE));
        filter11.and(new QFilter("sourcebilltype", "=", "ap_finapbill"));
        DataSet finArDataSet = QueryServiceHelper.queryDataSet("query_finar", "ar_finarbill", "id,sourcebillid", new QFilter[] {filter11 }, "");
        Map<Long, Long> finAp4FinArIdMap = new HashMap<>(8);
        for (Row finArRow : finArDataSet) {
            String sourceBillId = finArRow.getString("sourcebillid");
            if (ObjectUtils.isEmpty(sourceBillId)) {
                continue;
            }
            // Builds a map from source payable id to receivable id. If two receivables share one
            // source payable, the last one wins.
            finAp4FinArIdMap.put(Long.parseLong(sourceBillId), finArRow.getLong("id"));
        }
        finArDataSet.close();
        logger.info("CoordinationInvoiceService getFinAp4InvoiceAmtMap finAp4FinArIdMap is : " + finAp4FinArIdMap);
        if (finAp4FinArIdMap.isEmpty()) {
            return finAp4InvoiceAmtMap;
        }

        // 来源财务应付单需为已审核
        QFilter filter21 = new QFilter("id", "in", finAp4FinArIdMap.keySet());
        // Only audited source payables ("C") receive an amount.
        filter21.and(new QFilter("billstatus", "=", "C"));

        DataSet finApDataSet1 = QueryServiceHelper.queryDataSet("query_finap", "ap_finapbill", "id", new QFilter[] {filter21 }, "");
        for (Row finApRow : finApDataSet1) {
            Long finApBillId = finApRow.getLong("id");
            Long finArBillId = finAp4FinArIdMap.get(finApBillId);
            if (finArBillId == null) {
                continue;
            }
            // 该财务应收单的可用额
            BigDecimal canUseAmt = finAr4ApInvoiceAmtMap.get(finArBillId);
            if (canUseAmt == null) {
                continue;
            }
            // The source payable gets its receivable's amount. For example, AR 31 with 500 from AP
            // 41 in status C gives {41=500}, and if AP 41 were submitted it would be left out.
            finAp4InvoiceAmtMap.put(finApBillId, canUseAmt);
        }
        finApDataSet1.close();

        logger.info("CoordinationInvoiceService getFinAp4InvoiceAmtMap end");
        return finAp4InvoiceAmtMap;
    }

    /**
     * 对应付单以及发票的各个字段进行写回，并根据需要提交、审核发票
     */
    private void writeBackFinApAndInvoice(Map<Long, BigDecimal> finAp4InvoiceAmtMap, DynamicObject invoice) {
        logger.info("CoordinationInvoiceService writeBackFinApAndInvoice begin");
        // With no payables to link, neither the payables nor the invoice is saved, and the invoice
        // is not submitted.
        if (ObjectUtils.isEmpty(finAp4InvoiceAmtMap)) {
            return;
        }
        // 加载需要关联发票的财务应付单
        String selectors =
            "id,billstatus,sourcebillid,asstact,inventry.invid,inventry.i_usedamt,inventry.i_billno,inventry.i_invoicetype,inventry.i_invoicetypef7,inventry.i_invoicecode,inventry.i_invoiceno,inventry.i_invoicedate,inventry.i_pricetaxtotal,inventry.i_taxrate,inventry.i_tax,inventry.i_amount,inventry.i_asstactname,inventry.i_buyername,inventry.i_istaxdeduction,inventry.i_remark,inventry.i_srctype,inventry.i_issupplement,inventry.i_serialno,inventry.i_canuseamt,inventry.i_currency,inventry.i_invoicestatus,org,invoicebiztype,istaxdeduction,iswrittenoff,ispremium,istanspay,e_amountbase,taxrate,e_farmproducts,e_pricetaxtotalbase,deductiblerate,basecurrency,curdeductibleamt,intercostamt,sourcebilltype,creator,uninvoicedamt,pricetaxtotal,billno,asstacttype,currency";
        DynamicObject[] finApBills = BusinessDataServiceHelper.load("ap_finapbill", selectors, new QFilter[] {new QFilter("id", "in", finAp4InvoiceAmtMap.keySet()) });
        if (ObjectUtils.isEmpty(finApBills)) {
            return;
        }

        // 关联发票失败、需要发送MC消息的创建人和单号
        Set<Long> failInvUserIds = new HashSet<>(8);
        Set<String> failInvApBillNos = new HashSet<>(8);
        // 需要自动分配发票的财务应付单
        List<Long> needAssignFinApIds = new ArrayList<>(8);
        // The invoice's bill number is kept for the failure message sent after the save.
        String invoiceBillNo = invoice.getString("billno");
        for (DynamicObject finApBill : finApBills) {
            long creatorId = finApBill.getLong("creator.id");
            String billStatus = finApBill.getString("billstatus");
            String billNo = finApBill.getString("billno");
            boolean isArCoorAp = "ar_finarbill".equals(finApBill.getString("sourcebilltype"));
            DynamicObjectCollection invEntry = finApBill.getDynamicObjectCollection("inventry");
            // A bill fails when any existing invoice row is not coordinated. For example, three
            // rows with two coordinated give a count of 2, which is not 3, so the creator is
            // notified and the bill is skipped. A bill with no rows passes this check.
            long coorInvNumber;
            // 该财务应付单已经关联了非协同的发票，无法关联成功
            if (!invEntry.isEmpty()
                && (coorInvNumber = invEntry.stream().filter(invRow -> InvoiceSrcTypeEnum.COORDINATEINVOICE.getValue().equals(invRow.getString("i_srctype")))
                .count()) != invEntry.size()) {
                failInvUserIds.add(creatorId);
                failInvApBillNos.add(billNo);
                continue;
            }

            // 币别不一致，无法关联
            if (finApBill.getLong("currency.id") != invoice.getLong("currency.id")) {
                failInvUserIds.add(creatorId);
                failInvApBillNos.add(billNo);
                continue;
            }

            // 由财务应收单协同生成的财务应付单不能为已审核
            if (isArCoorAp) {
                if ("C".equals(billStatus)) {
                    failInvUserIds.add(creatorId);
                    failInvApBillNos.add(billNo);
                    continue;
                }
            } else {
                // 其余财务应付单必须为已审核
                if (!"C".equals(billStatus)) {
                    // 说明应付单状态不符合要求，需要发送MC消息，不去关联发票
                    failInvUserIds.add(creatorId);
                    failInvApBillNos.add(billNo);
                    continue;
                }
            }

            // 根据id判断是否有可用额
            BigDecimal canUseAmt = finAp4InvoiceAmtMap.get(finApBill.getLong("id"));
            // A bill with no amount is skipped without being added to the failure message.
            if (canUseAmt == null) {
                continue;
            }

            // Appends a coordinated invoice row that carries this bill's available amount.
            finApInvEntrySetValue(finApBill, invoice, canUseAmt);

            // 发票的供应商取财务应付单的往来户
            invoice.set("receivablessupp", finApBill.getDynamicObject("asstact"));
            invoice.set("asstacttype", finApBill.getString("asstacttype"));
            invoice.set("isreffin", Boolean.TRUE);
            invoice.set("businesssource", "ap_finapbill");

            // Saved bills and bills whose amount is zero are not assigned. For example, a red bill
            // netted to 0 by processCanUseAmt is linked but not assigned.
            if (!"A".equals(billStatus) && canUseAmt.compareTo(BigDecimal.ZERO) != 0) {
                // 非暂存且可用额不为0的财务应付单需要自动分配发票
                needAssignFinApIds.add(finApBill.getLong("id"));
            }
        }

        // The audit decision uses the statuses of all loaded bills, including bills that failed
        // the checks above. For example, bills in A and B give an audit. A single
        // receivable-generated bill in A gives none, and a single bill of any other origin is
        // always audited.
        Boolean isNeedAuditInvoice = Boolean.FALSE;
        if (finApBills.length > 1) {
            // 多张财务应付单时，存在已提交或已审核的单据则自动审核发票
            Set<String> billStatusSet = Arrays.stream(finApBills).map(bill -> bill.getString("billstatus")).collect(Collectors.toSet());
            if (billStatusSet.contains("C") || billStatusSet.contains("B")) {
                isNeedAuditInvoice = Boolean.TRUE;
            }
        } else {
            if ("ar_finarbill".equals(finApBills[0].getString("sourcebilltype"))) {
                // 由财务应收单协同生成时，已提交才自动审核发票
                if ("B".equals(finApBills[0].getString("billstatus"))) {
                    isNeedAuditInvoice = Boolean.TRUE;
                }
            } else {
                isNeedAuditInvoice = Boolean.TRUE;
            }
        }
        // Tax deduction fields are recalculated on the payables before they are saved.
        InvoiceHelper.updateFinTaxDeductionLogic(finApBills, false);
        SaveServiceHelper.save(finApBills);
        // Failure messages are sent after the payables are saved, and only when some bill failed a
        // check.
        sendMessageByInvFail(failInvUserIds, failInvApBillNos, invoiceBillNo);

        // 回写完应付单之后，回写发票上面的核心单据字段
        writeBackInvoice(invoice);

        // writeBackInvoice has already saved the invoice with the supplier and core bill fields,
        // so the submit and audit below work on that stored state.
        logger.info("CoordinationInvoiceService writeBackFinApAndInvoice isNeedAuditInvoice is：" + isNeedAuditInvoice);
        // 提交并审核发票
        if (isNeedAuditInvoice) {
            OperateOption operateOption = OperateOption.create();
            // The submit and audit operations share these options: isreffin true, WF false and
            // ishasright true, plus a payable bill number when there is one.
            operateOption.setVariableValue("isreffin", "true");
            operateOption.setVariableValue("WF", "false");
            // 传入一张需要分配发票的财务应付单单号
            if (!ObjectUtils.isEmpty(needAssignFinApIds)) {
                QFilter filter = new QFilter("id", "in", needAssignFinApIds);
                DynamicObject finApBill = QueryServiceHelper.queryOne("ap_finapbill", "id,billno", new QFilter[] {filter });
                if (finApBill != null) {
                    operateOption.setVariableValue("finBillno", finApBill.getString("billno"));
                }
            }
            operateOption.setVariableValue("ishasright", "true");

            // Submit runs before audit, and each result is checked through
            // OperationHelper.assertResult before the next step.
            OperationResult result = OperationServiceHelper.executeOperate("submit", "ap_invoice", new Long[] {invoice.getLong("id") }, operateOption);
            OperationHelper.assertResult(result);
            OperationResult auditResult = OperationServiceHelper.executeOperate("audit", "ap_invoice", new Long[] {invoice.getLong("id") }, operateOption);
            OperationHelper.assertResult(auditResult);
        }

        logger.info("CoordinationInvoiceService writeBackFinApAndInvoice needAssignFinApIds is：" + needAssignFinApIds);
        // Automatic assignment runs after any audit, without creating conversion links. The
        // bill-to-invoice relations for all loaded payables are then built through InvoiceHelper.
        if (!ObjectUtils.isEmpty(needAssignFinApIds)) {
            AssignInvoiceParam assignInvoiceParam = new AssignInvoiceParam();
            assignInvoiceParam.setBillIds(needAssignFinApIds).setAutoAssign(true).setCreateBOTP(false);
            IAssignInvoiceService assignInvoiceService =
                (IAssignInvoiceService) ArApServiceAPIFactory.getService(ApInvoiceServiceEnum.FINAPASSIGNINVOICE.getValue());
            assignInvoiceService.assign(assignInvoiceParam);
        }

        // 建立应付单与发票之间的对应关系
        InvoiceHelper.processInvoiceBOTPRelation(finApBills);

        logger.info("CoordinationInvoiceService writeBackFinApAndInvoice end");
    }

    /**
     * 回写发票明细的核心单据类型、核心单据号和核心单据行号。
     *
     * @param invoice 发票对象
     */
    private void writeBackInvoice(DynamicObject invoice) {

        // When nothing was collected, the invoice object is saved as it is, so fields the caller
        // set on it (receivablessupp, asstacttype, isreffin, businesssource) are still kept.
        if (ObjectUtils.isEmpty(invoiceEntryCoreInfoMap)) {
            SaveServiceHelper.save(new DynamicObject[] {invoice });
            return;
        }

        logger.info("CoordinationInvoiceService updateInvoices begin");
        // Each invoice row is looked up by its own id in the map that constructCoordinationMap
        // filled for this invoice.
        DynamicObjectCollection entry = invoice.getDynamicObjectCollection("entry");
        for (DynamicObject invRow : entry) {
            List<Map<String, Object>> coreInfoMaps = invoiceEntryCoreInfoMap.get(invRow.getLong("id"));
            if (ObjectUtils.isEmpty(coreInfoMaps)) {
                continue;
            }
            // When a row matched several receivable lines, only the first core info in its list is
            // written.
            Map<String, Object> coreInfoMap = coreInfoMaps.get(0);
            Object eCoreBillType = coreInfoMap.get("e_corebilltype");
            Object eCoreBillNo = coreInfoMap.get("e_corebillno");
            Object eCoreBillEntrySeq = coreInfoMap.get("e_corebillentryseq");
            // The core bill type is written only when it is present, while the core bill number
            // and line sequence are always overwritten, even with null.
            if (!ObjectUtils.isEmpty(eCoreBillType)) {
                invRow.set("corebilltype", eCoreBillType);
            }
            invRow.set("corebillno", eCoreBillNo);
            invRow.set("corebillentryseq", eCoreBillEntrySeq);
        }

        SaveServiceHelper.save(new DynamicObject[] {invoice });
        // The shared map is cleared after the save, so the next invoice handled by this instance
        // does not reuse these entries. This is the only place it is cleared.
        invoiceEntryCoreInfoMap.clear();

        logger.info("CoordinationInvoiceService updateInvoices end");

    }

    /**
     * 根据简化发票明细、原始单据行和财务应收单行的关联关系，构建财务应收单id=>发票可用金额，
     * 同时记录发票明细对应的核心单据信息。
     */
    private Map<Long, BigDecimal> constructCoordinationMap(DynamicObject invoice) {
        logger.info("CoordinationInvoiceService constructCoordinationMap begin");

        // Simplified invoices are matched on the same code and number as the pool invoice.
        QFilter filter = new QFilter("invoicecode", "=", invoice.getString("invoicecode"));
        filter.and(new QFilter("invoiceno", "=", invoice.getString("invoiceno")));

        // 查询简化发票及其明细
        DynamicObjectCollection simVatInvoices =
            QueryServiceHelper.query("sim_vatinvoice", "id,invoicecode,invoiceno,items.id,items.seq,orderno", new QFilter[] {filter });
        // Returns null, not an empty map, when nothing matches. The caller's isEmpty check covers
        // both cases.
        if (simVatInvoices.isEmpty()) {
            return null;
        }
        // 简化发票明细id=>发票明细序号
        List<String> orderNoList = new ArrayList<>(2);
        Map<Long, Integer> vatInvEntryId4SeqMap = new HashMap<>(16);
        // The items.* selectors give one row per simplified invoice item. Each row adds its item
        // id and sequence, and its order number, so duplicate order numbers are possible.
        for (DynamicObject simVatInvoice : simVatInvoices) {
            long itemId = simVatInvoice.getLong("items.id");
            vatInvEntryId4SeqMap.put(itemId, simVatInvoice.getInt("items.seq"));
            orderNoList.add(simVatInvoice.getString("orderno"));
        }

        logger.info("CoordinationInvoiceService constructCoordinationMap vatInvEntryId4SeqMap is :" + vatInvEntryId4SeqMap);

        // 查询简化发票明细id=>原始单据id、原始单据行id及价税合计
        Map<Long, List<Map<String, Object>>> vatEntryIdInfoMap = queryVatEntryAndOriginalEntryRelation(orderNoList);

        // The relation map is keyed by simplified item id. Each value lists original bill ids,
        // original line ids and line totals.
        logger.info("CoordinationInvoiceService constructCoordinationMap vatEntryIdInfoMap is :" + vatEntryIdInfoMap);

        // 简化原始单据id
        List<Long> simOriginalBillIds = new ArrayList<>(16);
        // 简化发票明细id => 简化原始单据行id
        Map<Long, List<Long>> vatInvEntry4SimOriginalEntryMap = new HashMap<>(16);
        // 简化发票原始单据行id => 发票价税合计总额
        Map<Long, BigDecimal> originalEntry4TotalInvAmtMap = new HashMap<>(16);
        for (Entry<Long, List<Map<String, Object>>> entry : vatEntryIdInfoMap.entrySet()) {
            List<Map<String, Object>> oriEntryInfoList = entry.getValue();
            Long vatEntryId = entry.getKey(); // 简化发票明细id
            for (Map<String, Object> oriEntryInfo : oriEntryInfoList) {
                // Ids are parsed through String.valueOf, so Integer, Long or String values all
                // work. A missing value becomes "null" and throws NumberFormatException.
                long simOriginalBillId = Long.parseLong(String.valueOf(oriEntryInfo.get("simOriginalBillId")));
                long simOriginalBillentryId = Long.parseLong(String.valueOf(oriEntryInfo.get("simOriginalBillEntryId")));
                BigDecimal simOriginalBillentryPriceTax = (BigDecimal) oriEntryInfo.get("simOriginalBillEntryPriceTax");
                simOriginalBillIds.add(simOriginalBillId);

                // getOrDefault followed by put stores the new list the first time an item id is
                // seen.
                List<Long> originalEntryIdList = vatInvEntry4SimOriginalEntryMap.getOrDefault(vatEntryId, new ArrayList<>(8));
                originalEntryIdList.add(simOriginalBillentryId);
                vatInvEntry4SimOriginalEntryMap.put(vatEntryId, originalEntryIdList);

                BigDecimal originalEntryPriceTax = originalEntry4TotalInvAmtMap.getOrDefault(simOriginalBillentryId, BigDecimal.ZERO);
                if (simOriginalBillentryPriceTax != null) {
                    originalEntryPriceTax = originalEntryPriceTax.add(simOriginalBillentryPriceTax);
                }
                originalEntry4TotalInvAmtMap.put(simOriginalBillentryId, originalEntryPriceTax);
            }
        }

        logger.info("CoordinationInvoiceService constructCoordinationMap vatInvEntry4SimOriginalEntryMap is :" + vatInvEntry4SimOriginalEntryMap);
        logger.info("CoordinationInvoiceService constructCoordinationMap originalEntry4TotalInvAmtMap is :" + originalEntry4TotalInvAmtMap);

        // 简化原始单据行id => 下游财务应收单的BFRowId
        Map<Long, BFRowId> simOriginalEntry4ArBFRowIdMap = BOTPHelper.loadNearSrcBFRowIdMap("sim_original_bill", "sim_original_bill_item",
            simOriginalBillIds.toArray(new Long[0]), originalEntry4TotalInvAmtMap.keySet().toArray(new Long[0]), "ar_finarbill");
        // The conversion lookup gives the nearest downstream receivable row for each original
        // line. The entry id goes into the line map and the bill id into the filter set.
        Map<Long, Long> simOriginalEntry4ArEntryMap = new HashMap<>(32);
        Set<Long> allFinArBillIds = new HashSet<>(32);
        for (Entry<Long, BFRowId> entrySet : simOriginalEntry4ArBFRowIdMap.entrySet()) {
            Long simOriginalEntryId = entrySet.getKey();
            BFRowId finArBfRowId = entrySet.getValue();
            simOriginalEntry4ArEntryMap.put(simOriginalEntryId, finArBfRowId.getEntryId());
            allFinArBillIds.add(finArBfRowId.getBillId());
        }

        // 只取relationpay为true的财务应收单
        QFilter filter11 = new QFilter("entry.id", "in", simOriginalEntry4ArEntryMap.values());
        // Receivables without relationpay drop out here. Their lines then get no core info and no
        // amount below.
        filter11.and(new QFilter("relationpay", "=", Boolean.TRUE));
        filter11.and(new QFilter("id", "in", allFinArBillIds));
        String selectors = "id,entry.id,entry.e_corebilltype,entry.e_corebillno,entry.e_corebillentryseq";
        DynamicObjectCollection finArBills = QueryServiceHelper.query("ar_finarbill", selectors, new QFilter[] {filter11 });
        // 财务应收单行id=>核心单据信息
        Map<Long, Map<String, Object>> finArCoreInfoMap = new HashMap<>(32);
        // 财务应收单行id => 财务应收单id
        Map<Long, Long> finArEntry4BillIdMap = new HashMap<>(32);
        // The entry.* selectors give one row per receivable line. The core bill type, number and
        // line sequence are stored by line id.
        for (DynamicObject finArBill : finArBills) {
            finArEntry4BillIdMap.put(finArBill.getLong("entry.id"), finArBill.getLong("id"));
            String coreBillType = finArBill.getString("entry.e_corebilltype");
            String coreBillNo = finArBill.getString("entry.e_corebillno");
            int coreBillEntrySeq = finArBill.getInt("entry.e_corebillentryseq");
            Map<String, Object> coreInfoMap = new HashMap<>(4);
            coreInfoMap.put("e_corebilltype", coreBillType);
            coreInfoMap.put("e_corebillno", coreBillNo);
            coreInfoMap.put("e_corebillentryseq", coreBillEntrySeq);
            finArCoreInfoMap.put(finArBill.getLong("entry.id"), coreInfoMap);
        }

        // Core info is grouped by the simplified item's sequence number, because pool invoice rows
        // are matched by sequence, not by id.
        Map<Integer, List<Map<String, Object>>> simVatSeq4CoreInfoMap = new HashMap<>(8);
        for (Entry<Long, Integer> entrySet : vatInvEntryId4SeqMap.entrySet()) {
            Long itemId = entrySet.getKey();
            Integer simVatSeq = entrySet.getValue();
            List<Long> tempSimOriginalEntryIds = vatInvEntry4SimOriginalEntryMap.get(itemId);
            if (ObjectUtils.isEmpty(tempSimOriginalEntryIds)) {
                continue;
            }

            for (Long tempSimOriginalEntryId : tempSimOriginalEntryIds) {
                // 原始单据行对应的财务应收单行id
                Long finArEntryId = simOriginalEntry4ArEntryMap.get(tempSimOriginalEntryId);
                // Original lines with no downstream receivable line, or whose receivable was
                // filtered out, add nothing to the group.
                if (ObjectUtils.isEmpty(finArEntryId)) {
                    continue;
                }
                // 该财务应收单行的核心单据信息
                Map<String, Object> coreInfoMap = finArCoreInfoMap.get(finArEntryId);
                if (ObjectUtils.isEmpty(coreInfoMap)) {
                    continue;
                }
                List<Map<String, Object>> coreInfoMaps = simVatSeq4CoreInfoMap.getOrDefault(simVatSeq, new ArrayList<>(8));
                coreInfoMaps.add(coreInfoMap);
                simVatSeq4CoreInfoMap.put(simVatSeq, coreInfoMaps);
            }
        }

        // 按发票明细序号匹配核心单据信息
        DynamicObjectCollection entry = invoice.getDynamicObjectCollection("entry");
        // A pool invoice row is matched when its e_inventryseq equals a simplified item sequence.
        // Matches are stored in the shared instance map for writeBackInvoice.
        for (DynamicObject invRow : entry) {
            int eInvEntrySeq = invRow.getInt("e_inventryseq");
            List<Map<String, Object>> coreInfoMaps = simVatSeq4CoreInfoMap.get(eInvEntrySeq);
            if (ObjectUtils.isEmpty(coreInfoMaps)) {
                continue;
            }
            invoiceEntryCoreInfoMap.put(invRow.getLong("id"), coreInfoMaps);
        }

        logger.info("CoordinationInvoiceService constructCoordinationMap invoiceEntryCoreInfoMap is :" + invoiceEntryCoreInfoMap);

        // 汇总每张财务应收单的发票可用额
        Map<Long, BigDecimal> finAr4ApInvoiceAmtMap = new HashMap<>(8);
        // Totals are added up per receivable bill. For example, original lines with 100 and 50
        // that both lead to lines of AR 31 give AR 31 = 150. Lines with no amount, or whose
        // receivable was dropped, are skipped.
        for (Entry<Long, Long> entrySet : simOriginalEntry4ArEntryMap.entrySet()) {
            Long simOriginalEntryId = entrySet.getKey();
            Long finArEntryId = entrySet.getValue();
            BigDecimal simOriginalEntryTotalInvAmt = originalEntry4TotalInvAmtMap.get(simOriginalEntryId);
            if (simOriginalEntryTotalInvAmt == null) {
                continue;
            }

            Long finArBillId = finArEntry4BillIdMap.get(finArEntryId);
            if (finArBillId == null) {
                continue;
            }

            BigDecimal finArTotalInvAmt = finAr4ApInvoiceAmtMap.getOrDefault(finArBillId, BigDecimal.ZERO);
            finArTotalInvAmt = finArTotalInvAmt.add(simOriginalEntryTotalInvAmt);
            // 应收单id=>可用额。
            finAr4ApInvoiceAmtMap.put(finArBillId, finArTotalInvAmt);
        }

        logger.info("CoordinationInvoiceService constructCoordinationMap finAr4ApInvoiceAmtMap is :" + finAr4ApInvoiceAmtMap);
        logger.info("CoordinationInvoiceService constructCoordinationMap end");
        return finAr4ApInvoiceAmtMap;
    }

    /**
     * 通过标准发票，生成进项票分录，给进项票分录赋值
     *
     * @param finApBill 财务应付单
     * @param invoice 标准发票对象
     * @param canUseAmt 可用额
     */
    private void finApInvEntrySetValue(DynamicObject finApBill, DynamicObject invoice, BigDecimal canUseAmt) {
        // A new row is appended on every call. Existing rows for the same invoice are not checked.
        DynamicObjectCollection invEntry = finApBill.getDynamicObjectCollection("inventry");
        // 生成一行发票分录
        DynamicObject invRow = invEntry.addNew();
        invRow.set("invid", invoice.getLong("id"));
        invRow.set("i_billno", invoice.getString("billno"));
        invRow.set("i_invoicetype", invoice.getString("invoicetype"));
        invRow.set("i_invoicetypef7", invoice.get("invoicetypef7"));
        invRow.set("i_invoicecode", invoice.getString("invoicecode"));
        invRow.set("i_invoiceno", invoice.getString("invoiceno"));
        invRow.set("i_invoicedate", invoice.getDate("issuedate"));
        invRow.set("i_pricetaxtotal", invoice.getBigDecimal("pricetaxtotal"));
        // The row's tax rate comes from InvoiceCollectHelper.calculateTaxRate instead of the
        // invoice's stored rate.
        invRow.set("i_taxrate", InvoiceCollectHelper.calculateTaxRate(invoice));
        invRow.set("i_tax", invoice.getBigDecimal("tax"));
        invRow.set("i_amount", invoice.getBigDecimal("amount"));

        // PLANE、PAYLETTER类型的发票，i_amount取价税合计减去税额
        String invoiceType = invoice.getString("invoicetype");
        // For these two invoice types the amount is the total minus the tax. For example, total
        // 106 and tax 6 give 100.
        if ("PLANE".equals(invoiceType) || "PAYLETTER".equals(invoiceType)) {
            invRow.set("i_amount", invoice.getBigDecimal("pricetaxtotal").subtract(invoice.getBigDecimal("tax")));
        }

        invRow.set("i_asstactname", invoice.getString("asstactname"));
        invRow.set("i_buyername", invoice.getString("buyername"));
        invRow.set("i_istaxdeduction", invoice.getBoolean("istaxdeduction"));
        invRow.set("i_remark", invoice.getString("remark"));
        // The coordinated source type marks the row, and writeOffInv, getNeedProcessFinApBills,
        // adjustDiffBillArticulate and writeBackFinApAndInvoice all select rows by it.
        invRow.set("i_srctype", InvoiceSrcTypeEnum.COORDINATEINVOICE.getValue());
        invRow.set("i_issupplement", "0");
        invRow.set("i_serialno", invoice.getString("serialno"));
        // The available amount is the caller's value, which may already be netted, not the invoice
        // total.
        invRow.set("i_canuseamt", canUseAmt);
        invRow.set("i_currency", invoice.getDynamicObject("currency"));
    }

    /**
     * 按流水号查询发票
     * 
     * @param serialNo 流水号
     * @return 发票
     */
    private DynamicObject getInvoices(String serialNo) {
        String selectors =
            "invoicecode,invoiceno,e_inventryseq,billno,invoicetype,invoicetypef7,issuedate,pricetaxtotal,taxrate,tax,amount,asstactname,buyername,istaxdeduction,remark,serialno,currency,receivablessupp,asstacttype,isreffin,businesssource,org,corebilltype,corebillno,corebillentryseq";
        // Loads the invoice by serial number, including its entry sequence and core bill fields,
        // which the mapping and write-back read and change.
        return BusinessDataServiceHelper.loadSingle("ap_invoice", selectors, new QFilter[] {new QFilter("serialno", "=", serialNo) });
    }

    /**
     * 进项票-查询+下载发票
     * 
     * @param invoiceParam 协同参数
     * @return 发票
     */
    private DynamicObject downloadInvoiceAndSave(Map<String, Object> invoiceParam) {

        // Unboxes the orgid value. A null value throws a NullPointerException, and a value that is
        // not a Long throws a ClassCastException.
        long orgId = (Long) invoiceParam.get("orgid");
        DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
        // 获取组织的发票云配置
        InvoiceCloudCfg config = KingdeeInvoiceCloudConfig.getConfig(org);

        // The buyer tax number from the org's invoice cloud configuration is added to the caller's
        // map before the download call reads it.
        String buyerTaxNo = config.getTaxRegnum();
        List<InvoiceVO> invoiceVOs = new ArrayList<>();
        invoiceParam.put("buyerTaxNo", buyerTaxNo);
        // The download helper fills invoiceVOs. An empty list means nothing was found, and null is
        // returned.
        APIHelper.invDownloadByNo(invoiceParam, invoiceVOs);
        if (invoiceVOs.isEmpty()) {
            return null;
        }
        // 进项票入票池
        Invoice4CloudResolveService resolveService =
            (Invoice4CloudResolveService) ArApServiceAPIFactory.getService(ApInvoiceServiceEnum.CLOUDJSONRESOLVE.getValue());
        InvoiceResolveParam resolveParam = new InvoiceResolveParam();
        resolveParam.setOrgId(orgId).setBizType((String) invoiceParam.get("biztype"));
        // The resolve service creates pool invoices from the downloaded data, and only the first
        // one returned is used.
        List<DynamicObject> invoices = resolveService.genInvoice(resolveParam, invoiceVOs);
        return ObjectUtils.isEmpty(invoices) ? null : invoices.get(0);
    }

    /**
     * 财务应付单关联发票失败时，向创建人发送MC提醒。
     * 
     * @param failInvUserIds 关联失败的财务应付单创建人id
     * @param failInvApBillNos 关联失败的财务应付单单号
     * @param invoiceBillNo 收票单单号
     */
    private void sendMessageByInvFail(Set<Long> failInvUserIds, Set<String> failInvApBillNos, String invoiceBillNo) {
        logger.info("CoordinationInvoiceService sendMessageByInvFail failInvUserIds is : " + failInvUserIds);
        // With no failed bill, no message is built or sent.
        if (failInvUserIds.isEmpty()) {
            return;
        }

        String title = ResManager.loadKDString("内部往来业务发票关联应付失败提醒。", "CoordinationInvoiceService_1", "fi-ap-business", new Object[] {});
        // The body lists the failed bill numbers in set order, followed by the two linking
        // conditions, each on its own line.
        String content = String
            .format(ResManager.loadKDString(
                "您好。内部往来业务财务应付单%1$s，所关联的财务应收单已全额开票并生成收票单%2$s，由于财务应付单不满足自动关联发票条件，请及时关注并手工关联。应付自动关联发票条件：",
                "CoordinationInvoiceService_2", "fi-ap-business", new Object[] {}), String.join(",", failInvApBillNos), invoiceBillNo)
            + "\n"
            + ResManager.loadKDString("应收协同生成应付：财务应付单的单据状态为暂存或已提交并且财务应付单未关联发票。", "CoordinationInvoiceService_3", "fi-ap-business",
                new Object[] {})
            + "\n"
            + ResManager.loadKDString("应付协同生成应收：财务应付单未关联发票。", "CoordinationInvoiceService_4", "fi-ap-business", new Object[] {});
        sendMCMessage(title, content, new ArrayList<>(failInvUserIds));
    }

    /**
     * 发票下载失败时，向相关财务应付单的创建人发送MC提醒。
     * 
     * @param coordinateParam 协同参数
     */
    private void downloadInvoiceSendMessage(Map<String, Object> coordinateParam) {
        // 发票号码和发票代码
        Object invoiceNo = coordinateParam.get("invoiceno");
        Object invoiceCode = coordinateParam.get("invoicecode");

        // Uses the same code-and-number match as constructCoordinationMap, reading only the order
        // numbers.
        QFilter filter = new QFilter("invoicecode", "=", invoiceCode);
        filter.and(new QFilter("invoiceno", "=", invoiceNo));

        // 查询简化发票的订单号
        DynamicObjectCollection simVatInvoices = QueryServiceHelper.query("sim_vatinvoice", "orderno", new QFilter[] {filter });
        List<String> orderNoList = new ArrayList<>(2);
        for (DynamicObject simVatInvoice : simVatInvoices) {
            orderNoList.add(simVatInvoice.getString("orderno"));
        }
        Map<Long, List<Map<String, Object>>> vatEntryIdInfoMap = queryVatEntryAndOriginalEntryRelation(orderNoList);

        List<Long> simOriginalBillIds = new ArrayList<>(16);
        List<Long> simOriginalEntryIds = new ArrayList<>(16);
        for (Entry<Long, List<Map<String, Object>>> entry : vatEntryIdInfoMap.entrySet()) {
            List<Map<String, Object>> oriEntryInfoList = entry.getValue();
            for (Map<String, Object> oriEntryInfo : oriEntryInfoList) {
                Object simOriginalBillId = oriEntryInfo.get("simOriginalBillId");
                Object simOriginalBillentryId = oriEntryInfo.get("simOriginalBillEntryId");
                // Unlike constructCoordinationMap, null ids are skipped here instead of being
                // parsed.
                if (simOriginalBillId != null) {
                    simOriginalBillIds.add(Long.parseLong(String.valueOf(simOriginalBillId)));
                }
                if (simOriginalBillentryId != null) {
                    simOriginalEntryIds.add(Long.parseLong(String.valueOf(simOriginalBillentryId)));
                }
            }
        }

        // Finds the downstream receivable bill ids for the original bills and lines, then flattens
        // them into one list.
        Map<Long, List<Long>> simOriginal4ArBillMap =
            BOTPNewHelper.loadNearSourceBillIds("sim_original_bill", "sim_original_bill_item", simOriginalBillIds.toArray(new Long[0]),
                simOriginalEntryIds.toArray(new Long[0]), "ar_finarbill");
        List<Long> allFinArBillIds = new ArrayList<>(16);
        for (Entry<Long, List<Long>> entrySet : simOriginal4ArBillMap.entrySet()) {
            allFinArBillIds.addAll(entrySet.getValue());
        }

        // 查询出来所对应的应收单信息
        DataSet finArDataSet =
            QueryServiceHelper.queryDataSet("query_finar", "ar_finarbill", "id,sourcebillid,sourcebilltype", new QFilter[] {new QFilter("id", "in", allFinArBillIds) }, "");
        // 由财务应付单协同生成的财务应收单的来源应付单id
        List<Long> apArCoorApIds = new ArrayList<>(8);
        // 其余财务应收单id
        List<Long> arApCoorArIds = new ArrayList<>(8);
        List<Long> userIds = new ArrayList<>(8);
        for (Row arRow : finArDataSet) {
            // A receivable generated from a payable leads to the creator of that source payable.
            // Any other receivable leads to the creators of the payables generated from it.
            if ("ap_finapbill".equals(arRow.getString("sourcebilltype"))) {
                apArCoorApIds.add(Long.parseLong(arRow.getString("sourcebillid")));
            } else {
                arApCoorArIds.add(arRow.getLong("id"));
            }
        }
        finArDataSet.close();

        // 查询由这些财务应收单协同生成的财务应付单的创建人
        if (!arApCoorArIds.isEmpty()) {
            // Finds the payables whose source id is one of these receivables and collects their
            // creators.
            DataSet finApDataSet = QueryServiceHelper.queryDataSet("query_finap", "ap_finapbill", "creator", new QFilter[] {new QFilter("sourcebillid", "in", arApCoorArIds) },
                "");
            for (Row apRow : finApDataSet) {
                userIds.add(apRow.getLong("creator"));
            }
            finApDataSet.close();
        }

        if (!apArCoorApIds.isEmpty()) {
            DataSet finApDataSet =
                QueryServiceHelper.queryDataSet("query_finap", "ap_finapbill", "creator", new QFilter[] {new QFilter("id", "in", apArCoorApIds) }, "");
            for (Row apRow : finApDataSet) {
                userIds.add(apRow.getLong("creator"));
            }
            finApDataSet.close();
        }

        // The message is sent only when at least one creator was found, and it carries the same
        // text as the exception thrown in issueInvoice.
        if (!userIds.isEmpty()) {
            // 发送MC消息提醒--不区分状态
            String title = ResManager.loadKDString("内部往来业务发票下载失败提醒。", "CoordinationInvoiceService_11", "fi-ap-business", new Object[] {});
            String invoiceCodeAndNoMessage = getInvoiceCodeAndNoMessage(invoiceNo, invoiceCode);
            String content = String
                .format(ResManager.loadKDString("进项票池不存在以下发票，自动收票失败。%1$s。", "CoordinationInvoiceService_10", "fi-ap-business", new Object[] {}), invoiceCodeAndNoMessage);
            sendMCMessage(title, content, new ArrayList<>(userIds));
        }
    }

    /**
     * Sends one message-center message to all given users, with the type set to message, a
     * localized sender and tag, and the app set to ap. The batch result is only logged.
     */
    private void sendMCMessage(String title, String content, List<Long> userIds) {
        // 提醒的消息
        MessageInfo messageInfo = new MessageInfo();
        messageInfo.setType("message");
        // 消息标题
        messageInfo.setTitle(title);
        // 消息内容
        messageInfo.setContent(content);
        // 消息接收人id，以List的形式提交
        messageInfo.setUserIds(userIds);
        // 发送人名称
        messageInfo.setSenderName(ResManager.loadKDString("财务云", "CoordinationInvoiceService_5", "fi-ap-business", new Object[] {}));
        // 设置消息标签
        messageInfo.setTag(ResManager.loadKDString("必读", "CoordinationInvoiceService_0", "fi-ap-business", new Object[] {}));
        // 设置消息渠道--消息中心
        messageInfo.setNotifyType(MessageChannels.MC.getNumber());
        // 设置应用ID--ap
        messageInfo.setNestAppid("ap");
        messageInfo.setSource("ap");
        // 发送消息中心的消息
        Map<String, Object> result = MessageCenterServiceHelper.batchSendMessages(Collections.singletonList(messageInfo));
        logger.info("CoordinationInvoiceService sendMCMessage result : " + result);
    }

    /**
     * 拼接发票号码和发票代码的提示信息
     * 
     * @param invoiceNo 发票号码
     * @param invoiceCode 发票代码
     * @return 拼接的字符串结果
     */
    private String getInvoiceCodeAndNoMessage(Object invoiceNo, Object invoiceCode) {
        // Uses a code-only text when just the code is present and a number-only text when just the
        // number is present. In every other case, including when both are missing, it formats both
        // values.
        String invoiceCodeAndNoMessage = null;
        if (ObjectUtils.isEmpty(invoiceNo) && !ObjectUtils.isEmpty(invoiceCode)) {
            invoiceCodeAndNoMessage = String.format(ResManager.loadKDString("发票代码：%1$s", "CoordinationInvoiceService_12", "fi-ap-business", new Object[] {}), invoiceCode);
        } else if (!ObjectUtils.isEmpty(invoiceNo) && ObjectUtils.isEmpty(invoiceCode)) {
            invoiceCodeAndNoMessage = String.format(ResManager.loadKDString("发票号码：%1$s", "CoordinationInvoiceService_13", "fi-ap-business", new Object[] {}), invoiceNo);
        } else {
            invoiceCodeAndNoMessage = String.format(ResManager.loadKDString("发票号码：%1$s，发票代码：%2$s", "CoordinationInvoiceService_14", "fi-ap-business", new Object[] {}),
                invoiceNo, invoiceCode);
        }
        return invoiceCodeAndNoMessage;
    }

    /**
     * 获取发票分录对应的原始单据信息。
     *
     * @param orderNoList 简化发票的订单号
     * @return 简化发票明细id => 原始单据id、原始单据行id、原始单据行价税合计、发票id
     */
    private Map<Long, List<Map<String, Object>>> queryVatEntryAndOriginalEntryRelation(List<String> orderNoList) {
        // The logger gets {} placeholders and the argument.
        logger.info("获取发票分录对应的发票信息, 请求参数： {}", orderNoList);
        // Calls the sim service in the imc app with the order number list, and expects a JSON
        // string back.
        String result = (String) DispatchServiceHelper.invokeBizService("imc", "sim", "SimBillRelationInvoiceImpl", "queryBillInvRelation", new Object[] {orderNoList });
        logger.info("获取发票分录对应的发票信息： {}, 返回值：{}", orderNoList, result);
        // An empty or missing response gives an empty map, so callers loop over nothing.
        Map<String, Object> vatEntryIdInfoMap = (Map<String, Object>)JSONObject.parseObject(result, Map.class);
        if (ObjectUtils.isEmpty(vatEntryIdInfoMap)) {
            return new HashMap<>(8);
        }
        Map<Long, List<Map<String, Object>>> finalResult = new HashMap<>(8);
        String code = (String)vatEntryIdInfoMap.get("code");

        // Only response code "0" is read. Any other code, or missing data, gives an empty result.
        if ("0".equals(code)) {
            JSONArray data = (JSONArray)vatEntryIdInfoMap.get("data");
            if (data == null) {
                return new HashMap<>(8);
            }
            for (Object dataObj : data) {
                JSONObject dataJson = (JSONObject)dataObj;
                // Each data element is keyed by its invoiceEntryId read as a Long. A later element
                // with the same id replaces the earlier list.
                Long key = (Long)dataJson.get("invoiceEntryId");
                JSONArray billInvoiceRelations = (JSONArray)dataJson.get("billInvoiceRelations");
                List<Map<String, Object>> valueList = new ArrayList<>(8);
                for (Object billInvoiceRelation : billInvoiceRelations) {
                    Map<String, Object> valueMap = new HashMap<>(8);
                    JSONObject o1 = (JSONObject)billInvoiceRelation;
                    // Copies the four relation fields per element, under the keys that
                    // constructCoordinationMap and downloadInvoiceSendMessage read.
                    valueMap.put("simOriginalBillEntryPriceTax", o1.get("simOriginalBillEntryPriceTax"));
                    valueMap.put("simOriginalBillId", o1.get("simOriginalBillId"));
                    valueMap.put("invoiceId", o1.get("invoiceId"));
                    valueMap.put("simOriginalBillEntryId", o1.get("simOriginalBillEntryId"));
                    valueList.add(valueMap);
                }
                finalResult.put(key, valueList);
            }
        }
        logger.info("获取发票分录对应的发票信息 finalResult： {},", finalResult);
        return finalResult ;
    }
}
