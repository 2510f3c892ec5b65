/*
 * Drives the edit form of an invoice match scheme: choosing a match relation rebuilds the
 * match-object rows, their preset condition rows and the match-strategy rows. Entry 0 of the
 * relation's "entry" collection is the invoice side, and each later entry becomes one
 * matchobject_e row. Field pickers open a modal property-tree form, and closedCallBack writes the
 * picked key and name back into the current condition row. Strategy-row changes recompute the
 * options and lock state of the row and rebuild its formula text in e_matchalgodesc. Much of this
 * depends on the model's current row, which buildMatchAlgoDescAt moves temporarily. After a
 * successful save, the scheme name, executor and task definition are copied into the linked
 * schedule and its job.
 */
package kd.fi.ap.formplugin.invoicematchv2.basedata;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.lang.Lang;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.business.invoicematchv2.bean.MatchAlgo;
import kd.fi.ap.business.invoicematchv2.bean.MatchAlgoFiledMapping;
import kd.fi.ap.business.invoicematchv2.bean.MatchBizType;
import kd.fi.ap.business.invoicematchv2.bean.MatchConditionConst;
import kd.fi.ap.business.invoicematchv2.bean.MatchMode;
import kd.fi.arapcommon.form.FormServiceHelper;
import kd.fi.arapcommon.util.StringUtils;
import kd.fi.arapcommon.vo.RPAExecuteTaskParam;

/**
 * <p> 匹配方案编辑页面
 */
public class MatchSchemeEdit extends AbstractBillPlugIn implements RowClickEventListener {
    /**
     * Entity number whose property tree is offered when picking the invoice-side field of a match
     * condition.
     */
    private static final String AP_INVOICE = "ap_invoice";

    /**
     * Registers the listeners the rest of the plugin relies on: row clicks on matchobject_e reach
     * entryRowClick, and clicks on the two name text fields reach click().
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        EntryGrid matchObjectGrid = getControl("matchobject_e");
        matchObjectGrid.addRowClickListener(this);

        // 添加按钮点击监听
        this.addClickListeners("s_invoicekeyname", "s_matchobjectkeyname", "exceplan");

        //容差方案根据单据进行过滤
        BasedataEdit toleranceSchemeF7 = getControl("tolerancescheme");
        // Runs each time the tolerance scheme picker opens. It restricts the list to enabled
        // schemes whose controller and contraster numbers are both ap_invoicematch.
        toleranceSchemeF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            QFilter enableFilter = new QFilter("enable", "=", true);
            QFilter controllFilter = new QFilter("controller.number", "=", "ap_invoicematch");
            QFilter contrasterFilter = new QFilter("contraster.number", "=", "ap_invoicematch");
            // Only the cached objects' ids are used; they are gathered into a set and applied as
            // an "id in" filter on the picker's list parameter.
            Map<Object, DynamicObject> toleranceSchemeMap = BusinessDataServiceHelper.loadFromCache("ap_tolerancescheme","id",new QFilter[]{enableFilter,controllFilter,contrasterFilter});
            Set<Long> toleranceIdSet = toleranceSchemeMap.values().stream().map(toleranceScheme -> toleranceScheme.getLong("id")).collect(Collectors.toSet());
            QFilter filter = new QFilter("id", "in", toleranceIdSet);
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
            listFilterParameter.getQFilters().add(filter);
        });
    }

    /**
     * Without a relation there are no match-object rows yet, so the strategy's match-object combo
     * would have nothing to list. For a loaded scheme, the combo options are rebuilt from the
     * stored matchobject_e rows.
     */
    @Override
    public void afterLoadData(EventObject e) {
        DynamicObject matchRelation = (DynamicObject) this.getModel().getValue("matchrelation");
        if (matchRelation == null) { // 新建时不执行
            return;
        }
        setMatchAlgoEntryMatchObjectEdit();
    }

