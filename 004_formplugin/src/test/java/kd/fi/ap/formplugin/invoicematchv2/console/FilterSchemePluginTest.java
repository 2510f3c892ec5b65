/*
 * Checks the filter scheme dialog opened from the match workbench. Each case grants the current
 * user every permission and loads one org with an ap_init record so the workbench can open. It
 * then clicks filterscheme and opens the recorded show parameter as a child of the workbench. One
 * case checks that query closes the dialog and hands the filter back; the other saves a scheme
 * through the savescheme operation.
 */
package kd.fi.ap.formplugin.invoicematchv2.console;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.FilterGrid;
import kd.bos.host.HostRunner;
import kd.bos.mvc.FormViews;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;

/** The workbench's filter scheme dialog opens on the chosen scheme and hands the filter the user set back to the workbench. */
class FilterSchemePluginTest {

    @Test
    void queryHandsTheFilterBackToTheWorkbench() throws Exception {
        long user = RequestContext.get().getCurrUserId();
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        host.loadData("{\"perm_userperm\":[{\"holder\":\"" + user + "\",\"entitynum\":\"*\",\"permitem\":\"*\"}],"
                + "\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"fisbankroll\":true,\"enable\":\"1\"}],"
                + "\"ap_init\":[{\"id\":1,\"org\":1,\"standardcurrency\":1}],"
                + "\"ap_filterscheme\":[{\"id\":5,\"name\":\"Mine\",\"isdefault\":false,\"creator\":" + user + "}]}");
        // open runs through the host, so the workbench becomes host.getView().
        host.execute("open InvoiceMatchWorkBenchPlugin");
        FormView bench = host.getView();
        // The chosen scheme is put in the workbench page cache before the click. The stored scheme
        // 5 has the same name, Mine, that the dialog later shows.
        bench.getPageCache().put("schemeid", "5");
        bench.getPageCache().put("schemename", "Mine");
        // Counting the shown forms first lets the case take exactly the one the click adds.
        int shown = bench.getShownForms().size();
        host.execute("click filterscheme");
        FormShowParameter parameter = bench.getShownForms().get(shown);
        // The click only records a show parameter. FormViews.open builds the dialog with the
        // workbench as its parent, and that is how the query result reaches the workbench.
        FormView dialog = FormViews.open(parameter, bench);
        assertEquals("Mine", dialog.getModel().getValue("schemename"));
        // setdefault is visible for scheme 5, which is not a default and was created by this user.
        assertTrue(dialog.isVisible("setdefault"));

        FilterGrid grid = dialog.getControl("mainfiltergrid");
        assertEquals("ap_invoice", grid.getEntityNumber());
        SimpleFilterRow row = new SimpleFilterRow();
        row.setFieldName("billno");
        row.setCompareType("67");
        // A one-row condition on billno is added straight to the grid state, as if the user had
        // entered it.
        grid.getFilterGridState().getFilterCondition().getFilterRow().add(row);
        dialog.click("btn_query");

        assertTrue(dialog.isClosed());
        // The workbench's filtertext now names the field, and the query leaves the cached scheme
        // id unchanged.
        assertTrue(((String) bench.getModel().getValue("filtertext")).contains("billno"));
        assertEquals("5", bench.getPageCache().get("schemeid"));
    }

    @Test
    void savingASchemeIsAnOperationOfTheDialogThatSucceeds() throws Exception {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        host.loadData("{\"perm_userperm\":[{\"holder\":\"" + RequestContext.get().getCurrUserId() + "\",\"entitynum\":\"*\",\"permitem\":\"*\"}],"
                + "\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"fisbankroll\":true,\"enable\":\"1\"}],"
                + "\"ap_init\":[{\"id\":1,\"org\":1,\"standardcurrency\":1}]}");
        host.execute("open InvoiceMatchWorkBenchPlugin");
        FormView bench = host.getView();
        host.execute("click filterscheme");
        // Takes the last shown form, which is the dialog the click just recorded.
        FormView dialog = FormViews.open(bench.getShownForms().get(bench.getShownForms().size() - 1), bench);
        dialog.getModel().setValue("schemename", "Mine");
        kd.bos.entity.operate.result.OperationResult result = dialog.invokeOperation("savescheme");
        assertTrue(result != null && result.isSuccess(), String.valueOf(dialog.getMessages()));
        // The store started with no schemes, so the first stored one is the scheme just saved.
        assertEquals("Mine", MemoryStore.all("ap_filterscheme").get(0).getString("name"));
    }
}
