/*
 * Opens the ap_accrualaging list on two disabled groups and runs its enable operation twice. With
 * two rows selected it throws and leaves group 5 disabled; with group 6 alone selected it enables
 * that group.
 */
package kd.fi.ap.formplugin.aginggroup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.host.HostRunner;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormViews;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The aging group list refuses to enable several groups at once; one group is enabled. */
class ApAccrualAgingListTest {

    @Test
    void enableRefusesSeveralRowsButRunsForOne() {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        // Both groups start disabled as "0"; the last assert shows that enabled is "1".
        host.loadData("{\"ap_accrualaging\":[{\"id\":5,\"number\":\"A\",\"enable\":\"0\"},{\"id\":6,\"number\":\"B\",\"enable\":\"0\"}]}");
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("ap_accrualaging");
        ListView list = FormViews.openList(p, null);

        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(new ListSelectedRow(5L));
        rows.add(new ListSelectedRow(6L));
        // The selection is set directly on the bill list rather than through host commands.
        list.getBillList().setSelectedRows(rows);
        assertThrows(KDBizException.class, () -> list.invokeOperation("enable"));
        // The refused call changed nothing.
        assertEquals("0", BusinessDataServiceHelper.loadSingle(5L, "ap_accrualaging").getString("enable"));

        rows = new ListSelectedRowCollection();
        rows.add(new ListSelectedRow(6L));
        list.getBillList().setSelectedRows(rows);
        list.invokeOperation("enable");
        assertEquals("1", BusinessDataServiceHelper.loadSingle(6L, "ap_accrualaging").getString("enable"));
    }
}
