/*
 * Conversion plugin run when payment requests (ap_payapply) are pushed into cas_paybill payment
 * bills. Before source rows are selected, it rejects the request if a linked change bill is
 * unaudited, runs a custom control service and restricts rows by close and freeze state. After
 * conversion it fills in missing dates and banks, payee names and the unsettled and unlocked
 * amounts on each generated bill.
 */
package kd.fi.ap.formplugin.botp.cv;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.excecontrol.ExecCtrlHelper;
import kd.fi.arapcommon.helper.BOTPHelper;

/**
 * 付款申请转付款单转换插件
 */
public class ApplyPay2PayBillConvertPlugin extends AbstractConvertPlugIn {

    /**
     * Both blocks apply only when the source is ap_payapply; other source types get no extra
     * checks or filters.
     */
    @Override
    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
        BillEntityType srcMainType = this.getSrcMainType();
        String srcMainTypeName = srcMainType.getExtendName();
        if ("ap_payapply".equals(srcMainTypeName)) {
            List<ListSelectedRow> selectedRows = e.getSelectedRows();
            // Collects the distinct primary keys of the selected requests.
            Set<Object> applyIds = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
            // Finds the downstream bills of the selected requests, grouped by form id, and keeps
            // the ids of the change bills among them.
            Map<String, HashSet<Long>> applyChangeMap = BOTPHelper.findTargetBills("ap_payapply", applyIds.toArray(new Long[0]));
            HashSet<Long> changeTarBillIds = applyChangeMap.get("ap_payapplychange");
            //校验关联付款申请单的变更单是否都是审核状态
            DynamicObjectCollection applyChangeBills = QueryServiceHelper.query("ap_payapplychange", "id,billstatus", new QFilter[]{
                    new QFilter("id", "in", changeTarBillIds)
            });
            // If any linked change bill has a status other than "C", the whole conversion stops
            // with the listed selection conditions.
            for (DynamicObject bills : applyChangeBills) {
                String billStatus = bills.getString("billstatus");
                if (!"C".equals(billStatus)) {
                    throw new KDBizException(ResManager.loadKDString("请选择单据状态为“已审核”、冻结状态为“未冻结”、关联付款金额未超过“核准金额折结算币”且下游不存在未审核的收款信息变更单的数据。", "ApplyPay2PayBillConvertPlugin_0", "fi-ap-formplugin", new Object[0]));
                }
            }

            // The custom control service is called with the set of request ids only after the
            // change-bill check has passed.
            ExecCtrlHelper.execCustomizeCtrlService("SZJK-PRE-0119", null, new Object[]{applyIds});
        }

        if ("ap_payapply".equals(srcMainTypeName)) {
            // The link policy's source entry key decides whether rows are filtered per entry or
            // per bill header.
            String entryKey = this.getRule().getLinkEntityPolicy().getSourceEntryKey();
            if ("entry".equals(entryKey)) {
                // The same condition is set both as an expression and as a QFilter; entry rows
                // with close status 'B' or a freeze state other than 'unfreeze' are excluded.
                e.setCustFilterExpression(" e_closestatus != 'B' and e_freezestate='unfreeze' ");
                QFilter qFilter = new QFilter("entry.e_closestatus", "!=", "B");
                qFilter.and(new QFilter("entry.e_freezestate", "=", "unfreeze"));
                e.getCustQFilters().add(qFilter);
            } else {
                // At header level, only bills with freeze state 'allfreeze' are excluded.
                e.setCustFilterExpression(" freezestate != 'allfreeze' ");
                QFilter qFilter = new QFilter("freezestate", "!=", "allfreeze");
                e.getCustQFilters().add(qFilter);
            }
        }
    }

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey("cas_paybill");
        // Cache keyed first by payee form id and then by payee id, shared by all target bills of
        // one conversion. For example, three bills with the same supplier cause one load.
        Map<String, Map<Long, DynamicObject>> payeeTypeCacheMap = new HashMap<>(8);
        for (ExtendedDataEntity entity : entitys) {
            DynamicObject payBill = entity.getDataEntity();
            // 日期处理
            if (payBill.get("bizdate") == null) {
                // A missing business date is set to the current date and time.
                payBill.set("bizdate", new Date());
            }
            // 银行字段处理
            DynamicObject accountBank = payBill.getDynamicObject("payeracctbank");
            DynamicObject bank = payBill.getDynamicObject("payerbank");
            //所属银行为空时取银行帐号的所属银行
            if (bank == null && accountBank != null) {
                bank = accountBank.getDynamicObject("bank");
                payBill.set("payerbank", bank);
            }
            // 名称处理
            long payeeId = payBill.getLong("payee");
            String payeeType = payBill.getString("payeeformid");

            // Without a payee form id, the payee cannot be loaded and the name is left as
            // converted.
            if (!ObjectUtils.isEmpty(payeeType)) {
                Map<Long, DynamicObject> payeeTypeMap = payeeTypeCacheMap.getOrDefault(payeeType, new HashMap<>(8));
                DynamicObject payee = payeeTypeMap.get(payeeId);
                if (payee == null) {
                    payee = BusinessDataServiceHelper.loadSingle(payeeType, "id,name,number", new QFilter[]{new QFilter("id", "=", payeeId)});
                    payeeTypeMap.put(payeeId, payee);
                    payeeTypeCacheMap.put(payeeType, payeeTypeMap);
                }
                if (payee != null) {
                    // Uses the name in the current locale.
                    payBill.set("payeename", payee.getLocaleString("name"));
                }
            }
            //填充分录的金额字段
            DynamicObjectCollection entries = payBill.getDynamicObjectCollection("entry");
            // Each entry's unlocked and unsettled amounts start equal to its payable amount.
            for (DynamicObject entry : entries) {
                BigDecimal amount = entry.getBigDecimal("e_payableamt");
                entry.set("e_unlockamt", amount);
                entry.set("e_unsettledamt", amount);
            }
        }
    }

    /**
     * 处理金额字段
     */
    private void handleAmount(DynamicObject payBill, BigDecimal exchangeRate) {
        // Copies each entry's payable amount into the actual-amount fields and multiplies it by
        // the rate for the local-currency fields; for example, 100 at rate 7 gives 700.
        DynamicObjectCollection entries = payBill.getDynamicObjectCollection("entry");
        for (DynamicObject entry : entries) {
            BigDecimal amount = entry.getBigDecimal("e_payableamt");
            entry.set("e_payableamt", amount);
            entry.set("e_payablelocamt", amount.multiply(exchangeRate));
            entry.set("e_actamt", amount);
            entry.set("e_localamt", amount.multiply(exchangeRate));
            entry.set("e_unlockamt", amount);
            entry.set("e_unsettledamt", amount);
        }
        // The header's local amount is derived from the actual paid amount with the same rate.
        payBill.set("localamt", payBill.getBigDecimal("actpayamt").multiply(exchangeRate));
    }
}
