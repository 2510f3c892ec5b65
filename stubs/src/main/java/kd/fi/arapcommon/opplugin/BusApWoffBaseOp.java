// Stand-in for the shared AR/AP library (kd.fi.arapcommon): what the write-off operations of the business
// (estimated) payable ap_busbill have in common (woff, pushwoff, batchwoff, matchverify). Writing off a part of a
// bill makes the negated bill of that part (a new ap_busbill with isselfwoff, sourcebilltype "ap_busbill" and
// sourcebillid the written-off bill, its rows the negated quantities and amounts, dated as the caller says), which is
// saved, submitted and audited through the host's operations; the written-off bill's open amounts (e_unwoff*,
// e_unwoffqty and the header unwoff*, as BusApBillEdit, the import and the bulk edit keep them) go down by that part.
package kd.fi.arapcommon.opplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.Values;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.helper.OperationHelper;

public abstract class BusApWoffBaseOp extends AbstractOperationServicePlugIn {

    static final String BUSBILL = "ap_busbill";

    /** Open field of a row, its header sum, the row and header field of the write-off bill that take the part negated. */
    static final String[][] AMOUNTS = {
        {"e_unwoffamt", "unwoffamt", "e_pricetaxtotal", "pricetaxtotal"},
        {"e_unwofflocamt", "unwofflocamt", "e_pricetaxtotalbase", "pricetaxtotalbase"},
        {"e_unwoffnotaxamt", "unwoffnotaxamt", "e_amount", "amount"},
        {"e_unwoffnotaxlocamt", "unwoffnotaxlocamt", "e_localamt", "localamt"},
        {"e_unwofftax", "unwofftax", "e_tax", "tax"},
        {"e_unwofftaxlocal", "unwofftaxlocal", "e_taxlocalamt", "taxlocamt"}};

    /** Index of the quantity in a part (after the six amounts). */
    static final int QTY = AMOUNTS.length;

    /** Header fields the write-off bill does not take from the written-off bill. */
    private static final Set<String> HEAD_OWN = new HashSet<>(Arrays.asList("id", "billno", "billstatus", "bizdate",
            "bookdate", "sourcebilltype", "sourcebillid", "srcfinbillid", "isselfwoff", "revaluasrcbusbillid",
            "revaluasrcbusbillno", "hadrevaluation", "invoicedamt", "invoicedlocamt", "uninvoicedamt", "uninvoicedlocamt"));

    /** Row fields the write-off row does not take from the written-off row (besides the open and invoice ones). */
    private static final Set<String> ROW_OWN = new HashSet<>(Arrays.asList("id", "seq", "e_quantity", "e_baseunitqty",
            "e_discountamount", "e_discountlocalamt", "intercostamt"));

    /** The open part of a row: the six open amounts and the open quantity. */
    static BigDecimal[] open(DynamicObject row) {
        BigDecimal[] part = new BigDecimal[QTY + 1];
        for (int i = 0; i < QTY; i++) {
            part[i] = row.getBigDecimal(AMOUNTS[i][0]);
        }
        part[QTY] = row.getBigDecimal("e_unwoffqty");
        return part;
    }

    static boolean isZero(BigDecimal[] part) {
        for (BigDecimal v : part) {
            if (v.signum() != 0) {
                return false;
            }
        }
        return true;
    }

    /** The open parts of the bill's rows (of the rows given, all when none are), rows with nothing open left out. */
    static Map<Long, BigDecimal[]> openParts(DynamicObject bill, Set<Long> entryIds) {
        Map<Long, BigDecimal[]> parts = new LinkedHashMap<>();
        for (DynamicObject row : bill.getDynamicObjectCollection("entry")) {
            if (entryIds != null && !entryIds.isEmpty() && !entryIds.contains(row.getLong("id"))) {
                continue;
            }
            BigDecimal[] part = open(row);
            if (!isZero(part)) {
                parts.put(row.getLong("id"), part);
            }
        }
        return parts;
    }

