package kd.fi.ap.formplugin.invoicematchv2.view;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.business.invoicematchv2.consts.InvoiceMatchConst;
import kd.fi.ap.business.invoicematchv2.service.helper.MatchFieldMappingServiceHelper;
import kd.fi.ap.business.invoicematchv2.service.mapping.FieldColumnMapping;
import kd.fi.ap.business.invoicematchv2.service.mapping.MatchFieldMapping;

/**
 * 发票匹配v2编辑页
 * 
 */
public class InvoiceMatchEdit extends AbstractBillPlugIn implements RowClickEventListener, HyperLinkClickListener {

    /**
     * This rebuilds the ap_invoicematch_detail rows for one match record. The old rows are deleted
     * before the record is loaded, so when the record is not found no rows remain for it.
     */
    private void deleteAndInsertViewDetail(long matchRecordId) {

        DeleteServiceHelper.delete("ap_invoicematch_detail", new QFilter[] {new QFilter("matchrecordid", "=", matchRecordId)});
        DynamicObject matchRelation = getMatchRelation();

        String idSelectors = String.join(",", getInvoiceMatchSelectors(matchRelation));

        DynamicObject invoiceMatchData =
            BusinessDataServiceHelper.loadSingle(InvoiceMatchConst.ENTITY(), idSelectors, new QFilter[] {new QFilter("id", "=", matchRecordId)});
        if (null == invoiceMatchData) {
            return;
        }

        Map<Long, DynamicObject> invoiceEntryIdToDO = new HashMap<>(8);
        Map<Long, List<DynamicObject>> invoiceEntryIdToRedEntrys = new HashMap<>(8);
        Set<Long> invoiceIds = new HashSet<>(8);
        // 处理invoice_e
        DynamicObjectCollection invoiceEntries = invoiceMatchData.getDynamicObjectCollection("invoice_e");
        // An entry with a nonzero blue entry id is a red line and is grouped under that blue id.
        // Only blue lines (id 0) produce a detail row, so red lines whose blue id is not in this
        // record are dropped.
        for (DynamicObject invoiceEntry : invoiceEntries) {
            long blueEntryId = invoiceEntry.getLong("blueinventryid_i");
            long invoiceEntryId = invoiceEntry.getLong("entryid_i");
            if (blueEntryId != 0) {
                List<DynamicObject> redEntrys = invoiceEntryIdToRedEntrys.get(blueEntryId);
                if (redEntrys == null) {
                    redEntrys = new ArrayList<>(1);
                    redEntrys.add(invoiceEntry);
                    invoiceEntryIdToRedEntrys.put(blueEntryId, redEntrys);
                } else {
                    redEntrys.add(invoiceEntry);
                }
            } else {
                invoiceEntryIdToDO.put(invoiceEntryId, invoiceEntry);
            }
            // Ids of both red and blue lines are collected, so the red line billno lookup can find
            // its invoice.
            invoiceIds.add(invoiceEntry.getLong("id_i"));
        }

        // 加载字段映射关系，准备后续使用
        MatchFieldMapping matchFieldMapping = MatchFieldMappingServiceHelper.loadMatchFieldMappingBySourceBillType("ap_invoice");
        Map<String, FieldColumnMapping> tarColumnMapping = matchFieldMapping.getTarColumnMapping();
        // 查询所有发票数据，作为后续组织数据用
        Set<String> invoiceFields = new HashSet<>(8);
        invoiceFields.add("id");
        invoiceFields.add("entry.id as entryid");
        invoiceFields.addAll(matchFieldMapping.getSrcAllColumnKeys());

        DynamicObject[] invoiceBillDatas =
            BusinessDataServiceHelper.load("ap_invoice", String.join(",", invoiceFields), new QFilter[] {new QFilter("id", "in", new HashSet<>(invoiceIds))});
        Map<Long, DynamicObject> invoiceIdToBillDataMap = new HashMap<>(8);
        Map<Long, DynamicObject> invoiceEntryIdToBillDataMap = new HashMap<>(8);
        for (DynamicObject invoiceBillData : invoiceBillDatas) {
            invoiceIdToBillDataMap.put(invoiceBillData.getLong("id"), invoiceBillData);
            DynamicObjectCollection entries = invoiceBillData.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entries) {
                invoiceEntryIdToBillDataMap.put(entry.getLong("id"), entry);
            }
        }

