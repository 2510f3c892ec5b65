// Stand-in for the shared AR/AP library (kd.fi.arapcommon): one settled pair (main side and assistant side) with the amounts settled.
package kd.fi.arapcommon.vo;

import java.math.BigDecimal;

public class SettleRecordEntryVO {

    private BillSettleVO mainVO;
    private BillSettleVO asstVO;
    private BigDecimal settleAmt;
    private BigDecimal asstSettleAmt;
    private BigDecimal settleLocalAmt;
    private BigDecimal asstSettleLocalAmt;

    public BillSettleVO getMainVO() {
        return mainVO;
    }

    public void setMainVO(BillSettleVO mainVO) {
        this.mainVO = mainVO;
    }

    public BillSettleVO getAsstVO() {
        return asstVO;
    }

    public void setAsstVO(BillSettleVO asstVO) {
        this.asstVO = asstVO;
    }

    public BigDecimal getSettleAmt() {
        return settleAmt;
    }

    public void setSettleAmt(BigDecimal settleAmt) {
        this.settleAmt = settleAmt;
    }

    public BigDecimal getAsstSettleAmt() {
        return asstSettleAmt;
    }

    public void setAsstSettleAmt(BigDecimal asstSettleAmt) {
        this.asstSettleAmt = asstSettleAmt;
    }

    public BigDecimal getSettleLocalAmt() {
        return settleLocalAmt;
    }

    public void setSettleLocalAmt(BigDecimal settleLocalAmt) {
        this.settleLocalAmt = settleLocalAmt;
    }

    public BigDecimal getAsstSettleLocalAmt() {
        return asstSettleLocalAmt;
    }

    public void setAsstSettleLocalAmt(BigDecimal asstSettleLocalAmt) {
        this.asstSettleLocalAmt = asstSettleLocalAmt;
    }
}
