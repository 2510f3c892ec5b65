/*
 * Lets the user pick rows of one match-object bill type for invoice matching and sends them back
 * to the form that opened this one. The selection parameter arrives as JSON in the custom
 * parameters. It is copied into the model fields matchscheme, matchobjectkey and matchentrykey,
 * and later steps read those fields. After data binding, preset filters from the match relation
 * and scheme, plus a custom date filter, are written into two filter grids. Query merges both
 * grids with an entry-id exclusion, runs the result through an extension handler and fills the
 * "entry" grid with "_s"-suffixed columns. OK turns the selected rows into MatchBillResult
 * objects. For detail matching against several invoice entries, a MatchExecutor spreads the rows
 * across the invoice entries.
 */
package kd.fi.ap.formplugin.invoicematchv2.view;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.UserProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.business.invoicematchv2.bean.MatchBizType;
import kd.fi.ap.business.invoicematchv2.bean.MatchMode;
import kd.fi.ap.business.invoicematchv2.bean.MatchRuleMapping;
import kd.fi.ap.business.invoicematchv2.bean.SelectMatchObjectDetailParam;
import kd.fi.ap.business.invoicematchv2.bean.SelectMatchObjectParam;
import kd.fi.ap.business.invoicematchv2.helper.InvoiceMatchGlobalConfigHelper;
import kd.fi.ap.business.invoicematchv2.helper.InvoiceMatchHelper;
import kd.fi.ap.business.invoicematchv2.service.handler.SelectMatchBillContext;
import kd.fi.ap.business.invoicematchv2.service.helper.MatchFieldMappingServiceHelper;
import kd.fi.ap.business.invoicematchv2.service.helper.MatchRelationServiceHelper;
import kd.fi.ap.business.invoicematchv2.service.helper.MatchSchemeServiceHelper;
import kd.fi.ap.business.invoicematchv2.service.mapping.FieldColumnMapping;
import kd.fi.ap.business.invoicematchv2.service.mapping.MatchFieldMapping;
import kd.fi.ap.business.invoicematchv2.service.match.core.MatchExecutor;
import kd.fi.ap.business.invoicematchv2.service.match.core.MatchField;
import kd.fi.ap.business.invoicematchv2.service.match.core.MatchOption;
import kd.fi.ap.business.invoicematchv2.service.match.core.MatchParam;
import kd.fi.ap.business.invoicematchv2.service.match.core.MatchRule;
import kd.fi.ap.business.invoicematchv2.service.proxy.InvoiceMatchFormProxy;
import kd.fi.ap.business.invoicematchv2.service.proxy.SelectMatchBillHandlerProxy;
import kd.fi.arapcommon.util.StringUtils;
import kd.sdk.fi.ap.extpoint.invoicematch.entity.MatchBillData;
import kd.sdk.fi.ap.extpoint.invoicematch.entity.MatchBillResult;

/**
 * The only instance field is the lazily built proxy. All other state lives in the form model or in
 * the custom parameters of the show parameter, so a method can read it at any point after
 * afterCreateNewData.
 */
public class SelectMatchBillEdit extends AbstractFormPlugin {

    /**
     * 发票核销表单服务代理
     */
    private InvoiceMatchFormProxy invoiceMatchFormProxy;

    /**
     * Builds the proxy on the first call and hands back the same instance on every later call for
     * this plugin.
     */
    private InvoiceMatchFormProxy getInvoiceMatchFormProxy() {
        if (invoiceMatchFormProxy == null) {
            invoiceMatchFormProxy = new InvoiceMatchFormProxy();
        }
        return invoiceMatchFormProxy;
    }

    /**
     * Runs before the form opens, so the caption is set from the display name of the match-object
     * entity rather than from the form's own title.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);

        FormShowParameter showParam = (FormShowParameter) e.getSource();
        Map<String, Object> customParams = showParam.getCustomParams();

        // The selection parameter is kept as a JSON string under "selectMatchObjectParam". It is
        // parsed here separately because the model does not exist yet at this stage.
        String selectMatchObjectParamJson = (String) customParams.get("selectMatchObjectParam");
        SelectMatchObjectParam selectMatchObjectParam = JSON.parseObject(selectMatchObjectParamJson, SelectMatchObjectParam.class);

        String displayName = EntityMetadataCache.getDataEntityType(selectMatchObjectParam.getMatchObjectKey()).getDisplayName().getLocaleValue();
        showParam.setCaption(displayName);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // All three buttons are handled by click(), which tells them apart by their lowercased
        // key.
        this.addClickListeners("btn_cancel", "btn_query", "btnok");

    }

    /**
     * Copies the scheme, the object key and the entry key into model fields, which every later
     * step reads. The scheme is loaded from the cache by the id carried in the parameter.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        IDataModel model = getModel();
        SelectMatchObjectParam selectMatchObjectParam = getSelectMatchObjectParam();
        model.setValue("matchscheme", BusinessDataServiceHelper.loadSingleFromCache(selectMatchObjectParam.getMatchSchemeId(), "ap_matchscheme_v2"));
        model.setValue("matchobjectkey", selectMatchObjectParam.getMatchObjectKey());
        model.setValue("matchentrykey", selectMatchObjectParam.getMatchObjectEntryKey());
        Container queryPanel = getControl("filterflexpanel");
        queryPanel.setCollapse(false);
        // Must come after matchobjectkey is set above, because initFilterGrid reads that field to
        // choose the entity for both grids.
        initFilterGrid();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        setDefaultFilter();
        setCustomFilter();
        setSelectEntryVisible();
        // When the global switch is on, the form registers itself as listener on the query button
        // and clicks it in code. This runs the same branch of click() as a user press.
        boolean fireQueryBySelectMatchBill = InvoiceMatchGlobalConfigHelper.isFireQueryBySelectMatchBill();
        if (fireQueryBySelectMatchBill) {
            Button btnQuery = getControl("btn_query");
            btnQuery.addClickListener(this);
            btnQuery.click();
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control c = (Control) evt.getSource();
        // The key is lowercased before the switch, so the case labels must stay lowercase.
        String clickKey = c.getKey().toLowerCase();
        switch (clickKey) {
            case "btn_query":
                fillGridData();
                queryPanelCollapse();
                break;
            case "btnok":
                returnDataToParent();
                break;
            case "btn_cancel":
                // Cancel only folds the query panel. It neither closes the form nor clears the
                // grid.
                queryPanelCollapse();
                break;
            default:
                break;
        }
    }

    /**
     * 初始化用户查询筛选面板
     */
    private void initFilterGrid() {
        IDataModel model = getModel();
        String matchObjectKey = (String) model.getValue("matchobjectkey");
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(matchObjectKey);
        FilterGrid commonFilterGrid = getControl("commonfiltergrid");

        commonFilterGrid.getFilterGridState().getFilterCondition().getFilterRow().clear();
        commonFilterGrid.setEntityNumber(entityType.getName());
        commonFilterGrid.getEntityNumber();

        FilterGrid customFilterGrid = getControl("customfiltergrid");
        customFilterGrid.getFilterGridState().getFilterCondition().getFilterRow().clear();
        customFilterGrid.setEntityNumber(entityType.getName());
        customFilterGrid.getEntityNumber();
    }

