/*
 * Checks whether a receipt bill and its payment bills may go through refund or renote handling.
 * validate parses the JSON parameter and checks that the settlement organisations of the receipt
 * and payment entries match. It then always checks that the receipt bill has no live settle
 * record. Depending on isExecuteNewLogic, it next either compares each refund amount with the
 * settleable amount of the payment entry, or rejects payment bills that already have
 * payment-receipt or payment self-offset settle records. Each check throws KDBizException on
 * failure, and validate turns any exception into a failed Result inside a rolled-back transaction.
 */
package kd.fi.ap.mservice;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.mservice.helper.RefundAndRenoteServiceHelper;
import kd.fi.ap.vo.PayRefundEntryInfo;
import kd.fi.ap.vo.RefundAndRenoteParam;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.helper.SettleRecordQueryHelper;
import kd.fi.arapcommon.service.helper.PayBillHandleHelper;
import kd.fi.arapcommon.vo.Result;

public class RefundAndRenoteValidateService {
    private static final Log logger = LogFactory.getLog(RefundAndRenoteValidateService.class);


    //校验收款单、付款单是否允许进行退款/退票处理
    public Result validate(String paramJson) {
        logger.info("RefundAndRenoteValidateService.validate param:" + paramJson);
        // Parsing happens outside the try, so an exception from confirmConvertParam goes to the
        // caller rather than into a failed Result.
        RefundAndRenoteParam param = RefundAndRenoteServiceHelper.confirmConvertParam(paramJson);
        logger.info("RefundAndRenoteValidateService.validate param convert result:" + JSON.toJSONString(param));
        // TX.required takes part in a caller transaction if one is running, so markRollback below
        // can affect that caller's work.
        try (TXHandle tx = TX.required("RefundAndRenoteValidate")) {
            try {
                // Duplicate payment ids from several entries of one bill collapse into one; this
                // set is only used by the old-logic branch.
                Set<Long> payIds = param.getPayInfos().stream().map(PayRefundEntryInfo::getPayId).collect(Collectors.toSet());
                Long recId = param.getRecId();
                //校验收款单与付款单的结算组织是否一致
                this.validateRecPaySettOrgIsSame(recId, param);
                boolean isExecuteNewLogic = RefundAndRenoteServiceHelper.isExecuteNewLogic();
                if (isExecuteNewLogic) {
                    // 收款单是否进行过结算，付款单退款金额是否超过可结算金额
                    this.validateRecBillIsExistSettleRecord(recId);
                    this.validatePayBillRefundAmtIsOverUnSettleAmt(param);

                } else {
                    // 收款单是否进行过结算
                    this.validateRecBillIsExistSettleRecord(recId);
                    // 是否进行了收付结算
                    this.validatePayBillIsExistSettleRecord(payIds);
                }
                // Success comes back only when every check ran without throwing.
                return Result.success();
            } catch (Exception e) {
                logger.error(e);
                tx.markRollback();
                // Exceptions are logged and returned as a Result, so callers must inspect the
                // Result instead of catching.
                return Result.ex(e);
            }

        }
    }


