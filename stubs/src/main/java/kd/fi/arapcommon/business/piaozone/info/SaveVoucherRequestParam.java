// Stand-in for the shared AR/AP library (kd.fi.arapcommon): request that tells the invoice cloud which vouchers were made for an expense (bill).
package kd.fi.arapcommon.business.piaozone.info;

import java.util.Date;
import java.util.List;

public class SaveVoucherRequestParam {

    private String expenseId;
    private List<VoucherInfo> vouchArray;

    public String getExpenseId() {
        return expenseId;
    }

    public void setExpenseId(String expenseId) {
        this.expenseId = expenseId;
    }

    public List<VoucherInfo> getVouchArray() {
        return vouchArray;
    }

    public void setVouchArray(List<VoucherInfo> vouchArray) {
        this.vouchArray = vouchArray;
    }

    public static class VoucherInfo {

        private String vouchId;
        private String vouchNo;
        private Date accountTime;
        private Date accountDate;

        public String getVouchId() {
            return vouchId;
        }

        public void setVouchId(String vouchId) {
            this.vouchId = vouchId;
        }

        public String getVouchNo() {
            return vouchNo;
        }

        public void setVouchNo(String vouchNo) {
            this.vouchNo = vouchNo;
        }

        public Date getAccountTime() {
            return accountTime;
        }

        public void setAccountTime(Date accountTime) {
            this.accountTime = accountTime;
        }

        public Date getAccountDate() {
            return accountDate;
        }

        public void setAccountDate(Date accountDate) {
            this.accountDate = accountDate;
        }
    }

}
