package kd.fi.ap.mservice.writtenoffverify;

import kd.fi.arapcommon.enums.VerifyRelationEnum;
import kd.fi.arapcommon.service.AbstractVerifyTemplate;

/**
 * 退货通知单冲销核销: the verify service of relation PURRECEDWRITTENOFF. Creating and undoing verify records is done by
 * the verify template; this service names the relation.
 */
public class PurRecedWrittenOffVerifyService extends AbstractVerifyTemplate {

    @Override
    protected String getVerifyRelation() {
        return VerifyRelationEnum.PURRECEDWRITTENOFF.getValue();
    }
}
