/*
 * Drives the payment apply list the way a user would: select bill 1, click tblsubmit, then inspect
 * what the view showed. When the request would exceed the supplier's payable balance, an
 * arap_operationconfirm form with one message opens. The bill then stays in status A until the
 * form's close callback returns TRUE. Within the balance, the submit runs at once. submit builds
 * the data, passing the balance in as both payableamt and localpayableamt.
 */
package kd.fi.ap.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.host.HostRunner;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormViews;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Submitting from the payment apply list checks the supplier balance (PayApplySupplierBalanceCtrlService, SZJK-PRE-0080). */
class PayApplySupplierBalanceCtrlServiceTest {

    private static ListView submit(String balance) {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        // The current user id is set before boot and data loading, so the list action runs as user
        // 1.
        RequestContext.get().setCurrUserId(1L);
        host.boot();
        // Bill 1 asks for 700, and audited, unpaid bill 2 still holds 500 approved less 200 paid,
        // so 1000 in all. Against a balance of 800 that leaves 200 over, the figure the first test
        // expects. A balance of 1000 leaves nothing over.
        host.loadData("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"}],"
                + "\"bd_currency\":[{\"id\":1,\"number\":\"CNY\",\"name\":\"CNY\"}],"
                + "\"bd_supplier\":[{\"id\":10,\"number\":\"S10\",\"name\":\"Supplier A\",\"masterid\":10}],"
                + "\"cas_paymentbilltype\":[{\"id\":2,\"number\":\"PAY\",\"biztype\":\"201\"}],"
                + "\"ap_init\":[{\"id\":1,\"org\":1,\"standardcurrency\":1,\"startdate\":\"2026-01-01\"}],"
                + "\"ap_journal\":[{\"id\":1,\"org\":1,\"asstact\":10,\"currency\":1,\"basecurrency\":1,\"payableamt\":" + balance
                + ",\"localpayableamt\":" + balance + ",\"bizdate\":\"2026-01-05\"}],"
                + "\"ap_payapply\":["
                + "{\"id\":1,\"billno\":\"PA1\",\"billstatus\":\"A\",\"settleorg\":1,\"settlecurrency\":1,\"entry\":["
                + "{\"e_asstacttype\":\"bd_supplier\",\"e_asstact\":10,\"e_paymenttype\":2,\"e_approvedamt\":700,\"e_closestatus\":\"A\"}]},"
                + "{\"id\":2,\"billno\":\"PA2\",\"billstatus\":\"C\",\"paystatus\":\"Unpaid\",\"settleorg\":1,\"settlecurrency\":1,\"entry\":["
                + "{\"e_asstacttype\":\"bd_supplier\",\"e_asstact\":10,\"e_paymenttype\":2,\"e_approvedamt\":500,\"e_paidamt\":200,\"e_closestatus\":\"A\"}]}]}");
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("ap_payapply");
        // The list opens with no parent view, and the selected rows are set directly on its bill
        // list before the click.
        ListView list = FormViews.openList(parameter, null);
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(new ListSelectedRow(1L));
        list.getBillList().setSelectedRows(rows);
        list.click("tblsubmit");
        return list;
    }

    @Test
    @SuppressWarnings("unchecked")
    void submitOverTheSupplierBalanceAsksFirst() {
        ListView list = submit("800");
        List<FormShowParameter> shown = list.getShownForms();
        assertEquals(1, shown.size());
        FormShowParameter confirm = shown.get(0);
        assertEquals("arap_operationconfirm", confirm.getFormId());
        // The confirm form carries its text in the custom param messages, as a list of strings.
        List<String> messages = (List<String>) confirm.getCustomParam("messages");
        assertEquals(1, messages.size());
        assertTrue(messages.get(0).startsWith("组织：Org 1，供应商：Supplier A，将超额 200 CNY。"), messages.get(0));
        assertEquals("A", BusinessDataServiceHelper.loadSingle(1L, "ap_payapply").getString("billstatus"));

        // Firing the confirm's close callback with TRUE answers the prompt with yes, and only then
        // does the bill reach status B.
        list.fireClosedCallBack(confirm.getCloseCallBack(), Boolean.TRUE);
        assertEquals("B", BusinessDataServiceHelper.loadSingle(1L, "ap_payapply").getString("billstatus"));
    }

    @Test
    void submitWithinTheSupplierBalanceRunsAtOnce() {
        ListView list = submit("1000");
        assertTrue(list.getShownForms().isEmpty());
        assertEquals("B", BusinessDataServiceHelper.loadSingle(1L, "ap_payapply").getString("billstatus"));
    }
}
