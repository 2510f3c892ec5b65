/*
 * Drives the tolerance scheme list and the assign form it opens. Two schemes are selected in the
 * list, and the assign button shows the assign form with one entry row per scheme. Checking org
 * nodes in the form's tree and clicking assign then writes ap_tolerance_assign records. The other
 * tolerance tests reuse host() and assignments(), and they rely on the data and the key format
 * these set up.
 */
package kd.fi.ap.formplugin.tolerance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.host.HostRunner;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormViews;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.MemoryStore;

/** Schemes chosen in the tolerance scheme list are assigned to the orgs checked in the assign form, once each. */
class ToleranceSchemeAssignEditTest {

    /**
     * Fixed ids of the two schemes that host() loads; the other tests in the package refer to the
     * same ids.
     */
    static final long S1 = 1500000000000000101L;
    static final long S2 = 1500000000000000102L;

    /**
     * Clears the store, boots a host whose output is discarded, and loads two orgs and two
     * schemes. The host is returned so callers can load more data or run commands.
     */
    static HostRunner host() {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        host.loadData("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"},{\"id\":2,\"number\":\"O2\",\"name\":\"Org 2\"}],"
                + "\"ap_tolerance_scheme\":[{\"id\":" + S1 + ",\"number\":\"S1\",\"name\":\"Scheme 1\",\"controlpoint\":\"save\",\"controlmode\":\"1\"},"
                + "{\"id\":" + S2 + ",\"number\":\"S2\",\"name\":\"Scheme 2\",\"controlpoint\":\"audit\",\"controlmode\":\"2\"}]}");
        return host;
    }

    /**
     * Turns each assignment into a key of the form assigntype_typepk_schemepk. For example, org 1
     * with S1 gives "org_1_" followed by S1's id. The keys are sorted so that tests can compare
     * them with a fixed string whatever the store order is.
     */
    static List<String> assignments() {
        List<String> keys = new ArrayList<String>();
        for (DynamicObject a : MemoryStore.all("ap_tolerance_assign")) {
            keys.add(a.getString("assigntype") + "_" + a.getString("typepk") + "_" + a.getString("schemepk"));
        }
        Collections.sort(keys);
        return keys;
    }

    @Test
    void assignsTheListedSchemesToTheCheckedOrgs() {
        host();
        ListShowParameter lp = new ListShowParameter();
        lp.setBillFormId("ap_tolerance_scheme");
        ListView list = FormViews.openList(lp, null);
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(new ListSelectedRow(S1));
        rows.add(new ListSelectedRow(S2));
        list.getBillList().setSelectedRows(rows);
        // The list records the form the button shows; the test opens that form itself below.
        list.fireItemClick("assignschemes", null);

        FormShowParameter shown = list.getShownForms().get(0);
        assertEquals("ap_scheme_assign", shown.getFormId());
        // the host hands the custom parameters over as JSON
        shown.setCustomParams(JSON.parseObject(JSON.toJSONString(shown.getCustomParams())));
        // The form is opened with the list as its parent, and its entry holds the two chosen
        // schemes, with Scheme 2 in row 1.
        FormView assign = FormViews.open(shown, list);
        assertEquals(2, assign.getModel().getEntryRowCount("entryentity"));
        assertEquals("Scheme 2", assign.getModel().getValue("name", 1));

        TreeView tree = assign.getControl("assigntree");
        tree.getTreeState().getCheckedNodeIds().add("org");
        assign.click("assign");
        // only the root checked: nothing to assign
        assertTrue(assignments().isEmpty());
        // Instead of saving, the form reports a message containing the expected phrase; the
        // message list is printed if the check fails.
        assertTrue(assign.getMessages().get(0).contains("组织"), assign.getMessages().toString());

        tree.getTreeState().getCheckedNodeIds().add("1");
        tree.getTreeState().getCheckedNodeIds().add("2");
        // Assign is clicked twice with orgs 1 and 2 checked, to show that repeating it adds no
        // duplicates.
        assign.click("assign");
        assign.click("assign");
        // Two orgs times two schemes gives exactly four keys, each present once.
        assertEquals("[org_1_" + S1 + ", org_1_" + S2 + ", org_2_" + S1 + ", org_2_" + S2 + "]", assignments().toString());
    }
}
