/*
 * Turns AP financial bills into journal rows, taking each bill's amounts from the material entry,
 * the expense plan entry or the header, depending on its org's ap_003 parameter. The batch convert
 * makes sure org is loaded, then reads ap_003 for every bill's org and caches the result. The
 * per-bill convert splits the inherited field mapper into three maps once, then picks mapper and
 * entryKey before the base class runs. getValue reads the amount fields that match the chosen
 * entryKey, and getSourceBillSelectors requests them.
 */
package kd.fi.ap.business.journal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.helper.DynamicObjectHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.journal.BizDescriptionEnum;
import kd.fi.arapcommon.journal.convert.JournalAutoConverter;
import kd.fi.arapcommon.util.EntityMetadataUtils;

/**
 * description: 推单生成日记账
 *
 */
public class ApFinBillPushJournalConverter extends JournalAutoConverter {
    private static final Log logger = LogFactory.getLog(ApFinBillPushJournalConverter.class);
    // 启用物料金额
    private Map<Long, Boolean> orgAndIsMaterialModel = new HashMap<>(8);
    /**
     * Split copies of the inherited mapper: all fields except plan-entry ones, all fields except
     * detail-entry ones, and header fields only. They are filled on the first bill and reused for
     * later bills.
     */
    private Map<String, IDataEntityProperty> materialMapper = new HashMap<>(8);
    private Map<String, IDataEntityProperty> planMapper = new HashMap<>(8);
    private Map<String, IDataEntityProperty> noEntryMapper = new HashMap<>(8);

    @Override
    public List<DynamicObject> convert(DynamicObject[] sourceBills) {
        // The first bill's field list stands for all bills, so the array must be non-empty and
        // every bill is assumed to have the same loaded fields.
        List<String> properties = EntityMetadataUtils.getProperties(sourceBills[0]);
        if (!properties.contains("org")) {
            logger.info("no org warning: " + RequestContext.get().getTraceId());
            List<Long> sourcePks = DynamicObjectHelper.getLongIds(Arrays.asList(sourceBills));

            // Reloading by id with org added replaces sourceBills, so later steps work on the
            // reloaded objects rather than the caller's.
            properties.add("org");
            // 源单缺少组织字段，补充组织后重新加载
            sourceBills = BusinessDataServiceHelper.load(sourcePks.toArray(),
                EntityMetadataCache.getSubDataEntityType("ap_finapbill", properties));
        }
        List<Long> orgIds = Arrays.stream(sourceBills).map(e -> e.getLong("org.id")).collect(Collectors.toList());

        // 根据orgid 和对应的appid 查找参数
        Map<Long, Object> orgAndModel = SystemParameterHelper.batchGetAppParameter(Boolean.FALSE, new ArrayList<>(orgIds), "ap_003");
        // Only a parameter value of "1" gives true; any other value, null included, gives false.
        // An org the helper does not return gets no entry.
        for (Map.Entry<Long, Object> entry : orgAndModel.entrySet()) {
            orgAndIsMaterialModel.put(entry.getKey(), ("1".equals(entry.getValue())));
        }

        return super.convert(sourceBills);
    }

    @Override
    protected List<DynamicObject> convert(DynamicObject sourceBill) {
        // Must run before super.convert, since it sets the mapper and entryKey that the base
        // conversion uses.
        this.handleEntryKeyAndMapper(sourceBill);
        return super.convert(sourceBill);
    }

    @Override
    protected Object getValue(String journalField, DynamicObject sourceBill, DynamicObject row) {
        if ("biztype".equals(journalField)) {
            return sourceBill.getString("billtypeid.number");
        } else if ("payableamt".equals(journalField)) {
            // entryKey is set per bill by handleEntryKeyAndMapper. With a null row, or no matching
            // entry, the header total is used.
            if ("detailentry".equals(entryKey) && row != null){
                // 物料
                return row.getBigDecimal("e_pricetaxtotal");
            } else if ("planentity".equals(entryKey) && row != null){
                // 费用
                return row.getBigDecimal("planpricetax");
            }
            // 无分录
            return sourceBill.getBigDecimal("pricetaxtotal");
        } else if ("localpayableamt".equals(journalField)) {
            if ("detailentry".equals(entryKey) && row != null){
                // 物料
                return row.getBigDecimal("e_pricetaxtotalbase");
            } else if ("planentity".equals(entryKey) && row != null){
                // 费用
                return row.getBigDecimal("planpricetaxloc");
            }
            // 无分录
            return sourceBill.getBigDecimal("pricetaxtotalbase");
        } else if ("bizdate".equals(journalField)) {
            return sourceBill.getDate("bookdate");
        } else if ("bizdescription".equals(journalField)) {
            return BizDescriptionEnum.fin.name();
        }
        return super.getValue(journalField, sourceBill, row);
    }

