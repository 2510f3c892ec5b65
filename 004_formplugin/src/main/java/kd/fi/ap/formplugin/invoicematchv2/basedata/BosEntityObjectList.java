/*
 * Backs a selection list of entity objects that returns the picked rows to the form that opened
 * it. Toolbar items go through itemClick: btnreturndata sends the current selection to the parent
 * view and closes the list, and btnclose only closes it. Clicking the clicknew label opens a new
 * ap_matchmapping bill in a main tab of the parent view, then closes this list. Any closed
 * callback that reaches this plugin refreshes the list and clears the billlistap selection.
 */
package kd.fi.ap.formplugin.invoicematchv2.basedata;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;

public class BosEntityObjectList extends AbstractListPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //注册所有监听事件
        addClickListeners(new String[]{"btnclose","btnreturndata", "clicknew"});
        //注册所有监听事件
        addItemClickListeners(new String[]{"btnclose","btnreturndata"});
    }
    @Override
    public void itemClick(ItemClickEvent e) {
        super.itemClick(e);
        String key = e.getItemKey();
        // Item keys other than the two handled cases fall through and do nothing.
        switch (key) {
            case "btnreturndata":
                returnData();
                break;
            case "btnclose":
                getView().close();
                break;
        }
    }
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Only Label sources are acted on, so clicks from other registered controls pass through
        // with no effect here.
        if (evt.getSource() instanceof Label) {
            Label label = (Label) evt.getSource();
            if ("clicknew".equals(label.getKey())){
                showCreateView();
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // The action id is not checked, so every child form that closes back to this plugin
        // triggers a refresh.
        refreshData();
    }

    /**
     * 在父页面新标签中打开匹配映射新增表单
     */
    private void showCreateView() {
        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setFormId("ap_matchmapping");
        billShowParameter.setStatus(OperationStatus.ADDNEW);
        billShowParameter.setCustomParam("operate", "addnew");
        billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        billShowParameter.setHasRight(true);
        billShowParameter.setCloseCallBack(new CloseCallBack(this,"refreshdata"));
        // The parent view shows the form, not this list, and the list closes on the next line.
        this.getView().getParentView().showForm(billShowParameter);
        // 关闭当前窗口
        this.getView().close();
    }

    private void refreshData() {
        IListView view = (IListView) this.getView();
        BillList list = (BillList)this.getControl("billlistap");
        // The rows are reloaded first, then the grid selection is cleared so earlier picks do not
        // carry over.
        view.refresh();
        list.clearSelection();
    }

    private void returnData() {
        IListView view = (IListView) this.getView();
        ListSelectedRowCollection rows = view.getSelectedRows();
        // An empty selection stops with a business exception before anything is returned or the
        // view is closed.
        if (rows.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("请选择匹配对象。","BosEntityObjectList_0","fi-ap-formplugin",new Object[0]));
        }
        // 将数据返回给源单据
        this.getView().returnDataToParent(rows);
        // 关闭当前页
        this.getView().close();
    }
}
