// Stand-in for the shared AR/AP library (kd.fi.arapcommon): the "transpay" operation of the transfer-pay form
// (transferpaybill, TransferPayEdit). For each source payable in the form's rows (finbillid) that has a non-zero
// transfer amount, a new finance payable for the form's payee is saved (save operation of ap_finapbill): istanspay,
// sourcebilltype ap_finapbill, sourcebillid/sourcebillno of the source (as WriteoffVerify reads it), one row per
// form row with e_sourcebillid/e_sourcebillentryid (finbillid/finentryid) and the row's transfer amounts; under plan
// settlement (SystemParameterHelper.isPlanSettle) one plan row per plan row of the form (planentry) with a transfer
// amount, naming its source plan row (p_sourcebillid / p_sourcebillentryid), else the plan built from the rows. The
// amounts are locked on the source rows and plan rows (PremiumWBFinBillServiceHelper.saveWriteBack, what it locks in
// order kept on the bill), which FinApListDeleteOp releases again when the transfer bill is deleted. A refused save
// fails the operation and locks nothing.
package kd.fi.arapcommon.opplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.service.helper.FinApBillHandleHelper;
import kd.fi.arapcommon.service.plan.split.PlanSplitAndBuilder;
import kd.fi.arapcommon.service.writeback.helper.PremiumWBFinBillServiceHelper;

public class TransferPayOp extends AbstractOperationServicePlugIn {

