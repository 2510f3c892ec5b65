/*
 * Batch data check over ap_finapbill bills that carry a source bill id, examining detail rows
 * pushed down from purchase inbound bills or free purchase inbound bills. It loads the near source
 * bills and each source entry's logistics flag. It maps detail rows to source rows through
 * conversion links and loads verification records between source entries and detail rows. A detail
 * row fails when its source row exists and is either a logistics row or has no verification record
 * pointing at that detail row; the first failing row ends that bill's check.
 */
package kd.fi.ap.formplugin.check;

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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.check.base.AbstractDataCheck;
import kd.fi.arapcommon.check.base.DataCheckResult;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.util.EmptyUtils;

public class FinApPurInVerifyDataCheck extends AbstractDataCheck {

    private String getSourceBillEntityName() {
        return "im_purinbill"; // 采购入库
    }

    private String getSourceBillExtEntityName() {
        return "im_mdc_omcmplinbill"; // 采购免费入库
    }

    @Override
    public String getEntityName() {
        return "ap_finapbill"; // 暂估应付单
    }

    @Override
    public List<String> listSelector() {
        // dataCheck relies on detailentry.id and detailentry.seq being loaded here.
        List<String> selector = new ArrayList<>(16);
        selector.add("id"); // 暂估应付单
        selector.add("billno");
        selector.add("sourcebilltype");
        selector.add("detailentry.id"); // 暂估应付明细
        selector.add("detailentry.seq"); // 暂估应付明细行号
        return selector;
    }

    @Override
    public QFilter getExtendQFilter() {
        // Restricts the base filter to bills with a positive source bill id, that is, bills
        // created from an upstream bill.
        return getBaseFilter().and("sourcebillid", ">", 0L);
    }

    @Override
    public boolean isBatch() {
        return true;
    }

    @Override
    public DataCheckResult dataCheck(DynamicObject bill) {
        // Per-bill checking returns null; all checking logic is in the list overload.
        return null;
    }

