/*
 * Runs the settle operation on ap_settlescheme in an in-memory host and checks unsettled amounts
 * and settle records afterwards. Before each test, setUp clears and boots the store and loads two
 * organizations, of which only organization 1 has fisbankroll true. It also loads one payable and
 * one payment per organization and two schemes, then grants the current user every permission.
 * Tests call executeOperate on a scheme id and reload bills by id; the last test adds rows on top
 * of the setUp data and removes others before settling.
 */
package kd.fi.ap.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.HostRunner;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/** Running a settle scheme settles the open payables and payments of its authorized organizations. */
class SettleSchemeSettleOpTest {

    @BeforeEach
    void setUp() {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        // Scheme 100 lists both organizations and a rule with settlerelation appaysettle. Scheme
        // 101 lists organization 1, but its only rule row has a description and no settlerelation.
        // Each payable has 100 unsettled and each payment 60, all at exchange rate 1.
        host.loadData("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\",\"fisbankroll\":true,\"enable\":\"1\"},"
                + "{\"id\":2,\"number\":\"O2\",\"name\":\"Org 2\",\"fisbankroll\":false,\"enable\":\"1\"}],"
                + "\"bd_currency\":[{\"id\":1,\"number\":\"CNY\",\"name\":\"CNY\"}],"
                + "\"ap_finapbill\":[{\"id\":1,\"billno\":\"AP1\",\"org\":1,\"billstatus\":\"C\",\"currency\":1,"
                + "\"bizdate\":\"2026-01-05\",\"exchangerate\":1,\"unsettleamount\":100,\"unsettleamountbase\":100,"
                + "\"detailentry\":[{\"id\":11,\"unsettleamt\":100,\"unsettleamtbase\":100}]},"
                + "{\"id\":3,\"billno\":\"AP3\",\"org\":2,\"billstatus\":\"C\",\"currency\":1,"
                + "\"bizdate\":\"2026-01-05\",\"exchangerate\":1,\"unsettleamount\":100,\"unsettleamountbase\":100,"
                + "\"detailentry\":[{\"id\":31,\"unsettleamt\":100,\"unsettleamtbase\":100}]}],"
                + "\"cas_paybill\":[{\"id\":2,\"billno\":\"P1\",\"org\":1,\"billstatus\":\"D\",\"currency\":1,"
                + "\"bizdate\":\"2026-01-06\",\"exchangerate\":1,\"unsettleamount\":60,\"unsettleamountbase\":60,"
                + "\"entry\":[{\"id\":21,\"settleorg\":1,\"e_unsettledamt\":60,\"e_unsettledlocalamt\":60}]},"
                + "{\"id\":4,\"billno\":\"P2\",\"org\":2,\"billstatus\":\"D\",\"currency\":1,"
                + "\"bizdate\":\"2026-01-06\",\"exchangerate\":1,\"unsettleamount\":60,\"unsettleamountbase\":60,"
                + "\"entry\":[{\"id\":41,\"settleorg\":2,\"e_unsettledamt\":60,\"e_unsettledlocalamt\":60}]}],"
                + "\"ap_settlescheme\":[{\"id\":100,\"number\":\"S1\",\"enable\":\"1\",\"orgentry\":[{\"org\":1},{\"org\":2}],"
                + "\"ruleentry\":[{\"settlerelation\":\"appaysettle\"}]},"
                + "{\"id\":101,\"number\":\"S2\",\"enable\":\"1\",\"orgentry\":[{\"org\":1}],\"ruleentry\":[{\"description\":\"none\"}]}]}");
        // Uses a wildcard entity and permission item for the current user, so the operation is not
        // refused for lack of rights.
        PermissionServiceHelper.grant(RequestContext.get().getCurrUserId(), "*", "*");
    }