    /**
     * 付款单存在提交状态下的“应付付款”、“应收退款”结算记录，不允许进行退款处理。
     * 付款单存在异币别的“应付付款”、“应收退款”结算记录，不允许进行退款处理。
     * 付款单可结算金额（付款单分录未清项 + 当前付款单分录关联“应付付款”、“应收退款”结算记录的结算金额）小于退款单分录选择的付款单分录退款金额时，不允许进行退款/退票处理。
     */
    private void validatePayBillRefundAmtIsOverUnSettleAmt(RefundAndRenoteParam param) {
        // Loads the APPAYSETTLE and ARPAYSETTLE settle records on these payment bills that are
        // neither written off nor write-off records, then checks them in three passes.
        Set<Long> payIds = param.getPayInfos().stream().map(PayRefundEntryInfo::getPayId).collect(Collectors.toSet());
        List<DynamicObject> settleRecords = this.getSettleRecords(payIds);
        for (DynamicObject settleRecord : settleRecords) {
            long mainCurrency = settleRecord.getLong("maincurrency.id");
            String billStatus = settleRecord.getString("billstatus");
            // Any record with status "B" fails the whole check before any amount is compared.
            if ("B".equals(billStatus)) {
                throw new KDBizException(ResManager.loadKDString("付款单存在提交态的“应付付款”/“应收退款”结算记录，不允许进行退款/退票处理。", "RefundAndRenoteValidateService_4", "fi-ap-mservice", new Object[0]));
            }
            DynamicObjectCollection entries = settleRecord.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entries) {
                long asstCurrency = entry.getLong("currency.id");
                // Every entry currency must equal the main currency of its record; one
                // mixed-currency record rejects the refund.
                if (mainCurrency != asstCurrency) {
                    throw new KDBizException(ResManager.loadKDString("付款单存在异币别的“应付付款”/“应收退款”结算记录，不允许进行退款/退票处理。", "RefundAndRenoteValidateService_3", "fi-ap-mservice", new Object[0]));
                }
            }
        }
        // 付款单分录id - 退款金额
        Map<Long, BigDecimal> payEntryIdToRefundAmt = new HashMap<>(8);
        List<PayRefundEntryInfo> payInfos = param.getPayInfos();

