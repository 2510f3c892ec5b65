// Stand-in for the host platform (kd.bos): a transaction scope over the in-memory store; when a scope
// that began a transaction closes after markRollback, the store goes back to where the scope began.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    private final TXHandle owner;
    private final Object snapshot;
    private boolean rollback;

    TXHandle(TXHandle owner, Object snapshot) {
        this.owner = owner;
        this.snapshot = snapshot;
    }

    public void markRollback() {
        if (owner != null) {
            owner.markRollback();
        } else {
            rollback = true;
        }
    }

    public boolean isRollback() {
        return owner != null ? owner.isRollback() : rollback;
    }

    TXHandle getOwner() {
        return owner;
    }

    Object getSnapshot() {
        return snapshot;
    }

    @Override
    public void close() {
        TX.end(this);
    }
}
