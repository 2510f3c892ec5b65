/*
 * Adds per-item voucher permission items for the payment liquidation entity. It builds one row
 * that pairs the per-item creation item as the old item with the per-item preview item as the new
 * one. It then passes the row to PermissionServiceHelper.appendPermItemAuthUpgrade. A failed
 * result or a thrown exception only changes the log text; the result map always reports success.
 */
package kd.fi.ap.mservice.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.servicehelper.PermUpgradeService;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.arapcommon.helper.ArApHelper;

/**
 * 付款清算增加预览凭证和清算凭证按条生成功能点权限项
 */
public class ApPreviewVoucherPerItemUpgradePlugin extends PermUpgradeService implements IUpgradeService {

    private static Log logger = LogFactory.getLog(ApPreviewVoucherPerItemUpgradePlugin.class);

    //按条预览权限项
    private static String PER_ITEM_PREVIEW_CREDENTIAL = "2LZ9GWKAIUXE";

    //按条生成权限项
    private static String PER_ITEM_CREATE_CREDENTIAL = "/LRTO/JV2TYZ";

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        logger.info(
                "AppendPreviewVoucherPermItemUpgradeService invoked, params are ver: %s, iteration: %s, dbkey: %s, sqlFileName: %s",
                ver, iteration, dbKey, sqlFileName);
        Map<String, Object> resultMap = new HashMap<>();
        String log = "AppendPreviewVoucherPermItemUpgradeService Upgrade SUCCESS";
        // Success stays true on every path; only log and info carry failure details.
        resultMap.put("success", true);
        resultMap.put("el", "");
        try {
            logger.info("AppendPreviewVoucherPermItemUpgradeService start");
            StringBuilder pProcessInfo = new StringBuilder();
            PermResult upgradeResult =
                    PermissionServiceHelper.appendPermItemAuthUpgrade(getOldEntPerItem2NewMapList(), pProcessInfo);
            // When the permission call reports failure, the process details it wrote into
            // pProcessInfo replace the default log message.
            if (!upgradeResult.isOk()) {
                log = pProcessInfo.toString();
            }
            logger.info("AppendPreviewVoucherPermItemUpgradeService result: " + log);
        } catch (Exception e) {
            log = ArApHelper.getStackTraceMessage(e);
            logger.info("AppendPreviewVoucherPermItemUpgradeService exception: " + log);
        } finally {
            // Runs after both success and exception, so log and info always hold the final
            // message.
            resultMap.put("log", log);
            resultMap.put("info", log);
        }
        return new UpgradeResult(resultMap);
    }

    private List<Object[]> getOldEntPerItem2NewMapList() {
        List<String> entities = new ArrayList<>(1);
        //付款清算ap_liquidation
        entities.add("ap_liquidation");
        return getOldEntPerItem2NewMapList(entities, PER_ITEM_CREATE_CREDENTIAL, PER_ITEM_PREVIEW_CREDENTIAL);
    }

    /**
     * Each row repeats the entity as source and target, with the old item second, the new item
     * fourth and a trailing null.
     */
    private List<Object[]> getOldEntPerItem2NewMapList(List<String> entitys, String oldPerItem, String newPerItem) {
        List<Object[]> oldEntPerItem2NewMapList = new ArrayList<>(16);
        for (String entity : entitys) {
            oldEntPerItem2NewMapList.add(new Object[]{entity, oldPerItem, entity, newPerItem, null});
        }
        return oldEntPerItem2NewMapList;
    }

}
