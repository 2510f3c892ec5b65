/*
 * Validates settlement-import rows before they are saved. save first enforces a single, previously
 * unused batch number across the rows and throws if that fails, which stops the whole save. It
 * then checks each row (required fields, organization, settlement relation), logs and removes the
 * rows that fail, and hands the rest to the base save. Organizations found by number are cached
 * for the life of the instance, and the first accepted batch number is kept so later batches on
 * the same instance must reuse it.
 */
package kd.fi.ap.formplugin.impt;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.fi.arapcommon.impt.BillImportPlugin;
import kd.fi.arapcommon.util.QueryUtil;

/**
 * 结算导入校验插件。保存前校验批次号及导入数据
 */
public class ApImportSettle extends BillImportPlugin {
    /**
     * Organization records keyed by "bos_org_" plus the organization number. Only successful
     * lookups are stored, so a number that is not found is looked up again on each row that uses
     * it.
     */
    private final Map<String, Object> dataCache = new HashMap<>(2);
    private final QueryUtil queryUtil = new QueryUtil();

    /**
     * Null until a batch passes the existence check. After that it holds the accepted batch
     * number, which every later batch must match.
     */
    private String batchNum;

    public ApImportSettle() {
        super(false);
    }

    @Override
    protected boolean isForceBatch() {
        return true;
    }

