/*
 * Opens RPA settle scheme 5 after loading parameter ap_003 as 1 for org 1 and 2 for org 2. It
 * checks that each organization row's settlemodel follows its organization's parameter: when a row
 * is loaded, when an organization is set on a new row, and when that organization is cleared.
 */
package kd.fi.ap.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.HostRunner;
import kd.bos.orm.MemoryStore;

/** The organizations of an RPA settle scheme take their settlement model from the payables parameter ap_003. */
class RPASettleSchemeEditTest {

    @Test
    void orgRowsTakeTheSettlementModelOfTheirOrganization() throws Exception {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        host.loadData("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"},{\"id\":2,\"number\":\"O2\",\"name\":\"Org 2\"}],"
                + "\"arap_appparameter\":[{\"appid\":\"ap\",\"org\":1,\"paramkey\":\"ap_003\",\"paramvalue\":1},"
                + "{\"appid\":\"ap\",\"org\":2,\"paramkey\":\"ap_003\",\"paramvalue\":2}],"
                + "\"ap_rpa_settlescheme\":[{\"id\":5,\"number\":\"R1\",\"orgentry\":[{\"org\":1,\"settlemodel\":0}]}]}");
        host.execute("open ap_rpa_settlescheme 5");
        // Row 0 was stored with settlemodel 0 but shows 1 from org 1's parameter. The form still
        // reports no data change, so this fill on load does not count as a user edit.
        IDataModel model = host.getView().getModel();
        // a loaded row is given its organization's model, and the form stays unchanged
        assertEquals(1, model.getValue("settlemodel", 0));
        assertFalse(model.getDataChanged());

        // The new row has index 1. The command "set org 2 1" sets org id 2 on that row, which
        // fills the value 2 from org 2's parameter.
        model.createNewEntryRow("orgentry");
        host.execute("set org 2 1");
        assertEquals(2, model.getValue("settlemodel", 1));
        // Clearing the organization clears the model to null rather than leaving the old 2 or
        // setting 0.
        host.execute("set org null 1");
        assertNull(model.getValue("settlemodel", 1));
    }
}
