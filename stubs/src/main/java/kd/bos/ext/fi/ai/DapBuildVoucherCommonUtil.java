// Stand-in for the host platform's finance extension (kd.bos.ext.fi): the list of bills whose operation may
// pass without the voucher checks (a "white list"), kept in memory for the run.
package kd.bos.ext.fi.ai;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DapBuildVoucherCommonUtil {

    public enum executeType {
        INSERTWRITE, DELETEWRITE
    }

    private static final Set<String> WHITE_LIST = new HashSet<>();

    /** Adds (INSERTWRITE) or removes (DELETEWRITE) the bills for the operation; true when the list changed. */
    public static synchronized Boolean executeWriteBillDBOperation(String entityNumber, String operateKey,
            List<Long> billIds, executeType type) {
        boolean changed = false;
        for (Long billId : billIds) {
            String key = entityNumber + "|" + operateKey + "|" + billId;
            changed |= type == executeType.INSERTWRITE ? WHITE_LIST.add(key) : WHITE_LIST.remove(key);
        }
        return changed;
    }

    public static synchronized boolean isInWhiteList(String entityNumber, String operateKey, Long billId) {
        return WHITE_LIST.contains(entityNumber + "|" + operateKey + "|" + billId);
    }
}
