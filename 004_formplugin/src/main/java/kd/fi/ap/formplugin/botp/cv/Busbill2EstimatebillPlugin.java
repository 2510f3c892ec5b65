/*
 * Adjusts the conversion from payable business bills to cost estimate bills. Before source data is
 * read, source entry rows are limited to expense items listed in expense item bills of a fixed
 * bill type. After it is read, the conversion stops if any source bill already has a cost estimate
 * bill downstream. Accounting orgs are resolved through the accounting system that lists the
 * business org, with a per-instance cache for target bills. Once conversion finishes, an exchange
 * rate table is required, and nonzero internal cost amounts become the estimate amounts.
 */
package kd.fi.ap.formplugin.botp.cv;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCreateTargetEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeGetSourceDataEventArgs;
import kd.bos.entity.botp.plugin.args.InitVariableEventArgs;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

public class Busbill2EstimatebillPlugin extends AbstractConvertPlugIn {

    /**
     * 初始化财务组织
     */
    public void initVariable(InitVariableEventArgs e) {
        PushArgs args = (PushArgs) e.getConvertArgs();
        // Only the first selected row decides the default org, so a push of several bills uses the
        // first bill's accounting org as the default. Each target bill's own accounting org is set
        // later in afterCreateTarget.
        Object busBillId = args.getSelectedRows().get(0).getPrimaryKeyValue();

        // 先把结算组织找出来
        DynamicObject busBill = QueryServiceHelper.queryOne(
                "ap_busbill",
                "org",
                new QFilter("id", QCP.equals, busBillId).toArray());
        // 从当前结算组织找到核算体系业务组织对应的核算组织
        QFilter bizOrgQf = new QFilter("bizorgentry.bizorg", QCP.equals, busBill.getLong("org"));
        final String selectFileds = "number,bizorgentry.bizacctorg.number,bizorgentry.bizorg.number,bizorgentry.bizacctorg as calorgid";
        DynamicObject accountingSys = QueryServiceHelper.queryOne("bd_accountingsys", selectFileds, bizOrgQf.toArray());
        if (accountingSys == null) {
            throw new KDBizException(ResManager.loadKDString("“结算组织”匹配不到“核算体系”，请前往“基础资料>核算体系”检查。",
                    "Busbill2EstimatebillPlugin_4", "fi-ap-formplugin", new Object[]{}));
        }

        args.setDefOrgId(accountingSys.getLong("calorgid"));
    }

