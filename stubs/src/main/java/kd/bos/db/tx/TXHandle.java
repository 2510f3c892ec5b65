// Stand-in for the host platform (kd.bos): a transaction scope over the in-memory store; when a scope
// that began a transaction closes after markRollback, the store goes back to where the scope began.
package kd.bos.db.tx;

import java.util.ArrayList;
import java.util.List;

public class TXHandle implements AutoCloseable {

    private final TXHandle owner;
    private final Object snapshot;
    private boolean rollback;
    private final List<Runnable> afterCommit = new ArrayList<>();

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

    void addAfterCommit(Runnable work) {
        afterCommit.add(work);
    }

    List<Runnable> takeAfterCommit() {
        List<Runnable> works = new ArrayList<>(afterCommit);
        afterCommit.clear();
        return works;
    }

    Object getSnapshot() {
        return snapshot;
    }

    @Override
    public void close() {
        TX.end(this);
    }
}
