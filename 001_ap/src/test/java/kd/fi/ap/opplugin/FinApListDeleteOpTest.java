/*
 * Runs the delete operation on finance payables in a freshly booted in-memory host and checks what
 * is written back to the bill that a transfer payable came from. Both tests load source bill 41,
 * whose detail row 411 and plan row each have 50 of 100 locked, and transfer payable 51, which
 * takes 30 from row 411. Once 51 is deleted, 50 − 30 leaves 20 locked and 50 + 30 makes 80
 * unlocked on both rows. The first test also passes bill 52, which is in status B and must survive
 * with a message naming it; the second test saves 51 before deleting it.
 */
package kd.fi.ap.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.HostRunner;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** Deleting finance payables from the list; a deleted transfer bill gives back its source's locked amount. */
class FinApListDeleteOpTest {

    /**
     * Host output goes to a discarded in-memory stream, and the store is cleared before boot and
     * loadData so that each test sees only the JSON it passes in.
     */
    private static void boot(String json) {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        host.loadData(json);
    }

    @Test
    void deletingATransferBillReleasesTheSourceLockAndSubmittedBillsStay() {
        boot("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"}],"
                + "\"ap_finapbill\":[{\"id\":41,\"billno\":\"AP-41\",\"billstatus\":\"C\",\"org\":1,\"pricetaxtotal\":100,"
                + "\"detailentry\":[{\"id\":411,\"e_pricetaxtotal\":100,\"lockedamt\":50,\"unlockamt\":50}],"
                + "\"planentity\":[{\"planpricetax\":100,\"planlockedamt\":50,\"unplanlockamt\":50}]},"
                + "{\"id\":51,\"billno\":\"AP-51\",\"billstatus\":\"A\",\"org\":1,\"istanspay\":true,"
                + "\"createtime\":\"2023-01-01\",\"pricetaxtotal\":30,"
                + "\"detailentry\":[{\"e_pricetaxtotal\":30,\"e_sourcebillid\":41,\"e_sourcebillentryid\":411}]},"
                + "{\"id\":52,\"billno\":\"AP-52\",\"billstatus\":\"B\",\"org\":1,\"pricetaxtotal\":10}]}");
        // Both bills go through one call, and 51 is deleted even though 52 is refused, so the
        // refusal applies per bill and does not stop the batch.
        OperationResult result = OperationServiceHelper.executeOperate("delete", "ap_finapbill",
                new Object[]{51L, 52L}, OperateOption.create());
        // The collected messages become the assertion text, so a failed check shows why the
        // operation refused.
        String messages = String.valueOf(result.getAllErrorOrValidateInfo());
        assertNull(BusinessDataServiceHelper.loadSingle(51L, "ap_finapbill"), messages);
        assertNotNull(BusinessDataServiceHelper.loadSingle(52L, "ap_finapbill"));
        assertTrue(messages.contains("AP-52"), messages);
        DynamicObject source = BusinessDataServiceHelper.loadSingle(41L, "ap_finapbill");
        DynamicObject row = source.getDynamicObjectCollection("detailentry").get(0);
        // compareTo is used instead of equals because BigDecimal.equals also compares scale, which
        // would make 20 and 20.00 count as different.
        assertEquals(0, new BigDecimal("20").compareTo(row.getBigDecimal("lockedamt")), messages);
        assertEquals(0, new BigDecimal("80").compareTo(row.getBigDecimal("unlockamt")));
        DynamicObject plan = source.getDynamicObjectCollection("planentity").get(0);
        // The plan row is released by the same 30: 50 − 30 = 20 locked and 50 + 30 = 80 unlocked.
        assertEquals(0, new BigDecimal("20").compareTo(plan.getBigDecimal("planlockedamt")));
        assertEquals(0, new BigDecimal("80").compareTo(plan.getBigDecimal("unplanlockamt")));
    }

    @Test
    void aTransferBillSavedTodayIsDeletedAndReleasesTheSourceLock() {
        boot("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"}],"
                + "\"ap_finapbill\":[{\"id\":41,\"billno\":\"AP-41\",\"billstatus\":\"C\",\"org\":1,\"pricetaxtotal\":100,"
                + "\"detailentry\":[{\"id\":411,\"e_pricetaxtotal\":100,\"lockedamt\":50,\"unlockamt\":50}],"
                + "\"planentity\":[{\"planpricetax\":100,\"planlockedamt\":50,\"unplanlockamt\":50}]},"
                + "{\"id\":51,\"billno\":\"AP-51\",\"billstatus\":\"A\",\"org\":1,\"istanspay\":true,\"pricetaxtotal\":30,"
                + "\"detailentry\":[{\"e_pricetaxtotal\":30,\"e_sourcebillid\":41,\"e_sourcebillentryid\":411}]}]}");
        // the first save gives the bill its createtime (after the upgrade: the new write-back)
        assertTrue(OperationServiceHelper.executeOperate("save", "ap_finapbill", new Object[]{51L}, OperateOption.create()).isSuccess());
        // Bill 51 is the only id passed here, so the whole operation has to report success.
        OperationResult result = OperationServiceHelper.executeOperate("delete", "ap_finapbill", new Object[]{51L}, OperateOption.create());
        assertTrue(result.isSuccess(), String.valueOf(result.getAllErrorOrValidateInfo()));
        DynamicObject source = BusinessDataServiceHelper.loadSingle(41L, "ap_finapbill");
        // Row 411 and the plan row both show 20, the same 50 − 30 release as when the bill was
        // loaded with its createtime.
        assertEquals(0, new BigDecimal("20").compareTo(source.getDynamicObjectCollection("detailentry").get(0).getBigDecimal("lockedamt")));
        assertEquals(0, new BigDecimal("20").compareTo(source.getDynamicObjectCollection("planentity").get(0).getBigDecimal("planlockedamt")));
    }
}
