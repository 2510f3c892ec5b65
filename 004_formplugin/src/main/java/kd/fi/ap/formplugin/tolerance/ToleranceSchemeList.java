/*
 * Adds toolbar actions to the tolerance-scheme list. Item clicks on toolbarap open one of three
 * modal forms. One is the assignment dialog, which receives the selected list rows as schemeids.
 * The others are the assignment query dialog and the business-rule service registration form.
 */
package kd.fi.ap.formplugin.tolerance;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 容差方案-列表插件
 */
public class ToleranceSchemeList extends AbstractListPlugin {
    @Override
    public void addClickListeners(String... keys) {
        // Only toolbarap is registered, whatever keys are passed in.
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String key = evt.getItemKey();

        if("assignschemes".equals(key)){
            BillList billList = (BillList) this.getControl("billlistap");
            ListSelectedRowCollection rowCollection = billList.getSelectedRows();
            // Assignment needs at least one selected row; otherwise a tip is shown and no form
            // opens.
            if(rowCollection.isEmpty()){
                getView().showTipNotification(ResManager.loadKDString("请选择要分配的容差方案。", "ToleranceSchemeList_0", "fi-ap-formplugin"));
                return;
            }

            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("ap_scheme_assign");
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            // The selected rows are passed whole under the key schemeids.
            fsp.setCustomParam("schemeids", rowCollection);
            getView().showForm(fsp);
        }

        if("assign_query".equals(key)){
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("ap_scheme_assign_query");
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            getView().showForm(fsp);
        }

        if("registerservice".equals(key)){
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("bos_opbizruleset"); // 注册服务
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            getView().showForm(fsp);
        }
    }
}
