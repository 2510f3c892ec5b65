package kd.fi.ap.mservice.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 核销服务工具
 */
public class VerifyServiceHelper {

    /**
     * Bill types of finance payable bills that take no part in verification with purchase bills:
     * expense bills (purchase expense, sales expense, other expense) and adjustment (borrowed) bills.
     */
    private static final Set<String> EXCLUDE_BILL_TYPES = Collections.unmodifiableSet(new HashSet<>(
            Arrays.asList("ApFin_fee_BT_S", "ApFin_purfee_BT_S", "ApFin_salefee_BT_S", "ApFin_borr_BT_S")));

    public static Set<String> getExcludeBillTypeNum() {
        return EXCLUDE_BILL_TYPES;
    }

    /**
     * Groups verify records by their verify relation (verifyrelation), keeping the records' order.
     */
    public static Map<String, List<DynamicObject>> classfyByRelation(DynamicObject[] verifyRecords) {
        Map<String, List<DynamicObject>> result = new LinkedHashMap<>(4);
        if (verifyRecords == null) {
            return result;
        }
        for (DynamicObject record : verifyRecords) {
            result.computeIfAbsent(record.getString("verifyrelation"), k -> new ArrayList<>(8)).add(record);
        }
        return result;
    }
}
