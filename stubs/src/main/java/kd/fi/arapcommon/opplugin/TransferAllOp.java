// Stand-in for the shared AR/AP library (kd.fi.arapcommon): the "transferall" operation of the transfer-all form
// (ap_transferall, TransferAllEdit). Each payee row (tagentry) draws its amount and tax (transamount + transtax, the
// price-tax total the import fills) from the unlocked amounts (unlockamt) of the chosen source payables (entryentity,
// whose id is the source bill) in turn, their rows in order. For each source bill a payee draws from, a payable for
// the payee is saved and the amount locked on the source as TransferPayOp does (rows linked by e_sourcebillid/
// e_sourcebillentryid, so FinApListDeleteOp gives it back). The payee row's tax and local amount are split over its
// parts in proportion. Payees wanting more than is unlocked, or no payee amount at all, fail the operation.
package kd.fi.arapcommon.opplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TransferAllOp extends TransferPayOp {

    /** Fields of the payee row and of the form's header that the payee's payables take (transferpaybill's names). */
    private static final String[][] PAYEE_FIELDS = {{"t_asstacttype", "asstacttype"}, {"t_asstact", "asstact"},
        {"t_payeebanknum", "payeebanknum"}, {"t_bebank", "bebank"}, {"t_payproperty", "payproperty"}, {"paycond", "paycond"},
        {"settlementtype", "settlementtype"}, {"purorg", "purorg"}, {"purchaser", "purchaser"}, {"purdept", "purdept"}};
    private static final String[] HEAD_FIELDS = {"basecurrency", "quotation", "exratetable", "exratedate", "duedate",
        "transdate", "head_exchangerate"};

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        for (DynamicObject form : e.getDataEntities()) {
            List<DynamicObject> open = new ArrayList<>();
            List<BigDecimal> rest = new ArrayList<>();
            BigDecimal unlocked = BigDecimal.ZERO;
            for (DynamicObject src : form.getDynamicObjectCollection("entryentity")) {
                DynamicObject bill = BusinessDataServiceHelper.loadSingle(src.getLong("id"), "ap_finapbill");
                for (DynamicObject row : bill == null ? new ArrayList<DynamicObject>() : bill.getDynamicObjectCollection("detailentry")) {
                    if (nz(row.getBigDecimal("unlockamt")).signum() != 0) {
                        open.add(row);
                        rest.add(row.getBigDecimal("unlockamt"));
                        unlocked = unlocked.add(row.getBigDecimal("unlockamt"));
                    }
                }
            }
            int next = 0;
            boolean any = false;
            for (DynamicObject payee : form.getDynamicObjectCollection("tagentry")) {
                BigDecimal amt = nz(payee.getBigDecimal("transamount")).add(nz(payee.getBigDecimal("transtax")));
                if (amt.signum() == 0) {
                    continue;
                }
                any = true;
                BigDecimal rate = nz(form.getBigDecimal("head_exchangerate"));
                int localScale = precision(form.getDynamicObject("basecurrency"));
                BigDecimal local = "1".equals(form.getString("quotation")) && rate.signum() != 0
                        ? amt.divide(rate, localScale, RoundingMode.HALF_UP) : amt.multiply(rate).setScale(localScale, RoundingMode.HALF_UP);
                Map<Long, List<DynamicObject>> partsBySource = new LinkedHashMap<>();
                BigDecimal drawn = BigDecimal.ZERO;
                while (drawn.compareTo(amt) != 0) {
                    if (next >= open.size()) {
                        throw new KDBizException(String.format("The payees' amounts exceed the %s the source payables have unlocked.",
                                unlocked.toPlainString()));
                    }
                    if (rest.get(next).signum() != amt.signum()) {
                        next++;
                        continue;
                    }
                    BigDecimal take = amt.subtract(drawn).abs().min(rest.get(next).abs());
                    take = amt.signum() < 0 ? take.negate() : take;
                    DynamicObject srcRow = open.get(next);
                    DynamicObject part = BusinessDataServiceHelper.newDynamicObject("transferpaybill").getDynamicObjectCollection("entry").addNew();
                    for (String key : new String[]{"material", "expenseitem", "measureunit", "taxrateid", "e_splitdimensionid"}) {
                        part.set(key, srcRow.get(key));
                    }
                    part.set("finentryid", srcRow.getLong("id"));
                    part.set("transpricetaxtotal", take);
                    part.set("transtax", share(nz(payee.getBigDecimal("transtax")), drawn, take, amt, precision(form.getDynamicObject("fincurrency"))));
                    part.set("transamount", take.subtract(part.getBigDecimal("transtax")));
                    part.set("translocalamount", share(local, drawn, take, amt, localScale));
                    partsBySource.computeIfAbsent(((DynamicObject) srcRow.getParent()).getLong("id"), k -> new ArrayList<>()).add(part);
                    rest.set(next, rest.get(next).subtract(take));
                    drawn = drawn.add(take);
                    if (rest.get(next).signum() == 0) {
                        next++;
                    }
                }
                DynamicObject head = BusinessDataServiceHelper.newDynamicObject("transferpaybill");
                for (String[] field : PAYEE_FIELDS) {
                    head.set(field[1], payee.get(field[0]));
                }
                for (String field : HEAD_FIELDS) {
                    head.set(field, form.get(field));
                }
                partsBySource.forEach((sourceId, parts) -> transfer(head, sourceId, parts));
            }
            if (!any) {
                throw new KDBizException("No payee row has an amount to transfer.");
            }
        }
    }

    /** The part of the total that falls to the amount taken after what was drawn before: each part rounded, all adding up. */
    private static BigDecimal share(BigDecimal total, BigDecimal drawn, BigDecimal take, BigDecimal amt, int scale) {
        BigDecimal before = total.multiply(drawn).divide(amt, scale, RoundingMode.HALF_UP);
        return total.multiply(drawn.add(take)).divide(amt, scale, RoundingMode.HALF_UP).subtract(before);
    }

    private static int precision(DynamicObject currency) {
        return currency != null && currency.containsProperty("amtprecision") ? currency.getInt("amtprecision") : 2;
    }
}
