/*
 * Checks save validation on the match relation bill and the F7 list for its match object column. A
 * shared helper loads three entity objects, mappings for two of them and one preset relation, then
 * opens a new relation. A second helper sets the number R9 and fills the entry rows with a given
 * list of objects. A refused save is seen as a null OperationResult plus the last message the view
 * recorded.
 */
package kd.fi.ap.formplugin.invoicematchv2.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.HostRunner;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** A match relation is saved only when it holds the invoice and at least one other, distinct match object. */
class MatchRelationEditTest {

    /**
     * The preset relation SYS carries the same ap_invoice row and P filter that the first case
     * later finds on the new relation's first row. Only ap_finapbill and ap_busbill have mappings.
     */
    private static HostRunner host() throws Exception {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        host.loadData("{\"bos_entityobject\":[{\"id\":\"ap_invoice\",\"number\":\"ap_invoice\"},"
                + "{\"id\":\"ap_finapbill\",\"number\":\"ap_finapbill\"},{\"id\":\"ap_busbill\",\"number\":\"ap_busbill\"}],"
                + "\"ap_matchmapping\":[{\"sourcebill\":\"ap_finapbill\"},{\"sourcebill\":\"ap_busbill\"}],"
                + "\"ap_matchrelation\":[{\"id\":500,\"number\":\"SYS\",\"ispreset\":true,\"isdefault\":true,\"enable\":\"1\","
                + "\"entry\":[{\"id\":501,\"e_matchobject\":\"ap_invoice\",\"e_presetfilter\":\"P\"}]}]}");
        // open without an id starts a new relation bill, which then becomes host.getView().
        host.execute("open ap_matchrelation");
        return host;
    }

    /**
     * Each call boots its own host, so a refused save in one call leaves nothing behind for the
     * next. R9 is the number that later queries look up.
     */
    private static FormView open(String... objects) throws Exception {
        FormView view = host().getView();
        IDataModel model = view.getModel();
        model.setValue("number", "R9");
        // a new relation starts with its invoice row (the entry's default row), which the first object replaces
        for (int i = 0; i < objects.length; i++) {
            // For three objects the rows are 0 and then the indexes createNewEntryRow returns, for
            // example 1 and 2 when only the default row exists.
            int row = i == 0 ? 0 : model.createNewEntryRow("entry");
            model.setValue("e_matchobject", objects[i], row);
        }
        return view;
    }

    /**
     * Returns the newest message, or an empty string when none was shown, so that assertion texts
     * never fail on an empty list.
     */
    private static String lastMessage(FormView view) {
        List<String> messages = view.getMessages();
        return messages.isEmpty() ? "" : messages.get(messages.size() - 1);
    }

    @Test
    void aRelationWithTheInvoiceAndAnotherObjectIsSaved() throws Exception {
        IDataModel model = host().getView().getModel();
        // Before any edit the entry holds exactly the one default row.
        assertEquals(1, model.getEntryRowCount("entry"));
        assertEquals("ap_invoice", ((DynamicObject) model.getValue("e_matchobject", 0)).getPkValue());
        assertEquals("P", model.getValue("e_presetfilter", 0));
        FormView view = open("ap_invoice", "ap_finapbill");
        OperationResult result = view.invokeOperation("save");
        // On a null result the last message becomes the failure text.
        assertNotNull(result, lastMessage(view));
        assertTrue(result.isSuccess(), result.getMessage());
        // The save must also reach the store, not only report success.
        assertTrue(QueryServiceHelper.exists("ap_matchrelation", new QFilter[]{new QFilter("number", "=", "R9")}));
    }

    @Test
    void relationsWithoutTheInvoiceOrWithRepeatsAreRefused() throws Exception {
        // Three refusals, one per rule: no ap_invoice row, ap_invoice alone, and ap_finapbill
        // twice. Each expects a null result and its own message.
        FormView view = open("ap_finapbill", "ap_busbill");
        assertNull(view.invokeOperation("save"));
        assertTrue(lastMessage(view).contains("匹配对象需包含收票单"), lastMessage(view));

        view = open("ap_invoice");
        assertNull(view.invokeOperation("save"));
        assertTrue(lastMessage(view).contains("请选择除收票单之外的匹配对象"), lastMessage(view));

        view = open("ap_invoice", "ap_finapbill", "ap_finapbill");
        assertNull(view.invokeOperation("save"));
        assertTrue(lastMessage(view).contains("匹配对象存在重复"), lastMessage(view));
        // None of the refused saves wrote a relation numbered R9.
        assertEquals(0, QueryServiceHelper.query("ap_matchrelation", "id", new QFilter[]{new QFilter("number", "=", "R9")}).size());
    }

    @Test
    void theMatchObjectListOffersMappedObjectsNotInARowAndFillsTheRow() throws Exception {
        HostRunner host = host();
        // newentry adds row 1 and set fills it with ap_finapbill. A second newentry adds row 2,
        // and f7 opens the picker for that row.
        for (String step : new String[]{"do newentry", "set e_matchobject ap_finapbill 1", "do newentry", "f7 e_matchobject 2"}) {
            host.execute(step);
        }
        // ap_invoice sits in row 0 and has no mapping, and ap_finapbill sits in row 1, so
        // ap_busbill is the only id left.
        assertEquals(Collections.singletonList("ap_busbill"), ((ListView) host.getView()).loadRowIds());
        host.execute("select ap_busbill");
        // Closing the picker after a selection writes the pick into row 2 of the relation, which
        // is again the host's current view.
        host.execute("close");
        assertEquals("ap_busbill", ((DynamicObject) host.getView().getModel().getValue("e_matchobject", 2)).getPkValue());
    }
}
