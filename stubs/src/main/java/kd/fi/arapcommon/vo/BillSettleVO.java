// Stand-in for the shared AR/AP library (kd.fi.arapcommon): one bill (or bill row) taking part in a settlement.
package kd.fi.arapcommon.vo;

import java.math.BigDecimal;
import java.util.Date;
import kd.bos.dataentity.entity.DynamicObject;

public class BillSettleVO {

    private String entityKey;
    private long billId;
    private String billNo;
    private long entryId;
    private String entryKey;
    private long currencyId;
    private long asstActId;
    private BigDecimal unSettleAmt;
    private BigDecimal unSettleLocalAmt;
    private BigDecimal exchangeRate;
    private Date bizDate;
    private DynamicObject bill;
    private DynamicObject entry;

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public long getBillId() {
        return billId;
    }

    public void setBillId(long billId) {
        this.billId = billId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public long getEntryId() {
        return entryId;
    }

    public void setEntryId(long entryId) {
        this.entryId = entryId;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(long currencyId) {
        this.currencyId = currencyId;
    }

    public long getAsstActId() {
        return asstActId;
    }

    public void setAsstActId(long asstActId) {
        this.asstActId = asstActId;
    }

    public BigDecimal getUnSettleAmt() {
        return unSettleAmt;
    }

    public void setUnSettleAmt(BigDecimal unSettleAmt) {
        this.unSettleAmt = unSettleAmt;
    }

    public BigDecimal getUnSettleLocalAmt() {
        return unSettleLocalAmt;
    }

    public void setUnSettleLocalAmt(BigDecimal unSettleLocalAmt) {
        this.unSettleLocalAmt = unSettleLocalAmt;
    }

    public BigDecimal getExchangeRate() {
        return exchangeRate;
    }

    public void setExchangeRate(BigDecimal exchangeRate) {
        this.exchangeRate = exchangeRate;
    }

    public Date getBizDate() {
        return bizDate;
    }

    public void setBizDate(Date bizDate) {
        this.bizDate = bizDate;
    }

    public DynamicObject getBill() {
        return bill;
    }

    public void setBill(DynamicObject bill) {
        this.bill = bill;
    }

    public DynamicObject getEntry() {
        return entry;
    }

    public void setEntry(DynamicObject entry) {
        this.entry = entry;
    }
}