    /**
     * Parses the JSON again on every call, so each caller gets its own object. A change made to
     * it, such as setDefaultFilter removing blank condition values, does not carry over to later
     * calls.
     */
    private SelectMatchObjectParam getSelectMatchObjectParam() {
        FormShowParameter showParam = this.getView().getFormShowParameter();
        Map<String, Object> customParams = showParam.getCustomParams();

        String selectMatchObjectParamJson = (String) customParams.get("selectMatchObjectParam");
        SelectMatchObjectParam selectMatchObjectParam = JSON.parseObject(selectMatchObjectParamJson, SelectMatchObjectParam.class);
        return selectMatchObjectParam;
    }

    /**
     * 获取核销对象单据分录字段的数据结构key
     */
    private String getMatchObjectEntryName() {
        IDataModel model = getModel();
        String matchObjectKey = (String)model.getValue("matchobjectkey");

        MatchFieldMapping matchFieldMapping = MatchFieldMappingServiceHelper.loadMatchFieldMappingBySourceBillType(matchObjectKey);
        Set<String> srcAllColumnKeys = matchFieldMapping.getSrcAllColumnKeys();

        MainEntityType entityType = EntityMetadataCache.getDataEntityType(matchObjectKey);
        Map<String, EntityType> allEntities = entityType.getAllEntities();
        String entryName = "entry";
        for (String srcAllColumnKey : srcAllColumnKeys) {
            String[] fieldKeys = srcAllColumnKey.split("\\.");
            if (fieldKeys.length <= 1) {
                continue;
            }

            String entryKey = fieldKeys[0];
            if (allEntities.get(entryKey) != null) {
                entryName = entryKey;
                break;
            }
        }

        return entryName;
    }

