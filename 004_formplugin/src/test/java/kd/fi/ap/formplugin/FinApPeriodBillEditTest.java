/*
 * Checks that a new payable opened in add-new mode with the isPeriod custom parameter becomes an
 * opening bill, and that it takes its org, currencies, rate and business date from the org's
 * ap_init record. It also checks that an org whose init is finished refuses such a bill. Every
 * test calls openNewPeriodBill, which resets and seeds the in-memory store before it opens the
 * form. The flag it is given is written straight into the init record's isfinishinit.
 */
package kd.fi.ap.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.HostRunner;
import kd.bos.mvc.FormViews;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;

/** A new opening (period) payable gets the org's opening defaults; a finished org refuses it. */
class FinApPeriodBillEditTest {

    /**
     * The store is cleared before boot so rows from an earlier test cannot leak in, and host
     * output goes into a discarded byte stream. The permission row uses the current user id from
     * RequestContext as its holder, so it matches the booted user.
     */
    private static FormView openNewPeriodBill(boolean finished) {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        // The finished flag is concatenated as a bare JSON literal true or false. The init row
        // gives org 1 standard currency 7, exchange table 3 and start date 2026-01-01.
        host.loadData("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\",\"fisaccounting\":true,\"fisbankroll\":true,\"enable\":\"1\"}],"
                + "\"perm_userperm\":[{\"id\":1,\"holder\":\"" + RequestContext.get().getCurrUserId()
                + "\",\"entitynum\":\"ap_finapbill\",\"permitem\":\"*\"}],"
                + "\"bd_currency\":[{\"id\":7,\"number\":\"CNY\",\"name\":\"CNY\",\"amtprecision\":2}],"
                + "\"bd_exratetable\":[{\"id\":3,\"number\":\"ER\",\"name\":\"ER\"}],"
                + "\"ap_init\":[{\"id\":1,\"org\":1,\"standardcurrency\":7,\"exratetable\":3,\"startdate\":\"2026-01-01\","
                + "\"isfinishinit\":" + finished + "}]}");
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("ap_finapbill");
        parameter.setStatus(OperationStatus.ADDNEW);
        // This custom parameter is what separates an opening bill from an ordinary one. The third
        // test opens the form without it and gets isperiod false.
        parameter.setCustomParam("isPeriod", Boolean.TRUE);
        return FormViews.open(parameter, null);
    }

    @Test
    void newOpeningPayableIsDatedTheDayBeforeTheStartInTheBaseCurrency() {
        FormView view = openNewPeriodBill(false);
        IDataModel model = view.getModel();

        assertEquals(Boolean.TRUE, model.getValue("isperiod"));
        assertEquals(1L, ((DynamicObject) model.getValue("org")).getLong("id"));
        assertEquals(7L, ((DynamicObject) model.getValue("currency")).getLong("id"));
        assertEquals(7L, ((DynamicObject) model.getValue("basecurrency")).getLong("id"));
        // compareTo is used because BigDecimal.equals is scale sensitive: 1 and 1.00 are not equal
        // but compare as 0. Bill and base currency are both 7, so the rate is 1.
        assertEquals(0, BigDecimal.ONE.compareTo((BigDecimal) model.getValue("exchangerate")));
        // Start date 2026-01-01 minus one day gives 2025-12-31.
        assertEquals("2025-12-31", new SimpleDateFormat("yyyy-MM-dd").format((Date) model.getValue("bizdate")));
    }

    @Test
    void anOrgThatFinishedItsOpeningPeriodRefusesANewOpeningPayable() {
        FormView view = openNewPeriodBill(true);

        // The full message list is passed as the failure text, so a mismatch shows what was
        // actually reported.
        assertTrue(view.getMessages().toString().contains("已经初始化完成"), view.getMessages().toString());
        // The currency stays null, so no defaults are filled once the bill is refused.
        assertEquals(null, view.getModel().getValue("currency"));
    }

    @Test
    void aNewPayableOpenedWithoutTheParameterIsAnOrdinaryOne() throws Exception {
        // Called only to reset and seed the store; its view is ignored. A second host then opens
        // the same form by command, without the parameter.
        openNewPeriodBill(false);
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        host.execute("open ap_finapbill");
        assertEquals(Boolean.FALSE, host.getView().getModel().getValue("isperiod"));
    }
}
