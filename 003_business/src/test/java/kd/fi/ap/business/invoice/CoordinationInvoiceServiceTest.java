/*
 * Tests the invoice coordination service, reached by name as other apps reach it. boot clears the
 * store, boots a host and loads the given records; finAp builds a finance payable with one invoice
 * row for invoice 21 of source type "6" and one for invoice 22 of type "3". The first test sends a
 * cancellation for invoice 21 and checks which payables lose its row and who is told. The second
 * calls without ap_023 set and checks the refusal text.
 */
package kd.fi.ap.business.invoice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.host.HostRunner;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.fi.arapcommon.enums.ApInvoiceServiceEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;

/** Invoice coordination instructions, called by name (InvoiceCoordinationService): a cancelled invoice leaves the draft payables; issue needs ap_023. */
class CoordinationInvoiceServiceTest {

    /**
     * Cast to the concrete class from the factory entry registered under COORDINATIONINVOICE.
     */
    private static CoordinationInvoiceService service() {
        return (CoordinationInvoiceService) ArApServiceAPIFactory.getService(ApInvoiceServiceEnum.COORDINATIONINVOICE.getValue());
    }

    private static HostRunner boot(String json) {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        host.loadData(json);
        return host;
    }

    /**
     * Row ids are the bill id with 1 or 2 appended, so bill 31 gets rows 311 and 312 and no two
     * bills share a row id.
     */
    private static String finAp(int id, String status) {
        return "{\"id\":" + id + ",\"billno\":\"AP-" + id + "\",\"billstatus\":\"" + status + "\",\"org\":1,\"creator\":1,"
                + "\"inventry\":[{\"id\":" + id + "1,\"invid\":21,\"i_srctype\":\"6\",\"i_pricetaxtotal\":113},"
                + "{\"id\":" + id + "2,\"invid\":22,\"i_srctype\":\"3\",\"i_pricetaxtotal\":50}]}";
    }

    /**
     * Payable 31 has status A and 32 status B, and both refer to invoice 21, which org 1 with code
     * C1 and number N1 identifies. After the call only 31 loses that row and keeps invoice 22's,
     * while 32 still has two rows.
     */
    @Test
    void cancelledInvoiceLeavesTheDraftPayablesOnly() {
        boot("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"}],"
                + "\"bos_user\":[{\"id\":1,\"number\":\"U1\",\"name\":\"User 1\"}],"
                + "\"ap_invoice\":[{\"id\":21,\"billno\":\"INV-1\",\"billstatus\":\"C\",\"org\":1,\"invoicecode\":\"C1\",\"invoiceno\":\"N1\"},"
                + "{\"id\":22,\"billno\":\"INV-2\",\"billstatus\":\"C\",\"org\":1,\"invoicecode\":\"C2\",\"invoiceno\":\"N2\"}],"
                + "\"ap_finapbill\":[" + finAp(31, "A") + "," + finAp(32, "B") + "]}");
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("orgid", 1L);
        param.put("invoicecode", "C1");
        param.put("invoiceno", "N1");
        param.put("invoicestatus", "6");
        // as other apps call it, by name
        DispatchServiceHelper.invokeBizService("fi", "ap", "InvoiceCoordinationService", "coordinationInvoice", param);

        DynamicObjectCollection draftRows = BusinessDataServiceHelper.loadSingle(31L, "ap_finapbill").getDynamicObjectCollection("inventry");
        assertEquals(1, draftRows.size());
        assertEquals(22L, draftRows.get(0).getLong("invid"));
        assertEquals(2, BusinessDataServiceHelper.loadSingle(32L, "ap_finapbill").getDynamicObjectCollection("inventry").size());
        // the creators of both payables are told
        List<MessageInfo> sent = MessageCenterServiceHelper.getSentMessages();
        // The check reads only the last message sent, which names both bill numbers, and its first
        // recipient is creator 1.
        MessageInfo last = sent.get(sent.size() - 1);
        assertTrue(last.getContent().contains("AP-31,AP-32"), last.getContent());
        assertEquals(1L, last.getUserIds().get(0).longValue());
    }

    /**
     * Only an org is loaded, so no ap_023 parameter exists for it. host.execute calls through
     * reflection, which wraps the KDBizException in an InvocationTargetException, so the cause is
     * checked.
     */
    @Test
    void issuedInvoiceIsRefusedWithoutAp023() {
        HostRunner host = boot("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"}]}");
        // another app calls with the org id, which the service casts to Long
        InvocationTargetException e = assertThrows(InvocationTargetException.class, () -> host.execute(
                "call kd.fi.ap.business.invoice.CoordinationInvoiceService coordinationInvoice [{\"orgid\":1,\"invoicestatus\":\"0\"}]"));
        assertTrue(e.getCause() instanceof KDBizException, String.valueOf(e.getCause()));
        assertEquals("“内部往来业务自动收票”参数未打开，自动收票失败。", e.getCause().getMessage());
    }
}
