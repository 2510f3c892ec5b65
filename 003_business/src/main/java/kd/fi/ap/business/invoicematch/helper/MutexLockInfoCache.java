package kd.fi.ap.business.invoicematch.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * 互斥锁信息缓存: the names of the operations that take the network-control locks, for telling a
 * user which operation holds a bill (MutexLockHelper). An operation key not listed is shown as is.
 */
public class MutexLockInfoCache {

    private static final Map<String, String> OPERATE_NAMES = new HashMap<>(16);

    static {
        OPERATE_NAMES.put("save", ResManager.loadKDString("保存", "MutexLockInfoCache_0", "fi-ap-business", new Object[0]));
        OPERATE_NAMES.put("submit", ResManager.loadKDString("提交", "MutexLockInfoCache_1", "fi-ap-business", new Object[0]));
        OPERATE_NAMES.put("unsubmit", ResManager.loadKDString("撤销提交", "MutexLockInfoCache_2", "fi-ap-business", new Object[0]));
        OPERATE_NAMES.put("audit", ResManager.loadKDString("审核", "MutexLockInfoCache_3", "fi-ap-business", new Object[0]));
        OPERATE_NAMES.put("unaudit", ResManager.loadKDString("反审核", "MutexLockInfoCache_4", "fi-ap-business", new Object[0]));
        OPERATE_NAMES.put("delete", ResManager.loadKDString("删除", "MutexLockInfoCache_5", "fi-ap-business", new Object[0]));
    }

    /**
     * The name of the operation with this key; the key itself when it is not listed, null for none.
     */
    public static String getLockOperateName(String operateKey) {
        if (operateKey == null || operateKey.isEmpty()) {
            return null;
        }
        String name = OPERATE_NAMES.get(operateKey);
        return name == null ? operateKey : name;
    }
}
