// Stand-in for the shared AR/AP library (kd.fi.arapcommon): pushes source bills (or chosen source rows) to target
// bills by a conversion rule, with values the caller sets: checkParam (source ids given, only fields of
// canModifyFields), the push by the rule given (with getPushArgsMap as the push's custom parameters), setHeadFieldByParam / setEntryFieldByParam, a new pricing of the rows whose
// amount-driving values were set (genCalculatorParam, resetEntryAmtField, resetHeadAmtField), afterPush, and
// saveTargetBills (the save operation; the saved ids are returned).
package kd.fi.arapcommon.api.push;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.arapcommon.api.param.AssignBillPushParam;
import kd.fi.arapcommon.api.param.BillHeadAmtParam;
import kd.fi.arapcommon.api.param.CalculatorParam;
import kd.fi.arapcommon.business.price.AbstractPriceCalculator;
import kd.fi.arapcommon.business.price.PriceLocalCalculator;
import kd.fi.arapcommon.business.price.PriceTaxTotalCalculator;
import kd.fi.arapcommon.business.price.PriceTotalCalculator;
import kd.fi.arapcommon.business.price.TaxUnitPriceCalculator;
import kd.fi.arapcommon.business.price.UnitPriceCalculator;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.model.BillModel;

public abstract class AbstractPushBillService {

    /** Row values that change the row's amounts when set. */
    protected static final List<String> AMOUNT_FIELDS = Arrays.asList("quantity", "price", "pricetax", "taxrate",
            "discountmode", "discountrate", "discountamount", "e_amount", "e_pricetaxtotal", "e_adjustamount");

    protected abstract String getTargetEntity();

    public abstract String getServiceName();

    protected String getTargetEntryEntity() {
        return "detailentry";
    }

    /** Row field holding the source bill id. */
    protected String getTargetSourIdKey() {
        return "e_sourcebillid";
    }

    /** Row field holding the source row id. */
    protected String getTargetSourEntryIdKey() {
        return "e_sourcebillentryid";
    }

    protected BillModel getBillModel() {
        return null;
    }

    protected Map<String, String> getPushArgsMap() {
        return new HashMap<>();
    }

    /** Fields the caller may set on the targets. */
    protected List<String> canModifyFields() {
        return new ArrayList<>(Arrays.asList("bizdate", "duedate", "bookdate", "remark", "e_remark", "quantity", "price",
                "pricetax", "taxrate", "discountmode", "discountrate", "discountamount", "e_amount", "e_pricetaxtotal",
                "e_adjustamount", "project", "e_expenseitem", "expenseitem"));
    }

    public List<Object> assignBillPush(String sourEntity, List<AssignBillPushParam> paramList, String ruleId) {
        checkParam(sourEntity, "", paramList, false);
        List<DynamicObject> targetBills = pushTargetBillsBySourBill(sourEntity, paramList, ruleId);
        setHeadFieldByParam(targetBills, paramList);
        setEntryFieldByParam(targetBills, paramList);
        resetAmount(targetBills, paramList);
        afterPush(sourEntity, "", paramList, ruleId, targetBills);
        return saveTargetBills(sourEntity, "", paramList, ruleId, targetBills);
    }

    public List<Object> assignBillEntryPush(String sourEntity, String sourEntryEntity, List<AssignBillPushParam> paramList,
            String ruleId) {
        checkParam(sourEntity, sourEntryEntity, paramList, true);
        List<DynamicObject> targetBills = pushTargetBillsBySourEntry(sourEntity, sourEntryEntity, paramList, ruleId);
        setHeadFieldByParam(targetBills, paramList);
        setEntryFieldByParam(targetBills, paramList);
        resetAmount(targetBills, paramList);
        afterPush(sourEntity, sourEntryEntity, paramList, ruleId, targetBills);
        return saveTargetBills(sourEntity, sourEntryEntity, paramList, ruleId, targetBills);
    }

    protected void checkParam(String sourEntity, String sourEntryEntity, List<AssignBillPushParam> paramList, boolean assignEntry) {
        if (sourEntity == null || sourEntity.isEmpty()) {
            throw new KDBizException("The source entity is missing.");
        }
        if (paramList == null || paramList.isEmpty()) {
            throw new KDBizException("No bill to push.");
        }
        for (AssignBillPushParam param : paramList) {
            if (param.getSourBillId() == 0L) {
                throw new KDBizException("A source bill id is missing.");
            }
            if (assignEntry && param.getSourBillEntryId() == 0L) {
                throw new KDBizException("A source row id is missing.");
            }
        }
        checkCanModifyField(paramList);
    }