    /**
     * The batch check comes first because it throws and aborts the whole save. The row checks then
     * drop bad rows one by one, and only the rows that survive reach super.save.
     */
    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        this.checkBatchNo(rowdatas);
        this.checkData(rowdatas, logger);
        return super.save(rowdatas, logger);
    }

    /**
     * 校验导入数据，不通过的行记录失败并移除
     *
     * @param rowdatas 导入数据
     */
    public void checkData(List<ImportBillData> rowdatas, ImportLogger logger) {
        // The allowed relation codes are built once per call and shared by every row.
        List<String> rightRelation = getSettleRelation();
        Iterator<ImportBillData> iterator = rowdatas.iterator();
        while (iterator.hasNext()) {
            ImportBillData rowdata = iterator.next();
            JSONObject data = rowdata.getData();
            String message = check(data, rightRelation);
            if (message != null) {
                // The failure is logged against the row's start index. The row is then removed
                // through the iterator, so the base save never sees it and the loop stays valid.
                logger.log(rowdata.getStartIndex(), message).fail();
                iterator.remove();
            }
        }

    }

    /**
     * @param data          要导入的数据
     * @param rightRelation 允许导入的结算关系
     * @return 错误信息，如果没有错误则为null
     */
    private String check(JSONObject data, List<String> rightRelation) {
        // Checks run in order: required fields, then the organization, then the settlement
        // relation. The first failure is returned.
        String message = null;
        message = this.mustInputCheck(data);
        if (message != null) {
            return message;
        }
        // org is known to be non-null here because mustInputCheck already rejected rows without
        // it.
        JSONObject orgJson = (JSONObject) data.get("org");
        String orgNumber = orgJson.getString("number");

        String settleRelation = data.getString("settlerelation");

        // 校验结算组织及初始化
        message = checkOrg(orgNumber);
        if (message != null) {
            return message;
        }

        // 校验结算关系
        if (!rightRelation.contains(settleRelation)) {
            return ResManager.loadKDString("结算关系不存在，不允许导入。", "ApImportSettle_2", "fi-ap-formplugin");
        }

        return message;
    }

    /**
     * 导入数据必填字段校验
     *
     * @param data 要导入的数据
     * @return 错误信息。无错误则为null
     */
    private String mustInputCheck(JSONObject data) {
        // Returns the message for the first missing or invalid field in the order of the checks
        // below, or null when all are present.
        JSONObject orgJson = (JSONObject) data.get("org");
        if (orgJson == null) {
            return ResManager.loadKDString("结算组织是必录项，请检查。", "ApImportSettle_0", "fi-ap-formplugin");
        }

        String settleRelation = data.getString("settlerelation");
        if (settleRelation == null) {
            return ResManager.loadKDString("结算关系是必录项，请检查。", "ApImportSettle_1", "fi-ap-formplugin");
        }

        String mainBillNo = data.getString("mainbillnum");
        if (mainBillNo == null) {
            return ResManager.loadKDString("主方单据编号必须导入，请检查。", "ApImportSettle_9", "fi-ap-formplugin");
        }

        BigDecimal mainCurSettleAmt = data.getBigDecimal("totalsettleamt");
        // compareTo is used so that any scale of zero is rejected. For example 0.00 fails here,
        // although BigDecimal.equals(ZERO) would be false for it.
        if (mainCurSettleAmt == null || mainCurSettleAmt.compareTo(BigDecimal.ZERO) == 0) {
            return ResManager.loadKDString("主方本次结算金额必须录入且不为0，请检查。", "ApImportSettle_10", "fi-ap-formplugin");
        }

        JSONArray rows = (JSONArray) data.get("entry");
        // The auxiliary-bill entries must be present and non-empty.
        if (rows == null || rows.size() == 0) {
            return ResManager.loadKDString("请录入辅方单据信息。", "ApImportSettle_11", "fi-ap-formplugin");
        }

        // Each auxiliary row needs a bill number and a non-zero settlement amount. The first bad
        // row decides the message.
        for (Object o : rows) {
            JSONObject row = (JSONObject) o;
            String asstBillNo = row.getString("billnum");
            if (asstBillNo == null) {
                return ResManager.loadKDString("辅方单据编号必须导入，请检查。", "ApImportSettle_12", "fi-ap-formplugin");
            }

            BigDecimal asstCurSettleAmt = row.getBigDecimal("settleamt");
            if (asstCurSettleAmt == null || asstCurSettleAmt.compareTo(BigDecimal.ZERO) == 0) {
                return ResManager.loadKDString("辅方本次结算金额必须录入且不为0，请检查。", "ApImportSettle_13", "fi-ap-formplugin");
            }
        }
        return null;
    }

    /**
     * 校验组织
     *
     * @param orgNumber 组织编码
     * @return 错误信息。如果无错误则为null
     */
    public String checkOrg(String orgNumber) {
        // Looks up the organization by number, then checks that accounts-payable initialization is
        // finished and that a code rule exists for ap_settleimport under that organization.
        // Returns a message at the first failure, or null.
        String message = null;
        String orgKey = "bos_org_" + orgNumber;

        DynamicObject org = (DynamicObject) dataCache.get(orgKey);

        if (org == null) {
            // Selects only isfinishinit, filtered by number. A null result means no organization
            // has that number.
            org = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "isfinishinit",new QFilter[]{new QFilter("number", "=", orgNumber)});
            if (org == null) {
                return String.format(ResManager.loadKDString("结算组织%s不存在，请检查。", "ApImportSettle_3", "fi-ap-formplugin"), orgNumber);
            }
            dataCache.put(orgKey, org);
        }
        Long orgId = org.getLong("id");

        // Reads the initialization record for this organization. A missing record is treated the
        // same as unfinished initialization.
        DynamicObject init = queryUtil.getInitObj(orgId, "ap_init");
        if (init == null || !init.getBoolean("isfinishinit")) {
            return String.format(ResManager.loadKDString("结算组织%s未结束初始化，不允许导入。", "ApImportSettle_4", "fi-ap-formplugin"), orgNumber);
        }

        // 判断单据是否设置了编码规则
        DynamicObject apImportSettle = BusinessDataServiceHelper.newDynamicObject("ap_settleimport");
        // A new, empty ap_settleimport object serves as the data context for the code-rule
        // existence check, with the organization id passed as a string.
        boolean hasCodeRule = CodeRuleServiceHelper.isExist("ap_settleimport", apImportSettle, orgId.toString());
        if (!hasCodeRule) {
            message = String.format(ResManager.loadKDString("没有可用的编码规则，不允许导入。", "ApImportSettle_5", "fi-ap-formplugin"), orgNumber);
        }

        return message;
    }

    /**
     * 校验批次号：必须一致且不能已存在
     *
     * @param rowdatas 要导入的数据
     */
    private void checkBatchNo(List<ImportBillData> rowdatas) {
        // Collects the distinct non-null batch numbers of the rows. Rows without a batch number
        // are ignored.
        Set<String> batchNos = new HashSet<>(2);
        for (ImportBillData rowdata : rowdatas) {
            JSONObject data = rowdata.getData();
            String batchNumber = (String) data.get("batchnumber");
            if (batchNumber != null) {
                batchNos.add(batchNumber);
            }
            // Checked inside the loop, so it throws as soon as a second distinct value appears.
            // For example, rows "B1", "B1", "B2" fail at the third row.
            if (batchNos.size() > 1) {
                throw new KDBizException(ResManager.loadKDString("导入数据批次号必须一致。", "ApImportSettle_6", "fi-ap-formplugin"));
            }
        }

        // Every row lacks a batch number, so there is nothing to check against.
        if (batchNos.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("导入结算批次号是必须引导入的，请检查。", "ApImportSettle_7", "fi-ap-formplugin"));
        }

        // 已经导入过了，只需要检查一次
        String batchNo = batchNos.iterator().next();
        // Until a batch passes the check, each batch must not match a stored ap_settleimport batch
        // number; the first that passes fixes batchNum. Later batches are compared only with batchNum.
        if (this.batchNum == null) {
            boolean existsBatchNo = QueryServiceHelper.exists(this.getEntityName(),new QFilter[]{new QFilter("batchnumber", "=", batchNos.iterator().next())});
            if (existsBatchNo) {
                throw new KDBizException(ResManager.loadKDString("导入结算批号已存在，请检查。", "ApImportSettle_8", "fi-ap-formplugin"));
            }
            // The accepted batch number is stored, so the database lookup runs only for the first
            // batch that passes.
            this.batchNum = batchNo;
        } else {
            if (!this.batchNum.equals(batchNo)) {
                throw new KDBizException(ResManager.loadKDString("导入数据批次号必须一致。", "ApImportSettle_6", "fi-ap-formplugin"));
            }
        }

    }

    /**
     * The entity name is used as the table for the batch-number existence query.
     */
    public String getEntityName() {
        return "ap_settleimport";
    }

    /**
     * 获取允许导入的结算关系
     *
     * @return 结算关系方向
     */
    public List<String> getSettleRelation() {
        // Returns a new mutable list of the six relation codes accepted by check.
        List<String> settleRelation = new ArrayList<>();
        settleRelation.add("appaysettle");
        settleRelation.add("payself");
        settleRelation.add("apself");
        settleRelation.add("aparsettle");
        settleRelation.add("payrecsettle");
        settleRelation.add("aprecsettle");
        return settleRelation;
    }

}