    @Test
    void settlesTheOpenBillsOfTheAuthorizedOrganizations() {
        // Scheme 100 is expected to pair AP1 (100) with P1 (60) in organization 1: 100 - 60 leaves
        // 40 on the payable and 0 on the payment entry.
        OperationResult result = OperationServiceHelper.executeOperate("settle", "ap_settlescheme", new Object[]{100L}, OperateOption.create());
        assertTrue(result.isSuccess(), String.valueOf(result.getMessage()));

        DynamicObject ap = BusinessDataServiceHelper.loadSingle(1L, "ap_finapbill");
        assertEquals(0, new BigDecimal("40").compareTo(ap.getBigDecimal("unsettleamount")));
        DynamicObject pay = BusinessDataServiceHelper.loadSingle(2L, "cas_paybill");
        assertEquals(0, BigDecimal.ZERO.compareTo(pay.getDynamicObjectCollection("entry").get(0).getBigDecimal("e_unsettledamt")));
        // org 2 keeps no funds: not authorized, not settled
        DynamicObject other = BusinessDataServiceHelper.loadSingle(3L, "ap_finapbill");
        assertEquals(0, new BigDecimal("100").compareTo(other.getBigDecimal("unsettleamount")));
        // Exactly one settle record is expected, for the single organization-1 pair.
        assertEquals(1, MemoryStore.all("ap_settlerecord").size());
    }

    @Test
    void aSchemeWithoutRelationIsRefused() {
        // Scheme 101 has no settlerelation in its rule rows, so the run must fail and write no
        // settle record.
        OperationResult result = OperationServiceHelper.executeOperate("settle", "ap_settlescheme", new Object[]{101L}, OperateOption.create());
        assertFalse(result.isSuccess());
        assertEquals(0, MemoryStore.all("ap_settlerecord").size());
    }

    @Test
    void aPaymentToAnotherSupplierIsLeftAlone() {
        // A new HostRunner with no boot or clear only adds rows to the store that setUp filled. It
        // adds payable AP5 for supplier 10 and payment P6 with payee 11, both in organization 1.
        new HostRunner(new PrintStream(new ByteArrayOutputStream(), true)).loadData(
                "{\"bd_supplier\":[{\"id\":10,\"number\":\"S10\"},{\"id\":11,\"number\":\"S11\"}],"
                + "\"ap_finapbill\":[{\"id\":5,\"billno\":\"AP5\",\"org\":1,\"billstatus\":\"C\",\"currency\":1,"
                + "\"asstacttype\":\"bd_supplier\",\"asstact\":10,\"bizdate\":\"2026-01-05\",\"exchangerate\":1,"
                + "\"unsettleamount\":100,\"unsettleamountbase\":100,\"detailentry\":[{\"id\":51,\"unsettleamt\":100,\"unsettleamtbase\":100}]}],"
                + "\"cas_paybill\":[{\"id\":6,\"billno\":\"P6\",\"org\":1,\"billstatus\":\"D\",\"currency\":1,\"payee\":11,"
                + "\"bizdate\":\"2026-01-06\",\"exchangerate\":1,\"unsettleamount\":60,\"unsettleamountbase\":60,"
                + "\"entry\":[{\"id\":61,\"settleorg\":1,\"e_unsettledamt\":60,\"e_unsettledlocalamt\":60}]}]}");
        // Removing AP1 and P1 leaves AP5 and P6 as the only organization-1 bills, so any
        // settlement there would have to pair different suppliers.
        MemoryStore.remove("ap_finapbill", 1L);
        MemoryStore.remove("cas_paybill", 2L);

        // The result is not checked; only the unchanged payable and the empty record store show
        // that nothing was settled.
        OperationServiceHelper.executeOperate("settle", "ap_settlescheme", new Object[]{100L}, OperateOption.create());

        DynamicObject ap = BusinessDataServiceHelper.loadSingle(5L, "ap_finapbill");
        assertEquals(0, new BigDecimal("100").compareTo(ap.getBigDecimal("unsettleamount")));
        assertEquals(0, MemoryStore.all("ap_settlerecord").size());
    }
}
