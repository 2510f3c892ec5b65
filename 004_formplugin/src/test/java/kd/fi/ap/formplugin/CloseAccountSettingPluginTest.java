/*
 * Opens the close-date setting form directly through FormViews, passing the chosen ap_closeaccount
 * ids as "pks" and the operation name as custom parameters. The data holds two orgs' rows, with
 * current dates 03-15 and 05-10. Tests read the proposed closedate from the model and the allowed
 * range from the DateEdit control, and one test confirms to get the date handed back.
 */
package kd.fi.ap.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.DateEdit;
import kd.bos.host.HostRunner;
import kd.bos.mvc.FormViews;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;

/** The close / anti-close date setting proposes its default date and range and hands the date back. */
class CloseAccountSettingPluginTest {

    /**
     * Each call clears the store and boots a new host, so every open in a test sees the same two
     * rows; operation may be null.
     */
    private static FormView open(String operation, Long... pks) {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        host.loadData("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"},{\"id\":2,\"number\":\"O2\",\"name\":\"Org 2\"}],"
                + "\"ap_closeaccount\":["
                + "{\"id\":11,\"org\":1,\"currentdate\":\"2026-03-15\",\"startdate\":\"2026-01-01\"},"
                + "{\"id\":12,\"org\":2,\"currentdate\":\"2026-05-10\",\"startdate\":\"2026-02-01\"}]}");
        FormShowParameter p = new FormShowParameter();
        p.setFormId("CloseAccountSettingPlugin");
        p.setStatus(OperationStatus.ADDNEW);
        p.setCustomParam("pks", Arrays.asList(pks));
        p.setCustomParam("operation", operation);
        return FormViews.open(p, null);
    }

    private static String day(Object date) {
        // A null date passes through as null, so a missing date can be checked with assertNull.
        return date == null ? null : new SimpleDateFormat("yyyy-MM-dd").format((Date) date);
    }

    @Test
    void closeProposesMonthEndAndAntiCloseTheEndOfTheMonthBefore() {
        FormView view = open("closeaccount", 11L);
        // Closing row 11 proposes the end of its current date's month (03-15 gives 03-31), and
        // that current date is the earliest date allowed.
        assertEquals("2026-03-31", day(view.getModel().getValue("closedate")));
        DateEdit edit = view.getControl("closedate");
        assertEquals("2026-03-15", day(edit.getMinDate()));

        // anti-close of two orgs: the earliest current date less a day is 03-14, so the end of February; no range
        view = open("anticloseaccount", 11L, 12L);
        assertEquals("2026-02-28", day(view.getModel().getValue("closedate")));
        edit = view.getControl("closedate");
        assertNull(edit.getMinDate());
        // Confirm hands the model's date back as return data and closes the form.
        view.click("confirm");
        assertEquals("2026-02-28", day(view.getReturnData()));
        assertTrue(view.isClosed());
    }

    @Test
    void antiCloseOfOneOrgIsBoundedByItsStartAndCurrentDate() {
        // With no operation name, row 11 is handled as an anti-close. Its current date 03-15 less
        // a day, 03-14, is the latest date allowed, and the end of the month before, 02-28, is
        // proposed. The day before its start date 2026-01-01 is the earliest.
        FormView view = open(null, 11L);
        DateEdit edit = view.getControl("closedate");
        assertEquals("2026-02-28", day(view.getModel().getValue("closedate")));
        assertEquals("2025-12-31", day(edit.getMinDate()));
        assertEquals("2026-03-14", day(edit.getMaxDate()));
    }
}
