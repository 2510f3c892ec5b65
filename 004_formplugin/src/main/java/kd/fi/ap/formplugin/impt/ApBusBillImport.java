/*
 * Checks and tidies one row of an accounts-payable business bill import before it is saved, and
 * returns an error message or null. bizCheck gives defaults for e_ispresent and isperiod, drops
 * sub-entries, checks each entry's WBS data, and removes header, entry and allocation-entry keys
 * using lists chosen by import type. It then checks the settlement type against the stored
 * settlement types and finally checks the purchaser and purchasing department. importType is read
 * from the import context on the first row and then kept for every later row handled by the same
 * instance.
 */
package kd.fi.ap.formplugin.impt;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.arapcommon.helper.ArApWBSHelper;
import kd.fi.arapcommon.impt.BillImportPlugin;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * @Description 应付业务单据导入插件
 */
public class ApBusBillImport extends BillImportPlugin {

    /**
     * Header keys to strip on the non-override path. Built once per instance from the builder
     * methods below.
     */
    private final List<String> headFields = headRemoveFields();

    private final List<String> entryFields = entryRemoveFields();

    private final List<String> allocationEntryFields = allocationEntryRemoveFields();


    /**
     * Header keys to strip on the override path, used only when the row also carries a
     * sourcebillid.
     */
    private final List<String> headUpdFields = headRemoveUpFields();

    private final List<String> entryUpdFields = entryRemoveUpFields();

    private final List<String> allocationEntryUpdFields = allocationEntryUpdRemoveFields();

    /**
     * Empty until the first bizCheck call fills it from the "importtype" option. It is never
     * reset, so every later row reuses that value.
     */
    private String importType = "";

    public ApBusBillImport() {
        super(false);
    }


    /**
     * Removes each listed key from the row header in place. Keys that are absent, or listed twice,
     * are skipped by the containsKey guard.
     */
    private void judgeAndRemoveField(JSONObject data, List<String> field) {
        for (int i = 0; i < field.size(); i++) {
            if (data.containsKey(field.get(i)))
                data.remove(field.get(i));
        }
    }

    /**
     * Strips the listed keys from every entry object in place. Returns at once when entries is
     * null or empty, so rows without an entry array pass through untouched.
     */
    private void judgeAndRemoveEntryField(JSONObject data, List<String> field, JSONArray entries) {
        if (ObjectUtils.isEmpty(entries)) {
            return;
        }

        for (int i = 0; i < entries.size(); i++) {
            JSONObject entry = (JSONObject) entries.get(i);
            for (int j = 0; j < field.size(); j++) {
                if (entry.containsKey(field.get(j))) {
                    entry.remove(field.get(j));
                }
            }
        }
    }

    /**
     * Same stripping as for entries, applied to the allocation-entry array. A null or empty array
     * leaves the row unchanged.
     */
    private void judgeAndRemoveAllocationEntryField(JSONObject data, List<String> field, JSONArray allocationEntries) {
        if (ObjectUtils.isEmpty(allocationEntries)) {
            return;
        }

        for (int i = 0; i < allocationEntries.size(); i++) {
            JSONObject entry = (JSONObject) allocationEntries.get(i);
            for (int j = 0; j < field.size(); j++) {
                if (entry.containsKey(field.get(j))) {
                    entry.remove(field.get(j));
                }
            }
        }
    }


