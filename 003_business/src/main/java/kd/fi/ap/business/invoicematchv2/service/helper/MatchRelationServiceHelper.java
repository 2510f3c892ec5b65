/*
 * Static lookups of ap_matchrelation records through the platform's cached loaders, each with its
 * own filter set: the default enabled relation, the preset relation for a match object and
 * business type, a relation by id or by number, a batch of enabled relations by id, and a relation
 * with no filter at all. The methods keep no shared state.
 * MatchSchemeServiceHelper.loadDefaultMatchSchemeByMatchRelation takes such a record and reads its
 * id to find the scheme.
 */
package kd.fi.ap.business.invoicematchv2.service.helper;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 *
 * <p> 匹配关系服务类
 */
public class MatchRelationServiceHelper {

    /**
     *  加载默认的匹配关系对象
     * @return kd.bos.dataentity.entity.DynamicObject
     */
    public static DynamicObject loadDefaultMatchRelation(){
        // Both flags are compared with the string "1", and a relation marked default but disabled
        // is not returned.
        return BusinessDataServiceHelper.loadSingleFromCache("ap_matchrelation",
                new QFilter[]{
                        new QFilter("isdefault", "=", "1"),
                        new QFilter("enable", "=", "1")
                });
    }

    /**
     * 加载系统预设的匹配关系对象
     * @param matchNumber 对象标识
     * @param bizType   类型
     * @return 预设匹配关系对象
     */
    public static DynamicObject loadSysPrestMatchRelationByMatchObjectAndBizType(String matchNumber,String bizType) {
        // The entry.* conditions filter on fields of the relation's entry rows, by match object
        // number and business type. Unlike the default lookup, enable is not checked here.
        return BusinessDataServiceHelper.loadSingleFromCache("ap_matchrelation",
                new QFilter[]{
                        new QFilter("ispreset", "=", "1"),
                        new QFilter("entry.e_matchobject.number", "=", matchNumber),
                        new QFilter("entry.e_biztype", "=", bizType)
                });
    }

    /**
     * 加载单个匹配关系对象
     * @param id 记录ID
     * @return 匹配关系对象
     */
    public static DynamicObject loadSingleMatchRelationById(Long id) {
        return BusinessDataServiceHelper.loadSingleFromCache("ap_matchrelation",
                new QFilter[]{
                        new QFilter("id", "=", id)
                });
    }

    /**
     * 根据ID列表加载匹配关系列表
     * @param ids id列表
     * @return Map<Object,匹配关系对象></>
     */
    public static Map<Object, DynamicObject> loadMatchRelationByIds(Set<Long> ids) {
        // Returns a map from primary key to record. Ids whose relation is disabled are left out,
        // so the map can be smaller than the id set.
        return BusinessDataServiceHelper.loadFromCache("ap_matchrelation",
                new QFilter[]{
                        new QFilter("id", "in", ids),
                        new QFilter("enable", "=", Boolean.TRUE)
                });
    }


    /**
     * 通过编码加载匹配关系
     * @param number 匹配关系编码
     * @return 匹配关系对象
     */
    public static DynamicObject loadSingleMatchRelationByNumber(String number) {
        return BusinessDataServiceHelper.loadSingleFromCache("ap_matchrelation",
                new QFilter[]{
                        new QFilter("number", "=", number)
                });
    }


    /**
     *  加载首个匹配关系
     * @return kd.bos.dataentity.entity.DynamicObject
     */
    public static DynamicObject loadSingleMatchRelation(){
        // An empty filter array places no condition, so which relation comes back is left to the
        // loader.
        return BusinessDataServiceHelper.loadSingleFromCache("ap_matchrelation",
                new QFilter[]{
                });
    }

}
