/*
 * Runs the edit form of a match-relation bill, whose entry rows each name a match object (an
 * entity), a business type, and preset and custom filter conditions. Row 0 holds the invoice
 * entity ap_invoice: it is filled on creation, locked on display and guarded against deletion.
 * Choosing a match object or a business type looks up the system preset relation and copies its
 * preset filter into the current row. A filter click opens the botp_condition editor modally,
 * using the field key as the action id. closedCallBack validates the returned JSON against the
 * entity and writes it back to that row, while save checks every row for required and duplicate
 * match objects.
 */
package kd.fi.ap.formplugin.invoicematchv2.basedata;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.botp.CheckResult;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.LargeTextEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.business.invoicematchv2.bean.MatchBizType;
import kd.fi.ap.business.invoicematchv2.service.helper.MatchRelationServiceHelper;

public class MatchRelationEdit extends AbstractBillPlugIn{
    /**
     * Entity number of the invoice bill. Row 0 handling and the delete and biztype guards compare
     * against it.
     */
    private static final String AP_INVOICE = "ap_invoice";
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(new String[]{"e_presetfilter","e_customerfilter"});
        BasedataEdit matchObjectF7 = this.getControl("e_matchobject");
        // Before the match-object F7 opens, its list is narrowed to entities that are the source
        // bill of some ap_matchmapping record and are not already chosen in any row of this bill.
        matchObjectF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            int count = this.getModel().getEntryRowCount("entry");
            Set<String> entityNumberMappingSet = new HashSet<>(1);
            // Loads ap_matchmapping records reading only sourcebill, to collect the entity numbers
            // that have a mapping.
            DynamicObject[] matchMappings = BusinessDataServiceHelper.load("ap_matchmapping", "sourcebill",null);
            for (DynamicObject matchMapping : matchMappings) {
                entityNumberMappingSet.add(matchMapping.getDynamicObject("sourcebill").getString("number"));
            }
            Set<String> entityNumberSet = new HashSet<>(1);
            // Empty rows are skipped. The current row's own value is collected too, so it is not
            // offered again.
            for (int i = 0; i < count; i++) {
                DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue("e_matchobject", i);
                if (dynamicObject == null) {
                    continue;
                }
                String entityNumber = dynamicObject.getString("number");
                entityNumberSet.add(entityNumber);
            }
            // 只能选择已配置匹配映射且未在分录中使用的实体
            QFilter filter = new QFilter("number", "in", entityNumberMappingSet);
            filter.and(new QFilter("number", "not in", entityNumberSet));
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
            // The filter is added to the list's existing QFilters, so it narrows the list rather
            // than replacing other conditions.
            listFilterParameter.getQFilters().add(filter);
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        int count = this.getModel().getEntryRowCount("entry");
        if (count >= 1) {
            // 单据新增时，若已存在分录记录，说明此时新增数据为收票单据
            IDataModel model = this.getModel();
            // Row 0 gets the ap_invoice entity, the default relation's first-row preset filter and
            // QTY as its business type, and its custom filter fields start empty.
            model.setValue("e_matchobject", getInvoiceDynamicObject(), 0);
            model.setValue("e_presetfilter", getInvoiceDefaultFilter(), 0);
            model.setValue("e_presetfilterdesc", getInvoiceDefaultFilter(), 0);

            // The tag field takes the stored condition from the default relation's
            // e_presetfilterdesc_tag, while the two visible fields above both show the preset
            // filter text.
            model.setValue("e_presetfilterdesc_tag", getInvoiceDefaultFilterDesc(), 0);
            model.setValue("e_customerfilter", "", 0);
            model.setValue("e_customerfilterdesc", "", 0);
            model.setValue("e_biztype",MatchBizType.QTY.VALUE(), 0);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        int count = this.getModel().getEntryRowCount("entry");
        // 首行匹配对象与预置过滤条件置灰、只读
        if (count >= 1) {

            this.getView().setEnable(Boolean.FALSE,0, new String[]{"e_matchobject"});
            this.getView().setEnable(Boolean.FALSE,0, new String[]{"e_presetfilter"});
            this.getView().setEnable(Boolean.FALSE,0, new String[]{"e_presetfilterdesc"});
        }

        Boolean isPreset = (Boolean) this.getModel().getValue("ispreset");
        // 预置数据除默认、自定义过滤条件、描述外都置灰、只读
        if(isPreset){
            // Code, name, the preset flag, newentry and deleteentry are locked, while isdefault,
            // the custom filter and the description stay editable.
            this.getView().setEnable(Boolean.FALSE, new String[]{"number","name", "ispreset","newentry","deleteentry"});
            this.getView().setEnable(Boolean.TRUE, new String[]{"isdefault","e_customerfilter","description"});
            // In preset bills, every row and not just row 0 keeps only its custom filter editable.
            for (int i = 0;i < count;i++){
                this.getView().setEnable(Boolean.FALSE,i, new String[]{"e_matchobject","e_presetfilter","e_biztype"});
                this.getView().setEnable(Boolean.TRUE,i, new String[]{"e_customerfilter"});
            }
        }

    }


    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        String name = e.getEntryProp().getName();
        if ("entry".equals(name)) {
            // The rows taken from the event are checked for row 0.
            int currentRowIndex = 0;
            boolean deletesFirstRow = false;
            // Multi-row deletes are covered, because the flag is set if any selected index is 0.
            for (int rowIndex : e.getRowIndexs()) {
                if (rowIndex == 0) {
                    deletesFirstRow = true;
                }
            }
            // 若匹配对象是收票单据，为第一行分录，不允许删除
            if (deletesFirstRow){
                // Only row 0 is inspected, since currentRowIndex stays 0. An empty match object
                // there lets the delete go ahead.
                DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue("e_matchobject", currentRowIndex);
                if (dynamicObject == null) {
                    return;
                }
                String entityNumber = dynamicObject.getString("number");
                if (AP_INVOICE.equals(entityNumber)){
                    this.getView().showTipNotification(ResManager.loadKDString("匹配对象为收票单的分录不允许删除。","MatchRelationEdit_0","fi-ap-formplugin",new Object[0]));
                    // Cancelling blocks the whole delete, including any other rows selected along
                    // with row 0.
                    e.setCancel(true);
                }
            }

        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataModel model = this.getModel();
        String key = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // Only the first change in the set is read, and any further entries are ignored.
        Object newValue =  changeData[0].getNewValue();
        // Writes go to the entry's current row, not to the row recorded in the change data.
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex("entry");

        // 当选择匹配对象时，预置过滤条件F7默认取值显示业务一体化下与匹配对象对应的预置匹配映射关系单据的预置过滤条件。
        if ("e_matchobject".equals(key)) {
            // All six filter fields are cleared first, so a new object never keeps conditions
            // built for the previous entity. If no preset matches, they stay empty.
            model.setValue("e_presetfilter", null, currentRowIndex);
            model.setValue("e_presetfilterdesc", null, currentRowIndex);
            model.setValue("e_presetfilterdesc_tag", null, currentRowIndex);
            model.setValue("e_customerfilter", null, currentRowIndex);
            model.setValue("e_customerfilterdesc", null, currentRowIndex);
            model.setValue("e_customerfilterdesc_tag", null, currentRowIndex);
            if (newValue != null){
                String number = ((DynamicObject) newValue).getString("number");
                // 当前业务类型
                String bizType = (String)model.getValue("e_biztype");
                // The preset lookup combines the new entity number with the row's current business
                // type.
                DynamicObject singleMatchMapping = getSingleMatchRelationByMatchNumber(number,bizType);
                if (singleMatchMapping != null) {
                    DynamicObjectCollection dynamicObjectCollection = singleMatchMapping.getDynamicObjectCollection("entry");
                    // Among the preset relation's entries, the first row whose match object has
                    // the same number supplies the preset filter, its description and its tag
                    // JSON. Custom filters are left blank.
                    for (DynamicObject dynamicObject : dynamicObjectCollection) {
                        DynamicObject matchObject = dynamicObject.getDynamicObject("e_matchobject");
                        String matchObjectNumber = matchObject.getString("number");
                        if (number.equals(matchObjectNumber)) {
                            model.setValue("e_presetfilter", dynamicObject.get("e_presetfilter"), currentRowIndex);
                            model.setValue("e_presetfilterdesc", dynamicObject.get("e_presetfilterdesc"),  currentRowIndex);
                            model.setValue("e_presetfilterdesc_tag", dynamicObject.get("e_presetfilterdesc_tag"), currentRowIndex);
                            break;
                        }
                    }
                }
            }
        }
        // 当选择业务类型时，预置过滤条件F7默认取值显示业务一体化下与匹配对象对应的预置匹配映射关系单据的预置过滤条件。
        // 不需要关联收票单据生成的行
        if ("e_biztype".equals(key)){
            DynamicObject dynamicObject = (DynamicObject) model.getValue("e_matchobject", currentRowIndex);
            if (dynamicObject == null) {
                return;
            }
            String entityNumber = dynamicObject.getString("number");
            // The ap_invoice row keeps its filters when its business type changes.
            if (AP_INVOICE.equals(entityNumber)){
                return;
            }
            model.setValue("e_presetfilter", null, currentRowIndex);
            model.setValue("e_presetfilterdesc", null, currentRowIndex);
            model.setValue("e_presetfilterdesc_tag", null, currentRowIndex);
            model.setValue("e_customerfilter", null, currentRowIndex);
            model.setValue("e_customerfilterdesc", null, currentRowIndex);
            model.setValue("e_customerfilterdesc_tag", null, currentRowIndex);
            // A blank business type leaves the row cleared, and no preset lookup is made.
            if (newValue != null && StringUtils.isNotEmpty((String) newValue)){
                String bizType = (String)newValue;
                DynamicObject singleMatchMapping = getSingleMatchRelationByMatchNumber(dynamicObject.getString("number"),bizType);
                if (singleMatchMapping != null) {
                    DynamicObjectCollection dynamicObjectCollection = singleMatchMapping.getDynamicObjectCollection("entry");
                    for (DynamicObject dynamicObjectTmp : dynamicObjectCollection) {
                        DynamicObject matchObject = dynamicObjectTmp.getDynamicObject("e_matchobject");
                        String matchObjectNumber = matchObject.getString("number");
                        if (dynamicObject.getString("number").equals(matchObjectNumber)) {
                            model.setValue("e_presetfilter", dynamicObjectTmp.get("e_presetfilter"), currentRowIndex);
                            model.setValue("e_presetfilterdesc", dynamicObjectTmp.get("e_presetfilterdesc"),  currentRowIndex);
                            model.setValue("e_presetfilterdesc_tag", dynamicObjectTmp.get("e_presetfilterdesc_tag"), currentRowIndex);
                            break;
                        }
                    }
                }
            }

        }
        // 过滤条件被清空时，同步清空其描述字段
        if ("e_presetfilter".equals(key) || "e_customerfilter".equals(key)) {
            // The value is read back from the model rather than taken from the change set.
            String filterValue = (String) model.getValue(key, currentRowIndex);
            if (StringUtils.isEmpty(filterValue)) {
                // Description fields are found by suffixing the key. For example, e_customerfilter
                // gives e_customerfilterdesc and e_customerfilterdesc_tag.
                model.setValue(key + "desc", "", currentRowIndex);
                model.setValue(key + "desc_tag", "", currentRowIndex);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // Both filter fields share one path, and the key is passed on as the callback action id so
        // closedCallBack knows which field to update.
        switch (key) {
            case "e_presetfilter":
            case "e_customerfilter":
                int currentRowIndex = this.getModel().getEntryCurrentRowIndex("entry");
                DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue("e_matchobject", currentRowIndex);
                if (dynamicObject == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择匹配对象。","MatchRelationEdit_1","fi-ap-formplugin",new Object[0]));
                    return;
                }
                String entityNumber = dynamicObject.getString("number");

                // The description control's tag field key names where the condition JSON is
                // stored. For example, e_presetfilter uses the tag of e_presetfilterdesc.
                LargeTextEdit largeTextEdit = getView().getControl(key + "desc");
                showConditionForm(entityNumber, key, largeTextEdit.getTagFieldKey(), currentRowIndex);
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        String returnData = (String) closedCallBackEvent.getReturnData();
        // An empty return from the editor changes nothing.
        if (ObjectUtils.isEmpty(returnData)) {
            return;
        }
        switch (actionId) {
            case "e_presetfilter":
            case "e_customerfilter":
                // 表达式编辑器
                // 获取当前行
                int currentRowIndex = this.getModel().getEntryCurrentRowIndex("entry");
                DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue("e_matchobject", currentRowIndex);
                String entityNumber = dynamicObject.getString("number");
                // 根据实体编码获取实体元数据的抽象类型实体
                MainEntityType dataEntityType =  EntityMetadataCache.getDataEntityType(entityNumber);

                CheckResult checkResult =new CheckResult();
                // The JSON is parsed into a CRCondition and checked against the entity's metadata.
                // A failed check shows its messages and stores nothing.
                CRCondition condition= SerializationUtils.fromJsonString(returnData, CRCondition.class);
                condition.check(dataEntityType,null,checkResult);
                if (!checkResult.isPass()){
                    //进行异常拦截,显示自定义错误信息
                    this.getView().showErrorNotification(checkResult.getMessages().toString());
                    return;
                }

                LargeTextEdit largeTextEdit = getView().getControl(actionId + "desc");
                // The raw condition JSON is stored in the tag field before the readable
                // description is derived.
                getModel().setValue(largeTextEdit.getTagFieldKey(), returnData, currentRowIndex);

                String exprDesc = condition.getExprDesc();
                // An empty expression description clears the filter and its description. Text over
                // 255 characters is cut to its first 255, so a 300-character text keeps characters
                // 0 to 254.
                if (StringUtils.isEmpty(exprDesc)) {
                    getModel().setValue(actionId, null, currentRowIndex);
                    getModel().setValue(actionId + "desc", null, currentRowIndex);
                } else if (exprDesc.length() > 255){
                    getModel().setValue(actionId, exprDesc.substring(0, 255));
                    getModel().setValue(actionId + "desc", exprDesc.substring(0, 255), currentRowIndex);
                } else {
                    getModel().setValue(actionId, exprDesc, currentRowIndex);
                    getModel().setValue(actionId + "desc", exprDesc, currentRowIndex);
                }

                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        // Only the save operation is validated, and each failed check cancels it and shows an
        // error.
        if ("save".equals(key)){
            int count = this.getModel().getEntryRowCount("entry");
            Set<String> entityNumberSet = new HashSet<>(2);
            for (int i = 0; i < count; i++) {
                DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue("e_matchobject", i);
                // A row with no match object ends validation at once, before the remaining checks
                // run.
                if (dynamicObject == null) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请录入匹配对象。","MatchRelationEdit_5","fi-ap-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                String  entityNumber = dynamicObject.getString("number");
                entityNumberSet.add(entityNumber);
            }


            // 校验匹配清单中匹配对象是否包含收票单据
            if (!entityNumberSet.contains("ap_invoice")){
                this.getView().showErrorNotification(ResManager.loadKDString("匹配对象需包含收票单，请检查。","MatchRelationEdit_2","fi-ap-formplugin", new Object[0]));
                args.setCancel(true);
            } else {
                // A set holding only ap_invoice means no other object was chosen.
                if (entityNumberSet.size() == 1) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请选择除收票单之外的匹配对象。","MatchRelationEdit_3","fi-ap-formplugin", new Object[0]));
                    args.setCancel(true);
                }
            }

            // 匹配对象存在重复
            if (count != entityNumberSet.size()) {
                this.getView().showErrorNotification(ResManager.loadKDString("匹配对象存在重复，请检查。","MatchRelationEdit_4","fi-ap-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
    }

    /**
     * 获取收票单据实体对象
     */
    private DynamicObject getInvoiceDynamicObject(){
        // Looks up the bos_entityobject row whose number is ap_invoice.
        return BusinessDataServiceHelper.loadSingle("bos_entityobject",
                new QFilter[] { new QFilter("number", "=", AP_INVOICE) });
    }


    /**
     * 获取收票单据预置匹配映射关系默认过滤条件
     */
    private String getInvoiceDefaultFilter() {
        // Falls back to loadSingleMatchRelation when no default relation is found, then reads
        // e_presetfilter from the first entry row, which is taken to be the invoice row.
        DynamicObject matchRelation = MatchRelationServiceHelper.loadDefaultMatchRelation();
        if (ObjectUtils.isEmpty(matchRelation)) {
            matchRelation = MatchRelationServiceHelper.loadSingleMatchRelation();
        }
        return ((DynamicObject) matchRelation.getDynamicObjectCollection("entry").get(0)).getString("e_presetfilter");
    }

    /**
     * 获取收票单据预置匹配映射关系默认过滤条件描述
     */
    private String getInvoiceDefaultFilterDesc() {
        // Uses the same fallback as getInvoiceDefaultFilter but returns the first row's stored
        // condition tag instead of the filter text.
        DynamicObject matchRelation = MatchRelationServiceHelper.loadDefaultMatchRelation();
        if (ObjectUtils.isEmpty(matchRelation)) {
            matchRelation = MatchRelationServiceHelper.loadSingleMatchRelation();
        }
        return ((DynamicObject) matchRelation.getDynamicObjectCollection("entry").get(0)).getString("e_presetfilterdesc_tag");
    }

    /**
     * 根据匹配对象编码和业务类型获取系统预置匹配映射关系信息
     *
     * @param matchNumber 匹配对象编码
     * @param bizType 业务类型
     */
    private DynamicObject getSingleMatchRelationByMatchNumber(String matchNumber, String bizType) {
        // Asks the service helper for the system preset relation matching the entity number and
        // business type. Callers treat a null result as no preset.
        return MatchRelationServiceHelper.loadSysPrestMatchRelationByMatchObjectAndBizType(matchNumber,bizType);
    }

    private void showConditionForm(String entityNumber, String sourceCtrlKey, String sourceCtrlVal, int currentRowIndex) {
        // The existing condition JSON from the tag field seeds the editor, so reopening it shows
        // the condition saved earlier.
        String conditionJson = (String)getModel().getValue(sourceCtrlVal,currentRowIndex);
        //根据实体编码获取实体元数据的抽象类型实体
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
        // The entity's field tree is serialized to JSON for the editor's field list. With
        // onlyheadfield set to false, entry fields are included as well.
        TreeNode srcBillNode = FormTreeBuilder.buildDynamicPropertyTree(mainType, null);
        String fieldNodes = SerializationUtils.toJsonString(srcBillNode);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("botp_condition");
        showParameter.getCustomParams().put("formula", conditionJson);
        showParameter.getCustomParams().put("entitynumber", entityNumber);
        showParameter.getCustomParams().put("onlyheadfield", "false");
        showParameter.getCustomParams().put("treenodes", fieldNodes);
        // The source control key becomes the action id that closedCallBack switches on.
        showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(showParameter);
    }



}
