package kd.fi.ap.mservice.verify;

import kd.fi.arapcommon.enums.VerifyRelationEnum;
import kd.fi.arapcommon.service.AbstractVerifyTemplate;

/**
 * 退货通知单-应付单核销: the verify service of relation APPURRECED. Creating and undoing verify records is done by
 * the verify template; this service names the relation.
 */
public class ApPurRecedVerifyService extends AbstractVerifyTemplate {

    @Override
    protected String getVerifyRelation() {
        return VerifyRelationEnum.APPURRECED.getValue();
    }
}