    /**
     * Writes off the parts (row id to part) of the bill (loaded from the store, changed here, saved by the caller):
     * the negated bill of the parts, not yet saved, dated bizDate / bookDate.
     */
    static DynamicObject writeOff(DynamicObject bill, Map<Long, BigDecimal[]> parts, Date bizDate, Date bookDate) {
        DynamicObject woff = BusinessDataServiceHelper.newDynamicObject(BUSBILL);
        for (Map.Entry<String, Object> e : bill.getValues().entrySet()) {
            String key = e.getKey();
            if (!HEAD_OWN.contains(key) && !key.startsWith("unwoff") && !isAmountField(key, 3)
                    && !(e.getValue() instanceof DynamicObjectCollection)) {
                woff.set(key, e.getValue());
            }
        }
        woff.set("isselfwoff", Boolean.TRUE);
        woff.set("sourcebilltype", BUSBILL);
        woff.set("sourcebillid", bill.getLong("id"));
        woff.set("bizdate", bizDate);
        woff.set("bookdate", bookDate);
        BigDecimal[] headPart = zeros();
        DynamicObjectCollection woffRows = woff.getDynamicObjectCollection("entry");
        for (DynamicObject row : bill.getDynamicObjectCollection("entry")) {
            BigDecimal[] part = parts.get(row.getLong("id"));
            if (part == null || isZero(part)) {
                continue;
            }
            DynamicObject woffRow = woffRows.addNew();
            for (Map.Entry<String, Object> e : row.getValues().entrySet()) {
                String key = e.getKey();
                if (!ROW_OWN.contains(key) && !key.startsWith("e_unwoff") && !key.startsWith("e_uninv")
                        && !key.startsWith("e_inv") && !isAmountField(key, 2) && !(e.getValue() instanceof DynamicObjectCollection)) {
                    woffRow.set(key, e.getValue());
                }
            }
            BigDecimal qty = row.getBigDecimal("e_quantity");
            // a row whose open amounts all go gives its open quantity; a part of an amount-based row (quantity 1 or
            // -1) keeps its quantity on the write-off row, a part of a quantity-based row the part of it
            BigDecimal woffQty = part[QTY];
            BigDecimal rowQty = woffQty.signum() == 0 && isAmountBased(bill) ? qty : woffQty;
            woffRow.set("e_quantity", rowQty.negate());
            if (isAmountBased(bill) && rowQty.signum() != 0 && part[0].compareTo(row.getBigDecimal("e_pricetaxtotal")) != 0) {
                // the part of an amount-based row (also the rest after an earlier part): its prices are the part's amounts
                BigDecimal price = part[2].divide(rowQty, 10, RoundingMode.HALF_UP).stripTrailingZeros();
                BigDecimal taxPrice = part[0].divide(rowQty, 10, RoundingMode.HALF_UP).stripTrailingZeros();
                woffRow.set("e_unitprice", price);
                woffRow.set("e_actunitprice", price);
                woffRow.set("e_taxunitprice", taxPrice);
                woffRow.set("e_acttaxunitprice", taxPrice);
            }
            if (qty.signum() != 0) {
                woffRow.set("e_baseunitqty", scaled(row.getBigDecimal("e_baseunitqty").multiply(rowQty)
                        .divide(qty, 10, RoundingMode.HALF_UP)).negate());
                woffRow.set("e_discountamount", scaled(row.getBigDecimal("e_discountamount").multiply(rowQty)
                        .divide(qty, 2, RoundingMode.HALF_UP)).negate());
                woffRow.set("e_discountlocalamt", scaled(row.getBigDecimal("e_discountlocalamt").multiply(rowQty)
                        .divide(qty, 2, RoundingMode.HALF_UP)).negate());
            }
            for (int i = 0; i < QTY; i++) {
                woffRow.set(AMOUNTS[i][2], part[i].negate());
                row.set(AMOUNTS[i][0], row.getBigDecimal(AMOUNTS[i][0]).subtract(part[i]));
                headPart[i] = headPart[i].add(part[i]);
            }
            row.set("e_unwoffqty", row.getBigDecimal("e_unwoffqty").subtract(woffQty));
        }
        for (int i = 0; i < QTY; i++) {
            woff.set(AMOUNTS[i][3], headPart[i].negate());
            bill.set(AMOUNTS[i][1], bill.getBigDecimal(AMOUNTS[i][1]).subtract(headPart[i]));
        }
        return woff;
    }

    /** The amount fields the write-off bill sets itself (index 2: row, 3: header). */
    private static boolean isAmountField(String key, int index) {
        for (String[] a : AMOUNTS) {
            if (a[index].equals(key)) {
                return true;
            }
        }
        return false;
    }

    static boolean isAmountBased(DynamicObject bill) {
        DynamicObject payProperty = bill.getDynamicObject("payproperty");
        return payProperty != null && payProperty.getBoolean("isbasedonamt");
    }