    private static final String[] HEAD_FROM_FORM = {"asstacttype", "asstact", "payeebanknum", "bebank", "paycond",
        "settlementtype", "payproperty", "purorg", "purchaser", "purdept", "basecurrency", "quotation", "exratetable",
        "exratedate", "duedate"};

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        for (DynamicObject form : e.getDataEntities()) {
            Map<Long, List<DynamicObject>> rowsBySource = new LinkedHashMap<>();
            for (DynamicObject row : form.getDynamicObjectCollection("entry")) {
                BigDecimal amt = row.getBigDecimal("transpricetaxtotal");
                if (amt != null && amt.signum() != 0) {
                    rowsBySource.computeIfAbsent(row.getLong("finbillid"), k -> new ArrayList<>()).add(row);
                }
            }
            for (Map.Entry<Long, List<DynamicObject>> entry : rowsBySource.entrySet()) {
                transfer(form, entry.getKey(), entry.getValue());
            }
        }
    }

    /** Saves the payable for the form's payee from the source's rows given (transferpaybill rows) and locks them. */
    void transfer(DynamicObject form, long sourceId, List<DynamicObject> rows) {
        DynamicObject source = BusinessDataServiceHelper.loadSingle(sourceId, "ap_finapbill");
        if (source == null) {
            throw new KDBizException("The source payable " + sourceId + " does not exist.");
        }
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("ap_finapbill");
        for (String key : new String[]{"org", "payorg", "billtypeid", "biztype", "currency", "settleversion"}) {
            bill.set(key, source.get(key));
        }
        for (String key : HEAD_FROM_FORM) {
            if (form.get(key) != null) {
                bill.set(key, form.get(key));
            }
        }
        bill.set("billstatus", "A");
        bill.set("istanspay", Boolean.TRUE);
        bill.set("sourcebilltype", "ap_finapbill");
        bill.set("sourcebillid", sourceId);
        bill.set("sourcebillno", source.getString("billno"));
        bill.set("bizdate", form.get("transdate"));
        bill.set("exchangerate", form.get("head_exchangerate"));
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        BigDecimal total = BigDecimal.ZERO;
        BigDecimal totalBase = BigDecimal.ZERO;
        BigDecimal taxBase = BigDecimal.ZERO;
        DynamicObjectCollection detail = bill.getDynamicObjectCollection("detailentry");
        Map<Long, DynamicObject> rowBySourceDim = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            DynamicObject newRow = detail.addNew();
            rowBySourceDim.putIfAbsent(row.getLong("e_splitdimensionid"), newRow);
            BigDecimal rowTotal = row.getBigDecimal("transpricetaxtotal");
            newRow.set("e_sourcebillid", sourceId);
            newRow.set("e_sourcebillentryid", row.getLong("finentryid"));
            newRow.set("e_splitdimensionid", row.get("e_splitdimensionid"));
            newRow.set("material", row.get("material"));
            newRow.set("expenseitem", row.get("expenseitem"));
            newRow.set("measureunit", row.get("measureunit"));
            newRow.set("spectype", row.get("spectype"));
            newRow.set("e_assistantattr", row.get("e_assistantattr"));
            newRow.set("quantity", row.get("transqty"));
            DynamicObject taxRate = row.getDynamicObject("taxrateid");
            newRow.set("taxrateid", taxRate);
            if (taxRate != null) {
                newRow.set("taxrate", taxRate.getBigDecimal("taxrate"));
            }
            newRow.set("e_amount", row.get("transamount"));
            newRow.set("e_tax", row.get("transtax"));
            newRow.set("e_pricetaxtotal", rowTotal);
            newRow.set("e_pricetaxtotalbase", row.get("translocalamount"));
            BigDecimal rowTaxBase = toLocal(row.getBigDecimal("transtax"), form);
            newRow.set("e_taxlocalamt", rowTaxBase);
            newRow.set("e_amountbase", nz(row.getBigDecimal("translocalamount")).subtract(rowTaxBase));
            newRow.set("unlockamt", rowTotal);
            newRow.set("lockedamt", BigDecimal.ZERO);
            newRow.set("unsettleamt", rowTotal);
            newRow.set("unsettleamtbase", row.get("translocalamount"));
            amount = amount.add(nz(row.getBigDecimal("transamount")));
            tax = tax.add(nz(row.getBigDecimal("transtax")));
            total = total.add(rowTotal);
            totalBase = totalBase.add(nz(row.getBigDecimal("translocalamount")));
            taxBase = taxBase.add(rowTaxBase);
        }
        bill.set("amount", amount);
        bill.set("tax", tax);
        bill.set("pricetaxtotal", total);
        bill.set("pricetaxtotalbase", totalBase);
        bill.set("amountbase", totalBase.subtract(taxBase));
        bill.set("taxlocamt", taxBase);
        bill.set("unsettleamount", total);
        bill.set("unsettleamountbase", totalBase);
        // the plan rows as the payable's own plan is built (no payment condition: one row due on the due date)
        PlanSplitAndBuilder.splitAndBuild(new DynamicObject[]{bill});
        if (SystemParameterHelper.isPlanSettle(bill.getLong("org.id"), false)) {
            setFormPlanRows(form, sourceId, bill, rowBySourceDim, total);
        }
        // the lock is taken before the save, so that the bill keeps what it locked on the source plan rows (lockentry)
        DynamicObject lockSource = BusinessDataServiceHelper.loadSingle(sourceId, "ap_finapbill",
                String.join(",", FinApBillHandleHelper.getLockWBSelector()));
        PremiumWBFinBillServiceHelper.saveWriteBack(lockSource, bill);
        OperationResult result = OperationServiceHelper.executeOperate("save", "ap_finapbill",
                new DynamicObject[]{bill}, OperateOption.create());
        if (!result.isSuccess()) {
            throw new KDBizException(result.getMessage());
        }
        SaveServiceHelper.save(new DynamicObject[]{lockSource});
    }

    /**
     * One plan row per plan row of the form (planentry) of this source with a transfer amount: that amount, the form
     * row's due date and the source plan row it is locked on (p_sourcebillid / p_sourcebillentryid); the rest as the
     * built plan row of its split dimension. Without such rows the built plan stays.
     */
    static void setFormPlanRows(DynamicObject form, long sourceId, DynamicObject bill,
            Map<Long, DynamicObject> rowBySourceDim, BigDecimal total) {
        List<DynamicObject> formPlans = new ArrayList<>();
        for (DynamicObject formPlan : form.getDynamicObjectCollection("planentry")) {
            BigDecimal amt = formPlan.getBigDecimal("p_transpricetaxtotal");
            if (formPlan.getLong("p_billid") == sourceId && amt != null && amt.signum() != 0) {
                formPlans.add(formPlan);
            }
        }
        DynamicObjectCollection plans = bill.getDynamicObjectCollection("planentity");
        if (formPlans.isEmpty()) {
            return;
        }
        List<DynamicObject> built = new ArrayList<>(plans);
        plans.clear();
        for (DynamicObject formPlan : formPlans) {
            BigDecimal amt = formPlan.getBigDecimal("p_transpricetaxtotal");
            DynamicObject dimRow = rowBySourceDim.get(formPlan.getLong("p_splitdimensionid"));
            DynamicObject like = built.get(0);
            for (DynamicObject b : built) {
                if (dimRow != null && b.getLong("p_splitdimensionid") == dimRow.getLong("e_splitdimensionid")) {
                    like = b;
                    break;
                }
            }
            DynamicObject plan = plans.addNew();
            for (Map.Entry<String, Object> v : like.getValues().entrySet()) {
                if (!"id".equals(v.getKey()) && !"seq".equals(v.getKey())) {
                    plan.set(v.getKey(), v.getValue());
                }
            }
            BigDecimal loc = toLocal(amt, form);
            plan.set("planduedate", formPlan.get("planduedate"));
            plan.set("p_payrate", total.signum() == 0 ? BigDecimal.ZERO
                    : amt.multiply(new BigDecimal(100)).divide(total, 2, RoundingMode.HALF_UP));
            plan.set("planpricetax", amt);
            plan.set("unplanlockamt", amt);
            plan.set("unplansettleamt", amt);
            plan.set("planpricetaxloc", loc);
            plan.set("unplansettlelocamt", loc);
            plan.set("p_sourcebillid", sourceId);
            plan.set("p_sourcebillentryid", formPlan.getLong("p_entryid"));
        }
    }

    /** The amount in the local currency by the form's rate and quotation ("1": divided by the rate). */
    static BigDecimal toLocal(BigDecimal amt, DynamicObject form) {
        BigDecimal rate = nz(form.getBigDecimal("head_exchangerate"));
        DynamicObject base = form.getDynamicObject("basecurrency");
        int scale = base == null ? 2 : base.getInt("amtprecision");
        if ("1".equals(form.getString("quotation"))) {
            return rate.signum() == 0 ? BigDecimal.ZERO : nz(amt).divide(rate, scale, RoundingMode.HALF_UP);
        }
        return nz(amt).multiply(rate).setScale(scale, RoundingMode.HALF_UP);
    }

    static BigDecimal nz(BigDecimal v) {
        return v == null ? BigDecimal.ZERO : v;
    }
}
