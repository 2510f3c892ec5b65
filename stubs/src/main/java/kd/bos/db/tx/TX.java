// Stand-in for the host platform (kd.bos): begins transaction scopes: required joins the running one,
// requiresNew begins its own. Work registered to follow the running transaction (afterCommit) runs when the
// scope that began it closes without rollback, as the host runs registered eventual-consistency services.
package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.orm.MemoryStore;

public class TX {

    private static final ThreadLocal<Deque<TXHandle>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);

    public static TXHandle required() {
        return required(null);
    }

    public static TXHandle required(String key) {
        Deque<TXHandle> open = OPEN.get();
        TXHandle running = open.peek();
        TXHandle h;
        if (running == null) {
            h = new TXHandle(null, MemoryStore.snapshot());
        } else {
            h = new TXHandle(running.getOwner() == null ? running : running.getOwner(), null);
        }
        open.push(h);
        return h;
    }

    public static TXHandle requiresNew() {
        return requiresNew(null);
    }

    public static TXHandle requiresNew(String key) {
        TXHandle h = new TXHandle(null, MemoryStore.snapshot());
        OPEN.get().push(h);
        return h;
    }

    public static TXHandle notSupported() {
        return requiresNew(null);
    }

    /** Runs the work when the running transaction commits, at once when none runs; a rollback drops it. */
    public static void afterCommit(Runnable work) {
        TXHandle running = OPEN.get().peek();
        if (running == null) {
            work.run();
        } else {
            (running.getOwner() == null ? running : running.getOwner()).addAfterCommit(work);
        }
    }

    public static boolean isInTX() {
        return !OPEN.get().isEmpty();
    }

    static void end(TXHandle h) {
        Deque<TXHandle> open = OPEN.get();
        open.remove(h);
        if (h.getOwner() == null && h.isRollback()) {
            MemoryStore.restore(h.getSnapshot());
        } else if (h.getOwner() == null) {
            for (Runnable work : h.takeAfterCommit()) {
                work.run();
            }
        }
    }
}
