package kd.fi.ap.mservice.verify;

import kd.fi.arapcommon.enums.VerifyRelationEnum;
import kd.fi.arapcommon.service.AbstractVerifyTemplate;

/**
 * 委外入库单-应付单核销: the verify service of relation APOMIN. Creating and undoing verify records is done by
 * the verify template; this service names the relation.
 */
public class ApOminVerifyService extends AbstractVerifyTemplate {

    @Override
    protected String getVerifyRelation() {
        return VerifyRelationEnum.APOMIN.getValue();
    }
}