    /**
     * 填充预置过滤条件
     */
    private void setDefaultFilter() {
        //预设过滤条件
        SelectMatchObjectParam selectMatchObjectParam = getSelectMatchObjectParam();
        Map<String, Set<Object>> matchObjectKeyToConditionValues = selectMatchObjectParam.getMatchObjectKeyToConditionValues();
        IDataModel model = getModel();
        DynamicObject matchScheme = (DynamicObject) model.getValue("matchscheme");
        String matchObjectKey = (String) model.getValue("matchobjectkey");
        FilterGrid filterGrid = getControl("commonfiltergrid");
        FilterCondition commonFilterCondition = new FilterCondition();
        List<SimpleFilterRow> filterRows = commonFilterCondition.getFilterRow();
        // The scheme only holds the relation reference, so the full relation with its entry rows
        // is loaded by id.
        Long matchRelationId = matchScheme.getLong("matchrelation.id");
        DynamicObject matchRelation = MatchRelationServiceHelper.loadSingleMatchRelationById(matchRelationId);
        DynamicObjectCollection matchRelationEntry = matchRelation.getDynamicObjectCollection("entry");
        //匹配关系（预置过滤）
        for (DynamicObject matchRelationRow : matchRelationEntry) {
            String matchObjectNumber = matchRelationRow.getDynamicObject("e_matchobject").getString("number");
            if (!matchObjectKey.equals(matchObjectNumber)) {
                continue;
            }

            String matchRelationPreConditionJson = matchRelationRow.getString("e_presetfilterdesc_tag");
            if (StringUtils.isNotEmpty(matchRelationPreConditionJson)) {
                // Both stored condition strings are deserialized as CRCondition, and their filter
                // rows are appended in the order preset, then customer.
                CRCondition matchRelationConditionObj = SerializationUtils.fromJsonString(matchRelationPreConditionJson, CRCondition.class);
                filterRows.addAll(matchRelationConditionObj.getFilterCondition().getFilterRow());
            }
            String matchRelationPCusConditionJson = matchRelationRow.getString("e_customerfilterdesc_tag");
            if (StringUtils.isNotEmpty(matchRelationPCusConditionJson)) {
                CRCondition matchRelationConditionObj = SerializationUtils.fromJsonString(matchRelationPCusConditionJson, CRCondition.class);
                filterRows.addAll(matchRelationConditionObj.getFilterCondition().getFilterRow());
            }
            break;
        }

        //匹配方案（过滤条件）
        if (matchObjectKeyToConditionValues != null && matchObjectKeyToConditionValues.size() > 0) {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(matchObjectKey);
            Map<String, IDataEntityProperty> allFields = entityType.getAllFields();

            DynamicObjectCollection matchObjectEntry = matchScheme.getDynamicObjectCollection("matchobject_e");
            for (DynamicObject matchObjectRow : matchObjectEntry) {
                if (matchObjectKey.equals(matchObjectRow.getDynamicObject("e_matchobject").getString("number"))) {
                    DynamicObjectCollection conditionEntry = matchObjectRow.getDynamicObjectCollection("matchconditon_s");

                    //条件值中含空值时，过滤行组合为（A 比较 值 or A is null）
                    for (DynamicObject conditionRow : conditionEntry) {
                        String compareType = conditionRow.getString("s_comparison");
                        String fieldName = conditionRow.getString("s_matchobjectkey");
                        // The scheme field may be a dotted reference path. Only its last segment
                        // is used to look up the property among the entity's fields.
                        String[] fieldKeys = fieldName.split("\\.");//可能包含引用属性

                        IDataEntityProperty fieldProperty = allFields.get(fieldKeys[fieldKeys.length - 1]);
                        String filterFieldName;
                        // A master-data reference is filtered by number on the last two segments.
                        // For example, "entry.material.masterid" splits into three parts and
                        // becomes "material.masterid.number".
                        if (fieldName.endsWith(".masterid")) {//主数据引用，按编码过滤
                            filterFieldName = fieldKeys[fieldKeys.length - 2] + "." + fieldKeys[fieldKeys.length - 1] + ".number";
                        } else {
                            // A field whose property type is DynamicObject is a reference, so it
                            // is filtered on its number, as in "supplier" becoming
                            // "supplier.number". Any other field, or one not found, is filtered by
                            // its plain last segment.
                            if (fieldProperty != null && "DynamicObject".equals(fieldProperty.getPropertyType().getSimpleName())) {
                                filterFieldName = fieldKeys[fieldKeys.length - 1] + ".number";
                            } else {
                                filterFieldName = fieldKeys[fieldKeys.length - 1];
                            }
                        }

                        // Values are looked up by the full scheme field name, not by the derived
                        // filter name. A condition without values adds no row.
                        Set<Object> conditionValues = matchObjectKeyToConditionValues.get(fieldName);
                        if (conditionValues == null) {
                            continue;
                        }

                        // A single value is compared directly unless it is null, "" or " ". In
                        // that case the row becomes an ISNULL check with no value list.
                        if (conditionValues.size() == 1) {
                            if (!conditionValues.contains(null) && !conditionValues.contains("") && !conditionValues.contains(" ")) {
                                //单值正常比较
                                String filterCompareType = getCompareType(fieldProperty, compareType, 1);

                                SimpleFilterRow filterRow = new SimpleFilterRow();
                                filterRow.setFieldName(filterFieldName);
                                filterRow.setLogic("0");
                                filterRow.setCompareType(filterCompareType);
                                List<FilterValue> filterValues = new ArrayList<>(1);
                                for (Object value : conditionValues) {
                                    FilterValue filterValue = new FilterValue();
                                    filterValue.setValue(value);
                                    filterValues.add(filterValue);
                                }
                                filterRow.setValue(filterValues);
                                filterRows.add(filterRow);
                            } else {
                                //空 or 空字符串
                                SimpleFilterRow filterRow = new SimpleFilterRow();
                                filterRow.setFieldName(filterFieldName);
                                filterRow.setLogic("0");
                                filterRow.setCompareType(CompareTypeEnum.ISNULL.getId());
                                filterRows.add(filterRow);
                            }
                        } else {
                            // Several non-blank values go into one row. getCompareType receives
                            // the count, which selects its multi-value compare type.
                            if (!conditionValues.contains(null) && !conditionValues.contains("") && !conditionValues.contains(" ")) {
                                //多值则使用in比较
                                String filterCompareType = getCompareType(fieldProperty, compareType, conditionValues.size());

                                SimpleFilterRow filterRow = new SimpleFilterRow();
                                filterRow.setFieldName(filterFieldName);
                                filterRow.setLogic("0");
                                filterRow.setCompareType(filterCompareType);
                                List<FilterValue> filterValues = new ArrayList<>(1);
                                for (Object value : conditionValues) {
                                    FilterValue filterValue = new FilterValue();
                                    filterValue.setValue(value);
                                    filterValues.add(filterValue);
                                }
                                filterRow.setValue(filterValues);
                                filterRows.add(filterRow);
                            } else {
                                //多值则使用in比较，但空值，以逻辑组合方式生成
                                Iterator<Object> iterator = conditionValues.iterator();
                                while (iterator.hasNext()) {//在迭代器循环里直接移除，避免ConcurrentModificationException异常
                                    Object next = iterator.next();
                                    if (next == null) {
                                        iterator.remove();
                                        continue;
                                    }
                                    if (next instanceof String && StringUtils.isEmpty((String) next)) {
                                        iterator.remove();
                                        continue;
                                    }
                                }
                                SimpleFilterRow filterRow = new SimpleFilterRow();
                                filterRow.setLeftBracket("(");
                                filterRow.setFieldName(filterFieldName);
                                // The size is read after removal, so a set like {"A", null}
                                // shrinks to one value and gets the single-value compare type.
                                String filterCompareType = getCompareType(fieldProperty, compareType, conditionValues.size());
                                filterRow.setCompareType(filterCompareType);
                                // This opening row carries logic "1" and a left bracket, while the
                                // closing ISNULL row carries "0" and the right bracket. The pair
                                // therefore forms one bracketed group that joins the following
                                // rows the same way as any other row.
                                filterRow.setLogic("1");
                                List<FilterValue> filterValues = new ArrayList<>(1);
                                for (Object value : conditionValues) {
                                    FilterValue filterValue = new FilterValue();
                                    filterValue.setValue(value);
                                    filterValues.add(filterValue);
                                }
                                filterRow.setValue(filterValues);
                                filterRows.add(filterRow);

                                SimpleFilterRow filterRowNull = new SimpleFilterRow();
                                filterRowNull.setRightBracket(")");
                                filterRowNull.setFieldName(filterFieldName);
                                filterRowNull.setLogic("0");
                                filterRowNull.setCompareType(CompareTypeEnum.ISNULL.getId());
                                filterRows.add(filterRowNull);

                            }
                        }
                    }
                }
            }
        }
        // SetValue replaces whatever the grid held, so rows built here are the grid's full preset
        // content.
        filterGrid.SetValue(commonFilterCondition);
        Container filterPanel = getControl("commonfilterpanel");
        filterPanel.setCollapse(true);
    }

