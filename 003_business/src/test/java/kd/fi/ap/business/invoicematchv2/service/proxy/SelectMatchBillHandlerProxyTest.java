package kd.fi.ap.business.invoicematchv2.service.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.host.HostRunner;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.business.invoicematchv2.service.handler.SelectMatchBillContext;

/** J53: the select handlers turn the chosen bill rows into match rows with the mapped fields, keeping only rows of the asked sign. */
class SelectMatchBillHandlerProxyTest {

    @Test
    void rowsGetTheMappedFieldsAndOnlyPositiveRemaindersAreKept() {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        host.loadData("{\"bos_entityobject\":[{\"id\":\"ap_finapbill\",\"number\":\"ap_finapbill\"},{\"id\":\"ap_invoicematch\",\"number\":\"ap_invoicematch\"}],"
                + "\"ap_matchmapping\":[{\"id\":10,\"sourcebill\":\"ap_finapbill\",\"targetobj\":\"ap_invoicematch\",\"isenable\":true,\"colsmap\":["
                + "{\"selectvalue\":\"0\",\"targetobjcol\":\"matchobjectentry_a.billno_a\",\"sourcebillcol\":\"billno\"},"
                + "{\"selectvalue\":\"0\",\"targetobjcol\":\"matchobjectentry_a.unmatchtotalamt_a\",\"sourcebillcol\":\"detailentry.e_uninvoicedamt\"}]}],"
                + "\"ap_finapbill\":[{\"id\":21,\"billno\":\"AP1\",\"detailentry\":[{\"id\":211,\"e_uninvoicedamt\":100},{\"id\":212,\"e_uninvoicedamt\":-30}]},"
                + "{\"id\":22,\"billno\":\"AP2\",\"detailentry\":[{\"id\":221,\"e_uninvoicedamt\":40}]},"
                + "{\"id\":23,\"billno\":\"AP3\",\"detailentry\":[{\"id\":231,\"e_uninvoicedamt\":70}]}]}");
        DataSet chosen = QueryServiceHelper.queryDataSet("chosen", "ap_finapbill", "id,detailentry.id",
                new QFilter[]{new QFilter("id", "in", new Long[]{21L, 23L})}, "id");
        SelectMatchBillContext context = new SelectMatchBillContext();
        context.setEntityName("ap_finapbill");
        context.setMatchBillEntryName("detailentry");
        context.setMatchEntryKey("matchobjectentry_a");
        context.setAmtSign(1);
        context.setOrderByBizDate(true);

        List<String> rows = new ArrayList<>();
        for (Row row : SelectMatchBillHandlerProxy.fireFieldHandle(context, chosen)) {
            rows.add(row.getLong("billid") + "/" + row.getLong("billentryid") + "/" + row.getString("billno") + "/"
                    + row.getBigDecimal("unmatchtotalamt").setScale(0, BigDecimal.ROUND_HALF_UP));
        }
        assertEquals(2, rows.size(), rows.toString());
        assertEquals("21/211/AP1/100", rows.get(0));
        assertEquals("23/231/AP3/70", rows.get(1));
    }
}
