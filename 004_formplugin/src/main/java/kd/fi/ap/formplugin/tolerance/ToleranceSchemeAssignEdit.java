/*
 * Backs a dialog that assigns one or more tolerance schemes to nodes of an assignment tree. On
 * creation it fills the entry grid from the scheme ids passed in the custom parameters and loads
 * the tree, and every grid row starts selected. Changing assigntype rebuilds the tree through
 * loadTreeData. The assign button crosses the checked tree nodes with the selected scheme rows. It
 * saves an ap_tolerance_assign record for each pair whose key is not already in the list from
 * queryAssignSchemes.
 */
package kd.fi.ap.formplugin.tolerance;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 容差方案分配（分录多选）
 */
public class ToleranceSchemeAssignEdit extends AbstractToleranceSchemeAssign {
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // EntryGrid多选
        EntryGrid grid = this.getControl("entryentity");
        // Row indexes 0 to n-1 are collected so selectRows marks every loaded scheme; with 3 rows
        // it passes {0,1,2}.
        DynamicObject[] datas = grid.getEntryData().getDataEntitys();

        // 选中的行，默认全选
        int[] rowIndex = new int[datas.length];
        for(int i = 0; i < datas.length; i ++){
            rowIndex[i] = i;
        }
        // 选中的行
        grid.selectRows(rowIndex, 0);
    }

    /**
     * 创建新数据：
     * 传入的参数是多个容差方案（ID），然后根据ID去取数据展示到界面上
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        IDataModel model = this.getModel();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Each element of schemeids is a map whose primaryKeyValue holds a scheme id as a Long;
        // the cast fails if another type is stored there.
        List<Map<String, Object>> schemeList = (List) customParams.get("schemeids");
        List<Long> schemeids = new ArrayList<>(10);
        for (Map<String, Object> map : schemeList){
            schemeids.add((Long) map.get("primaryKeyValue"));
        }

        QFilter[] filters = new QFilter[]{
                new QFilter("id", "in", schemeids),
        };
        // Columns are read by position below, so the order here (id, number, name, controlpoint,
        // controlmode) must match the setValue calls.
        DynamicObjectCollection schemes = QueryServiceHelper.query("ap_tolerance_scheme",
                "id,number,name,controlpoint,controlmode", filters);
        for (DynamicObject scheme : schemes){
            // One new entry row is made per scheme found; an id with no scheme record adds no row.
            int index = model.createNewEntryRow("entryentity");
            model.setValue("schemeid", scheme.get(0), index);
            model.setValue("number", scheme.get(1), index);
            model.setValue("name", scheme.get(2), index);
            model.setValue("controlpoint", scheme.get(3), index);
            model.setValue("controlmode", scheme.get(4), index);
        }

        // Fills the assignment tree for the current assigntype after the grid is filled.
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

        // Only a change of assigntype is handled: the tree is reloaded so its nodes match the new
        // type.
        switch (key){
            case "assigntype":
                loadTreeData();
                break;
        }
    }

    /**
     * 树是否多选
     */
    @Override
    public boolean isMulti() {
        // Returning true lets several tree nodes be checked; click reads them with
        // getCheckedNodeIds.
        return true;
    }

    /**
     * 单据级按钮点击事件
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Button button = (Button) evt.getSource();
        String key = button.getKey();

        if("assign".equals(key)){
            EntryGrid grid = this.getControl("entryentity");
            // Scheme rows are checked first: with no selected grid row, the assignment stops with
            // a tip.
            int[] rows = grid.getSelectRows();
            if(rows.length == 0){
                getView().showTipNotification(ResManager.loadKDString("请选择要分配的“容差方案”。", "ToleranceSchemeAssignEdit_0", "fi-ap-formplugin"));
                return;
            }

            // 树型
            TreeView treeView = (TreeView)this.getView().getControl("assigntree");
            List<String> typepks = treeView.getTreeState().getCheckedNodeIds();
            List<String> rootList = new ArrayList<>(10);
            rootList.add("org");
            rootList.add("sup");
            rootList.add("mat");
            // The top-level nodes org, sup and mat are removed from the checked ids, so checking
            // only one of them counts as no selection.
            typepks.removeAll(rootList);
            // The root node is read from the page cache key rootnode; its text names the tree in
            // the prompt.
            TreeNode root = SerializationUtils.fromJsonString(getView().getPageCache().get("rootnode"), TreeNode.class);
            String rootText = root.getText();

            if(typepks.size() == 0){
                getView().showTipNotification(String.format(ResManager.loadKDString("请选择要分配的“%s”。", "ToleranceSchemeAssignEdit_1", "fi-ap-formplugin"), rootText));
                return;
            }

            // 分配记录
            List<String> queryAssignSchemes = queryAssignSchemes();

            // 保存数据
            List<String> schemepks = new ArrayList<>(10);
            // Selected row indexes are turned into scheme ids from the schemeid column of the grid
            // data.
            for (int i : rows){
                schemepks.add(grid.getEntryData().getDataEntitys()[i].getString("schemeid"));
            }
            String assigntype = this.getModel().getValue("assigntype").toString();
            List<DynamicObject> newObjList = new ArrayList<>(10);
            String keyString = "";
            // Every checked node is paired with every selected scheme, e.g. 2 nodes and 3 schemes
            // give 6 candidates. A candidate whose key already exists is left out.
            for(String typepk : typepks){
                for(String schemepk : schemepks){
                    DynamicObject newObj = BusinessDataServiceHelper.newDynamicObject("ap_tolerance_assign");
                    newObj.set("assigndate", new Date());
                    newObj.set("assigntype", assigntype);
                    newObj.set("typepk", typepk);
                    newObj.set("schemepk", schemepk);

                    // e.g. assigntype x, typepk 5 and schemepk 9 give x_5_9, the same format that
                    // queryAssignSchemes builds.
                    keyString = assigntype + '_' + typepk + '_' + schemepk;
                    if(!queryAssignSchemes.contains(keyString)){
                        newObjList.add(newObj);
                    }
                }
            }

            // The success message, shown for 5000 ms, reports the number of checked nodes and the
            // number of saved records. It appears only when the save returns one result per new
            // record.
            Object[] save = SaveServiceHelper.save(newObjList.toArray(new DynamicObject[0]));
            if (save.length == newObjList.size()){
                this.getView().showSuccessNotification(
                        String.format(ResManager.loadKDString("分配成功：为当前“%1$s”个分配类型，共分配“%2$s”个方案", "ToleranceSchemeAssignEdit_2", "fi-ap-formplugin"), typepks.size(), save.length
                        ), 5000);
            }
        }

        // Opens the assignment query form as a modal dialog.
        if("assign_query".equals(key)){
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("ap_scheme_assign_query");
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            getView().showForm(fsp);
        }
    }

    /**
     * 已分配的容差方案
     */
    public List<String> queryAssignSchemes(){
        // Loads every ap_tolerance_assign record, with no filter, and turns each into an
        // assigntype_typepk_schemepk key; a null or empty result gives an empty list.
        List<String> assignSchemeList = new ArrayList<>();
        DynamicObject[] assignSchemes = BusinessDataServiceHelper.load("ap_tolerance_assign", "assigntype,typepk,schemepk", null);
        if((assignSchemes != null) && (assignSchemes.length > 0)){
            for(DynamicObject assignScheme : assignSchemes){
                StringBuilder keyString = new StringBuilder();
                keyString.append(assignScheme.getString("assigntype"))
                        .append('_')
                        .append(assignScheme.getString("typepk"))
                        .append('_')
                        .append(assignScheme.getString("schemepk"));
                assignSchemeList.add(keyString.toString());
            }
        }

        return assignSchemeList;
    }
}
