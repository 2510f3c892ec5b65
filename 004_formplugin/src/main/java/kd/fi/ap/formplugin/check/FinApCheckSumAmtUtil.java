package kd.fi.ap.formplugin.check;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Sums one amount or quantity column over query rows for the data checks.
 */
public class FinApCheckSumAmtUtil {

    public static BigDecimal sumAmt(List<DynamicObject> rows, String field) {
        BigDecimal sum = BigDecimal.ZERO;
        for (DynamicObject row : rows) {
            sum = sum.add(row.getBigDecimal(field));
        }
        return sum;
    }
}