    /**
     * Restores view-only state for a loaded scheme: control enable flags and visibility are set on
     * the view, so they are applied again after each bind.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject matchRelation = (DynamicObject) this.getModel().getValue("matchrelation");
        if (matchRelation == null) { // 新建时不执行
            return;
        }
        // The relation's entries include the invoice side at index 0, so a size of 2 means exactly
        // one match object.
        DynamicObjectCollection matchObjectEntries = matchRelation.getDynamicObjectCollection("entry");
        DynamicObjectCollection algoEntries = this.getModel().getEntryEntity("matchobjectalgo_e");
        // 编辑后不允许编辑匹配属性
        for (int i = 0; i < algoEntries.size(); i++) {
            // Each stored strategy row keeps its object-side field locked. New rows are locked by
            // setMatchAlgoEntryCtrlEnable or by the e_invoicefield branch of propertyChanged.
            this.getView().setEnable(Boolean.FALSE, i, "e_matchobjectfield");
        }
        // With only one match object there is nothing to add or subtract, so the algorithm column
        // is hidden.
        if (matchObjectEntries.size() == 2) {
            this.getView().setVisible(Boolean.FALSE, "e_matchalgo");
        } else if (matchObjectEntries.size() > 2) {
            // 多个匹配对象时按收票单属性设置匹配对象与匹配算法
            for (int i = 0; i < algoEntries.size(); i++) {
                DynamicObject algoEntry = (DynamicObject) algoEntries.get(i);
                String invoiceField = algoEntry.getString("e_invoicefield");
                // Re-applies setMatchObjectAlgo with the row's stored invoice field. The fixed-sum
                // amount fields then get every object listed and are locked again; the other
                // fields are unlocked.
                setMatchObjectAlgo(invoiceField, i);
            }
        }
    }

    /**
     * 按钮点击监听
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        // Both pickers are opened from text-field clicks. The field key decides which property
        // tree is built.
        Object source = evt.getSource();
        IDataModel model = this.getModel();
        if (source instanceof TextEdit) {
            TextEdit textEdit = (TextEdit) source;
            String fieldNameKey = textEdit.getFieldKey();
            // parentIndex is the selected match-object row, and currSubIndex is the selected
            // condition row beneath it. The object picker needs both the entity and that row's
            // invoice key.
            int parentIndex = model.getEntryCurrentRowIndex("matchobject_e");
            int currSubIndex = textEdit.getModel().getEntryCurrentRowIndex("matchconditon_s");
            switch (fieldNameKey) {
                // 收票单字段
                case "s_invoicekeyname":
                    clickInvoiceFiledName();
                    break;
                // 匹配对象字段
                case "s_matchobjectkeyname":
                    // The entity number of the selected match object decides whose fields the
                    // picker shows.
                    DynamicObject curMatchObject = (DynamicObject) this.getModel().getValue("e_matchobject", parentIndex);// 当前行单据对象
                    clickMatchObjectFieldName(curMatchObject.getString("number"), currSubIndex);
                    break;
                default:
                    break;
            }
        }
        // Every click source is cast to Control to read its key.
        String key = ((Control) evt.getSource()).getKey();
        if ("exceplan".equals(key)) {
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first entry of the change set is read. Row-level cases therefore act on a
        // single row per event.
        String key = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        Object oldValue = changeData[0].getOldValue();
        Object newValue = changeData[0].getNewValue();
        int rowIndex = changeData[0].getRowIndex();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        switch (key) {
            // 更新匹配方案
            case "matchrelation":
                // A match relation cannot be cleared back to empty: the old value is put back and
                // no entries are rebuilt.
                if (newValue == null) {
                    FormServiceHelper.recoverOldValue(this.getView(), key, oldValue);// 撤回至未更新前的值
                    break;
                }
                // 关联明细
                DynamicObject matchRelation = (DynamicObject) newValue;
                DynamicObjectCollection matchObjectEntries = matchRelation.getDynamicObjectCollection("entry");

                // 匹配对象个数:匹配对象_e 删除后在原基础上新建行
                model.deleteEntryData("matchobject_e");
                model.batchCreateNewEntryRow("matchobject_e", matchObjectEntries.size() - 1);
                for (int i = 1; i < matchObjectEntries.size(); i++) {
                    DynamicObject matchObject = ((DynamicObject) matchObjectEntries.get(i)).getDynamicObject("e_matchobject");
                    model.setValue("e_matchobject", matchObject, i - 1);
                }

                // 匹配条件_s:为每个匹配对象生成预设行，初始化期间不触发联动
                model.beginInit();
                for (int i = 1; i < matchObjectEntries.size(); i++) {
                    String matchObjectNumber = ((DynamicObject) matchObjectEntries.get(i)).getDynamicObject("e_matchobject").getString("number");
                    boolean isSetMatchObjectKey = false;
                    // 这些单据预设匹配对象字段
                    if ("im_purinbill".equals(matchObjectNumber)
                            || "pm_purorderbill".equals(matchObjectNumber)
                            || "pm_puracceptbill".equals(matchObjectNumber)
                            || "im_purreceivebill".equals(matchObjectNumber)) {
                        isSetMatchObjectKey = true;
                    }
                    // Exactly three preset entries are read from this list, so it must hold at
                    // least three conditions for the object's number.
                    List<MatchConditionConst> matchConditionConsts = MatchConditionConst.loadMatchConditionInfo(matchObjectNumber);
                    int parentRowIndex = i - 1;
                    // 预设3行
                    int subEntryCount = 3;
                    // Making the parent row current is what places the batch-created condition
                    // rows under this object. setValue then addresses them as (subRow, parentRow).
                    model.setEntryCurrentRowIndex("matchobject_e", parentRowIndex);
                    model.batchCreateNewEntryRow("matchconditon_s", subEntryCount);
                    for (int subRowIndex = 0; subRowIndex < subEntryCount; subRowIndex++) {
                        MatchConditionConst matchConditionConst = matchConditionConsts.get(subRowIndex);
                        model.setValue("s_invoicekey", matchConditionConst.getInvoiceKey(), subRowIndex, parentRowIndex);
                        model.setValue("s_invoicekeyname", matchConditionConst.getInvoiceKeyName(), subRowIndex, parentRowIndex);
                        // 系统预设行收票字段不能修改
                        view.setEnable(Boolean.FALSE, subRowIndex, new String[]{"s_invoicekeyname"});
                        if (isSetMatchObjectKey) {
                            model.setValue("s_matchobjectkey", matchConditionConst.getMatchObjectKey(), subRowIndex, parentRowIndex);
                            model.setValue("s_matchobjectkeyname", matchConditionConst.getMatchObjectKeyName(), subRowIndex, parentRowIndex);
                            view.setEnable(Boolean.FALSE, subRowIndex, new String[]{"s_matchobjectkeyname"});
                        }
                        // s_ispreset marks the rows that beforeDeleteRow refuses to delete.
                        model.setValue("s_ispreset", Boolean.TRUE, subRowIndex, parentRowIndex);
                    }
                }
                model.endInit();
                // Values written between beginInit and endInit are pushed to the client here in
                // one refresh.
                view.updateView("matchconditon_s");

                // 选中首行
                EntryGrid matchObjectGrid = this.getControl("matchobject_e");
                // Clicking row 0 runs entryRowClick for it, setting the object-field caption and
                // the preset locks. The model's current row is then aligned with the grid.
                matchObjectGrid.entryRowClick(0);
                this.getModel().setEntryCurrentRowIndex("matchobject_e", 0);
                // 刷新视图
                view.updateView();

                // 匹配策略:匹配策略_e
                setMatchAlgoEntry(matchRelation);
                setSheduleVisiable(matchRelation);
                break;
            // The match mode changes which invoice fields are allowed, so the strategy entry is
            // rebuilt. Its existing rows are deleted in the process.
            case "matchmode":
                DynamicObject mR = (DynamicObject) model.getValue("matchrelation");
                if (mR == null) { // 新建时不执行
                    return;
                }
                setMatchAlgoEntry(mR);
                break;
            case "s_invoicekeyname":
                // An empty name also clears its key, so a stale key is not kept. Picking a new
                // invoice field empties the object-side name, so the object field has to be picked
                // again for it.
                if (newValue == null || StringUtils.isEmpty((String) newValue)) {
                    // 如果行名称为空，则清理字段id
                    model.setValue("s_invoicekey", null, model.getEntryCurrentRowIndex("matchconditon_s"));
                } else {
                    model.setValue("s_matchobjectkeyname", null, model.getEntryCurrentRowIndex("matchconditon_s"));
                }
                break;
            case "s_matchobjectkeyname":
                if (newValue == null || StringUtils.isEmpty((String) newValue)) {
                    // 如果行名称为空，则清理字段id
                    model.setValue("s_matchobjectkey", null, model.getEntryCurrentRowIndex("matchconditon_s"));
                }
                break;
            // An invoice field cannot be cleared. A new one sets the mapped object field, unlocked
            // only when the mapping gives none, and then refreshes the objects and the formula.
            case "e_invoicefield":
                if (newValue == null || StringUtils.isEmpty((String) newValue)) {
                    FormServiceHelper.recoverOldValue(this.getView(), key, oldValue, rowIndex);
                    break;
                }
                DynamicObject matchRelation1 = (DynamicObject) model.getValue("matchrelation");
                if (matchRelation1 == null) { // 新建时不执行
                    return;
                }
                // 更新匹配属性
                String matchObjectKey = MatchAlgoFiledMapping.getMatchObjectKeyByInvoiceKey((String) newValue);
                this.getModel().setValue("e_matchobjectfield", matchObjectKey, rowIndex);
                if (StringUtils.isEmpty(matchObjectKey)) {
                    this.getView().setEnable(Boolean.TRUE, rowIndex, "e_matchobjectfield");
                } else {
                    this.getView().setEnable(Boolean.FALSE, rowIndex, "e_matchobjectfield");
                }
                // 更新匹配对象属性
                setMatchObjectAlgo((String) newValue, rowIndex);
                buildMatchAlgoDescAt("e_invoicefield", newValue, rowIndex);
                break;
            // The object list and algorithm cannot be emptied. Any accepted change rebuilds the
            // formula of the event's row.
            case "e_matchobjectalgo":
                if (newValue == null || StringUtils.isEmpty((String) newValue)) {
                    FormServiceHelper.recoverOldValue(this.getView(), key, oldValue, rowIndex);
                    break;
                }
                buildMatchAlgoDescAt("e_matchobjectalgo", newValue, rowIndex);
                break;
            case "e_matchalgo":
                if (newValue == null || StringUtils.isEmpty((String) newValue)) {
                    FormServiceHelper.recoverOldValue(this.getView(), key, oldValue, rowIndex);
                    break;
                }
                DynamicObject matchRelation2 = (DynamicObject) model.getValue("matchrelation");
                if (matchRelation2 == null) { // 新建时不执行
                    return;
                }
                buildMatchAlgoDescAt("e_matchalgo", newValue, rowIndex);
                break;
            // A change of the object-side field only needs the formula text refreshed on its row.
            case "e_matchobjectfield":
                DynamicObject matchRelation3 = (DynamicObject) model.getValue("matchrelation");
                if (matchRelation3 == null) { // 新建时不执行
                    return;
                }
                buildMatchAlgoDescAt("e_matchobjectfield", newValue, rowIndex);
                break;
            default:
        }
    }

    /**
     * The schedule fields are shown first and then hidden again when the relation has more than
     * one match object. Clearing sheduleplanid makes afterDoOperation skip the schedule update for
     * such schemes.
     */
    private void setSheduleVisiable(DynamicObject matchRelation) {
        // 多个匹配对象时隐藏并清空方案执行设置
        DynamicObjectCollection matchObjectEntries = matchRelation.getDynamicObjectCollection("entry");
        this.getView().setVisible(Boolean.TRUE, "executor", "exceplan");
        if (matchObjectEntries.size() > 2) {
            this.getModel().setValue("executor", null);
            this.getModel().setValue("exceplan", null);
            this.getModel().setValue("sheduleplanid", null);
            this.getView().setVisible(Boolean.FALSE, "executor", "exceplan");
        }
    }

