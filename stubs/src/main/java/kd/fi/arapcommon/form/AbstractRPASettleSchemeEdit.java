// Stand-in for the shared AR/AP library (kd.fi.arapcommon): base of the edit plug-in of an automatic (RPA) settle scheme: settlement model of an organisation and the default filter of its rules.
package kd.fi.arapcommon.form;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;

public abstract class AbstractRPASettleSchemeEdit extends AbstractBillPlugIn {

    /** The payables settlement model of the organisation (parameter ap_003). */
    protected int getApSettleModel(Long orgId) {
        return orgId == null ? 0 : kd.fi.arapcommon.helper.ArApHelper.getApSettleParam(orgId);
    }

    /** The scheme's rules default to the bills of the organisation chosen last (kept in the page cache). */
    protected void orgChangeUpdateDefalutFilter(DynamicObject org) {
        getPageCache().put("defaultfilterorg", org == null ? null : String.valueOf(org.getPkValue()));
    }
}
