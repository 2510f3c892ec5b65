/*
 * Opens the tolerance service register list on an empty booted host. It checks that the modify
 * button throws a business exception when two rows are selected and does not throw when one row is
 * selected.
 */
package kd.fi.ap.formplugin.tolerance;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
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

/** The tolerance service register list modifies one row at a time. */
class ToleranceServiceRegisterListTest {

    @Test
    void modifyRefusesSeveralRows() {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        // The store is cleared before boot, so no data from other tests is present.
        MemoryStore.clear();
        host.boot();
        ListShowParameter lp = new ListShowParameter();
        lp.setFormId("ToleranceServiceRegisterList");
        ListView list = FormViews.openList(lp, null);
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(new ListSelectedRow(1L));
        rows.add(new ListSelectedRow(2L));
        list.getBillList().setSelectedRows(rows);
        // With two rows selected, the click must throw KDBizException.
        assertThrows(KDBizException.class, () -> list.fireItemClick("modify", "modify"));
        // Removes the row at index 1 (id 2), leaving one selected row.
        rows.remove(1);
        assertDoesNotThrow(() -> list.fireItemClick("modify", "modify"));
    }
}
