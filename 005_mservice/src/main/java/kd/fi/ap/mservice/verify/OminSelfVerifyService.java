package kd.fi.ap.mservice.verify;

import kd.fi.arapcommon.enums.VerifyRelationEnum;
import kd.fi.arapcommon.service.AbstractVerifyTemplate;

/**
 * 委外入库退货单-委外入库单核销: the verify service of relation OMINSELF. Creating and undoing verify records is done by
 * the verify template; this service names the relation.
 */
public class OminSelfVerifyService extends AbstractVerifyTemplate {

    @Override
    protected String getVerifyRelation() {
        return VerifyRelationEnum.OMINSELF.getValue();
    }
}