    protected void checkCanModifyField(List<AssignBillPushParam> paramList) {
        List<String> allowed = canModifyFields();
        for (AssignBillPushParam param : paramList) {
            for (String field : param.getTarFieldValueMap().keySet()) {
                if (!allowed.contains(field)) {
                    throw new KDBizException(String.format("The field %s can not be set by the push.", field));
                }
            }
        }
    }

    protected List<DynamicObject> pushTargetBillsBySourBill(String sourEntity, List<AssignBillPushParam> paramList, String ruleId) {
        List<DynamicObject> targets = new ArrayList<>();
        for (AssignBillPushParam param : paramList) {
            DynamicObject source = BusinessDataServiceHelper.loadSingle(param.getSourBillId(), sourEntity);
            if (source == null) {
                throw new KDBizException(String.format("The source bill %s does not exist.", param.getSourBillId()));
            }
            targets.addAll(Arrays.asList(BOTPHelper.push(sourEntity, getTargetEntity(), ruleId, source, "Push failed: ", getPushArgsMap())));
        }
        return targets;
    }

    protected List<DynamicObject> pushTargetBillsBySourEntry(String sourEntity, String sourEntryEntity,
            List<AssignBillPushParam> paramList, String ruleId) {
        Map<Long, List<Long>> rows = new LinkedHashMap<>();
        for (AssignBillPushParam param : paramList) {
            List<Long> ids = rows.get(param.getSourBillId());
            if (ids == null) {
                ids = new ArrayList<>();
                rows.put(param.getSourBillId(), ids);
            }
            ids.add(param.getSourBillEntryId());
        }
        return BOTPHelper.push4Result(sourEntity, sourEntryEntity, getTargetEntity(), ruleId, rows, getPushArgsMap());
    }

    /** Header values of the param of the bill's source. */
    protected void setHeadFieldByParam(List<DynamicObject> targetBills, List<AssignBillPushParam> paramList) {
        for (DynamicObject bill : targetBills) {
            AssignBillPushParam param = paramOf(bill, null, paramList);
            if (param == null) {
                continue;
            }
            for (Map.Entry<String, Object> e : param.getTarFieldValueMap().entrySet()) {
                if (bill.containsProperty(e.getKey()) && e.getValue() != null) {
                    bill.set(e.getKey(), e.getValue());
                }
            }
        }
    }

    /** Row values of the param of the row's source row (or of its source bill). */
    protected void setEntryFieldByParam(List<DynamicObject> targetBills, List<AssignBillPushParam> paramList) {
        for (DynamicObject bill : targetBills) {
            for (DynamicObject row : bill.getDynamicObjectCollection(getTargetEntryEntity())) {
                AssignBillPushParam param = paramOf(bill, row, paramList);
                if (param == null) {
                    continue;
                }
                for (Map.Entry<String, Object> e : param.getTarFieldValueMap().entrySet()) {
                    if (row.containsProperty(e.getKey()) && e.getValue() != null) {
                        row.set(e.getKey(), e.getValue());
                    }
                }
            }
        }
    }

    private AssignBillPushParam paramOf(DynamicObject bill, DynamicObject row, List<AssignBillPushParam> paramList) {
        List<DynamicObject> rows = row != null ? Arrays.asList(row) : new ArrayList<>(bill.getDynamicObjectCollection(getTargetEntryEntity()));
        for (DynamicObject r : rows) {
            long srcId = r.containsProperty(getTargetSourIdKey()) ? toLong(r.get(getTargetSourIdKey())) : 0L;
            long srcEntryId = r.containsProperty(getTargetSourEntryIdKey()) ? toLong(r.get(getTargetSourEntryIdKey())) : 0L;
            for (AssignBillPushParam param : paramList) {
                if (param.getSourBillEntryId() != 0L ? param.getSourBillEntryId() == srcEntryId : param.getSourBillId() == srcId) {
                    return param;
                }
            }
        }
        return null;
    }

