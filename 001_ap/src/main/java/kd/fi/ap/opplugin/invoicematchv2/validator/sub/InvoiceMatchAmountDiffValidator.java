/*
 * Validates each match record in the batch by checking that the invoice side's matched amount, tax
 * and price-tax total agree with the matched objects, and adds fatal errors to records that
 * differ. It first gathers ids across the whole batch and bulk-loads the match relations, the
 * enabled tolerance schemes, tolerance type ids by number, the invoices and their
 * material-to-group links, and only then walks the records one by one. A record without a
 * tolerance scheme fails on any nonzero difference for an item its match scheme compares. A record
 * with a scheme sends the items whose tolerance type the scheme lists to ToleranceMatchService as
 * request maps, and compares the rest exactly. Service results come back keyed by "pk" (0 for the
 * header, the 1-based row number for rows) and are merged with the exact-compare texts into header
 * and row messages.
 */
package kd.fi.ap.opplugin.invoicematchv2.validator.sub;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.business.invoicematchv2.bean.MatchMode;
import kd.fi.ap.business.invoicematchv2.bean.MatchObjectEntryAmtInfo;
import kd.fi.ap.business.invoicematchv2.helper.InvoiceMatchHelper;
import kd.fi.ap.business.invoicematchv2.service.helper.MatchRelationServiceHelper;
import kd.fi.ap.mservice.ToleranceMatchService;

/**  
 * 发票匹配--匹配金额差异校验
 */  
public class InvoiceMatchAmountDiffValidator extends InvoiceMatchBaseValidator {
    
    /**
     * Used to log the request maps sent to the tolerance service and the results it returns.
     */
    private static Log logger = LogFactory.getLog(InvoiceMatchAmountDiffValidator.class);
    
    /**
     * Maps a material id to every group id it belongs to. buildMaterialGroupMap fills it, and
     * row-level tolerance requests read it as their bd_materialgroup value. It is an instance
     * field that is never cleared, so a material met again on the same instance has its group ids
     * added to the list it already has.
     */
    Map<Long, List<Long>> materialIdToMaterialgroup = new HashMap<>(16);
    
    /**
     * Tolerance type number whose id routes the row-level matched amount check to the tolerance
     * service.
     */
    private static final String DETAILAMTTOLERANCETYPE = "064_S";
    
    /**
     * Tolerance type number whose id routes the row-level matched tax check to the tolerance
     * service.
     */
    private static final String DETAILTAXTOLERANCETYPE = "065_S";
    
    /**
     * Tolerance type number whose id routes the row-level matched price-tax total check to the
     * tolerance service.
     */
    private static final String DETAILPRICETAXTOTALTOLERANCETYPE = "059_S";
    
    /**
     * Tolerance type number whose id routes the header total amount check to the tolerance
     * service.
     */
    private static final String HEADAMTTOLERANCETYPE = "060_S";
    
    /**
     * Tolerance type number whose id routes the header total tax check to the tolerance service.
     */
    private static final String HEADTAXTOLERANCETYPE = "061_S";
    
    /**
     * Tolerance type number whose id routes the header total price-tax check to the tolerance
     * service.
     */
    private static final String HEADPRICETAXTOTALTOLERANCETYPE = "062_S";

    /**
     * Framework entry point: the validator passed in supplies the match records as data entities,
     * and this method runs only the difference check.
     */
    @Override
    public void execute(AbstractValidator validator) {
        diffValidator(validator);

    }
    