    /**
     * 更新匹配对象属性
     *
     * @param invoiceField
     * @param rowIndex
     */
    private void setMatchObjectAlgo(String invoiceField, int rowIndex) {
        int matchObjectCount = this.getModel().getEntryRowCount("matchobject_e");
        // 本次匹配金额类属性固定为所有匹配对象相加
        if (matchObjectCount > 1 && (invoiceField.equals("curmatchamt_i")
            || invoiceField.equals("curmatchtax_i")
            || invoiceField.equals("curmatchtotalamt_i")
            || invoiceField.equals("total_curmatchamt_i")
            || invoiceField.equals("total_curmatchtax_i")
            || invoiceField.equals("total_curmatchtotalamt_i"))) {
            // Builds a comma-wrapped list of object numbers. For objects A and B the loop gives
            // ",A,", then ",A,B,". getMatchObjectNames later drops the empty pieces.
            StringBuilder value = new StringBuilder();
            for (int i = 0; i < matchObjectCount; i++) {
                if (value.length() == 0) {
                    value.append(",");
                }
                DynamicObject matchObject = (DynamicObject) this.getModel().getValue("e_matchobject", i);
                String number = matchObject.getString("number");
                value.append(number);
                value.append(",");
            }
            this.getModel().setValue("e_matchobjectalgo", value.toString(), rowIndex);
            // Summing every object is the only combination allowed here, so the algorithm and
            // object field are locked along with the object list.
            this.getModel().setValue("e_matchalgo", MatchAlgo.ADD.getValue(), rowIndex);
            this.getView().setEnable(Boolean.FALSE, rowIndex, "e_matchobjectalgo");// 不可编辑
            this.getView().setEnable(Boolean.FALSE, rowIndex, "e_matchalgo");// 不可编辑
            this.getView().setEnable(Boolean.FALSE, rowIndex, "e_matchobjectfield");// 不可编辑
        } else {
            // For other fields the object list is cleared and both selectors become editable
            // again.
            this.getModel().setValue("e_matchobjectalgo", null, rowIndex);
            this.getView().setEnable(Boolean.TRUE, rowIndex, "e_matchobjectalgo");
            this.getView().setEnable(Boolean.TRUE, rowIndex, "e_matchalgo");
        }
    }

