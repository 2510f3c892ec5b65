/*
 * Gives AbstractUpgradePlugin the ap_invoice business object and, as a fully qualified name, the
 * handle class that performs the invoice updates.
 */
package kd.fi.ap.mservice.upgrade;

import kd.fi.arapcommon.service.upgrade.AbstractUpgradePlugin;
import kd.fi.arapcommon.vo.BatchUpdateParam;

public class ApInvoiceMatchFieldUpgradePlugin extends AbstractUpgradePlugin {

    @Override
    protected BatchUpdateParam getPluginParamVO() {
        BatchUpdateParam paramVO = new BatchUpdateParam();
        paramVO.setBizObj("ap_invoice");
        paramVO.setPlugin("kd.fi.ap.mservice.upgrade.ApInvoiceMatchFieldUpgradeHandle");
        return paramVO;
    }
}