    /**
     * Starts the custom grid from an empty condition. For the four listed bill types it adds a
     * biztime row with compare type "63" and an empty value list. Any other object gets an empty
     * custom filter.
     */
    private void setCustomFilter() {
        String matchObjectKey = (String) getModel().getValue("matchobjectkey");
        FilterGrid filterGrid = getControl("customfiltergrid");
        FilterCondition customFilterCondition = new FilterCondition();
        List<SimpleFilterRow> filterRows = customFilterCondition.getFilterRow();
        //采购类单据默认追加业务日期过滤行
        if ("pm_puracceptbill".equals(matchObjectKey) || "im_purinbill".equals(matchObjectKey)
                || "im_purreceivebill".equals(matchObjectKey) || "pm_purorderbill".equals(matchObjectKey)) {
            SimpleFilterRow billStatusFilterRow = new SimpleFilterRow();
            billStatusFilterRow.setLogic("0");
            billStatusFilterRow.setFieldName("biztime");
            List<FilterValue> filterValues = new ArrayList<>(1);
            billStatusFilterRow.setValue(filterValues);
            billStatusFilterRow.setCompareType("63");
            filterRows.add(billStatusFilterRow);
        }
        filterGrid.SetValue(customFilterCondition);
    }

    /**
     * Hides both quantity columns when the object's business type from the match relation equals
     * the MatchBizType.AMT value. Column visibility for material and expense item is then decided
     * from the scheme.
     */
    private void setSelectEntryVisible() {
        String matchObjectKey = (String) getModel().getValue("matchobjectkey");
        DynamicObject matchScheme = (DynamicObject) getModel().getValue("matchscheme");
        Long matchRelationId = matchScheme.getLong("matchrelation.id");
        DynamicObject matchRelation = MatchRelationServiceHelper.loadSingleMatchRelationById(matchRelationId);
        String bizType = InvoiceMatchHelper.getMatchObjectBizType(matchRelation, matchObjectKey);
        if (MatchBizType.AMT.VALUE().equals(bizType)) {
            getView().setVisible(Boolean.FALSE, "unmatchqty_s", "unmatchbaseqty_s");
        }
        setMaterialOrExpenseitemVisible(matchScheme);
    }

    /**
     * 当匹配条件中有物料或费用项目，则显示对应字段
     */
    private void setMaterialOrExpenseitemVisible(DynamicObject matchScheme) {
        getView().setVisible(Boolean.FALSE, "material_s", "expenseitem_s");
        DynamicObjectCollection matchObjectEntry = matchScheme.getDynamicObjectCollection("matchobject_e");
        for (DynamicObject matchObjectRow : matchObjectEntry) {
            DynamicObjectCollection matchConditionEntry = matchObjectRow.getDynamicObjectCollection("matchconditon_s");
            for (DynamicObject matchConditionRow : matchConditionEntry) {
                String invoiceField = matchConditionRow.getString("s_invoicekey");
                List<String> splitField = Arrays.asList(invoiceField.split("\\."));
                boolean canBreak = false;
                if (splitField.contains("material")) {
                    getView().setVisible(Boolean.TRUE, "material_s");
                    canBreak = true;
                }
                if (splitField.contains("expenseitem")) {
                    getView().setVisible(Boolean.TRUE, "expenseitem_s");
                    canBreak = true;
                }
                if (canBreak) {
                    break;
                }
            }
        }
    }

    /**
     * 获取单据符号
     *
     * @param selectMatchObjectParam 选单参数
     * @return 单据符号
     */
    private int getAmtSign(SelectMatchObjectParam selectMatchObjectParam) {
        int amtSign = 0;
        String matchMode = selectMatchObjectParam.getMatchMode();
        if (MatchMode.TOTAL.getValue().equals(matchMode)) {
            // 合计匹配，明细参数取键0
            amtSign = selectMatchObjectParam.getDetailParams().get(0L).getAmtSign();
        } else {
            Map<Long, SelectMatchObjectDetailParam> detailParams = selectMatchObjectParam.getDetailParams();
            Set<Integer> amtSignSet = new HashSet<>(3);
            for (Map.Entry<Long, SelectMatchObjectDetailParam> detailParamEntry : detailParams.entrySet()) {
                SelectMatchObjectDetailParam value = detailParamEntry.getValue();
                amtSignSet.add(value.getAmtSign());
            }
            if (amtSignSet.size() == 1) {
                // 所有明细符号一致时取该符号
                if (amtSignSet.contains(1)) {
                    amtSign = 1;
                } else if (amtSignSet.contains(-1)) {
                    amtSign = -1;
                } else if (amtSignSet.contains(2)) {
                    amtSign = 2;
                }
            }
        }
        return amtSign;
    }

    /**
     * In total mode the ids come from the detail parameter under key 0. In detail mode they are
     * taken only when there is exactly one invoice entry. With several invoice entries the set
     * stays empty, and exclusion happens per invoice entry when the selection is returned.
     */
    private Set<Long> loadNeedRemoveEntryIds(SelectMatchObjectParam selectMatchObjectParam) {
        Set<Long> needRemoveEntryIds = new HashSet<>(1);
        //合计匹配，需要排除本张发票下已匹配或已核销的行
        String matchMode = selectMatchObjectParam.getMatchMode();
        if (MatchMode.TOTAL.getValue().equals(matchMode)) {
            needRemoveEntryIds = selectMatchObjectParam.getDetailParams().get(0L).getExistMatchObjectEntryIds();
        } else {
            //明细匹配，仅有一个发票分录时才排除
            Map<Long, SelectMatchObjectDetailParam> detailParams = selectMatchObjectParam.getDetailParams();
            if (detailParams.size() == 1) {
                Set<Map.Entry<Long, SelectMatchObjectDetailParam>> entries = detailParams.entrySet();
                for (Map.Entry<Long, SelectMatchObjectDetailParam> entry : entries) {
                    SelectMatchObjectDetailParam detailParam = entry.getValue();
                    needRemoveEntryIds = detailParam.getExistMatchObjectEntryIds();
                }
            }
        }
        return needRemoveEntryIds;
    }

