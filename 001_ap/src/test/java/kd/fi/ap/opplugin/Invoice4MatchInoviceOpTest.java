/*
 * Checks the inv4matchinv operation on ap_invoice: invoices that agree pass, and a different org
 * or currency is refused. Each match call boots a fresh host that holds invoice 21 and a
 * caller-built invoice 22, then runs the operation on both. A refusal reaches the caller as a
 * thrown KDBizException, not as a failed OperationResult.
 */
package kd.fi.ap.opplugin;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.host.HostRunner;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** Invoices picked for matching must share org, party type, party, invoice type and currency. */
class Invoice4MatchInoviceOpTest {

    /**
     * By default invoice 21 carries party type bd_supplier, the same as every invoice that second
     * builds.
     */
    private static OperationResult match(String second) {
        return match(second, "\"asstacttype\":\"bd_supplier\",");
    }

    /**
     * firstType is spliced into invoice 21 just before receivablessupp, so it must be empty or end
     * with a comma.
     */
    private static OperationResult match(String second, String firstType) {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        host.loadData("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"},{\"id\":2,\"number\":\"O2\",\"name\":\"Org 2\"}],"
                + "\"bd_supplier\":[{\"id\":5,\"number\":\"V5\",\"name\":\"S5\"}],"
                + "\"bd_currency\":[{\"id\":7,\"number\":\"CNY\",\"name\":\"CNY\"},{\"id\":8,\"number\":\"USD\",\"name\":\"USD\"}],"
                + "\"ap_invoice\":[{\"id\":21,\"billno\":\"INV-1\",\"billstatus\":\"C\",\"org\":1," + firstType
                + "\"receivablessupp\":5,\"invoicetype\":\"SP\",\"currency\":7}," + second + "]}");
        return OperationServiceHelper.executeOperate("inv4matchinv", "ap_invoice", new Object[]{21L, 22L},
                OperateOption.create());
    }

    /**
     * Org 1 and currency 7 match invoice 21. Org 2 or currency 8 make invoice 22 differ in exactly
     * one field.
     */
    private static String second(int org, int currency) {
        return "{\"id\":22,\"billno\":\"INV-2\",\"billstatus\":\"C\",\"org\":" + org + ",\"asstacttype\":\"bd_supplier\","
                + "\"receivablessupp\":5,\"invoicetype\":\"SP\",\"currency\":" + currency + "}";
    }

    @Test
    void samePartiesPassOtherOrgOrCurrencyIsRefused() {
        OperationResult ok = match(second(1, 7));
        // The operation message and the validation infos are joined, so a failure shows whichever
        // of the two carries the reason.
        assertTrue(ok.isSuccess(), String.valueOf(ok.getMessage()) + ok.getAllErrorOrValidateInfo());
        // invoices with no party type given agree on it (empty text)
        ok = match(second(1, 7).replace("\"asstacttype\":\"bd_supplier\",", ""), "");
        // With party type left out of both invoices, the check still passes.
        assertTrue(ok.isSuccess(), String.valueOf(ok.getMessage()) + ok.getAllErrorOrValidateInfo());

        // a mismatch throws from the validator and aborts the whole operation
        KDBizException otherOrg = assertThrows(KDBizException.class, () -> match(second(2, 7)));
        // The message names the settlement org as the field that differs.
        assertTrue(otherOrg.getMessage().contains("“结算组织”不一致"), otherOrg.getMessage());

        KDBizException otherCurrency = assertThrows(KDBizException.class, () -> match(second(1, 8)));
        // With the same org and currency 8, the message names the settlement currency instead.
        assertTrue(otherCurrency.getMessage().contains("“结算币”不一致"), otherCurrency.getMessage());
    }
}
