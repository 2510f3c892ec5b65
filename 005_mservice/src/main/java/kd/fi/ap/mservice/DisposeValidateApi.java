/*
 * Checks that adding requested amounts to the locked amounts of payment application, receivable or
 * payable bill entries keeps each entry within its limit. validate parses a JSON array of
 * requests, takes the bill type from the first one, loads those bills with the fields getSelectors
 * lists for that type and lets validateBill compare each requested entry. Any exception, an empty
 * array included, is logged, marks the transaction for rollback and comes back as Result.ex
 * instead of being thrown.
 */
package kd.fi.ap.mservice;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.vo.DisposeValidateParam;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.vo.Result;

/**
 * <p>账务处理服务 </p>
 *
 */
@Deprecated
public class DisposeValidateApi {

    private static final Log logger = LogFactory.getLog(DisposeValidateApi.class);

    /**
     * 单据审核校验
     * @param paramJson
     * @return
     */
    public Result validate(String paramJson) {
        // The transaction is opened before the try, so the finally block closes it on every exit,
        // including the early failure return.
        TXHandle tx = TX.required("validateApi");
        Result result;
        try {
            logger.info("DisposeValidateApi.validate param:" + paramJson);
            List<DisposeValidateParam> params = JSON.parseArray(paramJson, DisposeValidateParam.class);
            // Every request is assumed to share the first one's source type; bills of later
            // requests are loaded under that type.
            String sourceType = params.get(0).getSourceType();

            Map<Long, DisposerInfo> billMap = new HashMap<>(8);
            Set<Long> sourceIdSet = new HashSet<>(params.size());
            for (DisposeValidateParam param : params) {
                Long sourceEntryId = param.getSourceEntryId();
                Long sourceId = param.getSourceId();
                BigDecimal disposeAmt = param.getEntryRefundAmt();
                // Keyed by source entry id, so a second request for the same entry replaces the
                // first one's amount instead of adding to it. DisposerInfo keeps the source id
                // too, but only the amount is read below.
                billMap.put(sourceEntryId, new DisposerInfo(sourceId, disposeAmt));
                sourceIdSet.add(sourceId);
            }
            // Bills are filtered by id alone; entries with no request are skipped inside
            // validateBill.
            DynamicObject[] bills =  BusinessDataServiceHelper.load(sourceType, String.join(",", getSelectors(sourceType)),
                    new QFilter[]{new QFilter("id", "in", sourceIdSet.toArray())});
            boolean validateResult = validateBill(billMap, bills, sourceType);
            logger.info("DisposeValidateApi.validate result:" + "sourceType:" + sourceType + "---" + validateResult);

            // A failed check returns code "999" with the localized message "DisposeValidateApi_0"
            // of "fi-ap-mservice"; this path does not mark the transaction for rollback.
            if(!validateResult){
                return Result.fail("999",ResManager.loadKDString(
                        "\u4ed8\u6b3e\u7533\u8bf7\u5355\u5206\u5f55\u987b\u6ee1\u8db3\u6761\u4ef6\uff1a\u5df2\u4ed8\u91d1\u989d\u2264\u6838\u51c6\u91d1\u989d\uff0c\u8bf7\u68c0\u67e5\u540e\u64cd\u4f5c\u3002",
                        "DisposeValidateApi_0", "fi-ap-mservice",new Object[0]));
            }
            result = Result.success();
        } catch (Exception e) {
            logger.error(e);
            tx.markRollback();
            result = Result.ex(e);
        } finally {
            if (tx != null) {
                tx.close();
            }
        }
        return result;
    }

