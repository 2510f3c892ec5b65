/*
 * Looks up the cached field-mapping record whose source bill number equals the given bill type and
 * whose target object is InvoiceMatchConst.ENTITY(). It then wraps that record as a
 * MatchFieldMapping whose build step resolves each column row against entity metadata.
 */
package kd.fi.ap.business.invoicematchv2.service.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.business.invoicematchv2.consts.InvoiceMatchConst;
import kd.fi.ap.business.invoicematchv2.service.mapping.MatchFieldMapping;

/**
 * <p> 匹配字段映射服务类
 */
public class MatchFieldMappingServiceHelper {

    private static final String MATCHFIELDMAPPING_ENTITY = "ap_matchmapping";

    // 根据来源单据类型查询其匹配字段映射调用，返回封装好的对象
    public static MatchFieldMapping loadMatchFieldMappingBySourceBillType(String sourceBillType) {
        DynamicObject matchFieldMappingObj = BusinessDataServiceHelper.loadSingleFromCache(MATCHFIELDMAPPING_ENTITY,
                new QFilter[]{new QFilter("sourcebill.number", "=", sourceBillType),
                        new QFilter("targetobj.number", "=", InvoiceMatchConst.ENTITY())});
        // Each call builds a fresh MatchFieldMapping from the record and reads source and target
        // metadata again.
        return MatchFieldMapping.build(matchFieldMappingObj);
    }
}
