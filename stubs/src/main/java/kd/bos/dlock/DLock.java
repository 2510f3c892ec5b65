// Stand-in for the host platform (kd.bos): a named lock shared by all users (in this process).
package kd.bos.dlock;

import java.util.HashSet;
import java.util.Set;

public class DLock implements AutoCloseable {

    private static final Set<String> HELD = new HashSet<>();

    private final String key;
    private boolean locked;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    public boolean tryLock() {
        synchronized (HELD) {
            if (!locked && HELD.add(key)) {
                locked = true;
            }
            return locked;
        }
    }

    /**
     * waitMillis is ignored: one attempt, no waiting, unlike the host, which waits that long.
     */
    public boolean tryLock(long waitMillis) {
        return tryLock();
    }

    public void unlock() {
        synchronized (HELD) {
            if (locked) {
                HELD.remove(key);
                locked = false;
            }
        }
    }

    @Override
    public void close() {
        unlock();
    }
}
