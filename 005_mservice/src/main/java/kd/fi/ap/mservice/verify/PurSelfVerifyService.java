package kd.fi.ap.mservice.verify;

import kd.fi.arapcommon.enums.VerifyRelationEnum;
import kd.fi.arapcommon.service.AbstractVerifyTemplate;

/**
 * 采购入库退货单-采购入库单核销: the verify service of relation PURSELF. Creating and undoing verify records is done by
 * the verify template; this service names the relation.
 */
public class PurSelfVerifyService extends AbstractVerifyTemplate {

    @Override
    protected String getVerifyRelation() {
        return VerifyRelationEnum.PURSELF.getValue();
    }
}