        // 遍历匹配对象分录，按匹配对象收集单据id和单据分录id
        Map<String, Set<Long>> entityNameToBillIds = new HashMap<>(2);
        Map<String, Set<Long>> entityNameToBillEntryIds = new HashMap<>(2);
        Map<Long, List<DynamicObject>> invoiceEntryIdToMatchObjects = new HashMap<>(8);
        DynamicObjectCollection matchObjects = matchRelation.getDynamicObjectCollection("entry");
        // This starts at 1 to match getInvoiceMatchSelectors. Only these suffixes had their match
        // object entry fields loaded.
        for (int i = 1; i < matchObjects.size(); i++) {
            String entityName = matchObjects.get(i).getDynamicObject("e_matchobject").getString("number");
            String suffix = getSuffix(i);
            // 基于当前匹配对象计算对应的后缀来获取匹配行数据
            DynamicObjectCollection matchObjectEntries = invoiceMatchData.getDynamicObjectCollection("matchobjectentry_".concat(suffix));
            for (DynamicObject matchObjectEntry : matchObjectEntries) {
                long invoiceEntryId = matchObjectEntry.getLong("invoicebillentryid_" + suffix);
                // 跳过未关联发票分录的行
                if (invoiceEntryId == 0) {
                    continue;
                }

                List<DynamicObject> matchObjectEntrys = invoiceEntryIdToMatchObjects.get(invoiceEntryId);
                if (matchObjectEntrys == null) {
                    matchObjectEntrys = new ArrayList<>(1);
                    matchObjectEntrys.add(matchObjectEntry);
                    invoiceEntryIdToMatchObjects.put(invoiceEntryId, matchObjectEntrys);
                } else {
                    matchObjectEntrys.add(matchObjectEntry);
                }

                long billId = matchObjectEntry.getLong("billid_" + suffix);
                Set<Long> billIds = entityNameToBillIds.get(entityName);
                if (billIds == null) {
                    billIds = new HashSet<>(1);
                    billIds.add(billId);
                    entityNameToBillIds.put(entityName, billIds);
                } else {
                    billIds.add(billId);
                }
                long billEntryId = matchObjectEntry.getLong("billentryid_" + suffix);
                Set<Long> billEntryIds = entityNameToBillEntryIds.get(entityName);
                if (billEntryIds == null) {
                    billEntryIds = new HashSet<>(1);
                    billEntryIds.add(billEntryId);
                    entityNameToBillEntryIds.put(entityName, billEntryIds);
                } else {
                    billEntryIds.add(billEntryId);
                }
            }
        }

