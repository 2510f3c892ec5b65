// Stand-in for the shared AR/AP library (kd.fi.arapcommon): the "matchverify" operation of the business payable
// ap_busbill (red-blue write-off of ApBusBillList; options entity, ids and bizdate as for batchwoff). Among the
// audited bills chosen, those of one organisation, party and currency are written off against each other: blue
// bills (open amount above zero) against red ones (below zero), for the smaller of the two sides' open totals, bills
// and their rows taken in order, a row in part when the rest is smaller than its open amount (the other open amounts
// in proportion; the quantity of an amount-based bill goes only with the whole row). Each bill touched gets the
// negated bill of its part, dated as the option says, saved and audited (see BusApWoffBaseOp). Bills not audited are
// refused; when no blue and red amounts meet, the operation fails.
package kd.fi.arapcommon.opplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;

public class BusApBillMatchVerifyOp extends BusApWoffBaseOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new WoffValidator(false));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        Map<Long, Date[]> dates = dates(getOption().getVariableValue("bizdate"));
        Map<String, List<DynamicObject>> groups = new LinkedHashMap<>();
        for (DynamicObject bill : reload(e.getDataEntities())) {
            String key = bill.get("org.id") + "|" + bill.getString("asstacttype") + "|" + bill.get("asstact.id") + "|"
                    + bill.get("currency.id");
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(bill);
        }
        List<DynamicObject> bills = new ArrayList<>();
        List<DynamicObject> woffBills = new ArrayList<>();
        for (List<DynamicObject> group : groups.values()) {
            List<DynamicObject> blue = new ArrayList<>();
            List<DynamicObject> red = new ArrayList<>();
            BigDecimal blueTotal = BigDecimal.ZERO;
            BigDecimal redTotal = BigDecimal.ZERO;
            for (DynamicObject bill : group) {
                int side = bill.getBigDecimal("unwoffamt").signum();
                if (side > 0) {
                    blue.add(bill);
                    blueTotal = blueTotal.add(sideTotal(bill, side));
                } else if (side < 0) {
                    red.add(bill);
                    redTotal = redTotal.add(sideTotal(bill, side));
                }
            }
            BigDecimal total = blueTotal.min(redTotal.negate());
            if (total.signum() <= 0) {
                continue;
            }
            allocate(blue, total, dates, bills, woffBills);
            allocate(red, total.negate(), dates, bills, woffBills);
        }
        if (woffBills.isEmpty()) {
            throw new KDBizException("The bills chosen hold no blue and red open amounts of one organisation, party and "
                    + "currency to write off against each other.");
        }
        saveAll(bills, woffBills);
    }

    /** The open amount of the bill's rows of that sign. */
    private static BigDecimal sideTotal(DynamicObject bill, int side) {
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject row : bill.getDynamicObjectCollection("entry")) {
            BigDecimal amt = row.getBigDecimal("e_unwoffamt");
            if (amt.signum() == side) {
                total = total.add(amt);
            }
        }
        return total;
    }

    /** Writes off the total (of the side's sign) from the bills' rows in order. */
    private static void allocate(List<DynamicObject> side, BigDecimal total, Map<Long, Date[]> dates,
            List<DynamicObject> bills, List<DynamicObject> woffBills) {
        BigDecimal rest = total;
        for (DynamicObject bill : side) {
            if (rest.signum() == 0) {
                return;
            }
            Map<Long, BigDecimal[]> parts = new LinkedHashMap<>();
            for (DynamicObject row : bill.getDynamicObjectCollection("entry")) {
                BigDecimal amt = row.getBigDecimal("e_unwoffamt");
                if (rest.signum() == 0 || amt.signum() != total.signum()) {
                    continue;
                }
                if (amt.abs().compareTo(rest.abs()) <= 0) {
                    parts.put(row.getLong("id"), open(row));
                    rest = rest.subtract(amt);
                } else {
                    parts.put(row.getLong("id"), part(bill, row, rest));
                    rest = BigDecimal.ZERO;
                }
            }
            if (!parts.isEmpty()) {
                Date[] d = datesOf(dates, bill.getLong("id"));
                woffBills.add(writeOff(bill, parts, d[0], d[1]));
                bills.add(bill);
            }
        }
    }

    /** The part of a row's open amounts for the amount given (smaller than its open amount), the rest in proportion. */
    private static BigDecimal[] part(DynamicObject bill, DynamicObject row, BigDecimal amount) {
        BigDecimal[] open = open(row);
        BigDecimal ratio = amount.divide(open[0], 10, RoundingMode.HALF_UP);
        int scale = precision(bill.getDynamicObject("currency"));
        int localScale = precision(bill.getDynamicObject("basecurrency"));
        BigDecimal[] part = zeros();
        part[0] = amount;
        part[1] = open[1].multiply(ratio).setScale(localScale, RoundingMode.HALF_UP);
        part[2] = open[2].multiply(ratio).setScale(scale, RoundingMode.HALF_UP);
        part[3] = open[3].multiply(ratio).setScale(localScale, RoundingMode.HALF_UP);
        part[4] = part[0].subtract(part[2]);
        part[5] = part[1].subtract(part[3]);
        part[QTY] = isAmountBased(bill) ? BigDecimal.ZERO
                : open[QTY].multiply(ratio).setScale(10, RoundingMode.HALF_UP).stripTrailingZeros();
        return part;
    }

    private static int precision(DynamicObject currency) {
        return currency != null && currency.containsProperty("amtprecision") ? currency.getInt("amtprecision") : 2;
    }
}