    @Override
    public List<DataCheckResult> dataCheck(List<DynamicObject> billList) {
        List<DataCheckResult> results = new ArrayList<>(16);
        // 获取近源单据id
        Map<Long, List<Long>> sourceBillIdMap =
            BOTPHelper.loadNearUpBillIds(getEntityName(), getSourceBillEntityName(),
                billList.stream().map(entity -> entity.getLong("id")).toArray(Long[]::new));
        Set<Long> sourceBillIds = new HashSet<>();
        sourceBillIdMap.values().forEach(sourceBillIds::addAll);

        Map<Long, List<Long>> sourceExtBillIdMap =
            BOTPHelper.loadNearUpBillIds(getEntityName(), getSourceBillExtEntityName(),
                billList.stream().map(entity -> entity.getLong("id")).toArray(Long[]::new));
        Set<Long> sourceExtBillIds = new HashSet<>();
        sourceExtBillIdMap.values().forEach(sourceExtBillIds::addAll);

        // 无源单时校验结果都是通过
        if (EmptyUtils.isEmpty(sourceBillIds) && EmptyUtils.isEmpty(sourceExtBillIds)) {
            // Every bill gets a passing result here, keeping one result per input bill in input
            // order.
            billList.forEach(bill -> results.add(new DataCheckResult()));
            return results;
        }

        // 查询采购入库单明细行及物流单标识
        DynamicObjectCollection sourceBillList = QueryServiceHelper.query(getSourceBillEntityName(), "id,billentry.id,billentry.logisticsbill",
            new QFilter[] {new QFilter("id", "in", sourceBillIds)});

        // 查询采购免费入库单明细行及物流单标识
        DynamicObjectCollection sourceExtBillList = QueryServiceHelper.query(getSourceBillExtEntityName(), "id,billentry.id,billentry.logisticsbill",
            new QFilter[] {new QFilter("id", "in", sourceExtBillIds)});

        // Keyed by source entry id, valued with the detail row ids that have verification records
        // against that entry.
        Map<Long, Set<Long>> verifyMainEntryIdToAsstEntryIdMap = getVerifyMainEntryIdToAsstEntryIdMap(sourceBillList, sourceExtBillList, billList);

        // 源单明细行id 对应是否物流单
        Map<Long, Boolean> sourceEntryIdToIsTicMap = sourceBillList.stream().collect(Collectors
            .toMap(entity -> entity.getLong("billentry.id"), entity -> entity.getBoolean("billentry.logisticsbill")));

        Map<Long, Boolean> sourceExtEntryIdToIsTicMap = sourceExtBillList.stream().collect(Collectors
            .toMap(entity -> entity.getLong("billentry.id"), entity -> entity.getBoolean("billentry.logisticsbill")));

        // Detail row id to linked source row ids, built separately for each source type so each
        // row can be classified below.
        Map<Long, Set<Long>> finEntryIdToSourceEntryIds = getFinEntryIdToSourceEntryIdsMap(billList, getSourceBillEntityName());
        Map<Long, Set<Long>> finEntryIdToSourceExtEntryIds = getFinEntryIdToSourceEntryIdsMap(billList, getSourceBillExtEntityName());

        // 遍历 FinAp 单据明细行，根据源单是否物流单判断分录行是否存在核销记录
        for (DynamicObject bill : billList) {
            boolean normal = true;
            // 增加分录是否存在核销记录的错误信息，错误信息为分录行号
            for (DynamicObject row : bill.getDynamicObjectCollection("detailentry")) {
                long entryId = row.getLong("id");
                int seq = row.getInt("seq");
                // 如果存在源单 id，则采购入库，否则：采购免费入库
                boolean sourceBill = isSourceBill(entryId, finEntryIdToSourceEntryIds);
                // A row linked to no source gets id 0, which matches no map key, so ticEntry stays
                // null and the row passes.
                long sourceEntryId = getSourceEntryId(sourceBill, entryId, finEntryIdToSourceEntryIds, finEntryIdToSourceExtEntryIds);
                Boolean ticEntry = null;
                // 源单行不存在时为 null
                if (sourceBill && sourceEntryIdToIsTicMap.get(sourceEntryId) != null) {
                    ticEntry = sourceEntryIdToIsTicMap.get(sourceEntryId);
                } else if (!sourceBill && sourceExtEntryIdToIsTicMap.get(sourceEntryId) != null) {
                    ticEntry = sourceExtEntryIdToIsTicMap.get(sourceEntryId);
                }
                Set<Long> verityEntryIds = verifyMainEntryIdToAsstEntryIdMap.get(sourceEntryId);
                // 源单行不能为物流单，且须存在与当前分录的核销记录
                if (ticEntry != null && (ticEntry || verityEntryIds == null || !verityEntryIds.contains(entryId))) {
                    normal = false;
                    results.add(new DataCheckResult(String.format(ResManager.loadKDString("\u201c\u660e\u7ec6\u884c\u201d\u5206\u5f55\u7b2c%s\u884c\uff1a\u7269\u6d41\u5355\u636e\u884c\u5b58\u5728\u6838\u9500\u8bb0\u5f55\u3002",
                        "FinApPurInVerifyDataCheck_0", "fi-ap-formplugin"), seq)));
                    break; // 存在一条分录数据异常直接跳出，该单据数据校验失败
                }
            }
            // A failing bill already received its error result in the loop, so only passing bills
            // add one here, keeping one result per bill.
            if (normal) {
                results.add(new DataCheckResult());
            }
        }
        return results;
    }