    /**
     * 监听行添加
     *
     * @param e 添加行事件参数
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        String entryName = e.getEntryProp().getName();
        IDataModel model = this.getModel();
        if ("matchobjectalgo_e".equals(entryName)) {
            // 添加匹配策略行
            // 更新匹配模式
            String matchMode = (String) model.getValue("matchmode");
            // 更新收票单属性
            DynamicObject matchRelation = (DynamicObject) model.getValue("matchrelation");
            if (matchRelation == null) { // 新建时不执行
                return;
            }
            DynamicObjectCollection matchObjectEntries = matchRelation.getDynamicObjectCollection("entry");
            // Entry 0 is the invoice side, and its business type together with the match mode
            // decides which invoice fields are allowed.
            String invoiceBizType = ((DynamicObject) matchObjectEntries.get(0)).getString("e_biztype");
            // 发票列表
            List<String> needShowItems = loadInvoiceNeedShowItems(invoiceBizType, matchMode);
            // 设置默认值
            for (RowDataEntity row : e.getRowDataEntities()) {
                int rowIndex = row.getRowIndex();
                // needShowItems must not be empty, because element 0 is taken as the default for
                // every added row.
                model.setValue("e_invoicefield", needShowItems.get(0), rowIndex);
                // 更新匹配属性
                model.setValue("e_matchobjectfield",
                    MatchAlgoFiledMapping.getMatchObjectKeyByInvoiceKey(needShowItems.get(0)),
                    rowIndex);
            }
        }
    }

    /**
     * 更新匹配关系时，关联设置匹配策略_e
     *
     * @param matchRelation 关联关系
     */
    private void setMatchAlgoEntry(DynamicObject matchRelation) {
        // 更新匹配模式
        String matchMode = (String) this.getModel().getValue("matchmode");
        // 更新收票单属性
        DynamicObjectCollection matchObjectEntries = matchRelation.getDynamicObjectCollection("entry");
        String invoiceBizType = ((DynamicObject) matchObjectEntries.get(0)).getString("e_biztype");
        // 发票列表
        List<String> needShowItems = loadInvoiceNeedShowItems(invoiceBizType, matchMode);
        setMatchAlgoEntryInvoiceEdit(needShowItems);
        // 更新匹配对象
        setMatchAlgoEntryMatchObjectEdit();
        setMatchAlgoEntryDefaultValue(needShowItems);
        setMatchAlgoEntryCtrlEnable(matchRelation);
    }

