/*
 * Checks and adjusts one row of an accounts-payable financial bill import, and returns an error
 * message or null. The import type, read once from the context, decides whether e_invoicedamt is
 * stripped, whether new entries may carry source ids, and whether submitted or audited statuses
 * are rejected. Each detail entry gets a default for ispresent and a WBS check, and the purchaser
 * and department are checked last. Any KDBizException raised along the way becomes the returned
 * message.
 */
package kd.fi.ap.formplugin.impt;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.fi.arapcommon.helper.ArApWBSHelper;
import kd.fi.arapcommon.impt.BillImportPlugin;

/**   
 * @Description 应付财务单据导入插件
 */  
public class FinApBillImport extends BillImportPlugin{

    /**
     * Filled from the "importtype" option on the first row and reused by every later row on this
     * instance.
     */
    private String importType = "";

    public FinApBillImport() {
        super(false);
    }


    @Override
    protected String bizCheck(JSONObject data) {
        String message = null;
        try {
            if (StringUtils.isEmpty(importType))
                importType = ctx.getOption().get("importtype").toString();
            boolean isNew = isNewImport(importType);
            // A missing isperiod counts as false. A present value is cast to Boolean.
            boolean isPeriod = data.get("isperiod") != null ? (Boolean) data.get("isperiod") : false;

            // Both foreign-exchange flags default to false when absent. checkIsFx may throw, which
            // ends the row with that exception's message.
            boolean isfx = data.get("isfx") != null && (Boolean) data.get("isfx");
            boolean isfxpricetaxtotal = data.get("isfxpricetaxtotal") != null && (Boolean) data.get("isfxpricetaxtotal");
            this.checkIsFx(isfx, isfxpricetaxtotal);

            JSONArray entries = (JSONArray) data.get("detailentry");

            // 遍历分录，更新导入新增分录时源单id、源单分录id必须为空
            for (int i = 0; entries != null && i < entries.size(); i++) {
                JSONObject entry = (JSONObject)entries.get(i);
                if (!entry.containsKey("ispresent")) {
                    entry.put("ispresent", false);
                }
                // Period-opening rows and update imports keep their e_invoicedamt value.
                if (!isPeriod && isNew) {
                    // 非期初的新增导入移除 e_invoicedamt
                    this.removeNoAssignField(entry, new String[]{"e_invoicedamt"});
                }
                if (!isNew) {
                    String entry_id = entry.getString("entry_id");
                    String e_srcid = entry.getString("e_srcid");
                    String e_srcentryid = entry.getString("e_srcentryid");
                    // In an update import, an entry without entry_id is being added. If it carries
                    // e_srcid or e_srcentryid it is rejected. For example, an empty entry_id with
                    // e_srcid "123" throws.
                    if ((!StringUtils.isEmpty(e_srcid) || !StringUtils.isEmpty(e_srcentryid) )
                    && StringUtils.isEmpty(entry_id)) {
                        throw new KDBizException(String.format(ResManager.loadKDString("更新导入新增分录时，源单id、源单分录id必须为空。", "FinApBillImportHelper_0", "fi-ap-formplugin")));
                    }
                }
                // 校验WBS
                String verifyImportWbsInfo = ArApWBSHelper.verifyImportWBS(entry);
                // A WBS message returns at once, so later entries do not get their ispresent
                // default.
                if (StringUtils.isNotEmpty(verifyImportWbsInfo)) {
                    return verifyImportWbsInfo;
                }
            }
            JSONArray planEntries = (JSONArray) data.get("planentity");
            if (planEntries != null) {
                for (int i = 0; i < planEntries.size(); i++) {
                    JSONObject object = (JSONObject)planEntries.get(i);
                }
            }
            // Written after isPeriod was computed, so this default affects only the saved row and
            // not the checks above.
            if (!data.containsKey("isperiod"))
                data.put("isperiod", false);

            // The status restriction applies only to new imports.
            if (isNew) {
                String billStatus = data.getString("billstatus");
                // 已提交与已审核都不允许导入
                if (!StringUtils.isEmpty(billStatus) && ("B".equals(billStatus) || "C".equals(billStatus))) {
                    throw new KDBizException(ResManager.loadKDString("单据状态为已提交或已审核的单据不允许导入。",
                            "FinArBillImportValidator_0", "fi-ar-opplugin"));
                }
            }

            // 检查人员和部门
            message = this.checkOperatorAndgroup(data, "purchaser", "purdept");

        } catch (KDBizException e){
            message = e.getMessage();
        }
        return message;
    }


    /**
     * Removes each named key from the given object. Keys that are absent have no effect.
     */
    private void removeNoAssignField(JSONObject data,String[] fields) {
        for (int i = 0; i < fields.length; i++) {
            data.remove(fields[i]);
        }
    }

    /**
     * True only for the exact value "new". Any other value, including an empty string, counts as
     * an update import.
     */
    protected boolean isNewImport(String importType) {
        if ("new".equals(importType))
            return true;
        return false;
    }
}