        // 查询其他单据对应的数据，以单据行id作为key做成Map
        Map<Long, DynamicObject> entryIdToMatchObjectData = new HashMap<>(8);
        Map<String, MatchFieldMapping> entityNameToFieldMapping = new HashMap<>(1);
        Map<String, String> matchObjectEntryToMatchKey = new HashMap<>(1);
        Map<String, DynamicObject> matchKeyToBaseDataObject = new HashMap<>(1);
        // This starts at 0, unlike the collecting loop, so position 0 also gets a base data
        // object. That lets red lines look up ap_invoice. Invoice data was already loaded above,
        // so that entity is skipped here.
        for (int i = 0; i < matchObjects.size(); i++) {
            String entityName = matchObjects.get(i).getDynamicObject("e_matchobject").getString("number");
            matchKeyToBaseDataObject.put(entityName, matchObjects.get(i).getDynamicObject("e_matchobject"));
            if ("ap_invoice".equals(entityName)) {
                continue;
            }
            Set<Long> matchObjectIds = entityNameToBillIds.get(entityName);
            Set<Long> matchObjectEntryIds = entityNameToBillEntryIds.get(entityName);
            // 加载字段映射关系
            MatchFieldMapping fieldMapping = MatchFieldMappingServiceHelper.loadMatchFieldMappingBySourceBillType(entityName);
            entityNameToFieldMapping.put(entityName, fieldMapping);

            Set<String> srcAllColumnKeys = fieldMapping.getSrcAllColumnKeys();
            // 获取合法的单据分录名称
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
            Map<String, EntityType> allEntities = entityType.getAllEntities();
            String entryName = "";
            // The first dotted key whose prefix is an entity of the bill gives the entry name.
            // When keys from several entries exist, the winner follows the set's iteration order.
            // With no such key the entry name stays empty.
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

            // 补充对应关系
            matchObjectEntryToMatchKey.put("matchobjectentry_".concat(getSuffix(i)), entityName);

            // 加载对应数据
            Set<String> matchObjectFields = new HashSet<>(8);
            matchObjectFields.add("id");
            matchObjectFields.add(entryName + ".id as entryid");
            matchObjectFields.addAll(srcAllColumnKeys);
            DynamicObjectCollection matchObjectDatas =
                QueryServiceHelper.query(entityName, String.join(",", matchObjectFields),
                    new QFilter[] {new QFilter("id", "in", matchObjectIds), new QFilter(entryName + ".id", "in", matchObjectEntryIds)});
            for (DynamicObject matchObjectData : matchObjectDatas) {
                // This map is keyed by entry id alone, across all match entities. If a later
                // entity has the same entry id, its row replaces the earlier one.
                entryIdToMatchObjectData.put(matchObjectData.getLong("entryid"), matchObjectData);
            }

        }

