/*
 * Validates unit price differences on invoice match records. diffValidator works in two passes.
 * The first pass gathers invoice ids and tolerance scheme ids from every record and loads the
 * enabled schemes, the id of the PRICETOLERANCETYPE tolerance type, the invoices and the
 * material-to-group map in one batch each. The second pass checks each record's match object rows,
 * but only for detail-mode matches whose algorithm compares the invoice field price_i. A nonzero
 * difference is an error unless the record's scheme carries that tolerance type; in that case
 * parameters go to ToleranceMatchService, and the rows it returns become errors reported as
 * 1-based invoice row numbers.
 */
package kd.fi.ap.opplugin.invoicematchv2.validator.sub;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.business.invoicematchv2.bean.MatchMode;
import kd.fi.ap.mservice.ToleranceMatchService;

public class InvoiceMatchPriceDiffValidator extends InvoiceMatchBaseValidator {
    private static Log logger = LogFactory.getLog(InvoiceMatchPriceDiffValidator.class);

    //物料-->物料分组
    Map<Long, List<Long>> materialIdToMaterialgroup = new HashMap<>(16);

    /**
     * Number of the tolerance type whose presence in a scheme moves price checking from the strict
     * zero-difference rule to the tolerance service; getToleranceType turns it into an id.
     */
    private static final String PRICETOLERANCETYPE = "063_S";

    @Override
    public void execute(AbstractValidator validator) {
        // All checking happens in diffValidator, and failures are attached to data entities
        // through addFatalErrorMessage rather than thrown.
        diffValidator(validator);

    }


