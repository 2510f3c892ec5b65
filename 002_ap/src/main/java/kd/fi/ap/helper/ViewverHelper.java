/*
 * Runs the same drill-down as ViewsettleHelper but against ap_verifyrecord, reusing its getBillIds
 * and showRecordList. Bills are matched on billid or entry.e_billid, and an empty selection or no
 * match shows a tip instead of a list.
 */
package kd.fi.ap.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 联查核销记录：取当前单据（列表时取选中行）作为主方或辅方参与的应付核销记录，以列表打开
 */
public class ViewverHelper {

    private static final String VERIFY_RECORD = "ap_verifyrecord";

    private ViewverHelper() {
    }

    public static void itemClick(ItemClickEvent evt, IDataModel model, IFormView view, boolean isList) {
        List<Object> billIds = ViewsettleHelper.getBillIds(model, view, isList);
        if (billIds.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("请先选择单据。", "ViewverHelper_0", "fi-ap-common"));
            return;
        }
        // Unlike settlement records, the main side here is billid and the entry side is e_billid.
        QFilter filter = new QFilter("billid", "in", billIds).or(new QFilter("entry.e_billid", "in", billIds));
        List<Long> recordIds = new ArrayList<>(16);
        for (DynamicObject record : QueryServiceHelper.query(VERIFY_RECORD, "id", new QFilter[]{filter})) {
            Long recordId = record.getLong("id");
            // A record that matches on several entry rows can come back more than once, so each id
            // is kept once, in first-seen order.
            if (!recordIds.contains(recordId)) {
                recordIds.add(recordId);
            }
        }
        if (recordIds.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("没有相关的核销记录。", "ViewverHelper_1", "fi-ap-common"));
            return;
        }
        ViewsettleHelper.showRecordList(view, VERIFY_RECORD, recordIds);
    }
}