    /**
     * 监听匹配对象行点击，设置匹配对象字段的标题与预设行的可编辑性
     *
     * @param evt 行点击事件
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        String entryKey = entryGrid.getEntryKey();
        int rowIndex = evt.getRow();
        IDataModel model = this.getModel();
        if ("matchobject_e".equals(entryKey)) {
            TextEdit matchObjectKeyEdit = getControl("s_matchobjectkeyname");
            DynamicObject matchObject = (DynamicObject) model.getValue("e_matchobject", rowIndex);
            // The localized template is filled with the object's name, for example "采购订单字段" for an
            // object named 采购订单.
            matchObjectKeyEdit.setCaption(new LocaleString(ResManager.loadKDString("%s字段", "MatchSchemeEdit_0", "fi-ap-formplugin", new Object[]{matchObject.getString("name")})));
            // 预设行的字段不可编辑
            IFormView view = this.getView();
            String matchObjectNumber = matchObject.getString("number");
            boolean isSetMatchObjectKey = false;
            // 这些单据预设匹配对象字段
            if ("im_purinbill".equals(matchObjectNumber)
                    || "pm_purorderbill".equals(matchObjectNumber)
                    || "pm_puracceptbill".equals(matchObjectNumber)
                    || "im_purreceivebill".equals(matchObjectNumber)) {
                isSetMatchObjectKey = true;
            }
            // The first three sub-rows are taken to be the preset rows, matching the count created
            // when the relation was chosen.
            int subEntryCount = 3;
            for (int subRowIndex = 0; subRowIndex < subEntryCount; subRowIndex++) {
                view.setEnable(Boolean.FALSE, subRowIndex, new String[]{"s_invoicekeyname"});
                if (isSetMatchObjectKey) {
                    view.setEnable(Boolean.FALSE, subRowIndex, new String[]{"s_matchobjectkeyname"});
                }
            }
        }
    }

    /**
     * 弹框选择回调
     *
     * @param closedCallBackEvent 关闭弹框事件参数
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            // 发票字段
            case "s_invoicekeyname": // 此处无break
            case "s_matchobjectkeyname":
                // The row is whatever condition row is current when the selector closes.
                int rowIndex = this.getModel().getEntryCurrentRowIndex("matchconditon_s");
                String returnData = (String) closedCallBackEvent.getReturnData();
                if (StringUtils.isEmpty(returnData)) {
                    break;
                }
                JSONArray data = JSON.parseArray(returnData);
                if (data.size() > 0) {
                    JSONObject dataJson = JSONObject.parseObject(data.get(0).toString());
                    // The key is written before the name. When the name is an invoice field, its
                    // propertyChanged branch clears the object-side name, which is never left
                    // stale.
                    this.getModel().setValue("s_invoicekeyname".equals(actionId) ? "s_invoicekey" : "s_matchobjectkey", dataJson.get("id"), rowIndex);
                    this.getModel().setValue(actionId, dataJson.get("text"), rowIndex);
                }
                break;
            // 方案执行计划
            case "newshedule":
                DynamicObject scheduleInfo = (DynamicObject) closedCallBackEvent.getReturnData();
                newScheduleCloseCallBack(scheduleInfo);
                break;
            default:
                break;
        }
    }

    /**
     * 新增匹配条件行时,未选择匹配关系则提示先选择
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();

        // Adding a condition row without a relation is cancelled, because the rows belong to match
        // objects that exist only once a relation is chosen.
        if ("newconditonentry".equals(key)) {
            DynamicObject matchRelation = (DynamicObject) this.getModel().getValue("matchrelation");
            if (matchRelation == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择匹配关系。", "MatchSchemeEdit_3", "fi-ap-formplugin",
                    new Object[0]));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        // Runs only after a successful save. It keeps the linked schedule and its job in step with
        // the scheme: name, run language, non-concurrent run, app class, task definition and
        // executor.
        OperationResult operationResult = e.getOperationResult();
        if (operationResult != null && operationResult.isSuccess()) {
            String operateKey = e.getOperateKey();
            if ("save".equals(operateKey)) {
                String sheduleplanid = (String) getModel().getValue("sheduleplanid");
                // Schemes without a schedule plan, including those with several match objects,
                // stop here.
                if (StringUtils.isBlank(sheduleplanid)) {
                    return;
                }

                DynamicObject sch = BusinessDataServiceHelper.loadSingle(sheduleplanid, "sch_schedule");
                sch.set("name", getModel().getValue("name"));
                // 执行器特殊处理
                DynamicObject schJob = sch.getDynamicObject("job");
                if (schJob == null) {
                    return;
                }
                // The job is loaded again as its own sch_job entity so it can be saved separately
                // from the schedule.
                DynamicObject job = BusinessDataServiceHelper.loadSingle(schJob.get("id"), "sch_job");
                if (job == null) {
                    return;
                }
                Lang lang = RequestContext.get().getLang();
                job.set("runbylang", lang.toString());
                job.set("runconcurrent", Boolean.FALSE);
                job.set("classname", "ap");
                // getExecClassName returns the task definition id, creating the definition if none
                // exists for the app.
                job.set("taskclassname", getExecClassName("ap"));

                IDataModel dataModel = this.getModel();
                DynamicObject executor= (DynamicObject) dataModel.getValue("executor");

                // runbyuser is given a bos_user object carrying only the executor's id. With no
                // executor the job's existing run user is left unchanged.
                DynamicObjectType userType = EntityMetadataCache.getDataEntityType("bos_user");
                DynamicObject userInfo = new DynamicObject(userType);
                job.set("name",this.getModel().getValue("name"));
                if (executor != null) {
                    userInfo.set("id",executor.getPkValue());
                    job.set("runbyuser",userInfo);
                }

                // The schedule is saved first and then the job, each through its own save
                // operation.
                OperationServiceHelper.executeOperate("save", "sch_schedule", new DynamicObject[]{sch}, OperateOption.create());
                OperationServiceHelper.executeOperate("save", "sch_job", new DynamicObject[]{job}, OperateOption.create());
            }
        }
    }

    /**
     * 行删除前判断是否可删除
     */
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        // Only condition rows are guarded. One preset row in the selection cancels the whole
        // deletion.
        String entryName = e.getEntryProp().getName();
        if ("matchconditon_s".equals(entryName)) {
            int[] rowIndexs = e.getRowIndexs();
            for (int rowIndex : rowIndexs) {
                // The row index is read against the condition rows of the current match object,
                // where s_ispreset was set when the relation was chosen.
                Boolean isPreset = (Boolean) this.getModel().getValue("s_ispreset", rowIndex);
                if (isPreset) {
                    this.getView().showTipNotification(ResManager.loadKDString("系统预设的行不允许删除。", "MatchSchemeEdit_1", "fi-ap-formplugin", new Object[0]));
                    e.setCancel(true);
                }
            }
        }
    }

    /**
     * 根据匹配关系与匹配模式过滤出发票需要显示的项目
     *
     * @param matchRelationBizType 匹配关系单据类型
     * @param matchMode            匹配模式
     * @return List<String> 需要显示的发票项目
     */
    private List<String> loadInvoiceNeedShowItems(String matchRelationBizType, String matchMode) {
        List<String> needShowItemKey = new ArrayList<>(8);
        if (MatchMode.TOTAL.VALUE().equals(matchMode)) {
            needShowItemKey.add(MatchAlgoFiledMapping.AMOUT.getInvoiceKey());
            needShowItemKey.add(MatchAlgoFiledMapping.TAX.getInvoiceKey());
            needShowItemKey.add(MatchAlgoFiledMapping.PRICETOTAL.getInvoiceKey());
        } else {
            if (MatchBizType.AMT.VALUE().equals(matchRelationBizType)) {
                needShowItemKey.add(MatchAlgoFiledMapping.E_AMOUT.getInvoiceKey());
                needShowItemKey.add(MatchAlgoFiledMapping.E_TAX.getInvoiceKey());
                needShowItemKey.add(MatchAlgoFiledMapping.E_PRICETOTAL.getInvoiceKey());

                needShowItemKey.add(MatchAlgoFiledMapping.AMOUT.getInvoiceKey());
                needShowItemKey.add(MatchAlgoFiledMapping.TAX.getInvoiceKey());
                needShowItemKey.add(MatchAlgoFiledMapping.PRICETOTAL.getInvoiceKey());
            } else {
                // The fallback takes all items from the field's property definition, in their
                // defined order.
                ComboEdit invoiceFieldEdit = getControl("e_invoicefield");
                ComboProp comboProp = (ComboProp) invoiceFieldEdit.getProperty();
                List<ValueMapItem> comboItems = comboProp.getComboItems();
                for (ValueMapItem comboItem : comboItems) {
                    needShowItemKey.add(comboItem.getValue());
                }
            }
        }
        return needShowItemKey;
    }

    /**
     * 设置匹配策略列表收票单下拉框，只保留需要显示的项目
     */
    private void setMatchAlgoEntryInvoiceEdit(List<String> needShowItems) {
        ComboEdit invoiceFieldEdit = getControl("e_invoicefield");
        List<ComboItem> itemFields = new ArrayList<>(64);
        ComboProp comboProp = (ComboProp) invoiceFieldEdit.getProperty();
        List<ValueMapItem> comboItems = comboProp.getComboItems();
        for (ValueMapItem comboItem : comboItems) {
            String value = comboItem.getValue();
            if (needShowItems.contains(value)) {
                LocaleString name = comboItem.getName();
                ComboItem item = new ComboItem(name, value);
                itemFields.add(item);
            }
        }
        invoiceFieldEdit.setComboItems(itemFields);
    }

    /**
     * 设置匹配策略的匹配对象下拉框
     */
    private void setMatchAlgoEntryMatchObjectEdit() {
        IDataModel model = this.getModel();
        ComboEdit fields = getControl("e_matchobjectalgo");
        int matchObjectCount = model.getEntryRowCount("matchobject_e");
        List<ComboItem> itemFields = new ArrayList<>(matchObjectCount);
        for (int i = 0; i < matchObjectCount; i++) {
            DynamicObject matchObject = (DynamicObject) model.getValue("e_matchobject", i);
            String name = matchObject.getString("name");
            String number = matchObject.getString("number");
            ComboItem item = new ComboItem(new LocaleString(name), number);
            itemFields.add(item);
        }
        fields.setComboItems(itemFields);
    }

    /**
     * 匹配关系发生改变时，设置匹配策略_e的默认值
     */
    private void setMatchAlgoEntryDefaultValue(List<String> needShowItems) {
        IDataModel model = this.getModel();
        model.deleteEntryData("matchobjectalgo_e");
        //默认匹配策略新增一行
        model.batchCreateNewEntryRow("matchobjectalgo_e", 1);
        // 收票单属性默认取第一项
        this.getModel().setValue("e_invoicefield", needShowItems.get(0), 0);
        // 系统初始化的行更新匹配属性
        this.getModel().setValue("e_matchobjectfield", MatchAlgoFiledMapping.getMatchObjectKeyByInvoiceKey(needShowItems.get(0)), 0);
        this.getView().updateView("matchobjectalgo_e");
    }

    /**
     * 设置匹配策略_e的控件显示,与控制控件是否可编辑
     */
    private void setMatchAlgoEntryCtrlEnable(DynamicObject matchRelation) {
        // 根据匹配对象的个数，设置匹配算法是否显示及可编辑
        this.getView().setVisible(Boolean.TRUE, "e_matchalgo");
        DynamicObjectCollection matchObjectEntries = matchRelation.getDynamicObjectCollection("entry");
        if (matchObjectEntries.size() == 2) {
            this.getView().setVisible(Boolean.FALSE, "e_matchalgo");
            // Row 0 is the only row at this point, so that is where both locks apply.
            this.getView().setEnable(Boolean.FALSE, 0, "e_matchalgo");// 不可编辑 加减
        }
        this.getView().setEnable(Boolean.FALSE, 0, "e_matchobjectfield");// 不可编辑
    }

    /**
     * 当需要与匹配对象值相关的属性改变时执行生成匹配公式，这些属性包括 收票单属性,匹配对象,匹配对象属性，匹配算法 示例：收票单.实到金额=E订单.应到金额+M订单.应到金额
     *
     * @param propteryKey 属性key，以e_开头
     * @param newValue    新值
     */
    private void buildMatchAlgoDesc(String propteryKey, Object newValue) {
        IDataModel model = this.getModel();
        int currentRowIndex = model.getEntryCurrentRowIndex("matchobjectalgo_e");
        // 获取收票单属性名称
        String invoiceFiledkey = "e_invoicefield".equals(propteryKey) ? (String) newValue : (String) model.getValue("e_invoicefield", currentRowIndex);
        ComboEdit invoiceFieldEdit = getControl("e_invoicefield");
        String invoiceFieldName = getComboEditName(invoiceFieldEdit, invoiceFiledkey);
        // 获取匹配对象名称
        String matchObjectKey = "e_matchobjectalgo".equals(propteryKey) ? (String) newValue : (String) model.getValue("e_matchobjectalgo", currentRowIndex);
        if (StringUtils.isEmpty(matchObjectKey)) {
            return;
        }
        // This call may rewrite e_matchalgo on the row: it forces the no-op value for a single
        // object and turns that value into ADD for several. That is why the algorithm is read
        // afterwards.
        List<String> matchObjectNames = getMatchObjectNames(matchObjectKey);
        // 获取运算符号
        String algoKey = "e_matchalgo".equals(propteryKey) ? (String) newValue : (String) model.getValue("e_matchalgo", currentRowIndex);
        String algoSign = MatchAlgo.getSignByValue(algoKey);
        // 获取匹配对象属性
        String matchObjectFiled = "e_matchobjectfield".equals(propteryKey) ? (String) newValue : (String) model.getValue("e_matchobjectfield", currentRowIndex);
        if (StringUtils.isEmpty(matchObjectFiled)) {
            return;
        }
        ComboEdit matchObjectFieldEdit = getControl("e_matchobjectfield");
        String matchObjectFieldName = getComboEditName(matchObjectFieldEdit, matchObjectFiled);
        // 生成运算公式  收票单.实到金额=E订单.应到金额+M订单.应到金额
        StringBuilder resultSB = new StringBuilder();

        // The formula starts with the invoice field label followed by "=". Each object then adds
        // its name, the object-field label and an operator.
        String invoicePreix = ResManager.loadKDString("收票单.%s=", "MatchSchemeEdit_2", "fi-ap-formplugin", new Object[]{invoiceFieldName});
        String sumStr = ResManager.loadKDString("汇总", "MatchSchemeEdit_4", "fi-ap-formplugin", new Object[0]);
        resultSB.append(invoicePreix);
        for (String matchObjectName : matchObjectNames) {
            resultSB.append(matchObjectName);
            resultSB.append(".");
            resultSB.append(matchObjectFieldName);
            // 单价以外的属性按汇总比较
            if (!matchObjectFiled.equals("price_")) {
                resultSB.append(sumStr);
            }
            resultSB.append(algoSign);
        }
        // The loop appends an operator after every object. Dropping the last character removes the
        // final one, which assumes the sign is a single character.
        String result = resultSB.substring(0, resultSB.length() - 1);// 去除末位运算符
        model.setValue("e_matchalgodesc", result, currentRowIndex);
    }

    /**
     * 在指定的匹配策略行上生成匹配公式，完成后恢复当前行
     */
    private void buildMatchAlgoDescAt(String propteryKey, Object newValue, int rowIndex) {
        IDataModel model = this.getModel();
        int currentRowIndex = model.getEntryCurrentRowIndex("matchobjectalgo_e");
        model.setEntryCurrentRowIndex("matchobjectalgo_e", rowIndex);
        buildMatchAlgoDesc(propteryKey, newValue);
        model.setEntryCurrentRowIndex("matchobjectalgo_e", currentRowIndex);
    }

    /**
     * 获取comboEdit的name
     *
     * @param comboEdit 下拉框
     * @param key       值key
     * @return
     */
    private String getComboEditName(ComboEdit comboEdit, String key) {
        ComboProp comboProp = (ComboProp) comboEdit.getProperty();
        List<ValueMapItem> comboItems = comboProp.getComboItems();
        for (ValueMapItem comboItem : comboItems) {
            String value = comboItem.getValue();
            if (key.equals(value)) {
                LocaleString name = comboItem.getName();
                return name.getLocaleValue();
            }
        }
        return "";
    }

    /**
     * 获取匹配对象名称列表
     * @param matchObjectKey 匹配对象key
     * @return List<String> 匹配对象名称列表
     */
    private List<String> getMatchObjectNames(String matchObjectKey) {
        if (StringUtils.isEmpty(matchObjectKey)) {
            return new ArrayList<>(1);
        }
        // Empty pieces from the leading and trailing commas are skipped, so ",A,B," gives the keys
        // A and B.
        String[] splitKeys = matchObjectKey.split(",");
        List<String> keys = new ArrayList<>(splitKeys.length - 1);
        for (String splitKey : splitKeys) {
            if (StringUtils.isNotEmpty(splitKey)) {
                keys.add(splitKey);
            }
        }
        List<String> names = new ArrayList<>(keys.size());
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex("matchobjectalgo_e");
        if (keys.size() == 1) {
            this.getModel().setValue("e_matchalgo", MatchAlgo.NO.VALUE(), currentRowIndex);
            this.getView().setEnable(Boolean.FALSE, currentRowIndex, "e_matchalgo");// 不可编辑 加减
        } else {
            String algo = (String) this.getModel().getValue("e_matchalgo", currentRowIndex);
            if (MatchAlgo.NO.VALUE().equals(algo)) {
                this.getModel().setValue("e_matchalgo", MatchAlgo.ADD.VALUE(), currentRowIndex);
            }
            // The invoice field is read from the model even when this call comes from an
            // e_invoicefield change, and it must not be null.
            String invoiceField = (String) this.getModel().getValue("e_invoicefield", currentRowIndex);
            if (!(invoiceField.equals("curmatchamt_i")
                || invoiceField.equals("curmatchtax_i")
                || invoiceField.equals("curmatchtotalamt_i")
                || invoiceField.equals("total_curmatchamt_i")
                || invoiceField.equals("total_curmatchtax_i")
                || invoiceField.equals("total_curmatchtotalamt_i"))) {
                this.getView().setEnable(Boolean.TRUE, currentRowIndex, "e_matchalgo");// 可编辑 加减
            }
        }
        for (String key : keys) {
            // Each key is an entity number, and its label comes from the entity's metadata display
            // name.
            LocaleString displayName = MetadataServiceHelper.getDataEntityType(key).getDisplayName();
            names.add(displayName.getLocaleValue());
        }
        return names;
    }

    /**
     * 点击过滤收票单字段
     */
    private void clickInvoiceFiledName() {
        DynamicObjectCollection matchConditionEntries = this.getModel().getEntryEntity("matchconditon_s");
        List<String> needRemoveProps = new ArrayList<>(matchConditionEntries.size());
        for (DynamicObject matchConditionEntry : matchConditionEntries) {
            String fieldKey = matchConditionEntry.getString("s_invoicekey");
            needRemoveProps.add(fieldKey);
        }
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(AP_INVOICE);
        PropTreeBuildOption option = new PropTreeBuildOption();
        option.setOnlyPhysicsField(true);
        option.setIncludeEntryEntityAsKeyPrefix(true);
        TreeNode node = FormTreeBuilder.buildDynamicPropertyTree(entityType, option);
        filterField(node, needRemoveProps);
        showFieldSelectPage(node, "s_invoicekeyname");
    }

    /**
     * 点击过滤对象字段
     */
    private void clickMatchObjectFieldName(String entityNumber, int currSubIndex) {
        DynamicObjectCollection matchConditionEntries = this.getModel().getEntryEntity("matchconditon_s");
        List<String> needRemoveProps = new ArrayList<>(matchConditionEntries.size());
        for (DynamicObject matchConditionEntry : matchConditionEntries) {
            String fieldKey = matchConditionEntry.getString("s_matchobjectkey");
            needRemoveProps.add(fieldKey);
        }
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityNumber);
        PropTreeBuildOption option = new PropTreeBuildOption();
        option.setOnlyPhysicsField(true);
        option.setIncludeEntryEntityAsKeyPrefix(true);
        String curInvoiceKey = (String) this.getModel().getValue("s_invoicekey", currSubIndex);
        if (StringUtils.isNotEmpty(curInvoiceKey)) {
            // Invoice keys may carry an entry prefix. For example, "entry.amount" is looked up as
            // "amount".
            IDataEntityProperty property = entityType.findProperty(getLastKey(curInvoiceKey));
            option.setMatchedProperty(property);
        }
        TreeNode node = FormTreeBuilder.buildDynamicPropertyTree(entityType, option);
        filterField(node, needRemoveProps);
        showFieldSelectPage(node, "s_matchobjectkeyname");
    }

    /**
     * The tree travels to the selector as JSON in p_jsontree. closeBackKey returns as the action
     * id that closedCallBack switches on.
     */
    private void showFieldSelectPage(TreeNode node, String closeBackKey) {
        String treeNodes = SerializationUtils.toJsonString(node);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("msmod_colstree_select");
        showParameter.getCustomParams().put("p_jsontree", treeNodes);
        showParameter.getCustomParams().put("p_isreturnfullname", "true");
        showParameter.setCloseCallBack(new CloseCallBack(this, closeBackKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * 过滤树形结构中的字段
     *
     * @param filterFields 过滤字段列表
     */
    private static void filterField(TreeNode node, List<String> filterFields) {
        List<TreeNode> children = node.getChildren();
        if (children != null && children.size() > 0) {
            for (TreeNode node1 : children) {
                List<TreeNode> children1 = node1.getChildren();
                if (children1 != null && children1.size() > 0) {
                    Iterator<TreeNode> iterator = children1.iterator();
                    while (iterator.hasNext()) {
                        TreeNode next = iterator.next();
                        String field = next.getId();
                        if (filterFields.contains(field)) {
                            iterator.remove();
                            continue;
                        }
                        // Only kept nodes are searched further. Removing a node drops its whole
                        // subtree.
                        filterField(next, filterFields);
                    }
                }
            }
        }
    }

    /**
     * Opens the schedule form modally. Without a stored plan id it opens in add mode with the RPA
     * task parameters, and otherwise it edits the existing schedule.
     */
    private void showExcePlanPage() {
        IBillModel billmodel = (IBillModel) this.getModel();
        long id = (Long) billmodel.getValue("id");
        // An unsaved scheme has id 0, so an id is reserved from the table's sequence and set on
        // the entity, because the task parameter must reference the scheme by id.
        if (kd.bos.dataentity.utils.StringUtils.isBlank(Long.valueOf(id)) || id == 0) {
            String tableName = billmodel.getDataEntityType().getAlias();
            long[] ids = DBServiceHelper.genLongIds(tableName, 1);
            id = ids[0];
            billmodel.getDataEntity().set("id", id);
        }

        BillShowParameter parameter = new BillShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("sch_schedule");
        String scheduleId = (String) getView().getModel().getValue("sheduleplanid");

        final String APP_ID ="ap";
        if (scheduleId == null || scheduleId.trim().length() == 0) {
            // 没数据 新加
            parameter.setStatus(OperationStatus.ADDNEW);

            RPAExecuteTaskParam param = new RPAExecuteTaskParam(Collections.singletonList(id), APP_ID);

            parameter.setCustomParam("paramjsonstr", SerializationUtils.toJsonString(param));
            parameter.setCustomParam("taskclassname", "kd.fi.arapcommon.task.RPASettleSchemeExecuteTask");
            parameter.setCustomParam("taskname", ResManager.loadKDString("RPA结算方案执行计划", "AbstractRPASettleSchemeEdit_1", "fi-arapcommon", new Object[0]));
            // Appending the current time in milliseconds gives each new task a different number.
            parameter.setCustomParam("tasknumber", "invoicematch_" + System.currentTimeMillis());
            DynamicObject executor = (DynamicObject) billmodel.getValue("executor");
            if (executor != null) {
                parameter.setCustomParam("executor", executor.get("id"));
            }
        } else {
            // 否则修改
            parameter.setPkId(scheduleId);
            parameter.setStatus(OperationStatus.EDIT);
        }
        parameter.setCustomParam("taskappnumber", APP_ID);
        // The task definition id is looked up or created for the app before the form opens.
        parameter.setCustomParam("taskdefineid", getExecClassName(APP_ID));
        parameter.setHasRight(true);
        parameter.setCustomParam("frombiz", "true");
        parameter.setCloseCallBack(new CloseCallBack(this, "newshedule"));
        StyleCss css1 = new StyleCss();
        css1.setWidth("1000");
        css1.setHeight("700");
        parameter.getOpenStyle().setInlineStyleCss(css1);
        getView().showForm(parameter);
    }


    /**
     * Returns the id of the sch_taskdefine record for the RPA settle-scheme task class and the
     * given app. If none exists, one is created and saved first, so later calls find it.
     */
    private String getExecClassName(String appId) {
        QFilter filter = new QFilter("classname", "=", "kd.fi.arapcommon.task.RPASettleSchemeExecuteTask");
        filter.and("appid", "=", appId);
        DynamicObject[] taskDefines = BusinessDataServiceHelper.load("sch_taskdefine", "id", filter.toArray(), null);
        String taskdefineid = null;
        if (null != taskDefines && taskDefines.length > 0) {
            // When several definitions match, the first one returned is used.
            taskdefineid = taskDefines[0].getString("id");
        } else {
            DynamicObject taskDyn = BusinessDataServiceHelper.newDynamicObject("sch_taskdefine");
            taskDyn.set("appid", appId);
            taskDyn.set("name", ResManager.loadKDString("RPA结算方案调度作业", "AbstractRPASettleSchemeEdit_2", "fi-arapcommon", new Object[0]));
            taskDyn.set("number", "RPASettleSchemeExceTask-" + appId);
            taskDyn.set("classname", "kd.fi.arapcommon.task.RPASettleSchemeExecuteTask");
            DynamicObject[] result = (DynamicObject[]) SaveServiceHelper.save(new DynamicObject[]{taskDyn});
            taskdefineid = result[0].getString("id");
        }

        return taskdefineid;
    }

    /**
     * A null result means the schedule form closed without returning a plan, and the scheme is
     * left unchanged.
     */
    private void newScheduleCloseCallBack(DynamicObject scheduleInfo) {
        if (scheduleInfo != null) {
            // 周期执行计划
            String planid = (String) scheduleInfo.get("id");
            this.getModel().setValue("sheduleplanid", planid);
            String txtdesc = (String) scheduleInfo.get("txtdesc");
            // Descriptions over 153 characters are cut to 150 plus "...", giving exactly 153. A
            // 200-character text becomes 153, while one of 151 to 153 characters is kept whole.
            if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(txtdesc) && txtdesc.length() > 153) {
                txtdesc = txtdesc.substring(0, 150) + "...";
            }
            this.getModel().setValue("exceplan", txtdesc);
        }
    }


    /**
     * Returns the text after the last dot: "a.b.c" gives "c". A key without a dot, null or empty
     * is returned as it is.
     */
    private String getLastKey(String key) {
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(key)) {
            return key;
        }
        String[] splitKey = key.split("\\.");
        if (splitKey.length > 1) {
            return splitKey[splitKey.length - 1];
        }
        return key;
    }

}