    /**
     * The first loop only collects ids so that schemes, invoices and material groups are fetched
     * in batch queries. The second loop checks each record against those preloaded maps.
     */
    private void diffValidator(AbstractValidator validator){
        ExtendedDataEntity[] dataEntities = validator.getDataEntities();

        // Invoice ids from every record share one set, so an invoice used by several records is
        // loaded only once.
        Set<Long> invIds = new HashSet<>(2);
        Set<Long> toleranceIdSet = new HashSet<>(dataEntities.length);
        for(ExtendedDataEntity dataEntity : dataEntities){
            DynamicObject matchRecord = dataEntity.getDataEntity();
            DynamicObject toleranceScheme = matchRecord.getDynamicObject("tolerancescheme");
            DynamicObjectCollection invEntry = matchRecord.getDynamicObjectCollection("invoice_e");
            for(DynamicObject invRow : invEntry){
                invIds.add(invRow.getLong("id_i"));
            }
            // Records without a tolerance scheme add nothing here; later they fall under the
            // strict rule that any nonzero price difference fails.
            if(!ObjectUtils.isEmpty(toleranceScheme)){
                toleranceIdSet.add(toleranceScheme.getLong("id"));
            }

        }

        // Only enabled schemes are returned, so a record whose scheme is disabled finds no entry
        // in this map and ends up with an empty tolerance type set below.
        Map<Long, DynamicObject> toleranceSchemeMap = getToleranceScheme(toleranceIdSet);
        // Maps tolerance type number to id. If no enabled type has the number, the later get
        // returns null and no scheme can contain it.
        Map<String, Long> toleranceTypeNumIdMap = getToleranceType();
        DynamicObject[] invoices = BusinessDataServiceHelper.load("ap_invoice",
                "id,billno,material,asstacttype,receivablessupp,currency,org",
                new QFilter[]{new QFilter("id",QCP.in,invIds)});

        // Keyed by invoice id so that each invoice row can reach its header for the supplier,
        // currency and org parameters.
        Map<Long , DynamicObject> invoiceMap = Arrays.stream(invoices).collect(Collectors.toMap(e -> e.getLong("id"), e -> e));;

        // Must run before the per-record loop, because that loop reads material groups from the
        // field this method fills.
        buildMaterialGroupMap(invoices);


        for(ExtendedDataEntity dataEntity : dataEntities){
            //对方案类容差方案做处理

            DynamicObject matchRecord = dataEntity.getDataEntity();
            DynamicObject matchRelation = matchRecord.getDynamicObject("matchrelation");
            DynamicObject matchScheme = matchRecord.getDynamicObject("matchscheme");

            DynamicObject toleranceScheme = matchRecord.getDynamicObject("tolerancescheme");

            DynamicObjectCollection invEntry = matchRecord.getDynamicObjectCollection("invoice_e");
            String matchMode = matchRecord.getString("matchmode");

            // The invoice-side fields of the scheme's algorithm rows decide whether unit price is
            // compared at all.
            DynamicObjectCollection matchSchemeAlgoEntry = matchScheme
                    .getDynamicObjectCollection("matchobjectalgo_e");
            Set<String> algoInvFields = new HashSet<>(2);
            for(DynamicObject matchSchemeAlgoRow : matchSchemeAlgoEntry){
                algoInvFields.add(matchSchemeAlgoRow.getString("e_invoicefield"));
            }


            // Stays empty when there is no scheme or the scheme is not among the enabled ones
            // loaded. In both cases nonzero differences go down the strict error path.
            Set<Long> toleranceTypeIdSet = new HashSet<>(8);
            if(!ObjectUtils.isEmpty(toleranceScheme)){
                //收集当前方案下的容差类型，用于判断是否有单价容差

                Long toleranceSchemeId = toleranceScheme.getLong("id");
                DynamicObject queryTolerance = toleranceSchemeMap.get(toleranceSchemeId);
                if(!ObjectUtils.isEmpty(queryTolerance)){
                    DynamicObjectCollection toleranceRuleColl = queryTolerance.getDynamicObjectCollection("entry");
                    for(DynamicObject toleranceRule : toleranceRuleColl){
                        long toleranceTypeId = toleranceRule.getLong("e_tolerancetypeid.id");
                        toleranceTypeIdSet.add(toleranceTypeId);
                    }
                }
            }

            List<Map<String,Object>> resultMap = new ArrayList<>(8);

            // Both maps are keyed by invoice entry id, the same value each match object row stores
            // in its invoicebillentryid field. This links a match object row back to its invoice
            // header and its material.
            Map<Long, Long> invBillEntryIdAndIdMap = buildInvBillEntryIdAndIdRelation(invEntry);
            Map<Long, Long> invBillEntryIdAndEntryMaterialIdMap = buildInvBillEntryIdAndEntryMaterialRelation(
                    invEntry);

            DynamicObjectCollection objectEntry = matchRelation.getDynamicObjectCollection("entry");
            // Records in any other match mode, or whose algorithm does not use price_i, get no
            // price check and no error from this validator.
            if(MatchMode.DETAIL.VALUE().equals(matchMode) && algoInvFields.contains("price_i")){
                //明细匹配且匹配算法包含单价时，校验各匹配对象的单价差异
                Set<Long> errInvEntryIds = new HashSet<>(2);
                //第一个无效
                for(int i = 1; i < objectEntry.size(); i++){
                    // Indexes 1 to 5 map to the suffixes a to e, so the loop reads
                    // matchobjectentry_a with pricediff_a, then matchobjectentry_b, and so on.
                    String suffix = getSuffix(i);


                    DynamicObjectCollection matchObjectEntry = matchRecord.getDynamicObjectCollection("matchobjectentry_" + suffix);

                    for(DynamicObject matchObjectRow : matchObjectEntry){

                        BigDecimal priceDiff = matchObjectRow.getBigDecimal("pricediff_" + suffix);

                        // Without a scheme the rule is exact: compareTo ignores scale, so 0.00
                        // passes while 0.01 adds the invoice entry id to the error set.
                        if(ObjectUtils.isEmpty(toleranceScheme)){
                            if(priceDiff.compareTo(BigDecimal.ZERO) != 0){
                                long invEntryId = matchObjectRow.getLong("invoicebillentryid_" + suffix);
                                errInvEntryIds.add(invEntryId);
                            }
                        }else{
                            Long typeId = toleranceTypeNumIdMap.get(PRICETOLERANCETYPE);

                            // When the price tolerance type is present, nothing is decided here.
                            // One parameter map per row is queued, and the tolerance service
                            // judges them after the loop.
                            if(toleranceTypeIdSet.contains(typeId)){

                                Long invEntryId = matchObjectRow.getLong("invoicebillentryid_" + suffix);
                                Long invId = invBillEntryIdAndIdMap.get(invEntryId);
                                // A match object row whose invoice entry id is not among this
                                // record's invoice rows is skipped, so it can never fail.
                                if(invId != null){
                                    Map<String,Object> paramMap = buildPulicParam(invoiceMap.get(invId), invEntryId);
                                    Long materialId = invBillEntryIdAndEntryMaterialIdMap.get(invEntryId);
                                    paramMap.put("bd_material", materialId);
                                    // A material can belong to several groups, so the whole list
                                    // of group ids is passed. A missing material, or one with no
                                    // group rows, gives null.
                                    paramMap.put("bd_materialgroup", materialId != null ? materialIdToMaterialgroup.get(materialId) : null);
                                    // The control value is fixed at zero and the contrast value is
                                    // the negated difference. For example, a pricediff of 0.5 is
                                    // sent as contrastvalue -0.5 against control 0.
                                    paramMap.put("controlvalue", BigDecimal.ZERO);
                                    paramMap.put("contrastvalue", priceDiff.negate());
                                    paramMap.put("controlitem", "price_a");
                                    paramMap.put("contrastitem", "price_i");
                                    resultMap.add(paramMap);
                                }

                            }else{
                                if(priceDiff.compareTo(BigDecimal.ZERO) != 0){
                                    long invEntryId = matchObjectRow.getLong("invoicebillentryid_" + suffix);
                                    errInvEntryIds.add(invEntryId);
                                }
                            }
                        }


                    }
                }
                // The service is called only for records that have a scheme. The ids it returns
                // join the strict-rule failures in the same set, so a row that fails both ways is
                // reported once.
                if(!ObjectUtils.isEmpty(toleranceScheme)){
                    ToleranceMatchService service = new ToleranceMatchService();
                    Long toleranceSchemeId = toleranceScheme.getLong("id");

                    logger.info("InvoiceMatchPriceDiffValidator tolerance request param : " + resultMap.toString());
                    List<Map<String, Object>> toleranceResult = service.matchAndCompareComm(toleranceSchemeMap.get(toleranceSchemeId), resultMap);
                    errInvEntryIds.addAll(toleranceMessage(toleranceResult,dataEntity));
                }

                //根据errInvEntryIds获取行号，抛错误
                if(errInvEntryIds.size() > 0){
                    // Converts entry ids to positions in the invoice entry, so a failing first row
                    // is reported as row 1.
                    List<Integer> errIndexs = getInvEntryIndex(errInvEntryIds, invEntry);
                    for(Integer errIndex : errIndexs){
                        // One fatal message is added for each failing invoice row, each carrying
                        // its row number.
                        addFatalErrorMessage(dataEntity,
                                String.format(ResManager.loadKDString(
                                        "收票单第%1$s行对应的匹配对象单价差异超过容差范围，若发票与匹配对象无误，请修改容差方案或修改对应匹配对象的本次匹配额度后重试。",
                                        "InvoiceMatchPriceDiffValidator_0", "fi-ap-opplugin", new Object[0])
                                , errIndex));
                    }
                }
            }






        }


    }

