package kd.fi.ap.mservice.verify;

import kd.fi.arapcommon.enums.VerifyRelationEnum;
import kd.fi.arapcommon.service.AbstractVerifyTemplate;

/**
 * 采购退货单-应付单核销: the verify service of relation APPURRETURN. Creating and undoing verify records is done by
 * the verify template; this service names the relation.
 */
public class ApPurreturnVerifyService extends AbstractVerifyTemplate {

    @Override
    protected String getVerifyRelation() {
        return VerifyRelationEnum.APPURRETURN.getValue();
    }
}
