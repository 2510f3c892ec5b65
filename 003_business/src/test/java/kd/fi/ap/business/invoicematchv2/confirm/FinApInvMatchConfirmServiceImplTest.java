/*
 * Confirms an invoice match into payables with assign and then undoes it with antiAssign on the
 * same service instance. The articulate test in this package reuses DATA and edits it by exact
 * string replacement. Any change to the text of DATA here can therefore break that test.
 */
package kd.fi.ap.business.invoicematchv2.confirm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.HostRunner;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.business.pojo.AssignInvoiceParam;
import kd.fi.ap.business.pojo.InvoiceArticulateBillParam;
import kd.fi.ap.enums.InvoiceSrcTypeEnum;

/** Confirming a match into payables links the invoice to the payable for the matched amount, and undoing it gives the invoice its amount back. */
class FinApInvMatchConfirmServiceImplTest {

    /** The host's preset write-off types and entity objects the match records refer to. */
    static final String PRESETS = "\"msmod_writeofftype\":[{\"id\":1893666267970144256,\"number\":\"ap_ap\"},"
            + "{\"id\":1893667005572058112,\"number\":\"inv_ap\"},{\"id\":1893666802358029312,\"number\":\"inv_inv\"}],"
            + "\"bos_entityobject\":[{\"id\":\"ap_finapbill\",\"number\":\"ap_finapbill\"},{\"id\":\"ap_invoice\",\"number\":\"ap_invoice\"}],";

    /**
     * Holds audited invoice 11, whose 113 total is all unrelated, and audited payable 21 of 200
     * uninvoiced, which is flagged as invoice-matched.
     */
    static final String DATA = "{" + PRESETS + "\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"}],"
            + "\"bd_currency\":[{\"id\":1,\"number\":\"CNY\",\"name\":\"CNY\"}],"
            + "\"ap_invoice\":[{\"id\":11,\"billno\":\"INV1\",\"org\":1,\"currency\":1,\"basecurrency\":1,\"billstatus\":\"C\","
            + "\"invoicestatus\":\"0\",\"pricetaxtotal\":113,\"tax\":13,\"unrelatedamt\":113,"
            + "\"entry\":[{\"id\":111,\"e_pricetaxtotal\":113,\"e_unrelatedamt\":113}]}],"
            + "\"ap_finapbill\":[{\"id\":21,\"billno\":\"AP1\",\"org\":1,\"currency\":1,\"basecurrency\":1,\"billstatus\":\"C\","
            + "\"isinvoicematch\":true,\"pricetaxtotal\":200,\"uninvoicedamt\":200,"
            + "\"detailentry\":[{\"id\":211,\"e_pricetaxtotal\":200,\"e_uninvoicedamt\":200}]}]}";

    @Test
    void confirmLinksTheMatchedAmountAndUndoGivesTheInvoiceItBack() {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        host.loadData(DATA);
        InvoiceArticulateBillParam invoiceParam = new InvoiceArticulateBillParam();
        // The invoice offers 80 of its 113 and the payable offers 200, so 80 is the amount linked.
        invoiceParam.setBillId(11L).setCanArticulateAmt(new BigDecimal("80"));
        InvoiceArticulateBillParam billParam = new InvoiceArticulateBillParam();
        billParam.setBillId(21L).setCanArticulateAmt(new BigDecimal("200"));
        Map<Long, Map<Long, String>> srcTypes = new HashMap<>();
        // Maps each payable id to the source type to record for each invoice id; here invoice 11
        // on payable 21 is an invoice-match row.
        srcTypes.put(21L, Collections.singletonMap(11L, InvoiceSrcTypeEnum.INVOICEMATCH.getValue()));
        AssignInvoiceParam param = new AssignInvoiceParam().setInvoiceBillParams(Collections.singletonList(invoiceParam))
                .setAsstBillParams(Collections.singletonList(billParam)).setBillAssignInvSrcTypeMap(srcTypes)
                .setOperateKey("invoicematch").setAutoAssign(false).setCreateBOTP(true);
        FinApInvMatchConfirmServiceImpl service = new FinApInvMatchConfirmServiceImpl();
        service.assign(param);

        DynamicObject bill = BusinessDataServiceHelper.loadSingle(21L, "ap_finapbill");
        DynamicObjectCollection invEntry = bill.getDynamicObjectCollection("inventry");
        assertEquals(1, invEntry.size());
        assertEquals(11L, invEntry.get(0).getLong("invid"));
        assertEquals(InvoiceSrcTypeEnum.INVOICEMATCH.getValue(), invEntry.get(0).getString("i_srctype"));
        assertEquals(0, new BigDecimal("80").compareTo(invEntry.get(0).getBigDecimal("i_usedamt")));
        // 200 minus 80 leaves 120 on the payable, and 113 minus 80 leaves 33 on the invoice.
        assertEquals(0, new BigDecimal("120").compareTo(bill.getBigDecimal("uninvoicedamt")));
        assertEquals(0, new BigDecimal("33").compareTo(BusinessDataServiceHelper.loadSingle(11L, "ap_invoice").getBigDecimal("unrelatedamt")));

        // The undo is keyed by payable id only, with operate key unaudit.
        service.antiAssign(new AssignInvoiceParam().setBillIds(Collections.singletonList(21L)).setOperateKey("unaudit"));
        // the match is undone on the invoice side; the payable (about to go) is not written back
        assertEquals(0, new BigDecimal("113").compareTo(BusinessDataServiceHelper.loadSingle(11L, "ap_invoice").getBigDecimal("unrelatedamt")));
        // Still 120 rather than back to 200.
        assertEquals(0, new BigDecimal("120").compareTo(BusinessDataServiceHelper.loadSingle(21L, "ap_finapbill").getBigDecimal("uninvoicedamt")));
    }
}
