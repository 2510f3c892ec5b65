/*
 * Static helpers for invoice matching that keep no state between calls. A match relation is read
 * through its "entry" rows. Each row's match object number is compared with a bill type. The
 * matching row gives either its biz type or, by its position, a one-letter suffix from the 1-to-5
 * table. Other helpers find entry keys from field mappings and entity metadata, test the sign of
 * the curmatchtotalamt_i amounts on invoice rows, and query ap_invoice ids that are not yet
 * matched.
 */
package kd.fi.ap.business.invoicematchv2.helper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.business.invoicematchv2.consts.InvoiceMatchConst;
import kd.fi.ap.business.invoicematchv2.service.helper.MatchFieldMappingServiceHelper;
import kd.fi.ap.business.invoicematchv2.service.mapping.MatchFieldMapping;

/**
 * 单据匹配帮助类
 *
 */
public class InvoiceMatchHelper {

    /**
     * Returns null for any index outside 1 to 5, because the table holds only those keys; for
     * example, 3 gives "c".
     */
    public static String getSuffix(int i){
        return getSuffixMap().get(i);
    }

    /**
     * 索引-单据后缀映射表
     * @return
     */
    public static Map<Integer, String> getSuffixMap() {
        // A new map is built on every call, so a caller may change the returned map without
        // affecting later calls.
        Map<Integer, String> suffixMap = new HashMap<>(5);
        suffixMap.put(1, "a");
        suffixMap.put(2, "b");
        suffixMap.put(3, "c");
        suffixMap.put(4, "d");
        suffixMap.put(5, "e");
        return suffixMap;
    }

    /**
     * 获取该单据对应业务类型
     *
     * @return
     */
    public static String getMatchObjectBizType(DynamicObject matchRelation, String matchObjectEntity) {
        // Rows are scanned in order and the first row whose match object number equals the key
        // wins; null means no row matched.
        DynamicObjectCollection matchRelationObjectEntry = matchRelation.getDynamicObjectCollection("entry");
        for (DynamicObject objectRow : matchRelationObjectEntry) {
            String objectEntity = objectRow.getDynamicObject("e_matchobject").getString("number");
            if (objectEntity.equals(matchObjectEntity)) {
                return objectRow.getString("e_biztype");
            }
        }
        return null;
    }

    /**
     * 获取匹配对象页签名
     *
     * @return
     */
    public static String getMatchObjectEntryName(String matchObjectKey) {
        // Gets the field mapping for the bill type and returns the prefix of the first dotted
        // column key that names one of that bill type's entities; for example, "entry.qty" gives
        // "entry" if "entry" is among them. Keys with no dot are skipped, and an empty string is
        // returned when nothing matches.
        MatchFieldMapping matchFieldMapping = MatchFieldMappingServiceHelper.loadMatchFieldMappingBySourceBillType(matchObjectKey);
        Set<String> srcAllColumnKeys = matchFieldMapping.getSrcAllColumnKeys();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(matchObjectKey);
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
        return entryName;
    }

    /**
     * 获取关联对象分录字段后缀
     *
     * @param matchEntryKey
     * @return
     */
    public static String getSuffixByEntryKey(String matchEntryKey) {
        // Returns the text after the last underscore, so "matchobjectentry_b" gives "b" and a key
        // with no underscore gives "". Because split drops trailing empty strings, "entry_" also
        // gives "".
        String[] keyArr = matchEntryKey.split("_");
        String keySuffix = "";
        if (keyArr.length > 1) {
            keySuffix = keyArr[keyArr.length - 1];
        }
        return keySuffix;
    }

    /**
     * 获取匹配对象分录数量
     *
     * @return
     */
    public static int getMatchObjectEntryNumber() {
        // Counts the entities of the matching form whose key contains "matchobjectentry_"; entries
        // ending in _a, _b and _c give 3.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(InvoiceMatchConst.ENTITY());
        Map<String, EntityType> allEntities = entityType.getAllEntities();
        Set<String> entityTypes = allEntities.keySet();
        int count = 0;
        for (String type : entityTypes) {
            if (type.contains("matchobjectentry_")) {
                count++;
            }
        }
        return count;
    }

