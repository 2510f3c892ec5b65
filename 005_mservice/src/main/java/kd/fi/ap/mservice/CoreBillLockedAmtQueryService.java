/*
 * Computes, in one batch, the net locked amount of payable finance bills for each core bill, keyed
 * by "coreBillId_orgId_supplierId". It first reads the core bills to fix one org and supplier per
 * bill id, the financing orgs and the earliest create time. It then loads payable detail rows, by
 * core bill id or, for "conm_purcontract", by contract id, plus the liquidation and plan entries
 * used to deduct settled amounts. The two payable loops and the two summing loops share one
 * filter, one exclusion test and the match keys, so a change to one branch usually belongs in its
 * twin.
 */
package kd.fi.ap.mservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.util.DateUtils;

/**
 * 根据前端传入的核心单据，一次查询所有核心单据的{应付本本位币-锁定金额}，提高查询效率
 *
 */
public class CoreBillLockedAmtQueryService {
    //核心单据创建时间最小值
    public Date minDate = null;


    /**
     * 一次查询所有核心单据的{应付本本位币-锁定金额}
     * @param coreBillInfo key:核心单据类型(如"conm_purcontract"),  value: 核心单据id列表
     * @return 返回每个核心单据的{应付本本位币-锁定金额}, key: "核心单据id_融资组织id_往来户id", value: 应付本本位币-锁定金额
     */
    public Map<String,BigDecimal> queryFinApLockedAmt(Map<String, List<Long>> coreBillInfo){
        // Result map whose keys are built like the core match keys, so a payable detail row adds
        // into it only when its bill id, org and counterparty equal the first row seen for that
        // core bill. Example: core bill 7 with org 3 and supplier 9 gives "7_3_9". The minDate
        // field is narrowed by each call and never reset here, so one instance keeps the earliest
        // date across calls.
        Map<String,BigDecimal> coreBillLockAmts = new HashMap<>(16);

        //要匹配核心单据的三要素: 往来户，融资组织，核心单据id
        //key:核心单据id  value:对应融资组织，往来户
        Map<Long,String> coreMatchKeys = new HashMap<>(16);

        //所有核心单id
        List<Long> coreBillIds = new ArrayList<>(16);
        //所有合同ids
        List<Long> conmBillIds = new ArrayList<>(16);

        //所有融资组织ids
        List<Long> orgIds = new ArrayList<>(16);

        // Contract ids are kept apart because their payable rows are matched on
        // detailentry.e_conbillid instead of detailentry.corebillid; every type, contracts
        // included, still runs the same core bill query below. Ids of all types share
        // coreMatchKeys, which is keyed by id alone.
        for (Map.Entry<String, List<Long>> entry: coreBillInfo.entrySet()){
            String coreBillType = entry.getKey();
            List<Long> ids = entry.getValue();
            if ("conm_purcontract".equals(coreBillType)) {
                conmBillIds.addAll(ids);
            }else {
                coreBillIds.addAll(ids);
            }

            //查询所有核心单（公共部分），将core3要素进行拼接
            DataSet coreBills = QueryServiceHelper.queryDataSet("corebalance",
                    coreBillType,
                    "id,invoicesupplier.masterid supplier,billentry.entrysettleorg org,createtime",
                    new QFilter[]{new QFilter("id", "in", ids)},
                    null);

            // A core bill with several entries yields one row per entry; only the first row for an
            // id sets its key, adds its org and counts toward minDate. Example: rows (7, org 3)
            // then (7, org 4) keep "7_3_9", and org 4 is not added. orgIds is a list, so an org
            // shared by two bills appears twice.
            for (Row row : coreBills){
                Long coreBillId = row.getLong("id");
                if (coreMatchKeys.get(coreBillId) != null){
                    //如果核心单据id在map中已存在，说明一个核心单据id分录中有多个融资组织，跳过后续判断
                    continue;
                }
                Long orgId = row.getLong("org");
                Long supplierId = row.getLong("supplier");

                String matchKey = coreBillId + "_" + orgId + "_" + supplierId;
                orgIds.add(orgId);
                coreMatchKeys.put(coreBillId, matchKey);

                //获取最小创建时间，缩小应付数据范围
                Date createTime = row.getDate("createtime");
                if (this.minDate == null){
                    this.minDate = createTime;
                }else {
                    // Keeps the earlier of the two dates; when they are equal the current value
                    // stays.
                    this.minDate = this.minDate.before(createTime) ? this.minDate : createTime;
                }
            }
            coreBills.close();

        }

        //查询所有融资组织的计划锁定结算模式
        Map<Long, Object> settleModels = SystemParameterHelper.batchGetAppParameter(false,orgIds, "ap_003");


        //过滤条件一致的查询卡片
        //所有融资组织ids，未全额转款&&未核销&&非应付余额处理  && 业务日期>=最小创建时间
        QFilter filter = new QFilter("org","in", orgIds);
        // This one filter object is passed to both payable queries, so every condition added to it
        // narrows both.
        filter.and(new QFilter("istanspay","=", false));
        filter.and(new QFilter("hadwrittenoff","=", false));
        filter.and(new QFilter("iswrittenoff","=", false));
        // The bizdate bound is added only when at least one core bill row was read; the normalized
        // date is written back into minDate, so the field holds the formatted value after the
        // call.
        if (this.minDate != null){
            this.minDate = DateUtils.getDataFormat(this.minDate, true);
            filter.and(new QFilter("bizdate", ">=", this.minDate));
        }

        //查询以核心单据id为基准
        DynamicObjectCollection finApByCores = new DynamicObjectCollection();
        //查询以合同为基准
        DynamicObjectCollection finApByConms = new DynamicObjectCollection();



        //计划锁定结算模式下的应付卡片id
        Set<Long> planSettleBillIds = new HashSet<>(16);
        //为查询核销流水提供卡片id
        Set<Long> finApBillIds = new HashSet<>(16);


        //以核心单据id为基础，查询应付卡片信息，从应付卡片分录表体信息获取锁定金额
        if (coreBillIds.size() > 0){
            // Rows come back one per detail entry, so a bill with several entries is met several
            // times; adding its id to the sets has no further effect. Only non-premium bills in
            // status "C" are listed for liquidation lookups, and of those only bills whose org has
            // "ap_003" set to "2" go on to the plan-entry lookup.
            finApByCores =
                    QueryServiceHelper.query("ap_finapbill",
                            "id,org,asstact.masterid asstact,billstatus,ispremium,sourcebilltype,detailentry.id,detailentry.corebillid,detailentry.e_pricetaxtotalbase,detailentry.lockedamt,detailentry.unlockamt"
                                    + ",detailentry.e_expensebillids_tag,detailentry.e_conbillid,detailentry.e_splitdimensionid",
                            new QFilter[]{filter, new QFilter("detailentry.corebillid", "in", coreBillIds)});

            for (DynamicObject row: finApByCores){
                //费用单拆、产生的应付单，引用费用单的，应付单单据类型为ap_finapbill&&sourcebilltype为msbd_expensebill，费用单也算单据类型为ap_finapbill，存在第一个判断相同，判断出费用单和引用的应付单剔除
                boolean isExpenseBill = 
                        (row.getString("detailentry.e_expensebillids_tag") != null 
                                && !"".equals(row.getString("detailentry.e_expensebillids_tag")));
                
                String sourceBillType = row.getString("sourcebilltype");
                
                // Skips a row when its expense tag is non-empty or its source type is
                // "msbd_expensebill"; the same test is repeated in the summing loops below, so all
                // copies must change together.
                if(!(isExpenseBill ||  sourceBillType != null && sourceBillType.equals("msbd_expensebill"))) {
                    //只有非高级核销且已审核的单据需要查询核销流水
                    if (!row.getBoolean("ispremium") && "C".equals(row.getString("billstatus"))){
                        finApBillIds.add(row.getLong("id"));
                        Long orgId = row.getLong("org");
                        // settleModels is keyed by org id; an org missing from it yields null,
                        // which does not count as plan mode.
                        String settleModel = (String) settleModels.get(orgId);
                        if ("2".equals(settleModel)){
                            planSettleBillIds.add(row.getLong("id"));
                        }
                    }
    
                }
            }
        }

        //以合同id为基础，查询应付卡片信息，从应付卡片分录表体信息获取锁定金额
        //合同id查询与核心单据id查询，如果输入时，同时都有值，不支持合并查询条件，当前场景不会出现。
        if (conmBillIds.size() > 0){
            // Same field list and shared filter as the core query, but matched on the contract id
            // column; when both id lists are given, both result sets are summed into the same
            // result map.
            finApByConms =
                    QueryServiceHelper.query("ap_finapbill",
                            "id,org,asstact.masterid asstact,billstatus,ispremium,sourcebilltype,detailentry.id,detailentry.corebillid,detailentry.e_pricetaxtotalbase,detailentry.lockedamt,detailentry.unlockamt"
                                    + ",detailentry.e_expensebillids_tag,detailentry.e_conbillid,detailentry.e_splitdimensionid",
                            new QFilter[]{filter, new QFilter("detailentry.e_conbillid", "in", conmBillIds)}, null);

            for (DynamicObject row: finApByConms){
                
                boolean isExpenseBill = 
                        (row.getString("detailentry.e_expensebillids_tag") != null 
                                && !"".equals(row.getString("detailentry.e_expensebillids_tag")));
                
                String sourceBillType = row.getString("sourcebilltype");
                
                   if(!(isExpenseBill ||  sourceBillType != null && sourceBillType.equals("msbd_expensebill"))) {
                    //只有非高级核销且已审核的单据需要查询核销流水
                    if (!row.getBoolean("ispremium") && "C".equals(row.getString("billstatus"))){
                        finApBillIds.add(row.getLong("id"));
                        Long orgId = row.getLong("org");
                        String settleModel = (String) settleModels.get(orgId);
                        if ("2".equals(settleModel)){
                            planSettleBillIds.add(row.getLong("id"));
                        }
                    }
    
                }
                
            }
        }

        //查询核销流水核减金额
        //由应付卡片表体id公式核减金额  key:应付卡片表体id  value:核销流水核减金额
        Map<Long, BigDecimal> liquAmtMap = new HashMap<>(16);
        // Reads liquidation entries whose source bill was collected above and whose status is not
        // "D", summing unsettleamt per source entry id. Example: 40 and 60 on entry 11 give 100.
        DataSet liquBills = QueryServiceHelper.queryDataSet("prebalance", "ap_liquidation", "entryentity.sourceentryid,entryentity.unsettleamt",
                new QFilter[]{new QFilter("entryentity.sourcebillid", "in", finApBillIds), new QFilter("billstatus", "!=", "D")}, null);
        for (Row row : liquBills){
            //应付卡片分录id
            Long srcEntryId = row.getLong("entryentity.sourceentryid");
            //核减金额
            BigDecimal liquAmt = row.getBigDecimal("entryentity.unsettleamt");
            liquAmtMap.merge(srcEntryId, liquAmt, BigDecimal::add);
        }
        liquBills.close();

        //如果是计划锁定结算模式，需要根据应付卡片id+表体序号获取核销流水的预付卡片核减
        Map<String, BigDecimal> splitDimLiquAmt = new HashMap<>(16);
        //前期已经判断过卡片状态
        if (planSettleBillIds.size() > 0){
            // Re-reads the plan-mode bills to turn deductions recorded against plan entry ids into
            // totals per "billId_splitDimension", which the summing loops use when a detail entry
            // has no deduction of its own. Example: plan entries 11 and 12 of bill 100, both
            // dimension 1, with 30 and 20 give "100_1" = 50.
            DynamicObjectCollection planBills =
                    QueryServiceHelper.query("ap_finapbill", "id,planentity.id,planentity.p_splitdimensionid",
                            new QFilter[]{new QFilter("id", "in", planSettleBillIds)});

            for (DynamicObject bill : planBills){
                //卡片id，表体序号，表体id
                Long billId = bill.getLong("id");
                Long planEntryId = bill.getLong("planentity.id");
                //通过表体id获取核销流水核减，key:应付卡片表体id  value:核销流水核减金额
                BigDecimal liquAmt = liquAmtMap.get(planEntryId);
                // A plan entry without liquidation has nothing to carry over.
                if (liquAmt == null){
                    continue;
                }
                //应付卡片id+表体序号获取核销流水核减，key: "应付卡片id_表体序号", value:核销流水核减金额
                String splitDim = billId + "_" + bill.getInt("planentity.p_splitdimensionid");
                splitDimLiquAmt.merge(splitDim, liquAmt, BigDecimal::add);
            }
        }
        //先按核心单据计算核心单据总锁定金额
        for (DynamicObject row: finApByCores){
          //费用单拆、产生的应付单，引用费用单的，应付单单据类型为ap_finapbill&&sourcebilltype为msbd_expensebill，费用单也算单据类型为ap_finapbill，存在第一个判断相同，判断出费用单和引用的应付单剔除
            boolean isExpenseBill = 
                    (row.getString("detailentry.e_expensebillids_tag") != null 
                            && !"".equals(row.getString("detailentry.e_expensebillids_tag")));
            
            String sourceBillType = row.getString("sourcebilltype");
            
            if(isExpenseBill || (sourceBillType != null && sourceBillType.equals("msbd_expensebill"))) {
                continue;
            }
            
            boolean isPremium = row.getBoolean("ispremium");
            String status = row.getString("billstatus");

            // Premium rows pass whatever their status; non-premium rows must be in status "C", the
            // same rule that decided which bills got liquidation data.
            if (!isPremium && ! "C".equals(status)){
                continue;
            }
          
            
            
            //通过卡片分录构建key，用于匹3要素
            Long orgId = row.getLong("org");
            Long coreBillId = row.getLong("detailentry.corebillid");
            Long asstactId = row.getLong("asstact");
            // The payable's counterparty master id fills the supplier slot, so a row counts only
            // when its org and counterparty equal those fixed for the core bill; a core bill id
            // absent from coreMatchKeys gives null and the row is skipped.
            String key = coreBillId + "_" + orgId + "_" + asstactId;

            //构造时，可能会有一个详情下挂多个融资组织
            if (!key.equals(coreMatchKeys.get(coreBillId))){
                continue;
            }
            BigDecimal lockedAmt ;


            // Premium rows contribute their unlocked amount negated, lowering the total. Example:
            // unlockamt 50 adds -50.
            if (isPremium){
                // 高级核销解锁金额需要负数
                lockedAmt = row.getBigDecimal("detailentry.unlockamt").negate();
            }
            else {
                //分解金额 = 表体锁定金额 - 核销流水核减金额
                lockedAmt = row.getBigDecimal("detailentry.lockedamt");
                Long entryId = row.getLong("detailentry.id");
                //核销流水核减金额
                BigDecimal liquAmt = liquAmtMap.get(entryId);
                // A deduction tied to the detail entry itself takes precedence; the
                // split-dimension total is tried only when there is none.
                if (liquAmt != null){
                    lockedAmt = lockedAmt.subtract(liquAmt);
                }
                //如果是计划锁定结算模式，需要根据应付卡片id+表体序号获取核销流水的预付卡片核减
                else {
                    //应付卡片id+表体序号获取核销流水核减
                    String matchKey = row.getLong("id") + "_" + row.getInt("detailentry.e_splitdimensionid");

                    liquAmt = splitDimLiquAmt.get(matchKey);
                    //表体无核销流水核减记录，无需对表体分摊金额做调整
                    if (liquAmt != null){
                        lockedAmt = lockedAmt.subtract(liquAmt);
                        // Removing the key applies a split-dimension deduction to one detail entry
                        // only, the first met with that bill id and dimension; later entries of
                        // the same dimension keep their full locked amount, and the contract loop
                        // below cannot use it either. Example: lockedamt 500 and "100_1" = 50 give
                        // 450.
                        splitDimLiquAmt.remove(matchKey);
                    }

                }
            }

            //key的生成，是通过核心单据id、融资组织id、往来单位id构建key，key相同，多个卡片金额相加
            BigDecimal sumLockAmt = coreBillLockAmts.getOrDefault(key, BigDecimal.ZERO);
            // Rows with the same key add up. Example: 450 from one bill and -50 from a premium
            // bill give 400 for that key.
            coreBillLockAmts.put(key, sumLockAmt.add(lockedAmt));
        }

        //按合同计算合同总锁定金额
        for (DynamicObject row: finApByConms){
          //费用单拆、产生的应付单，引用费用单的，应付单单据类型为ap_finapbill&&sourcebilltype为msbd_expensebill，费用单也算单据类型为ap_finapbill，存在第一个判断相同，判断出费用单和引用的应付单剔除
            boolean isExpenseBill = 
                    (row.getString("detailentry.e_expensebillids_tag") != null 
                            && !"".equals(row.getString("detailentry.e_expensebillids_tag")));
            
            String sourceBillType = row.getString("sourcebilltype");
            
            if(isExpenseBill || (sourceBillType != null && sourceBillType.equals("msbd_expensebill"))) {
                continue;
            }
          
            boolean isPremium = row.getBoolean("ispremium");
            String status = row.getString("billstatus");

            if (!isPremium && ! "C".equals(status)){
                continue;
            }

            //通过卡片分录构建key，用于匹3要素
            Long orgId = row.getLong("org");
            // Contract rows put e_conbillid where the core loop uses the core bill id; the
            // exclusion, status, premium and deduction steps mirror that loop.
            Long conmBillId = row.getLong("detailentry.e_conbillid");
            Long asstactId = row.getLong("asstact");
            String key = conmBillId + "_" + orgId + "_" + asstactId;

            //构造时，可能会有一个详情下挂多个合同
            if (!key.equals(coreMatchKeys.get(conmBillId))){
                continue;
            }
            BigDecimal lockedAmt ;

            if (isPremium){
                // 高级核销解锁金额需要负数
                lockedAmt = row.getBigDecimal("detailentry.unlockamt").negate();
            }
            else {
                //分解金额 = 表体锁定金额 - 核销流水核减金额
                lockedAmt = row.getBigDecimal("detailentry.lockedamt");
                Long entryId = row.getLong("detailentry.id");
                //核销流水核减金额
                BigDecimal liquAmt = liquAmtMap.get(entryId);
                if (liquAmt != null){
                    lockedAmt = lockedAmt.subtract(liquAmt);
                }
                //如果是计划锁定结算模式，需要根据应付卡片id+表体序号获取核销流水的预付卡片核减
                else {
                    //应付卡片id+表体序号获取核销流水核减
                    String matchKey = row.getLong("id") + "_" + row.getInt("detailentry.e_splitdimensionid");

                    liquAmt = splitDimLiquAmt.get(matchKey);
                    //表体无核销流水核减记录，无需对表体分摊金额做调整
                    if (liquAmt != null){
                        lockedAmt = lockedAmt.subtract(liquAmt);
                        splitDimLiquAmt.remove(matchKey);
                    }

                }
            }

            //key的生成，是通过核心单据id、融资组织id、往来单位id构建key，key相同，多个卡片金额相加
            BigDecimal sumLockAmt = coreBillLockAmts.getOrDefault(key, BigDecimal.ZERO);
            coreBillLockAmts.put(key, sumLockAmt.add(lockedAmt));
        }
        // Keys with no qualifying payable row are absent from the map, not zero.
        return coreBillLockAmts;
    }


}