    /**
     * 查询单据数据，并填充到数据列表
     */
    private void fillGridData() {
        IDataModel model = getModel();
        String matchObjectKey = (String) model.getValue("matchobjectkey");
        String entryName = getMatchObjectEntryName();
        SelectMatchObjectParam selectMatchObjectParam = getSelectMatchObjectParam();

        QFilter commonFilter = getFilterGridValue("commonfiltergrid");
        QFilter customFilter = getFilterGridValue("customfiltergrid");

        //需要排除的分录IDs，则需要添上到查询条件
        Set<Long> needRemoveEntryIds = loadNeedRemoveEntryIds(selectMatchObjectParam);
        // Excludes entries already matched or written off for the invoice, using the entry name
        // found from the field mapping, for example "billentry.id".
        QFilter needRemoveEntryIdsFilter = new QFilter(entryName + ".id", "not in", needRemoveEntryIds);

        DataSet basicDataSet = QueryServiceHelper.queryDataSet("querybill-match", matchObjectKey, "id," + entryName + ".id",
                new QFilter[]{commonFilter, customFilter, needRemoveEntryIdsFilter}, "id");

        //扩展点-根据用户自定义处理
        DynamicObject matchScheme = (DynamicObject) getModel().getValue("matchscheme");
        String matchRelationNumber = matchScheme.getDynamicObject("matchrelation").getString("number");
        String matchEntryKey = (String) getModel().getValue("matchentrykey");
        SelectMatchBillContext context = new SelectMatchBillContext();
        context.setEntityName(matchObjectKey);
        context.setMatchEntryKey(matchEntryKey);
        context.setMatchRelationNumber(matchRelationNumber);
        context.setMatchBillEntryName(entryName);
        context.setMatchRecordId(selectMatchObjectParam.getCurrentMatchRecordId());
        //获取选择单据的符号
        context.setAmtSign(getAmtSign(selectMatchObjectParam));

        // The handler may return the same DataSet or a new one. That is why the base set is closed
        // separately only when the two differ.
        DataSet outDataSet = SelectMatchBillHandlerProxy.fireFieldHandle(context, basicDataSet);

        Map<String, IDataEntityProperty> metadataFields = ((EntityType) model.getDataEntityType().getAllEntities().get("entry")).getFields();
        List<String> fieldNames = Arrays.stream(outDataSet.getRowMeta().getFieldNames()).collect(Collectors.toList());
        // Keeps only output columns that have a field with the "_s" suffix in this form's "entry"
        // entity. For example, "unmatchamt" is kept only if "unmatchamt_s" exists.
        fieldNames.removeIf(next -> metadataFields.get(next + "_s") == null);

        TableValueSetter vs = new TableValueSetter();
        Iterator<Row> iterator = outDataSet.iterator();
        int i = 0;
        // Values are collected per row index i and applied to the grid in one batch rather than
        // row by row.
        while (iterator.hasNext()) {
            Row row = iterator.next();
            for (String fieldName : fieldNames) {
                vs.set(fieldName + "_s", row.get(fieldName), i);
            }
            i++;
        }
        outDataSet.close();
        if (basicDataSet != outDataSet) {
            basicDataSet.close();
        }
        // Existing rows are deleted first, so each query replaces the grid instead of appending to
        // it. The batch creation is wrapped in beginInit/endInit and the grid view is refreshed
        // afterwards.
        model.deleteEntryData("entry");
        model.beginInit();

        ((AbstractFormDataModel) model).batchCreateNewEntryRow("entry", vs);
        model.endInit();
        getView().updateView("entry");
    }

    /**
     * 将所选数据传递到主界面，代表选单动作完结
     */
    private void returnDataToParent() {
        IDataModel model = getModel();
        EntryGrid entryGrid = getControl("entry");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择数据。", "SelectMatchBillEdit_01", "fi-ap-formplugin"));
            return;
        }
        String matchObjectKey = (String) model.getValue("matchobjectkey");
        String matchEntryKey = (String) model.getValue("matchentrykey");

        //根据单据字段映射获取所需字段列表
        MatchFieldMapping matchFieldMapping = MatchFieldMappingServiceHelper.loadMatchFieldMappingBySourceBillType(matchObjectKey);
        // Each mapped source column yields the part of its simple target column name before the
        // first underscore. For example, "unmatchamt_x" gives "unmatchamt".
        List<String> matchObjectFieldKeys = new ArrayList<>(8);
        //来源列映射，取目标列简称的前缀
        Map<String, FieldColumnMapping> srcColumnMapping = matchFieldMapping.getSrcColumnMapping();
        for (Map.Entry<String, FieldColumnMapping> srcColumn : srcColumnMapping.entrySet()) {
            String simpleTargetColumn = srcColumn.getValue().getSimpleTargetColumn();
            String[] simpleTargetKey = simpleTargetColumn.split("_");
            matchObjectFieldKeys.add(simpleTargetKey[0]);
        }

        //排除掉当前表格模型不支持的字段
        Map<String, IDataEntityProperty> metadataFields = ((EntityType) model.getDataEntityType().getAllEntities().get("entry")).getFields();
        // Keys without a matching "_s" field in the grid are dropped. The id keys added next are
        // not filtered.
        matchObjectFieldKeys.removeIf(next -> metadataFields.get(next + "_s") == null);

