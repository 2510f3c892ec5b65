/*
 * Reverses the verification of a source payable bill when a write-off bill is made from it, and
 * then verifies the two bills against each other. finGenerateRedVerifyRecord loads the source
 * bill's live verify records and saves each one together with a negated red copy. It flags the
 * original rows as reversed, and then reopens the source bill's verified amount and quantity row
 * by row. finWrittenOffVerify builds one FINAPWRITTENOFF record per write-off row and marks both
 * bills fully verified. No state is held between calls: both methods work on ap_verifyrecord and
 * on the bill entity named by billEntityKey, and the second leaves the bills fully verified, which
 * the first would partly reopen if it ran afterwards.
 */
package kd.fi.ap.mservice.writtenoffverify;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.mservice.verify.ApPurAutoVerifyService;
import kd.fi.arapcommon.enums.VerifyRelationEnum;
import kd.fi.arapcommon.vo.RedVerifyRecordParam;

/**
 * 应付冲销核销: when a finance payable bill is written off (a write-off bill with the opposite
 * amounts is made from it), the verification of the source bill is reversed by red verify records,
 * and the source bill is then verified against the write-off bill.
 */
public class ApWrittenOffVerifyService {

    /**
     * The same entity as ApPurAutoVerifyService.VERIFY_RECORD; records are loaded with that
     * class's SELECTORS, which contains every field listed below.
     */
    public static final String VERIFY_RECORD = "ap_verifyrecord";

    /**
     * Head fields copied into the red record with their sign flipped. Each one is read as a
     * BigDecimal, so only numeric fields belong here.
     */
    private static final String[] HEAD_AMOUNTS = {"qty", "verifyqty", "verifybaseqty", "payableamount", "verifyamount",
        "verifytaxamount"};

    private static final String[] ENTRY_AMOUNTS = {"e_qty", "e_verifyqty", "e_verifybaseqty", "e_payableamount",
        "e_verifyamount", "e_verifytaxamount"};

    /**
     * Head fields copied unchanged into the red record, including reference values such as org and
     * currency.
     */
    private static final String[] HEAD_FIELDS = {"org", "billid", "billno", "billtype", "billentryid", "measureunit",
        "verifytype", "verifyrelation", "currency"};

    private static final String[] ENTRY_FIELDS = {"e_billtype", "e_measureunit", "e_billid", "e_billno",
        "e_billentryid", "e_currency"};

    /**
     * 生成红字核销记录: every live verify record of the source bill (as record bill or as row) gets
     * a red copy with the opposite quantities and amounts, marked as written off with the remark of
     * the write-off bill; the rows of the original are marked as written off. The verified amounts
     * that the records had put on the source bill are given back to it.
     */
    public void finGenerateRedVerifyRecord(RedVerifyRecordParam param, String billEntityKey) {
        // The source bill is the one being written off. Its id is matched both as a record's own
        // bill and as a row's bill.
        long srcBillId = param.getSourcebillId();
        QFilter mainFilter = new QFilter("billid", "=", srcBillId);
        // Live records only: rows already flagged as written off, or already reversed, are left
        // out. Because every record touched below gets one of these flags set, a second call for
        // the same bill finds nothing.
        mainFilter.and(new QFilter("entry.e_iswrittenoff", "=", Boolean.FALSE));
        mainFilter.and(new QFilter("entry.e_hadwrittenoff", "=", Boolean.FALSE));
        QFilter asstFilter = new QFilter("entry.e_billid", "=", srcBillId);
        asstFilter.and(new QFilter("entry.e_iswrittenoff", "=", Boolean.FALSE));
        asstFilter.and(new QFilter("entry.e_hadwrittenoff", "=", Boolean.FALSE));
        List<DynamicObject> records = new ArrayList<>(8);
        List<Object> pks = new ArrayList<>(8);
        // The two queries can return the same record, for example when the source bill is both its
        // own bill and one of its rows. The pk list keeps that record once, in the order the
        // mainFilter query found it.
        for (QFilter filter : new QFilter[]{mainFilter, asstFilter}) {
            for (DynamicObject record : BusinessDataServiceHelper.load(VERIFY_RECORD, ApPurAutoVerifyService.SELECTORS,
                    new QFilter[]{filter})) {
                if (!pks.contains(record.getPkValue())) {
                    pks.add(record.getPkValue());
                    records.add(record);
                }
            }
        }
        // With no live records there is nothing to reverse: nothing is saved and the bill is not
        // reopened.
        if (records.isEmpty()) {
            return;
        }
        // Each record is saved together with its red copy, hence twice the capacity.
        List<DynamicObject> saves = new ArrayList<>(records.size() * 2);
        BigDecimal srcVerifiedAmt = BigDecimal.ZERO;
        BigDecimal srcVerifiedQty = BigDecimal.ZERO;
        for (DynamicObject record : records) {
            DynamicObject red = BusinessDataServiceHelper.newDynamicObject(VERIFY_RECORD);
            copy(record, red, HEAD_FIELDS, false);
            // Example: an original with verifyamount 30 and verifyqty 2 gives a red copy with -30
            // and -2.
            copy(record, red, HEAD_AMOUNTS, true);
            // Only the red copy takes the dates from the parameter; the original keeps its own.
            red.set("bookdate", param.getBookDate());
            red.set("verifydate", param.getBizDate());
            // When the source is the record's own bill, the head totals give what was verified on
            // it. Its rows are not added as well, which avoids counting the same amount twice.
            boolean srcIsMain = record.getLong("billid") == srcBillId;
            if (srcIsMain) {
                srcVerifiedAmt = srcVerifiedAmt.add(record.getBigDecimal("verifyamount"));
                srcVerifiedQty = srcVerifiedQty.add(record.getBigDecimal("verifyqty"));
            }
            DynamicObjectCollection redEntries = red.getDynamicObjectCollection("entry");
            for (DynamicObject row : record.getDynamicObjectCollection("entry")) {
                DynamicObject redRow = redEntries.addNew();
                copy(row, redRow, ENTRY_FIELDS, false);
                copy(row, redRow, ENTRY_AMOUNTS, true);
                // The red row is flagged as written off and the original row as reversed, so the
                // filters above exclude both from now on.
                redRow.set("e_iswrittenoff", Boolean.TRUE);
                redRow.set("e_hadwrittenoff", Boolean.FALSE);
                redRow.set("e_writtenoffremark", param.getRemark());
                row.set("e_hadwrittenoff", Boolean.TRUE);
                // When the source appears only as a row, just the rows that point at it add their
                // amounts. Example: a record for another bill with rows of 20 (source) and 15
                // (other bill) adds 20.
                if (!srcIsMain && row.getLong("e_billid") == srcBillId) {
                    srcVerifiedAmt = srcVerifiedAmt.add(row.getBigDecimal("e_verifyamount"));
                    srcVerifiedQty = srcVerifiedQty.add(row.getBigDecimal("e_verifyqty"));
                }
            }
            saves.add(record);
            saves.add(red);
        }
        // Originals and red copies are saved in one call before the bill is reopened.
        // giveBackVerified loads the bill again rather than reusing anything held here.
        SaveServiceHelper.save(saves.toArray(new DynamicObject[0]));
        giveBackVerified(billEntityKey, srcBillId, srcVerifiedAmt, srcVerifiedQty);
    }