    /**
     * Returns one of the linked source row ids from the chosen type's map, or 0 when there is
     * none; when a row has several links, only one is checked.
     */
    private long getSourceEntryId(boolean sourceBill, long entryId, Map<Long, Set<Long>> finEntryIdToSourceEntryIds,
        Map<Long, Set<Long>> finEntryIdToSourceExtEntryIds) {
        if (sourceBill) {
            return finEntryIdToSourceEntryIds.getOrDefault(entryId, new HashSet<>()).stream().findAny().orElse(0l);
        } else {
            return finEntryIdToSourceExtEntryIds.getOrDefault(entryId, new HashSet<>()).stream().findAny().orElse(0l);
        }
    }

    /**
     * A row counts as purchase inbound when it has any im_purinbill source link; otherwise it is
     * treated as free inbound.
     */
    private boolean isSourceBill(long entryId, Map<Long, Set<Long>> finEntryIdToSourceEntryIds) {
        return !EmptyUtils.isEmpty(finEntryIdToSourceEntryIds.get(entryId));
    }

    /**
     * Loads verification records whose main bill type is either source type and whose entry bill
     * type is ap_finapbill, limited to the given main and entry row ids.
     */
    private List<DynamicObject> listVerifyRecord(List<Long> mainBillEntryIds, List<Long> asstBillEntryIds) {
        return QueryServiceHelper.query("ap_verifyrecord", "billentryid,entry.e_billentryid",
            new QFilter[] {new QFilter("billtype", "in", Arrays.asList(getSourceBillEntityName(), getSourceBillExtEntityName())),
                new QFilter("entry.e_billtype", "=", getEntityName()), new QFilter("billentryid", "in", mainBillEntryIds),
                new QFilter("entry.e_billentryid", "in", asstBillEntryIds)});
    }

    /**
     * Collects the entry ids of both source types into one list and all detail row ids of the
     * batch, queries the verification records between them, and groups entry row ids by main row
     * id.
     */
    private Map<Long, Set<Long>> getVerifyMainEntryIdToAsstEntryIdMap(DynamicObjectCollection sourceBillList, DynamicObjectCollection sourceExtBillList,
        List<DynamicObject> billList) {
        List<Long> sourceBillEntryIds =
            sourceBillList.stream().map(entity -> entity.getLong("billentry.id")).collect(Collectors.toList());
        List<Long> sourceExtBillEntryIds =
            sourceExtBillList.stream().map(entity -> entity.getLong("billentry.id")).collect(Collectors.toList());
        sourceBillEntryIds.addAll(sourceExtBillEntryIds);

        List<Long> finBillEntryIds = new ArrayList<>(16);
        for (DynamicObject bill : billList) {
            DynamicObjectCollection entryCollection = bill.getDynamicObjectCollection("detailentry");
            entryCollection.forEach(row -> finBillEntryIds.add(row.getLong("id")));
        }

        List<DynamicObject> verifyList = listVerifyRecord(sourceBillEntryIds, finBillEntryIds);
        Map<Long, Set<Long>> result = new HashMap<>(16);
        verifyList.forEach(entity -> {
            // getOrDefault followed by put gathers several records for the same main row into one
            // set.
            Set<Long> value = result.getOrDefault(entity.getLong("billentryid"), new HashSet<>(16));
            value.add(entity.getLong("entry.e_billentryid"));
            result.put(entity.getLong("billentryid"), value);
        });
        return result;
    }

    /**
     * Gathers every detail row id in the batch without duplicates and asks the conversion links
     * for their source row ids in the given source entity.
     */
    private Map<Long, Set<Long>> getFinEntryIdToSourceEntryIdsMap(List<DynamicObject> billList, String sourceEntityName) {
        // 查询暂估应付明细行 id -> 源单分录行 ids 映射
        Set<Long> finEntryIds = new HashSet<>(16);
        for (DynamicObject bill : billList) {
            finEntryIds.addAll(bill.getDynamicObjectCollection("detailentry").stream().map(row -> (row.getLong("id"))).collect(Collectors.toSet()));
        }
        return BOTPHelper.loadSourceRowIdsMap(getEntityName(), "detailentry", finEntryIds.toArray(new Long[0]), sourceEntityName);
    }

}
