/*
 * Checks invoice match records before a match goes through. Each failing record gets error
 * messages, and a failed check never stops the later ones. validate loads the referenced invoices
 * and then runs five checks in a fixed order. They cover usable relation and schemes,
 * invoice-versus-match-object differences, invoice state and unchanged snapshots, non-zero current
 * match values required by the scheme formulas, and currency consistency. The difference check
 * fills the material-to-group cache that its row requests read. It also sends tolerance requests
 * to ToleranceMatchService and turns the returned results into errors through toleranceMessage.
 * Match object entries are reached through a letter suffix from getSuffix.
 */
package kd.fi.ap.opplugin.invoicematchv2.validator;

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
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.business.invoicematchv2.bean.MatchBizType;
import kd.fi.ap.business.invoicematchv2.bean.MatchMode;
import kd.fi.ap.business.invoicematchv2.bean.MatchObjectEntryAmtInfo;
import kd.fi.ap.business.invoicematchv2.consts.InvoiceMatchConst;
import kd.fi.ap.business.invoicematchv2.service.helper.MatchRelationServiceHelper;
import kd.fi.ap.business.invoicematchv2.service.helper.MatchSchemeServiceHelper;
import kd.fi.ap.mservice.ToleranceMatchService;
import kd.fi.ap.piaozone.ReplaceInvoiceHelper;

/**
 * Works as a platform validator. getDataEntities and this.dataEntities supply the records under
 * check, and addErrorMessage attaches a message to one record. No method here returns a pass or
 * fail value; errors are the only outcome.
 */
public class InvoiceMatchCommonValidator extends AbstractValidator {

    /**
     * Records the tolerance requests sent to ToleranceMatchService and the results that come back,
     * so a tolerance failure can be traced from the log.
     */
    private static Log logger = LogFactory.getLog(InvoiceMatchCommonValidator.class);

    /**
     * 物料ID跟物料分组ID组合而成的缓存map
     */
    private Map<Long, List<Long>> materialIdToMaterialgroup = new HashMap<>(16);

    /*单价容差类型*/
    private static final String PRICETOLERANCETYPE = "063_S";
    /*明细金额容差类型*/
    private static final String DETAILAMTTOLERANCETYPE = "064_S";
    /*明细税额容差类型*/
    private static final String DETAILTAXTOLERANCETYPE = "065_S";
    /*明细价税合计容差类型*/
    private static final String DETAILPRICETAXTOTALTOLERANCETYPE = "059_S";
    /*整单金额容差类型*/
    private static final String HEADAMTTOLERANCETYPE = "060_S";
    /*整单税额容差类型*/
    private static final String HEADTAXTOLERANCETYPE = "061_S";
    /*整单价税合计容差类型*/
    private static final String HEADPRICETAXTOTALTOLERANCETYPE = "062_S";

    /**
     * The invoice query selects entry fields, so it returns one row per invoice entry with the
     * header fields repeated on each row; invoiceValidator depends on that shape. The query runs
     * before any check. Every check then runs even after an earlier one has added errors, so one
     * record can collect messages from several checks.
     */
    @Override
    public void validate() {
        // 获取校验单据信息
        ExtendedDataEntity[] dataEntities = getDataEntities();

        // 收集发票ID
        Set<Long> invIds = new HashSet<>(2);
        // Ids from all records go into one set, so an invoice shared by several records is queried
        // once.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject matchRecord = dataEntity.getDataEntity();
            DynamicObjectCollection invEntry = matchRecord.getDynamicObjectCollection("invoice_e");
            for (DynamicObject invRow : invEntry) {
                // id_i on each invoice row is the invoice id; several rows of one invoice add it
                // only once.
                invIds.add(invRow.getLong("id_i"));
            }
        }
        // One query covers every record, so the invoice table is read once however many records
        // are validated.
        DynamicObjectCollection invoices = QueryServiceHelper.query("ap_invoice",
                "id,billno,billstatus,ismatched,invoicestatus,org,currency,asstacttype,receivablessupp,amount,tax,pricetaxtotal,entry.id,entry.e_unrelatedamt,entry.e_pricetaxtotal,entry.e_amount,entry.e_tax,entry.quantity,entry.e_baseunitqty",
                new QFilter[]{new QFilter("id", "in", invIds)});
        // 是否启用校验
        enableValidator();

        // 差异校验
        diffValidator();

        // 收票单校验
        invoiceValidator(invoices);

        // 匹配公式设置合法性校验
        matchObjectValidator();

