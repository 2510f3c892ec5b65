/*
 * Turns an invoice-claim match record into finance payable bills (ap_finapbill) at the end of the
 * operation transaction, then records how invoices and those bills are linked. For each record,
 * endOperationTransaction checks that the current user may add payable bills in the invoice's org.
 * It optionally copies material onto the matched document rows, then branches into
 * confirmApByTotal or confirmApByDetail. Both branches push the matched source documents through
 * InvoiceMatchConvertServiceHelper, save the resulting bills in one batch, and build invoice-side
 * and bill-side articulation parameters for the assign service. getFinBillWithRedInv and
 * getBillIdAfterWoffOff pair negative (red) amounts against positive (blue) ones using running
 * totals.
 */
package kd.fi.ap.opplugin.invoicematchv2;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ap.business.invoice.assign.IAssignInvoiceService;
import kd.fi.ap.business.invoicematchv2.bean.MatchMode;
import kd.fi.ap.business.invoicematchv2.helper.InvoiceMatchConvertServiceHelper;
import kd.fi.ap.business.invoicematchv2.service.helper.MatchFieldMappingServiceHelper;
import kd.fi.ap.business.invoicematchv2.service.mapping.FieldColumnMapping;
import kd.fi.ap.business.invoicematchv2.service.mapping.MatchFieldMapping;
import kd.fi.ap.business.invoicematchv2.service.proxy.InvoiceMatchOpProxy;
import kd.fi.ap.business.pojo.AssignInvoiceParam;
import kd.fi.ap.business.pojo.InvoiceArticulateBillParam;
import kd.fi.ap.enums.InvoiceSrcTypeEnum;
import kd.fi.ap.opplugin.invoicematchv2.validator.InvoiceMatchConfirmApValidator;
import kd.fi.arapcommon.enums.InvoiceMatchServiceEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;
import kd.fi.arapcommon.helper.BaseDataHelper;

/**
 * @Description 发票认领关联单据，确认转应付单操作
 */
public class InvoiceMatchConfirmApOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(InvoiceMatchConfirmApOp.class);

    /**
     * Registers the validator that runs before this operation's transaction work.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new InvoiceMatchConfirmApValidator());
    }

    /**
     * @see: 发票认领关联单据，确认转应付单操作
     * @description: 
     * 1、根据关联对象，下推生成应付单，保存
     * 2、批量生成发票到应付发票关联关系
     * @param: e
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        logger.info("InvoiceMatchConfirmApOp.endOperationTransaction start");
        super.endOperationTransaction(e);
        DynamicObject[] entities = e.getDataEntities();
        // The set removes duplicates when several records claim the same invoice, so each invoice
        // is loaded once. Only the first invoice_e row of each record is read, so every record
        // must have at least one such row.
        Set<Long> invoiceIds = new HashSet<>(2);
        for (DynamicObject matchRecord : entities) {
            DynamicObjectCollection invEntry = matchRecord.getDynamicObjectCollection("invoice_e");
            long invoiceId = invEntry.get(0).getLong("id_i");
            invoiceIds.add(invoiceId);
        }
        // Loads only id and org, which is all that is needed to resolve each invoice's org for the
        // permission check and the error message.
        DynamicObject[] invoices = BusinessDataServiceHelper.load("ap_invoice","id,org", new QFilter[]{new QFilter("id", "in", invoiceIds)});
        Map<Long,String> orgNames = new HashMap<>(2);
        Map<Long,Long> invoiceId4OrgIdMap = new HashMap<>(2);
        for (DynamicObject invoice : invoices) {
            DynamicObject org = invoice.getDynamicObject("org");
            orgNames.put(org.getLong("id"),org.getString("name"));
            invoiceId4OrgIdMap.put(invoice.getLong("id"),org.getLong("id"));
        }
        // One batched lookup of the current user's permission on ap_finapbill in the ap app, keyed
        // by org id, for every org met above; the result is read per record in the loop below.
        Map<Long, Boolean> orgPermissionMap = BaseDataHelper.loadCurrentUserOrgPermissionMap("ap", "ap_finapbill", "47156aff000000ac", orgNames.keySet());
        for (DynamicObject matchRecord : entities) {
            DynamicObjectCollection invEntry = matchRecord.getDynamicObjectCollection("invoice_e");
            long invoiceId = invEntry.get(0).getLong("id_i");
            long orgId = invoiceId4OrgIdMap.get(invoiceId);
            Boolean hasPermission = orgPermissionMap.get(orgId);
            // A missing permission in any record's org aborts the whole operation. The message
            // names the org, taken from the map filled at load time.
            if(!hasPermission){
                String orgName = orgNames.get(orgId);
                throw new KDBizException(String.format(ResManager.loadKDString("“%1$s”没有财务应付单“新增”权限。", "InvoiceMatchConfirmApOp_1", "fi-ap-opplugin", new Object[0]), orgName));
            }
            DynamicObject matchRelation = matchRecord.getDynamicObject("matchrelation");
            String matchMode = matchRecord.getString("matchmode");
            DynamicObjectCollection matchObjects = matchRelation.getDynamicObjectCollection("entry");
            // Runs before the confirm step, so any material it sets on the matchobjectentry rows
            // is already present when those same row collections are handed to the converter as
            // "matchobjects".
            workBentchJumpSetValue(matchRecord, matchObjects);
            // Only an exact match with the TOTAL mode value goes to the total path; any other
            // value, including null or empty, is treated as detail matching.
            if (MatchMode.TOTAL.VALUE().equals(matchMode)) {
                confirmApByTotal(matchRecord, matchObjects);
            } else {
                confirmApByDetail(matchRecord, matchObjects);
            }
        }
        logger.info("InvoiceMatchConfirmApOp.endOperationTransaction end");
    }

    /**
     * 按总额确认转应付
     */
    private void confirmApByTotal(DynamicObject matchRecord, DynamicObjectCollection matchObjects) {
        // Keyed by invoice id (id_i), not by invoice entry id as in detail mode. When an invoice
        // has several invoice_e rows, the last one read wins.
        Map<Long, DynamicObject> invoiceMap = new HashMap<>(2);
        List<DynamicObject> targetBills = new ArrayList<>(2);
        // 获取发票业务类型
        String invBizType = matchObjects.get(0).getString("e_biztype");
        List<Long> invoiceIds = new ArrayList<>(2);
        // Row 0 of the relation entry describes the invoice side (its e_biztype is read above).
        // Rows 1 and up are matched documents, and the row index picks the suffix of that
        // document's matchobjectentry collection.
        for (int i = 1; i < matchObjects.size(); i++) {
            String objectEntity = matchObjects.get(i).getDynamicObject("e_matchobject").getString("number");
            String entryName = getMatchObjectEntryName(objectEntity);
            String suffix = getSuffix(i);
            Map<Long, List<Long>> matchObjectIdMap = new HashMap<>(1);
            DynamicObjectCollection matchObjectEntry = matchRecord.getDynamicObjectCollection("matchobjectentry_" + suffix);
            // 按单据，收集单据分录id，为推单用
            for (DynamicObject matchObjectRow : matchObjectEntry) {
                long matchObjectId = matchObjectRow.getLong("billid_" + suffix);
                long matchObjectEntryId = matchObjectRow.getLong("billentryid_" + suffix);
                // Groups source entry ids under their bill id. For example, rows (bill 7, entry
                // 70), (7, 71), (8, 80) give {7=[70,71], 8=[80]}, the shape the converter pushes
                // from.
                List<Long> matchObjectEntryIdList = matchObjectIdMap.getOrDefault(matchObjectId, new ArrayList<>(2));
                matchObjectEntryIdList.add(matchObjectEntryId);
                matchObjectIdMap.put(matchObjectId, matchObjectEntryIdList);
            }
            Map<String, Object> param = new HashMap<>(2);
            param.put("matchmode", "total");
            param.put("invbiztype", invBizType);
            param.put("matchobjects", matchObjectEntry);
            param.put("suffix", suffix);
            DynamicObjectCollection invEntry = matchRecord.getDynamicObjectCollection("invoice_e");
            // The invoice rows are the same on every pass of the outer loop. Re-reading them only
            // refreshes invoiceMap, and the contains check keeps invoiceIds free of duplicates
            // while keeping first-seen order.
            for (DynamicObject invEntryRow : invEntry) {
                if (!invoiceIds.contains(invEntryRow.getLong("id_i"))) {
                    invoiceIds.add(invEntryRow.getLong("id_i"));
                }
                invoiceMap.put(invEntryRow.getLong("id_i"), invEntryRow);
            }
            param.put("invoices", invoiceMap);
            InvoiceMatchConvertServiceHelper convertHelper = new InvoiceMatchConvertServiceHelper();
            // Each matched document type is converted separately. The returned bills are collected
            // so they can be saved together in a single save operation below.
            targetBills.addAll(convertHelper.pushAndSave(objectEntity, entryName, matchObjectIdMap, param));
        }
        // 全部保存，确认应付
        if(targetBills.size()==0){
            // Thrown when no match-object row produced a bill, including when the relation has
            // only its invoice row.
            throw new KDBizException(ResManager.loadKDString("确认应付失败，单据转换未生成财务应付单。", "InvoiceMatchConfirmApOp_0", "fi-ap-opplugin", new Object[0]));
        }
        // The save operation receives the match record id and the ishasright flag as option
        // variables; the org permission was already checked in endOperationTransaction.
        OperateOption option = OperateOption.create();
        option.setVariableValue("invoicerecordid", String.valueOf(matchRecord.getLong("id")));
        option.setVariableValue("ishasright", "true");
        OperationResult saveResult = OperationServiceHelper.executeOperate("save", "ap_finapbill", targetBills.toArray(new DynamicObject[0]), option);
        if(!saveResult.isSuccess()){
            // A failed save throws with the operation's message, which rolls back the whole
            // confirm for this record.
            throw new KDBizException(saveResult.getMessage());
        }
        Map<Long,DynamicObject> finApBillMap = new HashMap<>(targetBills.size());
        Map<Long, String> finApBillNoMap = new HashMap<>(targetBills.size());
        for (DynamicObject targetBill : targetBills) {
            long finApBillId = targetBill.getLong("id");
            finApBillMap.put(finApBillId,targetBill);
            finApBillNoMap.put(finApBillId,targetBill.getString("billno"));
        }
        // Bill ids ordered by bill number, as plain string comparison. This order is the one
        // getBillIdAfterWoffOff walks and the order of the bill-side parameters.
        List<Long> finApBillIds = finApBillNoMap.entrySet().stream().sorted(Map.Entry.comparingByValue(String::compareTo))
                .map(Map.Entry::getKey).collect(Collectors.toList());
        // 应付发票认领生成发票到应付发票明细关联关系
        Map<Long,String> invSrcTypeMap = new HashMap<>(invoiceIds.size());
        List<InvoiceArticulateBillParam> invoiceAssignParams = new ArrayList<>(8);
        Map<Long, BigDecimal> blueId4AmtMap = new HashMap<>(8);
        // 发票负数都是核销单
        for (Long invoiceId : invoiceIds) {
            DynamicObject invoiceRow = invoiceMap.get(invoiceId);
            BigDecimal invAssignAmt = invoiceRow.getBigDecimal("curmatchtotalamt_i");
            // A negative claim amount marks a red invoice. It is tied precisely to the id in
            // blueinventryid_i, and its absolute amount is added to that blue id's write-off
            // total. For example, two reds of -30 and -20 on blue 5 give blueId4AmtMap {5=50}.
            if(invAssignAmt.compareTo(BigDecimal.ZERO)<0){
                long blueInvoiceId = invoiceRow.getLong("blueinventryid_i");
                invSrcTypeMap.put(invoiceId, InvoiceSrcTypeEnum.INVOICEMATCH.getValue());
                InvoiceArticulateBillParam invoiceParam = new InvoiceArticulateBillParam();
                invoiceParam.setBillId(invoiceId).setCanArticulateAmt(invAssignAmt).setAccurateArticulateId(blueInvoiceId);
                invoiceAssignParams.add(invoiceParam);
                // 红字发票认领金额
                BigDecimal writeOffAmt = blueId4AmtMap.getOrDefault(blueInvoiceId, BigDecimal.ZERO);
                writeOffAmt = writeOffAmt.add(invAssignAmt.negate());
                blueId4AmtMap.put(blueInvoiceId, writeOffAmt);
            }
        }
        // 蓝字发票同行取红字发票金额，若金额相同，互相闭环
        for (Long invoiceId : invoiceIds) {
            DynamicObject invoiceRow = invoiceMap.get(invoiceId);
            BigDecimal invAssignAmt = invoiceRow.getBigDecimal("curmatchtotalamt_i");
            // Zero counts as blue here, although getFinBillWithRedInv puts a zero amount on the
            // red side.
            if(invAssignAmt.compareTo(BigDecimal.ZERO)>=0){
                invSrcTypeMap.put(invoiceId, InvoiceSrcTypeEnum.INVOICEMATCH.getValue());
                // The write-off totals are keyed by the red rows' blueinventryid_i value and
                // looked up by invoice id, so a blue invoice is only found when those two values
                // agree.
                if(blueId4AmtMap.containsKey(invoiceId)){
                    BigDecimal writeOffAmt = blueId4AmtMap.get(invoiceId);
                    // 红字金额与蓝字认领金额一致
                    if(writeOffAmt.compareTo(invAssignAmt)==0){
                        // 蓝字发票
                        InvoiceArticulateBillParam invoiceParam = new InvoiceArticulateBillParam();
                        invoiceParam.setBillId(invoiceId).setCanArticulateAmt(invAssignAmt).setAccurateArticulateId(invoiceId);
                        invoiceAssignParams.add(invoiceParam);
                    }else{
                        // 蓝字发票
                        InvoiceArticulateBillParam writeOffInvoiceParam = new InvoiceArticulateBillParam();
                        writeOffInvoiceParam.setBillId(invoiceId).setCanArticulateAmt(writeOffAmt).setAccurateArticulateId(invoiceId);
                        invoiceAssignParams.add(writeOffInvoiceParam);
                        InvoiceArticulateBillParam invoiceParam = new InvoiceArticulateBillParam();
                        invoiceParam.setBillId(invoiceId).setCanArticulateAmt(invAssignAmt.subtract(writeOffAmt));
                        invoiceAssignParams.add(invoiceParam);
                    }
                }else{
                    InvoiceArticulateBillParam invoiceParam = new InvoiceArticulateBillParam();
                    // A blue invoice with no red against it is claimed for its full amount with no
                    // precise link.
                    invoiceParam.setBillId(invoiceId).setCanArticulateAmt(invAssignAmt);
                    invoiceAssignParams.add(invoiceParam);
                }
            }
        }
        Map<Long, Map<Long,String>> billAssignInvSrcTypeMap = new HashMap<>(finApBillIds.size());
        List<InvoiceArticulateBillParam> finApBillParams = new ArrayList<>(8);
        for (Long finApBillId : finApBillIds) {
            DynamicObject finApBill = finApBillMap.get(finApBillId);
            BigDecimal finApAssignAmt = finApBill.getBigDecimal("pricetaxtotal");
            // Every bill is given the same map instance, so each bill carries the source type of
            // every invoice in this record.
            billAssignInvSrcTypeMap.put(finApBillId,invSrcTypeMap);
            InvoiceArticulateBillParam finApParam = new InvoiceArticulateBillParam();
            // The bill side offers its whole price-and-tax total for articulation.
            finApParam.setBillId(finApBillId).setCanArticulateAmt(finApAssignAmt);
            finApBillParams.add(finApParam);
        }
        // 设置发票与应付单的红蓝关系
        Map<Long, Map<Long, Long>> redInv4BlueInv4FinMap = getFinBillWithRedInv(invoiceIds, invoiceMap, finApBillIds, finApBillMap);
        // 发票认领/调整
        AssignInvoiceParam assignInvoiceParam = new AssignInvoiceParam();
        // Sends the invoice and bill parameters, the per-bill source types and the
        // red-to-blue-to-bill links to the assign service, with operate key "invoicematch".
        // Automatic assignment is off and the conversion-link flag is set.
        assignInvoiceParam.setInvoiceBillParams(invoiceAssignParams).setAsstBillParams(finApBillParams).setBillAssignInvSrcTypeMap(billAssignInvSrcTypeMap).setOperateKey("invoicematch").setAutoAssign(false).setCreateBOTP(true).setFinApBillIdWithRedInv(redInv4BlueInv4FinMap);
        // The assign implementation is resolved at run time from the service factory by its enum
        // key and cast to IAssignInvoiceService.
        IAssignInvoiceService assignInvoiceService = (IAssignInvoiceService) ArApServiceAPIFactory.getService(InvoiceMatchServiceEnum.INVMATCHASSIGNAP.getValue());
        assignInvoiceService.assign(assignInvoiceParam);
		// 确认应付后事件
		new InvoiceMatchOpProxy().fireAfterConfirmAp(
				saveResult.getSuccessPkIds().stream().map(id -> (Long) id).collect(Collectors.toList()));
    }

    /**
     * Only acts when the operation option carries a non-empty invoiceMatchWorkBench variable. It
     * sets material_<suffix> on each matched row from the material field of the source document
     * entry.
     */
    private void workBentchJumpSetValue(DynamicObject matchRecord, DynamicObjectCollection matchObjects) {
        Map<String, String> variables = operateOption.getVariables();
        String invoiceMatchWorkBench = variables.get("invoiceMatchWorkBench");
        if (StringUtils.isEmpty(invoiceMatchWorkBench)) {
            return;
        }
        // 1、根据关联对象，构造单据实体与分录id映射关系
        Map<String, Set<Long>> entityAndEntryIdSetMap = new HashMap<>(8);
        Map<String, String> entityNameAndEntryNameMap = new HashMap<>(8);
        // The first pass gathers source entry ids per document entity, so each entity is queried
        // once even when several match objects share it. Entry names are remembered per entity.
        for (int i = 1; i < matchObjects.size(); i++) {
            DynamicObject matchObject = matchObjects.get(i);
            String objectEntity = matchObject.getDynamicObject("e_matchobject").getString("number");
            String entryName = getMatchObjectEntryName(objectEntity);
            String suffix = getSuffix(i);
            DynamicObjectCollection matchObjectEntryColl = matchRecord.getDynamicObjectCollection("matchobjectentry_" + suffix);
            for (DynamicObject matchObjectEntry : matchObjectEntryColl) {
                Set<Long> matchObjectEntryIdSet = entityAndEntryIdSetMap.getOrDefault(objectEntity, new HashSet<>(8));
                matchObjectEntryIdSet.add(matchObjectEntry.getLong("billentryid_" + suffix));
                entityAndEntryIdSetMap.put(objectEntity, matchObjectEntryIdSet);
            }
            entityNameAndEntryNameMap.put(objectEntity, entryName);
        }
        // 2、根据分录id获取物料
        Map<String, Long> matchObjecEntryIdAndMaterialIdMap = new HashMap<>(8);
        Set<Long> materialIdSet = new HashSet<>(8);
        for (Map.Entry<String, Set<Long>> entry : entityAndEntryIdSetMap.entrySet()) {
            String matchObjectEntityName = entry.getKey();
            MatchFieldMapping matchFieldMapping = MatchFieldMappingServiceHelper.loadMatchFieldMappingBySourceBillType(matchObjectEntityName);
            Map<String, FieldColumnMapping> tarColumnMapping = matchFieldMapping.getTarColumnMapping();
            // The mapping's target column material_a gives the source column that holds material.
            // That one column is used for every entity, whatever the suffix.
            FieldColumnMapping fieldColumnMapping = tarColumnMapping.get("material_a");
            String entryName = entityNameAndEntryNameMap.get(matchObjectEntityName);
            // 得到分录id和物料id映射关系
            DynamicObjectCollection matchObjectColl = QueryServiceHelper.query(matchObjectEntityName, entryName + ".id" + "," + fieldColumnMapping.getSourceColumn(), new QFilter[]{new QFilter(entryName + ".id", "in", entry.getValue())});
            for (DynamicObject matchObject : matchObjectColl) {
                long entryId = matchObject.getLong(entryName + ".id");
                long materialId = matchObject.getLong(fieldColumnMapping.getSourceColumn());
                // The key combines entity and entry id ("ENTITY#123") because entry ids from
                // different entities are kept in one map.
                String key = matchObjectEntityName + "#" + entryId;
                matchObjecEntryIdAndMaterialIdMap.put(key, materialId);
                materialIdSet.add(materialId);
            }
        }
        // 3、根据物料id，获取物料
        Map<Object, DynamicObject> materialMap = BusinessDataServiceHelper.loadFromCache(materialIdSet.toArray(), "bd_material");
        for (int i = 1; i < matchObjects.size(); i++) {
            DynamicObject matchObject = matchObjects.get(i);
            String objectEntity = matchObject.getDynamicObject("e_matchobject").getString("number");
            String suffix = getSuffix(i);
            DynamicObjectCollection matchObjectEntryColl = matchRecord.getDynamicObjectCollection("matchobjectentry_" + suffix);
            for (DynamicObject matchObjectEntry : matchObjectEntryColl) {
                long matchObjectBillEntryId = matchObjectEntry.getLong("billentryid_" + suffix);
                Long materialId = matchObjecEntryIdAndMaterialIdMap.get(objectEntity + "#" + matchObjectBillEntryId);
                // Rows whose source entry had no material found, or whose material did not load,
                // keep their current value.
                if (materialId == null) {
                    continue;
                }
                DynamicObject material = materialMap.get(materialId);
                if (material == null) {
                    continue;
                }
                matchObjectEntry.set("material_" + suffix, material);
            }
        }
    }

    /**
     * 按明细确认转应付
     */
    private void confirmApByDetail(DynamicObject matchRecord, DynamicObjectCollection matchObjects) {
        // Maps a matched document's entity number to its suffix, so that saved bills can be traced
        // back to their matchobjectentry collection through sourcebilltype.
        Map<String, String> matchObjectSuffixMap = new HashMap<>(2);
        Map<Long, DynamicObject> invoiceMap = new HashMap<>(2);
        List<DynamicObject> targetBills = new ArrayList<>(2);
        // Blue invoice entry id mapped to the red invoice entry ids that reverse it.
        Map<Long, List<Long>> blueInv2RedInvMap = new HashMap<>(2);
        // Blue invoice id mapped to its own entry ids. Red rows are never added here, so the later
        // loop visits only blue invoices.
        Map<Long, List<Long>> invoiceIdMap = new HashMap<>(1);
        Map<Long, Long> invEntry2InvIdMap = new HashMap<>(invoiceMap.size());
        // 获取发票业务类型
        String invBizType = matchObjects.get(0).getString("e_biztype");
        DynamicObjectCollection invEntry = matchRecord.getDynamicObjectCollection("invoice_e");
        for (DynamicObject invRow : invEntry) {
            long invId = invRow.getLong("id_i");
            long invEntryId = invRow.getLong("entryid_i");
            invoiceMap.put(invEntryId, invRow);
            long blueInvEntryId = invRow.getLong("blueinventryid_i");
            // 红字发票，按蓝字发票为key
            if(!Long.valueOf(blueInvEntryId).equals(0L)){
                List<Long> redInvEntryIds = blueInv2RedInvMap.getOrDefault(blueInvEntryId, new ArrayList<>(2));
                long redInvEntryId = invRow.getLong("entryid_i");
                redInvEntryIds.add(redInvEntryId);
                blueInv2RedInvMap.put(blueInvEntryId,redInvEntryIds);
            }else{
                List<Long> invoiceEntryIds = invoiceIdMap.getOrDefault(invId, new ArrayList<>(1));
                invoiceEntryIds.add(invEntryId);
                invoiceIdMap.put(invId, invoiceEntryIds);
            }
            // Holds both blue and red entries, so any invoice entry id on a matched row can be
            // turned back into its invoice id.
            invEntry2InvIdMap.put(invEntryId, invId);
        }
        for (int i = 1; i < matchObjects.size(); i++) {
            String objectEntity = matchObjects.get(i).getDynamicObject("e_matchobject").getString("number");
            String entryName = getMatchObjectEntryName(objectEntity);
            String suffix = getSuffix(i);
            matchObjectSuffixMap.put(objectEntity,suffix);
            Map<Long, List<Long>> matchObjectIdMap = new HashMap<>(8);
            DynamicObjectCollection matchObjectEntry = matchRecord.getDynamicObjectCollection("matchobjectentry_" + suffix);
            // 按单据，收集单据分录id，为推单用
            for (DynamicObject matchObjectRow : matchObjectEntry) {
                long matchObjectId = matchObjectRow.getLong("billid_" + suffix);
                long matchObjectEntryId = matchObjectRow.getLong("billentryid_" + suffix);
                List<Long> matchObjectEntryIdList = matchObjectIdMap.getOrDefault(matchObjectId, new ArrayList<>(2));
                matchObjectEntryIdList.add(matchObjectEntryId);
                matchObjectIdMap.put(matchObjectId, matchObjectEntryIdList);
            }
            Map<String, Object> param = new HashMap<>(2);
            param.put("matchmode", MatchMode.DETAIL.VALUE());
            param.put("invbiztype", invBizType);
            param.put("matchobjects", matchObjectEntry);
            param.put("suffix", suffix);
            param.put("invoices", invoiceMap);
            // Unlike total mode, detail conversion also receives the blue-to-red entry map.
            param.put("redinvoicemap", blueInv2RedInvMap);
            InvoiceMatchConvertServiceHelper convertHelper = new InvoiceMatchConvertServiceHelper();
            targetBills.addAll(convertHelper.pushAndSave(objectEntity, entryName, matchObjectIdMap, param));
        }
        // 全部保存，确认应付
        OperateOption option = OperateOption.create();
        option.setVariableValue("invoicerecordid", String.valueOf(matchRecord.getLong("id")));
        option.setVariableValue("ishasright", "true");
        OperationResult saveResult = OperationServiceHelper.executeOperate("save", "ap_finapbill", targetBills.toArray(new DynamicObject[0]), option);
        if(!saveResult.isSuccess()){
            throw new KDBizException(saveResult.getMessage());
        }
        // 整理应付发票明细关联关系数据
        // 发票id与应付单id映射关系
        Map<Long, Map<Long,String>> invId2FinApIdMap = new HashMap<>(8);
        Map<Long, List<Long>> invId2MatchObjectIdMap = new HashMap<>(8);
        Map<Long,DynamicObject> finApBillMap = new HashMap<>(8);
        for (DynamicObject targetBill : targetBills) {
            long finApBillId = targetBill.getLong("id");
            String billNo = targetBill.getString("billno");
            String sourceBillType = targetBill.getString("sourcebilltype");
            // The bill's sourcebilltype must equal a match-object entity number to find the
            // suffix. If two match objects share an entity, the later suffix is the one kept.
            String suffix = matchObjectSuffixMap.get(sourceBillType);
            DynamicObjectCollection matchObjectEntry = matchRecord.getDynamicObjectCollection("matchobjectentry_" + suffix);
            List<Long> matchObjectEntryIds = new ArrayList<>(1);
            DynamicObjectCollection finApEntry = targetBill.getDynamicObjectCollection("detailentry");
            for (DynamicObject finApRow : finApEntry) {
                // The source entry id is stored as a string and must parse as a long; a
                // non-numeric value throws NumberFormatException.
                long srcEntryId = Long.parseLong(finApRow.getString("e_sourcebillentryid"));
                matchObjectEntryIds.add(srcEntryId);
            }
            for (DynamicObject matchObjectRow : matchObjectEntry) {
                long matchObjectEntryId = matchObjectRow.getLong("billentryid_" + suffix);
                // Keeps only the matched rows that this bill was converted from. Each one is
                // mapped, through invoicebillentryid, to its invoice, and the bill (id and billno)
                // and the entry id are recorded under that invoice.
                if(matchObjectEntryIds.contains(matchObjectEntryId)){
                    long invoiceEntryId = matchObjectRow.getLong("invoicebillentryid_" + suffix);
                    long invoiceId = invEntry2InvIdMap.get(invoiceEntryId);
                    Map<Long,String> finApBillIdMap = invId2FinApIdMap.getOrDefault(invoiceId, new HashMap<>(1));
                    finApBillIdMap.put(finApBillId, billNo);
                    invId2FinApIdMap.put(invoiceId, finApBillIdMap);
                    List<Long> matchObjectIds = invId2MatchObjectIdMap.getOrDefault(invoiceId, new ArrayList<>(1));
                    matchObjectIds.add(matchObjectEntryId);
                    invId2MatchObjectIdMap.put(invoiceId, matchObjectIds);
                }
            }
            finApBillMap.put(finApBillId,targetBill);
        }
        List<InvoiceArticulateBillParam> invoiceAssignParams = new ArrayList<>(8);
        List<InvoiceArticulateBillParam> finApBillParams = new ArrayList<>(8);
        Map<Long, Map<Long, Long>> redInvId4BlueInvId4FinApMap = new HashMap<>(8);
        Map<Long, Map<Long, String>> billAssignInvSrcTypeMap = new HashMap<>(8);
        // Builds articulation parameters per blue invoice. Each blue invoice is expected to have
        // at least one bill traced to it above.
        for (Map.Entry<Long, List<Long>> invoiceIdMapEntry : invoiceIdMap.entrySet()) {
            long invoiceId = invoiceIdMapEntry.getKey();
            List<Long> invoiceEntryIds = invoiceIdMapEntry.getValue();
            // 发票认领总金额
            BigDecimal invAssign = BigDecimal.ZERO;
            // The claim amount of a blue invoice is the sum of e_pricetaxtotal_i over its own
            // entry rows.
            for (Long invoiceEntryId : invoiceEntryIds) {
                DynamicObject invoiceEntryRow = invoiceMap.get(invoiceEntryId);
                BigDecimal e_priceTaxTotal = invoiceEntryRow.getBigDecimal("e_pricetaxtotal_i");
                invAssign = invAssign.add(e_priceTaxTotal);
            }
            Map<Long,String> finApBillIdMap = invId2FinApIdMap.get(invoiceId);
            // Sorts the bills by billno string order, as in total mode, before choosing the first
            // bill and listing the bill parameters.
            List<Long> finApBillIds = finApBillIdMap.entrySet().stream().sorted(Map.Entry.comparingByValue(String::compareTo))
                    .map(Map.Entry::getKey).collect(Collectors.toList());
            List<Long> redInvEntryIds = new ArrayList<>(1);
            // 红字发票
            for (Long invoiceEntryId : invoiceEntryIds) {
                // Red entries are looked up by each blue entry id of this invoice, gathering every
                // red row that reverses any part of it.
                List<Long> redInvEntryId = blueInv2RedInvMap.get(invoiceEntryId);
                if(redInvEntryId!=null){
                    redInvEntryIds.addAll(redInvEntryId);
                }
            }
            Map<Long, BigDecimal> finApAssignAmtMap = new HashMap<>(8);
            List<Long> matchObjectIds = invId2MatchObjectIdMap.get(invoiceId);
            // For each bill, only detail lines whose source entry was matched to this invoice are
            // counted. A bill shared by two invoices is therefore split between them by line.
            for (Long finApBillId : finApBillIds) {
                DynamicObject finApBill = finApBillMap.get(finApBillId);
                BigDecimal apAssignAmt = BigDecimal.ZERO;
                DynamicObjectCollection entry = finApBill.getDynamicObjectCollection("detailentry");
                for (DynamicObject row : entry) {
                    Long sourceEntryId = Long.parseLong(row.getString("e_sourcebillentryid"));
                    if(matchObjectIds.contains(sourceEntryId)){
                        BigDecimal e_priceTaxTotal = row.getBigDecimal("e_pricetaxtotal");
                        apAssignAmt = apAssignAmt.add(e_priceTaxTotal);
                    }
                }
                finApAssignAmtMap.put(finApBillId,apAssignAmt);
            }
            // Always uses the positive walk, so the chosen bill is the first positive bill (in
            // billno order) at which the running total of bill amounts turns above zero.
            Long firstApBillId = getBillIdAfterWoffOff(Boolean.TRUE, finApBillIds, finApBillMap,"pricetaxtotal");
            Map<Long, BigDecimal> redInv2AssignAmtMap = new HashMap<>(8);
            // Red entry amounts are summed per red invoice. Each red invoice is tied to this blue
            // invoice and to the bill chosen above; a red invoice reversing several blue invoices
            // collects one link per blue.
            for (Long redInvEntryId : redInvEntryIds) {
                DynamicObject redInvRow = invoiceMap.get(redInvEntryId);
                long redInvId = redInvRow.getLong("id_i");
                BigDecimal redInvEntryAmt = redInvRow.getBigDecimal("e_pricetaxtotal_i");
                BigDecimal redInvAmt = redInv2AssignAmtMap.getOrDefault(redInvId,BigDecimal.ZERO);
                redInvAmt = redInvAmt.add(redInvEntryAmt);
                redInv2AssignAmtMap.put(redInvId,redInvAmt);
                Map<Long, Long> blueInvId4FinApIdMap = redInvId4BlueInvId4FinApMap.getOrDefault(redInvId,new HashMap<>(1));
                blueInvId4FinApIdMap.put(invoiceId,firstApBillId);
                redInvId4BlueInvId4FinApMap.put(redInvId, blueInvId4FinApIdMap);
            }
            Map<Long,String> invSrcTypeMap = new HashMap<>(1);
            invSrcTypeMap.put(invoiceId, InvoiceSrcTypeEnum.INVOICEMATCH.getValue());
            // 蓝字发票
            InvoiceArticulateBillParam invoiceParam = new InvoiceArticulateBillParam();
            // The blue invoice is tied to itself for its total claimed amount.
            invoiceParam.setBillId(invoiceId).setCanArticulateAmt(invAssign).setAccurateArticulateId(invoiceId);
            invoiceAssignParams.add(invoiceParam);
            // 红字发票
            for (Map.Entry<Long, BigDecimal> redInvMap : redInv2AssignAmtMap.entrySet()) {
                InvoiceArticulateBillParam redInvoiceParam = new InvoiceArticulateBillParam();
                // Each red invoice gets one parameter with its summed amount, tied precisely to
                // this blue invoice.
                redInvoiceParam.setBillId(redInvMap.getKey()).setCanArticulateAmt(redInvMap.getValue()).setAccurateArticulateId(invoiceId);
                invoiceAssignParams.add(redInvoiceParam);
                invSrcTypeMap.put(redInvMap.getKey(), InvoiceSrcTypeEnum.INVOICEMATCH.getValue());
            }
            // 应付
            for (Long finApBillId : finApBillIds) {
                InvoiceArticulateBillParam finApParam = new InvoiceArticulateBillParam();
                // Each bill parameter carries only that bill's amount for this invoice and is tied
                // to this blue invoice, so the same bill id can appear once per invoice it serves.
                finApParam.setBillId(finApBillId).setCanArticulateAmt(finApAssignAmtMap.get(finApBillId)).setAccurateArticulateId(invoiceId);
                finApBillParams.add(finApParam);
                Map<Long, String> invSrcTypeMapSameFin = billAssignInvSrcTypeMap.getOrDefault(finApBillId, new HashMap<>(1));
                // Merges into the bill's existing map, so a bill shared by several invoices lists
                // the source types of all of them.
                invSrcTypeMapSameFin.putAll(invSrcTypeMap);
                billAssignInvSrcTypeMap.put(finApBillId,invSrcTypeMapSameFin);
            }
        }
        // 发票认领/调整
        AssignInvoiceParam assignInvoiceParam = new AssignInvoiceParam();
        assignInvoiceParam.setInvoiceBillParams(invoiceAssignParams).setAsstBillParams(finApBillParams).setBillAssignInvSrcTypeMap(billAssignInvSrcTypeMap).setOperateKey("invoicematch").setAutoAssign(false).setCreateBOTP(true).setFinApBillIdWithRedInv(redInvId4BlueInvId4FinApMap);
        IAssignInvoiceService assignInvoiceService = (IAssignInvoiceService) ArApServiceAPIFactory.getService(InvoiceMatchServiceEnum.INVMATCHASSIGNAP.getValue());
        assignInvoiceService.assign(assignInvoiceParam);
    }

    /**
     * Pairs red (asst) and blue (main) invoices by walking both lists with running balances. It
     * maps each red invoice id to the blue invoice ids it offsets, all pointing at one chosen
     * bill. Any amount left over after the pairing stays unpaired.
     */
    private Map<Long, Map<Long, Long>> getFinBillWithRedInv(List<Long> invoiceIds, Map<Long, DynamicObject> invoiceMap, List<Long> finApBillIds, Map<Long, DynamicObject> finApBillMap) {
        // 发票与应付单红蓝关系
        Map<Long, Map<Long, Long>> redInv4BlueInv4FinMap = new HashMap<>(8);
        BigDecimal mainInvAmt = BigDecimal.ZERO;
        BigDecimal asstInvAmt = BigDecimal.ZERO;
        List<Long> mainInvList = new ArrayList<>(8);
        List<Long> asstInvList = new ArrayList<>(8);
        // 发票分主副，用于发票与应付单融合关系
        for (Long invoiceId : invoiceIds) {
            DynamicObject invoice = invoiceMap.get(invoiceId);
            BigDecimal invAssignAmt = invoice.getBigDecimal("curmatchtotalamt_i");
            // Only strictly positive amounts are main; zero and negative amounts go to the asst
            // list.
            if(invAssignAmt.compareTo(BigDecimal.ZERO)>0){
                mainInvAmt = mainInvAmt.add(invAssignAmt);
                mainInvList.add(invoiceId);
            }else{
                asstInvAmt = asstInvAmt.add(invAssignAmt);
                asstInvList.add(invoiceId);
            }
        }
        // Absolute totals are compared. The sign
        // picked here also decides which bill getBillIdAfterWoffOff returns.
        boolean isPositive = mainInvAmt.compareTo(asstInvAmt.abs())>0 ? Boolean.TRUE : Boolean.FALSE;
        // With a positive net, the bill returned is the first positive bill where the running
        // total turns above zero. Otherwise it is the first non-positive bill where the total
        // turns below zero, and 0L when the total never crosses.
        Long finApbillId = getBillIdAfterWoffOff(isPositive, finApBillIds, finApBillMap,"pricetaxtotal");
        // 主副拆对搭，留有尾差
        if(isPositive){
            // A true isPositive implies a positive main total, so mainInvList holds at least one
            // id when next() is first called.
            Iterator<Long> mainIter = mainInvList.iterator();
            Long mainInvId = mainIter.next();
            DynamicObject mainInv = invoiceMap.get(mainInvId);
            BigDecimal mainInvAssignAmt = mainInv.getBigDecimal("curmatchtotalamt_i");
            for (Long asstInvId : asstInvList) {
                DynamicObject asstInvoice = invoiceMap.get(asstInvId);
                BigDecimal asstInvAssignAmt = asstInvoice.getBigDecimal("curmatchtotalamt_i");
                // Example with mains 100, 50 and reds -120, -20. Red -120 uses up main 100
                // (balance -20), then main 50 exceeds 20, so main becomes 30 and the red moves on.
                // Red -20 then leaves main at 10. The result is -120 linked to both mains and -20
                // linked to the second.
                while (mainInv != null){
                    // When the current main balance is no larger than the red balance, the main is
                    // used up: the red absorbs it and the walk moves to the next main without
                    // leaving this red.
                    if(mainInvAssignAmt.abs().compareTo(asstInvAssignAmt.abs())<=0){
                        asstInvAssignAmt = asstInvAssignAmt.add(mainInvAssignAmt);
                        // 一根副关联一根或多根主，一根多根视为同源
                        Map<Long, Long> blueInv4FinMap = redInv4BlueInv4FinMap.getOrDefault(asstInvId, new HashMap<>(1));
                        blueInv4FinMap.put(mainInv.getLong("id_i"),finApbillId);
                        redInv4BlueInv4FinMap.put(asstInvId,blueInv4FinMap);
                        mainInv = mainIter.hasNext() ? invoiceMap.get(mainIter.next()) : null;
                        if(mainInv != null){
                            mainInvAssignAmt = mainInv.getBigDecimal("curmatchtotalamt_i");
                        }
                    }else{
                        // When the main is larger, the red is used up: the main keeps the
                        // remainder and the loop breaks to take the next red.
                        mainInvAssignAmt = mainInvAssignAmt.add(asstInvAssignAmt);
                        // 一根副关联一根或多根主，一根多根视为同源
                        Map<Long, Long> blueInv4FinMap = redInv4BlueInv4FinMap.getOrDefault(asstInvId, new HashMap<>(1));
                        blueInv4FinMap.put(mainInv.getLong("id_i"), finApbillId);
                        redInv4BlueInv4FinMap.put(asstInvId, blueInv4FinMap);
                        break;
                    }
                }
                // Once the mains run out, any remaining reds get no link.
                if(mainInv == null){
                    break;
                }
            }
        }else{
            // A false isPositive, with at least one invoice, means some amount is zero or
            // negative, so asstInvList is non-empty here.
            Iterator<Long> asstIter = asstInvList.iterator();
            Long asstInvId = asstIter.next();
            DynamicObject asstInv = invoiceMap.get(asstInvId);
            BigDecimal asstInvAssignAmt = asstInv.getBigDecimal("curmatchtotalamt_i");
            for (Long mainInvId : mainInvList) {
                DynamicObject mainInvoice = invoiceMap.get(mainInvId);
                BigDecimal mainInvAssignAmt = mainInvoice.getBigDecimal("curmatchtotalamt_i");
                // Mirror of the positive branch with the roles swapped: the red balance is walked
                // across the blue invoices. Every link is still recorded as red id to blue id.
                while (asstInv != null){
                    if(asstInvAssignAmt.abs().compareTo(mainInvAssignAmt.abs())<=0){
                        mainInvAssignAmt = mainInvAssignAmt.add(asstInvAssignAmt);
                        // 一根主关联一根或多根副，一根多根视为同源
                        Map<Long, Long> blueInv4FinMap = redInv4BlueInv4FinMap.getOrDefault(asstInv.getLong("id_i"), new HashMap<>(1));
                        blueInv4FinMap.put(mainInvId,finApbillId);
                        redInv4BlueInv4FinMap.put(asstInv.getLong("id_i"),blueInv4FinMap);
                        asstInv = asstIter.hasNext() ? invoiceMap.get(asstIter.next()) : null;
                        if(asstInv != null){
                            asstInvAssignAmt = asstInv.getBigDecimal("curmatchtotalamt_i");
                        }
                    }else{
                        asstInvAssignAmt = asstInvAssignAmt.add(mainInvAssignAmt);
                        // 一根主关联一根或多根副，一根多根视为同源
                        Map<Long, Long> blueInv4FinMap = redInv4BlueInv4FinMap.getOrDefault(asstInv.getLong("id_i"), new HashMap<>(1));
                        blueInv4FinMap.put(mainInvId, finApbillId);
                        redInv4BlueInv4FinMap.put(asstInv.getLong("id_i"), blueInv4FinMap);
                        break;
                    }
                }
                if(asstInv == null){
                    break;
                }
            }
        }
        return redInv4BlueInv4FinMap;
    }

    /**
     * Finds the bill at which the running total changes sign. In the positive case it starts from
     * the sum of non-positive bills and adds positive bills in list order. For example, bills A
     * 100, B -150, C 80 give -150, then -50 after A, then 30 after C, so C is returned.
     */
    private Long getBillIdAfterWoffOff(boolean isPositive, List<Long> billIds, Map<Long, DynamicObject> billMap,String amtStr) {
        if(isPositive){
            // 主副拆对搭，留有尾差
            BigDecimal asstBillAmt = BigDecimal.ZERO;
            List<Long> mainBillList = new ArrayList<>(8);
            for (Long billId : billIds) {
                DynamicObject bill = billMap.get(billId);
                BigDecimal amt = bill.getBigDecimal(amtStr);
                if(amt.compareTo(BigDecimal.ZERO)>0){
                    mainBillList.add(billId);
                }else{
                     // Non-positive amounts, zero included, go into the opposite-side total; only
                     // strictly positive bills are candidates in the positive walk.
                     asstBillAmt = asstBillAmt.add(amt);
                }
            }
            for (Long mainBillId : mainBillList) {
                DynamicObject bill = billMap.get(mainBillId);
                BigDecimal mainBillAmt = bill.getBigDecimal(amtStr);
                asstBillAmt = asstBillAmt.add(mainBillAmt);
                if(asstBillAmt.compareTo(BigDecimal.ZERO)>0){
                    return mainBillId;
                }
            }
        }else{
            // 主副拆对搭，留有尾差
            BigDecimal mainBillAmt = BigDecimal.ZERO;
            List<Long> asstBillList = new ArrayList<>(8);
            for (Long billId : billIds) {
                DynamicObject bill = billMap.get(billId);
                BigDecimal amt = bill.getBigDecimal(amtStr);
                if(amt.compareTo(BigDecimal.ZERO)>0){
                    mainBillAmt = mainBillAmt.add(amt);
                }else{
                    asstBillList.add(billId);
                }
            }
            // In the negative case it starts from the positive total and adds non-positive bills
            // in order. It returns the first one that drives the total below zero.
            for (Long asstBillId : asstBillList) {
                DynamicObject bill = billMap.get(asstBillId);
                BigDecimal asstBillAmt = bill.getBigDecimal(amtStr);
                mainBillAmt = mainBillAmt.add(asstBillAmt);
                if(mainBillAmt.compareTo(BigDecimal.ZERO)<0){
                    return asstBillId;
                }
            }
        }
        // Returned when the total never crosses zero, for example when there are no candidate
        // bills.
        return 0L;
    }

    /**
     * @description: 根据对象实体，获取单据分录编码
     * @param: matchObjectEntity
     * @return: java.lang.String
     */
    private String getMatchObjectEntryName(String matchObjectEntity) {
        // Finds the entry that holds the matched rows. It scans the mapping's source column keys
        // for one of the form "entry.field" whose prefix is an entity of the document type, and
        // stops at the first such key it meets.
        MatchFieldMapping matchFieldMapping = MatchFieldMappingServiceHelper.loadMatchFieldMappingBySourceBillType(matchObjectEntity);
        Set<String> srcAllColumnKeys = matchFieldMapping.getSrcAllColumnKeys();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(matchObjectEntity);
        Map<String, EntityType> allEntities = entityType.getAllEntities();
        String entryName = "";
        for (String srcAllColumnKey : srcAllColumnKeys) {
            String[] fieldKeys = srcAllColumnKey.split("\\.");
            if (fieldKeys.length <= 1) {
                continue;
            }
            String entryKey = fieldKeys[0];
            if (allEntities.get(entryKey) != null) {
                entryName = entryKey;
                break;
            }
        }
        // Returns the empty string when no qualified key names a known entity.
        return entryName;
    }

    /**
     * 根据关联对象顺序获取后缀
     */
    private String getSuffix(int i) {
        // Only indexes 1 to 5 have a suffix; any other index gives null, which would produce names
        // like "matchobjectentry_null".
        return getSuffixMap().get(i);
    }

    /**
     * 获取后缀
     */
    private Map<Integer,String> getSuffixMap(){
        // A new map is built on every call; the letters pick the per-object collections
        // (matchobjectentry_a and so on) and field names (billid_a and so on).
        Map<Integer, String> suffixMap = new HashMap<>(5);
        suffixMap.put(1, "a");
        suffixMap.put(2, "b");
        suffixMap.put(3, "c");
        suffixMap.put(4, "d");
        suffixMap.put(5, "e");
        return suffixMap;
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Asks for every property of the bill so that all header and entry fields are loaded for
        // endOperationTransaction.
        List<String> fieldKeys = e.getFieldKeys();
        List<IDataEntityProperty> properties = getProperties(super.billEntityType);
        List<String> propertyKeys = properties.stream().map(IMetadata::getName).collect(Collectors.toList());
        fieldKeys.addAll(propertyKeys);
    }

    /**
     * Flattens one level. Each entry property is replaced by the properties of its row type, and
     * all other properties are kept as they are.
     */
    private static List<IDataEntityProperty> getProperties(MainEntityType entityType) {
        List<IDataEntityProperty> props = new ArrayList<>();
        DataEntityPropertyCollection properties = entityType.getProperties();
        for (IDataEntityProperty prop : properties) {
            if (prop instanceof EntryProp) {
                DataEntityPropertyCollection entryProperties = ((EntryProp) prop)._collectionItemPropertyType.getProperties();
                props.addAll(entryProperties);
            } else {
                props.add(prop);
            }
        }
        return props;
    }
}