    public void afterCreateTarget(AfterCreateTargetEventArgs e) {
        ExtendedDataEntitySet targetExtDataEntitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] entitys = targetExtDataEntitySet.FindByEntityKey("cal_costestimatebill");
        // 结算组织属性
        DynamicProperty p = (DynamicProperty) e.getFldProperties().get("org");
        for (ExtendedDataEntity entity : entitys) {
            DynamicObject bill = entity.getDataEntity();
            // 转换源数据
            List<DynamicObject> srcData = (List<DynamicObject>) entity.getValue("ConvertSource");
            Long settleOrgId = (Long) srcData.get(0).get(p.getName());
            bill.set("calorg_id", getCalOrgId(settleOrgId));
        }
    }

    /**
     * Maps business org id to accounting org id. It is filled by getCalOrgId and lives as long as
     * this plugin instance, so target bills from the same org query the accounting system only
     * once.
     */
    private Map<Long, Long> bizOrg2CalorgMap = new HashMap<>(4);

    private Long getCalOrgId(Long bizOrgId) {
        // A cache hit returns at once. On a miss the lookup runs and the result is stored; a
        // missing accounting system throws before anything is stored.
        Long calOrgId = bizOrg2CalorgMap.get(bizOrgId);
        if (calOrgId != null) {
            return calOrgId;
        }
        QFilter bizOrgQf = new QFilter("bizorgentry.bizorg", QCP.equals, bizOrgId);
        final String selectFileds = "number,bizorgentry.bizacctorg.number,bizorgentry.bizorg.number,bizorgentry.bizacctorg as calorgid";
        DynamicObject accountingSys = QueryServiceHelper.queryOne("bd_accountingsys", selectFileds, bizOrgQf.toArray());
        if (accountingSys == null) {
            throw new KDBizException(ResManager.loadKDString("“结算组织”匹配不到“核算体系”，请前往“基础资料>核算体系”检查。",
                    "Busbill2EstimatebillPlugin_4", "fi-ap-formplugin", new Object[]{}));
        }
        calOrgId = accountingSys.getLong("calorgid");
        bizOrg2CalorgMap.put(bizOrgId, calOrgId);
        return calOrgId;
    }

    /**
     * 构建转换后的单据金额取值
     */
    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey("cal_costestimatebill");
        for (ExtendedDataEntity entity : entitys) {
            DynamicObject bill = entity.getDataEntity();
            // The conversion rules must set an exchange rate table; the first target bill without
            // one fails the whole conversion.
            if (bill.get("exratetable") == null) {
                throw new KDBizException(ResManager.loadKDString("请在转换规则中配置汇率表字段取值。",
                        "Busbill2EstimatebillPlugin_3", "fi-ap-formplugin", new Object[]{}));
            }

            DynamicObjectCollection entryEntity = bill.getDynamicObjectCollection("expenseentity");
            for (DynamicObject entry : entryEntity) {
                BigDecimal intercostamt = entry.getBigDecimal("intercostamt");
                // 内部成本金额，大于0小于0均认为可以传递到费用暂估金额。
                if (intercostamt != null && intercostamt.compareTo(BigDecimal.ZERO) != 0) {
                    // estimateamount and estimatetaxamount both get the same value. For example,
                    // an internal cost of -50 sets both to -50, while 0 or null leaves whatever
                    // the rules produced.
                    entry.set("estimateamount", intercostamt);
                    entry.set("estimatetaxamount", intercostamt);
                }
            }
        }
    }

    @Override
    public void afterGetSourceData(AfterGetSourceDataEventArgs e) {
        super.afterGetSourceData(e);
        List<DynamicObject> srcRows = e.getSourceRows();
        // With no source rows there is nothing to check for downstream bills.
        if (ObjectUtils.isEmpty(srcRows)) {
            return;
        }

        // Every source row's bill id is checked for existing downstream bills.
        Set<Long> billids = new HashSet<>(srcRows.size());
        for (DynamicObject row : srcRows) {
            billids.add(row.getLong("id"));
        }

        // The tracker returns downstream bill ids grouped by target entity key. Only the key
        // cal_costestimatebill blocks the conversion; other downstream bill types are allowed.
        Map<String, HashSet<Long>> map = BFTrackerServiceHelper.findTargetBills("ap_busbill", billids.toArray(new Long[0]));
        if (map.isEmpty()) {
            return;
        }
        for (String key : map.keySet()) {
            if (key.equals("cal_costestimatebill")) {
                throw new KDBizException(ResManager.loadKDString("该单据已生成过费用暂估单，无法重复生成。",
                        "Busbill2EstimatebillPlugin_2", "fi-ap-formplugin", new Object[]{}));
            }
        }
    }

    @Override
    public void beforeGetSourceData(BeforeGetSourceDataEventArgs e) {
        super.beforeGetSourceData(e);
        DynamicObjectCollection itemcol = QueryServiceHelper.query("er_expenseitembill", "expenseitem",
                new QFilter("billtype.number", QCP.equals, "cal_costrecord_subentity").toArray());
        // Ids come from expense item bills whose bill type number is cal_costrecord_subentity, and
        // the filter added below limits source entry rows to those expense items.
        Set<Object> expenseIdSet = new HashSet<>(8);
        for (DynamicObject item : itemcol) {
            expenseIdSet.add(item.getLong("expenseitem"));
        }
        // 过滤掉非费用项目的分录
        e.getQFilters().add(new QFilter("entry.e_expenseitem", QCP.in, expenseIdSet));
    }

}
