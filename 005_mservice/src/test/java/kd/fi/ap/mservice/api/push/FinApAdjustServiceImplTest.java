package kd.fi.ap.mservice.api.push;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.orm.MemoryStore;
import kd.fi.arapcommon.api.param.AssignBillPushParam;

/** J20: the adjustment push of other apps refuses adjustments whose totals do not fit their type, before any push. */
class FinApAdjustServiceImplTest {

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
        assertTrue(refusal(null, null, null, false).contains("5"));
        assertTrue(refusal("buckle", "0", "0", true).contains("不可都为空"));
        assertTrue(refusal("rebate", "10", "-1", true).contains("总金额必须为负数"));
        assertTrue(refusal("buckle", "-10", "1", true).contains("总税额必须为负数"));
        assertTrue(refusal("overdue", "-10", "0", true).contains("总金额必须为正数"));
        // a type that passes the rules goes on to the push, which needs the source bill
        assertTrue(refusal("overdue", "10", "1", true).contains("5"));
    }
}