    static BigDecimal[] zeros() {
        BigDecimal[] part = new BigDecimal[QTY + 1];
        Arrays.fill(part, BigDecimal.ZERO);
        return part;
    }

    private static BigDecimal scaled(BigDecimal v) {
        return v.signum() == 0 ? BigDecimal.ZERO : v.stripTrailingZeros();
    }

    /** Saves the written-off bills and saves, submits and audits their write-off bills through the host's operations. */
    static void saveAll(List<DynamicObject> bills, List<DynamicObject> woffBills) {
        if (woffBills.isEmpty()) {
            return;
        }
        SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
        OperateOption option = OperateOption.create();
        OperationHelper.assertResult(OperationServiceHelper.executeOperate("save", BUSBILL,
                woffBills.toArray(new DynamicObject[0]), option));
        Object[] ids = new Object[woffBills.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = woffBills.get(i).getPkValue();
        }
        OperationHelper.assertResult(OperationServiceHelper.executeOperate("submit", BUSBILL, ids, option));
        OperationHelper.assertResult(OperationServiceHelper.executeOperate("audit", BUSBILL, ids, option));
    }

    /** The bills of the operation as stored (the form's data object may hold unsaved changes). */
    static List<DynamicObject> reload(DynamicObject[] dataEntities) {
        List<DynamicObject> bills = new ArrayList<>();
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(dataEntity.getPkValue(), BUSBILL);
            if (bill != null) {
                bills.add(bill);
            }
        }
        return bills;
    }

    static Date today() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * The dates of the option "bizdate": a JSON list of {id, bizdate, bookdate} (as ApBusBillList and BusApBillEdit
     * pass it) gives each bill its dates, a single date all of them; a bill it does not name (or no option) is dated
     * today. Each value is {bizdate, bookdate}; bookdate defaults to bizdate.
     */
    static Map<Long, Date[]> dates(String bizDate) {
        Map<Long, Date[]> dates = new HashMap<>();
        if (bizDate == null || bizDate.trim().isEmpty()) {
            return dates;
        }
        Object parsed = bizDate.trim().startsWith("[") ? JSON.parse(bizDate) : null;
        if (parsed instanceof List) {
            for (Object item : (List<?>) parsed) {
                if (item instanceof Map) {
                    Map<?, ?> map = (Map<?, ?>) item;
                    Date biz = Values.toDate(map.get("bizdate"));
                    Date book = map.get("bookdate") == null ? biz : Values.toDate(map.get("bookdate"));
                    dates.put(Values.toLong(map.get("id")), new Date[]{biz, book});
                }
            }
        } else {
            Date date = Values.toDate(bizDate.trim().replace("\"", ""));
            dates.put(null, new Date[]{date, date});
        }
        return dates;
    }

    static Date[] datesOf(Map<Long, Date[]> dates, long billId) {
        Date[] d = dates.get(billId);
        if (d == null) {
            d = dates.get(null);
        }
        return d == null || d[0] == null ? new Date[]{today(), today()} : d;
    }

    /** The entry ids of the option "entryids" (a JSON list), empty when not given. */
    static Set<Long> entryIds(String json) {
        Set<Long> ids = new HashSet<>();
        if (json != null && !json.trim().isEmpty()) {
            for (Object id : JSON.parseArray(json)) {
                ids.add(Values.toLong(id));
            }
        }
        return ids;
    }

    /** Refuses bills that are not audited and, when asked, bills with nothing left to write off in the rows chosen. */
    static class WoffValidator extends AbstractValidator {

        private final boolean needOpen;

        WoffValidator(boolean needOpen) {
            this.needOpen = needOpen;
        }

        @Override
        public void validate() {
            Set<Long> entryIds = getOption() == null ? null : entryIds(getOption().getVariables().get("entryids"));
            for (ExtendedDataEntity dataEntity : getDataEntities()) {
                DynamicObject bill = dataEntity.getDataEntity();
                String billNo = bill.getString("billno");
                if (!"C".equals(bill.getString("billstatus"))) {
                    addErrorMessage(dataEntity, String.format("%s: only an audited bill can be written off.", billNo));
                } else if (needOpen && openParts(bill, entryIds).isEmpty()) {
                    addErrorMessage(dataEntity, String.format("%s: nothing is left to write off.", billNo));
                }
            }
        }
    }
}
