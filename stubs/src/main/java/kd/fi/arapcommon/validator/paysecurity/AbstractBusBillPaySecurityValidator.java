// Stand-in for the shared AR/AP library (kd.fi.arapcommon): payment security check that the payables (or invoices) drawn from a business bill do not exceed that bill's amount (and quantity).
package kd.fi.arapcommon.validator.paysecurity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.helper.BOTPHelper;

public abstract class AbstractBusBillPaySecurityValidator {

    /** The checked entity, e.g. ap_finapbill. */
    protected abstract String getEntity();

    /** Entry of the checked entity that holds quantity and price-tax total. */
    protected abstract String getEntryKey();

    /** Row quantity field of the checked entity, or null when quantities are not compared. */
    protected abstract String getQtyField();

    /** Row price-tax total field of the checked entity. */
    protected abstract String getAmtField();

    /**
     * For each bill (by id) and each business bill it came from (its sourcebilltype): the
     * price-tax total (and quantity) of all bills of this entity drawn from that business bill
     * may not exceed the business bill's own (sum of its billentry amountandtax / qty).
     */
    public List<BusValidatorResult> validate(List<Long> billIds, String opKey) {
        List<BusValidatorResult> results = new ArrayList<>();
        DynamicObject[] bills = BusinessDataServiceHelper.load(getEntity(), "billno,sourcebilltype",
                new QFilter[]{new QFilter("id", "in", billIds)});
        for (DynamicObject bill : bills) {
            String sourceType = bill.getString("sourcebilltype");
            if (sourceType == null || sourceType.isEmpty()) {
                continue;
            }
            Long billId = Long.valueOf(bill.getPkValue().toString());
            for (Long sourceId : BOTPHelper.findSouBillIds(getEntity(), billId, sourceType)) {
                BigDecimal[] source = sumRows(sourceType, "billentry", "qty", "amountandtax", new QFilter("id", "=", sourceId));
                Map<String, HashSet<Long>> targets = BOTPHelper.findTargetBills(sourceType, new Long[]{sourceId});
                HashSet<Long> drawn = targets.get(getEntity());
                if (drawn == null || drawn.isEmpty()) {
                    continue;
                }
                BigDecimal[] used = sumRows(getEntity(), getEntryKey(), getQtyField(), getAmtField(), new QFilter("id", "in", new ArrayList<>(drawn)));
                boolean amtOver = source[1].signum() != 0 && used[1].abs().compareTo(source[1].abs()) > 0;
                boolean qtyOver = getQtyField() != null && source[0].signum() != 0 && used[0].abs().compareTo(source[0].abs()) > 0;
                if (amtOver || qtyOver) {
                    results.add(new BusValidatorResult(billId, String.format(ResManager.loadKDString(
                            "单据%s：累计金额或数量超过来源业务单据。", "AbstractBusBillPaySecurityValidator_0", "fi-arapcommon"),
                            bill.getString("billno"))));
                }
            }
        }
        return results;
    }

    private static BigDecimal[] sumRows(String entity, String entryKey, String qtyField, String amtField, QFilter filter) {
        BigDecimal qty = BigDecimal.ZERO;
        BigDecimal amt = BigDecimal.ZERO;
        String select = entryKey + "." + amtField + (qtyField == null ? "" : "," + entryKey + "." + qtyField);
        for (DynamicObject row : QueryServiceHelper.query(entity, select, new QFilter[]{filter})) {
            BigDecimal a = row.getBigDecimal(entryKey + "." + amtField);
            amt = amt.add(a == null ? BigDecimal.ZERO : a);
            if (qtyField != null) {
                BigDecimal q = row.getBigDecimal(entryKey + "." + qtyField);
                qty = qty.add(q == null ? BigDecimal.ZERO : q);
            }
        }
        return new BigDecimal[]{qty, amt};
    }
}
