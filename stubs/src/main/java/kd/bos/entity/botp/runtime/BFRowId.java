// Stand-in for the host platform (kd.bos): a bill row in the push links: entity, bill id and entry row id
// (0 for a header-level link).
package kd.bos.entity.botp.runtime;

public class BFRowId {

    private final String entityNumber;
    private final Long billId;
    private final Long entryId;

    public BFRowId(String entityNumber, Long billId, Long entryId) {
        this.entityNumber = entityNumber;
        this.billId = billId;
        this.entryId = entryId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public Long getBillId() {
        return billId;
    }

    public Long getEntryId() {
        return entryId;
    }

    @Override
    public String toString() {
        return entityNumber + ":" + billId + "/" + entryId;
    }
}
