/*
 * Acquires and releases platform data mutexes for a set of bill ids that share one entity and one
 * operation. Both methods build one parameter map per id with the same keys, grouped under a
 * net-control group id made from the entity key. Each sends its maps in one batch through a
 * DataMutex that try-with-resources closes. requireMutex throws a KDBizException describing the
 * lock holder at the first failed acquisition, while batchRelease only logs failed releases.
 */
package kd.fi.ap.business.invoicematch.helper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.RuntimeMetaType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.ext.fi.util.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.util.DateUtils;

public class MutexLockHelper {
    private static final Log logger = LogFactory.getLog(MutexLockHelper.class);
    // 申请参数parameterMap定义的key

    /** 申请的数据对象标识。 */
    private static final String DATA_OBJ_ID = "dataObjId";
    /** 申请的锁组ID。 */
    private static final String GROUP_ID = "groupId";
    /** 申请的实体标识。 */
    private static final String ENTITY_KEY = "entityKey";
    /** 申请操作标识。 */
    private static final String OPERATION_KEY = "operationKey";
    /** 是否精细锁。 */
    private static final String IS_STRICT = "isStrict";
    /**
     * 以严格模式批量申请互斥锁，申请失败时抛出锁定信息。
     * 
     * @param entityKey 业务对象标识
     * @param billIds 数据id集合
     * @param operationKey 操作标识
     */
    public static void requireMutex(final String entityKey, final Set<Long> billIds, String operationKey) {
        // Acquisition always asks for strict locks, and the release maps below carry no strict
        // flag.
        final boolean isStrict = true;
        // The group is the NetCtrlOperate constant, a dot, then the entity key; for the entity key
        // X it reads NetCtrlOperate + ".X".
        final String netGroupId = RuntimeMetaType.NetCtrlOperate + "." + entityKey;
        final List<Map<String, Object>> mutexRequireList = new ArrayList<>(billIds.size());
        // An empty id set still creates a DataMutex and sends an empty batch.
        for (final Long billId : billIds) {
            final Map<String, Object> requireParam = new HashMap<>(8);
            requireParam.put(DATA_OBJ_ID, billId.toString());
            requireParam.put(GROUP_ID, netGroupId);
            requireParam.put(ENTITY_KEY, entityKey);
            requireParam.put(OPERATION_KEY, operationKey);
            requireParam.put(IS_STRICT, isStrict);
            mutexRequireList.add(requireParam);
        }
        // The mutex is closed on every exit, including when the KDBizException below is thrown.
        try (final DataMutex dataMutex = DataMutex.create()) {
            final Map<String, Boolean> mutexResult = dataMutex.batchrequire(mutexRequireList);
            // The first failed entry, in the map's iteration order, ends the method, so the
            // message describes only one locked object.
            for (final Map.Entry<String, Boolean> mutexItem : mutexResult.entrySet()) {
                final String objId = mutexItem.getKey();
                final Boolean required = mutexItem.getValue();
                // 申请失败
                if (!required) {
                    // The result key is passed back as the object id to look up who holds that
                    // lock.
                    final Map<String, String> lockInfo = dataMutex.getLockInfo(objId, netGroupId, entityKey);
                    final StringBuilder sb = new StringBuilder();
                    if (lockInfo != null) {
                        sb.append(ResManager.loadKDString("\u8be5\u5bf9\u8c61\u88ab\u7528\u6237", "MutexLockHelper_0", "fi-ap-business", new Object[0]));
                        // If the holder info has no userid entry, Long.valueOf throws
                        // NumberFormatException.
                        Long userid = Long.valueOf(lockInfo.get("userid"));
                        // The user's name is appended only when the user is found in the cache, so
                        // the message can omit the name.
                        DynamicObject userObj = BusinessDataServiceHelper.loadSingleFromCache(userid, "bos_user");
                        if (userObj != null) {
                            sb.append(userObj.getString("name"));
                        }
                        String timeStr = lockInfo.get("lockedTime");
                        if (timeStr != null) {
                            // lockedTime is read as epoch milliseconds and shown in the yyyy-MM-dd
                            // HH:mm:ss pattern.
                            long timeL = Long.parseLong(timeStr);
                            sb.append(ResManager.loadKDString("\u5728", "MutexLockHelper_1", "fi-ap-business", new Object[0]))
                                    .append(DateUtils.formatString(new Date(timeL), "yyyy-MM-dd HH:mm:ss"));
                        }
                        sb.append(ResManager.loadKDString("\u9501\u5b9a", "MutexLockHelper_2", "fi-ap-business", new Object[0]));
                        // The operation name is looked up from the holder's opkey and appended
                        // only when it is not empty.
                        final String opName = MutexLockInfoCache.getLockOperateName(lockInfo.get("opkey"));
                        if (StringUtils.isNotEmpty(opName)) {
                            sb.append(opName);
                        }
                    } else {
                        // Without holder info, a fixed message under the key MutexLockHelper_3 is
                        // used.
                        sb.append(ResManager.loadKDString("\u8be5\u5bf9\u8c61\u88ab\u7528\u6237\u9501\u5b9a", "MutexLockHelper_3", "fi-ap-business", new Object[0]));
                    }
                    // The fragments are joined with no separators, in the order message, user,
                    // time, lock word, operation.
                    throw new KDBizException(sb.toString());
                }
            }
        } catch (IOException exception) {
            // I/O failures from batchrequire or from closing the mutex are wrapped with
            // MUTEX_REQUIRE_ERROR, and the IOException message fills the %s placeholder.
            ErrorCode ec = new ErrorCode("MUTEX_REQUIRE_ERROR",
                    ResManager.loadKDString("\u7533\u8bf7\u4e92\u65a5\u9501\u51fa\u9519\uff1berr\uff1a%s", "MutexLockHelper_4", "fi-ap-business", new Object[]{exception.getMessage()}));
            throw new KDException(exception, ec, new Object[0]);
        }
    }