        //单据本身的单据id与分录id
        matchObjectFieldKeys.add("billid");
        matchObjectFieldKeys.add("billentryid");

        SelectMatchObjectParam selectMatchObjectParam = getSelectMatchObjectParam();
        String matchMode = selectMatchObjectParam.getMatchMode();
        Map<Long, SelectMatchObjectDetailParam> detailParams = selectMatchObjectParam.getDetailParams();


        List<MatchBillResult> matchBillResults = new ArrayList<>(1);

        // Total mode, and detail mode with one invoice entry, produce a single result holding
        // every selected row.
        if (MatchMode.TOTAL.getValue().equals(matchMode) || (MatchMode.DETAIL.getValue().equals(matchMode) && detailParams.size() == 1)) {
            //合计匹配，或者明细匹配但是只选了一笔发票
            MatchBillResult result = new MatchBillResult();
            result.setMatchEntryName(matchEntryKey);

            // The only key of the detail map becomes the invoice entry id. In total mode the id is
            // left unset.
            if (MatchMode.DETAIL.getValue().equals(matchMode)) {

                Set<Long> invoiceEntryIdSet = detailParams.keySet();
                for (Long invoiceEntryId : invoiceEntryIdSet) {
                    result.setInvoiceEntryId(invoiceEntryId);
                }
            }

            List<MatchBillData> matchBillDataList = new ArrayList<>(8);
            // Each selected row becomes one MatchBillData. The current-match quantities and
            // amounts start equal to the unmatched ones, so the whole remaining balance of each
            // row is proposed.
            for (int index : selectRows) {
                DynamicObject entryRow = model.getEntryRowEntity("entry", index);
                MatchBillData billData = new MatchBillData();

                billData.setId(entryRow.getLong("billid_s"));
                billData.setEntryId(entryRow.getLong("billentryid_s"));
                billData.setUnMatchQty(entryRow.getBigDecimal("unmatchqty_s"));
                billData.setUnMatchBaseQty(entryRow.getBigDecimal("unmatchbaseqty_s"));
                billData.setUnMatchAmt(entryRow.getBigDecimal("unmatchamt_s"));
                billData.setUnMatchLocalAmt(entryRow.getBigDecimal("unmatchlocalamt_s"));
                billData.setUnMatchTax(entryRow.getBigDecimal("unmatchtax_s"));
                billData.setUnMatchLocalTax(entryRow.getBigDecimal("unmatchlocaltax_s"));
                billData.setUnMatchTotalAmt(entryRow.getBigDecimal("unmatchtotalamt_s"));
                billData.setUnMatchLocalTotalAmt(entryRow.getBigDecimal("unmatchlocaltotalamt_s"));

                billData.setCurMatchQty(entryRow.getBigDecimal("unmatchqty_s"));
                billData.setCurMatchBaseQty(entryRow.getBigDecimal("unmatchbaseqty_s"));
                billData.setCurMatchAmt(entryRow.getBigDecimal("unmatchamt_s"));
                billData.setCurMatchLocalAmt(entryRow.getBigDecimal("unmatchlocalamt_s"));
                billData.setCurMatchTax(entryRow.getBigDecimal("unmatchtax_s"));
                billData.setCurMatchLocalTax(entryRow.getBigDecimal("unmatchlocaltax_s"));
                billData.setCurMatchTotalAmt(entryRow.getBigDecimal("unmatchtotalamt_s"));
                billData.setCurMatchLocalTotalAmt(entryRow.getBigDecimal("unmatchlocaltotalamt_s"));

                // The extra field map is keyed by the field name without "_s" and holds the grid
                // value for each kept mapping key, plus bill id and entry id.
                Map<String, Object> billDataMap = new HashMap<>(8);
                for (String matchObjectFieldKey : matchObjectFieldKeys) {
                    String fieldKey = matchObjectFieldKey + "_s";
                    Object value = entryRow.get(fieldKey);
                    billDataMap.put(matchObjectFieldKey, value);
                }
                billData.setMatchObjectFieldMap(billDataMap);
                matchBillDataList.add(billData);
            }
            result.setData(matchBillDataList);
            matchBillResults.add(result);
        } else {
            //明细匹配，且明细发票行多于1笔：按匹配方案规则将所选单据分录分配到各发票分录
            DynamicObject matchScheme = MatchSchemeServiceHelper.loadMatchSchemeById(((DynamicObject) getModel().getValue("matchscheme")).getLong("id"));
            MatchRuleMapping matchRuleMapping = MatchRuleMapping.build(matchScheme, matchObjectKey);
            final MatchExecutor matchExecutor = new MatchExecutor();
            MatchOption matchOption = MatchOption.New().biz("invoicematch");
            // One MatchRule is added per invoice-side key, carrying the mapped object field, the
            // comparison and the null-match flag.
            for (Map.Entry<String, MatchRuleMapping> mapping : matchRuleMapping.getInvoiceToMapping().entrySet()) {
                String invoiceKey = mapping.getKey();
                MatchRuleMapping value = mapping.getValue();
                matchOption.addMatchRule(new MatchRule(invoiceKey, value.getMatchObjectKey(), value.getComparison(), value.isNullMatch()));
            }
            //被匹配方，发票
            List<MatchParam> mainMatchFields = new ArrayList<>(4);
            // The main side has one MatchParam per invoice entry, identified by the entry id and
            // carrying that entry's key-to-value pairs as match fields.
            for (Map.Entry<Long, SelectMatchObjectDetailParam> detailParamEntrySet : detailParams.entrySet()) {
                Long invoiceEntryId = detailParamEntrySet.getKey();
                Map<String, Object> invoiceKeyToValue = detailParamEntrySet.getValue().getInvoiceKeyToValue();
                MatchParam param = new MatchParam();
                param.setMatchId(invoiceEntryId);//主身份id，发票分录Id
                MatchField[] matchFields = new MatchField[invoiceKeyToValue.size()];
                int i = 0;
                for (Map.Entry<String, Object> entrySet : invoiceKeyToValue.entrySet()) {
                    matchFields[i] = new MatchField(entrySet.getKey(), entrySet.getValue());
                    i++;
                }
                param.setMatchFields(matchFields);
                mainMatchFields.add(param);
            }

            //匹配方，即所选单据分录
            List<MatchParam> asstMatchFields = new ArrayList<>(4);

            Set<String> srcAllColumnKeys = matchFieldMapping.getSrcAllColumnKeys();
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(matchObjectKey);
            Map<String, EntityType> allEntities = entityType.getAllEntities();
            //匹配对象分录名称
            String entryName = "";
            // Uses the same scan as getMatchObjectEntryName to find the object's entry name, but
            // starts from an empty name.
            for (String srcAllColumnKey : srcAllColumnKeys) {
                String[] fieldKeys = srcAllColumnKey.split("\\.");
                if (fieldKeys.length <= 1) {
                    continue;
                }

                String entryKey = fieldKeys[0];
                if (allEntities.get(entryKey) != null) {
                    entryName = entryKey;
                    break;
                }
            }
            // Selects bill id, entry id and every object field named by a rule, so each returned
            // row holds what the executor compares.
            List<String> selectors = new ArrayList<>(4);
            selectors.add("id");
            selectors.add(entryName + ".id");
            for (Map.Entry<String, MatchRuleMapping> mapping : matchRuleMapping.getInvoiceToMapping().entrySet()) {
                MatchRuleMapping matchRule = mapping.getValue();
                String ruleMatchObjectKey = matchRule.getMatchObjectKey();
                selectors.add(ruleMatchObjectKey);
            }

            Set<Long> matchIds = new HashSet<>(1);
            Set<Long> matchEntryIds = new HashSet<>(1);
            // Both bill ids and entry ids of the selected rows restrict the query, so only the
            // chosen entries are returned.
            for (int index : selectRows) {
                DynamicObject entryRow = model.getEntryRowEntity("entry", index);
                matchIds.add(entryRow.getLong("billid_s"));
                matchEntryIds.add(entryRow.getLong("billentryid_s"));
            }

            DataSet matchObjectDataSet = QueryServiceHelper.queryDataSet("querybill_match", matchObjectKey, String.join(",", selectors),
                    new QFilter[]{new QFilter("id", "in", matchIds), new QFilter(entryName + ".id", "in", matchEntryIds)}, null);
            Set<String> matchObjectRuleKeys = matchRuleMapping.getMatchObjectToMapping().keySet();
            // Each queried row becomes one MatchParam keyed by its entry id, with a field for
            // every object-side rule key.
            for (Row row : matchObjectDataSet) {
                MatchParam param = new MatchParam();
                param.setMatchId(row.getLong(entryName + ".id"));
                MatchField[] matchFields = new MatchField[matchObjectRuleKeys.size()];
                int i = 0;
                for (String matchObjectRuleKey : matchObjectRuleKeys) {
                    matchFields[i] = new MatchField(matchObjectRuleKey, row.get(matchObjectRuleKey));
                    i++;
                }

                param.setMatchFields(matchFields);
                asstMatchFields.add(param);
            }

            matchObjectDataSet.close();
            //执行匹配，获得结果数据Map<invoiceEntryId,List<matchObjectEntryId>>
            Map<Long, List<Long>> matchResult = matchExecutor.option(matchOption).execute(mainMatchFields, asstMatchFields);
            // Maps entry id to grid row so the executor's id lists can be turned back into grid
            // data.
            Map<Long, DynamicObject> entryIdToDO = new HashMap<>(selectRows.length);
            for (int index : selectRows) {
                DynamicObject entryRow = model.getEntryRowEntity("entry", index);
                long matchObjectEntryId = entryRow.getLong("billentryid_s");
                entryIdToDO.put(matchObjectEntryId, entryRow);
            }

            // Each invoice entry in the executor result yields one MatchBillResult. The result is
            // added even when every row is filtered out and its data list is empty.
            for (Map.Entry<Long, List<Long>> matchResultEntrySet : matchResult.entrySet()) {
                Long invoiceEntryId = matchResultEntrySet.getKey();
                List<Long> matchObjectEntryIds = matchResultEntrySet.getValue();
                SelectMatchObjectDetailParam selectMatchObjectDetailParam = detailParams.get(invoiceEntryId);
                int amtSign = selectMatchObjectDetailParam.getAmtSign();
                Set<Long> existMatchObjectEntryIds = selectMatchObjectDetailParam.getExistMatchObjectEntryIds();

                MatchBillResult result = new MatchBillResult();
                result.setMatchEntryName(matchEntryKey);
                result.setInvoiceEntryId(invoiceEntryId);

                List<MatchBillData> matchBillDataList = new ArrayList<>(8);
                for (Long matchObjectEntryId : matchObjectEntryIds) {
                    DynamicObject entryRow = entryIdToDO.get(matchObjectEntryId);

                    // The sign check uses the unmatched total amount. With sign 1, values of 0 or
                    // less are skipped. With -1, values of 0 or more are skipped. With 2, only
                    // negative values are skipped. Any other sign keeps every row.
                    BigDecimal unMatchPriceTax = entryRow.getBigDecimal("unmatchtotalamt_s");

                    //过滤掉不符合正负数逻辑的单据行
                    if (amtSign == 1) {//正数发票
                        if (unMatchPriceTax.signum() == -1 || unMatchPriceTax.signum() == 0) {
                            continue;
                        }
                    } else if (amtSign == -1) {//负数发票
                        if (unMatchPriceTax.signum() == 1 || unMatchPriceTax.signum() == 0) {
                            continue;
                        }
                    } else if (amtSign == 2) {//仅排除负数

                        if (unMatchPriceTax.signum() == -1) {
                            continue;
                        }
                    }

                    // Rows already matched or written off for this particular invoice entry are
                    // skipped, which is the per-entry exclusion left out of the grid query.
                    long billEntryId = entryRow.getLong("billentryid_s");
                    if (existMatchObjectEntryIds.contains(billEntryId)) {
                        //本张发票已存在的已匹配/已核销的结果
                        continue;
                    }

                    // Built the same way as in the single-result branch: current-match values copy
                    // the unmatched ones, and the extra field map uses keys without "_s".
                    MatchBillData billData = new MatchBillData();
                    billData.setId(entryRow.getLong("billid_s"));
                    billData.setEntryId(billEntryId);
                    billData.setUnMatchQty(entryRow.getBigDecimal("unmatchqty_s"));
                    billData.setUnMatchBaseQty(entryRow.getBigDecimal("unmatchbaseqty_s"));
                    billData.setUnMatchAmt(entryRow.getBigDecimal("unmatchamt_s"));
                    billData.setUnMatchLocalAmt(entryRow.getBigDecimal("unmatchlocalamt_s"));
                    billData.setUnMatchTax(entryRow.getBigDecimal("unmatchtax_s"));
                    billData.setUnMatchLocalTax(entryRow.getBigDecimal("unmatchlocaltax_s"));
                    billData.setUnMatchTotalAmt(entryRow.getBigDecimal("unmatchtotalamt_s"));
                    billData.setUnMatchLocalTotalAmt(entryRow.getBigDecimal("unmatchlocaltotalamt_s"));

                    billData.setCurMatchQty(entryRow.getBigDecimal("unmatchqty_s"));
                    billData.setCurMatchBaseQty(entryRow.getBigDecimal("unmatchbaseqty_s"));
                    billData.setCurMatchAmt(entryRow.getBigDecimal("unmatchamt_s"));
                    billData.setCurMatchLocalAmt(entryRow.getBigDecimal("unmatchlocalamt_s"));
                    billData.setCurMatchTax(entryRow.getBigDecimal("unmatchtax_s"));
                    billData.setCurMatchLocalTax(entryRow.getBigDecimal("unmatchlocaltax_s"));
                    billData.setCurMatchTotalAmt(entryRow.getBigDecimal("unmatchtotalamt_s"));
                    billData.setCurMatchLocalTotalAmt(entryRow.getBigDecimal("unmatchlocaltotalamt_s"));

                    Map<String, Object> billDataMap = new HashMap<>(8);
                    for (String matchObjectFieldKey : matchObjectFieldKeys) {
                        String fieldKey = matchObjectFieldKey + "_s";
                        Object value = entryRow.get(fieldKey);
                        billDataMap.put(matchObjectFieldKey, value);
                    }
                    billData.setMatchObjectFieldMap(billDataMap);
                    matchBillDataList.add(billData);


                }
                result.setData(matchBillDataList);
                matchBillResults.add(result);
            }
        }
        // The list goes back to the parent view, which may hold one result or one per matched
        // invoice entry, and the form then closes.
        getView().returnDataToParent(matchBillResults);
        getView().close();
    }

    /**
     * Converts the grid's current condition into a QFilter against the entity bound in
     * initFilterGrid, so a grid never bound there has no entity to build against.
     */
    private QFilter getFilterGridValue(String key) {
        FilterGrid filterGrid = getControl(key);
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        FilterCondition filterCondition = filterGridState.getFilterCondition();
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(filterGrid.getEntityNumber());
        FilterBuilder filterBuilder = new FilterBuilder(dataEntityType, filterCondition, true);
        filterBuilder.buildFilter(false);
        return filterBuilder.getQFilter();
    }

    /**
     * Chooses a compare-type id from the property class, from whether the scheme comparison is
     * "=", and from whether more than one value is given. For example, an OrgProp with "=" and
     * three values gives "111", and a TextProp with a non-"=" comparison and one value gives "83".
     * DateTimeProp and DecimalProp ignore the count. A null property fails every instanceof check
     * and takes the last branch.
     */
    private String getCompareType(IDataEntityProperty fieldProperty, String compareType, int size) {
        if (fieldProperty instanceof OrgProp) {
            if ("=".equals(compareType)) {
                return size > 1 ? "111" : "110";
            } else {
                return size > 1 ? "115" : "114";
            }
        } else if (fieldProperty instanceof TextProp) {
            if ("=".equals(compareType)) {
                return size > 1 ? "17" : "67";
            } else {
                return size > 1 ? "34" : "83";
            }

        } else if (fieldProperty instanceof ComboProp) {
            if ("=".equals(compareType)) {
                return size > 1 ? "17" : "105";
            } else {
                return size > 1 ? "34" : "106";
            }
        } else if (fieldProperty instanceof UserProp) {
            if ("=".equals(compareType)) {
                return size > 1 ? "17" : "67";
            } else {
                return size > 1 ? "34" : "83";
            }
        } else if (fieldProperty instanceof DateTimeProp) {
            if ("=".equals(compareType)) {
                return "67";
            } else {
                return "83";
            }

        } else if (fieldProperty instanceof DecimalProp) {
            if ("=".equals(compareType)) {
                return "67";
            } else {
                return "83";
            }
        } else if (fieldProperty instanceof ItemClassProp) {
            if ("=".equals(compareType)) {
                return size > 1 ? "802" : "800";
            } else {
                return size > 1 ? "803" : "801";
            }
        } else if (fieldProperty instanceof FlexProp) {
            if ("=".equals(compareType)) {
                return size > 1 ? "17" : "67";
            } else {
                return size > 1 ? "34" : "83";
            }
        } else {
            if ("=".equals(compareType)) {
                return size > 1 ? "17" : "67";
            } else {
                return size > 1 ? "34" : "83";
            }
        }
    }

    /**
     * Folds the query panel. It is called after a query and on cancel.
     */
    private void queryPanelCollapse() {
        Container queryPanel = this.getControl("filterflexpanel");
        queryPanel.setCollapse(true);
    }
}
