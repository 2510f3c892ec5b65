package kd.fi.ap.mservice.writtenoffverify;

import kd.fi.arapcommon.enums.VerifyRelationEnum;
import kd.fi.arapcommon.service.AbstractVerifyTemplate;

/**
 * 采购入库单冲销核销: the verify service of relation PURWRITTENOFF. Creating and undoing verify records is done by
 * the verify template; this service names the relation.
 */
public class PurWrittenOffVerifyService extends AbstractVerifyTemplate {

    @Override
    protected String getVerifyRelation() {
        return VerifyRelationEnum.PURWRITTENOFF.getValue();
    }
}
