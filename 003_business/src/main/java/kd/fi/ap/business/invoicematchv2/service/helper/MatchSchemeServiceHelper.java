/*
 * Reads ap_matchscheme_v2 records through the cached loaders and turns a scheme's rows into the
 * forms the matching code uses. A scheme is found by id, or as the default enabled scheme of a
 * match relation, using that relation's id. loadMatchAlgoInfosBySchemeId flattens the
 * matchobjectalgo_e rows into MatchAlgoInfo beans. isExistManyEntryFieldAsMatchCondition scans one
 * match object's condition subrows for invoice keys that go through an entry path. No state is
 * kept between calls.
 */
package kd.fi.ap.business.invoicematchv2.service.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.business.invoicematchv2.bean.MatchAlgoInfo;

/**
 *
 * <p> 匹配方案服务类
 */
public class MatchSchemeServiceHelper {

    /**
     * 根据匹配关系对象 加载默认的匹配方案对象
     * @param matchRelation 匹配关系对象
     * @return DynamicObject
     */
    public static DynamicObject loadDefaultMatchSchemeByMatchRelation(DynamicObject matchRelation) {
        // matchRelation must be non-null, since its id is read to build the filter. The scheme
        // must be both default and enabled.
        return BusinessDataServiceHelper.loadSingleFromCache("ap_matchscheme_v2",
                new QFilter[]{
                        new QFilter("isdefault", "=", "1"),
                        new QFilter("matchrelation", "=", matchRelation.getLong("id")),
                        new QFilter("enable", "=", true)
                });
    }

    /**
     * (根据方案id) 加载匹配方案中所有匹配算法
     * @param schemeId  方案id
     * @return 匹配算法列表
     */
    public static List<MatchAlgoInfo> loadMatchAlgoInfosBySchemeId(Long schemeId) {
        List<MatchAlgoInfo> matchAlgoInfos = new ArrayList<>(8);
        DynamicObject matchScheme = BusinessDataServiceHelper.loadSingleFromCache("ap_matchscheme_v2",
                new QFilter[]{
                        new QFilter("id", "=", schemeId)
                });
        // Each row of this entry yields at most one MatchAlgoInfo, kept in row order.
        DynamicObjectCollection matchAlgoEntries = matchScheme.getDynamicObjectCollection("matchobjectalgo_e");
        for (DynamicObject matchAlgoEntry : matchAlgoEntries) {
            String invoiceField = matchAlgoEntry.getString("e_invoicefield");
            String matchObjectStr = matchAlgoEntry.getString("e_matchobjectalgo");
            String matchObjectField = matchAlgoEntry.getString("e_matchobjectfield");
            String matchAlgo = matchAlgoEntry.getString("e_matchalgo");

            MatchAlgoInfo matchAlgoInfo = new MatchAlgoInfo();
            // 跳过以`total`打头的发票字段
            if (invoiceField.startsWith("total")) {
                invoiceField = invoiceField.substring(5);
                continue;
            }

            // The row stores its match objects as one comma-separated string, so "a,b" gives the
            // list [a, b]. String.split drops trailing empty parts, so "a,b," gives the same two
            // items.
            String[] matchObjectStrArr = matchObjectStr.split(",");
            List<String> matchObjects = new ArrayList<>(2);
            Collections.addAll(matchObjects, matchObjectStrArr);


            matchAlgoInfo.setAlgoInvoiceKey(invoiceField);
            matchAlgoInfo.setMatchObjects(matchObjects);
            matchAlgoInfo.setAlgoMatchObjectKey(matchObjectField);
            matchAlgoInfo.setAlgo(matchAlgo);

            matchAlgoInfos.add(matchAlgoInfo);
        }
        return matchAlgoInfos;
    }

    /**
     * 根据ID列表加载匹配方案列表
     * @param ids id列表
     * @return Map<Object,匹配方案对象></>
     */
    public static Map<Object, DynamicObject> loadMatchSchemeByIds(Set<Long> ids) {
        // Disabled schemes are dropped, so the map can hold fewer entries than ids passed in.
        return BusinessDataServiceHelper.loadFromCache("ap_matchscheme_v2",
                new QFilter[]{
                        new QFilter("id", "in", ids),
                        new QFilter("enable", "=", Boolean.TRUE)
                });
    }

    /**
     * 根据id加载匹配方案对象
     * @param schemeId 匹配方案ID
     * @return 匹配方案对象
     */
    public static DynamicObject loadMatchSchemeById(Long schemeId) {
        // Unlike the by-id lookups in the other two methods, this one also requires enable to be
        // true.
        return BusinessDataServiceHelper.loadSingleFromCache("ap_matchscheme_v2",
                new QFilter[]{
                        new QFilter("id", "=", schemeId),
                        new QFilter("enable", "=", Boolean.TRUE)
                });
    }


    /**
     * 根据匹配方案中是否存在匹配对象的处理项条件，为 单头多行 的字段
     * @param schemeId 方案id
     * @return true: 存在 ; false: 不存在
     */
    public static boolean isExistManyEntryFieldAsMatchCondition(Long schemeId,String matchObjectEntityName) {
        boolean result = false;
        DynamicObject matchScheme = BusinessDataServiceHelper.loadSingleFromCache("ap_matchscheme_v2",
                new QFilter[]{
                        new QFilter("id", "=", schemeId)
                });
        // Only match-object rows whose match object number equals matchObjectEntityName are
        // inspected, and any such row can set the result.
        DynamicObjectCollection matchObjectEntries = matchScheme.getDynamicObjectCollection("matchobject_e");
        for (DynamicObject matchObjectEntry : matchObjectEntries) {
            DynamicObject matchObject = matchObjectEntry.getDynamicObject("e_matchobject");
            String number = matchObject.getString("number");
            if (matchObjectEntityName.equals(number)) {
                DynamicObjectCollection matchConditionEntries = matchObjectEntry.getDynamicObjectCollection("matchconditon_s");
                // i counts this row's conditions whose invoice key contains "entry.", that is,
                // invoice fields addressed through the entry path.
                int i=0;
                for (DynamicObject matchCondition : matchConditionEntries) {
                    String invField = matchCondition.getString("s_invoicekey");
                    if (invField.contains("entry.")) {
                        i++;
                    }
                }
                // The result turns true only when a single row has two or more such conditions.
                // For example, keys entry.a and entry.b give i = 2, while one entry field gives i
                // = 1 and leaves it false. Once true, the result stays true for later rows.
                if (i>1) {
                    result = true;
                }
            }
        }
        return result;
    }

}
