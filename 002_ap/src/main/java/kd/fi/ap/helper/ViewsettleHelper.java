/*
 * Backs a drill-down from payables bills to settlement records. getBillIds gathers the bill ids,
 * and itemClick finds ap_settlerecord rows that name one of them as mainbillid or in entry.billid.
 * showRecordList then opens those records as a list in a new main tab. Both helpers are
 * package-private and are also called by ViewverHelper. An empty selection or no match ends with a
 * tip instead of a list.
 */
package kd.fi.ap.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 联查结算记录：取当前单据（列表时取选中行）作为主方或辅方参与的应付结算记录，以列表打开
 */
public class ViewsettleHelper {

    private static final String SETTLE_RECORD = "ap_settlerecord";

    private ViewsettleHelper() {
    }

    public static void itemClick(ItemClickEvent evt, IDataModel model, IFormView view, boolean isList) {
        List<Object> billIds = getBillIds(model, view, isList);
        if (billIds.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("请先选择单据。", "ViewsettleHelper_0", "fi-ap-common"));
            return;
        }
        QFilter filter = new QFilter("mainbillid", "in", billIds).or(new QFilter("entry.billid", "in", billIds));
        List<Long> recordIds = new ArrayList<>(16);
        for (DynamicObject record : QueryServiceHelper.query(SETTLE_RECORD, "id", new QFilter[]{filter})) {
            Long recordId = record.getLong("id");
            // Matching on entry rows can return one record several times, so each id is kept once,
            // in first-seen order.
            if (!recordIds.contains(recordId)) {
                recordIds.add(recordId);
            }
        }
        if (recordIds.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("没有相关的结算记录。", "ViewsettleHelper_1", "fi-ap-common"));
            return;
        }
        showRecordList(view, SETTLE_RECORD, recordIds);
    }

    /**
     * 列表取选中行的主键，单据界面取当前单据主键（未保存的单据没有主键）
     */
    static List<Object> getBillIds(IDataModel model, IFormView view, boolean isList) {
        List<Object> billIds = new ArrayList<>(16);
        if (isList) {
            // The list view must have a control keyed billlistap.
            BillList billList = view.getControl("billlistap");
            for (Object pk : billList.getSelectedRows().getPrimaryKeyValues()) {
                billIds.add(pk);
            }
        } else {
            Object pk = model.getDataEntity().getPkValue();
            // A null or 0 pk marks an unsaved bill and adds nothing, which leads to the
            // select-first tip.
            if (pk != null && !Long.valueOf(0L).equals(pk)) {
                billIds.add(pk);
            }
        }
        return billIds;
    }

    static void showRecordList(IFormView view, String entity, List<Long> recordIds) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(entity);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        ListFilterParameter filterParameter = new ListFilterParameter();
        // The ids become an in filter on the list, so only the found records show.
        filterParameter.setFilter(new QFilter("id", "in", recordIds));
        parameter.setListFilterParameter(filterParameter);
        view.showForm(parameter);
    }
}
