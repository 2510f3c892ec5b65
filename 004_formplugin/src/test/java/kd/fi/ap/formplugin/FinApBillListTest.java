package kd.fi.ap.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.host.HostRunner;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormViews;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** J03: the finance payable list; write-off opened under the "dhc" app asks the licence service, which refuses. */
class FinApBillListTest {

    private static ListView clickWriteOff(String appId) {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        RequestContext.get().setCurrUserId(1L);
        MemoryStore.clear();
        host.boot();
        host.loadData("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"}],"
                + "\"perm_userperm\":[{\"holder\":\"1\",\"entitynum\":\"*\",\"permitem\":\"*\"}],"
                + "\"ap_finapbill\":[{\"id\":31,\"billno\":\"AP-1\",\"billstatus\":\"C\",\"org\":1,\"pricetaxtotal\":100}]}");
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("ap_finapbill");
        parameter.setAppId(appId);
        ListView list = FormViews.openList(parameter, null);
        assertNotNull(list);
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(new ListSelectedRow(31L));
        list.getBillList().setSelectedRows(rows);
        list.fireItemClick("tblwriteoff", null);
        return list;
    }

    @Test
    void writeOffUnderDhcIsRefusedByTheLicenceCheck() {
        ListView list = clickWriteOff("dhc");
        assertEquals(1, list.getMessages().size(), String.valueOf(list.getMessages()));
        assertTrue(list.getMessages().get(0).startsWith("error: ") && list.getMessages().get(0).contains("许可"),
                String.valueOf(list.getMessages()));
        assertTrue(list.getShownForms().isEmpty());
        assertEquals(1, MemoryStore.all("ap_finapbill").size());
        assertFalse(BusinessDataServiceHelper.loadSingle(31L, "ap_finapbill").getBoolean("hadwrittenoff"));
    }

    @Test
    void writeOffOutsideDhcSkipsTheLicenceCheckAndRuns() {
        ListView list = clickWriteOff("ap");
        assertTrue(list.getMessages().isEmpty(), String.valueOf(list.getMessages()));
        assertEquals(1, list.getOperationResults().size());
    }
}
