/*
 * Checks the adjustment push service in two ways. First, its refusal of adjust totals whose signs
 * do not fit the adjust type. Second, the adjust bill it builds from an audited payable when the
 * totals fit. refusal calls assignBillPush on a cleared store with no host boot, so every call
 * there ends in a KDBizException. The message tells which check stopped the call. The second test
 * boots a host, loads a two-row source bill and reads back the totals on the saved adjust bill.
 */
package kd.fi.ap.mservice.api.push;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.host.HostRunner;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.api.param.AssignBillPushParam;

/** The adjustment push of other apps: refuses totals that do not fit their type; else an adjust bill of the given totals. */
class FinApAdjustServiceImplTest {

    /**
     * Builds a push parameter for source bill 5. When withArgs is set, it also adds the adjust
     * type, the total amount and the total tax as strings. The helper asserts that the push throws
     * and returns the exception message.
     */
    private static String refusal(String type, String amount, String tax, boolean withArgs) {
        MemoryStore.clear();
        AssignBillPushParam param = new AssignBillPushParam(5L);
        if (withArgs) {
            Map<String, String> args = new HashMap<String, String>();
            args.put("adjusttype", type);
            args.put("adjusttotalamt", amount);
            args.put("adjusttotaltaxamt", tax);
            param.setAdjustPushArgsMap(args);
        }
        KDBizException e = assertThrows(KDBizException.class,
                () -> new FinApAdjustServiceImpl().assignBillPush("ap_finapbill", Collections.singletonList(param), "any"));
        return e.getMessage();
    }

    @Test
    void adjustmentsWhoseTotalsDoNotFitTheirTypeAreRefused() {
        // With no adjust arguments at all, the refusal message names source bill 5.
        assertTrue(refusal(null, null, null, false).contains("5"));
        // A buckle adjustment with both totals at zero is refused.
        assertTrue(refusal("buckle", "0", "0", true).contains("不可都为空"));
        // A rebate with a positive total amount of 10 is refused, even though its tax of -1 is
        // negative.
        assertTrue(refusal("rebate", "10", "-1", true).contains("总金额必须为负数"));
        // A buckle with a negative amount of -10 but a positive tax of 1 is refused on the tax.
        assertTrue(refusal("buckle", "-10", "1", true).contains("总税额必须为负数"));
        // An overdue adjustment with a negative amount of -10 is refused.
        assertTrue(refusal("overdue", "-10", "0", true).contains("总金额必须为正数"));
        // a type that passes the rules goes on to the push, which needs the source bill
        assertTrue(refusal("overdue", "10", "1", true).contains("5"));
    }

    @Test
    void theAdjustBillCarriesTheGivenTotalsSplitOverTheRows() {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        // The source has amount 300, tax 39 and total 339, spread over two rows: 100 + 13 = 113
        // and 200 + 26 = 226.
        host.loadData("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"}],"
                + "\"bd_currency\":[{\"id\":1,\"number\":\"CNY\",\"name\":\"CNY\",\"amtprecision\":2}],"
                + "\"ap_finapbill\":[{\"id\":1,\"billno\":\"AP1\",\"org\":1,\"currency\":1,\"billstatus\":\"C\",\"exchangerate\":1,"
                + "\"amount\":300,\"tax\":39,\"pricetaxtotal\":339,\"detailentry\":["
                + "{\"id\":11,\"quantity\":1,\"e_amount\":100,\"e_tax\":13,\"e_pricetaxtotal\":113},"
                + "{\"id\":12,\"quantity\":2,\"e_amount\":200,\"e_tax\":26,\"e_pricetaxtotal\":226}]}]}");
        AssignBillPushParam param = new AssignBillPushParam(1L);
        Map<String, String> args = new HashMap<String, String>();
        args.put("adjusttype", "buckle");
        args.put("adjusttotalamt", "-10");
        args.put("adjusttotaltaxamt", "-1.3");
        param.setAdjustPushArgsMap(args);

        // The bill id is the first element of the returned list.
        List<Object> ids = new FinApAdjustServiceImpl().assignBillPush("ap_finapbill", Collections.singletonList(param), "any");

        DynamicObject adjust = BusinessDataServiceHelper.loadSingle(ids.get(0), "ap_finapbill");
        assertTrue(adjust.getBoolean("isadjust"));
        // The header amount is exactly the adjusttotalamt that was passed in, -10.
        assertEquals(0, new BigDecimal("-10").compareTo(adjust.getBigDecimal("amount")));
        // The header total is the amount plus the tax: -10 + -1.3 = -11.3.
        assertEquals(0, new BigDecimal("-11.3").compareTo(adjust.getBigDecimal("pricetaxtotal")));
        DynamicObject row = adjust.getDynamicObjectCollection("detailentry").get(1);
        // The second row holds 200 of the 300 source amount, so it gets -10 × 2/3 = -6.666…, which
        // is -6.67 at the currency's two decimals. Its expected total of -7.54 is -6.67 plus its
        // two-thirds share of the -1.3 tax, which is -0.87.
        assertEquals(0, new BigDecimal("-6.67").compareTo(row.getBigDecimal("e_amount")));
        assertEquals(0, new BigDecimal("-7.54").compareTo(row.getBigDecimal("e_pricetaxtotal")));
    }
}
