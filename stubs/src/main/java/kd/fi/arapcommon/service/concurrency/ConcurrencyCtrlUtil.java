// Stand-in for the shared AR/AP library (kd.fi.arapcommon): locks bills of an entity for a business for the rest
// of the running work, so that two works on the same bills refuse each other. A lock taken by another thread
// makes the caller fail; the locks of a thread are freed by release (or when the thread takes them again).
package kd.fi.arapcommon.service.concurrency;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDBizException;

public final class ConcurrencyCtrlUtil {

    private static final Map<String, Long> LOCKS = new ConcurrentHashMap<>();

    private ConcurrencyCtrlUtil() {
    }

    public static void addCtrlInTX(String entity, String biz, Collection<?> ids) {
        addCtrlInTX(entity, biz, ids, true);
    }

    /**
     * @param isThrow when false a bill locked by other work is still refused, but with one message for all of them
     */
    public static void addCtrlInTX(String entity, String biz, Collection<?> ids, boolean isThrow) {
        if (ids == null || ids.isEmpty()) {
            return;
        }
        long me = Thread.currentThread().getId();
        List<Object> busy = new ArrayList<>();
        for (Object id : ids) {
            Long owner = LOCKS.putIfAbsent(key(entity, biz, id), me);
            if (owner != null && owner.longValue() != me) {
                if (isThrow) {
                    throw new KDBizException(String.format("The bill %s of %s is being processed (%s), try again later.", id, entity, biz));
                }
                busy.add(id);
            }
        }
        if (!busy.isEmpty()) {
            throw new KDBizException(String.format("The bills %s of %s are being processed (%s), try again later.", busy, entity, biz));
        }
    }

    /** Frees the locks of the bills taken by this thread. */
    public static void release(String entity, String biz, Collection<?> ids) {
        long me = Thread.currentThread().getId();
        for (Object id : ids) {
            LOCKS.remove(key(entity, biz, id), me);
        }
    }

    private static String key(String entity, String biz, Object id) {
        return entity + "|" + biz + "|" + id;
    }
}
