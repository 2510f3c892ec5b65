/*
 * Converts payable bills into payment application bills during push-down. Before source data is
 * read, it removes from the id filter any payable bill whose supplier counterparty is flagged
 * payhold. After conversion it fills each target's settlement currency, exchange rate, header and
 * row amounts, and any empty organisations derived from the apply org. For targets whose
 * settlement org parameter is 2, it then copies core-bill, project and contract data from the
 * source rows, and finally sets the bank account fields. The orgMap cache is shared by all
 * setOrgByUser calls on one plugin instance.
 */
package kd.fi.ap.formplugin.botp.cv;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildGroupModeEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.helper.OrgHelper;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.AsstactHelper;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.StdConfig;
import kd.fi.arapcommon.util.StringUtils;

/**
 * 应付单下推付款申请单单据转换处理类（转换新单时动态增加单据头信息）
 */
public class FinAp2ApplyPayConvertPlugin extends AbstractConvertPlugIn {

    /**
     * Cache of bos_org objects keyed by apply org id. setOrgByUser fills it lazily, so each org is
     * loaded once per plugin instance even when many target bills share it.
     */
    private Map<Long, DynamicObject> orgMap = new HashMap<>();

    /**
     * Runs before grouping is built and only delegates to BOTPHelper to check the group-by
     * strategy of the current rule.
     */
    @Override
    public void beforeBuildGroupMode(BeforeBuildGroupModeEventArgs e) {
        // 检查合并相关的策略
        BOTPHelper.checkGroupByModeStrategy(this.getRule());
    }

    /**
     * Narrows the source query by editing the id filter in place, so the conversion never reads
     * payable bills whose supplier is on payment hold.
     */
    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
        super.afterBuildQueryParemeter(e);
        String srcEntityName = this.getSrcMainType().getName();
        //仅处理源单为应付单的情况
        if (!"ap_finapbill".equals(srcEntityName)) {
            return;
        }