    /**
     * 冲销核销: verifies the source bill against the write-off bill. Each row of the write-off bill
     * makes one verify record of relation FINAPWRITTENOFF: the source row it was pushed from is
     * the record's bill row (with the open amounts of the source side), the write-off row the
     * record's row; both bills are then fully verified.
     *
     * @param isManual whether the verification was started by hand (verify type 1) or not (0)
     */
    public void finWrittenOffVerify(RedVerifyRecordParam param, String billEntityKey, boolean isManual) {
        // getBillId is the write-off bill; the two bills are loaded with the same field list under
        // the same entity key.
        long srcBillId = param.getSourcebillId();
        long writeOffBillId = param.getBillId();
        String selectors = "id,billno,org,currency,amount,unverifyamount,verifyamount,detailentry.id,detailentry.e_amount,"
                + "detailentry.e_unverifyamount,detailentry.verifyamount,detailentry.quantity,detailentry.verifyquantity,"
                + "detailentry.unverifyquantity,detailentry.e_tax,detailentry.measureunit,detailentry.e_sourcebillentryid";
        DynamicObject srcBill = BusinessDataServiceHelper.loadSingle(srcBillId, billEntityKey, selectors);
        DynamicObject writeOffBill = BusinessDataServiceHelper.loadSingle(writeOffBillId, billEntityKey, selectors);
        // If either bill is missing, nothing is built or saved.
        if (srcBill == null || writeOffBill == null) {
            return;
        }
        List<DynamicObject> records = new ArrayList<>(8);
        // One record, with exactly one row, for each write-off row.
        for (DynamicObject row : writeOffBill.getDynamicObjectCollection("detailentry")) {
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject(VERIFY_RECORD);
            record.set("org", srcBill.get("org"));
            record.set("billid", srcBillId);
            record.set("billno", srcBill.getString("billno"));
            record.set("billtype", billEntityKey);
            // The record's bill row is the source row that the write-off row names through
            // e_sourcebillentryid.
            record.set("billentryid", row.getLong("e_sourcebillentryid"));
            record.set("currency", srcBill.get("currency"));
            record.set("verifyrelation", VerifyRelationEnum.FINAPWRITTENOFF.getValue());
            record.set("verifytype", isManual ? "1" : "0");
            record.set("bookdate", param.getBookDate());
            record.set("verifydate", param.getBizDate());
            // The head takes the negated open values of the write-off row. Example: a write-off
            // row with e_amount -100, e_unverifyamount -100 and unverifyquantity -5 gives a head
            // of 100, 100 and 5, while the record row below keeps -100, -100 and -5.
            record.set("payableamount", row.getBigDecimal("e_amount").negate());
            record.set("verifyamount", row.getBigDecimal("e_unverifyamount").negate());
            record.set("verifyqty", row.getBigDecimal("unverifyquantity").negate());
            DynamicObject recordRow = record.getDynamicObjectCollection("entry").addNew();
            recordRow.set("e_billtype", billEntityKey);
            recordRow.set("e_billid", writeOffBillId);
            recordRow.set("e_billno", writeOffBill.getString("billno"));
            recordRow.set("e_billentryid", row.getLong("id"));
            recordRow.set("e_currency", writeOffBill.get("currency"));
            recordRow.set("e_measureunit", row.get("measureunit"));
            recordRow.set("e_qty", row.getBigDecimal("quantity"));
            recordRow.set("e_verifyqty", row.getBigDecimal("unverifyquantity"));
            recordRow.set("e_payableamount", row.getBigDecimal("e_amount"));
            recordRow.set("e_verifyamount", row.getBigDecimal("e_unverifyamount"));
            recordRow.set("e_verifytaxamount", row.getBigDecimal("e_tax"));
            // Because the row is flagged as written off, finGenerateRedVerifyRecord never reverses
            // these records, and unAutoVerify skips them unless written-off records are included.
            recordRow.set("e_iswrittenoff", Boolean.TRUE);
            recordRow.set("e_writtenoffremark", param.getRemark());
            records.add(record);
        }
        // The bills are changed in memory first, then saved after the records.
        fullyVerify(srcBill);
        fullyVerify(writeOffBill);
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(new DynamicObject[]{srcBill, writeOffBill});
    }

