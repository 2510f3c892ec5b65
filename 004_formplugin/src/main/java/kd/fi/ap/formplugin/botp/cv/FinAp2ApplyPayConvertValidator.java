/*
 * Checks each converted payment application and stops the push-down with a business exception when
 * its settlement org's parameter value is "1". The message describes this value as settling by
 * material row. The app id and parameter key are chosen by source bill type: an "ap_" prefix uses
 * the payable pair, and any other type uses the receivable pair.
 */
package kd.fi.ap.formplugin.botp.cv;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.exception.KDBizException;
import kd.fi.arapcommon.helper.SystemParameterHelper;

/**
 * 应付单下推付款申请单插件(废弃)
 * <p>做下推校验：结算组织参数为按物料行结算时，不允许下推
 *
 */
@Deprecated
public class FinAp2ApplyPayConvertValidator extends AbstractConvertPlugIn {
    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey("ap_payapply");
        for (ExtendedDataEntity entity : entitys) {
            DynamicObject applypayBill = entity.getDataEntity();
            String sourceBillType = applypayBill.getString("sourcebilltype");
            DynamicObject settleOrg = applypayBill.getDynamicObject("settleorg");
            // Bills without a settlement org are not checked.
            if (settleOrg != null) {
                checkSettleWay(settleOrg, sourceBillType);
            }
        }

    }

    private void checkSettleWay(DynamicObject settleOrg, String sourceBillType) {
        String appId = "";
        String paramKey = "";
        if (sourceBillType.startsWith("ap_")) {
            appId = "+HKZHSKFXOX";
            paramKey = "ap_003";
        } else {
            appId = "/BBRH+122=39";
            paramKey = "ar_003";
        }
        Object appParameter = SystemParameterHelper.getAppParameter(appId, settleOrg.getLong("id"), paramKey);
        // String.valueOf turns a null parameter into "null", which does not block. Both the string
        // "1" and the number 1 match.
        if ("1".equals(String.valueOf(appParameter))) {
            throw new KDBizException(ResManager.loadKDString("按物料行结算无法下推付款申请单。", "FinAp2ApplyPayConvertValidator_0", "fi-ap-formplugin", new Object[0]));
        }
    }

}
