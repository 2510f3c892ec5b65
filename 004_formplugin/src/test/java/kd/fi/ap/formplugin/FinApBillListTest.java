package kd.fi.ap.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.host.HostRunner;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** J03: the finance payable list; write-off opened under the "dhc" app asks the licence service, which refuses. */
class FinApBillListTest {

    private static ListView clickWriteOff(String appId) throws Exception {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        host.loadData("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"}],"
                + "\"perm_userperm\":[{\"holder\":\"1\",\"entitynum\":\"*\",\"permitem\":\"*\"}],"
                + "\"ap_finapbill\":[{\"id\":31,\"billno\":\"AP-1\",\"billstatus\":\"C\",\"org\":1,\"pricetaxtotal\":100}]}");
        host.execute("list ap_finapbill@" + appId);
        host.execute("select 31");
        host.execute("click tblwriteoff");
        return (ListView) host.getView();
    }

    @Test
    void writeOffUnderDhcIsRefusedByTheLicenceCheck() throws Exception {
        ListView list = clickWriteOff("dhc");
        assertEquals(1, list.getMessages().size(), String.valueOf(list.getMessages()));
        assertTrue(list.getMessages().get(0).startsWith("error: ") && list.getMessages().get(0).contains("许可"),
                String.valueOf(list.getMessages()));
        assertTrue(list.getShownForms().isEmpty());
        assertEquals(1, MemoryStore.all("ap_finapbill").size());
        assertFalse(BusinessDataServiceHelper.loadSingle(31L, "ap_finapbill").getBoolean("hadwrittenoff"));
    }

    @Test
    void aNewBillOfThePeriodListIsAPeriodBillWhileAStoredBillKeepsItsOwnFlag() throws Exception {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        host.loadData("{\"ap_finapbill\":[{\"id\":31,\"billno\":\"AP-1\",\"billstatus\":\"A\",\"isperiod\":false}]}");
        host.execute("list ap_finapbill {\"isPeriod\":\"true\"}");
        host.execute("do new");
        host.execute("select 31");
        host.execute("do modify");
        List<FormShowParameter> shown = host.getView().getShownForms();
        assertEquals(Boolean.TRUE, shown.get(0).getCustomParam("isPeriod"));
        assertEquals("期初财务应付单", shown.get(0).getCaption());
        assertEquals(Boolean.FALSE, shown.get(1).getCustomParam("isPeriod"));
    }

    @Test
    void writeOffOutsideDhcSkipsTheLicenceCheckAndRuns() throws Exception {
        ListView list = clickWriteOff("ap");
        assertTrue(list.getMessages().isEmpty(), String.valueOf(list.getMessages()));
        assertEquals(1, list.getOperationResults().size());
    }
}
