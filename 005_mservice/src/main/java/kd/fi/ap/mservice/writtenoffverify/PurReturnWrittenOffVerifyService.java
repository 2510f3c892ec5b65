package kd.fi.ap.mservice.writtenoffverify;

import kd.fi.arapcommon.enums.VerifyRelationEnum;
import kd.fi.arapcommon.service.AbstractVerifyTemplate;

/**
 * 采购退货单冲销核销: the verify service of relation PURRETURNWRITTENOFF. Creating and undoing verify records is done by
 * the verify template; this service names the relation.
 */
public class PurReturnWrittenOffVerifyService extends AbstractVerifyTemplate {

    @Override
    protected String getVerifyRelation() {
        return VerifyRelationEnum.PURRETURNWRITTENOFF.getValue();
    }
}
