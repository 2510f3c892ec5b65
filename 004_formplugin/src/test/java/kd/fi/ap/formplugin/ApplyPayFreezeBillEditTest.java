/*
 * Checks freezing and unfreezing of payment apply detail rows. The first test uses the edit form's
 * m_freeze and m_unfreeze buttons, the second the list's bar_freeze and bar_unfreeze. host(params)
 * builds one audited apply with three unfrozen rows and splices extra JSON in before it, so a test
 * can add org parameters. State is read back through stored(), so each check sees what the actions
 * persisted rather than the form's copy.
 */
package kd.fi.ap.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.HostRunner;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Freezing and unfreezing payment apply rows from the edit form and the list (ApplyPayFreezeBillEdit/List). */
class ApplyPayFreezeBillEditTest {

    /**
     * params is inserted as raw JSON and must end with a comma when it is not empty. Row 12 has
     * its whole approved 50 locked, leaving nothing to freeze, and row 13 is closed with status B.
     * Only row 11 can be frozen.
     */
    private static HostRunner host(String params) {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        RequestContext.get().setCurrUserId(1L);
        host.boot();
        host.loadData("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"}],"
                + "\"bd_currency\":[{\"id\":1,\"number\":\"CNY\",\"name\":\"CNY\"}]," + params
                + "\"ap_payapply\":[{\"id\":1,\"billno\":\"PA1\",\"billstatus\":\"C\",\"applyorg\":1,\"settleorg\":1,"
                + "\"settlecurrency\":1,\"paycurrency\":1,\"freezestate\":\"unfreeze\",\"entry\":["
                + "{\"id\":11,\"e_approvedseleamt\":100,\"e_freezestate\":\"unfreeze\"},"
                + "{\"id\":12,\"e_approvedseleamt\":50,\"lockedamt\":50,\"e_freezestate\":\"unfreeze\"},"
                + "{\"id\":13,\"e_approvedseleamt\":10,\"e_closestatus\":\"B\",\"e_freezestate\":\"unfreeze\"}]}]}");
        return host;
    }

    private static String last(List<String> messages) {
        return messages.get(messages.size() - 1);
    }

    /**
     * Loads apply 1 freshly from storage on each call.
     */
    private static DynamicObject stored() {
        return BusinessDataServiceHelper.loadSingle(1L, "ap_payapply");
    }

    @Test
    void rowFreezeChecksEachSelectedRowAndSavesTheState() throws Exception {
        HostRunner host = host("");
        host.execute("open ap_payapply 1");
        FormView view = host.getView();
        EntryGrid grid = view.getControl("entry");
        // Index 1 is row 12, and the expected message counts rows from 1, so it names row 2.
        grid.selectRows(new int[]{1});
        view.click("m_freeze");
        assertTrue(last(view.getMessages()).contains("分录第2行只能冻结满足条件（明细核准金额-明细关联付款金额>0）的数据"), view.getMessages().toString());
        grid.selectRows(new int[]{2});
        view.click("m_freeze");
        assertTrue(last(view.getMessages()).contains("分录第3行，未关闭的数据才允许冻结"), view.getMessages().toString());
        // Refused freezes leave the stored state untouched.
        assertEquals("unfreeze", stored().getDynamicObjectCollection("entry").get(0).getString("e_freezestate"));

        grid.selectRows(new int[]{0});
        view.click("m_freeze");
        DynamicObjectCollection rows = stored().getDynamicObjectCollection("entry");
        assertEquals("allfreeze", rows.get(0).getString("e_freezestate"));
        assertEquals("unfreeze", rows.get(1).getString("e_freezestate"));
        // Freezing one of three rows marks the header partfreeze, while the other rows stay
        // unfreeze.
        assertEquals("partfreeze", stored().getString("freezestate"));
        assertEquals("allfreeze", view.getModel().getValue("e_freezestate", 0));

        // Freezing an already frozen row is refused, and so is unfreezing a row that was never
        // frozen.
        view.click("m_freeze");
        assertTrue(last(view.getMessages()).contains("分录第1行，未冻结的数据才可以冻结"), view.getMessages().toString());
        grid.selectRows(new int[]{1});
        view.click("m_unfreeze");
        assertTrue(last(view.getMessages()).contains("分录第2行：已冻结的数据才可以解冻"), view.getMessages().toString());
    }

    @Test
    void listFreezeAsksForTheReasonTheOrgRequires() throws Exception {
        // Parameter ap_014 set to true for org 1 makes the list ask for a freeze reason.
        HostRunner host = host("\"arap_appparameter\":[{\"id\":1,\"appid\":\"ap\",\"org\":1,\"paramkey\":\"ap_014\",\"paramvalue\":true}],");
        host.execute("list ap_payapply");
        host.execute("select 1");
        host.execute("click bar_freeze");
        FormView list = host.getView();
        List<FormShowParameter> shown = list.getShownForms();
        // Nothing is frozen while the reason form is open. Closing it with a reason freezes the
        // header and every row, and logs the reason in ap_freezelog.
        assertEquals("ap_freezereason", shown.get(shown.size() - 1).getFormId());
        assertEquals("unfreeze", stored().getString("freezestate"));
        host.execute("shown");
        host.execute("close supplier dispute");
        assertEquals("allfreeze", stored().getString("freezestate"));
        for (DynamicObject row : stored().getDynamicObjectCollection("entry")) {
            assertEquals("allfreeze", row.getString("e_freezestate"));
        }
        assertEquals("supplier dispute", MemoryStore.all("ap_freezelog").get(0).getString("reason"));

        // Unfreezing from the list asks for no reason.
        list.click("bar_unfreeze");
        assertEquals("unfreeze", stored().getString("freezestate"));
    }
}