    /**
     * Matches on entryid_i, the same key the match object rows use, and returns 1-based indexes.
     * Ids with no matching row produce no index.
     */
    private List<Integer> getInvEntryIndex(Set<Long> errInvEntryId, DynamicObjectCollection invEntry){
        List<Integer> invEntryIndexs = new ArrayList<>(2);
        for(int i=0; i < invEntry.size(); i++){
            DynamicObject invRow = invEntry.get(i);
            long invEntryId = invRow.getLong("entryid_i");
            if(errInvEntryId.contains(invEntryId)){
                invEntryIndexs.add(i + 1);
            }
        }
        // The loop already gathers indexes in ascending order; sorting keeps that order guaranteed
        // for the messages.
        Collections.sort(invEntryIndexs);
        return invEntryIndexs;
    }

    /**
     * 对容差返回结果的处理
     * @param toleranceResult
     */
    private Set<Long> toleranceMessage(List<Map<String, Object>> toleranceResult, ExtendedDataEntity dataEntity){
        // A null or empty service result means no row failed tolerance.
        if(ObjectUtils.isEmpty(toleranceResult)){
            return new HashSet<>(2);
        }
        Set<Long> tolErrInvEntryIds = new HashSet<>(2);
        logger.info("InvoiceMatchPriceDiffValidator toleranceMessage toleranceResult is "+toleranceResult.toString());
        for(Map<String, Object> resultMap : toleranceResult){
            String controlItem = (String)resultMap.get("controlitem");
            String contrastItem = (String)resultMap.get("contrastitem");
            // pk is the invoice entry id that buildPulicParam put into each request, which is how
            // a result row maps back to an invoice row. The cast expects the service to return it
            // as a Long.
            long invEntryId = (Long)resultMap.get("pk");
            // Only results for the price_a against price_i comparison count; any other control and
            // contrast pair in the result is ignored.
            if("price_a".equals(controlItem) && "price_i".equals(contrastItem)){
                tolErrInvEntryIds.add(invEntryId);
            }
        }
        return tolErrInvEntryIds;

    }




