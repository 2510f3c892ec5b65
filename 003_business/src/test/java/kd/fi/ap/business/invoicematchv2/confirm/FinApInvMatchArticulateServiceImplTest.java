/*
 * Calls the match-confirm service with operate key unauditwriteoffbill on a payable that is
 * already fully invoiced, and checks that only the invoice is written back. The data is the
 * confirm test's DATA, reused from the same package and edited before loading.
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
import kd.bos.host.HostRunner;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.business.pojo.AssignInvoiceParam;
import kd.fi.ap.business.pojo.InvoiceArticulateBillParam;
import kd.fi.ap.enums.InvoiceSrcTypeEnum;

/** Unauditing a write-off payable re-links the invoice to a payable by its full amount (not its uninvoiced one) and writes back only the invoice. */
class FinApInvMatchArticulateServiceImplTest {

    @Test
    void unauditWriteOffLinksByThePayableAmountAndWritesBackOnlyTheInvoice() {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        // The payable's header and row uninvoiced amounts go from 200 to 0. An invoice row for
        // invoice 11 with 80 used is appended after the detail rows. The header replace does not
        // touch e_uninvoicedamt, because that key is preceded by e_ rather than by a quote.
        host.loadData(FinApInvMatchConfirmServiceImplTest.DATA.replace("\"uninvoicedamt\":200", "\"uninvoicedamt\":0")
                .replace("\"e_uninvoicedamt\":200}]", "\"e_uninvoicedamt\":0}],\"inventry\":[{\"invid\":11,\"i_usedamt\":80}]"));
        InvoiceArticulateBillParam invoiceParam = new InvoiceArticulateBillParam();
        // Both params name payable 21 as the accurate target. The payable offers its full 200 even
        // though its uninvoiced amount is 0.
        invoiceParam.setBillId(11L).setCanArticulateAmt(new BigDecimal("80")).setAccurateArticulateId(21L);
        InvoiceArticulateBillParam billParam = new InvoiceArticulateBillParam();
        billParam.setBillId(21L).setCanArticulateAmt(new BigDecimal("200")).setAccurateArticulateId(21L);
        Map<Long, Map<Long, String>> srcTypes = new HashMap<>();
        srcTypes.put(21L, Collections.singletonMap(11L, InvoiceSrcTypeEnum.INVOICEMATCH.getValue()));
        // Skipping the add of a payable invoice row keeps the row count at one; createBOTP is set
        // as in the confirm test.
        AssignInvoiceParam param = new AssignInvoiceParam().setInvoiceBillParams(Collections.singletonList(invoiceParam))
                .setAsstBillParams(Collections.singletonList(billParam)).setBillAssignInvSrcTypeMap(srcTypes)
                .setAutoAssign(false).setCreateBOTP(true).setSkipAddFinApInvEntry(true).setOperateKey("unauditwriteoffbill");
        new FinApInvMatchConfirmServiceImpl().assign(param);

        DynamicObject invoice = BusinessDataServiceHelper.loadSingle(11L, "ap_invoice");
        // The invoice drops from 113 by the 80 to 33 on both header and entry. The payable stays
        // at 0 uninvoiced and keeps its single row.
        assertEquals(0, new BigDecimal("33").compareTo(invoice.getBigDecimal("unrelatedamt")));
        assertEquals(0, new BigDecimal("33").compareTo(invoice.getDynamicObjectCollection("entry").get(0).getBigDecimal("e_unrelatedamt")));
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(21L, "ap_finapbill");
        assertEquals(0, BigDecimal.ZERO.compareTo(bill.getBigDecimal("uninvoicedamt")));
        assertEquals(1, bill.getDynamicObjectCollection("inventry").size());
    }
}
