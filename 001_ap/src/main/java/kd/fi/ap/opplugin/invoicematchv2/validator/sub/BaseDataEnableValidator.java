/*
 * Checks each record before matching, confirming that its match relation, its match scheme and its
 * optional tolerance scheme are still enabled. It also checks that every tolerance type in that
 * tolerance scheme's rows is enabled. Ids are first gathered across all records, and each kind is
 * loaded in one batch call. Each record's ids are then looked up in those maps, and an id absent
 * from its map is treated as disabled. All problem names for one record are joined with "、" into a
 * single fatal error message.
 */
package kd.fi.ap.opplugin.invoicematchv2.validator.sub;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.business.invoicematchv2.service.helper.MatchRelationServiceHelper;
import kd.fi.ap.business.invoicematchv2.service.helper.MatchSchemeServiceHelper;

public class BaseDataEnableValidator extends InvoiceMatchBaseValidator{
    @Override
    public void execute(AbstractValidator validator) {
        ExtendedDataEntity[] dataEntities = validator.getDataEntities();
        // Records that share a relation, scheme or tolerance scheme add its id only once, so the
        // batch loads below fetch each one once.
        Set<Long> matchRelationIds = new HashSet<>(2);
        Set<Long> matchSchemeIds = new HashSet<>(2);
        Set<Long> toleranceSchemeIds = new HashSet<>(2);

        // 收集匹配关系、匹配方案、容差方案的ID
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject matchRecord = dataEntity.getDataEntity();
            matchRelationIds.add(matchRecord.getLong("matchrelation.id"));
            matchSchemeIds.add(matchRecord.getLong("matchscheme.id"));
            DynamicObject toleranceScheme = matchRecord.getDynamicObject("tolerancescheme");
            // A record without a tolerance scheme skips only the tolerance id, because its
            // relation and scheme ids were already added above.
            if (ObjectUtils.isEmpty(toleranceScheme)) {
                continue;
            }
            toleranceSchemeIds.add(toleranceScheme.getLong("id"));
        }
        Map<Object, DynamicObject> matchRelationMap = MatchRelationServiceHelper.loadMatchRelationByIds(matchRelationIds);
        Map<Object, DynamicObject> matchSchemeMap = MatchSchemeServiceHelper.loadMatchSchemeByIds(matchSchemeIds);
        // The enable = true filter leaves disabled tolerance schemes out of the map, so the lookup
        // below reports them through the same missing-entry path.
        Map<Object, DynamicObject> toleranceSchemeMap = BusinessDataServiceHelper.loadFromCache("ap_tolerancescheme",
                new QFilter[]{new QFilter("id", "in", toleranceSchemeIds), new QFilter("enable", "=", Boolean.TRUE)});
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject matchRecord = dataEntity.getDataEntity();
            StringBuilder errStr = new StringBuilder();
            // 匹配关系
            long matchRelationId = matchRecord.getLong("matchrelation.id");
            // The long id is boxed to Long for the map lookup. A null result means the relation
            // was not returned by the batch load, and it is reported as disabled.
            DynamicObject queryMatchRelation = matchRelationMap.get(matchRelationId);
            if(ObjectUtils.isEmpty(queryMatchRelation)){
                errStr.append(ResManager.loadKDString("匹配关系", "BaseDataEnableValidator_0", "fi-ap-opplugin"));
            }
            // 匹配方案
            long matchSchemeId = matchRecord.getLong("matchscheme.id");
            DynamicObject queryMatchScheme = matchSchemeMap.get(matchSchemeId);
            if(ObjectUtils.isEmpty(queryMatchScheme)){
                // The separator is added only when a name is already present, so the names join as
                // "A、B" without a leading "、".
                if(errStr.length() > 0){
                    errStr.append("、");
                }
                errStr.append(ResManager.loadKDString("匹配方案", "BaseDataEnableValidator_1", "fi-ap-opplugin"));
            }
            // 容差方案
            DynamicObject toleranceScheme = matchRecord.getDynamicObject("tolerancescheme");
            if(! ObjectUtils.isEmpty(toleranceScheme)){
                // 未查到启用的容差方案即视为已禁用
                long toleranceSchemeId = toleranceScheme.getLong("id");
                DynamicObject queryToleranceScheme = toleranceSchemeMap.get(toleranceSchemeId);
                if(ObjectUtils.isEmpty(queryToleranceScheme)){
                    if(errStr.length() > 0){
                        errStr.append("、");
                    }
                    errStr.append(ResManager.loadKDString("容差方案", "BaseDataEnableValidator_2", "fi-ap-opplugin"));
                }else{
                    // 校验容差方案分录中的容差类型是否停用
                    DynamicObjectCollection entryColl = queryToleranceScheme.getDynamicObjectCollection("entry");
                    ArrayList<String> errList = new ArrayList<>(8);
                    // The rows come from the loaded, enabled tolerance scheme rather than the
                    // record's own reference, so the type states are those returned by the cache
                    // load.
                    for(DynamicObject entry : entryColl){
                        DynamicObject toleranceType = entry.getDynamicObject("e_tolerancetypeid");

                        // 启用状态为否时记录容差类型名称
                        boolean enable = toleranceType.getBoolean("enable");
                        if(!enable){
                            String toleranceTypeName = toleranceType.getString("name");
                            // Only names are collected, so two disabled types that share a name
                            // show up twice in the joined list.
                            errList.add(toleranceTypeName);
                        }
                    }
                    if(! ObjectUtils.isEmpty(errList)){
                        if(errStr.length() > 0){
                            errStr.append("、");
                        }
                        // 容差类型（XXX）已停用
                        errStr.append(String.format(ResManager.loadKDString("容差类型（%s）", "BaseDataEnableValidator_4", "fi-ap-opplugin"), StringUtils.join(errList.toArray(), "、")));
                    }
                }
            }

            // Each record gets at most one message. For example, a missing relation plus a
            // disabled tolerance scheme gives "“匹配关系、容差方案”已禁用，不允许匹配。".
            if(errStr.length() > 0){
                addFatalErrorMessage(dataEntity, String.format(ResManager.loadKDString("“%1$s”已禁用，不允许匹配。", "BaseDataEnableValidator_3", "fi-ap-opplugin"), errStr));
            }
        }
    }
}
