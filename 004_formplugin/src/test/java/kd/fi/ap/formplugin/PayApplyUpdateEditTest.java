/*
 * Checks how the payee bank account of a payment apply change row is picked. The test boots an
 * in-memory host, loads two suppliers and opens change bill 7, whose two entry rows point at those
 * suppliers. For row 0 it fires the list picker's close callback by hand and expects both the
 * account and the bank to be filled from the chosen supplier bank row. For row 1 the supplier has
 * no bank rows, so a click must only add a message and open no picker.
 */
package kd.fi.ap.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.host.HostRunner;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;

/** The payment apply change bill (PayApplyUpdateEdit): choosing the payee bank account of a row. */
class PayApplyUpdateEditTest {

    /**
     * The steps run in a fixed order: clear the shared store, set the current user, boot, load
     * data, then open bill 7. Clearing first keeps records from an earlier test out of this one.
     */
    private static FormView open() throws Exception {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        RequestContext.get().setCurrUserId(1L);
        host.boot();
        // Supplier 10 has one bank row (id 101, account 6222-01, bank 60) and supplier 11 has
        // none. Row 0 starts with account "old" and bank 60, so the test can show that both fields
        // are cleared and then refilled.
        host.loadData("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"}],"
                + "\"bd_currency\":[{\"id\":1,\"number\":\"CNY\",\"name\":\"CNY\"}],"
                + "\"bd_bebank\":[{\"id\":60,\"number\":\"BK60\",\"name\":\"Bank 60\"}],"
                + "\"bd_supplier\":[{\"id\":10,\"number\":\"S10\",\"name\":\"Supplier A\",\"entry_bank\":[{\"id\":101,\"bankaccount\":\"6222-01\",\"bank\":60}]},"
                + "{\"id\":11,\"number\":\"S11\",\"name\":\"Supplier B\"}],"
                + "\"ap_payapply\":[{\"id\":1,\"billno\":\"PA1\",\"billstatus\":\"C\",\"applyorg\":1,\"settlecurrency\":1}],"
                + "\"ap_payapplychange\":[{\"id\":7,\"billno\":\"PC7\",\"org\":1,\"sourcebilltype\":\"ap_payapply\",\"entry\":["
                + "{\"sourcebillno\":\"PA1\",\"e_asstacttype\":\"bd_supplier\",\"e_asstact\":10,\"e_assacct\":\"old\",\"e_bebank\":60},"
                + "{\"sourcebillno\":\"PA1\",\"e_asstacttype\":\"bd_supplier\",\"e_asstact\":11}]}]}");
        host.execute("open ap_payapplychange 7");
        return host.getView();
    }

    @Test
    void chosenSupplierBankRowFillsAccountAndBank() throws Exception {
        FormView view = open();
        IDataModel model = view.getModel();
        // Clearing the account also empties the bank. This proves that the later bank value comes
        // from the pick and not from the loaded 60.
        model.setValue("e_assacct", null, 0);
        assertNull(model.getValue("e_bebank", 0));

        // The click handler uses the current row to decide whose supplier list to show. Without
        // setting it, the picker could read the wrong row.
        model.setEntryCurrentRowIndex("entry", 0);
        view.click("e_assacct");
        List<FormShowParameter> shown = view.getShownForms();
        // The picker is the last form shown. Its callback gets a one-row selection (key 10, entry
        // 101, row 0), just as if the user had picked supplier 10's bank row.
        ListShowParameter f7 = (ListShowParameter) shown.get(shown.size() - 1);
        assertEquals("bd_supplier", f7.getBillFormId());
        ListSelectedRowCollection chosen = new ListSelectedRowCollection();
        chosen.add(new ListSelectedRow(10L, 101L, 0));
        view.fireClosedCallBack(f7.getCloseCallBack(), chosen);
        assertEquals("6222-01", model.getValue("e_assacct", 0));
        assertEquals(60L, ((DynamicObject) model.getValue("e_bebank", 0)).getLong("id"));

        // Counting the shown forms before the second click proves that supplier 11, which has no
        // bank rows, opens no new picker.
        int formsShown = view.getShownForms().size();
        model.setEntryCurrentRowIndex("entry", 1);
        view.click("e_assacct");
        assertEquals(formsShown, view.getShownForms().size());
        assertTrue(view.getMessages().toString().contains("请维护对应客商的银行信息"), view.getMessages().toString());
    }
}