    /**
     * Returns the first failing message, or null when the row passes. A KDBizException thrown by
     * any helper is turned into the returned message, and other exceptions are not caught.
     */
    @Override
    protected String bizCheck(JSONObject data) {
        String message = null;
        try {
            JSONArray entries = (JSONArray) data.get("entry");

            // The "entry" array may be missing. In that case per-entry defaults and WBS checks are
            // skipped entirely.
            if (EmptyUtils.isNotEmpty(entries)) {
                for (int i = 0; i < entries.size(); i++) {
                    JSONObject entry = (JSONObject) entries.get(i);
                    // 未导入 e_ispresent 时默认为否
                    if (!entry.containsKey("e_ispresent")) {
                        entry.put("e_ispresent", Boolean.FALSE);
                    }
                    // Sub-entry rows are dropped so that nested data under an entry is never
                    // imported.
                    if (entry.containsKey("subentryentity")) {
                        entry.remove("subentryentity");
                    }

                    // A WBS problem returns right away. Entries after the failing one are left
                    // without their e_ispresent default, and the rest of the row is not checked.
                    String verifyImportWbsInfo = ArApWBSHelper.verifyImportWBS(entry);
                    if (StringUtils.isNotEmpty(verifyImportWbsInfo)) {
                        return verifyImportWbsInfo;
                    }
                }
            }

            // A row without isperiod is treated as not a period-opening bill.
            if (!data.containsKey("isperiod"))
                data.put("isperiod", false);

            if (StringUtils.isEmpty(importType))
                importType = ctx.getOption().get("importtype").toString();

            // 按导入类型移除不导入的字段
            JSONArray allocationEntries = (JSONArray) data.get("allocationentry");
            // The override path needs both an "override" import type and a non-empty sourcebillid.
            // Any other combination, including an override row without sourcebillid, takes the
            // else branch.
            if ("override".equals(importType) && EmptyUtils.isNotEmpty(data.get("sourcebillid"))) {
                this.judgeAndRemoveField(data, headUpdFields);
                this.judgeAndRemoveEntryField(data, entryUpdFields, entries);
                this.judgeAndRemoveAllocationEntryField(data, allocationEntryFields, allocationEntries);
            } else {
                this.judgeAndRemoveField(data, headFields);
                this.judgeAndRemoveEntryField(data, entryFields, entries);
                this.judgeAndRemoveAllocationEntryField(data, allocationEntryUpdFields, allocationEntries);
            }

            // 校验结算方式是否存在且未禁用
            if (data.containsKey("settlementtype")) {
                // Loads every settlement type (id, number, enable) from cache for each row that has one,
                // then splits them by the enable flag.
                Map<Object, DynamicObject> settlementTypeMap = BusinessDataServiceHelper.loadFromCache("bd_settlementtype",
                        "id,number,enable", null);
                // Splits every cached settlement type into disabled and enabled lists by its
                // enable flag, so the imported number can be tested against each list.
                List<DynamicObject> disenableTypes = new ArrayList<>(settlementTypeMap.size());
                List<DynamicObject> enableTypes = new ArrayList<>(settlementTypeMap.size());
                for (DynamicObject settlementType : settlementTypeMap.values()) {
                    if (settlementType.getBoolean("enable")) {
                        enableTypes.add(settlementType);
                    } else {
                        disenableTypes.add(settlementType);
                    }
                }
                JSONObject settlementType = (JSONObject) data.get("settlementtype");
                // The disabled list is checked first. If number "X" appears only among disabled
                // types, the row fails with the disabled message before the existence check runs.
                for (DynamicObject disenableType : disenableTypes) {
                    if (settlementType.getString("number").equals(disenableType.getString("number"))) {
                        return String.format(ResManager.loadKDString("编码为%s的结算方式为禁用状态。", "ApBusBillImport_2", "fi-ap-formplugin"), settlementType.getString("number"));
                    }
                }
                // Reaching here means the number matched no disabled type. If it also matches no
                // enabled type, it is reported as not existing.
                boolean containSign = false;
                for (DynamicObject enableType : enableTypes) {
                    if (settlementType.getString("number").equals(enableType.getString("number"))) {
                        containSign = true;
                        break;
                    }
                }
                if (!containSign) {
                    return String.format(ResManager.loadKDString("编码为%s的结算方式在系统内不存在。", "ApBusBillImport_3", "fi-ap-formplugin"), settlementType.getString("number"));
                }
            }

            // On the override path the tax-inclusive flag is not taken from the file.
            if ("override".equals(importType) && EmptyUtils.isNotEmpty(data.get("sourcebillid"))) {
                data.remove("isincludetax");
            }

            // The imported value is overwritten with false whenever the key is present, even if
            // the file says true.
            if (data.containsKey("isfullinvoice")) {
                data.put("isfullinvoice", false);
            }

            // Payment-plan rows are never imported through this plugin.
            if (data.containsKey("planentity")) {
                data.remove("planentity");
            }

            // 检查人员和部门
            message = this.checkOperatorAndgroup(data, "purchaser", "purdept");

        } catch (KDBizException e) {
            // The business exception's message becomes the row's error, so the caller receives a
            // message rather than an exception.
            message = e.getMessage();
        }
        return message;
    }


    /**
     * Each builder returns a new list with an initial capacity of one, so the six field lists
     * share no storage.
     */
    private final List<String> headRemoveFields() {
        return new ArrayList<>(1);
    }

    private final List<String> entryRemoveFields() {
        return new ArrayList<>(1);
    }

    private final List<String> allocationEntryRemoveFields() {
        return new ArrayList<>(1);
    }

    private final List<String> headRemoveUpFields() {
        return new ArrayList<>(1);
    }

    private final List<String> entryRemoveUpFields() {
        return new ArrayList<>(1);
    }

    private final List<String> allocationEntryUpdRemoveFields() {
        return new ArrayList<>(1);
    }
}
