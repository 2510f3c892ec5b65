// Stand-in for the shared AR/AP library (kd.fi.arapcommon): the flow of one verify relation (payables verified
// against purchase in- and return-bills, or written off). unVerify undoes verify records ("ap_verifyrecord": the
// main bill billtype/billid/billentryid, entry rows e_billtype/e_billid/e_billentryid with e_verifyqty and
// e_verifyamount): the
// quantities and amounts become unverified again on both bills (rows, and the header's unverifyamount/verifyamount
// where the bill has them) and the records are dropped. The record's own verifyqty/verifyamount give the sign of the
// main side: where it is opposite to the row's (a bill verified against its write-off), the main row takes the
// row's figures negated.
package kd.fi.arapcommon.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public abstract class AbstractVerifyTemplate {

    public static final String RECORD = "ap_verifyrecord";

    /** The relation key of the verify records. */
    protected abstract String getVerifyRelation();

    /** Entry of the bill that holds the verified quantity and amount. */
    protected String getEntryKey(String entity) {
        return "ap_finapbill".equals(entity) ? "detailentry" : "billentry";
    }

    public void unVerify(DynamicObject[] records) {
        if (records == null || records.length == 0) {
            return;
        }
        Map<String, DynamicObject> bills = new HashMap<>();
        List<Object> ids = new ArrayList<>();
        for (DynamicObject rec : records) {
            ids.add(rec.getPkValue());
            for (DynamicObject row : rec.getDynamicObjectCollection("entry")) {
                BigDecimal qty = nz(row.getBigDecimal("e_verifyqty"));
                BigDecimal amt = nz(row.getBigDecimal("e_verifyamount"));
                giveBack(bills, rec.getString("billtype"), rec.getLong("billid"), rec.getLong("billentryid"),
                        mainSide(rec.getBigDecimal("verifyqty"), qty), mainSide(rec.getBigDecimal("verifyamount"), amt));
                giveBack(bills, row.getString("e_billtype"), row.getLong("e_billid"), row.getLong("e_billentryid"), qty, amt);
            }
        }
        if (!bills.isEmpty()) {
            SaveServiceHelper.save(bills.values().toArray(new DynamicObject[0]));
        }
        DeleteServiceHelper.delete(RECORD, new QFilter[]{new QFilter("id", "in", ids)});
    }

    private void giveBack(Map<String, DynamicObject> bills, String entity, long billId, long entryId, BigDecimal qty,
            BigDecimal amt) {
        if (entity == null || entity.isEmpty() || billId == 0L) {
            return;
        }
        String key = entity + "#" + billId;
        DynamicObject bill = bills.get(key);
        if (bill == null) {
            bill = BusinessDataServiceHelper.loadSingle(billId, entity);
            if (bill == null) {
                return;
            }
            bills.put(key, bill);
        }
        for (DynamicObject row : bill.getDynamicObjectCollection(getEntryKey(entity))) {
            if (row.getLong("id") == entryId) {
                row.set("verifyquantity", nz(row.getBigDecimal("verifyquantity")).subtract(qty));
                row.set("unverifyquantity", nz(row.getBigDecimal("unverifyquantity")).add(qty));
                row.set("verifyamount", nz(row.getBigDecimal("verifyamount")).subtract(amt));
                row.set("e_unverifyamount", nz(row.getBigDecimal("e_unverifyamount")).add(amt));
                if (bill.getDataEntityType().getProperties().get("unverifyamount") != null) {
                    bill.set("verifyamount", nz(bill.getBigDecimal("verifyamount")).subtract(amt));
                    bill.set("unverifyamount", nz(bill.getBigDecimal("unverifyamount")).add(amt));
                }
            }
        }
    }

    private static BigDecimal mainSide(BigDecimal own, BigDecimal rowValue) {
        return own != null && own.signum() * rowValue.signum() < 0 ? rowValue.negate() : rowValue;
    }

    private static BigDecimal nz(BigDecimal v) {
        return v == null ? BigDecimal.ZERO : v;
    }
}
