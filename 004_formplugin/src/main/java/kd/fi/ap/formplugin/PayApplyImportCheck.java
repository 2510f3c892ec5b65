/*
 * Import plugin for payment applications. Before saving, it copies the settlement org into the
 * application org. bizCheck validates each imported row: the sign and size of the entry amounts
 * are always checked. In "override" imports it also finds the one existing ap_payapply that
 * matches the configured key fields. When that record has a source bill, the imported payable
 * amounts must equal the stored ones. Failures are thrown as KDBizException, and null is returned
 * when the row passes.
 */
package kd.fi.ap.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.impt.BillImportPlugin;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.StdConfig;
import kd.fi.arapcommon.util.StringUtils;

public class PayApplyImportCheck extends BillImportPlugin {
    public PayApplyImportCheck() {
        super(false);
    }


    /**
     * Sets org from settleorg on every row before the base save runs, so the two fields always
     * match in what is stored.
     */
    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        Iterator<ImportBillData> iterator = rowdatas.iterator();
        while (iterator.hasNext()) {
            ImportBillData rowdata = iterator.next();
            JSONObject data = rowdata.getData();
            data.put("org", data.get("settleorg"));//根据结算组织反填付款申请组织
        }
        return super.save(rowdatas, logger);
    }

    /**
     * Every imported row goes through these checks. Update imports must first find exactly one
     * target record, and only then are the entry amounts checked against that record.
     */
    public String bizCheck(JSONObject data) {

        data.remove("billstatus");//单据状态
        JSONArray entrys = (JSONArray) data.get("entry");
        for (int i = 0; entrys != null && i < entrys.size(); i++) {
            JSONObject object = (JSONObject) entrys.get(i);
        }

        //更新导入需匹配源单
        String importtype = ctx.getOption().get("importtype").toString();
        if ("override".equals(importtype)) {
            //获取配置的过滤字段
            Object keyFileds = ctx.getOption().get("KeyFields");
            // KeyFields is a comma-separated list of field names from the import options. Each
            // non-empty name must have a value in the row. That value becomes an equality filter,
            // and an "id" value is parsed as a long to match the key type.
            String[] filterKeyFileds = keyFileds.toString().split(",");
            QFilter[] filters = new QFilter[filterKeyFileds.length - 1];
            if (filterKeyFileds != null && filterKeyFileds.length > 0) {
                //先不考虑字段为多表关联的情况
                for (int i = 0; i < filterKeyFileds.length; i++) {
                    if (StringUtils.isNotEmpty(filterKeyFileds[i])) {
                        //如过滤字段excel中没有维护，则抛规则字段未在excel中维护异常
                        if (!EmptyUtils.isNotEmpty(data.get(filterKeyFileds[i]))) {
                            throw new KDBizException(ResManager.loadKDString("更新导入数据替换规则字段未在excel中维护。", "payApplyImportCheck_0", "fi-ap-formplugin"));
                        }
                        if ("id".equals(filterKeyFileds[i])) {
                            filters[i - 1] = new QFilter(filterKeyFileds[i], "=", Long.parseLong(data.get(filterKeyFileds[i]).toString()));
                        } else {
                            filters[i - 1] = new QFilter(filterKeyFileds[i], "=", data.get(filterKeyFileds[i]));
                        }
                    }
                }
            }
            // Only the source bill id and the entry payable amounts are loaded, because
            // PayAppImportUpdateCheck reads nothing else. A null result is reported as the target
            // being missing or not unique.
            DynamicObject tarPayApplys = BusinessDataServiceHelper.loadSingle("ap_payapply", "sourcebillid,entry,entry.e_payamount", filters);
            if (null == tarPayApplys) {
                throw new KDBizException(ResManager.loadKDString("目标单据不存在或目标单据不唯一。", "payApplyImportCheck_1", "fi-ap-formplugin"));
            }
            commonImportCheck(data);
            PayAppImportUpdateCheck(data, tarPayApplys);
        } else {
            commonImportCheck(data);
        }
        return null;
    }

    /**
     * 分录金额通用校验
     *
     * @param data
     */
    private void commonImportCheck(Map<String, Object> data) {
        // Checks each entry independently and stops at the first failing row, reporting it with a
        // 1-based row number.
        JSONArray entryList = (JSONArray) data.get("entry");
        if (entryList == null) {
            return;
        }
        for (int i = 0; i < entryList.size(); i++) {
            JSONObject entry = (JSONObject) entryList.get(i);
            BigDecimal applyAmt = getEntryBigDecimal(entry, "e_applyamount");//申请金额
            BigDecimal payAmt = getEntryBigDecimal(entry, "e_payamount");//应付金额
            // Setting the config value isnotcheckapplyamt to "true" allows an application amount
            // of zero. Any other value, or no value, rejects zero.
            String isNotCheckApplyAmt = StdConfig.get("isnotcheckapplyamt");//为true时不校验申请金额为0
            if (applyAmt == null || payAmt == null) {
                continue;
            }
            if (applyAmt.compareTo(BigDecimal.ZERO) == 0 && !"true".equals(isNotCheckApplyAmt)) {
                throw new KDBizException(ResManager.loadKDString("分录第%s行：申请金额不允许为0。", "payApplyImportCheck_2",
                        "fi-ap-formplugin", i + 1));
            }
            // A negative product means the two amounts have opposite signs. For example, payable
            // 100 with apply -10 gives -1000 and is rejected.
            if (applyAmt.multiply(payAmt).compareTo(BigDecimal.ZERO) < 0) {
                throw new KDBizException(ResManager.loadKDString("分录第%s行：应付金额和申请金额需方向相同。", "payApplyImportCheck_3",
                        "fi-ap-formplugin", i + 1));
            }
            if (payAmt.compareTo(BigDecimal.ZERO) != 0) {
                // When the payable amount is non-zero, the apply amount may not be larger in
                // magnitude. Payable 100 with apply 120 fails with the positive-direction message.
                // Payable -100 with apply -50 passes.
                if (applyAmt.abs().compareTo(payAmt.abs()) > 0) {
                    if (payAmt.compareTo(BigDecimal.ZERO) > 0) {
                        throw new KDBizException(ResManager.loadKDString("“明细”第%s行：申请金额应>0且≤应付金额。", "payApplyImportCheck_4",
                                "fi-ap-formplugin", i + 1));
                    } else {
                        throw new KDBizException(ResManager.loadKDString("“明细”第%s行：申请金额应<0且≥应付金额。", "payApplyImportCheck_5",
                                "fi-ap-formplugin", i + 1));
                    }
                }
            }
        }
    }

    /**
     * 付款申请单更新导入校验
     *
     * @param data
     */
    private void PayAppImportUpdateCheck(JSONObject data, DynamicObject payApply) {
        // Runs only when the target has a source bill id. Imported entries without an id, or whose
        // id matches no stored entry, are skipped.
        Long sourceBillid = payApply.getLong("sourcebillid");
        DynamicObjectCollection payColls = payApply.getDynamicObjectCollection("entry");
        JSONArray entryList = (JSONArray) data.get("entry");
        if (!EmptyUtils.isEmpty(sourceBillid) && (entryList != null)) {
            for (int i = 0; i < entryList.size(); i++) {
                JSONObject entry = (JSONObject) entryList.get(i);
                Object entryId = entry.get("id");
                if (EmptyUtils.isEmpty(entryId)) {
                    continue;
                }
                // Ids are compared as strings, so a numeric id read from the file matches the
                // stored id's string form.
                List<DynamicObject> tarColls = payColls.stream().filter(v -> v.getString("id").equals(entryId.toString())).collect(Collectors.toList());
                if (EmptyUtils.isEmpty(tarColls)) {
                    continue;
                }
                BigDecimal payAmt = tarColls.get(0).getBigDecimal("e_payamount");
                BigDecimal payAmtImpo = getEntryBigDecimal(entry, "e_payamount");
                // compareTo ignores scale, so 100 and 100.00 count as equal.
                if (payAmt.compareTo(payAmtImpo) != 0) {
                    throw new KDBizException(String.format(ResManager.loadKDString("“明细”第%s行：导入的应付金额和源单不等。", "payApplyImportCheck_6",
                            "fi-ap-formplugin"), i + 1));
                }
            }
        }
    }

    /**
     * Absent values count as zero. A BigDecimal is used as it is. Anything else is parsed from its
     * string form, so non-numeric text throws NumberFormatException.
     */
    private BigDecimal getEntryBigDecimal(JSONObject row, String key) {
        Object value = row.get(key);
        if (value == null) {
            return BigDecimal.ZERO;
        } else if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        } else {
            return new BigDecimal(value.toString());
        }
    }
}
