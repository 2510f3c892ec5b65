// Stand-in for the shared AR/AP library (kd.fi.arapcommon): a core bill (e.g. purchase order) row and the amounts and quantities already drawn against it.
package kd.fi.arapcommon.vo;

import java.math.BigDecimal;

public class CoreBillInfo {

    private Long coreBillId;
    private Long coreBillEntryId;
    private String coreBillType;
    private Long currencyId;
    private Long materialId;
    private Long orgId;
    private Long supplierId;
    private int amtPrecision;
    private int qtyPrecision;
    private BigDecimal coreBillAmt;
    private BigDecimal coreBaseQtyUp;
    private BigDecimal sumAmt = BigDecimal.ZERO;
    private BigDecimal sumBaseQty = BigDecimal.ZERO;
    private boolean allowOverPay;

    public Long getCoreBillId() {
        return coreBillId;
    }

    public void setCoreBillId(Long coreBillId) {
        this.coreBillId = coreBillId;
    }

    public Long getCoreBillEntryId() {
        return coreBillEntryId;
    }

    public void setCoreBillEntryId(Long coreBillEntryId) {
        this.coreBillEntryId = coreBillEntryId;
    }

    public String getCoreBillType() {
        return coreBillType;
    }

    public void setCoreBillType(String coreBillType) {
        this.coreBillType = coreBillType;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public Long getMaterialId() {
        return materialId;
    }

    public void setMaterialId(Long materialId) {
        this.materialId = materialId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getSupplierId() {
        return supplierId;
    }

    public void setSupplierId(Long supplierId) {
        this.supplierId = supplierId;
    }

    public int getAmtPrecision() {
        return amtPrecision;
    }

    public void setAmtPrecision(int amtPrecision) {
        this.amtPrecision = amtPrecision;
    }

    public int getQtyPrecision() {
        return qtyPrecision;
    }

    public void setQtyPrecision(int qtyPrecision) {
        this.qtyPrecision = qtyPrecision;
    }

    public BigDecimal getCoreBillAmt() {
        return coreBillAmt;
    }

    public void setCoreBillAmt(BigDecimal coreBillAmt) {
        this.coreBillAmt = coreBillAmt;
    }

    public BigDecimal getCoreBaseQtyUp() {
        return coreBaseQtyUp;
    }

    public void setCoreBaseQtyUp(BigDecimal coreBaseQtyUp) {
        this.coreBaseQtyUp = coreBaseQtyUp;
    }

    public BigDecimal getSumAmt() {
        return sumAmt;
    }

    public void setSumAmt(BigDecimal sumAmt) {
        this.sumAmt = sumAmt;
    }

    public BigDecimal getSumBaseQty() {
        return sumBaseQty;
    }

    public void setSumBaseQty(BigDecimal sumBaseQty) {
        this.sumBaseQty = sumBaseQty;
    }

    public boolean isAllowOverPay() {
        return allowOverPay;
    }

    public void setAllowOverPay(boolean allowOverPay) {
        this.allowOverPay = allowOverPay;
    }
}
