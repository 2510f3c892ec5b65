// Stand-in for the host platform (kd.bos): one push link: the target row and the source row it came from.
package kd.bos.entity.botp.runtime;

public class BFRow {

    private final BFRowId id;
    private final BFRowId sId;

    public BFRow(BFRowId id, BFRowId sId) {
        this.id = id;
        this.sId = sId;
    }

    /** The target row. */
    public BFRowId getId() {
        return id;
    }

    /** The source row. */
    public BFRowId getSId() {
        return sId;
    }
}
