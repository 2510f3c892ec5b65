/*
 * Backs a dialog for reviewing and cancelling tolerance-scheme assignments. The tree for the
 * chosen assigntype is loaded on creation and again on each assigntype change. Clicking a node
 * fills the entry grid with the schemes assigned to that node and type. The cancelassign button
 * deletes the ap_tolerance_assign records linking the selected node to the selected scheme rows,
 * then reloads the grid from the same node. The tree works in single-select mode.
 */
package kd.fi.ap.formplugin.tolerance;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 容差方案分配-取消
 */
public class ToleranceSchemeAssignQqueryEdit extends AbstractToleranceSchemeAssign implements TreeNodeClickListener {
    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering this plugin as the click listener is what routes tree clicks to
        // treeNodeClick.
        TreeView treeView = this.getControl("assigntree");
        treeView.addTreeNodeClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Builds the tree once the new form data exists, so a node can be clicked.
        this.loadTreeData();
    }

    /**
     * 值改变事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        Object newValue = changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue();
        int rowIndex = changeData[0].getRowIndex();

        // Only a change of assigntype is handled, by reloading the tree for the new type.
        switch (key){
            case "assigntype":
                loadTreeData();
                break;
        }
    }

    /**
     * 树型单击事件
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        TreeNodeClickListener.super.treeNodeClick(evt);
        // The clicked node's id becomes the typepk filter value.
        String typepk = (String) evt.getNodeId();
        loadSchemes(typepk);
    }

    /**
     * 加载分配的容差方案
     */
    public void loadSchemes(String typepk){
        IDataModel model = this.getModel();
        // Existing rows are removed first, so the grid shows only the clicked node's schemes.
        model.deleteEntryData("entryentity");

        Object assigntype = this.getModel().getValue("assigntype");
        QFilter filter_assigntype = new QFilter("assigntype", "=", assigntype);
        QFilter filter_typepk = new QFilter("typepk", "=", typepk);
        QFilter[] filters = new QFilter[]{
                filter_assigntype,
                filter_typepk
        };
        List<String> assignList = new ArrayList<>(10);
        // Collects the scheme ids of the records that match both the current assigntype and the
        // node id.
        DynamicObject[] assigns = BusinessDataServiceHelper.load("ap_tolerance_assign",
                "id,assigntype,typepk,schemepk", filters);
        for(DynamicObject assign : assigns){
            assignList.add(assign.getString("schemepk"));
        }

        QFilter[] filtersScheme = new QFilter[]{
                new QFilter("id", "in", assignList),
        };

        // Here the selector order is id, name, number, so positions 1 and 2 go into name and
        // number, unlike the order used by the assign dialog.
        DynamicObjectCollection schemes = QueryServiceHelper.query("ap_tolerance_scheme",
                "id,name,number,controlpoint,controlmode", filtersScheme);
        for (DynamicObject scheme : schemes){
            int index = model.createNewEntryRow("entryentity");
            model.setValue("schemeid", scheme.get(0), index);
            model.setValue("name", scheme.get(1), index);
            model.setValue("number", scheme.get(2), index);
            model.setValue("controlpoint", scheme.get(3), index);
            model.setValue("controlmode", scheme.get(4), index);
        }
    }
    
    /**
     * 单据级按钮点击事件
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Button button = (Button) evt.getSource();
        String key = button.getKey();

        Object assigntype = this.getModel().getValue("assigntype");

        if("cancelassign".equals(key)){
            TreeView treeView = (TreeView)this.getView().getControl("assigntree");
            // With single select, only the first selected node is used below; an empty list stops
            // with a tip naming the root text.
            List<String> typepks = treeView.getTreeState().getSelectedNodeId();
            // 树根节点
            TreeNode root = SerializationUtils.fromJsonString(getView().getPageCache().get("rootnode"), TreeNode.class);
            String rootText = root.getText();
            if(typepks.size() == 0){
                getView().showTipNotification(String.format(ResManager.loadKDString("请选择要分配的“%s”。", "ToleranceSchemeAssignQqueryEdit_0", "fi-ap-formplugin"), rootText));
                return;
            }

            EntryGrid grid = this.getControl("entryentity");
            int[] rows = grid.getSelectRows();
            if(rows.length == 0){
                getView().showTipNotification(ResManager.loadKDString("请选择要取消分配的“容差方案”。", "ToleranceSchemeAssignQqueryEdit_1", "fi-ap-formplugin"));
                return;
            }

            // 选中的容差方案
            List<String> schemepks = new ArrayList<>(10);
            for (int i : rows){
                schemepks.add(grid.getEntryData().getDataEntitys()[i].getString("schemeid"));
            }

            // The three filters are joined with and, so only records of the first selected node,
            // one of the selected schemes and the current assigntype are deleted.
            QFilter filter_typepk = new QFilter("typepk", "=", typepks.get(0));
            QFilter filter_schemepk = new QFilter("schemepk", "in", schemepks);
            QFilter filter_assigntype = new QFilter("assigntype", "in", assigntype);
            QFilter[] qfilters = new QFilter[]{filter_typepk.and(filter_schemepk).and(filter_assigntype)};
            int deleteRows = DeleteServiceHelper.delete("ap_tolerance_assign", qfilters);

            // When something was deleted, a 3000 ms message shows the deleted count and the grid
            // is rebuilt from the same node so the removed schemes disappear.
            if(deleteRows > 0){
                this.getView().showSuccessNotification(
                        String.format(ResManager.loadKDString("取消分配成功：取消分配条数（%s）。", "ToleranceSchemeAssignQqueryEdit_2", "fi-ap-formplugin"), deleteRows), 3000);

                loadSchemes(typepks.get(0));
            }
        }
    }

    /**
     * 树是否多选
     */
    @Override
    public boolean isMulti() {
        // false makes the tree single-select, which suits getSelectedNodeId in click.
        return false;
    }


}
