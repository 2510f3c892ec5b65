/*
 * Imports finance payables and checks the saved bills and the errors. load resets the store and
 * loads one org, a currency, a rate table, a supplier, and an init record whose init is finished.
 * HEAD holds the header fields every bill shares. The import prices each bill from its entry rows
 * by the tax-included and price-total flags. It refuses bills that are audited or lack the value
 * those flags price by, and saves the others.
 */
package kd.fi.ap.formplugin.impt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.HostRunner;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.ImportServiceHelper;

/** Importing finance payables: a new bill is priced and saved; an audited or submitted one is refused. */
class FinApBillImportTest {

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> rows(String json) {
        // Copies each parsed element into a typed list, so each element must be a JSON object.
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        for (Object row : JSON.parseArray(json)) {
            rows.add((Map<String, Object>) row);
        }
        return rows;
    }

    private static void load() {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        // Org 1's init record is finished and sets the standard currency 7 and rate table 3.
        host.loadData("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"}],"
                + "\"bd_currency\":[{\"id\":7,\"number\":\"CNY\",\"name\":\"CNY\",\"amtprecision\":2}],"
                + "\"bd_exratetable\":[{\"id\":3,\"number\":\"ER\",\"name\":\"ER\"}],"
                + "\"bd_supplier\":[{\"id\":11,\"number\":\"S1\",\"name\":\"Supplier 1\",\"bizfunction\":\"1,2,3,4\"}],"
                + "\"ap_init\":[{\"id\":1,\"org\":1,\"standardcurrency\":7,\"exratetable\":3,\"startdate\":\"2026-01-01\","
                + "\"currentdate\":\"2026-03-01\",\"isfinishinit\":true}]}");
    }

    /**
     * Ends with a comma, so the caller must append further fields after HEAD.
     */
    private static final String HEAD = "\"org\":{\"number\":\"O1\"},\"bizdate\":\"2026-03-10\",\"asstacttype\":\"bd_supplier\","
            + "\"asstact\":{\"number\":\"S1\"},\"currency\":{\"number\":\"CNY\"},";

    @Test
    void newBillIsPricedAndSavedWhileAnAuditedOneIsRefused() {
        load();
        // Tax-included pricing: a quantity of 4 at 113 including 13% tax.
        String head = HEAD + "\"isincludetax\":true,\"detailentry\":[{\"quantity\":4,\"pricetax\":113,\"taxrate\":13}]";

        // F2 is the same bill with status C.
        OperationResult result = ImportServiceHelper.importData("ap_finapbill", null, rows("["
                + "{\"billno\":\"F1\"," + head + "},{\"billno\":\"F2\",\"billstatus\":\"C\"," + head + "}]"));

        List<DynamicObject> bills = MemoryStore.all("ap_finapbill");
        assertEquals(1, bills.size());
        DynamicObject bill = bills.get(0);
        assertEquals("F1", bill.getString("billno"));
        // 4 x 113 = 452 with tax, and 452 / 1.13 = 400 without.
        assertEquals(0, new BigDecimal("452").compareTo(bill.getBigDecimal("pricetaxtotal")));
        assertEquals(0, new BigDecimal("400").compareTo(bill.getBigDecimal("amount")));
        // The whole 452 is unsettled on a new bill.
        assertEquals(0, new BigDecimal("452").compareTo(bill.getBigDecimal("unsettleamount")));
        assertEquals("1", bill.getString("billsrctype"));

        assertFalse(result.isSuccess());
        List<IOperateInfo> errors = result.getAllErrorOrValidateInfo();
        // Exactly one error, for F2, while F1 is still saved.
        assertEquals(1, errors.size());
        assertTrue(errors.get(0).getMessage().contains("已审核"), errors.get(0).getMessage());
    }

    @Test
    void theRowMustHoldTheValueItsTaxAndTotalModesPriceBy() {
        load();

        // F1 is tax-included but gives the tax-excluded price. F2 prices by total, with 226 for a
        // quantity of 2.
        OperationResult result = ImportServiceHelper.importData("ap_finapbill", null, rows("["
                + "{\"billno\":\"F1\"," + HEAD + "\"isincludetax\":true,\"detailentry\":[{\"quantity\":2,\"price\":100,\"taxrate\":13}]},"
                + "{\"billno\":\"F2\"," + HEAD + "\"isincludetax\":true,\"ispricetotal\":true,"
                + "\"detailentry\":[{\"quantity\":2,\"e_pricetaxtotal\":226,\"taxrate\":13}]}]"));

        List<IOperateInfo> errors = result.getAllErrorOrValidateInfo();
        assertEquals(1, errors.size());
        // The error names the price field that F1 left out.
        assertTrue(errors.get(0).getMessage().contains("含税单价"), errors.get(0).getMessage());
        List<DynamicObject> bills = MemoryStore.all("ap_finapbill");
        assertEquals(1, bills.size());
        assertEquals("F2", bills.get(0).getString("billno"));
        // 226 / 1.13 = 200 without tax, and the total keeps the given 226.
        assertEquals(0, new BigDecimal("200").compareTo(bills.get(0).getBigDecimal("amount")));
        assertEquals(0, new BigDecimal("226").compareTo(bills.get(0).getBigDecimal("pricetaxtotal")));
    }
}