        // There is one detail row per blue invoice line. Red lines only become entry lines under
        // their blue row.
        List<DynamicObject> resultRows = new ArrayList<>(invoiceEntryIdToDO.size());
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("ap_invoicematch_detail");
        DynamicObjectType entryEntityType = ((EntryProp)dataEntityType.findProperty("entryentity")).getDynamicCollectionItemPropertyType();
        // 遍历每个发票的分录
        for (Map.Entry<Long, DynamicObject> invoiceEntryIdToDOEntrySet : invoiceEntryIdToDO.entrySet()) {
            Long invoiceEntryId = invoiceEntryIdToDOEntrySet.getKey();
            DynamicObject invoiceObject = invoiceEntryIdToDOEntrySet.getValue();

            DynamicObject resultRow = new DynamicObject(dataEntityType);
            // 先设置主数据数据
            resultRow.set("matchrecordid", matchRecordId);
            DynamicObject invoiceBillData = invoiceIdToBillDataMap.get(invoiceObject.getLong("id_i"));
            DynamicObject invoiceBillEntryData = invoiceEntryIdToBillDataMap.get(invoiceEntryId);
            // 匹配明细存在主单据和主分录的字段，按映射关系从发票中取值
            Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
            for (Map.Entry<String, IDataEntityProperty> allFieldEntrySet : allFields.entrySet()) {
                String property = allFieldEntrySet.getKey();
                // 先根据映射关系取明细主键
                FieldColumnMapping fieldColumnMapping = tarColumnMapping.get(property);
                // A header property takes precedence. Once the invoice header has the source
                // column, the entry is never consulted, even when the header value is null.
                if (fieldColumnMapping != null) {
                    String sourceColumn = fieldColumnMapping.getSourceColumn();
                    // 先判断是否是单据头字段
                    if (invoiceBillData.getDynamicObjectType().getProperty(sourceColumn) != null) {
                        Object billPro = invoiceBillData.get(sourceColumn);
                        if (billPro != null) {
                            resultRow.set(property, billPro);
                        }
                        continue;
                    }

                    // 再判断是否是分录字段
                    String simpleSourceColumn = fieldColumnMapping.getSimpleSourceColumn();
                    // The entry lookup uses the simple column name, not the full source column
                    // used for the header.
                    if (invoiceBillEntryData.getDynamicObjectType().getProperty(simpleSourceColumn) != null) {
                        Object billPro = invoiceBillEntryData.get(simpleSourceColumn);
                        if (billPro != null) {
                            resultRow.set(property, billPro);
                        }
                    }
                }
            }

            // 再设置invoice_e的数据（通过字段名称，同名字段直接取）
            List<String> properties = invoiceObject.getDataEntityType().getProperties().stream().map(IMetadata::getName).collect(Collectors.toList());
            // 只保留匹配明细中存在的字段
            properties.removeIf(p -> dataEntityType.getProperty(p) == null);
            for (String property : properties) {
                Object matchPro = invoiceObject.get(property);
                if (matchPro != null) {
                    resultRow.set(property, matchPro);
                }
            }

            DynamicObjectCollection entries = new DynamicObjectCollection();


            // （负发票数据） 组织数据
            List<DynamicObject> redEntrys = invoiceEntryIdToRedEntrys.get(invoiceEntryId);
            // Red lines are added before match lines, so in the saved entry they come first. Each
            // one points at the red invoice and its own line.
            if (redEntrys != null && redEntrys.size() > 0) {
                for (DynamicObject redEntry : redEntrys) {
                    DynamicObject entry = new DynamicObject(entryEntityType);
                    entry.set("biztype", "redblue");
                    // 对应的单据对象
                    entry.set("matchobject", matchKeyToBaseDataObject.get("ap_invoice"));
                    entry.set("billno", invoiceIdToBillDataMap.get(redEntry.getLong("id_i")).getString("billno"));
                    entry.set("billid", redEntry.getLong("id_i"));
                    entry.set("billentryid", redEntry.getLong("entryid_i"));
                    entry.set("curmatchqty", redEntry.getBigDecimal("curmatchqty_i"));
                    entry.set("curmatchbaseqty", redEntry.getBigDecimal("curmatchbaseqty_i"));
                    entry.set("curmatchamt", redEntry.getBigDecimal("curmatchamt_i"));
                    entry.set("curmatchtax", redEntry.getBigDecimal("curmatchtax_i"));
                    entry.set("curmatchtotalamt", redEntry.getBigDecimal("curmatchtotalamt_i"));

                    entries.add(entry);
                }
            }

            // （正发票匹配明细对应的数据对象数据） 组织数据
            List<DynamicObject> matchObjectEntrys = invoiceEntryIdToMatchObjects.get(invoiceEntryId);
            if (matchObjectEntrys != null && matchObjectEntrys.size() > 0) {
                // The property list of the detail entry type is the same for every match line, and
                // it drives the mapped copy.
                List<String> entryProps = entryEntityType.getProperties().stream().map(IMetadata::getName).collect(Collectors.toList());
                for (DynamicObject matchObjectEntry : matchObjectEntrys) {
                    DynamicObject entry = new DynamicObject(entryEntityType);
                    String entryName = matchObjectEntry.getDataEntityType().getName();
                    String matchObjectEntityName = matchObjectEntryToMatchKey.get(entryName);
                    // The suffix is derived from the entry collection name, so it agrees with the
                    // one used when the collection was read.
                    String suffix = getSuffixByEntryKey(entryName);
                    long billEntryId = matchObjectEntry.getLong("billentryid_" + suffix);
                    DynamicObject matchObjectData = entryIdToMatchObjectData.get(billEntryId);
                    // 匹配对象
                    if (matchObjectData != null) {
                        MatchFieldMapping fieldMapping = entityNameToFieldMapping.get(matchObjectEntityName);
                        Map<String, FieldColumnMapping> columnMapping = fieldMapping.getTarColumnMapping();
                        for (String entryProp : entryProps) {
                            // The target key is the line property plus the suffix, e.g. property
                            // billid with suffix s is looked up as "billid_s". Unlike the header
                            // copy, a null source value is still written.
                            FieldColumnMapping fieldColumnMapping = columnMapping.get(entryProp + "_" + suffix);
                            if (fieldColumnMapping != null) {
                                entry.set(entryProp, matchObjectData.get(fieldColumnMapping.getSourceColumn()));
                            }
                        }
                    }

                    // 继续填充对应数据信息
                    entry.set("biztype", "invoicematch");
                    // 对应的单据对象
                    entry.set("matchobject", matchKeyToBaseDataObject.get(matchObjectEntityName));
                    entry.set("billid", matchObjectEntry.getLong("billid_" + suffix));
                    entry.set("billentryid", matchObjectEntry.getLong("billentryid_" + suffix));
                    entry.set("curmatchqty", matchObjectEntry.getBigDecimal("curmatchqty_" + suffix));
                    entry.set("curmatchbaseqty", matchObjectEntry.getBigDecimal("curmatchbaseqty_" + suffix));
                    entry.set("curmatchamt", matchObjectEntry.getBigDecimal("curmatchamt_" + suffix));
                    entry.set("curmatchtax", matchObjectEntry.getBigDecimal("curmatchtax_" + suffix));
                    entry.set("curmatchtotalamt", matchObjectEntry.getBigDecimal("curmatchtotalamt_" + suffix));
                    entry.set("pricediff", matchObjectEntry.getBigDecimal("pricediff_" + suffix));
                    entry.set("curinvoiceqty", matchObjectEntry.getBigDecimal("curinvoiceqty_" + suffix));
                    entry.set("curinvoicebaseqty", matchObjectEntry.getBigDecimal("curinvoicebaseqty_" + suffix));
                    entry.set("curinvoiceamt", matchObjectEntry.getBigDecimal("curinvoiceamt_" + suffix));
                    entry.set("curinvoicetax", matchObjectEntry.getBigDecimal("curinvoicetax_" + suffix));
                    entry.set("curinvoicetotalamt", matchObjectEntry.getBigDecimal("curinvoicetotalamt_" + suffix));

                    entries.add(entry);
                }
            }

            // Red and match lines are appended together only after both are built, which keeps the
            // red-first order.
            resultRow.getDynamicObjectCollection("entryentity").addAll(entries);

            resultRows.add(resultRow);
        }