    /** 批量释放互斥锁，释放失败的对象只记录日志。 */
    public static void batchRelease(String entityNumber, Set<Long> lockIDs, String operationKey) {
        String netGroupId = RuntimeMetaType.NetCtrlOperate + "." + entityNumber;
        // Unlike requireMutex, an empty set returns at once without creating a DataMutex.
        if (!lockIDs.isEmpty()) {
            List<Map<String, Object>> mutexRequireList = new ArrayList<>(lockIDs.size());
            for (Long lockID : lockIDs) {
                final Map<String, Object> requireParam = new HashMap<>(8);
                // Release maps use the same id, group, entity and operation keys as acquisition.
                requireParam.put(DATA_OBJ_ID, lockID.toString());
                requireParam.put(GROUP_ID, netGroupId);
                requireParam.put(ENTITY_KEY, entityNumber);
                requireParam.put(OPERATION_KEY, operationKey);
                mutexRequireList.add(requireParam);
            }
            try (final DataMutex dataMutex = DataMutex.create()) {
                Map<String, Boolean> releaseResult = dataMutex.batchRelease(mutexRequireList);
                for (Map.Entry<String, Boolean> releaseItem : releaseResult.entrySet()) {
                    // The Boolean is unboxed, so a null value in the result map throws
                    // NullPointerException.
                    boolean releaseRet = releaseItem.getValue();
                    String objId = releaseItem.getKey();
                    if (!releaseRet) {
                        // A failed release is only logged at info level and the remaining results
                        // are still checked.
                        logger.info("\u91ca\u653e\u6570\u636e\u5bf9\u8c61[" + objId + "]\u4e92\u65a5\u9501\u5931\u8d25.");
                    }
                }
            } catch (IOException exception) {
                ErrorCode errorCode = new ErrorCode("MUTEX_RELEASE_ERROR",
                        ResManager.loadKDString("\u91ca\u653e\u6570\u636e\u5bf9\u8c61\u4e92\u65a5\u9501\u51fa\u9519\uff0c\u9519\u8bef\u539f\u56e0\uff1a%s", "MutexLockHelper_5", "fi-ap-business",
                                new Object[] {exception.getMessage()}));
                // Only I/O failures propagate from this method, wrapped with MUTEX_RELEASE_ERROR.
                throw new KDException(exception, errorCode, new Object[0]);
            }
        }
    }
}