    private static long toLong(Object v) {
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        return v == null || String.valueOf(v).isEmpty() ? 0L : Long.parseLong(String.valueOf(v));
    }

    /** Prices again the rows whose amount-driving values the caller set, then the header totals. */
    private void resetAmount(List<DynamicObject> targetBills, List<AssignBillPushParam> paramList) {
        boolean any = false;
        for (AssignBillPushParam param : paramList) {
            for (String f : param.getTarFieldValueMap().keySet()) {
                any |= AMOUNT_FIELDS.contains(f);
            }
        }
        if (!any) {
            return;
        }
        for (DynamicObject bill : targetBills) {
            BillHeadAmtParam head = new BillHeadAmtParam();
            for (DynamicObject row : bill.getDynamicObjectCollection(getTargetEntryEntity())) {
                CalculatorParam cp = genCalculatorParam(bill, row);
                PriceLocalCalculator local = new PriceLocalCalculator(calculator(cp), cp.getExchangeRate(), cp.getLocalPrecision(),
                        cp.getQuotation());
                local.calculate();
                resetEntryAmtField(local, row, paramList);
                head.setAmount(head.getAmount().add(local.getAmount()));
                head.setAmountLocal(head.getAmountLocal().add(local.getAmountlocal()));
                head.setTax(head.getTax().add(local.getTax()));
                head.setTaxLocal(head.getTaxLocal().add(local.getTaxlocal()));
                head.setPriceTaxTotal(head.getPriceTaxTotal().add(local.getPricetaxtotal()));
                head.setPriceTaxTotalLocal(head.getPriceTaxTotalLocal().add(local.getPricetaxtotallocal()));
                head.setAdjustAmt(head.getAdjustAmt().add(local.getAdjustamt()));
                head.setAdjustAmtLocal(head.getAdjustAmtLocal().add(local.getAdjustamtlocal()));
            }
            resetHeadAmtField(bill, head);
        }
    }

    private static AbstractPriceCalculator calculator(CalculatorParam p) {
        if (p.isIncludeTax()) {
            if (p.isPriceTotal() && !p.isPresent()) {
                return new PriceTaxTotalCalculator(p.getQuantity(), p.getPriceTaxTotal(), p.getTaxRate(), p.getDiscountMode(),
                        p.getDiscountRate(), p.getPrecision(), p.getAdjustAmt(), p.getDiscountAmt());
            }
            return new TaxUnitPriceCalculator(p.getQuantity(), p.getTaxPrice(), p.getTaxRate(), p.getDiscountMode(),
                    p.getDiscountRate(), p.getPrecision(), p.getAdjustAmt(), p.getDiscountAmt());
        }
        if (p.isPriceTotal() && !p.isPresent()) {
            return new PriceTotalCalculator(p.getQuantity(), p.getAmount(), p.getTaxRate(), p.getDiscountMode(),
                    p.getDiscountRate(), p.getPrecision(), p.getAdjustAmt(), p.getDiscountAmt());
        }
        return new UnitPriceCalculator(p.getQuantity(), p.getPrice(), p.getTaxRate(), p.getDiscountMode(),
                p.getDiscountRate(), p.getPrecision(), p.getAdjustAmt(), p.getDiscountAmt());
    }

    protected CalculatorParam genCalculatorParam(DynamicObject targetBill, DynamicObject targetBillEntry) {
        CalculatorParam p = new CalculatorParam();
        p.setIncludeTax(targetBill.getBoolean("isincludetax"));
        p.setPriceTotal(targetBill.containsProperty("ispricetotal") && targetBill.getBoolean("ispricetotal"));
        p.setPresent(targetBillEntry.containsProperty("ispresent") && targetBillEntry.getBoolean("ispresent"));
        p.setQuantity(nz(targetBillEntry.getBigDecimal("quantity")));
        p.setPrice(nz(targetBillEntry.getBigDecimal("price")));
        p.setTaxPrice(nz(targetBillEntry.getBigDecimal("pricetax")));
        p.setTaxRate(nz(targetBillEntry.getBigDecimal("taxrate")));
        p.setDiscountMode(targetBillEntry.getString("discountmode"));
        p.setDiscountRate(nz(targetBillEntry.getBigDecimal("discountrate")));
        p.setDiscountAmt(nz(targetBillEntry.getBigDecimal("discountamount")));
        p.setAmount(nz(targetBillEntry.getBigDecimal("e_amount")));
        p.setPriceTaxTotal(nz(targetBillEntry.getBigDecimal("e_pricetaxtotal")));
        DynamicObject currency = targetBill.getDynamicObject("currency");
        p.setPrecision(currency != null && currency.containsProperty("amtprecision") ? currency.getInt("amtprecision") : 2);
        DynamicObject base = targetBill.getDynamicObject("basecurrency");
        p.setLocalPrecision(base != null && base.containsProperty("amtprecision") ? base.getInt("amtprecision") : 2);
        BigDecimal rate = targetBill.getBigDecimal("exchangerate");
        p.setExchangeRate(rate == null ? BigDecimal.ONE : rate);
        String quotation = targetBill.getString("quotation");
        p.setQuotation("1".equals(quotation) && p.getExchangeRate().signum() == 0 ? "0" : quotation);
        return p;
    }