        for (PayRefundEntryInfo payInfo : payInfos) {
            // If the same entry id appears twice, the later refund amount replaces the earlier
            // one.
            payEntryIdToRefundAmt.put(payInfo.getEntryId(), payInfo.getEntryRefundAmt());
        }
        // 付款单分录id - 未清金额
        Map<Long, BigDecimal> payEntryIdToUnSettleAmt = new HashMap<>(8);
        QFilter[] payFilter = {new QFilter("id", "in", payIds)};
        DynamicObject[] payBills = PayBillHandleHelper.loadPay(payFilter);
        for (DynamicObject payBill : payBills) {
            DynamicObjectCollection entries = payBill.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entries) {
                // The start value for each payment entry is its e_unsettledamt.
                payEntryIdToUnSettleAmt.put(entry.getLong("id"), entry.getBigDecimal("e_unsettledamt"));
            }
        }
        // 付款单分录未清项 + 当前付款单分录关联“应付付款”、“应收退款”结算记录的结算金额
        for (DynamicObject settleRecord : settleRecords) {
            DynamicObjectCollection entries = settleRecord.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entries) {
                long payEntryId = entry.getLong("billentryid");
                BigDecimal unSettleAmt = payEntryIdToUnSettleAmt.get(payEntryId);
                // Settle entries pointing at entries not found in the loaded payment bills are
                // skipped.
                if (unSettleAmt != null) {
                    BigDecimal recordSettleAmt = entry.getBigDecimal("settleamt");
                    // Settled amounts are added back: e_unsettledamt 100 plus a record entry of 30
                    // gives a settleable amount of 130; several records add up.
                    payEntryIdToUnSettleAmt.put(payEntryId, unSettleAmt.add(recordSettleAmt));
                }
            }
        }
        for (Map.Entry<Long, BigDecimal> entrySet : payEntryIdToRefundAmt.entrySet()) {
            Long payEntryId = entrySet.getKey();
            BigDecimal entryRefundAmt = entrySet.getValue();
            BigDecimal entryUnSettleAmt = payEntryIdToUnSettleAmt.get(payEntryId);
            // Refund entries whose payment entry was not loaded are not checked.
            if (entryUnSettleAmt != null) {
                // Absolute values are compared, so the sign of negative bills does not matter:
                // with a settleable amount of 130, a refund of -150 fails and a refund of 120
                // passes.
                if (entryRefundAmt.abs().compareTo(entryUnSettleAmt.abs()) > 0) {
                    throw new KDBizException(ResManager.loadKDString("付款单可结算金额额度不足，不允许进行退款/退票处理。", "RefundAndRenoteValidateService_2", "fi-ap-mservice", new Object[0]));
                }
            }
        }
    }

    /**
     * 当付款单已经进行“付款冲收款”、“收款冲付款”、“付款红蓝对冲”结算时，不允许进行退款/退票处理
     */
    private void validatePayBillIsExistSettleRecord(Set<Long> payIds) {
        // As main bill, the payment bill is checked against payrecsettle and payself records that
        // are neither written off nor write-off records.
        QFilter mainFilter = new QFilter("settlerelation", "in", new String[]{"payrecsettle", "payself"});
        mainFilter.and("iswrittenoff", "=", false).and("hadwrittenoff", "=", false);
        // 校验付款单是否作为主方进行过"payrecsettle"/"payself"结算
        boolean mainExist = SettleRecordQueryHelper.isExistsSettlesByMain("ap_settlerecord", "cas_paybill", payIds.toArray(), mainFilter);
        // As assist bill, the payment bill is checked against recpaysettle and payself records
        // under the same write-off conditions.
        QFilter asstFilter = new QFilter("settlerelation", "in", new String[]{"recpaysettle", "payself"});
        asstFilter.and("iswrittenoff", "=", false).and("hadwrittenoff", "=", false);
        // 校验付款单是否作为辅方进行过"recpaysettle"/"payself"结算
        boolean asstExist = SettleRecordQueryHelper.isExistsSettlesByAsst("ap_settlerecord", "cas_paybill", payIds.toArray(), asstFilter);
        if (mainExist || asstExist) {
            throw new KDBizException(ResManager.loadKDString("进行过“付款冲收款”、“收款冲付款”、“付款红蓝对冲”结算的付款单，不允许进行退款/退票处理。", "RefundAndRenoteValidateService_0", "fi-ap-mservice", new Object[0]));
        }
    }


    /**
     * 收款单分录结算组织与付款单退款分录的结算组织不一致时，不允许退款/退票
     */
    public void validateRecPaySettOrgIsSame(Long recId, RefundAndRenoteParam param) {
        // Only receipt entries whose receiving type allows part receipt count; if there are none,
        // the check passes.
        QFilter[] recFilter = new QFilter[]{new QFilter("id", "=", recId), new QFilter("entry.e_receivingtype.ispartreceivable", "=", Boolean.TRUE)};
        DynamicObjectCollection recvBills = QueryServiceHelper.query("cas_recbill", "id, entry, entry.e_settleorg", recFilter);
        if (null == recvBills || recvBills.isEmpty()) {
            return;
        }
        Set<Long> recSettOrgIds = recvBills.stream().map(e -> e.getLong("entry.e_settleorg")).collect(Collectors.toSet());
        List<PayRefundEntryInfo> payRefundEntryInfos = param.getPayInfos();
        if (null == payRefundEntryInfos || payRefundEntryInfos.size() == 0) {
            return;
        }
        // Entries with a zero refund amount take no part in the organisation comparison.
        List<PayRefundEntryInfo> realRefundInfos = payRefundEntryInfos.stream().filter(e -> e.getEntryRefundAmt().compareTo(BigDecimal.ZERO) != 0).collect(Collectors.toList());
        Set<Long> payIds = realRefundInfos.stream().map(PayRefundEntryInfo::getPayId).collect(Collectors.toSet());
        Set<Long> payEntryIds = realRefundInfos.stream().map(PayRefundEntryInfo::getEntryId).collect(Collectors.toSet());
        // Only refunded entries whose payment type allows part payment are queried, matched by
        // both bill id and entry id.
        QFilter[] payFilter = new QFilter[]{new QFilter("id", "in", payIds), new QFilter("entry", "in", payEntryIds), new QFilter("entry.e_paymenttype.ispartpayment", "=", Boolean.TRUE)};
        DynamicObjectCollection payBills = QueryServiceHelper.query("cas_paybill", "id, entry, entry.settleorg", payFilter);
        if (null == payBills || payBills.isEmpty()) {
            return;
        }
        Set<Long> paySettOrgIds = payBills.stream().map(e -> e.getLong("entry.settleorg")).collect(Collectors.toSet());
        // The two organisation sets must be equal, not just overlap: receipt orgs {1,2} and
        // payment orgs {1} fail, while {1,2} and {2,1} pass.
        if (recSettOrgIds.containsAll(paySettOrgIds) && paySettOrgIds.containsAll(recSettOrgIds)) {
            return;
        }
        throw new KDBizException(ResManager.loadKDString("收款单分录结算组织与付款单结算组织不一致，不允许退款/退票。", "RefundAndRenoteValidateService_5", "fi-ap-mservice", new Object[0]));
    }


    /**
     * 当收款单已被结算时，不允许进行退款/退票处理
     */
    private void validateRecBillIsExistSettleRecord(Long recId) {
        // Unlike the payment check, no settle relation is filtered here, so any live record with
        // the receipt bill as main or assist blocks the refund.
        QFilter mainFilter = new QFilter("iswrittenoff", "=", false);
        mainFilter.and("hadwrittenoff", "=", false);
        // 收款单是否进行过结算
        boolean mainExist = SettleRecordQueryHelper.isExistsSettlesByMain("ap_settlerecord", "cas_recbill", new Object[]{recId}, mainFilter);
        QFilter asstFilter = new QFilter("iswrittenoff", "=", false);
        asstFilter.and("hadwrittenoff", "=", false);
        // 收款单是否进行过结算
        boolean asstExist = SettleRecordQueryHelper.isExistsSettlesByAsst("ap_settlerecord", "cas_recbill", new Object[]{recId}, asstFilter);
        if (mainExist || asstExist) {
            throw new KDBizException(ResManager.loadKDString("进行过结算的收款单，不允许进行退款/退票处理。", "RefundAndRenoteValidateService_1", "fi-ap-mservice", new Object[0]));
        }
    }

    /**
     * Returns the live APPAYSETTLE and ARPAYSETTLE records whose entries reference any of the
     * given payment bills.
     */
    private List<DynamicObject> getSettleRecords(Set<Long> payIds) {
        List<String> settleRelations = new ArrayList<>(2);
        settleRelations.add(SettleRelationEnum.APPAYSETTLE.getValue());
        settleRelations.add(SettleRelationEnum.ARPAYSETTLE.getValue());
        QFilter filter = new QFilter("settlerelation", "in", settleRelations);
        filter.and("entry.billid", "in", payIds);
        filter.and("iswrittenoff", "=", false).and("hadwrittenoff", "=", false);
        // The field list covers billstatus, maincurrency, entry.currency, entry.billentryid and
        // entry.settleamt, which are the fields the amount check reads.
        DynamicObject[] settleRecords = SettleRecordQueryHelper.getSettleRecords("ap_settlerecord", "id,org,settletype,settledate,settlerelation,mainbillid,mainbilltype,maincurrency,mainbillentryid,totalsettleamt,localtotalsettleamt,exchangerate,swappl,autosettletype,corebillid,corebillentryid,settleentry,billentity,mainpayableamt,settlerelation,iswrittenoff,hadwrittenoff,entry.billtype,entry.currency,entry.settleamt,entry.e_billentity,entry.billid,entry.billentryid,entry.e_swappl,entry.e_exchangerate,entry.e_settleentry,entry.e_hadwrittenoff,isvoucher,entry.payableamt,entry.localsettleamt,settletype,billstatus", "cas_paybill", payIds.toArray(), filter);
        return Arrays.stream(settleRecords).collect(Collectors.toList());
    }

}