    /**
     * 根据数据源类型获取单据后缀
     *
     * @param matchRelation
     * @param billType
     * @return
     */
    public static String getSuffixByMatchObjectType(DynamicObject matchRelation, String billType) {
        DynamicObjectCollection matchObjectEntry = matchRelation.getDynamicObjectCollection("entry");
        // An index loop is used because the row's position, not its content, picks the suffix: the
        // first row gives "a" and the second gives "b". A match after the fifth row returns null,
        // as does no match at all.
        for (int i = 0; i < matchObjectEntry.size(); i++) {
            DynamicObject matchObjectRow = (DynamicObject)matchObjectEntry.get(i);
            String objectEntity = matchObjectRow.getDynamicObject("e_matchobject").getString("number");
            if (objectEntity.equals(billType)) {
                // 后缀映射表的索引从1开始
                return getSuffixMap().get(i + 1);
            }
        }
        return null;
    }

    /**
     * 获取匹配记录正负数，0：零，-1：负数，1：正数
     *
     * @param matchRecord
     * @return
     */
    public static int getMatchRecordSignum(DynamicObject matchRecord) {
        // Sums curmatchtotalamt_i over all invoice rows and returns the sign of the total, so
        // mixed signs net out: 100 and -30 give 70, hence 1. An empty entry gives 0.
        BigDecimal totalPriceTaxTotal = BigDecimal.ZERO;
        DynamicObjectCollection invEntry = matchRecord.getDynamicObjectCollection("invoice_e");
        for (DynamicObject invRow : invEntry) {
            totalPriceTaxTotal = totalPriceTaxTotal.add(invRow.getBigDecimal("curmatchtotalamt_i"));
        }
        return totalPriceTaxTotal.signum();
    }

    /**
     * 获取匹配记录正负数，0：零，-1：负数，1：正数
     *
     * @param invEntry
     * @return
     */
    public static int getMatchRecordSignum(DynamicObjectCollection invEntry) {
        // Same sum and sign as the record overload, but it takes the invoice rows directly.
        BigDecimal totalPriceTaxTotal = BigDecimal.ZERO;
        for (DynamicObject invRow : invEntry) {
            totalPriceTaxTotal = totalPriceTaxTotal.add(invRow.getBigDecimal("curmatchtotalamt_i"));
        }
        return totalPriceTaxTotal.signum();
    }

    /**
     * 判断匹配发票是否存在正负不同
     *
     * @param matchRecord
     * @return
     */
    public static boolean isExistInvDiffSignum(DynamicObject matchRecord) {
        DynamicObjectCollection invEntry = matchRecord.getDynamicObjectCollection("invoice_e");
        // The first row's sign is the reference, so the entry must not be empty. Zero counts as
        // its own sign, so rows of 0 and 50 count as different.
        int signum = ((DynamicObject)invEntry.get(0)).getBigDecimal("curmatchtotalamt_i").signum();
        for (DynamicObject invRow : invEntry) {
            int currenctSignum = invRow.getBigDecimal("curmatchtotalamt_i").signum();
            if (signum != currenctSignum) {
                return true;
            }
        }
        return false;
    }




    /**
     * 判断匹配发票是否存在正负不同
     *
     * @param invEntry
     * @return
     */
    public static boolean isExistInvDiffSignum(DynamicObjectCollection invEntry) {
        // Same check on the rows directly; get(0) needs at least one row.
        int signum = ((DynamicObject)invEntry.get(0)).getBigDecimal("curmatchtotalamt_i").signum();
        for (DynamicObject invRow : invEntry) {
            int currenctSignum = invRow.getBigDecimal("curmatchtotalamt_i").signum();
            if (signum != currenctSignum) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取未匹配或匹配状态为0的发票
     *
     * @return
     */
    public static Set<Long> getInvId(QFilter qFilter) {
        // The two conditions are queried separately, with the caller's filter added to each, and
        // the results are then unioned. An invoice meeting either condition is returned, and
        // distinct keeps one copy of an id found by both queries.
        QFilter isMatchFilter = new QFilter("ismatched","=",false);
        QFilter matchStatusFilter = new QFilter("matchstatus","=", "0");
        DataSet invoiceIsMatchDataSet = QueryServiceHelper.queryDataSet("query_ismatchinv","ap_invoice","id",new QFilter[]{isMatchFilter, qFilter},"");
        DataSet invoiceMatchStatusDataSet = QueryServiceHelper.queryDataSet("query_matchstatusinv","ap_invoice","id",
                new QFilter[]{matchStatusFilter,qFilter},"");
        DataSet invoiceDataSet = invoiceIsMatchDataSet.union(invoiceMatchStatusDataSet).distinct();
        Set<Long> invoiceIds = new HashSet<>(32);
        for (Row row:invoiceDataSet){
            invoiceIds.add(row.getLong("id"));
        }
        // All three data sets are closed only after their ids have been copied into the set.
        invoiceDataSet.close();
        invoiceIsMatchDataSet.close();
        invoiceMatchStatusDataSet.close();
        return invoiceIds;
    }



}