    /**
     * 整理容差所需要的公共参数
     * @return
     */
    private Map<String,Object> buildPulicParam(DynamicObject invoice, long invEntryId){
        // Returns an empty map without pk when the invoice header was not loaded. The caller still
        // adds the material and value keys to it.
        Map<String,Object> paramMap = new HashMap<>(16);
        if(!ObjectUtils.isEmpty(invoice)){
            String asstactType = invoice.getString("asstacttype");
            Long asstactId = invoice.getLong("receivablessupp.id");
            DynamicObject currency = invoice.getDynamicObject("currency");
            Long orgId = invoice.getLong("org.id");


            // At most one of bd_supplier and bd_customer gets the counterparty id. bd_supplier
            // gets it when the type is bd_supplier, bd_customer gets it for any other non-null
            // type, and both stay null when the type is null.
            if(asstactType != null){
                if("bd_supplier".equals(asstactType)){
                    paramMap.put("bd_supplier",asstactId);
                    paramMap.put("bd_customer", null);
                }else {
                    paramMap.put("bd_customer",asstactId);
                    paramMap.put("bd_supplier", null);
                }
            }else{
                paramMap.put("bd_customer", null);
                paramMap.put("bd_supplier", null);
            }

            paramMap.put("bd_currency", currency.getLong("id"));
            paramMap.put("bos_org", orgId);
            paramMap.put("precision", currency.getInt("amtprecision"));

            //主键用发票单分录id
            paramMap.put("pk", invEntryId);
        }


        return paramMap;
    }

    /**
     * 整理所有单据中的物料，查询他们的物料分组
     * @param invoices
     */
    private void buildMaterialGroupMap(DynamicObject[] invoices){
        // Collects the material of every entry on every loaded invoice, not only the matched ones,
        // so one query covers all records in the batch.
        Set<Long> materialIdSet = new HashSet<>(invoices.length);
        for(DynamicObject invoice : invoices){
            DynamicObjectCollection entryColl = invoice.getDynamicObjectCollection("entry");
            for(DynamicObject entry : entryColl){
                materialIdSet.add(entry.getLong("material.id"));

            }
        }

        DynamicObjectCollection materialGourpColl = QueryServiceHelper.query("bd_materialgroupdetail",
                "material,group", new QFilter[]{new QFilter("material", QCP.in, materialIdSet)});

        // Each detail row pairs one material with one group, and rows for the same material are
        // appended. A material listed in groups 10 and 20 therefore maps to a list holding both.
        if(!ObjectUtils.isEmpty(materialGourpColl)){
            for(DynamicObject materialGroup : materialGourpColl){
                Long queryMaterialId = materialGroup.getLong("material");
                List<Long> materialGroupIds = materialIdToMaterialgroup.get(queryMaterialId);

                if(materialGroupIds == null){
                    materialGroupIds = new ArrayList<>(16);
                    materialGroupIds.add(materialGroup.getLong("group"));
                    materialIdToMaterialgroup.put(queryMaterialId, materialGroupIds);
                }else{
                    materialGroupIds.add(materialGroup.getLong("group"));
                }
            }
        }
    }


