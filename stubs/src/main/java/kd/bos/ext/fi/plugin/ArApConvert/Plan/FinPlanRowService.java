// Stand-in for the host platform's finance extension (kd.bos.ext.fi): a bill's payment plan by its payment
// condition; computed by the shared AR/AP library's stand-in (kd.fi.arapcommon.service.plan.FinPlanRowService).
package kd.bos.ext.fi.plugin.ArApConvert.Plan;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class FinPlanRowService {

    private final kd.fi.arapcommon.service.plan.FinPlanRowService service = new kd.fi.arapcommon.service.plan.FinPlanRowService();

    public Date getTermsDate(DynamicObject bill) {
        return service.getTermsDate(bill);
    }

    public List<PlanRow> calculatePlanRows(DynamicObject bill, Date termsDate) {
        return calculatePlanRows(bill, bill.getBigDecimal("pricetaxtotal"), termsDate);
    }

    /** The plan rows of the given amount under the bill's payment condition. */
    public List<PlanRow> calculatePlanRows(DynamicObject bill, BigDecimal amount, Date termsDate) {
        List<PlanRow> rows = new ArrayList<>();
        for (kd.fi.arapcommon.service.plan.PlanRow row : service.calculatePlanRows(bill, termsDate, amount)) {
            rows.add(new PlanRow(row.getDueDate(), row.getPlanAmt()));
        }
        return rows;
    }
}