    /**
     * 校验单据
     */
    private boolean validateBill(Map<Long, DisposerInfo> billMap, DynamicObject[] bills, String sourceType) {
        // Stops at the first entry whose locked amount plus requested amount exceeds its limit;
        // equality passes. Example: lockedamt 800, request 300, approved 1000 gives 1100 > 1000,
        // so false. Any other source type checks nothing and returns true.
        switch (sourceType) {
            case "ap_payapply":
                for (DynamicObject bill : bills) {
                    DynamicObjectCollection entries = bill.getDynamicObjectCollection("entry");
                    for (DynamicObject entry : entries) {
                        Long entryId = entry.getLong("id");
                        DisposerInfo disposerInfo = billMap.get(entryId);
                        if(disposerInfo != null){
                            BigDecimal disposeAmt = disposerInfo.getDisposeAmt();
                            BigDecimal expectAmt = entry.getBigDecimal("lockedamt").add(disposeAmt);
                            //已付金额 ≤ 核准金额
                            if (expectAmt.compareTo(entry.getBigDecimal("e_approvedamt")) > 0) {
                                return false;
                            }
                        }
                    }
                }
                break;
            case "ar_finarbill":
                for (DynamicObject bill : bills) {
                    Long orgId = bill.getLong("org.id");
                    // Orgs whose receivable settle parameter is 1 are checked per entry against
                    // e_recamount; any other value checks plan entries against planpricetax.
                    // Request entry ids must belong to the collection this org's mode reads, since
                    // ids found in neither collection are never compared.
                    if(1 == (ArApHelper.getArSettleParam(orgId))){
                        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entry");
                        for (DynamicObject entry : entries) {
                            Long entryId = entry.getLong("id");
                            DisposerInfo disposerInfo = billMap.get(entryId);
                            if(disposerInfo != null){
                                BigDecimal disposeAmt = disposerInfo.getDisposeAmt();
                                BigDecimal expectAmt = entry.getBigDecimal("e_lockedamt").add(disposeAmt);
                                //锁定金额 ≤ 应收金额
                                if (expectAmt.compareTo(entry.getBigDecimal("e_recamount")) > 0) {
                                    return false;
                                }
                            }
                        }
                    } else {
                        DynamicObjectCollection entries = bill.getDynamicObjectCollection("planentity");
                        for (DynamicObject entry : entries) {
                            Long entryId = entry.getLong("id");
                            DisposerInfo disposerInfo = billMap.get(entryId);
                            if(disposerInfo != null){
                                BigDecimal disposeAmt = disposerInfo.getDisposeAmt();
                                BigDecimal expectAmt = entry.getBigDecimal("planlockedamt").add(disposeAmt);
                                //计划锁定金额 ≤ 计划价税合计
                                if (expectAmt.compareTo(entry.getBigDecimal("planpricetax")) > 0) {
                                    return false;
                                }
                            }
                        }
                    }
                }
                break;
            case "ap_finapbill":
                for (DynamicObject bill : bills) {
                    Long orgId = bill.getLong("org.id");
                    //按明细分录校验
                    if (1 == (ArApHelper.getApSettleParam(orgId))) {
                        DynamicObjectCollection entries = bill.getDynamicObjectCollection("detailentry");
                        for (DynamicObject entry : entries) {
                            Long entryId = entry.getLong("id");
                            DisposerInfo disposerInfo = billMap.get(entryId);
                            if(disposerInfo != null){
                                BigDecimal disposeAmt = disposerInfo.getDisposeAmt();
                                BigDecimal expectAmt = entry.getBigDecimal("lockedamt").add(disposeAmt);
                                //锁定金额 ≤ 价税合计
                                if (expectAmt.compareTo(entry.getBigDecimal("e_pricetaxtotal")) > 0) {
                                    return false;
                                }
                            }
                        }
                    }
                    //计划模式
                    else {
                        DynamicObjectCollection entries = bill.getDynamicObjectCollection("planentity");
                        for (DynamicObject entry : entries) {
                            Long entryId = entry.getLong("id");
                            DisposerInfo disposerInfo = billMap.get(entryId);
                            if(disposerInfo != null){
                                BigDecimal disposeAmt = disposerInfo.getDisposeAmt();
                                BigDecimal expectAmt = entry.getBigDecimal("planlockedamt").add(disposeAmt);
                                //计划锁定金额 ≤ 计划价税合计
                                if (expectAmt.compareTo(entry.getBigDecimal("planpricetax")) > 0) {
                                    return false;
                                }
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * 获取要校验的字段
     *
     * @param sourceType
     * @return 字段列表
     */
    private List<String> getSelectors(String sourceType) {
        // Lists the fields validateBill reads for each type, so a new check field must be added
        // here too; other types get an empty list.
        List<String> selectors = new ArrayList<>(4);
        switch (sourceType) {
            case "ap_payapply":
                selectors.add("id");
                selectors.add("entry.id");
                selectors.add("entry.e_approvedamt");
                selectors.add("entry.lockedamt");
                break;
            case "ar_finarbill":
                selectors.add("id");
                selectors.add("org.id");
                selectors.add("entry.e_recamount");
                selectors.add("entry.e_lockedamt");
                selectors.add("planentity.planpricetax");
                selectors.add("planentity.planlockedamt");
                break;
            case "ap_finapbill":
                selectors.add("id");
                selectors.add("org.id");
                selectors.add("detailentry.e_pricetaxtotal");
                selectors.add("detailentry.lockedamt");
                selectors.add("planentity.planpricetax");
                selectors.add("planentity.planlockedamt");
                break;
            default:
                break;
        }
        return selectors;
    }
}