    /**
     * Loads enabled tolerance types from the cache, limited to the numbers from
     * getDefaultToleranceTypeNum, and keys their ids by number.
     */
    private Map<String,Long> getToleranceType(){
        Map<String, Long> toleranceTypeNumIdMap = new HashMap<>(8);

        QFilter toleranceTypeFilter = new QFilter("enable", QCP.equals, Boolean.TRUE);
        toleranceTypeFilter.and(new QFilter("number", QCP.in, getDefaultToleranceTypeNum()));

        Map<Object, DynamicObject> queryToleranceTypeMap = BusinessDataServiceHelper
                .loadFromCache("ap_tolerancetype", "id,number", new QFilter[]{toleranceTypeFilter});
        for(Map.Entry<Object,DynamicObject> entry : queryToleranceTypeMap.entrySet()){
            DynamicObject toleranceType = entry.getValue();
            long id = toleranceType.getLong("id");
            String number = toleranceType.getString("number");
            toleranceTypeNumIdMap.put(number, id);
        }
        return toleranceTypeNumIdMap;
    }

    /**
     * The set holds only PRICETOLERANCETYPE, so the map built from it has at most that one key.
     */
    private Set<String> getDefaultToleranceTypeNum(){
        Set<String> toleranceTypeNumSet = new HashSet<>(8);
        toleranceTypeNumSet.add(PRICETOLERANCETYPE);

        return toleranceTypeNumSet;
    }


    /**
     * 根据容差id获取容差方案
     * @param toleranceIdSet
     * @return
     */
    private Map<Long, DynamicObject> getToleranceScheme(Set<Long> toleranceIdSet){
        // Schemes are keyed by their own id. The caller reads each scheme's entry rows and passes
        // the scheme object to the tolerance service.
        Map<Long, DynamicObject> toleranceSchemeMap = new HashMap<>(toleranceIdSet.size());

        QFilter toleranceFilter = new QFilter("id", QCP.in, toleranceIdSet);
        toleranceFilter.and(new QFilter("enable", QCP.equals, Boolean.TRUE));
        Map<Object, DynamicObject> qureyToleranceMap = BusinessDataServiceHelper
                .loadFromCache("ap_tolerancescheme", new QFilter[]{toleranceFilter});

        for(Map.Entry<Object,DynamicObject> entry : qureyToleranceMap.entrySet()){
            DynamicObject toleraceScheme = entry.getValue();
            long id = toleraceScheme.getLong("id");
            toleranceSchemeMap.put(id,toleraceScheme);
        }
        return toleranceSchemeMap;
    }



    /**
     * 整理发票单分录ID和物料的关系
     * @param invEntryColl
     * @return
     */
    private Map<Long, Long> buildInvBillEntryIdAndEntryMaterialRelation(DynamicObjectCollection invEntryColl){
        // Keyed by invoice entry id; if two rows share an entry id, the later row's material wins.
        Map<Long, Long> resultMap = new HashMap<>(invEntryColl.size());
        for(DynamicObject invEntry : invEntryColl){
            resultMap.put(invEntry.getLong("entryid_i"), invEntry.getLong("material_i.id"));
        }
        return resultMap;
    }



    /**
     * 整理发票单分录ID和id的关系
     * @param invEntryColl
     * @return
     */
    private Map<Long, Long> buildInvBillEntryIdAndIdRelation(DynamicObjectCollection invEntryColl){
        // Maps each invoice entry id to its invoice header id, which selects the header in
        // invoiceMap when the parameters are built.
        Map<Long, Long> resultMap = new HashMap<>(invEntryColl.size());
        for(DynamicObject invEntry : invEntryColl){
            resultMap.put(invEntry.getLong("entryid_i"), invEntry.getLong("id_i"));
        }
        return resultMap;
    }


    /**
     * Returns the letter for indexes 1 to 5 and null for any other index.
     */
    private String getSuffix(int i){
       return getSuffixMap().get(i);
    }


    /**
     * 后缀根据i值获取，最高遍历到5，事先做好映射表
     * @return
     */
    private Map<Integer, String> getSuffixMap(){
        Map<Integer,String> suffixMap = new HashMap<>(5);

        suffixMap.put(1, "a");
        suffixMap.put(2, "b");
        suffixMap.put(3, "c");
        suffixMap.put(4, "d");
        suffixMap.put(5, "e");
        return suffixMap;
    }
}
