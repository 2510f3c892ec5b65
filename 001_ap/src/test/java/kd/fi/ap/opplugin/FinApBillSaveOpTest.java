/*
 * Tests saving finance payables. Two tests save new premium bills against audited payable 41,
 * which has a premium amount of 50. They check the amount locked on its detail and plan rows, the
 * creator the new bill takes over, and the refusal once the premiums pass 50. A third test runs a
 * write-off assign push on payable AP1 and checks that only the purchase invoice row naming AP1
 * loses its payable number.
 */
package kd.fi.ap.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.HostRunner;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ap.mservice.api.writeoff.ApWriteOffServiceImpl;
import kd.fi.arapcommon.api.param.AssignBillPushParam;

/** Saving finance payables; a new premium bill locks its source bill's amount, within the source's premium. */
class FinApBillSaveOpTest {

    /**
     * Source payable 41 is audited, was created by user 7, totals 100 with a premium of 50, and
     * has nothing locked yet on its detail row or its plan row.
     */
    private static void boot() {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        host.loadData("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"}],"
                + "\"bos_user\":[{\"id\":7,\"number\":\"U7\",\"name\":\"User 7\"}],"
                + "\"ap_finapbill\":[{\"id\":41,\"billno\":\"AP-41\",\"billstatus\":\"C\",\"org\":1,\"creator\":7,"
                + "\"pricetaxtotal\":100,\"premiumamt\":50,"
                + "\"detailentry\":[{\"id\":411,\"e_pricetaxtotal\":100,\"lockedamt\":0,\"unlockamt\":100}],"
                + "\"planentity\":[{\"planpricetax\":100,\"planlockedamt\":0,\"unplanlockamt\":100}]}]}");
    }

    private static OperationResult savePremium(String billNo, int amount) {
        // The new bill is built in memory in status A with no creator set, so any creator on the
        // saved bill was set during the save.
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("ap_finapbill");
        bill.set("billno", billNo);
        bill.set("billstatus", "A");
        bill.set("org", BusinessDataServiceHelper.loadSingle(1L, "bos_org"));
        bill.set("ispremium", Boolean.TRUE);
        bill.set("sourcebilltype", "ap_finapbill");
        // Both the header and the single detail row point at payable 41 and its row 411, where the
        // lock is recorded.
        bill.set("sourcebillid", 41L);
        bill.set("pricetaxtotal", new BigDecimal(amount));
        DynamicObject row = bill.getDynamicObjectCollection("detailentry").addNew();
        row.set("e_pricetaxtotal", new BigDecimal(amount));
        row.set("e_sourcebillid", 41L);
        row.set("e_sourcebillentryid", 411L);
        return OperationServiceHelper.executeOperate("save", "ap_finapbill", new DynamicObject[]{bill}, OperateOption.create());
    }

    /**
     * Reads the locked amount on the source's first detail row as stored after the save.
     */
    private static BigDecimal sourceLocked() {
        DynamicObject source = BusinessDataServiceHelper.loadSingle(41L, "ap_finapbill");
        return source.getDynamicObjectCollection("detailentry").get(0).getBigDecimal("lockedamt");
    }

    @Test
    void aNewPremiumBillLocksTheSourceAndTakesItsCreator() {
        boot();
        OperationResult result = savePremium("PRE-1", 30);
        assertTrue(result.isSuccess(), String.valueOf(result.getAllErrorOrValidateInfo()));
        // Locked 0 + 30 = 30 on the detail row.
        assertEquals(0, new BigDecimal("30").compareTo(sourceLocked()));
        DynamicObject source = BusinessDataServiceHelper.loadSingle(41L, "ap_finapbill");
        // The plan row's unlocked amount drops by the same 30, from 100 to 70.
        assertEquals(0, new BigDecimal("70").compareTo(
                source.getDynamicObjectCollection("planentity").get(0).getBigDecimal("unplanlockamt")));
        Object id = result.getSuccessPkIds().get(0);
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(id, "ap_finapbill");
        // The new bill carries the source's creator, user 7.
        assertEquals(7L, saved.getLong("creator.id"));
    }

    @Test
    void premiumBillsBeyondTheSourcePremiumAreRefused() {
        boot();
        assertTrue(savePremium("PRE-1", 30).isSuccess());
        // The 30 already locked plus 40 makes 70, above the premium of 50, so this save is
        // refused.
        OperationResult result = savePremium("PRE-2", 40);
        String messages = String.valueOf(result.getAllErrorOrValidateInfo());
        assertFalse(result.isSuccess());
        assertTrue(messages.contains("PRE-2") && messages.contains("AP-41"), messages);
        // The refused save locks nothing, and the source stays at 30.
        assertEquals(0, new BigDecimal("30").compareTo(sourceLocked()));
        // Only the source and PRE-1 are stored; PRE-2 was not written.
        assertEquals(2, MemoryStore.all("ap_finapbill").size());
    }

    @Test
    void savingAWriteOffBillFreesThePurchaseInvoiceRowsOfThePayable() {
        // Boots its own data rather than calling boot(), since it needs ap_init, currency and
        // pur_invoice records.
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        host.loadData("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"}],"
                + "\"bd_currency\":[{\"id\":1,\"number\":\"CNY\",\"name\":\"CNY\",\"amtprecision\":2}],"
                + "\"ap_init\":[{\"id\":1,\"org\":1,\"standardcurrency\":1,\"startdate\":\"2026-01-01\",\"currentdate\":\"2026-12-01\"}],"
                + "\"pur_invoice\":[{\"id\":70,\"billno\":\"PI-70\",\"entry\":[{\"id\":701,\"apbillno\":\"AP1\"},{\"id\":702,\"apbillno\":\"AP9\"}]}],"
                + "\"ap_finapbill\":[{\"id\":1,\"billno\":\"AP1\",\"org\":1,\"currency\":1,\"basecurrency\":1,\"billstatus\":\"C\","
                + "\"pricetaxtotal\":113,\"unsettleamount\":113,\"detailentry\":[{\"id\":11,\"e_pricetaxtotal\":113,\"unsettleamt\":113}]}]}");

        // Pushes one assign parameter for payable 1, whose billno is AP1.
        new ApWriteOffServiceImpl().assignBillPush("ap_finapbill", Collections.singletonList(new AssignBillPushParam(1L)));

        DynamicObjectCollection rows = MemoryStore.get("pur_invoice", 70L).getDynamicObjectCollection("entry");
        // Row 701 named AP1 and is cleared, while row 702 names another payable, AP9, and is left
        // as it was.
        assertNull(rows.get(0).get("apbillno"));
        assertEquals("AP9", rows.get(1).getString("apbillno"));
    }
}
