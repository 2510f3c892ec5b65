// Stand-in for the shared AR/AP library (kd.fi.arapcommon): one payment plan row (due date, pay rate in percent
// and amount) computed from a bill's payment condition.
package kd.fi.arapcommon.service.plan;

import java.math.BigDecimal;
import java.util.Date;

public class PlanRow {

    private Date dueDate;
    private BigDecimal payRate;
    private BigDecimal planAmt;

    public PlanRow() {
    }

    public PlanRow(Date dueDate, BigDecimal payRate, BigDecimal planAmt) {
        this.dueDate = dueDate;
        this.payRate = payRate;
        this.planAmt = planAmt;
    }

    public Date getDueDate() {
        return dueDate;
    }

    public void setDueDate(Date dueDate) {
        this.dueDate = dueDate;
    }

    public BigDecimal getPayRate() {
        return payRate;
    }

    public void setPayRate(BigDecimal payRate) {
        this.payRate = payRate;
    }

    public BigDecimal getPlanAmt() {
        return planAmt;
    }

    public void setPlanAmt(BigDecimal planAmt) {
        this.planAmt = planAmt;
    }
}