        // 异币种校验
        currencyValidator();
    }

    /**
     * 是否启用+是否存在校验
     */
    private void enableValidator() {
        // Ids of each kind are gathered first so relations, schemes and tolerance schemes are each
        // loaded once for all records, not once per record.
        Set<Long> matchRelationIds = new HashSet<>(2);
        Set<Long> matchSchemeIds = new HashSet<>(2);
        Set<Long> toleranceSchemeIds = new HashSet<>(2);
        ExtendedDataEntity[] dataEntities = this.dataEntities;
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject matchRecord = dataEntity.getDataEntity();
            matchRelationIds.add(matchRecord.getLong("matchrelation.id"));
            matchSchemeIds.add(matchRecord.getLong("matchscheme.id"));
            // The tolerance scheme is optional; a record without one adds no id here and is not
            // checked for it below.
            DynamicObject toleranceScheme = matchRecord.getDynamicObject("tolerancescheme");
            if (!ObjectUtils.isEmpty(toleranceScheme)) {
                toleranceSchemeIds.add(toleranceScheme.getLong("id"));
            }
        }
        // The returned maps are keyed by id. An id missing from a map is what the loop below
        // treats as unusable.
        Map<Object, DynamicObject> matchRelationMap = MatchRelationServiceHelper
                .loadMatchRelationByIds(matchRelationIds);
        Map<Object, DynamicObject> matchSchemeMap = MatchSchemeServiceHelper.loadMatchSchemeByIds(matchSchemeIds);
        // Only enabled tolerance schemes are loaded. A scheme that exists but is disabled is
        // therefore absent from this map and is reported the same way as a missing one.
        Map<Object, DynamicObject> toleranceSchemeMap = BusinessDataServiceHelper.loadFromCache("ap_tolerancescheme",
                new QFilter[]{new QFilter("id", "in", toleranceSchemeIds), new QFilter("enable", "=", Boolean.TRUE)});

        // Second pass: each record is judged against the maps loaded once above.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject matchRecord = dataEntity.getDataEntity();
            StringBuilder errStr = new StringBuilder();
            long matchRelationId = matchRecord.getLong("matchrelation.id");
            // An empty lookup marks the relation as unusable. Each unusable item adds its label to
            // one combined message.
            if (ObjectUtils.isEmpty(matchRelationMap.get(matchRelationId))) {
                errStr.append(ResManager.loadKDString("匹配关系", "InvoiceMatchCommonValidator_0", "fi-ap-opplugin"));
            }
            long matchSchemeId = matchRecord.getLong("matchscheme.id");
            if (ObjectUtils.isEmpty(matchSchemeMap.get(matchSchemeId))) {
                // The separator is added only when a label is already present. With the relation
                // and the tolerance scheme both unusable, the text is those two labels joined by a
                // single separator, with none leading or trailing.
                if (errStr.length() > 0) {
                    errStr.append("、");
                }
                errStr.append(ResManager.loadKDString("匹配方案", "InvoiceMatchCommonValidator_1", "fi-ap-opplugin"));
            }
            // Records with no tolerance scheme skip this part, so an absent scheme is never an
            // error here.
            DynamicObject toleranceScheme = matchRecord.getDynamicObject("tolerancescheme");
            if (!ObjectUtils.isEmpty(toleranceScheme)) {
                long toleranceSchemeId = toleranceScheme.getLong("id");
                if (ObjectUtils.isEmpty(toleranceSchemeMap.get(toleranceSchemeId))) {
                    if (errStr.length() > 0) {
                        errStr.append("、");
                    }
                    errStr.append(ResManager.loadKDString("容差方案", "InvoiceMatchCommonValidator_2", "fi-ap-opplugin"));
                }
            }
            // At most one message per record, naming every unusable item at once.
            if (errStr.length() > 0) {
                addErrorMessage(dataEntity,
                        String.format(
                                ResManager.loadKDString("“%1$s”已禁用，不允许匹配。", "InvoiceMatchCommonValidator_3",
                                        "fi-ap-opplugin"),
                                errStr.toString()));
            }
        }
    }

    /**
     * 差异校验
     */
    private void diffValidator() {
        // Finds differences between the invoice side and the match objects for each record.
        // Depending on mode and scheme, it either fails them directly or turns them into tolerance
        // requests. The requests of one record are sent together at the end of that record's pass.
        ExtendedDataEntity[] dataEntities = this.dataEntities;
        Set<Long> invIds = new HashSet<>(2);
        // Tolerance scheme ids from all records are gathered so the enabled schemes are loaded
        // once.
        Set<Long> toleranceIdSet = new HashSet<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject matchRecord = dataEntity.getDataEntity();
            DynamicObject toleranceScheme = matchRecord.getDynamicObject("tolerancescheme");
            DynamicObjectCollection invEntry = matchRecord.getDynamicObjectCollection("invoice_e");
            // Invoice ids collected here decide which invoices, with their entry materials, are
            // loaded below.
            for (DynamicObject invRow : invEntry) {
                invIds.add(invRow.getLong("id_i"));
            }
            if (!ObjectUtils.isEmpty(toleranceScheme)) {
                toleranceIdSet.add(toleranceScheme.getLong("id"));
            }
        }
        // getToleranceScheme keeps only enabled schemes. A record whose scheme is disabled
        // therefore gets null when it looks the scheme up later.
        Map<Long, DynamicObject> toleranceSchemeMap = getToleranceScheme(toleranceIdSet);
        // Maps each enabled preset tolerance type number to its id. For a disabled type the lookup
        // yields null, which no type id set contains, so that check takes the strict branch.
        Map<String, Long> toleranceTypeNumIdMap = getToleranceType();
        // Loaded with entry materials so buildMaterialGroupMap can fill materialIdToMaterialgroup
        // before any row request reads it.
        DynamicObject[] invoices = BusinessDataServiceHelper.load("ap_invoice",
                "id,billno,material,asstacttype,receivablessupp,currency,org",
                new QFilter[]{new QFilter("id", "in", invIds)});
        // Keyed by invoice id for lookups from the id_i of each invoice row and from
        // entry-to-invoice mappings.
        Map<Long, DynamicObject> invoiceMap = Arrays.stream(invoices)
                .collect(Collectors.toMap(e -> e.getLong("id"), e -> e));
        // Must run before the per-record loop, because row requests read material groups from the
        // cache it fills.
        buildMaterialGroupMap(invoices);

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject matchRecord = dataEntity.getDataEntity();
            DynamicObject matchRelation = matchRecord.getDynamicObject("matchrelation");
            DynamicObject matchScheme = matchRecord.getDynamicObject("matchscheme");
            DynamicObject toleranceScheme = matchRecord.getDynamicObject("tolerancescheme");
            DynamicObjectCollection invEntry = matchRecord.getDynamicObjectCollection("invoice_e");
            // The mode decides which branch runs below. Header mode compares totals. Every other
            // mode compares invoice rows, and detail mode also compares match object prices.
            String matchMode = matchRecord.getString("matchmode");
            DynamicObjectCollection matchSchemeAlgoEntry = matchScheme
                    .getDynamicObjectCollection("matchobjectalgo_e");
            // Only invoice fields named in the scheme's formula rows are checked. A field missing
            // from this set is skipped by every difference check below.
            Set<String> algoInvFields = new HashSet<>(2);
            for (DynamicObject matchSchemeAlgoRow : matchSchemeAlgoEntry) {
                algoInvFields.add(matchSchemeAlgoRow.getString("e_invoicefield"));
            }
            // Holds the tolerance type ids that the record's scheme has rules for. It stays empty
            // when the record has no scheme or the scheme is disabled, and then every type check
            // below falls to its strict branch.
            Set<Long> toleranceTypeIdSet = new HashSet<>(8);
            if (!ObjectUtils.isEmpty(toleranceScheme)) {
                Long toleranceSchemeId = toleranceScheme.getLong("id");
                // Null for a disabled scheme, since toleranceSchemeMap holds only enabled ones.
                DynamicObject queryTolerance = toleranceSchemeMap.get(toleranceSchemeId);
                if (!ObjectUtils.isEmpty(queryTolerance)) {
                    DynamicObjectCollection toleranceRuleColl = queryTolerance.getDynamicObjectCollection("entry");
                    for (DynamicObject toleranceRule : toleranceRuleColl) {
                        long toleranceTypeId = toleranceRule.getLong("e_tolerancetypeid.id");
                        toleranceTypeIdSet.add(toleranceTypeId);
                    }
                }
            }
            // Tolerance requests for this record only. Each request is the invoice's public params
            // plus a control value, a contrast value and the control and contrast item keys.
            // toleranceMessage later matches on those keys.
            List<Map<String, Object>> resultMap = new ArrayList<>(8);
            // Both maps are keyed by invoice entry id. A match object row carries that id, so it
            // can find its invoice and its entry material.
            Map<Long, Long> invBillEntryIdAndIdMap = buildInvBillEntryIdAndIdRelation(invEntry);
            Map<Long, Long> invBillEntryIdAndEntryMaterialIdMap = buildInvBillEntryIdAndEntryMaterialRelation(invEntry);
            StringBuilder errStr = new StringBuilder();
            // Relation entry rows. Row 0 is skipped by every loop over match objects, and row i
            // from 1 upward maps to the match object entry named with suffix getSuffix(i).
            DynamicObjectCollection objectEntry = matchRelation.getDynamicObjectCollection("entry");
            // Price differences are checked only in detail mode, and only when the formula
            // includes price_i.
            if (MatchMode.DETAIL.VALUE().equals(matchMode)) {
                for (int i = 1; i < objectEntry.size(); i++) {
                    // For i = 2 the suffix is b, so the code reads matchobjectentry_b and the
                    // difference field pricediff_b.
                    String suffix = getSuffix(i);
                    DynamicObjectCollection matchObjectEntry = matchRecord
                            .getDynamicObjectCollection("matchobjectentry_" + suffix);
                    for (DynamicObject matchObjectRow : matchObjectEntry) {
                        if (algoInvFields.contains("price_i")) {
                            BigDecimal priceDiff = matchObjectRow.getBigDecimal("pricediff_" + suffix);
                            // Without a tolerance scheme, every match object row with a non-zero
                            // price difference adds its own message.
                            if (ObjectUtils.isEmpty(toleranceScheme)) {
                                if (priceDiff.compareTo(BigDecimal.ZERO) != 0) {
                                    addErrorMessage(dataEntity,
                                            String.format(ResManager.loadKDString(
                                                    "“%1$s”差异超过容差范围，不允许匹配。若发票与匹配对象无误，请选择容差方案或修改本次匹配额度后重试。",
                                                    "InvoiceMatchCommonValidator_9", "fi-ap-opplugin"),
                                                    ResManager.loadKDString("单价",
                                                            "InvoiceMatchCommonValidator_5", "fi-ap-opplugin")));
                                }
                            } else {
                                // With a scheme, a request is built only when the scheme has a
                                // rule of the price tolerance type. Otherwise this row's price is
                                // not checked at all in this branch.
                                Long typeId = toleranceTypeNumIdMap.get(PRICETOLERANCETYPE);
                                if (toleranceTypeIdSet.contains(typeId)) {
                                    // The match object row links back to an invoice entry. That
                                    // entry id finds both the invoice and the material for the
                                    // request.
                                    Long invEntryId = matchObjectRow.getLong("invoicebillentryid_" + suffix);
                                    Long invId = invBillEntryIdAndIdMap.get(invEntryId);
                                    // A row whose invoice entry id is not among this record's
                                    // invoice rows adds no request.
                                    if (invId != null) {
                                        Map<String, Object> paramMap = buildPulicParam(invoiceMap.get(invId));
                                        Long materialId = invBillEntryIdAndEntryMaterialIdMap
                                                .get(invEntryId);
                                        paramMap.put("bd_material", materialId);
                                        // The group lookup is skipped for a null material. A
                                        // material with no group in the cache also gives null.
                                        paramMap.put("bd_materialgroup",
                                                materialId != null
                                                        ? materialIdToMaterialgroup.get(materialId)
                                                        : null);
                                        // Control is zero and contrast is the negated difference.
                                        // A price difference of 0.5 is sent as contrast -0.5
                                        // against control 0. The price_a/price_i pair is what
                                        // toleranceMessage maps back to the price message.
                                        paramMap.put("controlvalue", BigDecimal.ZERO);
                                        paramMap.put("contrastvalue", priceDiff.negate());
                                        paramMap.put("controlitem", "price_a");
                                        paramMap.put("contrastitem", "price_i");
                                        resultMap.add(paramMap);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Header mode compares the invoice totals stored on the record with the sums of the
            // match object amounts held as JSON in matchentryamtinfo_tag.
            if (MatchMode.TOTAL.VALUE().equals(matchMode)) {
                String infoStr = matchRecord.getString("matchentryamtinfo_tag");
                List<MatchObjectEntryAmtInfo> matchObjectEntryAmtInfos = JSON.parseArray(infoStr,
                        MatchObjectEntryAmtInfo.class);
                BigDecimal matchObjectAmtTotal = BigDecimal.ZERO;
                BigDecimal matchObjectTaxTotal = BigDecimal.ZERO;
                BigDecimal matchObjectPriceTaxTotal = BigDecimal.ZERO;
                // The three invoice-side totals are the contrast values of header requests and the
                // left side of the strict comparisons.
                BigDecimal invAmtTotal = matchRecord.getBigDecimal("amttotal");
                BigDecimal invTaxTotal = matchRecord.getBigDecimal("taxtotal");
                BigDecimal invPriceTaxTotal = matchRecord.getBigDecimal("pricetotal");
                // Worked example: entry infos with amounts 60 and 40 sum to 100. Against an
                // invoice amount total of 100 there is no amount difference; against 99.5 there
                // is. Tax and price-tax totals are summed the same way.
                for (MatchObjectEntryAmtInfo matchObjectEntryAmtInfo : matchObjectEntryAmtInfos) {
                    matchObjectAmtTotal = matchObjectAmtTotal.add(matchObjectEntryAmtInfo.getAmtTotal());
                    matchObjectTaxTotal = matchObjectTaxTotal.add(matchObjectEntryAmtInfo.getTaxTotal());
                    matchObjectPriceTaxTotal = matchObjectPriceTaxTotal
                            .add(matchObjectEntryAmtInfo.getPriceTaxTotal());
                }
                // Without a scheme, each listed total that differs adds its label, and all of them
                // are reported in a single message.
                if (ObjectUtils.isEmpty(toleranceScheme)) {
                    // compareTo ignores scale, so 100.00 and 100 count as equal and only a real
                    // value difference is reported.
                    if (algoInvFields.contains("total_curmatchamt_i") && (invAmtTotal.compareTo(matchObjectAmtTotal) != 0)) {
                        errStr.append(ResManager.loadKDString("金额", "InvoiceMatchCommonValidator_6", "fi-ap-opplugin"));
                    }
                    if (algoInvFields.contains("total_curmatchtax_i") && (invTaxTotal.compareTo(matchObjectTaxTotal) != 0)) {
                        if (errStr.length() > 0) {
                            errStr.append("、");
                        }
                        errStr.append(ResManager.loadKDString("税额", "InvoiceMatchCommonValidator_7", "fi-ap-opplugin"));
                    }
                    if (algoInvFields.contains("total_curmatchtotalamt_i") && (invPriceTaxTotal.compareTo(matchObjectPriceTaxTotal) != 0)) {
                        if (errStr.length() > 0) {
                            errStr.append("、");
                        }
                        errStr.append(ResManager.loadKDString("价税合计", "InvoiceMatchCommonValidator_8", "fi-ap-opplugin"));
                    }
                    if (errStr.length() > 0) {
                        addErrorMessage(dataEntity,
                                String.format(
                                        ResManager.loadKDString(
                                                "“%1$s”差异超过容差范围，不允许匹配。若发票与匹配对象无误，请选择容差方案或修改本次匹配额度后重试。",
                                                "InvoiceMatchCommonValidator_9", "fi-ap-opplugin"),
                                        errStr.toString()));
                    }
                } else {
                    // Header requests take supplier or customer, currency, org, precision and bill
                    // number from the invoice of the first invoice row.
                    DynamicObject invoice = invoiceMap.get(invEntry.get(0).getLong("id_i"));
                    Map<String, Object> paramMap = buildPulicParam(invoice);
                    // 整单 处理，物料字段和物料分组字段传空
                    paramMap.put("bd_material", "");
                    paramMap.put("bd_materialgroup", "");

                    // For each header total there are two paths. If the scheme has the matching
                    // header tolerance type, a request is added with the match object sum as
                    // control and the invoice total as contrast. If it does not, any non-zero
                    // difference fails directly.
                    if (algoInvFields.contains("total_curmatchamt_i")) {
                        Long typeId = toleranceTypeNumIdMap.get(HEADAMTTOLERANCETYPE);
                        if (toleranceTypeIdSet.contains(typeId)) {
                            // Each request gets its own copy of the shared params, so the three
                            // header requests do not overwrite one another's values.
                            Map<String, Object> tempParamMap = new HashMap<>(16);
                            tempParamMap.putAll(paramMap);
                            tempParamMap.put("controlvalue", matchObjectAmtTotal);
                            tempParamMap.put("contrastvalue", invAmtTotal);
                            tempParamMap.put("controlitem", "curmatchamt_a");
                            tempParamMap.put("contrastitem", "amttotal");
                            resultMap.add(tempParamMap);
                        } else {
                            // Strict path: the scheme exists but has no rule of this type, so the
                            // totals must be exactly equal.
                            if (invAmtTotal.compareTo(matchObjectAmtTotal) != 0) {
                                addErrorMessage(dataEntity,
                                        ResManager.loadKDString("整单“金额差异”超过容差范围，若发票与匹配对象无误，请修改容差方案或修改本次匹配额度后重试。",
                                                "InvoiceMatchCommonValidator_24", "fi-ap-opplugin"));
                            }
                        }
                    }
                    // Tax total follows the same two paths, with the header tax tolerance type.
                    if (algoInvFields.contains("total_curmatchtax_i")) {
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
                                addErrorMessage(dataEntity,
                                        ResManager.loadKDString("整单“税额差异”超过容差范围，若发票与匹配对象无误，请修改容差方案或修改本次匹配额度后重试。",
                                                "InvoiceMatchCommonValidator_25", "fi-ap-opplugin"));
                            }
                        }
                    }
                    // Price-tax total follows the same two paths, with the header price-tax
                    // tolerance type.
                    if (algoInvFields.contains("total_curmatchtotalamt_i")) {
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
                                addErrorMessage(dataEntity,
                                        ResManager.loadKDString("整单“价税合计差异”超过容差范围，若发票与匹配对象无误，请修改容差方案或修改本次匹配额度后重试。",
                                                "InvoiceMatchCommonValidator_26", "fi-ap-opplugin"));
                            }
                        }
                    }
                }

            } else {
                // 逐行校验基本数量差异及金额、税额、价税合计差异
                for (int i = 0; i < invEntry.size(); i++) {
                    // Every mode except header mode checks each invoice row. i starts at zero, so
                    // the first row is reported as row 1.
                    DynamicObject invRow = invEntry.get(i);
                    long invId = invRow.getLong("id_i");
                    // Looked up from the invoices loaded at the start of this method, by the row's
                    // invoice id.
                    DynamicObject invoice = invoiceMap.get(invId);
                    String billNo = invoice.getString("billno");
                    BigDecimal baseQtyDiff = invRow.getBigDecimal("baseqtydiff_i");
                    // A non-zero base quantity difference fails the row outright. It also skips
                    // the row's amount, tax and total checks, with or without a scheme.
                    if (baseQtyDiff.compareTo(BigDecimal.ZERO) != 0) {
                        addErrorMessage(dataEntity, String.format(
                                ResManager.loadKDString("收票单“%1$s”，第%2$s行存在“基本数量差异”，不允许匹配。",
                                        "InvoiceMatchCommonValidator_4", "fi-ap-opplugin"),
                                billNo, i + 1));
                    } else {
                        // Without a scheme, each listed row field whose difference is non-zero
                        // adds its label for the combined message below.
                        if (ObjectUtils.isEmpty(toleranceScheme)) {
                            if (algoInvFields.contains("curmatchamt_i")) {
                                BigDecimal amtDiff = invRow.getBigDecimal("amtdiff_i");
                                if (amtDiff.compareTo(BigDecimal.ZERO) != 0) {
                                    if (errStr.length() > 0) {
                                        errStr.append("、");
                                    }
                                    errStr.append(ResManager.loadKDString("金额", "InvoiceMatchCommonValidator_6",
                                            "fi-ap-opplugin"));
                                }
                            }
                            if (algoInvFields.contains("curmatchtax_i")) {
                                BigDecimal taxDiff = invRow.getBigDecimal("taxdiff_i");
                                if (taxDiff.compareTo(BigDecimal.ZERO) != 0) {
                                    if (errStr.length() > 0) {
                                        errStr.append("、");
                                    }
                                    errStr.append(ResManager.loadKDString("税额", "InvoiceMatchCommonValidator_7",
                                            "fi-ap-opplugin"));
                                }
                            }
                            if (algoInvFields.contains("curmatchtotalamt_i")) {
                                BigDecimal totalAmtDiff = invRow.getBigDecimal("pricetotaldiff_i");
                                if (totalAmtDiff.compareTo(BigDecimal.ZERO) != 0) {
                                    if (errStr.length() > 0) {
                                        errStr.append("、");
                                    }
                                    errStr.append(ResManager.loadKDString("价税合计",
                                            "InvoiceMatchCommonValidator_8", "fi-ap-opplugin"));
                                }
                            }
                        } else {
                            // All three differences are read up front, because both the
                            // disabled-scheme path and the tolerance path use them.
                            BigDecimal amtDiff = invRow.getBigDecimal("amtdiff_i");
                            BigDecimal taxDiff = invRow.getBigDecimal("taxdiff_i");
                            BigDecimal priceTaxDiff = invRow.getBigDecimal("pricetotaldiff_i");
                            Long toleranceSchemeId = toleranceScheme.getLong("id");
                            DynamicObject queryTolerance = toleranceSchemeMap.get(toleranceSchemeId);
                            // 如果使用的tolerance被禁用，那差异只要不为0就不能匹配
                            if (queryTolerance == null) {
                                if (amtDiff.compareTo(BigDecimal.ZERO) != 0) {
                                    addErrorMessage(dataEntity, String.format(
                                            ResManager.loadKDString("收票单“%1$s”，“金额差异”超过容差范围，若发票与匹配对象无误，请修改容差方案或修改本次匹配额度后重试。",
                                                    "InvoiceMatchCommonValidator_21", "fi-ap-opplugin"),
                                            billNo));
                                }
                                if (taxDiff.compareTo(BigDecimal.ZERO) != 0) {
                                    addErrorMessage(dataEntity, String.format(
                                            ResManager.loadKDString("收票单“%1$s”，“税额差异”超过容差范围，若发票与匹配对象无误，请修改容差方案或修改本次匹配额度后重试。",
                                                    "InvoiceMatchCommonValidator_22", "fi-ap-opplugin"),
                                            billNo));
                                }
                                if (priceTaxDiff.compareTo(BigDecimal.ZERO) != 0) {
                                    addErrorMessage(dataEntity, String.format(
                                            ResManager.loadKDString("收票单“%1$s”，“价税合计差异”超过容差范围，若发票与匹配对象无误，请修改容差方案或修改本次匹配额度后重试。",
                                                    "InvoiceMatchCommonValidator_23", "fi-ap-opplugin"),
                                            billNo));
                                }
                                continue;
                            } else {
                                // Row requests carry the row's own material and that material's
                                // cached group ids, along with the invoice's public params.
                                Map<String, Object> paramMap = buildPulicParam(invoice);
                                Long invRowMaterialId = invRow.getLong("material_i.id");
                                paramMap.put("bd_material", invRowMaterialId);
                                paramMap.put("bd_materialgroup",
                                        materialIdToMaterialgroup.get(invRowMaterialId));
                                // The row rule applies only when the formula set has no field
                                // named exactly total. The type check then picks either a
                                // tolerance request or a strict comparison, as with header totals.
                                if (algoInvFields.contains("curmatchamt_i") && !algoInvFields.contains("total")) {
                                    Long typeId = toleranceTypeNumIdMap.get(DETAILAMTTOLERANCETYPE);
                                    if (toleranceTypeIdSet.contains(typeId)) {
                                        Map<String, Object> tempParamMap = new HashMap<>(16);
                                        tempParamMap.putAll(paramMap);
                                        // Control is zero against the negated row difference, as
                                        // for price. The curmatchamt_a/curmatchamt_i pair selects
                                        // the row amount message in toleranceMessage.
                                        tempParamMap.put("controlvalue", BigDecimal.ZERO);
                                        tempParamMap.put("contrastvalue", amtDiff.negate());
                                        tempParamMap.put("controlitem", "curmatchamt_a");
                                        tempParamMap.put("contrastitem", "curmatchamt_i");
                                        resultMap.add(tempParamMap);
                                    } else {
                                        if (amtDiff.compareTo(BigDecimal.ZERO) != 0) {
                                            addErrorMessage(dataEntity, String.format(
                                                    ResManager.loadKDString("收票单“%1$s”，“金额差异”超过容差范围，若发票与匹配对象无误，请修改容差方案或修改本次匹配额度后重试。",
                                                            "InvoiceMatchCommonValidator_21", "fi-ap-opplugin"),
                                                    billNo));
                                        }
                                    }
                                }
                                // Row tax follows the same pattern, with the detail tax tolerance
                                // type and the curmatchtax pair.
                                if (algoInvFields.contains("curmatchtax_i") && !algoInvFields.contains("total")) {
                                    Long typeId = toleranceTypeNumIdMap.get(DETAILTAXTOLERANCETYPE);
                                    if (toleranceTypeIdSet.contains(typeId)) {
                                        Map<String, Object> tempParamMap = new HashMap<>(16);
                                        tempParamMap.putAll(paramMap);
                                        tempParamMap.put("controlvalue", BigDecimal.ZERO);
                                        tempParamMap.put("contrastvalue", taxDiff.negate());
                                        tempParamMap.put("controlitem", "curmatchtax_a");
                                        tempParamMap.put("contrastitem", "curmatchtax_i");
                                        resultMap.add(tempParamMap);
                                    } else {
                                        if (taxDiff.compareTo(BigDecimal.ZERO) != 0) {
                                            addErrorMessage(dataEntity, String.format(
                                                    ResManager.loadKDString("收票单“%1$s”，“税额差异”超过容差范围，若发票与匹配对象无误，请修改容差方案或修改本次匹配额度后重试。",
                                                            "InvoiceMatchCommonValidator_22", "fi-ap-opplugin"),
                                                    billNo));
                                        }
                                    }
                                }
                                // Row price-tax total follows the same pattern, with the detail
                                // price-tax tolerance type and the curmatchtotalamt pair.
                                if (algoInvFields.contains("curmatchtotalamt_i") && !algoInvFields.contains("total")) {
                                    Long typeId = toleranceTypeNumIdMap.get(DETAILPRICETAXTOTALTOLERANCETYPE);
                                    if (toleranceTypeIdSet.contains(typeId)) {
                                        Map<String, Object> tempParamMap = new HashMap<>(16);
                                        tempParamMap.putAll(paramMap);
                                        tempParamMap.put("controlvalue", BigDecimal.ZERO);
                                        tempParamMap.put("contrastvalue", priceTaxDiff.negate());
                                        tempParamMap.put("controlitem", "curmatchtotalamt_a");
                                        tempParamMap.put("contrastitem", "curmatchtotalamt_i");
                                        resultMap.add(tempParamMap);
                                    } else {
                                        if (priceTaxDiff.compareTo(BigDecimal.ZERO) != 0) {
                                            addErrorMessage(dataEntity, String.format(
                                                    ResManager.loadKDString("收票单“%1$s”，“价税合计差异”超过容差范围，若发票与匹配对象无误，请修改容差方案或修改本次匹配额度后重试。",
                                                            "InvoiceMatchCommonValidator_23", "fi-ap-opplugin"),
                                                    billNo));
                                        }
                                    }
                                }

                            }
                        }
                        // Sends the combined message when labels were collected. Only the branch
                        // without a scheme appends labels, so with a scheme this adds nothing.
                        if (errStr.length() > 0) {
                            addErrorMessage(dataEntity,
                                    String.format(
                                            ResManager.loadKDString(
                                                    "“%1$s”差异超过容差范围，不允许匹配。若发票与匹配对象无误，请选择容差方案或修改本次匹配额度后重试。",
                                                    "InvoiceMatchCommonValidator_9", "fi-ap-opplugin"),
                                            errStr.toString()));
                        }

                    }
                }
            }
            // Requests go out only for records that have a scheme. For a disabled scheme the map
            // gives null, and the request list may be empty.
            if (!ObjectUtils.isEmpty(toleranceScheme)) {
                ToleranceMatchService service = new ToleranceMatchService();
                Long toleranceSchemeId = toleranceScheme.getLong("id");
                // Logs the full request list so the values sent for each check can be traced.
                logger.info("InvoiceMatchCommonValidator tolerance request param : " + resultMap.toString());
                List<Map<String, Object>> toleranceResult = service
                        .matchAndCompareComm(toleranceSchemeMap.get(toleranceSchemeId), resultMap);
                // Every result returned for this record becomes an error on this record only.
                toleranceMessage(toleranceResult, dataEntity);
            }
        }
    }

    /**
     * 收票单相关校验 - 单据状态、发票状态 - 未关联金额等于价税合计 - 是否已关联匹配记录、换票申请 -
     * 发票是否已完全匹配 - 收票单单据、发票信息存在变更
     *
     * @param invoices 收票单单据
     */
    private void invoiceValidator(DynamicObjectCollection invoices) {

        ExtendedDataEntity[] dataEntities = this.dataEntities;
        // The match mode is read from the first record and applied to all of them. The array
        // therefore needs at least one record, and the records are treated as sharing one mode.
        String matchMode = dataEntities[0].getDataEntity().getString("matchmode");
        Set<Long> invIds = new HashSet<>(2);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject matchRecord = dataEntity.getDataEntity();
            DynamicObjectCollection invEntry = matchRecord.getDynamicObjectCollection("invoice_e");
            for (DynamicObject invRow : invEntry) {
                invIds.add(invRow.getLong("id_i"));
            }
        }
        // Any saved match record that holds one of these invoices marks that invoice as already
        // matched.
        Set<Long> matchedInvIds = new HashSet<>(2);
        // 发票已关联匹配记录校验
        DynamicObjectCollection matchedRecords = QueryServiceHelper
                .query(InvoiceMatchConst.ENTITY(),
                        "invoice_e.id_i",
                        new QFilter[]{new QFilter("id_i", "in", invIds)});
        // The query returns invoice row ids of saved records, so an invoice matched in several
        // records is added once.
        for (DynamicObject matchedRecord : matchedRecords) {
            matchedInvIds.add(matchedRecord.getLong("invoice_e.id_i"));
        }
        // The orgs of the loaded invoices limit the lookup for in-progress replacement bills.
        Set<Long> orgIds = new HashSet<>(2);
        for (DynamicObject invoice : invoices) {
            orgIds.add(invoice.getLong("org"));
        }
        // Invoices that appear as keys of this map are flagged below.
        Map<Long, Set<Long>> replaceInvMap = ReplaceInvoiceHelper
                .returnOnTheWayBillIds("ap_invoice", orgIds,
                        new ArrayList<>(invIds));

        Set<Long> checkedInvIds = new HashSet<>(2);
        Map<Long, Map<Long, DynamicObject>> invMap = new HashMap<>(2);
        // Runs once per invoice entry row, so several rows can belong to one invoice. An invoice
        // is flagged when any of its rows fails, because each failing row adds the same invoice
        // id.
        for (DynamicObject invoice : invoices) {
            String billStatus = invoice.getString("billstatus");
            // billstatus must equal C, and invoicestatus must be one of the two values accepted
            // next.
            boolean billStatusValidate = billStatus.equals("C");
            String invoiceStatus = invoice.getString("invoicestatus");
            boolean invoiceStatusValidator = invoiceStatus.equals("0") || invoiceStatus.equals("");
            boolean amtValidator = true;
            BigDecimal unRelatedAmt = invoice.getBigDecimal("entry.e_unrelatedamt");
            BigDecimal priceTaxTotal = invoice.getBigDecimal("entry.e_pricetaxtotal");
            // Each entry's unrelated amount must equal its price-tax total; compareTo makes 100.00
            // equal to 100.
            if (unRelatedAmt.compareTo(priceTaxTotal) != 0) {
                amtValidator = false;
            }
            long invId = invoice.getLong("id");
            boolean matchRecordValidator = !matchedInvIds.contains(invId);
            boolean replaceInvValidator = !replaceInvMap.containsKey(invId);
            // Any one failed condition flags the invoice, and the message below lists all
            // conditions together.
            if (!billStatusValidate || !invoiceStatusValidator || !amtValidator || !matchRecordValidator
                    || !replaceInvValidator) {
                checkedInvIds.add(invId);
            }
            // Groups query rows as invoice id, then entry id, then row, so the row checks can find
            // the entry named by a record's invoice row.
            Map<Long, DynamicObject> invEntryMap = invMap.getOrDefault(invoice.getLong("id"), new HashMap<>());
            invEntryMap.put(invoice.getLong("entry.id"), invoice);
            invMap.put(invoice.getLong("id"), invEntryMap);
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject matchRecord = dataEntity.getDataEntity();
            DynamicObjectCollection invEntry = matchRecord.getDynamicObjectCollection("invoice_e");
            for (DynamicObject invRow : invEntry) {
                long invId = invRow.getLong("id_i");
                // Adds one message for each of the record's rows that points at a flagged invoice.
                if (checkedInvIds.contains(invId)) {
                    addErrorMessage(dataEntity,
                            ResManager.loadKDString(
                                    "收票单不满足以下条件，不允许参与匹配：1.单据状态为“已审核”；2.发票状态为空或正常；3.未关联金额等于价税合计；4.未关联非审核态的换票申请；5.未关联非审核态的发票匹配。",
                                    "InvoiceMatchCommonValidator_10", "fi-ap-opplugin"));
                }
                // Header fields repeat on every entry row, so any entry serves for them, and the
                // first key is taken.
                Map<Long, DynamicObject> invEntryMap = invMap.get(invId);
                List<Long> invEntryIds = new ArrayList<>(invEntryMap.keySet());
                DynamicObject invEntryRow = invEntryMap.get(invEntryIds.get(0));
                String billNo = invRow.getString("billno_i");
                boolean isMatched = invEntryRow.getBoolean("ismatched");

                // A true ismatched value alone is enough to add the message.
                if (isMatched) {
                    addErrorMessage(dataEntity, String
                            .format(ResManager.loadKDString("收票单“%1$s”未完全匹配，操作失败。",
                                    "InvoiceMatchCommonValidator_11", "fi-ap-opplugin"), billNo));
                }
                // In header mode the record's snapshot is compared with the invoice's current
                // header values. The snapshot covers org, currency, contact type and id, amount,
                // tax and total. Any difference adds the message.
                if (MatchMode.TOTAL.VALUE().equals(matchMode)) {
                    long orgIdDB = invEntryRow.getLong("org");
                    long currencyIdDB = invEntryRow.getLong("currency");
                    String asstactTypeDB = invEntryRow.getString("asstacttype");
                    long asstactIdDB = invEntryRow.getLong("receivablessupp");
                    BigDecimal amountDB = invEntryRow.getBigDecimal("amount");
                    BigDecimal taxDB = invEntryRow.getBigDecimal("tax");
                    BigDecimal priceTaxTotalDB = invEntryRow.getBigDecimal("pricetaxtotal");

                    // Snapshot values come from the record's invoice row. org_i, currency_i and
                    // asstact_i must be set there.
                    long orgId = invRow.getDynamicObject("org_i").getLong("id");
                    long currencyId = invRow.getDynamicObject("currency_i").getLong("id");
                    String asstactType = invRow.getString("asstacttype_i");
                    long asstactId = invRow.getDynamicObject("asstact_i").getLong("id");
                    BigDecimal amount = invRow.getBigDecimal("amount_i");
                    BigDecimal tax = invRow.getBigDecimal("tax_i");
                    BigDecimal priceTaxTotal = invRow.getBigDecimal("pricetaxtotal_i");
                    if (orgId != orgIdDB || currencyId != currencyIdDB || !asstactType.equals(asstactTypeDB)
                            || asstactId != asstactIdDB || amount.compareTo(amountDB) != 0
                            || tax.compareTo(taxDB) != 0 || priceTaxTotal.compareTo(
                            priceTaxTotalDB) != 0) {
                        addErrorMessage(dataEntity,
                                String.format(ResManager.loadKDString("收票单“%1$s”未完全匹配，操作失败。",
                                                "InvoiceMatchCommonValidator_11", "fi-ap-opplugin"), billNo));
                    }
                } else {
                    // In other modes the invoice entry named by entryid_i is compared with the row
                    // snapshot. Quantity and base quantity are compared too.
                    DynamicObject invoiceEntry = invEntryMap.get(invRow.getLong("entryid_i"));
                    long orgIdDB = invoiceEntry.getLong("org");
                    long currencyIdDB = invoiceEntry.getLong("currency");
                    String asstactTypeDB = invoiceEntry.getString("asstacttype");
                    long asstactIdDB = invoiceEntry.getLong("receivablessupp");
                    BigDecimal quantityDB = invoiceEntry.getBigDecimal("entry.quantity");
                    BigDecimal baseQtyDB = invoiceEntry.getBigDecimal("entry.e_baseunitqty");
                    BigDecimal taxDB = invoiceEntry.getBigDecimal("entry.e_tax");
                    BigDecimal amountDB = invoiceEntry.getBigDecimal("entry.e_amount");
                    BigDecimal priceTaxTotalDB = invoiceEntry.getBigDecimal("entry.e_pricetaxtotal");

                    long orgId = invRow.getDynamicObject("org_i").getLong("id");
                    long currencyId = invRow.getDynamicObject("currency_i").getLong("id");
                    String asstactType = invRow.getString("asstacttype_i");
                    long asstactId = invRow.getDynamicObject("asstact_i").getLong("id");
                    BigDecimal quantity = invRow.getBigDecimal("quantity_i");
                    BigDecimal baseQty = invRow.getBigDecimal("baseqty_i");
                    BigDecimal tax = invRow.getBigDecimal("e_tax_i");
                    BigDecimal amount = invRow.getBigDecimal("e_amount_i");
                    BigDecimal priceTaxTotol = invRow.getBigDecimal("e_pricetaxtotal_i");

                    // Ids are compared by value and amounts with compareTo, so a scale-only change
                    // such as 5.0 against 5.00 is not reported.
                    if (orgId != orgIdDB || currencyId != currencyIdDB || !asstactType.equals(asstactTypeDB)
                            || asstactId != asstactIdDB || quantity.compareTo(quantityDB) != 0
                            || baseQty.compareTo(baseQtyDB) != 0 || tax.compareTo(taxDB) != 0
                            || amount.compareTo(amountDB) != 0 || priceTaxTotol.compareTo(priceTaxTotalDB) != 0) {
                        addErrorMessage(dataEntity,
                                String.format(ResManager.loadKDString("收票单“%1$s”未完全匹配，操作失败。",
                                                "InvoiceMatchCommonValidator_11", "fi-ap-opplugin"),
                                        billNo));
                    }
                }
            }
        }
    }

    /**
     * 匹配公式设置中对于匹配关系的合法性校验
     */
    private void matchObjectValidator() {
        // Checks that each match object row named by a formula carries a non-zero current match
        // value for that formula's field.
        ExtendedDataEntity[] dataEntities = getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject matchRecord = dataEntity.getDataEntity();
            DynamicObject matchRelation = matchRecord.getDynamicObject("matchrelation");
            DynamicObject matchScheme = matchRecord.getDynamicObject("matchscheme");
            matchRecord.getString("matchmode");
            DynamicObjectCollection matchSchemeAlgoEntry = matchScheme
                    .getDynamicObjectCollection("matchobjectalgo_e");
            Set<String> algoInvFields = new HashSet<>(2);
            // Maps each formula's invoice field to the match object numbers listed for it.
            Map<String, List<String>> algoMatchObjectMap = new HashMap<>();
            for (DynamicObject matchSchemeAlgoRow : matchSchemeAlgoEntry) {
                algoInvFields.add(matchSchemeAlgoRow.getString("e_invoicefield"));
                String matchObjectAlgo = matchSchemeAlgoRow.getString("e_matchobjectalgo");
                // e_matchobjectalgo is a comma-separated list. Empty parts are dropped, so X,,Y
                // gives [X, Y].
                String[] matchObjectEntity = matchObjectAlgo.split(",");
                List<String> matchObjectEntityList = new ArrayList<>();
                for (String entity : matchObjectEntity) {
                    if (!StringUtils.isEmpty(entity)) {
                        matchObjectEntityList.add(entity);
                    }
                }
                // If several formula rows name the same invoice field, only the last row's list is
                // kept.
                algoMatchObjectMap.put(matchSchemeAlgoRow.getString("e_invoicefield"),
                        matchObjectEntityList);
            }
            DynamicObjectCollection matchRelationObjects = matchRelation.getDynamicObjectCollection("entry");
            // When base quantity is in the formula, every row of each listed match object must
            // have a non-zero current base quantity.
            if (algoInvFields.contains("curmatchbaseqty_i")) {
                List<String> algoMatchObjectList = algoMatchObjectMap.get("curmatchbaseqty_i");
                for (int i = 1; i < matchRelationObjects.size(); i++) {
                    String objectEntity = matchRelationObjects.get(i)
                            .getDynamicObject("e_matchobject").getString("number");
                    // Only match objects the formula names are checked, compared by the number of
                    // the relation row's e_matchobject.
                    if (algoMatchObjectList.contains(objectEntity)) {
                        String suffix = getSuffix(i);
                        DynamicObjectCollection matchObjectEntry = matchRecord
                                .getDynamicObjectCollection("matchobjectentry_" + suffix);
                        for (DynamicObject row : matchObjectEntry) {
                            if (row.getBigDecimal("curmatchbaseqty_" + suffix).compareTo(BigDecimal.ZERO) == 0) {
                                String objectName = matchRelationObjects.get(i)
                                        .getDynamicObject("e_matchobject").getString("name");
                                // The bill number and the match object name let the user find the
                                // offending row.
                                String billNo = row.getString("billno_" + suffix);
                                addErrorMessage(dataEntity,
                                        String.format(ResManager.loadKDString(
                                                        "匹配方案已设置匹配基本数量，“%1$s”（编号：%2$s）的“本次匹配基本数量”不允许为0，请修改。若无需匹配基本数量，请删除“匹配方案>匹配公式设置>收票单字段>明细基本数量”。",
                                                        "InvoiceMatchCommonValidator_12", "fi-ap-opplugin"),
                                                objectName, billNo));
                            }
                        }
                    }
                }
            }
            // The amount, tax and total checks run only when relation row 0 has the AMT business
            // type.
            String invBizType = matchRelationObjects.get(0).getString("e_biztype");
            if (MatchBizType.AMT.VALUE().equals(invBizType)) {
                // Six checks follow: the header and row variants of amount, tax and total. In
                // each, a row passes only when both its original value and its current match value
                // are non-zero.
                if (algoInvFields.contains("total_curmatchamt_i")) {
                    List<String> algoMatchObjectList = algoMatchObjectMap.get("total_curmatchamt_i");
                    for (int i = 1; i < matchRelationObjects.size(); i++) {
                        String objectEntity = matchRelationObjects.get(i)
                                .getDynamicObject("e_matchobject").getString("number");
                        if (algoMatchObjectList.contains(objectEntity)) {
                            String suffix = getSuffix(i);
                            DynamicObjectCollection matchObjectEntry = matchRecord
                                    .getDynamicObjectCollection("matchobjectentry_" + suffix);
                            for (DynamicObject row : matchObjectEntry) {
                                BigDecimal amount = row.getBigDecimal("amount_" + suffix);
                                BigDecimal curMatchAmt = row.getBigDecimal("curmatchamt_" + suffix);
                                // Example: amount 100 with current match 0 fails, and amount 0
                                // fails whatever the current match is.
                                if (amount.compareTo(BigDecimal.ZERO) != 0
                                        && curMatchAmt.compareTo(BigDecimal.ZERO) != 0) {
                                    continue;
                                }
                                String objectName = matchRelationObjects.get(i)
                                        .getDynamicObject("e_matchobject").getString("name");
                                String billNo = row.getString("billno_" + suffix);
                                addErrorMessage(dataEntity, String.format(ResManager
                                                        .loadKDString(
                                                                "匹配方案已设置匹配金额，“%1$s”（编号：%2$s）的“本次匹配金额”不允许为0，请修改。若无需匹配金额，请删除“匹配方案>匹配公式设置>收票单字段>表头金额”。",
                                                                "InvoiceMatchCommonValidator_13",
                                                                "fi-ap-opplugin"),
                                        objectName, billNo));
                            }
                        }
                    }
                }
                // Header tax uses tax and curmatchtax with the same both-non-zero rule.
                if (algoInvFields.contains("total_curmatchtax_i")) {
                    List<String> algoMatchObjectList = algoMatchObjectMap.get("total_curmatchtax_i");
                    for (int i = 1; i < matchRelationObjects.size(); i++) {
                        String objectEntity = matchRelationObjects.get(i)
                                .getDynamicObject("e_matchobject").getString("number");
                        if (algoMatchObjectList.contains(objectEntity)) {
                            String suffix = getSuffix(i);
                            DynamicObjectCollection matchObjectEntry = matchRecord
                                    .getDynamicObjectCollection("matchobjectentry_" + suffix);
                            for (DynamicObject row : matchObjectEntry) {
                                BigDecimal tax = row.getBigDecimal("tax_" + suffix);
                                BigDecimal curMatchTax = row.getBigDecimal("curmatchtax_" + suffix);
                                if (tax.compareTo(BigDecimal.ZERO) != 0
                                        && curMatchTax.compareTo(BigDecimal.ZERO) != 0) {
                                    continue;
                                }
                                String objectName = matchRelationObjects.get(i)
                                        .getDynamicObject("e_matchobject").getString("name");
                                String billNo = row.getString("billno_" + suffix);
                                addErrorMessage(dataEntity, String.format(ResManager
                                                        .loadKDString(
                                                                "匹配方案已设置匹配税额，“%1$s”（编号：%2$s）的“本次匹配税额”不允许为0，请修改。若无需匹配税额，请删除“匹配方案>匹配公式设置>收票单字段>表头税额”。",
                                                                "InvoiceMatchCommonValidator_14",
                                                                "fi-ap-opplugin"),
                                        objectName, billNo));
                            }
                        }
                    }
                }
                // Header price-tax total uses pricetaxtotal and curmatchtotalamt with the same
                // rule.
                if (algoInvFields.contains("total_curmatchtotalamt_i")) {
                    List<String> algoMatchObjectList = algoMatchObjectMap
                            .get("total_curmatchtotalamt_i");
                    for (int i = 1; i < matchRelationObjects.size(); i++) {
                        String objectEntity = matchRelationObjects.get(i)
                                .getDynamicObject("e_matchobject").getString("number");
                        if (algoMatchObjectList.contains(objectEntity)) {
                            String suffix = getSuffix(i);
                            DynamicObjectCollection matchObjectEntry = matchRecord
                                    .getDynamicObjectCollection("matchobjectentry_" + suffix);
                            for (DynamicObject row : matchObjectEntry) {
                                BigDecimal priceTaxTotal = row.getBigDecimal("pricetaxtotal_" + suffix);
                                BigDecimal curMatchTotalAmt = row.getBigDecimal("curmatchtotalamt_" + suffix);
                                if (priceTaxTotal.compareTo(BigDecimal.ZERO) != 0
                                        && curMatchTotalAmt.compareTo(BigDecimal.ZERO) != 0) {
                                    continue;
                                }
                                String objectName = matchRelationObjects.get(i)
                                        .getDynamicObject("e_matchobject").getString("name");
                                String billNo = row.getString("billno_" + suffix);
                                addErrorMessage(dataEntity, String.format(ResManager
                                                        .loadKDString(
                                                                "匹配方案已设置匹配价税合计，“%1$s”（编号：%2$s）的“本次匹配价税合计”不允许为0，请修改。若无需匹配价税合计，请删除“匹配方案>匹配公式设置>收票单字段>表头价税合计”。",
                                                                "InvoiceMatchCommonValidator_15",
                                                                "fi-ap-opplugin"),
                                        objectName, billNo));
                            }
                        }
                    }
                }
                // Row-level amount field. The rule is the same as the header one, but the message
                // points to the row field instead.
                if (algoInvFields.contains("curmatchamt_i")) {
                    List<String> algoMatchObjectList = algoMatchObjectMap.get("curmatchamt_i");
                    for (int i = 1; i < matchRelationObjects.size(); i++) {
                        String objectEntity = matchRelationObjects.get(i)
                                .getDynamicObject("e_matchobject").getString("number");
                        if (algoMatchObjectList.contains(objectEntity)) {
                            String suffix = getSuffix(i);
                            DynamicObjectCollection matchObjectEntry = matchRecord
                                    .getDynamicObjectCollection("matchobjectentry_" + suffix);
                            for (DynamicObject row : matchObjectEntry) {
                                BigDecimal amount = row.getBigDecimal("amount_" + suffix);
                                BigDecimal curMatchAmt = row.getBigDecimal("curmatchamt_" + suffix);
                                if (amount.compareTo(BigDecimal.ZERO) != 0
                                        && curMatchAmt.compareTo(BigDecimal.ZERO) != 0) {
                                    continue;
                                }
                                String objectName = matchRelationObjects.get(i)
                                        .getDynamicObject("e_matchobject").getString("name");
                                String billNo = row.getString("billno_" + suffix);
                                addErrorMessage(dataEntity, String.format(ResManager
                                                        .loadKDString(
                                                                "匹配方案已设置匹配金额，“%1$s”（编号：%2$s）的“本次匹配金额”不允许为0，请修改。若无需匹配金额，请删除“匹配方案>匹配公式设置>收票单字段>明细金额”。",
                                                                "InvoiceMatchCommonValidator_16",
                                                                "fi-ap-opplugin"),
                                        objectName, billNo));
                            }
                        }
                    }
                }
                // Row-level tax field, same rule, with a message pointing to the row tax field.
                if (algoInvFields.contains("curmatchtax_i")) {
                    List<String> algoMatchObjectList = algoMatchObjectMap.get("curmatchtax_i");
                    for (int i = 1; i < matchRelationObjects.size(); i++) {
                        String objectEntity = matchRelationObjects.get(i)
                                .getDynamicObject("e_matchobject").getString("number");
                        if (algoMatchObjectList.contains(objectEntity)) {
                            String suffix = getSuffix(i);
                            DynamicObjectCollection matchObjectEntry = matchRecord
                                    .getDynamicObjectCollection("matchobjectentry_" + suffix);
                            for (DynamicObject row : matchObjectEntry) {
                                BigDecimal tax = row.getBigDecimal("tax_" + suffix);
                                BigDecimal curMatchTax = row.getBigDecimal("curmatchtax_" + suffix);
                                if (tax.compareTo(BigDecimal.ZERO) != 0
                                        && curMatchTax.compareTo(BigDecimal.ZERO) != 0) {
                                    continue;
                                }
                                String objectName = matchRelationObjects.get(i)
                                        .getDynamicObject("e_matchobject").getString("name");
                                String billNo = row.getString("billno_" + suffix);
                                addErrorMessage(dataEntity, String.format(ResManager
                                                        .loadKDString(
                                                                "匹配方案已设置匹配税额，“%1$s”（编号：%2$s）的“本次匹配税额”不允许为0，请修改。若无需匹配税额，请删除“匹配方案>匹配公式设置>收票单字段>明细税额”。",
                                                                "InvoiceMatchCommonValidator_17",
                                                                "fi-ap-opplugin"),
                                        objectName, billNo));
                            }
                        }
                    }
                }
                // Row-level price-tax field, same rule, with a message pointing to the row total
                // field.
                if (algoInvFields.contains("curmatchtotalamt_i")) {
                    List<String> algoMatchObjectList = algoMatchObjectMap
                            .get("curmatchtotalamt_i");
                    for (int i = 1; i < matchRelationObjects.size(); i++) {
                        String objectEntity = matchRelationObjects.get(i)
                                .getDynamicObject("e_matchobject").getString("number");
                        if (algoMatchObjectList.contains(objectEntity)) {
                            String suffix = getSuffix(i);
                            DynamicObjectCollection matchObjectEntry = matchRecord
                                    .getDynamicObjectCollection("matchobjectentry_" + suffix);
                            for (DynamicObject row : matchObjectEntry) {
                                BigDecimal priceTaxTotal = row.getBigDecimal("pricetaxtotal_" + suffix);
                                BigDecimal curMatchTotalAmt = row
                                        .getBigDecimal("curmatchtotalamt_" + suffix);
                                if (priceTaxTotal.compareTo(BigDecimal.ZERO) != 0
                                        && curMatchTotalAmt.compareTo(BigDecimal.ZERO) != 0) {
                                    continue;
                                }
                                String objectName = matchRelationObjects.get(i)
                                        .getDynamicObject("e_matchobject").getString("name");
                                String billNo = row.getString("billno_" + suffix);
                                addErrorMessage(dataEntity, String.format(ResManager
                                                        .loadKDString(
                                                                "匹配方案已设置匹配价税合计，“%1$s”（编号：%2$s）的“本次匹配价税合计”不允许为0，请修改。若无需匹配价税合计，请删除“匹配方案>匹配公式设置>收票单字段>明细价税合计”。",
                                                                "InvoiceMatchCommonValidator_18",
                                                                "fi-ap-opplugin"),
                                        objectName, billNo));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 异币种相关校验
     */
    private void currencyValidator() {
        // Compares the currency of every match object row with the invoice currency, according to
        // the record's cross-currency switch.
        ExtendedDataEntity[] dataEntities = this.dataEntities;
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject matchRecord = dataEntity.getDataEntity();
            // isdiffmatch selects the rule. When true, every match object row must differ in
            // currency from the invoice. When false, every row must match it.
            boolean isDiffMatch = matchRecord.getBoolean("isdiffmatch");
            DynamicObject matchRelation = matchRecord.getDynamicObject("matchrelation");
            DynamicObjectCollection matchRelationObjects = matchRelation.getDynamicObjectCollection("entry");
            DynamicObjectCollection invEntry = matchRecord.getDynamicObjectCollection("invoice_e");
            // The invoice currency comes from the first invoice row only, so the record needs at
            // least one invoice row.
            DynamicObject invCurrency = invEntry.get(0).getDynamicObject("currency_i");
            long invCurrencyId = invCurrency.getLong("id");
            for (int i = 1; i < matchRelationObjects.size(); i++) {
                String suffix = getSuffix(i);
                DynamicObjectCollection matchObjectEntry = matchRecord
                        .getDynamicObjectCollection("matchobjectentry_" + suffix);
                for (DynamicObject matchObjectRow : matchObjectEntry) {
                    DynamicObject matchObjectCurrency = matchObjectRow
                            .getDynamicObject("currency_" + suffix);
                    long matchObjectCurrencyId = matchObjectCurrency.getLong("id");
                    // With cross-currency matching on, a row in the invoice currency fails. With
                    // it off, a row in any other currency fails. Each failing row gets its own
                    // message.
                    if (isDiffMatch) {
                        if (invCurrencyId == matchObjectCurrencyId) {
                            String objectName = matchRelationObjects.get(i)
                                    .getDynamicObject("e_matchobject").getString("name");
                            String billNo = matchObjectRow.getString("billno_" + suffix);
                            addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                                            "收票单与“%1$s”（编号：%2$s）结算币一致，不支持异币种匹配，请关闭“异币种匹配”或重新选单后重试。",
                                            "InvoiceMatchCommonValidator_19", "fi-ap-opplugin"),
                                    objectName, billNo));
                        }
                    } else {
                        if (invCurrencyId != matchObjectCurrencyId) {
                            String objectName = matchRelationObjects.get(i)
                                    .getDynamicObject("e_matchobject").getString("name");
                            String billNo = matchObjectRow.getString("billno_" + suffix);
                            addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                                            "收票单与%1$s（编号：%2$s）结算币不一致，不支持同币种匹配，请打开“异币种匹配”或重新选单后重试。",
                                            "InvoiceMatchCommonValidator_20", "fi-ap-opplugin"),
                                    objectName, billNo));
                        }
                    }
                }
            }
        }
    }

    /**
     * 容差消息转换
     *
     * @param toleranceResult 容差比对结果
     * @param dataEntity      数据实体
     */
    private void toleranceMessage(List<Map<String, Object>> toleranceResult,
                                  ExtendedDataEntity dataEntity) {

        // A null or empty result adds nothing.
        if (ObjectUtils.isEmpty(toleranceResult)) {
            return;
        }
        logger.info("InvoiceMatchCommonValidator toleranceMessage toleranceResult is " + toleranceResult.toString());
        for (Map<String, Object> resultMap : toleranceResult) {

            // Each result carries back the control and contrast item pair of its request, which
            // identifies the check. pk is the invoice bill number put in by buildPulicParam.
            String controlItem = (String) resultMap.get("controlitem");
            String contrastItem = (String) resultMap.get("contrastitem");
            String invBillno = (String) resultMap.get("pk");

            // Row pairs name the bill, while header pairs and the price pair do not. A pair not
            // listed here adds no message.
            if ("curmatchamt_a".equals(controlItem) && "curmatchamt_i".equals(contrastItem)) {
                addErrorMessage(
                        dataEntity, String.format(ResManager.loadKDString(
                                "收票单“%1$s”，“金额差异”超过容差范围，若发票与匹配对象无误，请修改容差方案或修改本次匹配额度后重试。",
                                "InvoiceMatchCommonValidator_21", "fi-ap-opplugin"), invBillno));
            } else if ("curmatchtax_a".equals(controlItem) && "curmatchtax_i".equals(contrastItem)) {
                addErrorMessage(
                        dataEntity, String.format(ResManager.loadKDString(
                                "收票单“%1$s”，“税额差异”超过容差范围，若发票与匹配对象无误，请修改容差方案或修改本次匹配额度后重试。",
                                "InvoiceMatchCommonValidator_22", "fi-ap-opplugin"), invBillno));
            } else if ("curmatchtotalamt_a".equals(controlItem) && "curmatchtotalamt_i".equals(contrastItem)) {
                addErrorMessage(
                        dataEntity, String.format(ResManager.loadKDString(
                                "收票单“%1$s”，“价税合计差异”超过容差范围，若发票与匹配对象无误，请修改容差方案或修改本次匹配额度后重试。",
                                "InvoiceMatchCommonValidator_23", "fi-ap-opplugin"), invBillno));
            } else if ("curmatchamt_a".equals(controlItem) && "amttotal".equals(contrastItem)) {
                addErrorMessage(
                        dataEntity, ResManager.loadKDString(
                                "整单“金额差异”超过容差范围，若发票与匹配对象无误，请修改容差方案或修改本次匹配额度后重试。",
                                "InvoiceMatchCommonValidator_24", "fi-ap-opplugin"));
            } else if ("curmatchtax_a".equals(controlItem) && "taxtotal".equals(contrastItem)) {
                addErrorMessage(
                        dataEntity, ResManager.loadKDString(
                                "整单“税额差异”超过容差范围，若发票与匹配对象无误，请修改容差方案或修改本次匹配额度后重试。",
                                "InvoiceMatchCommonValidator_25", "fi-ap-opplugin"));
            } else if ("curmatchtotalamt_a".equals(controlItem) && "pricetotal".equals(contrastItem)) {
                addErrorMessage(
                        dataEntity, ResManager.loadKDString(
                                "整单“价税合计差异”超过容差范围，若发票与匹配对象无误，请修改容差方案或修改本次匹配额度后重试。",
                                "InvoiceMatchCommonValidator_26", "fi-ap-opplugin"));
            } else if ("price_a".equals(controlItem) && "price_i".equals(contrastItem)) {
                addErrorMessage(
                        dataEntity, ResManager.loadKDString(
                                "“单价差异”超过容差范围，若发票与匹配对象无误，请修改容差方案或修改本次匹配额度后重试。",
                                "InvoiceMatchCommonValidator_27", "fi-ap-opplugin"));
            }
        }
    }

    /**
     * Builds the request fields shared by one row or header check. These are the supplier or
     * customer id, currency id, org id, currency amount precision and the bill number as pk. For a
     * null or empty invoice it returns an empty map, and the caller then adds only its own keys.
     */
    private Map<String, Object> buildPulicParam(DynamicObject invoice) {
        Map<String, Object> paramMap = new HashMap<>(16);
        if (!ObjectUtils.isEmpty(invoice)) {
            String asstactType = invoice.getString("asstacttype");
            Long asstactId = invoice.getLong("receivablessupp.id");

            DynamicObject currency = invoice.getDynamicObject("currency");
            Long orgId = invoice.getLong("org.id");
            // bd_supplier puts the contact id under bd_supplier and sets bd_customer to null. Any
            // other non-null type puts it under bd_customer. A null type leaves both keys null.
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

            // Reads the currency object directly, so the invoice must have a currency. Precision
            // is the currency's amtprecision.
            paramMap.put("bd_currency", currency.getLong("id"));
            paramMap.put("bos_org", orgId);
            paramMap.put("precision", currency.getInt("amtprecision"));
            // The bill number becomes pk, and toleranceMessage reads it back for row messages.
            paramMap.put("pk", invoice.getString("billno"));
        }
        return paramMap;
    }

    /**
     * 构建物料和物料分组的map : {物料id=分组id集合}
     */
    private void buildMaterialGroupMap(DynamicObject[] invoices) {
        // Collects every entry material of the loaded invoices, so one group query serves all
        // records.
        Set<Long> materialIdSet = new HashSet<>(invoices.length);
        for (DynamicObject invoice : invoices) {
            DynamicObjectCollection entryColl = invoice.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entryColl) {
                materialIdSet.add(entry.getLong("material.id"));
            }
        }
        // 获取有关物料id集合的物料分组对象
        DynamicObjectCollection materialGourpColl = QueryServiceHelper.query("bd_materialgroupdetail",
                "material,group", new QFilter[]{
                        new QFilter("material", "in", materialIdSet)});
        // Entries are only ever added. A material found in groups G1 and G2 ends with the list
        // [G1, G2], in query order.
        if (!ObjectUtils.isEmpty(materialGourpColl)) {
            // 数据库查询出来的批量物料查询分组对象
            for (DynamicObject materialGroup : materialGourpColl) {
                // 查询出来物料id缓存物料分组的集合
                Long queryMaterialId = materialGroup.getLong("material");
                List<Long> materialGroupIds = materialIdToMaterialgroup.get(queryMaterialId);
                // The first group seen for a material creates its list; later ones append to it.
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
     * 获取已启用的预制容差类型
     *
     * @return Map<String, Long>
     */
    private Map<String, Long> getToleranceType() {
        // Returns only enabled types whose number is one of the seven preset numbers, keyed by
        // number.
        Map<String, Long> toleranceTypeNumIdMap = new HashMap<>(8);
        QFilter toleranceTypeFilter = new QFilter("enable", "=", Boolean.TRUE);
        toleranceTypeFilter.and(new QFilter("number", "in", getDefaultToleranceTypeNum()));
        // loadFromCache is keyed by primary key, so the loop re-keys the results by number.
        Map<Object, DynamicObject> queryToleranceTypeMap = BusinessDataServiceHelper.loadFromCache(
                "ap_tolerancetype", "id,number", new QFilter[]{toleranceTypeFilter});
        for (Map.Entry<Object, DynamicObject> entry : queryToleranceTypeMap.entrySet()) {
            DynamicObject toleranceType = entry.getValue();
            long id = toleranceType.getLong("id");
            String number = toleranceType.getString("number");
            toleranceTypeNumIdMap.put(number, id);
        }
        return toleranceTypeNumIdMap;
    }

    /**
     * 获取容差方案
     *
     * @param toleranceIdSet 容差方案ID
     * @return Map<Long, DynamicObject>
     */
    private Map<Long, DynamicObject> getToleranceScheme(Set<Long> toleranceIdSet) {
        // Re-keys the cached enabled schemes by their long id so diffValidator can look them up
        // with Long ids.
        Map<Long, DynamicObject> toleranceSchemeMap = new HashMap<>(toleranceIdSet.size());
        QFilter toleranceFilter = new QFilter("id", "in", toleranceIdSet);
        // Disabled schemes are filtered out here. That is why a disabled scheme later reads as
        // null in diffValidator.
        toleranceFilter.and(new QFilter("enable", "=", Boolean.TRUE));
        Map<Object, DynamicObject> qureyToleranceMap = BusinessDataServiceHelper
                .loadFromCache("ap_tolerancescheme", new QFilter[]{toleranceFilter});
        for (Map.Entry<Object, DynamicObject> entry : qureyToleranceMap.entrySet()) {
            DynamicObject toleraceScheme = entry.getValue();
            long id = toleraceScheme.getLong("id");
            toleranceSchemeMap.put(id, toleraceScheme);
        }
        return toleranceSchemeMap;
    }


    /**
     * 获取预制的容差类型编码
     *
     * @return Set<String>
     */
    private Set<String> getDefaultToleranceTypeNum() {
        // The seven numbers that diffValidator compares against. A new tolerance check needs its
        // number here as well, or getToleranceType will not return its id.
        Set<String> toleranceTypeNumSet = new HashSet<>(8);
        toleranceTypeNumSet.add(PRICETOLERANCETYPE);
        toleranceTypeNumSet.add(DETAILAMTTOLERANCETYPE);
        toleranceTypeNumSet.add(DETAILTAXTOLERANCETYPE);
        toleranceTypeNumSet.add(DETAILPRICETAXTOTALTOLERANCETYPE);
        toleranceTypeNumSet.add(HEADAMTTOLERANCETYPE);
        toleranceTypeNumSet.add(HEADTAXTOLERANCETYPE);
        toleranceTypeNumSet.add(HEADPRICETAXTOTALTOLERANCETYPE);
        return toleranceTypeNumSet;
    }

    /**
     * 建立发票单据明细id与物料的映射关系
     *
     * @param invEntryColl 收票单单据明细对象集合
     * @return Map<Long, Long>
     */
    private Map<Long, Long> buildInvBillEntryIdAndEntryMaterialRelation(
            DynamicObjectCollection invEntryColl) {
        // Maps each invoice row's entry id to its material id. When entry ids repeat, the last
        // row's material is kept.
        Map<Long, Long> resultMap = new HashMap<>(invEntryColl.size());
        for (DynamicObject invEntry : invEntryColl) {
            resultMap.put(invEntry.getLong("entryid_i"), invEntry.getLong("material_i.id"));
        }
        return resultMap;
    }

    /**
     * Maps each invoice row's entry id to its invoice id. Detail mode uses it to find the invoice
     * of a match object row through invoicebillentryid.
     */
    private Map<Long, Long> buildInvBillEntryIdAndIdRelation(DynamicObjectCollection invEntryColl) {
        Map<Long, Long> resultMap = new HashMap<>(invEntryColl.size());
        for (DynamicObject invEntry : invEntryColl) {
            resultMap.put(invEntry.getLong("entryid_i"), invEntry.getLong("id_i"));
        }
        return resultMap;
    }

    /**
     * 后缀匹配器
     *
     * @param i 索引
     * @return String
     */
    private String getSuffix(int i) {
        // Index 1 gives a and index 5 gives e. Any other index gives null, so a relation with more
        // than six rows yields field names ending in null.
        return getSuffixMap().get(i);
    }

    /**
     * 后缀匹配器map
     *
     * @return Map
     */
    private Map<Integer, String> getSuffixMap() {
        // Rebuilt on every call and not stored, so each getSuffix call allocates a fresh map.
        Map<Integer, String> suffixMap = new HashMap<>(5);
        suffixMap.put(1, "a");
        suffixMap.put(2, "b");
        suffixMap.put(3, "c");
        suffixMap.put(4, "d");
        suffixMap.put(5, "e");
        return suffixMap;
    }
}
