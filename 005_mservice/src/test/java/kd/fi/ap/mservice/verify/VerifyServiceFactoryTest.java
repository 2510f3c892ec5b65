/*
 * Seeds bills and verify records into the in-memory store, calls an undo of auto verification and
 * checks the quantities and amounts handed back to each side. The first test calls
 * ApPurAutoVerifyService directly for a payable record. The second goes through ServiceFactory's
 * autoverify service for five purchase relations, two self ones and three write-offs, all pointing
 * at one shared bill.
 */
package kd.fi.ap.mservice.verify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.HostRunner;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.mservice.IAutoVerifyService;
import kd.fi.ap.servicehelper.ServiceFactory;

/** Verify records are undone by the verify service of their relation, found through VerifyServiceFactory. */
class VerifyServiceFactoryTest {

    @Test
    void undoesTheVerificationOfAPayableWithItsPurchaseReceipt() {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        // Record 30 pairs payable row 11 with receipt row 21 for 5 units and 50; the receipt row
        // already shows 1 unverified unit and 10 unverified amount.
        host.loadData("{\"ap_finapbill\":[{\"id\":1,\"billno\":\"AP1\",\"detailentry\":[{\"id\":11,\"verifyquantity\":5,"
                + "\"unverifyquantity\":0,\"verifyamount\":50,\"e_unverifyamount\":0}]}],"
                + "\"im_purinbill\":[{\"id\":2,\"billno\":\"IN1\",\"billentry\":[{\"id\":21,\"verifyquantity\":5,"
                + "\"unverifyquantity\":1,\"verifyamount\":50,\"e_unverifyamount\":10}]}],"
                + "\"ap_verifyrecord\":[{\"id\":30,\"verifyrelation\":\"appurin\",\"billtype\":\"ap_finapbill\",\"billid\":1,"
                + "\"billentryid\":11,\"entry\":[{\"e_billtype\":\"im_purinbill\",\"e_billid\":2,\"e_billentryid\":21,"
                + "\"e_verifyqty\":5,\"e_verifyamount\":50}]}]}");

        // Undoes by payable id 1, the record's main bill.
        new ApPurAutoVerifyService().unAutoVerify(new Object[]{1L}, false);

        DynamicObject ap = BusinessDataServiceHelper.loadSingle(1L, "ap_finapbill").getDynamicObjectCollection("detailentry").get(0);
        assertEquals(0, BigDecimal.ZERO.compareTo(ap.getBigDecimal("verifyquantity")));
        // The payable row gets back the full 50: 0 + 50.
        assertEquals(0, new BigDecimal("50").compareTo(ap.getBigDecimal("e_unverifyamount")));
        DynamicObject in = BusinessDataServiceHelper.loadSingle(2L, "im_purinbill").getDynamicObjectCollection("billentry").get(0);
        // The receipt row adds the record's 5 and 50 to what it had: 1 + 5 = 6 and 10 + 50 = 60.
        assertEquals(0, new BigDecimal("6").compareTo(in.getBigDecimal("unverifyquantity")));
        assertEquals(0, new BigDecimal("60").compareTo(in.getBigDecimal("e_unverifyamount")));
        // The record itself is deleted once undone.
        assertEquals(0, MemoryStore.all("ap_verifyrecord").size());
        // An unknown relation name throws instead of returning null.
        assertThrows(RuntimeException.class, () -> VerifyServiceFactory.getService("nosuch"));
    }

    /** Another app undoes the verification of its purchase bills: self verifications and write-offs. */
    @Test
    void undoesThePurchaseSelfAndWriteOffVerificationsForAnotherApp() {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        String[] relations = {"purself", "ominself", "purwrittenoff", "purreturnwrittenoff", "purrecedwrittenoff"};
        // Bill 7 is the shared counterpart: its row has 25 verified, 5 from each of the five
        // records.
        StringBuilder bills = new StringBuilder("{\"id\":7,\"billentry\":[{\"id\":71,\"verifyquantity\":25,\"unverifyquantity\":0}]}");
        StringBuilder records = new StringBuilder();
        for (int i = 0; i < relations.length; i++) {
            bills.append(",{\"id\":").append(2 + i).append(",\"billentry\":[{\"id\":").append(20 + i)
                    .append(",\"verifyquantity\":5,\"unverifyquantity\":0}]}");
            // One record per relation, with bill 2 + i and row 20 + i as the main side and bill
            // 7's row 71 as the entry side, 5 units each; only the three write-off relations, from
            // index 2 on, are flagged written off.
            records.append(i == 0 ? "" : ",").append("{\"verifyrelation\":\"").append(relations[i])
                    .append("\",\"billtype\":\"im_purinbill\",\"billid\":").append(2 + i).append(",\"billentryid\":").append(20 + i)
                    .append(",\"entry\":[{\"e_billtype\":\"im_purinbill\",\"e_billid\":7,\"e_billentryid\":71,\"e_verifyqty\":5,")
                    .append("\"e_iswrittenoff\":").append(i >= 2).append("}]}");
        }
        host.loadData("{\"im_purinbill\":[" + bills + "],\"ap_verifyrecord\":[" + records + "]}");

        ((IAutoVerifyService) ServiceFactory.getService("autoverify")).unAutoVerify(new Object[]{2L, 3L, 4L, 5L, 6L}, true);

        assertEquals(0, MemoryStore.all("ap_verifyrecord").size());
        // All five records' 5 units return to bill 7: 5 × 5 = 25.
        assertEquals(0, new BigDecimal("25").compareTo(BusinessDataServiceHelper.loadSingle(7L, "im_purinbill")
                .getDynamicObjectCollection("billentry").get(0).getBigDecimal("unverifyquantity")));
        // Each main bill's row ends with nothing verified.
        for (long id = 2; id <= 6; id++) {
            assertEquals(0, BigDecimal.ZERO.compareTo(BusinessDataServiceHelper.loadSingle(id, "im_purinbill")
                    .getDynamicObjectCollection("billentry").get(0).getBigDecimal("verifyquantity")));
        }
    }
}
