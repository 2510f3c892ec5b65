/*
 * Loads two enabled relations, R1 as the default and R2 not, each with one invoice row, plus
 * scheme S1, which refers to R2. It then runs save and delete on the match relation entity. The
 * save test builds a new default, R3, with two filled rows and one empty row. The delete test asks
 * to delete both stored relations in one call and checks which one survives.
 */
package kd.fi.ap.opplugin.invoicematchv2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.HostRunner;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** Saving a default match relation takes the default from the old one and drops empty rows; a relation a scheme uses is not deleted. */
class MatchRelationSaveOpTest {

    private static void boot() {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        host.loadData("{\"bos_entityobject\":[{\"id\":\"ap_invoice\",\"number\":\"ap_invoice\"},{\"id\":\"ap_busbill\",\"number\":\"ap_busbill\"}],"
                + "\"ap_matchrelation\":[{\"id\":1,\"number\":\"R1\",\"isdefault\":true,\"enable\":\"1\",\"entry\":[{\"e_matchobject\":\"ap_invoice\"}]},"
                + "{\"id\":2,\"number\":\"R2\",\"isdefault\":false,\"enable\":\"1\",\"entry\":[{\"e_matchobject\":\"ap_invoice\"}]}],"
                + "\"ap_matchscheme_v2\":[{\"id\":5,\"number\":\"S1\",\"matchrelation\":2}]}");
    }

    @Test
    void savingANewDefaultRelationClearsTheOldDefault() {
        boot();
        DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("ap_matchrelation");
        relation.set("number", "R3");
        relation.set("isdefault", true);
        relation.getDynamicObjectCollection("entry").addNew().set("e_matchobject", "ap_invoice");
        relation.getDynamicObjectCollection("entry").addNew().set("e_matchobject", "ap_busbill");
        // This third row gets no match object; the later size check of 2 shows that save drops it.
        relation.getDynamicObjectCollection("entry").addNew();
        OperationResult result = OperationServiceHelper.executeOperate("save", "ap_matchrelation",
                new DynamicObject[]{relation}, OperateOption.create());
        assertTrue(result.isSuccess(), result.getMessage());

        // Relation 1 was the default before this save and is no longer afterwards, so one default
        // is expected among the stored relations.
        assertFalse(BusinessDataServiceHelper.loadSingle(1L, "ap_matchrelation").getBoolean("isdefault"));
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(result.getSuccessPkIds().get(0), "ap_matchrelation");
        assertNotNull(saved);
        assertTrue(saved.getBoolean("isdefault"));
        // enable is never set on the new relation, so its true value comes from the save operation
        // itself.
        assertTrue(saved.getBoolean("enable"));
        assertEquals(2, saved.getDynamicObjectCollection("entry").size());
    }

    @Test
    void aRelationUsedByASchemeIsNotDeleted() {
        boot();
        OperationResult result = OperationServiceHelper.executeOperate("delete", "ap_matchrelation",
                new Object[]{1L, 2L}, OperateOption.create());
        // Deleting ids 1 and 2 together reports failure overall, yet id 1 is still deleted. The
        // call is therefore not all-or-nothing: only relation 2, which scheme S1 points at, is
        // kept.
        assertFalse(result.isSuccess());
        assertTrue(result.getMessage().contains("匹配方案"), result.getMessage());
        assertNotNull(BusinessDataServiceHelper.loadSingle(2L, "ap_matchrelation"));
        assertEquals(null, BusinessDataServiceHelper.loadSingle(1L, "ap_matchrelation"));
    }
}
