/*
 * Migrates permission authorizations for accounts-payable entities during an upgrade run. It
 * builds rows that pair each entity's old permission item with a new one and hands them to the
 * platform's append-auth upgrade. It returns an UpgradeResult map whose log and info hold the
 * default success text, the helper's process text or a stack trace.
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

public class AppendImportPermItemUpgradeService extends PermUpgradeService implements IUpgradeService {

	private static Log logger = LogFactory.getLog(AppendImportPermItemUpgradeService.class);

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // The map starts with success true and an empty el; only log and info change later, and
        // the finally block writes both so they are present on every path.
        Map<String, Object> resultMap = new HashMap<>(4);
        String log = "AppendImportPermItemUpgradeService Upgrade SUCCESS.";
        resultMap.put("success", true);
        resultMap.put("el", "");

        try {
            logger.info("AppendImportPermItemUpgradeService start");

            // Collects the helper's progress text, which is copied into log only when the returned
            // PermResult is not ok; otherwise the default success message stays.
            StringBuilder pProcessInfo = new StringBuilder();
            // 将旧的权限功能点，批量移动到新的功能点
            PermResult upgradeResult = PermissionServiceHelper.appendPermItemAuthUpgrade(this.getOldEntPerItem2NewMapList(), pProcessInfo);
            if(!upgradeResult.isOk()){
                log = pProcessInfo.toString();
			}
            logger.info("AppendImportPermItemUpgradeService result : " + log);
        } catch (Exception e) {
            // Any exception from building the rows or from the helper call lands here, so the
            // stack trace text becomes both log and info.
            log = ArApHelper.getStackTraceMessage(e);
        } finally {
            resultMap.put("log", log);
            resultMap.put("info", log);
        }
        return new UpgradeResult(resultMap);
    }

    private List<Object[]> getOldEntPerItem2NewMapList() {

        // First group: six entities, mapped only under the first old/new permission item pair.
        List<String> entitys = new ArrayList<>(8);
        entitys.add("ap_busbill");
        entitys.add("ap_finapbill");
        entitys.add("ap_payapply");
        entitys.add("ap_settlescheme"); // 结算批量导入-方案
        entitys.add("ap_settleimport"); // 结算批量导入
        entitys.add("ap_paidbill");

        List<String> exportEntitys = new ArrayList<>(20);
        exportEntitys.add("ap_verifyrecord");
        exportEntitys.add("ap_freezelog");

        exportEntitys.add("ap_sumrpt_n");
        exportEntitys.add("ap_detailrpt_n");
        exportEntitys.add("ap_invoicerpt_n");
        exportEntitys.add("ap_mlreport_n");
        exportEntitys.add("ap_acctagerpt_n");
        exportEntitys.add("ap_prepayacctagerpt");
        exportEntitys.add("ap_intragrouprec");

        exportEntitys.add("ap_sumrpt_new");
        exportEntitys.add("ap_detailrpt_new");
        exportEntitys.add("ap_mlreport");
        exportEntitys.add("ap_acctagerpt");
        exportEntitys.add("ap_invoicerpt");

        // 两组实体分别把各自的旧权限项映射到新权限项，第二组同时包含第一组的实体
        List<Object[]> oldEntPerItem2NewMapList = this.getOldEntPerItem2NewMapList(entitys, "47156aff000000ac", "47a9352e442084b9");
        exportEntitys.addAll(entitys);
        List<Object[]> oldEntPerItem2NewMapList2 = this.getOldEntPerItem2NewMapList(exportEntitys, "47150e89000000ac", "47a833dae26edd6b");
        // The combined list keeps the order of both calls: the first pair's rows come before the
        // second pair's.
        oldEntPerItem2NewMapList.addAll(oldEntPerItem2NewMapList2);
        return oldEntPerItem2NewMapList;
    }

    /**
     * Produces one row per entity, in list order, with the same entity as both source and target
     * so only the permission item changes. For example, ap_busbill with the first pair gives
     * {ap_busbill, old, ap_busbill, new, null}. An empty list yields no rows.
     */
    private List<Object[]> getOldEntPerItem2NewMapList(List<String> entitys, String oldPerItem, String newPerItem) {
        List<Object[]> oldEntPerItem2NewMapList = new ArrayList<>(16);
        for (String entity : entitys) {
            oldEntPerItem2NewMapList.add(new Object[]{entity, oldPerItem, entity, newPerItem, null});
        }
        return oldEntPerItem2NewMapList;
    }
}
