package kd.fi.ap.mservice.writtenoffverify;

import kd.fi.arapcommon.enums.VerifyRelationEnum;
import kd.fi.arapcommon.service.AbstractVerifyTemplate;

/**
 * 应付单冲销核销: the verify service of relation FINAPWRITTENOFF. Creating and undoing verify records is done by
 * the verify template; this service names the relation.
 */
public class ApFinWrittenOffVerifyService extends AbstractVerifyTemplate {

    @Override
    protected String getVerifyRelation() {
        return VerifyRelationEnum.FINAPWRITTENOFF.getValue();
    }
}