        List<QFilter> filters = e.getQFilters();
        for (QFilter filter : filters) {
            if ("id".equals(filter.getProperty())) {
                // The filter value is used as a mutable Set<Long>. Ids are removed from this same
                // set and it is written back below.
                Set<Long> billIds = (Set<Long>) filter.getValue();
                DynamicObjectCollection finApBills = QueryServiceHelper
                        .query("ap_finapbill", "id,asstacttype,asstact", new QFilter[]{new QFilter("id", "in", billIds)});
                if (ObjectUtils.isEmpty(finApBills)) {
                    return;
                }
                // 剔除往来户为暂停付款供应商的应付单
                Set<Object> supplierIds = finApBills.stream().filter(supplier -> "bd_supplier".equals(supplier.get("asstacttype")))
                        .map(supplier -> supplier.get("asstact")).collect(Collectors.toSet());
                // Only supplier-type counterparties are checked, and the -1 limit returns all
                // matches. Example: bill A with supplier 10 and bill B with supplier 20, where
                // only 20 is on hold, leaves only A's id in the set.
                List<Object> payHoldSupplierPks = QueryServiceHelper.queryPrimaryKeys(
                        "bd_supplier", new QFilter[]{new QFilter("payhold", "=", true), new QFilter("id", "in", supplierIds)}, "", -1);
                for (DynamicObject finApBill : finApBills) {
                    if ("bd_supplier".equals(finApBill.getString("asstacttype")) && payHoldSupplierPks.contains(finApBill.getLong("asstact"))) {
                        billIds.remove(finApBill.getLong("id"));
                    }
                }
                // Writes the pruned set back. Returning here means only the first id filter in the
                // list is processed.
                filter.__setValue(billIds);
                return;
            }
        }
    }

    /**
     * Completes every ap_payapply target after the mapping rules have run. It also collects the
     * plan-settlement bills that need core and contract data.
     */
    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey("ap_payapply");
        // All settlement org ids are collected first so the settlement parameter is fetched in one
        // batch call instead of once per bill.
        Set<Long> settleorgIdSet = Arrays.stream(entitys).map(t -> t.getDataEntity().getLong("settleorg.id")).collect(Collectors.toSet());
        Map<Long, Integer> settleParamMap = ArApHelper.batchGetApSettleParam(settleorgIdSet);
        List<DynamicObject> planSettleApplyBills = new ArrayList<>(8);
        for (ExtendedDataEntity entity : entitys) {
            DynamicObject applypayBill = entity.getDataEntity();
            Long settleorgId = applypayBill.getLong("settleorg.id");
            // Currency filling and plan-settlement detection only run when the converted bill
            // already has a settlement org. setOrgByUser may fill that org later in this loop, but
            // such bills are not revisited here.
            if (!ObjectUtils.isEmpty(settleorgId)) {
                if (ObjectUtils.isEmpty(applypayBill.getDynamicObject("settlecurrency"))) {
                    DynamicObject settleCurrency = OrgHelper.getBaseCurrency(settleorgId);
                    applypayBill.set("settlecurrency", settleCurrency);
                }
                // Parameter value 2 marks plan-settlement mode. Only these bills reach
                // setCoreAndConFieldValues.
                Integer param = settleParamMap.get(settleorgId);
                if (param == 2) {
                    // 计划结算模式的申请单
                    planSettleApplyBills.add(applypayBill);
                }                
            }
            BigDecimal exchangeRate = applypayBill.getBigDecimal("exchangerate");
            // A zero rate is replaced by 1 so settlement amounts equal applied amounts. For
            // example, 500 at rate 0 becomes settlement 500 rather than 0.
            if (BigDecimal.ZERO.compareTo(exchangeRate) == 0) {
                exchangeRate = BigDecimal.ONE;
            }
            applypayBill.set("exchangerate", exchangeRate);
            // Runs after the rate is fixed, because handleAmount multiplies by it.
            this.handleAmount(applypayBill, exchangeRate);
            this.setOrgByUser(applypayBill);
        }

        // The config key enables core and contract filling when it is missing, empty or "true".
        // Any other value, such as "false", skips that step.
        String applyPaySetCoreAndCon = StdConfig.get("applypaysetcoreandcon");
        if (applyPaySetCoreAndCon == null || "".equals(applyPaySetCoreAndCon)
                || "true".equals(applyPaySetCoreAndCon)) {
            //设置核心单据、项目和合同信息
            setCoreAndConFieldValues(planSettleApplyBills);
        }

        //银行账号
        AsstactHelper.setAccountBankField(entitys, "entry", "e_asstacttype", "e_asstact",
                "e_assacct", "e_bebank");
    }

    /**
     * 根据申请组织，填充为空的结算组织、采购组织和付款组织.
     *
     * @param bill 单据
     */
    private void setOrgByUser(DynamicObject bill) {
        DynamicObject applyOrg = (DynamicObject) bill.get("applyorg");
        // Without an apply org nothing can be inferred, so the bill is left unchanged.
        if (applyOrg == null) {
            return;
        }
        long orgId = applyOrg.getLong("id");

        // The org is looked up in the cache first and loaded only on a miss, so repeated apply
        // orgs cost one load.
        DynamicObject org = orgMap.get(orgId);
        if (org == null) {
            org = BusinessDataServiceHelper.loadSingleFromCache("bos_org", new QFilter[]{new QFilter("id", "=", orgId)});
            orgMap.put(orgId, org);
        }

        // Each org field is filled only when empty and only when the apply org has the matching
        // role: accounting for settleorg, purchase for purorg, bankroll for payorg.
        if (bill.get("settleorg") == null && org.getBoolean("fisaccounting")) {
            bill.set("settleorg", org);
        }

        if (bill.get("purorg") == null && org.getBoolean("fispurchase")) {
            bill.set("purorg", org);
        }

        if (bill.get("payorg") == null && org.getBoolean("fisbankroll")) {
            bill.set("payorg", org);
        }
    }

    /**
     * 处理金额
     */
    private void handleAmount(DynamicObject applypayBill, BigDecimal exchangeRate) {
        // Rebuilds the header totals from the rows. Each row's applied amount also becomes its
        // approved amount, and its settlement amount is amount times rate. For example, rows of
        // 100 and 200 at rate 7 give applyamount 300, appseleamount 2100, and the same approved
        // totals.
        DynamicObjectCollection entry = applypayBill.getDynamicObjectCollection("entry");
        BigDecimal applyAmount = BigDecimal.ZERO;
        BigDecimal applySettleAmt = BigDecimal.ZERO;
        for (DynamicObject row : entry) {
            BigDecimal amount = row.getBigDecimal("e_applyamount");
            applyAmount = applyAmount.add(amount);
            row.set("e_applyamount", amount);
            row.set("e_approvedamt", amount);
            BigDecimal settleAmt = amount.multiply(exchangeRate);
            applySettleAmt = applySettleAmt.add(settleAmt);
            row.set("e_appseleamount", settleAmt);
            row.set("e_approvedseleamt", settleAmt);
        }
        applypayBill.set("applyamount", applyAmount);
        applypayBill.set("appseleamount", applySettleAmt);
        applypayBill.set("approvalamount", applyAmount);
        applypayBill.set("aprseleamount", applySettleAmt);
    }

    // 判断分录中是否有核心业务单据编号不为空的行
    private boolean settingCorebillno(DynamicObjectCollection entrys) {
        // Stops at the first row with a non-empty core bill number. An empty collection yields
        // false.
        boolean flag = false;
        for (DynamicObject entry : entrys) {
            if (!ObjectUtils.isEmpty(entry.get("e_corebillno"))) {
                flag = true;
                break;
            }
        }
        return flag;
    }

    /**
     * 计划结算模式下，根据源单为申请单分录设置核心单据、项目和合同信息。
     * <p>源单为应收单时，分录核心单据类型为空则取源单分录的核心单据类型；
     * <p>源单为应付单时，按源单维度，申请单分录某字段全部为空且源单明细该字段取值一致时，才用源单的值赋值。
     */
    private void setCoreAndConFieldValues(List<DynamicObject> planSettleApplyBills) {
        // With no plan-settlement bills, no queries are run.
        if (ObjectUtils.isEmpty(planSettleApplyBills)) {
            return;
        }
        // Source ids are split by source type. Receivable ids are used only for the core bill
        // type. Payable ids are kept only when some field still needs filling.
        Set<Long> finArBillIds = new HashSet<>(64);
        Set<Long> finApBillIds = new HashSet<>(64);
        for (DynamicObject apply : planSettleApplyBills) {
            String sourceBillType = apply.getString("sourcebilltype");
            DynamicObjectCollection entry = apply.getDynamicObjectCollection("entry");
            if ("ap_finapbill".equals(sourceBillType)) {
                // Groups this bill's rows by the source bill id of their first link row. Rows
                // without links, or with a null or 0 id, are ignored.
                Map<Long, List<DynamicObject>> sBillIdAndapplyEntryIdsMap = new HashMap<>(8);
                for (DynamicObject applyRow : entry) {
                    DynamicObjectCollection entryLK = applyRow.getDynamicObjectCollection("entry_lk");
                    if (ObjectUtils.isEmpty(entryLK)) {
                        continue;
                    }
                    Long billId = (Long) (entryLK.get(0).get("entry_lk_sbillid"));
                    if (billId != null && billId != 0) {
                        List<DynamicObject> tempList = sBillIdAndapplyEntryIdsMap.getOrDefault(billId, new ArrayList<>(8));
                        tempList.add(applyRow);
                        sBillIdAndapplyEntryIdsMap.put(billId, tempList);
                    }
                }
                if (sBillIdAndapplyEntryIdsMap.isEmpty()) {
                    continue;
                }
                for (Map.Entry<Long, List<DynamicObject>> mapEntry : sBillIdAndapplyEntryIdsMap.entrySet()) {
                    List<DynamicObject> value = mapEntry.getValue();
                    Long sBillId = mapEntry.getKey();
                    // Each flag stays true only while every row of this source bill is empty in
                    // that field. For example, two rows where one has a contract number clear
                    // conNoFlag but leave the other two flags true.
                    boolean coreNoFlag = true;
                    boolean projectFlag = true;
                    boolean conNoFlag = true;
                    for (DynamicObject row : value) {
                        if (coreNoFlag && !EmptyUtils.isEmpty(row.get("e_corebillno"))) {
                            coreNoFlag = false;
                        }
                        if (projectFlag && !EmptyUtils.isEmpty(row.get("project_id"))) {
                            projectFlag = false;
                        }
                        if (conNoFlag && !EmptyUtils.isEmpty(row.get("e_conbillnumber"))) {
                            conNoFlag = false;
                        }
                        if (!coreNoFlag && !projectFlag && !conNoFlag) {
                            break;
                        }
                    }
                    // The source bill is queried when at least one of the three fields is empty on
                    // all of its rows.
                    if (coreNoFlag || projectFlag || conNoFlag) {
                        finApBillIds.add(sBillId);
                    }
                }
            } else if ("ar_finarbill".equals(sourceBillType)) {
                for (DynamicObject row : entry) {
                    DynamicObjectCollection entrylk = row.getDynamicObjectCollection("entry_lk");
                    if (!ObjectUtils.isEmpty(entrylk)) {
                        // Every linked row adds the source bill id of its first link, with no
                        // per-field check.
                        Long billId = (Long) entrylk.get(0).get("entry_lk_sbillid");
                        finArBillIds.add(billId);
                    }
                }
            }
        }

        // 应付单id -> 明细中对应字段取值一致时的首行
        Map<Long, DynamicObject> finApProjectRowMap = new HashMap<>(64);
        Map<Long, DynamicObject> finApCoreNoRowMap = new HashMap<>(64);
        Map<Long, DynamicObject> finApConRowMap = new HashMap<>(64);

        Map<Long, DynamicObject> finArRowMap = new HashMap<>(64);
        if (!finApBillIds.isEmpty()) {
            // The query returns one flattened row per detail entry of each payable bill, which is
            // why the results are grouped by id next.
            String selector = "id,detailentry.corebillid,detailentry.corebillno,detailentry.corebilltype,detailentry.e_conbillentity,detailentry.e_conbillnumber,detailentry.e_conbillrownum,detailentry.e_conbillid,detailentry.e_conbillentryid,detailentry.e_contract,detailentry.project,detailentry.project.id";
            QFilter filter = new QFilter("id", "in", finApBillIds);
            DynamicObjectCollection finApBills = QueryServiceHelper.query("ap_finapbill", selector, new QFilter[]{filter});
            
            Map<Long, List<DynamicObject>> idGroupMap = finApBills.stream().collect(Collectors.groupingBy(bill-> bill.getLong("id")));
            for (Map.Entry<Long, List<DynamicObject>> mapEntry : idGroupMap.entrySet()) {
            	Long key = mapEntry.getKey();
            	List<DynamicObject> values = mapEntry.getValue();
            	if(values == null || values.isEmpty()) {
            		continue;
            	}
            	// A field qualifies for a source bill only when the first detail row has a value
            	// and every later row has the same value. Projects 5, 5, 5 qualify; 5, 0 or a
            	// first value of 0 do not.
            	boolean projectFlag = true;
            	boolean coreNoFlag = true;
            	boolean conNoFlag = true;
            	Long tempProjectId = null;
            	String tempConNo = null;
            	String tempCoreNo = null;
            	for(int i = 0 ;i< values.size();i++) {
            		DynamicObject value = values.get(i);
            		if(i == 0) {
                        tempProjectId = value.getLong("detailentry.project.id");
                        // Project id 0 means no project, so the project field is disqualified
                        // immediately.
                        if(tempProjectId == 0) {
                        	projectFlag = false;
                        }
                        tempConNo = value.getString("detailentry.e_conbillnumber");
                        if(tempConNo == null || "".equals(tempConNo)) {
                        	conNoFlag = false;
                        }
                        tempCoreNo = value.getString("detailentry.corebillno");
                        if(tempCoreNo == null || "".equals(tempCoreNo)) {
                        	coreNoFlag = false;
                        }
            		}else {
            			if(projectFlag) {
            				// Later rows are compared with the first row's value only while the
            				// flag is still true. The first-row check guarantees the stored value
            				// is non-null here.
            				if(!tempProjectId.equals(value.getLong("detailentry.project.id"))) {
                        		projectFlag = false;
                        	}
            			}
            			if(coreNoFlag) {
            				if(!tempCoreNo.equals(value.getString("detailentry.corebillno"))) {
                        		coreNoFlag = false;
                        	}
            			}
            			if(conNoFlag) {
            				if(!tempConNo.equals(value.getString("detailentry.e_conbillnumber"))) {
                        		conNoFlag = false;
                        	}
            			}
            		}
            		// Stops scanning this bill once no field can still qualify.
            		if(!coreNoFlag && !projectFlag && !conNoFlag) {
            			break;
            		}
            	}
            	// The first row represents the bill because all of its rows agree on each
            	// qualifying field.
            	if(projectFlag) {
            		//项目
            		finApProjectRowMap.put(key, values.get(0));
            	}
            	if(coreNoFlag) {
            		//核心业务单据编号
            	   	finApCoreNoRowMap.put(key, values.get(0));
            	}
            	if(conNoFlag) {
            		//合同编号
            		finApConRowMap.put(key, values.get(0));
            	}
            }
        }
        if (!finArBillIds.isEmpty()) {
            String selector = "id,entry.e_corebilltype";
            QFilter filter = new QFilter("id", "in", finArBillIds);
            // Restricts receivable detail rows to seq 0 or 1. putIfAbsent keeps whichever of those
            // rows comes first in the result, so one core bill type is used per bill.
            filter.and("entry.seq", "in", Arrays.asList(0, 1));
            DynamicObjectCollection finArBills = QueryServiceHelper
                    .query("ar_finarbill", selector, new QFilter[]{filter});
            for (DynamicObject finArBill : finArBills) {
                finArRowMap.putIfAbsent(((Long) finArBill.getLong("id")), finArBill);
            }
        }


        // Second pass applies the fetched source values row by row.
        for (DynamicObject applyBill : planSettleApplyBills) {
            String sourceBillType = applyBill.getString("sourcebilltype");
            DynamicObjectCollection entry = applyBill.getDynamicObjectCollection("entry");

            // 按源单维度，申请单分录该字段全部为空时才需要赋值
            Map<Long, Boolean> settingCoreBillNoMap = settingTag(entry, "e_corebillno");
            Map<Long, Boolean> settingProjectMap = settingTag(entry, "project_id");
            Map<Long, Boolean> settingConNoMap = settingTag(entry, "e_conbillnumber");

            for (DynamicObject applyRow : entry) {
                DynamicObjectCollection entryLK = applyRow.getDynamicObjectCollection("entry_lk");
                if (ObjectUtils.isEmpty(entryLK)) {
                    continue;
                }
                // Rows are matched to source data through the source bill id of their first link
                // row, the same key used when grouping.
                Long billId = (Long) (entryLK.get(0).get("entry_lk_sbillid"));
                // 源单为应收单时，补充核心单据类型
                if ("ar_finarbill".equals(sourceBillType) && finArRowMap.get(billId) != null) {
                		String e_corebilltype = applyRow.getString("e_corebilltype");
                        if (StringUtils.isEmpty(e_corebilltype)) {
                            DynamicObject finArRow = finArRowMap.get(billId);
                            applyRow.set("e_corebilltype", finArRow.get("entry.e_corebilltype"));
                        }
                    continue;
                }
                
                // 源单为应付单时，设置核心单据、项目和合同信息
                if ("ap_finapbill".equals(sourceBillType)) {
                    // A value is copied only when every row of this apply bill linked to the same
                    // source bill is empty in the field, and all of that source bill's rows agree
                    // on the value.
                    if (settingCoreBillNoMap.get(billId) != null && settingCoreBillNoMap.get(billId)) {
                        DynamicObject finApRow = finApCoreNoRowMap.get(billId);
                        if (finApRow != null) {
                        		long coreBillId = finApRow.getLong("detailentry.corebillid");
                                String coreBillNo = finApRow.getString("detailentry.corebillno");
                                // Core data is copied only when the source row has a core bill id
                                // or a core bill number.
                                if (coreBillId != 0 || !ObjectUtils.isEmpty(coreBillNo)) {
                                    applyRow.set("e_corebilltype", finApRow.getString("detailentry.corebilltype"));
                                    applyRow.set("e_corebillid", coreBillId);
                                    applyRow.set("e_corebillno", coreBillNo);
                                }
                        }

                    }
                    // The project is copied as the referenced object from the representative
                    // source row.
                    if (settingProjectMap.get(billId) != null && settingProjectMap.get(billId)) {
                        DynamicObject finApRow = finApProjectRowMap.get(billId);
                        if (finApRow != null) {
                        		applyRow.set("project_id", finApRow.get("detailentry.project"));
                        }
                    }

                    if (settingConNoMap.get(billId) != null && settingConNoMap.get(billId)) {
                        DynamicObject finApRow = finApConRowMap.get(billId);
                        if (finApRow != null) {
                        		// Contract reference, entity, number and id are copied together
                        		// from the same source row, so the four fields stay consistent.
                        		applyRow.set("e_contract", finApRow.get("detailentry.e_contract"));
                                applyRow.set("e_conbillentity_id", finApRow.get("detailentry.e_conbillentity"));
                                applyRow.set("e_conbillnumber", finApRow.get("detailentry.e_conbillnumber"));
                                applyRow.set("e_conbillid", finApRow.get("detailentry.e_conbillid"));
                        }
                    }
                }
            }
        }
    }

    /**
     * For each source bill id, returns whether every row linked to it has an empty value for key.
     * Rows without a link, or with id 0, get no entry, and callers treat a missing entry as false.
     * For example, rows of bill 7 with values "" and "X" give 7 → false.
     */
    private Map<Long, Boolean> settingTag(DynamicObjectCollection entrys, String key) {
        Map<Long, Boolean> result = new HashMap<>(8);
        Map<Long, List<DynamicObject>> sBillIdAndapplyEntryIdsMap = new HashMap<>(8);
        for (DynamicObject applyRow : entrys) {
            DynamicObjectCollection entryLK = applyRow.getDynamicObjectCollection("entry_lk");
            if (ObjectUtils.isEmpty(entryLK)) {
                continue;
            }
            Long billId = (Long) (entryLK.get(0).get("entry_lk_sbillid"));
            if (billId != null && billId != 0) {
                List<DynamicObject> tempList = sBillIdAndapplyEntryIdsMap.getOrDefault(billId, new ArrayList<>(8));
                tempList.add(applyRow);
                sBillIdAndapplyEntryIdsMap.put(billId, tempList);
            }
        }
        if (sBillIdAndapplyEntryIdsMap.isEmpty()) {
            return result;
        }
        for (Map.Entry<Long, List<DynamicObject>> mapEntry : sBillIdAndapplyEntryIdsMap.entrySet()) {
            List<DynamicObject> value = mapEntry.getValue();
            Long sBillId = mapEntry.getKey();
            boolean flag = true;
            for (DynamicObject row : value) {
                if (!EmptyUtils.isEmpty(row.get(key))) {
                    flag = false;
                    break;
                }
            }
            result.put(sBillId, flag);
        }
        return result;
    }
}