    protected void resetEntryAmtField(PriceLocalCalculator localCalculator, DynamicObject targetBillEntry,
            List<AssignBillPushParam> paramList) {
        set(targetBillEntry, "price", localCalculator.getUnitprice());
        set(targetBillEntry, "pricetax", localCalculator.getTaxunitprice());
        set(targetBillEntry, "actprice", localCalculator.getActunitprice());
        set(targetBillEntry, "actpricetax", localCalculator.getActtaxunitprice());
        set(targetBillEntry, "discountamount", localCalculator.getDiscountamount());
        set(targetBillEntry, "discountlocalamt", localCalculator.getDiscountamountlocal());
        set(targetBillEntry, "e_tax", localCalculator.getTax());
        set(targetBillEntry, "e_taxlocalamt", localCalculator.getTaxlocal());
        set(targetBillEntry, "e_amount", localCalculator.getAmount());
        set(targetBillEntry, "e_amountbase", localCalculator.getAmountlocal());
        set(targetBillEntry, "e_pricetaxtotal", localCalculator.getPricetaxtotal());
        set(targetBillEntry, "e_pricetaxtotalbase", localCalculator.getPricetaxtotallocal());
    }

    protected void resetHeadAmtField(DynamicObject targetBill, BillHeadAmtParam billHeadAmtParam) {
        set(targetBill, "amount", billHeadAmtParam.getAmount());
        set(targetBill, "amountbase", billHeadAmtParam.getAmountLocal());
        set(targetBill, "tax", billHeadAmtParam.getTax());
        set(targetBill, "taxlocamt", billHeadAmtParam.getTaxLocal());
        set(targetBill, "pricetaxtotal", billHeadAmtParam.getPriceTaxTotal());
        set(targetBill, "pricetaxtotalbase", billHeadAmtParam.getPriceTaxTotalLocal());
    }

    private static void set(DynamicObject obj, String field, Object value) {
        if (obj.containsProperty(field)) {
            obj.set(field, value);
        }
    }

    protected void afterPush(String sourEntity, String sourEntryEntity, List<AssignBillPushParam> paramList, String ruleId,
            List<DynamicObject> targetBills) {
    }

    /** Saves the targets by the save operation; a refusal is raised with its messages. */
    protected List<Object> saveTargetBills(String sourEntity, String sourEntryEntity, List<AssignBillPushParam> paramList,
            String ruleId, List<DynamicObject> targetBills) {
        if (targetBills.isEmpty()) {
            return new ArrayList<>();
        }
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        OperationResult result = OperationServiceHelper.executeOperate("save", getTargetEntity(),
                targetBills.toArray(new DynamicObject[0]), option);
        if (!result.isSuccess()) {
            StringBuilder msg = new StringBuilder(result.getMessage() == null ? "" : result.getMessage());
            for (OperateInfo info : result.getAllErrorInfo()) {
                if (info.getMessage() != null && msg.indexOf(info.getMessage()) < 0) {
                    msg.append(' ').append(info.getMessage());
                }
            }
            throw new KDBizException(msg.toString().trim());
        }
        return new ArrayList<>(result.getSuccessPkIds());
    }

    private static BigDecimal nz(BigDecimal v) {
        return v == null ? BigDecimal.ZERO : v;
    }
}
