// Stand-in for the shared AR/AP library (kd.fi.arapcommon): what one freeze or unfreeze works on: the entity,
// the operation key (freeze, unfreeze, m_freeze, m_unfreeze), the bills, the entry rows and the reason.
package kd.fi.arapcommon.service.freeze.vo;

import java.util.ArrayList;
import java.util.List;

public class FreezeVO {

    private String entity;
    private String key;
    private List<Long> billIds = new ArrayList<>();
    private List<Long> entryIds = new ArrayList<>();
    private String reason;

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public List<Long> getBillIds() {
        return billIds;
    }

    public void setBillIds(List<Long> billIds) {
        this.billIds = billIds;
    }

    public List<Long> getEntryIds() {
        return entryIds;
    }

    public void setEntryIds(List<Long> entryIds) {
        this.entryIds = entryIds;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }
}