    /**
     * 存在匹配对象需判断差异：
     * 校验项：匹配金额、匹配税额、匹配价税合计（行级）及对应的总额。
     * 
     * 未关联容差方案：基于匹配方案选定的比较项逐个比较总额及行级差异，存在差异则提交不通过。
     * 关联容差方案：容差方案包含对应容差类型的比较项交由容差服务判断，其余比较项有差异即提交不通过。
     */
    private void diffValidator(AbstractValidator validator) {
        // Both loops read matchrelation's id and entry without a null check, so every record must
        // carry a match relation.
        ExtendedDataEntity[] dataEntities = validator.getDataEntities();
        // Invoice ids from the invoice_e rows of every record, gathered so the invoices load in
        // one query.
        Set<Long> invIds = new HashSet<>(2);
        Set<Long> toleranceIdSet = new HashSet<>(dataEntities.length);
        // 预先加载匹配关系
        Set<Long> matchRelationIds = new HashSet<>(4);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject matchRecord = dataEntity.getDataEntity();
            DynamicObject matchRelation = matchRecord.getDynamicObject("matchrelation");
            // Relation ids are gathered so that all relations load in a single call before the
            // per-record pass.
            matchRelationIds.add(matchRelation.getLong("id"));
            DynamicObject toleranceScheme = matchRecord.getDynamicObject("tolerancescheme");
            DynamicObjectCollection invEntry = matchRecord.getDynamicObjectCollection("invoice_e");
            for (DynamicObject invRow : invEntry) {
                invIds.add(invRow.getLong("id_i"));
            }
            //此处收集到的为匹配记录单据头上的非空容差方案id
            if (!ObjectUtils.isEmpty(toleranceScheme)) {
                // Only non-empty scheme ids are kept. getToleranceScheme then drops disabled
                // schemes, so a record's scheme can be missing from the resulting map.
                toleranceIdSet.add(toleranceScheme.getLong("id"));
            }
        }
        // Bulk-loads every collected relation once, ahead of the loop that reads each relation's
        // entry.
        MatchRelationServiceHelper.loadMatchRelationByIds(matchRelationIds);
        // Holds only enabled schemes, keyed by id. A record whose scheme is disabled therefore
        // gets null here, and its scheme rules are then not used.
        Map<Long, DynamicObject> toleranceSchemeMap = getToleranceScheme(toleranceIdSet);
        // Maps tolerance type number to id for the enabled types among the six numbers. A disabled
        // type has no entry, so its lookup returns null; contains(null) on toleranceTypeIdSet is
        // false, which sends that item to exact comparison.
        Map<String, Long> toleranceTypeNumIdMap = getToleranceType();
        // 查询发票基础信息
        // @formatter:off
        DynamicObject[] invoices = BusinessDataServiceHelper.load("ap_invoice", "id,billno,material,asstacttype,receivablessupp,currency,org",
            new QFilter[] {new QFilter("id", "in", invIds)});
        // @formatter:on
        Map<Long, DynamicObject> invoiceMap =
            Arrays.stream(invoices).collect(Collectors.toMap(e -> e.getLong("id"), e -> e));
        // Must run before the per-record loop, because row requests read
        // materialIdToMaterialgroup.
        buildMaterialGroupMap(invoices);
        // Second pass: each record is judged on its own, and its errors attach only to its own
        // data entity.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject matchRecord = dataEntity.getDataEntity();
            DynamicObject matchScheme = matchRecord.getDynamicObject("matchscheme");
            // 一个匹配方案对应一个容差方案，一个容差方案有多个容差类型
            DynamicObject toleranceScheme = matchRecord.getDynamicObject("tolerancescheme");
            DynamicObjectCollection invEntry = matchRecord.getDynamicObjectCollection("invoice_e");
            String matchMode = matchRecord.getString("matchmode");
            DynamicObject matchRelation = matchRecord.getDynamicObject("matchrelation");
            DynamicObjectCollection matchObjects = matchRelation.getDynamicObjectCollection("entry");
            // Starts as true and flips to false as soon as any probed matched-object entry has
            // rows.
            boolean isNotExistMatchObject = true;
            // 判断是否存在匹配对象，如果不存在，提示错误
            for (int i = 1; i < matchObjects.size(); i++) {
                // Matched-object entries are named matchobjectentry_ plus a suffix from getSuffix.
                // The index runs from 1 to size-1, so a relation with 3 entry rows probes the
                // suffixes for 1 and 2 only.
                String suffix = InvoiceMatchHelper.getSuffix(i);
                DynamicObjectCollection matchObjectEntry = matchRecord.getDynamicObjectCollection("matchobjectentry_" + suffix);
                if (matchObjectEntry != null && matchObjectEntry.size() > 0) {
                    // 存在匹配单据，继续走下文逻辑
                    isNotExistMatchObject = false;
                }
            }
            if (isNotExistMatchObject) {
                addFatalErrorMessage(dataEntity, ResManager.loadKDString("“匹配对象”不允许为空，请修改。",
                    "InvoiceMatchAmountDiffValidator_9", "fi-ap-opplugin"));
                // Only this record is skipped. Records later in the same batch are still checked.
                continue;
            }
            // 匹配方案中的算法
            DynamicObjectCollection matchSchemeAlgoEntry = matchScheme.getDynamicObjectCollection("matchobjectalgo_e");
            // 匹配方案需要逐行判断
            Set<String> algoInvFields = new HashSet<>(2);
            // Each e_invoicefield names an invoice-side item the match scheme compares. Values
            // with the total_ prefix drive the header checks, and the plain ones drive the row
            // checks.
            for (DynamicObject matchSchemeAlgoRow : matchSchemeAlgoEntry) {
                algoInvFields.add(matchSchemeAlgoRow.getString("e_invoicefield"));
            }
            // Type ids listed in the record's enabled scheme rules. The set stays empty when there
            // is no scheme or the scheme is disabled, and then every item falls to exact
            // comparison.
            Set<Long> toleranceTypeIdSet = new HashSet<>(8);
            if (!ObjectUtils.isEmpty(toleranceScheme)) {
                Long toleranceSchemeId = toleranceScheme.getLong("id");
                DynamicObject queryTolerance = toleranceSchemeMap.get(toleranceSchemeId);
                if (!ObjectUtils.isEmpty(queryTolerance)) {
                    DynamicObjectCollection toleranceRuleColl = queryTolerance.getDynamicObjectCollection("entry");
                    for (DynamicObject toleranceRule : toleranceRuleColl) {
                        long toleranceTypeId = toleranceRule.getLong("e_tolerancetypeid.id");
                        toleranceTypeIdSet.add(toleranceTypeId);
                    }
                }
            }
            // Per-object amount info is stored as JSON text on the record and parsed with
            // fastjson. The loop below sums it into the matched-object side of each header
            // comparison.
            String infoStr = matchRecord.getString("matchentryamtinfo_tag");
            List<MatchObjectEntryAmtInfo> matchObjectEntryAmtInfos =
                JSON.parseArray(infoStr, MatchObjectEntryAmtInfo.class);
            BigDecimal matchObjectAmtTotal = BigDecimal.ZERO; // 金额合计
            BigDecimal matchObjectTaxTotal = BigDecimal.ZERO; // 税额合计
            BigDecimal matchObjectPriceTaxTotal = BigDecimal.ZERO; // 价税合计
            // The invoice-side totals that are compared with the summed matched-object totals.
            BigDecimal invAmtTotal = matchRecord.getBigDecimal("amttotal");
            BigDecimal invTaxTotal = matchRecord.getBigDecimal("taxtotal");
            BigDecimal invPriceTaxTotal = matchRecord.getBigDecimal("pricetotal");
            // For example, two objects with amtTotal 100 and 50 sum to 150, and this is compared
            // with amttotal.
            for (MatchObjectEntryAmtInfo matchObjectEntryAmtInfo : matchObjectEntryAmtInfos) {
                matchObjectAmtTotal = matchObjectAmtTotal.add(matchObjectEntryAmtInfo.getAmtTotal());
                matchObjectTaxTotal = matchObjectTaxTotal.add(matchObjectEntryAmtInfo.getTaxTotal());
                matchObjectPriceTaxTotal = matchObjectPriceTaxTotal.add(matchObjectEntryAmtInfo.getPriceTaxTotal());
            }
            // No scheme on the record, so the comparison is exact: any nonzero difference on an
            // item the match scheme compares is an error.
            if (ObjectUtils.isEmpty(toleranceScheme)) {
                StringBuilder totalErrStr = new StringBuilder();
                // 总匹配金额和匹配方案交集为非空，校验总匹配金额
                if (algoInvFields.contains("total_curmatchamt_i")
                    && invAmtTotal.compareTo(matchObjectAmtTotal) != 0) {
                    // Each failing item appends its text to a single builder, so the record gets
                    // one combined header message.
                    totalErrStr.append(ResManager.loadKDString("总匹配金额差异", "InvoiceMatchAmountDiffValidator_3", "fi-ap-opplugin"));
                }
                if (algoInvFields.contains("total_curmatchtax_i")
                    && invTaxTotal.compareTo(matchObjectTaxTotal) != 0) {
                    // Adds the "、" separator only once text exists. For example, failing amount
                    // and tax gives "总匹配金额差异、总匹配税额差异".
                    if (totalErrStr.length() > 0) {
                        totalErrStr.append("、");
                    }
                    totalErrStr.append(ResManager.loadKDString("总匹配税额差异", "InvoiceMatchAmountDiffValidator_4", "fi-ap-opplugin"));
                }
                if (algoInvFields.contains("total_curmatchtotalamt_i")
                    && invPriceTaxTotal.compareTo(matchObjectPriceTaxTotal) != 0) {
                    if (totalErrStr.length() > 0) {
                        totalErrStr.append("、");
                    }
                    totalErrStr.append(ResManager.loadKDString("总匹配价税合计差异", "InvoiceMatchAmountDiffValidator_5", "fi-ap-opplugin"));
                }
                // Raises at most one header message per record, listing every failing total.
                if (totalErrStr.length() > 0) {
                    addFatalErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                        "“%1$s”超过容差范围，若发票与匹配对象无误，请修改容差方案或修改匹配对象的本次匹配额度后重试。",
                        "InvoiceMatchAmountDiffValidator_6", "fi-ap-opplugin"), totalErrStr.toString()));
                }
                // Row checks run only in detail match mode. In any other mode only the totals are
                // checked.
                if (MatchMode.DETAIL.VALUE().equals(matchMode)) {
                    // 逐行判断行级
                    for (int i = 0; i < invEntry.size(); i++) {
                        DynamicObject invRow = (DynamicObject)invEntry.get(i);
                        StringBuilder detailErrStr = new StringBuilder();
                        // 判断是否有 基本数量差异
                        BigDecimal baseQtyDiff = invRow.getBigDecimal("baseqtydiff_i");
                        // A nonzero base quantity difference is raised as its own message whatever
                        // the match scheme compares, and the row's amount checks still run after
                        // it.
                        if (baseQtyDiff.compareTo(BigDecimal.ZERO) != 0) {
                            addFatalErrorMessage(dataEntity,
                                String.format(ResManager.loadKDString("收票单第%1$s行存在“基本数量差异”，不允许匹配。",
                                    "InvoiceMatchAmountDiffValidator_8", "fi-ap-opplugin"), i + 1));
                        }
                        // The row differences amtdiff_i, taxdiff_i and pricetotaldiff_i are read
                        // from the invoice row itself. Only a nonzero value counts as a
                        // difference.
                        if (algoInvFields.contains("curmatchamt_i")) {
                            BigDecimal amtDiff = invRow.getBigDecimal("amtdiff_i");
                            if (amtDiff.compareTo(BigDecimal.ZERO) != 0) {
                                detailErrStr.append(ResManager.loadKDString("匹配金额差异", "InvoiceMatchAmountDiffValidator_0", "fi-ap-opplugin"));
                            }
                        }
                        if (algoInvFields.contains("curmatchtax_i")) {
                            BigDecimal taxDiff = invRow.getBigDecimal("taxdiff_i");
                            if (taxDiff.compareTo(BigDecimal.ZERO) != 0) {
                                if (detailErrStr.length() > 0) {
                                    detailErrStr.append("、");
                                }
                                detailErrStr.append(ResManager.loadKDString("匹配税额差异", "InvoiceMatchAmountDiffValidator_1", "fi-ap-opplugin"));
                            }
                        }
                        if (algoInvFields.contains("curmatchtotalamt_i")) {
                            BigDecimal totalAmtDiff = invRow.getBigDecimal("pricetotaldiff_i");
                            if (totalAmtDiff.compareTo(BigDecimal.ZERO) != 0) {
                                if (detailErrStr.length() > 0) {
                                    detailErrStr.append("、");
                                }
                                detailErrStr.append(ResManager.loadKDString("匹配价税合计差异", "InvoiceMatchAmountDiffValidator_2", "fi-ap-opplugin"));
                            }
                        }
                        //如果行级控制，无差异，直接跳过
                        if (detailErrStr.length() > 0) {
                            // One message per failing row, with the 1-based row number and every
                            // failing item for that row.
                            addFatalErrorMessage(dataEntity,
                                String.format(
                                    ResManager.loadKDString(
                                        "收票单第%1$s行：%2$s超过容差范围，若发票与匹配对象无误，请修改容差方案或修改对应匹配对象的本次匹配额度后重试。",
                                        "InvoiceMatchAmountDiffValidator_7", "fi-ap-opplugin"),
                                    i + 1, detailErrStr.toString()));
                        }
                    }
                }
            } else {
                // Collects the tolerance-service requests for this record. Header requests carry
                // pk 0 and row requests carry their 1-based row number.
                List<Map<String, Object>> resultMap = new ArrayList<>(8);
                StringBuilder totalErrStr = new StringBuilder();
                // Header request dimensions come from the invoice of the first invoice_e row, so
                // invEntry must hold at least one row in this branch.
                DynamicObject invoice = invoiceMap.get(((DynamicObject)invEntry.get(0)).getLong("id_i"));
                // Index 0 becomes pk 0, which toleranceMessage uses as the key for header
                // messages.
                Map<String, Object> paramMap = buildPulicParam(invoice, 0);
                // 物料和物料组默认为空，单据体各行时初始化为各行的物料和物料分组
                paramMap.put("bd_material", "");
                paramMap.put("bd_materialgroup", "");
                // 容差方案中比较项，根据算法字段重点校验，符合才进行处理
                if (algoInvFields.contains("total_curmatchamt_i")) {
                    // If the scheme has a rule of this type, the comparison goes to the service;
                    // otherwise the totals are compared exactly, as in the no-scheme branch.
                    Long typeId = toleranceTypeNumIdMap.get(HEADAMTTOLERANCETYPE);
                    if (toleranceTypeIdSet.contains(typeId)) {
                        // Each request gets its own copy of the shared parameters, so the values
                        // set next do not leak into other requests.
                        Map<String, Object> tempParamMap = new HashMap<>(16);
                        tempParamMap.putAll(paramMap);
                        // For header requests the control value is the summed matched-object total
                        // and the contrast value is the invoice total.
                        tempParamMap.put("controlvalue", matchObjectAmtTotal);
                        tempParamMap.put("contrastvalue", invAmtTotal);
                        // toleranceMessage maps the pair ("curmatchamt_a", "amttotal") back to the
                        // total amount text.
                        tempParamMap.put("controlitem", "curmatchamt_a");
                        tempParamMap.put("contrastitem", "amttotal");
                        resultMap.add(tempParamMap);
                    } else {
                        if (invAmtTotal.compareTo(matchObjectAmtTotal) != 0) {
                            totalErrStr.append(ResManager.loadKDString("总匹配金额差异", "InvoiceMatchAmountDiffValidator_3", "fi-ap-opplugin"));
                        }
                    }
                }
                if (algoInvFields.contains("total_curmatchtax_i")) {
                    // Same routing as the amount check, with the tax totals and the pair
                    // ("curmatchtax_a", "taxtotal").
                    Long typeId = toleranceTypeNumIdMap.get(HEADTAXTOLERANCETYPE);
                    if (toleranceTypeIdSet.contains(typeId)) {
                        Map<String, Object> tempParamMap = new HashMap<>(16);
                        tempParamMap.putAll(paramMap);
                        tempParamMap.put("controlvalue", matchObjectTaxTotal);
                        tempParamMap.put("contrastvalue", invTaxTotal);
                        tempParamMap.put("controlitem", "curmatchtax_a");
                        tempParamMap.put("contrastitem", "taxtotal");
                        resultMap.add(tempParamMap);
                    } else {
                        if (invTaxTotal.compareTo(matchObjectTaxTotal) != 0) {
                            if (totalErrStr.length() > 0) {
                                totalErrStr.append("、");
                            }
                            totalErrStr.append(ResManager.loadKDString("总匹配税额差异", "InvoiceMatchAmountDiffValidator_4", "fi-ap-opplugin"));
                        }
                    }
                }
                if (algoInvFields.contains("total_curmatchtotalamt_i")) {
                    // Same routing again, with the price-tax totals and the pair
                    // ("curmatchtotalamt_a", "pricetotal").
                    Long typeId = toleranceTypeNumIdMap.get(HEADPRICETAXTOTALTOLERANCETYPE);
                    if (toleranceTypeIdSet.contains(typeId)) {
                        Map<String, Object> tempParamMap = new HashMap<>(16);
                        tempParamMap.putAll(paramMap);
                        tempParamMap.put("controlvalue", matchObjectPriceTaxTotal);
                        tempParamMap.put("contrastvalue", invPriceTaxTotal);
                        tempParamMap.put("controlitem", "curmatchtotalamt_a");
                        tempParamMap.put("contrastitem", "pricetotal");
                        resultMap.add(tempParamMap);
                    } else {
                        if (invPriceTaxTotal.compareTo(matchObjectPriceTaxTotal) != 0) {
                            if (totalErrStr.length() > 0) {
                                totalErrStr.append("、");
                            }
                            totalErrStr.append(ResManager.loadKDString("总匹配价税合计差异", "InvoiceMatchAmountDiffValidator_5",
                                "fi-ap-opplugin"));
                        }
                    }
                }
                // 行级差异存储，key--单据体下标（从1开始），value--行级差异结果
                Map<Integer, StringBuilder> detailErrStrMap = new HashMap<>(2);
                // Row requests and exact row texts are built only in detail mode, so in other
                // modes only pk 0 results and header texts can occur.
                if (MatchMode.DETAIL.VALUE().equals(matchMode)) {
                    // 逐行判断行级
                    for (int i = 0; i < invEntry.size(); i++) {
                        DynamicObject invRow = (DynamicObject)invEntry.get(i);
                        long invId = invRow.getLong("id_i");
                        // May be null if the invoice was not loaded. buildPulicParam then returns
                        // an empty map, so that row's requests carry no pk.
                        DynamicObject invoiceInfo = invoiceMap.get(invId);
                        StringBuilder detailErrStr = new StringBuilder();
                        // 判断是否有 基本数量差异
                        BigDecimal baseQtyDiff = invRow.getBigDecimal("baseqtydiff_i");
                        if (baseQtyDiff.compareTo(BigDecimal.ZERO) != 0) {
                            addFatalErrorMessage(dataEntity,
                                String.format(ResManager.loadKDString("收票单第%1$s行存在“基本数量差异”，不允许匹配。",
                                    "InvoiceMatchAmountDiffValidator_8", "fi-ap-opplugin"), i + 1));
                        }
                        // 校验金额税额
                        BigDecimal amtDiff = invRow.getBigDecimal("amtdiff_i");
                        BigDecimal taxDiff = invRow.getBigDecimal("taxdiff_i");
                        BigDecimal priceTaxDiff = invRow.getBigDecimal("pricetotaldiff_i");
                        // 根据容差方案是否有效（已启用）
                        Long toleranceSchemeId = toleranceScheme.getLong("id");
                        DynamicObject queryTolerance = toleranceSchemeMap.get(toleranceSchemeId);
                        // When the scheme is missing or disabled, rows are compared exactly for
                        // the items the match scheme names. Items are skipped when the field set
                        // holds the exact value "total".
                        if (queryTolerance == null) {
                            //直接按各方案设置的类型判断明细差异：
                            if (algoInvFields.contains("curmatchamt_i")
                                && !algoInvFields.contains("total") && amtDiff
                                    .compareTo(BigDecimal.ZERO) != 0) {
                                detailErrStr.append(ResManager.loadKDString("匹配金额差异", "InvoiceMatchAmountDiffValidator_0", "fi-ap-opplugin"));
                            }
                            if (algoInvFields.contains("curmatchtax_i")
                                && !algoInvFields.contains("total") && taxDiff
                                    .compareTo(BigDecimal.ZERO) != 0) {
                                if (detailErrStr.length() > 0) {
                                    detailErrStr.append("、");
                                }
                                detailErrStr.append(ResManager.loadKDString("匹配税额差异", "InvoiceMatchAmountDiffValidator_1", "fi-ap-opplugin"));
                            }
                            if (algoInvFields.contains("curmatchtotalamt_i")
                                && !algoInvFields.contains("total") && priceTaxDiff
                                    .compareTo(BigDecimal.ZERO) != 0) {
                                if (detailErrStr.length() > 0) {
                                    detailErrStr.append("、");
                                }
                                detailErrStr.append(ResManager.loadKDString("匹配价税合计差异", "InvoiceMatchAmountDiffValidator_2", "fi-ap-opplugin"));
                            }
                            // Stored under the 1-based row number, even when empty, and merged
                            // with service results after the call.
                            detailErrStrMap.put(i + 1, detailErrStr);
                        } else {
                            // pk is set to i + 1, so service results for this row come back under
                            // the same key that detailErrStrMap uses.
                            Map<String, Object> entryParamMap = buildPulicParam(invoiceInfo, i + 1);
                            Long invRowMaterialId = invRow.getLong("material_i.id");
                            entryParamMap.put("bd_material", invRowMaterialId);
                            // Null when the material has no group rows in bd_materialgroupdetail.
                            entryParamMap.put("bd_materialgroup", materialIdToMaterialgroup.get(invRowMaterialId));
                            if (algoInvFields.contains("curmatchamt_i")
                                && !algoInvFields.contains("total")) {
                                Long typeId = toleranceTypeNumIdMap.get(DETAILAMTTOLERANCETYPE);
                                if (toleranceTypeIdSet.contains(typeId)) {
                                    Map<String, Object> tempParamMap = new HashMap<>(16);
                                    tempParamMap.putAll(entryParamMap);
                                    // A row request compares a zero control value with the negated
                                    // row difference. For example, an amtdiff_i of 5 is sent as
                                    // contrast value -5 against 0.
                                    tempParamMap.put("controlvalue", BigDecimal.ZERO);
                                    tempParamMap.put("contrastvalue", amtDiff.negate());
                                    tempParamMap.put("controlitem", "curmatchamt_a");
                                    // toleranceMessage maps the pair ("curmatchamt_a",
                                    // "curmatchamt_i") back to the row amount text.
                                    tempParamMap.put("contrastitem", "curmatchamt_i");
                                    resultMap.add(tempParamMap);
                                } else {
                                    if (amtDiff.compareTo(BigDecimal.ZERO) != 0) {
                                        detailErrStr.append(ResManager.loadKDString("匹配金额差异", "InvoiceMatchAmountDiffValidator_0", "fi-ap-opplugin"));
                                    }
                                }
                            }
                            if (algoInvFields.contains("curmatchtax_i")
                                && !algoInvFields.contains("total")) {
                                // Row tax check: goes to the service when the scheme lists this
                                // type, otherwise a nonzero taxdiff_i fails the row.
                                Long typeId = toleranceTypeNumIdMap.get(DETAILTAXTOLERANCETYPE);
                                if (toleranceTypeIdSet.contains(typeId)) {
                                    Map<String, Object> tempParamMap = new HashMap<>(16);
                                    tempParamMap.putAll(entryParamMap);
                                    tempParamMap.put("controlvalue", BigDecimal.ZERO);
                                    tempParamMap.put("contrastvalue", taxDiff.negate());
                                    tempParamMap.put("controlitem", "curmatchtax_a");
                                    tempParamMap.put("contrastitem", "curmatchtax_i");
                                    resultMap.add(tempParamMap);
                                } else {
                                    if (taxDiff.compareTo(BigDecimal.ZERO) != 0) {
                                        if (detailErrStr.length() > 0) {
                                            detailErrStr.append("、");
                                        }
                                        detailErrStr.append(ResManager.loadKDString("匹配税额差异", "InvoiceMatchAmountDiffValidator_1", "fi-ap-opplugin"));
                                    }
                                }
                            }
                            if (algoInvFields.contains("curmatchtotalamt_i")
                                && !algoInvFields.contains("total")) {
                                // Row price-tax check, routed the same way. The request keys are
                                // set in a different order, but the map contents match the other
                                // row requests.
                                Long typeId = toleranceTypeNumIdMap.get(DETAILPRICETAXTOTALTOLERANCETYPE);
                                if (toleranceTypeIdSet.contains(typeId)) {
                                    Map<String, Object> tempParamMap = new HashMap<>(16);
                                    tempParamMap.putAll(entryParamMap);
                                    tempParamMap.put("contrastvalue", priceTaxDiff.negate());
                                    tempParamMap.put("contrastitem", "curmatchtotalamt_i");
                                    tempParamMap.put("controlvalue", BigDecimal.ZERO);
                                    tempParamMap.put("controlitem", "curmatchtotalamt_a");
                                    resultMap.add(tempParamMap);
                                } else {
                                    if (priceTaxDiff.compareTo(BigDecimal.ZERO) != 0) {
                                        if (detailErrStr.length() > 0) {
                                            detailErrStr.append("、");
                                        }
                                        detailErrStr.append(ResManager.loadKDString("匹配价税合计差异", "InvoiceMatchAmountDiffValidator_2", "fi-ap-opplugin"));
                                    }
                                }
                            }
                            // Saved under the same row key as in the disabled-scheme path, so the
                            // merge loop below handles both paths alike.
                            detailErrStrMap.put(i + 1, detailErrStr);
                        }
                    }
                }
                // A fresh service instance is created for each record and receives every request
                // for that record in one call.
                ToleranceMatchService service = new ToleranceMatchService();
                Long toleranceSchemeId = toleranceScheme.getLong("id");
                // Logs the full request list, with dimensions, values and pk, for each record that
                // has a scheme.
                logger.info("InvoiceMatchAmountDiffValidator tolerance request param : " + resultMap.toString());
                List<Map<String, Object>> toleranceResult =
                    service.matchAndCompareComm(toleranceSchemeMap.get(toleranceSchemeId), resultMap);
                // Turns the service results into message text keyed by pk: 0 for the header, row
                // numbers for rows.
                Map<Integer, StringBuilder> errStrMap = toleranceMessage(toleranceResult, dataEntity);
                // Service header texts come after the exact-compare header texts. For example,
                // "总匹配金额差异" followed by service text "总匹配税额差异" gives "总匹配金额差异、总匹配税额差异".
                StringBuilder headErrStr = errStrMap.get(0) == null ? new StringBuilder() : errStrMap.get(0);
                if (totalErrStr.length() > 0 && headErrStr.length() > 0) {
                    totalErrStr.append("、");
                }
                totalErrStr.append(headErrStr);
                // One header message per record, raised only when either source produced text.
                if (totalErrStr.length() > 0) {
                    addFatalErrorMessage(dataEntity, String.format(ResManager
                        .loadKDString(
                            "“%1$s”超过容差范围，若发票与匹配对象无误，请修改容差方案或修改匹配对象的本次匹配额度后重试。",
                            "InvoiceMatchAmountDiffValidator_6", "fi-ap-opplugin"),
                        totalErrStr.toString()));
                }
                // Rows are reported only in detail mode, matching the mode in which row requests
                // were built.
                if (MatchMode.DETAIL.VALUE().equals(matchMode)) {
                    // 逐行判断行级
                    for (int i = 0; i < invEntry.size(); i++) {
                        // A row message is raised when the tolerance service flagged that row or
                        // an exact compare failed for it. When it is raised, the
                        // exact-compare failures stored for the row are shown in front of the
                        // service ones, joined by "、".
                        StringBuilder detailErrStr = detailErrStrMap.get(i + 1) == null ? new StringBuilder()
                            : detailErrStrMap.get(i + 1);
                        // Service texts for this row, taken from results whose pk equals i + 1.
                        StringBuilder errStr = errStrMap.get(i + 1) == null ? new StringBuilder() : errStrMap.get(i + 1);
                        // 差异信息
                        if (detailErrStr.length() > 0 && errStr.length() > 0) {
                            detailErrStr.append("、");
                        }
                        detailErrStr.append(errStr);
                        // 该行有差异则提示
                        if (detailErrStr.length() > 0) {
                            addFatalErrorMessage(dataEntity, String.format(
                                ResManager.loadKDString(
                                    "收票单第%1$s行：%2$s超过容差范围，若发票与匹配对象无误，请修改容差方案或修改对应匹配对象的本次匹配额度后重试。",
                                    "InvoiceMatchAmountDiffValidator_7", "fi-ap-opplugin"),
                                i + 1, detailErrStr.toString()));
                        }
                    }
                }
            }
        }
    }
    // 根据容差校验返回的集合组装差异信息
    private Map<Integer, StringBuilder> toleranceMessage(List<Map<String, Object>> toleranceResult,
        ExtendedDataEntity dataEntity) {
        // key--单据体的行索引（0）代表了表头，value--对应行的校验结果集
        if (ObjectUtils.isEmpty(toleranceResult)) {
            // With no results an empty map is returned, so callers' lookups give null and they
            // fall back to empty builders.
            return new HashMap<>(2);
        }
        // Logs the raw service results before they are turned into message text.
        logger.info("InvoiceMatchAmountDiffValidator toleranceMessage toleranceResult is " + toleranceResult.toString());
        Map<Integer, StringBuilder> errStrMap = new HashMap<>(2);
        for (Map<String, Object> resultMap : toleranceResult) {
            String controlItem = (String)resultMap.get("controlitem");
            String contrastItem = (String)resultMap.get("contrastitem");
            // pk is the index set by buildPulicParam: 0 for header requests and the 1-based row
            // number for row requests.
            int index = (Integer)resultMap.get("pk");
            // getOrDefault can hand back a new builder that is not stored yet. The put below
            // stores it, so several results for one pk end up in the same builder.
            StringBuilder errStr = errStrMap.getOrDefault(index, new StringBuilder());
            // The control/contrast pair picks the message, mirroring the pairs set when the
            // requests were built. The first three pairs are row items and the last three are
            // totals.
            if ("curmatchamt_a".equals(controlItem) && "curmatchamt_i".equals(contrastItem)) {
                if (errStr.length() > 0) {
                    errStr.append("、");
                }
                errStr.append(ResManager.loadKDString("匹配金额差异", "InvoiceMatchAmountDiffValidator_0", "fi-ap-opplugin"));
            } else if ("curmatchtax_a".equals(controlItem)
                && "curmatchtax_i".equals(contrastItem)) {
                if (errStr.length() > 0) {
                    errStr.append("、");
                }
                errStr.append(ResManager.loadKDString("匹配税额差异", "InvoiceMatchAmountDiffValidator_1", "fi-ap-opplugin"));
            } else if ("curmatchtotalamt_a".equals(controlItem)
                && "curmatchtotalamt_i".equals(contrastItem)) {
                if (errStr.length() > 0) {
                    errStr.append("、");
                }
                errStr.append(ResManager.loadKDString("匹配价税合计差异", "InvoiceMatchAmountDiffValidator_2", "fi-ap-opplugin"));
            } else if ("curmatchamt_a".equals(controlItem)
                && "amttotal".equals(contrastItem)) {
                if (errStr.length() > 0) {
                    errStr.append("、");
                }
                errStr.append(ResManager.loadKDString("总匹配金额差异", "InvoiceMatchAmountDiffValidator_3", "fi-ap-opplugin"));
            } else if ("curmatchtax_a".equals(controlItem)
                && "taxtotal".equals(contrastItem)) {
                if (errStr.length() > 0) {
                    errStr.append("、");
                }
                errStr.append(ResManager.loadKDString("总匹配税额差异", "InvoiceMatchAmountDiffValidator_4", "fi-ap-opplugin"));
            } else if ("curmatchtotalamt_a".equals(controlItem)
                && "pricetotal".equals(contrastItem)) {
                if (errStr.length() > 0) {
                    errStr.append("、");
                }
                errStr.append(ResManager.loadKDString("总匹配价税合计差异", "InvoiceMatchAmountDiffValidator_5", "fi-ap-opplugin"));
            }
            // Stored even when the pair matched no branch, in which case the builder stays as it
            // was.
            errStrMap.put(index, errStr);
        }
        return errStrMap;
    }
    
    /**
     * Builds the dimension parameters a tolerance request is matched on: counterparty, currency,
     * org, precision and the pk index. For an empty invoice it returns an empty map, so only the
     * fields the caller adds afterwards are present.
     */
    private Map<String, Object> buildPulicParam(DynamicObject invoice, int index) {
        Map<String, Object> paramMap = new HashMap<>(16);
        if (!ObjectUtils.isEmpty(invoice)) {
            String asstactType = invoice.getString("asstacttype");
            Long asstactId = invoice.getLong("receivablessupp.id");
            DynamicObject currency = invoice.getDynamicObject("currency");
            Long orgId = invoice.getLong("org.id");
            // An asstacttype of "bd_supplier" files the counterparty id under bd_supplier. Any
            // other non-null type files it under bd_customer. The unused key is always put as
            // null.
            if (asstactType != null) {
                if ("bd_supplier".equals(asstactType)) {
                    paramMap.put("bd_supplier", asstactId);
                    paramMap.put("bd_customer", null);
                } else {
                    paramMap.put("bd_customer", asstactId);
                    paramMap.put("bd_supplier", null);
                }
            } else {
                paramMap.put("bd_customer", null);
                paramMap.put("bd_supplier", null);
            }
            // The currency must be present, since its id and amtprecision are read without a
            // check. amtprecision is passed on as precision.
            paramMap.put("bd_currency", currency.getLong("id"));
            paramMap.put("bos_org", orgId);
            paramMap.put("precision", currency.getInt("amtprecision"));
            // The index the tolerance result is keyed back on, as read in toleranceMessage.
            paramMap.put("pk", index);
        }
        return paramMap;
    }
    
    private void buildMaterialGroupMap(DynamicObject[] invoices) {
        // Collects material ids from every entry row of every loaded invoice, so the groups load
        // in one query.
        Set<Long> materialIdSet = new HashSet<>(invoices.length);
        for (DynamicObject invoice : invoices) {
            DynamicObjectCollection entryColl = invoice.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entryColl) {
                materialIdSet.add(entry.getLong("material.id"));
            }
        }
        // @formatter:off
        DynamicObjectCollection materialGourpColl = QueryServiceHelper.query("bd_materialgroupdetail", "material,group",
            new QFilter[] {new QFilter("material", "in", materialIdSet)});
        // @formatter:on
        if (!ObjectUtils.isEmpty(materialGourpColl)) {
            // Each detail row links one material to one group, so a material can appear on several
            // rows.
            for (DynamicObject materialGroup : materialGourpColl) {
                Long queryMaterialId = materialGroup.getLong("material");
                List<Long> materialGroupIds = materialIdToMaterialgroup.get(queryMaterialId);
                // The first group seen for a material creates its list. Later rows for the same
                // material append to it, so a material in two groups maps to both group ids.
                if (materialGroupIds == null) {
                    materialGroupIds = new ArrayList<>(16);
                    materialGroupIds.add(materialGroup.getLong("group"));
                    materialIdToMaterialgroup.put(queryMaterialId, materialGroupIds);
                } else {
                    materialGroupIds.add(materialGroup.getLong("group"));
                }
            }
        }
    }
    
    /**
     * Resolves the six tolerance type numbers to ids through the platform cache. Only enabled
     * types are kept.
     */
    private Map<String, Long> getToleranceType() {
        Map<String, Long> toleranceTypeNumIdMap = new HashMap<>(8);
        QFilter toleranceTypeFilter = new QFilter("enable", "=", Boolean.TRUE);
        // The in-filter takes the fixed set of six numbers. Any other type in ap_tolerancetype is
        // never looked up.
        toleranceTypeFilter.and(new QFilter("number", "in", getDefaultToleranceTypeNum()));
        Map<Object, DynamicObject> queryToleranceTypeMap = BusinessDataServiceHelper
            .loadFromCache("ap_tolerancetype", "id,number", new QFilter[] {toleranceTypeFilter});
        for (Map.Entry<Object, DynamicObject> entry : queryToleranceTypeMap.entrySet()) {
            DynamicObject toleranceType = entry.getValue();
            long id = toleranceType.getLong("id");
            String number = toleranceType.getString("number");
            // Keyed by number so that diffValidator can look types up by the constants. A number
            // with no enabled type has no entry.
            toleranceTypeNumIdMap.put(number, id);
        }
        return toleranceTypeNumIdMap;
    }
    
    /**
     * Builds the six numbers, for header and row amount, tax and price-tax total, that
     * getToleranceType filters on.
     */
    private Set<String> getDefaultToleranceTypeNum() {
        Set<String> toleranceTypeNumSet = new HashSet<>(8);
        toleranceTypeNumSet.add(DETAILAMTTOLERANCETYPE);// >064_S
        toleranceTypeNumSet.add(DETAILTAXTOLERANCETYPE);// >065_S
        toleranceTypeNumSet.add(DETAILPRICETAXTOTALTOLERANCETYPE);// >059_S
        toleranceTypeNumSet.add(HEADAMTTOLERANCETYPE);// >060_S
        toleranceTypeNumSet.add(HEADTAXTOLERANCETYPE);// >061_S
        toleranceTypeNumSet.add(HEADPRICETAXTOTALTOLERANCETYPE);// >062_S
        return toleranceTypeNumSet;
    }
    
    /**
     * Loads the schemes referenced by the batch's records through the platform cache, keyed by id.
     * Schemes that are not enabled are filtered out, which is why later lookups can return null.
     */
    private Map<Long, DynamicObject> getToleranceScheme(Set<Long> toleranceIdSet) {
        Map<Long, DynamicObject> toleranceSchemeMap = new HashMap<>(toleranceIdSet.size());
        QFilter toleranceFilter = new QFilter("id", "in", toleranceIdSet);
        // The enable filter narrows the id list, so a disabled scheme has no entry and its records
        // get row checks without tolerance.
        toleranceFilter.and(new QFilter("enable", "=", Boolean.TRUE));
        // @formatter:off
        Map<Object, DynamicObject> qureyToleranceMap =
            BusinessDataServiceHelper.loadFromCache("ap_tolerancescheme", new QFilter[] {toleranceFilter});
        // @formatter:on
        for (Map.Entry<Object, DynamicObject> entry : qureyToleranceMap.entrySet()) {
            DynamicObject toleraceScheme = entry.getValue();
            // Keyed by the scheme's own id, which is the id diffValidator reads from each record's
            // tolerancescheme.
            long id = toleraceScheme.getLong("id");
            toleranceSchemeMap.put(id, toleraceScheme);
        }
        return toleranceSchemeMap;
    }
    


}
