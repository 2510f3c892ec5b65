/*
 * Tests enter accrual aging groups on the ap_accrualaging form through host commands. They check
 * how day and year sections are chained, corrected or refused, and how saving a default group
 * clears the earlier default of the same org. Each test boots its own host through host(), whose
 * data holds default group 5 for org 1 and default group 6 for org 2.
 */
package kd.fi.ap.formplugin.aginggroup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.host.HostRunner;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** An accrual aging group by days is entered row by row and saved as the new default. */
class ApAccrualAgingEditTest {

    /**
     * The store is cleared before the two default groups are loaded, so the count of 2 checked
     * after a refused save means nothing new was stored.
     */
    private static HostRunner host() {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        host.loadData("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"},{\"id\":2,\"number\":\"O2\",\"name\":\"Org 2\"}],"
                + "\"ap_accrualaging\":[{\"id\":5,\"number\":\"OLD\",\"useorg\":1,\"isdefault\":true,\"enable\":\"1\",\"status\":\"C\"},"
                + "{\"id\":6,\"number\":\"OTHER\",\"useorg\":2,\"isdefault\":true,\"enable\":\"1\",\"status\":\"C\"}]}");
        return host;
    }

    @Test
    void daySectionsFollowOnAndSaveMakesTheNewDefault() throws Exception {
        HostRunner host = host();
        host.execute("open ap_accrualaging");
        host.execute("set number AG1");
        host.execute("set useorg 1");
        // Basis 0 makes sections by days, as this test's name says; basis 1, used below, makes
        // them by years.
        host.execute("set groupbasis 0");
        host.execute("do newentry");
        // Rows end at 30 and 60, and the third is open-ended. Each start day is the previous end
        // day plus 1, so the starts come out 0, 31 and 61.
        host.execute("set e_endday 30 0");
        host.execute("do newentry");
        host.execute("set e_endday 60 1");
        host.execute("do newentry");
        host.execute("set e_isdaymore true 2");
        host.execute("set isdefault true");
        host.execute("do save");
        FormView view = host.getView();
        // If the save failed, the assert shows the form's messages.
        assertTrue(view.getOperationResults().get(0).isSuccess(), view.getMessages().toString());

        DynamicObject saved = null;
        // The saved group's id is assigned on save, so it is found by its number and reloaded with
        // its rows.
        for (DynamicObject o : MemoryStore.all("ap_accrualaging")) {
            if ("AG1".equals(o.getString("number"))) {
                saved = BusinessDataServiceHelper.loadSingle(o.getPkValue(), "ap_accrualaging");
            }
        }
        List<String> sections = new ArrayList<String>();
        for (DynamicObject row : saved.getDynamicObjectCollection("entry")) {
            sections.add(row.getInt("e_startday") + ":" + row.getString("e_sectionlang"));
        }
        assertEquals("[0:0-30, 31:31-60, 61:≥61]", sections.toString());
        assertEquals("C", saved.getString("status"));
        assertTrue(saved.getBoolean("isdefault"));
        // Group 5 of the same org loses its default flag.
        assertFalse(BusinessDataServiceHelper.loadSingle(5L, "ap_accrualaging").getBoolean("isdefault"));
        // the default of another org stays
        assertTrue(BusinessDataServiceHelper.loadSingle(6L, "ap_accrualaging").getBoolean("isdefault"));
    }

    @Test
    void openEndedRowMustBeLastAndDayGapsAreRefusedOnSave() throws Exception {
        HostRunner host = host();
        host.execute("open ap_accrualaging");
        host.execute("set groupbasis 0");
        host.execute("do newentry");
        host.execute("set e_endday 30 0");
        host.execute("do newentry");
        // an open-ended first row of two is switched back off
        host.execute("set e_isdaymore true 0");
        FormView view = host.getView();
        // The flag is reset to false and an error message is shown.
        assertFalse((Boolean) view.getModel().getValue("e_isdaymore", 0));
        assertTrue(view.getMessages().get(0).startsWith("error: "), view.getMessages().toString());
        // a start day that does not follow on is put right
        host.execute("set e_startday 35 1");
        // Start day 35 is reset to 30 + 1 = 31.
        assertEquals(31, view.getModel().getValue("e_startday", 1));
        host.execute("set e_isdaymore true 1");
        // No row may follow an open-ended one, so adding a row throws.
        assertThrows(KDBizException.class, () -> host.execute("do newentry"));
        // the end day of the first row no longer leaves room: save refuses the second row
        view.getModel().beginInit();
        view.getModel().setValue("e_startday", 40, 1);
        view.getModel().setValue("e_isdaymore", false, 1);
        view.getModel().setValue("e_endday", 50, 1);
        view.getModel().endInit();
        assertThrows(KDBizException.class, () -> host.execute("do save"));
        // Only groups 5 and 6 are stored, because the refused save wrote nothing.
        assertTrue(MemoryStore.all("ap_accrualaging").size() == 2);
    }

    @Test
    void yearSectionsChainAndARaisedEndYearPushesTheNextOneUp() throws Exception {
        HostRunner host = host();
        host.execute("open ap_accrualaging");
        host.execute("set groupbasis 1");
        FormView view = host.getView();
        // The year basis sets 365 days per year.
        assertEquals(365, view.getModel().getValue("daysofyear"));
        host.execute("do newentry");
        host.execute("do newentry");
        host.execute("do newentry");
        host.execute("set e_endyear 1 0");
        host.execute("set e_endyear 3 1");
        host.execute("set e_isdaymore true 2");
        assertEquals("0-1|1-3|≥3", langs(view));
        // The end day is end year × days per year: 3 × 365 = 1095.
        assertEquals(1095, view.getModel().getValue("e_endday", 1));
        // a first end year of 4 passes the second one: it becomes 5
        host.execute("set e_endyear 4 0");
        assertEquals(5, view.getModel().getValue("e_endyear", 1));
        assertEquals("0-4|4-5|≥5", langs(view));
        // an end year not above the row before goes back
        host.execute("set e_endyear 2 1");
        // 2 is not above the first row's 4, so the end year stays 5.
        assertEquals(5, view.getModel().getValue("e_endyear", 1));
    }

    /**
     * Joins each row's section label with "|" so all labels can be compared in one string.
     */
    private static String langs(FormView view) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < view.getModel().getEntryRowCount("entry"); i++) {
            sb.append(i == 0 ? "" : "|").append(view.getModel().getValue("e_sectionlang", i));
        }
        return sb.toString();
    }
}
