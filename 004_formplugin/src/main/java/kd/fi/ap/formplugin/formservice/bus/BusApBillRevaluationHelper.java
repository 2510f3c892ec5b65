/*
 * Reports the outcome of a revaluation. It queries ap_busbill for bills whose source bill is the
 * given id and whose isrevaluation flag is set. It then shows a tip when there are none, or a
 * success notice listing their numbers.
 */
package kd.fi.ap.formplugin.formservice.bus;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 暂估应付单重估结果检查：重估操作成功后，查找由该单重估生成的暂估应付单（isrevaluation 为是、来源为该单），
 * 提示生成的单据编号；没有生成时提示用户
 */
public class BusApBillRevaluationHelper {

    private BusApBillRevaluationHelper() {
    }

    public static void validator(Long billId, IFormView parentView) {
        // A null or zero id means there is no saved bill to look up: nothing is queried and no
        // notice appears.
        if (billId == null || billId == 0L) {
            return;
        }
        QFilter filter = new QFilter("sourcebillid", "=", billId)
                .and(new QFilter("isrevaluation", "=", Boolean.TRUE));
        List<String> billNos = new ArrayList<>(2);
        for (DynamicObject revalBill : QueryServiceHelper.query("ap_busbill", "id,billno", new QFilter[]{filter})) {
            billNos.add(revalBill.getString("billno"));
        }
        if (billNos.isEmpty()) {
            parentView.showTipNotification(ResManager.loadKDString("重估未生成新的暂估应付单。",
                    "BusApBillRevaluationHelper_0", "fi-ap-formplugin"));
        } else {
            // The numbers are joined by commas without spaces, so two generated bills show as, for
            // example, B1,B2.
            parentView.showSuccessNotification(String.format(ResManager.loadKDString("重估成功，生成暂估应付单：%s。",
                    "BusApBillRevaluationHelper_1", "fi-ap-formplugin"), String.join(",", billNos)));
        }
    }
}
