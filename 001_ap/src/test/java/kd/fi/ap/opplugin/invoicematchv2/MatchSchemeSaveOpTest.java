/*
 * Loads one relation, R1, with an invoice row and a payable row, plus a default, enabled scheme,
 * S1, on it. It then saves new schemes built by scheme with different modes, condition fields and
 * formula fields. The builder always makes the new scheme default but disabled, with a single
 * payable match object and a single supplier equality condition. What the tests vary is only the
 * mode, the invoice-side condition field and the list of formula fields. A fitting scheme takes
 * the default over from S1; after refused saves, S1 must still be the default.
 */
package kd.fi.ap.opplugin.invoicematchv2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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

/** A match scheme is saved (enabled, the only default of its relation) only when its conditions and formulas fit its match mode. */
class MatchSchemeSaveOpTest {

    private static void boot() {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        host.loadData("{\"bos_entityobject\":[{\"id\":\"ap_invoice\",\"number\":\"ap_invoice\",\"name\":\"Invoice\"},"
                + "{\"id\":\"ap_finapbill\",\"number\":\"ap_finapbill\",\"name\":\"Payable\"}],"
                + "\"ap_matchrelation\":[{\"id\":1,\"number\":\"R1\",\"enable\":\"1\","
                + "\"entry\":[{\"e_matchobject\":\"ap_invoice\",\"e_biztype\":\"amt\"},{\"e_matchobject\":\"ap_finapbill\",\"e_biztype\":\"amt\"}]}],"
                + "\"ap_matchscheme_v2\":[{\"id\":5,\"number\":\"S1\",\"matchrelation\":1,\"isdefault\":true,\"enable\":\"1\",\"matchmode\":\"total\"}]}");
    }

    /** A scheme of relation 1 with one condition (invoice field) and the given formula invoice fields. */
    private static DynamicObject scheme(String mode, String conditionField, String... algoFields) {
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("ap_matchscheme_v2");
        scheme.set("number", "S2");
        scheme.set("matchrelation", 1L);
        scheme.set("matchmode", mode);
        scheme.set("isdefault", true);
        // The scheme is built disabled, and the first test expects enable to read 1 afterwards, so
        // that value comes from the save.
        scheme.set("enable", "0");
        DynamicObject object = scheme.getDynamicObjectCollection("matchobject_e").addNew();
        object.set("e_matchobject", "ap_finapbill");
        DynamicObject condition = object.getDynamicObjectCollection("matchconditon_s").addNew();
        condition.set("s_invoicekey", conditionField);
        condition.set("s_matchobjectkey", "receivingsupplierid");
        condition.set("s_comparison", "=");
        // Each algo field becomes its own formula row. Passing none leaves the formula entry
        // empty, and passing the same field twice yields duplicate rows.
        for (String algoField : algoFields) {
            DynamicObject algo = scheme.getDynamicObjectCollection("matchobjectalgo_e").addNew();
            algo.set("e_invoicefield", algoField);
            // All formula rows map to the same match-object field, so only the invoice field
            // differs between rows.
            algo.set("e_matchobjectalgo", "curmatchtotalamt_");
        }
        return scheme;
    }

    private static OperationResult save(DynamicObject scheme) {
        return OperationServiceHelper.executeOperate("save", "ap_matchscheme_v2", new DynamicObject[]{scheme}, OperateOption.create());
    }

    @Test
    void aFittingSchemeIsSavedEnabledAndTakesTheDefault() {
        boot();
        OperationResult result = save(scheme("total", "receivablessupp", "total_curmatchtotalamt_i"));
        assertTrue(result.isSuccess(), result.getMessage());
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(result.getSuccessPkIds().get(0), "ap_matchscheme_v2");
        assertEquals("1", saved.getString("enable"));
        assertTrue(saved.getBoolean("isdefault"));
        assertFalse(BusinessDataServiceHelper.loadSingle(5L, "ap_matchscheme_v2").getBoolean("isdefault"));
    }

    @Test
    void conditionsAndFormulasThatDoNotFitTheModeAreRefused() {
        boot();
        // In total mode, a condition on the entry-level field entry.material is refused.
        OperationResult total = save(scheme("total", "entry.material", "total_curmatchtotalamt_i"));
        assertFalse(total.isSuccess());
        assertTrue(total.getMessage().contains("只能选择表头字段"), total.getMessage());

        // In detail mode, a condition only on the header field receivablessupp is refused.
        OperationResult detail = save(scheme("detail", "receivablessupp", "curmatchtotalamt_i"));
        assertFalse(detail.isSuccess());
        assertTrue(detail.getMessage().contains("明细行物料或者费用项目"), detail.getMessage());

        // This case holds two faults at once, the price field price_i and curmatchtotalamt_i given
        // twice, and both messages are expected in the same result.
        OperationResult formulas = save(scheme("detail", "entry.material", "curmatchtotalamt_i", "price_i", "curmatchtotalamt_i"));
        assertFalse(formulas.isSuccess());
        assertTrue(formulas.getMessage().contains("不允许设置基本数量、单价"), formulas.getMessage());
        assertTrue(formulas.getMessage().contains("重复"), formulas.getMessage());

        // With no formula fields the formula entry is empty, which is refused even though the
        // header condition fits total mode.
        OperationResult none = save(scheme("total", "receivablessupp"));
        assertFalse(none.isSuccess());
        assertTrue(none.getMessage().contains("匹配公式设置不能为空"), none.getMessage());
        // After the four refused saves, the loaded S1 is still the default, so none of these
        // refusals cleared the old default.
        assertTrue(BusinessDataServiceHelper.loadSingle(5L, "ap_matchscheme_v2").getBoolean("isdefault"));
    }
}