    /**
     * Sets every row and the head to fully verified in memory; the caller saves. The bill must
     * have been loaded with amount, quantity and the verify fields, as the field list in
     * finWrittenOffVerify provides. Only the head's amounts are set, not a head quantity.
     */
    private static void fullyVerify(DynamicObject bill) {
        for (DynamicObject row : bill.getDynamicObjectCollection("detailentry")) {
            row.set("verifyamount", row.getBigDecimal("e_amount"));
            row.set("e_unverifyamount", BigDecimal.ZERO);
            row.set("verifyquantity", row.getBigDecimal("quantity"));
            row.set("unverifyquantity", BigDecimal.ZERO);
        }
        bill.set("verifyamount", bill.getBigDecimal("amount"));
        bill.set("unverifyamount", BigDecimal.ZERO);
    }

    /**
     * Takes the verified amount and quantity off the source bill's rows (from the last row to the
     * first), so they are open again for the write-off verification.
     */
    private static void giveBackVerified(String billEntityKey, long billId, BigDecimal amount, BigDecimal qty) {
        // If both totals are zero, nothing is loaded or saved.
        if (amount.signum() == 0 && qty.signum() == 0) {
            return;
        }
        // Only the verify fields are loaded, which is all this method changes before it saves.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, billEntityKey,
                "id,unverifyamount,verifyamount,detailentry.e_unverifyamount,detailentry.verifyamount,"
                        + "detailentry.verifyquantity,detailentry.unverifyquantity");
        if (bill == null) {
            return;
        }
        BigDecimal restAmt = amount;
        BigDecimal restQty = qty;
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("detailentry");
        // Walks from the last row to the first. A row gives back either all of what is still owed,
        // or all it has verified if that is less. Example: rows verified 30 and 70 with 80 to give
        // back: the last row gives 70 (leaving 10 owed), and the first row gives 10 and keeps 20.
        // Once the rest reaches zero, later rows give zero.
        for (int i = rows.size() - 1; i >= 0; i--) {
            DynamicObject row = rows.get(i);
            BigDecimal verifiedAmt = row.getBigDecimal("verifyamount");
            BigDecimal backAmt = verifiedAmt.abs().compareTo(restAmt.abs()) >= 0 ? restAmt : verifiedAmt;
            row.set("verifyamount", verifiedAmt.subtract(backAmt));
            row.set("e_unverifyamount", row.getBigDecimal("e_unverifyamount").add(backAmt));
            restAmt = restAmt.subtract(backAmt);
            BigDecimal verifiedQty = row.getBigDecimal("verifyquantity");
            BigDecimal backQty = verifiedQty.abs().compareTo(restQty.abs()) >= 0 ? restQty : verifiedQty;
            row.set("verifyquantity", verifiedQty.subtract(backQty));
            row.set("unverifyquantity", row.getBigDecimal("unverifyquantity").add(backQty));
            restQty = restQty.subtract(backQty);
        }
        // The head moves only by what the rows actually gave back. Example: rows that held only 50
        // of 80 move the head by 50.
        BigDecimal given = amount.subtract(restAmt);
        bill.set("verifyamount", bill.getBigDecimal("verifyamount").subtract(given));
        bill.set("unverifyamount", bill.getBigDecimal("unverifyamount").add(given));
        SaveServiceHelper.save(new DynamicObject[]{bill});
    }

    /**
     * With negate set, each value is read as a BigDecimal and its sign flipped. Otherwise the
     * value is copied as read, under the same field name on both objects.
     */
    private static void copy(DynamicObject from, DynamicObject to, String[] fields, boolean negate) {
        for (String field : fields) {
            if (negate) {
                to.set(field, from.getBigDecimal(field).negate());
            } else {
                to.set(field, from.get(field));
            }
        }
    }
}
