package kd.fi.ap.mservice.helper;

import java.math.BigDecimal;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.ap.vo.PayRefundEntryInfo;
import kd.fi.ap.vo.RefundAndRenoteParam;
import kd.fi.arapcommon.util.StdConfig;

/**
 * 退款退票服务工具
 */
public class RefundAndRenoteServiceHelper {

    /**
     * Configuration switch: "false" keeps the old check (a pay bill with any payment settlement may
     * not be refunded); anything else, or no value, runs the new check (refund within the settleable
     * amount).
     */
    public static final String NEW_LOGIC_KEY = "fi.ap.refundandrenote.newlogic";

    /**
     * Parses the refund/renote request (a JSON object with recId and payInfos) and checks that it
     * names a receipt bill and at least one pay bill row with a refund amount.
     */
    public static RefundAndRenoteParam confirmConvertParam(String paramJson) {
        RefundAndRenoteParam param = paramJson == null ? null : JSON.parseObject(paramJson, RefundAndRenoteParam.class);
        if (param == null || param.getRecId() == null || param.getRecId() == 0L) {
            throw new KDBizException(ResManager.loadKDString("退款/退票参数缺少收款单。", "RefundAndRenoteServiceHelper_0",
                    "fi-ap-mservice", new Object[0]));
        }
        if (param.getPayInfos() == null || param.getPayInfos().isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("退款/退票参数缺少付款单分录。", "RefundAndRenoteServiceHelper_1",
                    "fi-ap-mservice", new Object[0]));
        }
        for (PayRefundEntryInfo payInfo : param.getPayInfos()) {
            if (payInfo.getPayId() == null || payInfo.getEntryId() == null) {
                throw new KDBizException(ResManager.loadKDString("退款/退票参数的付款单或付款单分录为空。", "RefundAndRenoteServiceHelper_2",
                        "fi-ap-mservice", new Object[0]));
            }
            if (payInfo.getEntryRefundAmt() == null) {
                payInfo.setEntryRefundAmt(BigDecimal.ZERO);
            }
        }
        return param;
    }

    public static boolean isExecuteNewLogic() {
        return !"false".equalsIgnoreCase(StdConfig.get(NEW_LOGIC_KEY));
    }
}