    /**
     * Entry amount fields are requested only when an entry is in use and the bill has those
     * fields. Header totals are always requested because getValue falls back to them.
     */
    protected Set<String> getSourceBillSelectors() {
        Set<String> selectors = new HashSet<>();
        if (this.entryKey != null) {
            if (this.existMaterialField) {
                selectors.add("e_pricetaxtotal");
                selectors.add("e_pricetaxtotalbase");
            }
            if (this.existPlanField) {
                selectors.add("planpricetax");
                selectors.add("planpricetaxloc");
            }
        }

        selectors.add("pricetaxtotal");
        selectors.add("pricetaxtotalbase");
        selectors.add("billtypeid");
        selectors.add("bookdate");
        selectors.addAll(this.getSourceBillDefaultSelectors());
        return selectors;
    }

    /**
     * 按组织参数拆分映射并确定使用的分录
     */
    private void handleEntryKeyAndMapper(DynamicObject sourceBill) {
        // 查询启用物料金额的参数
        Long orgId = sourceBill.getLong("org.id");
        // Unboxed below, so this org must already have been put in orgAndIsMaterialModel by the
        // batch convert.
        Boolean isMaterialModel = orgAndIsMaterialModel.get(orgId);

        // The split runs once, while both split maps are still empty and the inherited entryKey
        // and mapper are set. Example: header field A, detail field B and plan field C give
        // materialMapper {A, B}, planMapper {A, C} and noEntryMapper {A}. Header fields stay in
        // all three maps.
        if (null != this.entryKey && !"".equals(entryKey) && mapper != null && materialMapper.isEmpty() && planMapper.isEmpty()) {
            materialMapper.putAll(mapper);
            planMapper.putAll(mapper);
            noEntryMapper.putAll(mapper);

            for (Map.Entry<String, IDataEntityProperty> mapperEntry : mapper.entrySet()) {
                String key = mapperEntry.getKey();
                IDataEntityProperty prop = mapperEntry.getValue();
                // Fields without metadata stay in all three maps, since they were copied before
                // this loop and are never removed.
                if (null == prop) {
                    // 无元数据的字段跳过
                    continue;
                }
                IDataEntityType parent = prop.getParent();
                if (parent instanceof EntryType) {
                    String parentName = parent.getName();
                    if ("planentity".equals(parentName)) {
                        // 移除费用分录字段
                        materialMapper.remove(key);
                    }

                    if ("detailentry".equals(parentName)) {
                        // 移除分录字段
                        planMapper.remove(key);
                    }

                    // 去除分录
                    noEntryMapper.remove(key);
                }
            }

            // 处理没有分录的
            if (!this.existMaterialField) {
                // With no material field this map is emptied, so an org using the material model
                // falls through to the header-only map.
                materialMapper.clear();
            }

            if (!this.existPlanField) {
                planMapper.clear();
            }
        }

        // Reset for each bill so the previous bill's entry choice does not carry over. An org with
        // ap_003 on uses the detail entry and one with it off uses the plan entry, each only when
        // its map is non-empty.
        this.entryKey = null;
        if (isMaterialModel && !(materialMapper == null || materialMapper.isEmpty())){
            this.mapper = materialMapper;
            this.entryKey = "detailentry";
        }

        if (!isMaterialModel && !(planMapper == null || planMapper.isEmpty())){
            this.mapper = planMapper;
            this.entryKey = "planentity";
        }

        // 若仅有表头字段或未使用分录字段
        if (this.entryKey == null && !(noEntryMapper == null || noEntryMapper.isEmpty())){
            // Used when no entry was chosen, that is, when the entry map for this org's setting is
            // empty.
            this.mapper = noEntryMapper;
        }
    }
}