        // All rows are saved in one call. With no blue lines the array is empty.
        SaveServiceHelper.save(resultRows.toArray(new DynamicObject[0]));
    }

    /**
     * Every field read from the match record in deleteAndInsertViewDetail must be listed here.
     * There are 13 fixed fields plus 14 per match object after the first, e.g. three match objects
     * give 13 + 2 × 14 = 41 selectors.
     */
    private List<String> getInvoiceMatchSelectors(DynamicObject matchRelation) {
        // 组织对应的查询字段
        List<String> selectors = new ArrayList<>(8);
        selectors.add("id_i");
        selectors.add("entryid_i");
        selectors.add("material_i");
        selectors.add("curmatchqty_i");
        selectors.add("curmatchbaseqty_i");
        selectors.add("curmatchamt_i");
        selectors.add("curmatchtax_i");
        selectors.add("curmatchtotalamt_i");
        selectors.add("baseqtydiff_i");
        selectors.add("amtdiff_i");
        selectors.add("taxdiff_i");
        selectors.add("pricetotaldiff_i");
        selectors.add("blueinventryid_i");

        DynamicObjectCollection matchObjects = matchRelation.getDynamicObjectCollection("entry");
        // This starts at 1, like the loaders, so selectors and the collections read later cover
        // the same suffixes.
        for (int i = 1; i < matchObjects.size(); i++) {
            String suffix = getSuffix(i);
            selectors.add("billid_" + suffix);
            selectors.add("billentryid_" + suffix);
            selectors.add("invoicebillentryid_" + suffix);
            selectors.add("curmatchqty_" + suffix);
            selectors.add("curmatchbaseqty_" + suffix);
            selectors.add("curmatchamt_" + suffix);
            selectors.add("curmatchtax_" + suffix);
            selectors.add("curmatchtotalamt_" + suffix);
            selectors.add("pricediff_" + suffix);
            selectors.add("curinvoiceqty_" + suffix);
            selectors.add("curinvoicebaseqty_" + suffix);
            selectors.add("curinvoiceamt_" + suffix);
            selectors.add("curinvoicetax_" + suffix);
            selectors.add("curinvoicetotalamt_" + suffix);
        }

        return selectors;
    }

    // 是否存在当前发票行生成的匹配对象行
    private boolean isExistMatchObjectEntryDataForCurrentInvoiceRow() {

        // 判断当前单据是否【总额匹配】
        if (isTotalMatch()) {
            return false;
        }

        IDataModel model = getModel();

        DynamicObject matchRelation = getMatchRelation();

        DynamicObjectCollection matchObjects = matchRelation.getDynamicObjectCollection("entry");

        Long currentInvoiceRowEntryId = getCurrentInvoiceRowEntryId();

        boolean isExist = false;
        // 从1开始，从子集分录1开始
        for (int i = 1; i < matchObjects.size(); i++) {

            String suffix = getSuffix(i);

            // 特殊编码的明细分录
            String matchObjectEntry = "matchobjectentry_".concat(suffix);

            // 匹配对象分录控件不存在时结束
            EntryGrid matchObjectEntryGrid = this.getControl(matchObjectEntry);
            if (matchObjectEntryGrid == null) {
                break;
            }
            int count = model.getEntryRowCount(matchObjectEntry);
            // 查找关联当前发票行的匹配对象行
            for (int j = 0; j < count; j++) {
                Long invoiceEntryId = (Long)model.getValue("invoicebillentryid_" + suffix, j);
                // The current id is the receiver, so a null value in the row simply fails to
                // match.
                if (currentInvoiceRowEntryId.equals(invoiceEntryId)) {
                    isExist = true;
                    break;
                }
            }
            // Returns as soon as one suffix has a linked row.
            if (isExist) {
                return isExist;
            }
        }
        return isExist;
    }

    // 是否存在“匹配对象”行数据
    private boolean isExistMatchObjectEntryData() {

        IDataModel model = getModel();

        DynamicObject matchRelation = getMatchRelation();

        DynamicObjectCollection matchObjects = matchRelation.getDynamicObjectCollection("entry");

        boolean isExist = false;
        // 从1开始，从子集分录1开始
        for (int i = 1; i < matchObjects.size(); i++) {

            String suffix = getSuffix(i);

            // 特殊编码的明细分录
            String matchObjectEntry = "matchobjectentry_".concat(suffix);

            // Unlike the per-row check, this reads the model directly and does not stop on a
            // missing grid. Any non-empty collection gives true.
            DynamicObjectCollection entry = model.getEntryEntity(matchObjectEntry);
            if (entry.size() > 0) {
                isExist = true;
                break;
            }
        }
        return isExist;
    }

    // 按方案分配金额
    private void allocByScheme() {
        // 总额匹配 按方案逻辑
        if (isTotalMatch()) {
            // 按方案匹配逻辑
            totalAllocByScheme();
        } else {
            detailAllocByScheme();
        }
        // The notification is shown after either branch, whether total or detail allocation ran.
        this.getView().showSuccessNotification(ResManager.loadKDString("按方案自动匹配成功。", "InvoiceMatchEdit_22", "fi-ap-formplugin", new Object[0]));
    }

}
