/*
 * Drives a purchase-order picking dialog for invoice matching. It reads a JSON
 * SelectMatchObjectParam from the show parameters and seeds the header fields and two filter grids
 * on pm_purorderbill. On query it fills the "entry" grid with one row per order line, holding the
 * summed unmatched figures of the match-object lines linked to it and those lines' ids as
 * comma-joined strings. Edits of the current-match quantity or amounts are capped and their
 * companion fields recomputed. On confirm the selected rows are split back over those lines,
 * directly or through MatchExecutor rules, and the MatchBillResult list goes to the parent view.
 */
package kd.fi.ap.formplugin.invoicematchv2.view;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.math.RoundingMode;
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

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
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
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.business.invoicematchv2.bean.CalCurMatchAmtParam;
import kd.fi.ap.business.invoicematchv2.bean.MatchBizType;
import kd.fi.ap.business.invoicematchv2.bean.MatchMode;
import kd.fi.ap.business.invoicematchv2.bean.MatchRuleMapping;
import kd.fi.ap.business.invoicematchv2.bean.SelectMatchObjectDetailParam;
import kd.fi.ap.business.invoicematchv2.bean.SelectMatchObjectParam;
import kd.fi.ap.business.invoicematchv2.helper.InvoiceMatchGlobalConfigHelper;
import kd.fi.ap.business.invoicematchv2.helper.InvoiceMatchHelper;
import kd.fi.ap.business.invoicematchv2.service.auto.alloc.AutoAllocParam;
import kd.fi.ap.business.invoicematchv2.service.calculator.InvoiceMatchCurMatchAmtCalculator;
import kd.fi.ap.business.invoicematchv2.service.handler.SelectMatchBillContext;
import kd.fi.ap.business.invoicematchv2.service.helper.MatchFieldMappingServiceHelper;
import kd.fi.ap.business.invoicematchv2.service.helper.MatchRelationServiceHelper;
import kd.fi.ap.business.invoicematchv2.service.mapping.FieldColumnMapping;
import kd.fi.ap.business.invoicematchv2.service.mapping.MatchFieldMapping;
import kd.fi.ap.business.invoicematchv2.service.match.core.MatchExecutor;
import kd.fi.ap.business.invoicematchv2.service.match.core.MatchField;
import kd.fi.ap.business.invoicematchv2.service.match.core.MatchOption;
import kd.fi.ap.business.invoicematchv2.service.match.core.MatchParam;
import kd.fi.ap.business.invoicematchv2.service.match.core.MatchRule;
import kd.fi.ap.business.invoicematchv2.service.proxy.SelectMatchBillHandlerProxy;
import kd.fi.arapcommon.form.FormServiceHelper;
import kd.fi.arapcommon.helper.BOTPNewHelper;
import kd.fi.arapcommon.helper.UnitConvertHelper;
import kd.fi.arapcommon.util.StringUtils;
import kd.sdk.fi.ap.extpoint.invoicematch.entity.MatchBillData;
import kd.sdk.fi.ap.extpoint.invoicematch.entity.MatchBillResult;

/**
 * Holds no fields of its own: everything needed between events lives in the form model
 * (matchscheme, matchobjectkey, matchentrykey and the entry rows), in the view's controls, or in
 * the show-parameter JSON. getSelectMatchObjectParam parses that JSON anew on each call, so every
 * caller gets a separate object, and changes made to one are not seen by the next.
 */
public class SelectOrderBillEdit extends AbstractFormPlugin {

    /**
     * Replaces the dialog caption before the form opens, so the title shown comes from the
     * resource string loaded here and not from the caption in the form's metadata.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm( e );
        FormShowParameter showParam = (FormShowParameter) e.getSource();
        showParam.setCaption( ResManager.loadKDString( "采购订单", "SelectOrderBillEdit_00", "fi-ap-formplugin") );
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // All three buttons are routed to click(), which tells them apart by lower-cased control
        // key; afterBindData may add the query button's listener once more before it clicks that
        // button itself.
        this.addClickListeners("btn_cancel", "btn_query", "btnok");
    }

    /**
     * 根据选单对象参数，表单模型初始化
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Copies the match scheme, match-object entity key and match entry key from the show
        // parameter into header fields. Every later step (filters, captions, visibility, queries
        // and confirm) reads them back from the model, and the scheme is dereferenced there
        // without null checks, so the scheme id in the parameter must resolve to an
        // ap_matchscheme_v2 record.
        IDataModel model = this.getModel();
        
        SelectMatchObjectParam selectMatchObjectParam = this.getSelectMatchObjectParam();
        model.setValue( "matchscheme", BusinessDataServiceHelper.loadSingleFromCache(
                selectMatchObjectParam.getMatchSchemeId(), "ap_matchscheme_v2") );
        model.setValue( "matchobjectkey", selectMatchObjectParam.getMatchObjectKey() );
        model.setValue( "matchentrykey", selectMatchObjectParam.getMatchObjectEntryKey() );
        
        // The query panel starts expanded so the filter grids are in view; the query and cancel
        // buttons both fold it again through queryPanelCollapse.
        Container queryPanel = this.getControl( "filterflexpanel" );
        queryPanel.setCollapse( false );
        
        // Binds both filter grids to pm_purorderbill and empties their rows; this has to happen
        // before afterBindData writes default conditions, because those conditions name order-bill
        // fields that the grids resolve against the entity number set here.
        initFilterGrid();
    }

    /**
     * 设置过滤默认值和控制字段显隐
     * @param evt 自定义事件对象
     */
    @Override
    public void afterBindData(EventObject evt) {
        // Filter defaults are written first so that an automatic query fired at the end of this
        // method already uses them; captions get the match-object name in front before visibility
        // is decided.
        super.afterBindData( evt );
        // 设置默认过滤条件
        setDefaultFilter();
        setCustomFilter();
        // 基表字段设置标题
        setFieldCaption();
        // 设置字段显隐
        setFieldVisible();

        // When the global setting asks for it, the query button is clicked in code right after
        // binding. The click goes through click() with key btn_query, so the grid is filled from
        // the default filters and the panel folds exactly as for a manual click.
        boolean fireQueryBySelectMatchBill = InvoiceMatchGlobalConfigHelper.isFireQueryBySelectMatchBill();
        if (fireQueryBySelectMatchBill) {
            Button btnQuery = this.getControl( "btn_query" );
            btnQuery.addClickListener( this );
            btnQuery.click();
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click( evt );
        Control c = (Control) evt.getSource();
        // The key is lower-cased before the switch, so controls whose keys carry upper-case
        // letters still reach the right case. Cancel only folds the query panel; the dialog stays
        // open and nothing is returned. Any other key passes through the switch with no effect.
        String clickKey = c.getKey().toLowerCase();
        switch (clickKey) {
            case "btn_query":
                // Each query rebuilds the grid from scratch using whatever the two filter grids
                // hold at that moment, then folds the panel.
                fillGridData();
                queryPanelCollapse();
                break;
            case "btnok":
                // 事件传递选中行数据
                returnDataToParent();
                break;
            case "btn_cancel":
                // 折叠查询面板
                queryPanelCollapse();
                break;
        }
    }

    /**
     * 修改匹配数量、本次匹配金额、本次匹配金额（含税）控制修改值的正负号和数值与未匹配数量、未匹配金额、未匹配金额（含税）相同
     * @param e property changed参数对象
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first entry of the change set is used, so the handlers assume a single cell
        // changed; its row index is passed on so they can read sibling fields of the same entry
        // row. Keys other than the three current-match fields are ignored.
        String key = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        Object oldValue = changeData[0].getOldValue();
        Object newValue = changeData[0].getNewValue();
        int currentIndex = changeData[0].getRowIndex();

        switch (key) {
            // 本次匹配数量
            case "curmatchqty_s":
                curMatchQtyChange( oldValue, newValue, currentIndex );
                break;
            // 本次匹配金额
            case "curmatchamt_s":
                curMatchAmtChange( oldValue, newValue, currentIndex );
                break;
            // 本次匹配金额（含税）
            case "curmatchtotalamt_s":
                curMatchTotalAmtChange( oldValue, newValue, currentIndex );
            default:
                break;
        }
    }

    /**
     * 查询数据并填充分录
     */
    private void fillGridData(){
        // The global switch decides the direction of the lookup: from orders that pass the filter
        // grids down to their linked match-object lines, or from match-object lines that pass the
        // scheme filter up to their source orders. Either way the grid is rebuilt; captions and
        // per-row edit states follow because ctrlFieldEnable loops over the rows that now exist.
        boolean isOrderFindMatchObject = InvoiceMatchGlobalConfigHelper.getIsOrderFindMatchObject();
        // 按采购订单查找匹配对象参数开启
        if(isOrderFindMatchObject){
            // 直接按照采购关联匹配对象查询
            fillDataByOrderBill();
        }else{
            // 先查询匹配对象，再关联采购订单
            fillDataByMatchObject();
        }
        updateFieldCaption();
        ctrlFieldEnable();
    }

    /**
     * Fills the grid starting from purchase orders: orders chosen by the common and custom filter
     * grids are followed downstream through BOTP links to lines of the match-object entity, those
     * lines are narrowed by the scheme filter and enriched by the extension handler, and their
     * unmatched figures are summed per order line. Order lines left with no linked line or with a
     * zero unmatched sum are not shown.
     */
    private void fillDataByOrderBill(){
        IDataModel model = this.getModel();
        DynamicObject matchScheme = (DynamicObject) model.getValue( "matchscheme" );
        String matchObjectKey = (String) model.getValue( "matchobjectkey" );
        MainEntityType entityType = EntityMetadataCache.getDataEntityType( matchObjectKey );
        String entryName = this.getMatchObjectEntryName();

        // 公共过滤
        QFilter commonFilter = this.getFilterGridValue( "commonfiltergrid" );
        // 自定义过滤
        QFilter customFilter = this.getFilterGridValue( "customfiltergrid" );
        // 先根据过滤条件查询采购订单id和分录id
        Set<Long> orderBillIds = new HashSet<>( 1 );
        // Sets are used because the query returns one row per order entry, so an order id repeats
        // once for each of its entries and is kept only once.
        Set<Long> orderBillEntryIds = new HashSet<>( 1 );
        // 查询数据
        DynamicObjectCollection orderBills = QueryServiceHelper.query( "pm_purorderbill", "billno,id,billentry.id", new QFilter[]{commonFilter, customFilter} );
        for (DynamicObject orderBill : orderBills) {
            orderBillIds.add( orderBill.getLong( "id" ) );
            orderBillEntryIds.add( orderBill.getLong( "billentry.id" ) );
        }
        // 根据订单id和分录id查询关联匹配对象id和分录id
        Map<Long, Map<String, List<Long>>> targetRowMap = BOTPNewHelper.loadAllTargetRowIds( "pm_purorderbill", "billentry", orderBillIds.toArray( new Long[0] ),
                orderBillEntryIds.toArray( new Long[0] ) );

        // 筛选关联的匹配对象分录id
        Set<Long> matchObjectEntryIds = new HashSet<>(8);
        // targetRowMap is keyed by order entry id, and each value maps a target entity key to the
        // target entry ids linked from that order line; only lists under the current match-object
        // key are gathered, so links to other entity types drop out here.
        for (Map<String, List<Long>> value : targetRowMap.values()) {
            List<Long> tarMatchObjectEntryIds = value.get( matchObjectKey );
            if (tarMatchObjectEntryIds != null) {
                matchObjectEntryIds.addAll( tarMatchObjectEntryIds );
            }
        }

        // 根据匹配对象过滤查询逻辑，查询匹配对象数据
        SelectMatchObjectParam selectMatchObjectParam = this.getSelectMatchObjectParam();
        // The scheme's filter for this match object is combined with the linked entry ids, so a
        // line reached through an order link must still pass the match relation's preset and
        // custom filters and the scheme's condition values.
        QFilter matchObjectFilter = buildMatchObjectQueryFilter( matchScheme, matchObjectKey, entityType,
                selectMatchObjectParam.getMatchObjectKeyToConditionValues() );
        QFilter matchObjectIdFilter = new QFilter( entryName + ".id", "in", matchObjectEntryIds );
        // Only id and entry id are read here; the extension handler called below turns this into
        // the working data set whose columns are read later (billid, billentryid, bizdate and the
        // unmatch figures), so this query just fixes which lines take part.
        DataSet matchObjectDataSet = QueryServiceHelper.queryDataSet( "querybill-match", matchObjectKey, "id," + entryName + ".id",
                new QFilter[]{matchObjectFilter, matchObjectIdFilter}, "id" );

        // 获取金额方向
        int amtSign = this.getAmtSign( selectMatchObjectParam );

        // 计算父、子本次匹配数量、本次匹配金额、本次匹配金额（含税）/拆分关系
        String matchRelationNumber = matchScheme.getDynamicObject( "matchrelation" ).getString( "number" );

        // 构建入参
        String matchEntryKey = (String) this.getModel().getValue( "matchentrykey" );
        // The context tells the handler which entity and entry to read, which match relation and
        // match record apply, and the amount direction from getAmtSign; fillDataByMatchObject and
        // returnDataToParent build the same context from the same model fields, so all three calls
        // hand the handler the same settings.
        SelectMatchBillContext context = new SelectMatchBillContext();
        context.setEntityName( matchObjectKey );
        context.setMatchEntryKey( matchEntryKey );
        context.setMatchRelationNumber( matchRelationNumber );
        context.setMatchBillEntryName( entryName );
        context.setMatchRecordId( selectMatchObjectParam.getCurrentMatchRecordId() );
        context.setAmtSign( amtSign );

        // 调用扩展点
        DataSet outDataSet = SelectMatchBillHandlerProxy.fireFieldHandle( context, matchObjectDataSet );
        // The handler output's column names are kept because whether unmatchqty exists decides the
        // group-by, the final select and the zero filter below.
        List<String> fieldNames = Arrays.asList( outDataSet.getRowMeta().getFieldNames() );

        // 构建匹配对象分录id和订单分录id对应关系
        Field[] fields = new Field[2];
        // A two-column link table with one row per (order entry, match-object entry) pair from
        // targetRowMap. A match-object line reached from two order lines appears twice, so after
        // the join its figures are counted under both order lines.
        fields[0] = new Field( "orderentryid", DataType.LongType );
        fields[1] = new Field( "billentryid", DataType.LongType );
        DataSetBuilder dataSetBuilder = Algo.create( "ap.invoicematch.selectorder" ).createDataSetBuilder( new RowMeta( fields ) );
        for (Map.Entry<Long, Map<String, List<Long>>> matchObject : targetRowMap.entrySet()) {
            long orderEntryId = matchObject.getKey();
            List<Long> objectEntryIds = matchObject.getValue().get( matchObjectKey );
            if (objectEntryIds == null) {
                continue;
            }
            for (Long objectEntryId : objectEntryIds) {
                dataSetBuilder.append( new Object[]{orderEntryId, objectEntryId} );
            }
        }

        // 查询数据集
        DataSet orderIdDataSet = dataSetBuilder.build();
        // copy() leaves outDataSet itself unread, and it is closed at the end of the method; the
        // select keeps every handler column and adds orderentryid from the link table.
        DataSet leftJoinDataSet = outDataSet.copy().leftJoin( orderIdDataSet ).on( "billentryid", "billentryid" )
                .select( fieldNames.toArray( new String[0] ), new String[]{"orderentryid"} ).finish();

        // 记录匹配对象id和分录id (按时间和id排序）
        Map<Long, List<Long>> orderEntryId2MatchObjectIdMap = new HashMap<>( 2 );
        Map<Long, List<Long>> orderEntryId2MatchObjectEntryIdMap = new HashMap<>( 2 );
        // Rows are ordered by bizdate then billid before the id lists are collected, so each order
        // line's lists hold its match-object lines oldest first; returnDataToParent spends a row's
        // current-match quantity or amount over those lines in this order. copy() is taken so
        // leftJoinDataSet can still feed the group-by that follows.
        DataSet tempDataSet = leftJoinDataSet.copy().orderBy( new String[]{"bizdate", "billid"} );
        // getOrDefault plus put creates the list on an order entry's first row and reuses it
        // afterwards; the two maps are filled from the same row each time, so position n of the
        // bill-id list pairs with position n of the entry-id list.
        for (Row row : tempDataSet) {
            long orderEntryId = row.getLong( "orderentryid" );
            List<Long> matchObjectId = orderEntryId2MatchObjectIdMap.getOrDefault( orderEntryId, new ArrayList<>(8) );
            matchObjectId.add( row.getLong( "billid" ) );
            orderEntryId2MatchObjectIdMap.put( orderEntryId, matchObjectId );
            List<Long> matchObjectEntryId = orderEntryId2MatchObjectEntryIdMap.getOrDefault( orderEntryId, new ArrayList<>(8) );
            matchObjectEntryId.add( row.getLong( "billentryid" ) );
            orderEntryId2MatchObjectEntryIdMap.put( orderEntryId, matchObjectEntryId );
        }

        // 求和出字段
        DataSet sumDataSet;
        // Quantity columns are summed only when the handler output has unmatchqty; otherwise the
        // sums and the final select cover amount columns only, and the zero filter below switches
        // to the tax-inclusive amount.
        if (fieldNames.contains( "unmatchqty" )) {
            sumDataSet = leftJoinDataSet.groupBy( new String[]{"orderentryid"} ).sum( "unmatchqty" ).sum( "unmatchbaseqty" )
                    .sum( "unmatchamt" ).sum( "unmatchlocalamt" ).sum( "unmatchtax" ).sum( "unmatchlocaltax" )
                    .sum( "unmatchtotalamt" ).sum( "unmatchlocaltotalamt" ).finish();
        } else {
            sumDataSet = leftJoinDataSet.groupBy( new String[]{"orderentryid"} ).sum( "unmatchamt" ).sum( "unmatchlocalamt" )
                    .sum( "unmatchtax" ).sum( "unmatchlocaltax" )
                    .sum( "unmatchtotalamt" ).sum( "unmatchlocaltotalamt" ).finish();
        }

        // 订单匹配字段
        Set<String> orderFields = new HashSet<>( 8 );
        // Fixed order columns are aliased to the names used downstream: billentryid is the join
        // key against orderentryid, and the other aliases become grid fields once _s is appended.
        // A set is used, so a mapped column producing an identical expression is selected only
        // once.
        orderFields.add( "id as billid" );
        orderFields.add( "billentry.id as billentryid" );
        orderFields.add( "billentry.seq as seq" );
        orderFields.add( "billentry.invqty as invqty" );
        orderFields.add( "billentry.invbaseqty as invbaseqty" );
        orderFields.add( "billentry.performamount as performamount" );
        // 查询订单匹配字段映射关系
        MatchFieldMapping orderFieldMapping = MatchFieldMappingServiceHelper.loadMatchFieldMappingBySourceBillType( "pm_purorderbill" );
        Map<String, FieldColumnMapping> srcColumnMapping = orderFieldMapping.getSrcColumnMapping();
        // Each mapped order column is selected under the part of its simple target column before
        // the first underscore; for a target named abc_def the alias is abc. These aliases are
        // what the grid copy later matches against _s fields.
        for (Map.Entry<String, FieldColumnMapping> srcColumn : srcColumnMapping.entrySet()) {
            FieldColumnMapping value = srcColumn.getValue();
            String[] targetKey = value.getSimpleTargetColumn().split( "_" );
            orderFields.add( value.getSourceColumn() + " as " + targetKey[0] );
        }

        // 查询采购订单数据（按id和分录seq排序）
        DataSet orderDataSet = QueryServiceHelper.queryDataSet( "querybill_match", "pm_purorderbill", String.join( ",", orderFields ),
                new QFilter[]{new QFilter( "id", "in", orderBillIds ), new QFilter( "billentry.id", "in", orderBillEntryIds )}, "id desc,billentry.seq" );

        DataSet finalDataSet;
        // The left join keeps every order line and attaches its summed unmatch values by
        // billentryid = orderentryid; the select lists the same sum columns as the group-by above,
        // which is why both branches test the same condition.
        if (fieldNames.contains( "unmatchqty" )) {
            finalDataSet = orderDataSet.leftJoin( sumDataSet ).on( "billentryid", "orderentryid" )
                    .select( orderDataSet.getRowMeta().getFieldNames(), new String[]{"unmatchqty", "unmatchbaseqty",
                    "unmatchamt", "unmatchlocalamt", "unmatchtax", "unmatchlocaltax", "unmatchtotalamt", "unmatchlocaltotalamt"} ).finish();
        } else {
            finalDataSet = orderDataSet.leftJoin( sumDataSet ).on( "billentryid", "orderentryid" )
                    .select( orderDataSet.getRowMeta().getFieldNames(), new String[]{"unmatchamt", "unmatchlocalamt",
                            "unmatchtax", "unmatchlocaltax", "unmatchtotalamt", "unmatchlocaltotalamt"} ).finish();
        }
        // Field metadata of the dialog's entry entity; a result column is copied only if the entry
        // has a field with the same name plus _s, so for example billid is written only if
        // billid_s exists.
        Map<String, IDataEntityProperty> metadataFields = ((EntityType) model.getDataEntityType().getAllEntities().get( "entry" )).getFields();

        List<String> finalFieldNames = Arrays.stream( finalDataSet.getRowMeta().getFieldNames() ).collect( Collectors.toList() );
        finalFieldNames.removeIf( next -> metadataFields.get( next + "_s" ) == null );

        if (fieldNames.contains( "unmatchqty" )) {
            // Order lines whose summed unmatched quantity, or tax-inclusive amount when no
            // quantity is tracked, is zero are dropped, so the grid lists only lines with
            // something left to match.
            finalDataSet = finalDataSet.filter( "unmatchqty <> 0" );
        } else {
            finalDataSet = finalDataSet.filter( "unmatchtotalamt <> 0" );
        }

        // 填充数据到单据体
        TableValueSetter vs = new TableValueSetter();
        Iterator<Row> iterator = finalDataSet.iterator();
        // i counts only rows actually written, so rows skipped for lacking linked lines leave no
        // gaps in the grid's row indexes.
        int i = 0;
        while (iterator.hasNext()) {
            Row row = iterator.next();
            long orderEntryId = row.getLong( "billentryid" );

            List<Long> matchObjectId = orderEntryId2MatchObjectIdMap.get( orderEntryId );
            // An order line absent from the id map has no linked line that survived the scheme
            // filter and the handler, and gets no grid row.
            if (ObjectUtils.isEmpty( matchObjectId )) {
                continue;
            }
            // Bill ids and entry ids are stored as comma-joined strings in matching order, for
            // example 101,102 with 5001,5002; returnDataToParent splits them again with
            // Long.valueOf, so they must remain plain comma-separated numbers.
            vs.set( "matchobjectid_s", String.join( ",", matchObjectId.stream().map( String::valueOf ).toArray( String[]::new ) ), i );
            List<Long> matchObjectEntryId = orderEntryId2MatchObjectEntryIdMap.get( orderEntryId );
            vs.set( "matchobjectentryid_s", String.join( ",", matchObjectEntryId.stream().map( String::valueOf ).toArray( String[]::new ) ), i );
            for (String fieldName : finalFieldNames) {
                vs.set( fieldName + "_s", row.get( fieldName ), i );
            }
            // Current-match fields start equal to the summed unmatched values, so confirming
            // without edits matches everything open on the line; quantity fields are set only when
            // the quantity column survived the _s check.
            if (finalFieldNames.contains( "unmatchqty" )) {
                vs.set( "curmatchqty_s", row.get( "unmatchqty" ), i );
                vs.set( "curmatchbaseqty_s", row.get( "unmatchbaseqty" ), i );
            }
            vs.set( "curmatchamt_s", row.get( "unmatchamt" ), i );
            vs.set( "curmatchlocalamt_s", row.get( "unmatchlocalamt" ), i );
            vs.set( "curmatchtax_s", row.get( "unmatchtax" ), i );
            vs.set( "curmatchlocaltax_s", row.get( "unmatchlocaltax" ), i );
            vs.set( "curmatchtotalamt_s", row.get( "unmatchtotalamt" ), i );
            vs.set( "curmatchlocaltotalamt_s", row.get( "unmatchlocaltotalamt" ), i );
            i++;
        }
        // deleteEntryData runs before the batch insert so rows of an earlier query never mix with
        // the new ones; the rows are created in one batch between beginInit and endInit and then
        // the entry is refreshed in the view.
        outDataSet.close();
        model.deleteEntryData( "entry" );
        model.beginInit();
        ((AbstractFormDataModel)model).batchCreateNewEntryRow( "entry", vs );
        model.endInit();
        this.getView().updateView( "entry" );
    }

    /**
     * 根据匹配对象数据集生成采购订单数据
     */
    private void fillDataByMatchObject() {
        // Works the other way round: match-object lines passing the scheme filter are traced up to
        // their nearest purchase-order source lines, those orders are narrowed by the two filter
        // grids, and only match-object lines whose source line survived are kept and summed per
        // order line.
        IDataModel model = this.getModel();
        DynamicObject matchScheme = (DynamicObject) model.getValue("matchscheme");
        String matchObjectKey = (String) model.getValue("matchobjectkey");
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(matchObjectKey);
        // Unlike fillDataByOrderBill, this path always sums the quantity columns, does not set the
        // current-match fields, selects no seq or performamount, and applies no zero filter to the
        // final rows.
        String entryName = this.getMatchObjectEntryName();

        // 匹配对象根据匹配对象方案的过滤查询
        SelectMatchObjectParam selectMatchObjectParam = this.getSelectMatchObjectParam();
        QFilter matchObjectFilter = buildMatchObjectQueryFilter(matchScheme, matchObjectKey, entityType,
                selectMatchObjectParam.getMatchObjectKeyToConditionValues());
        // 查询数据
        DataSet matchObjectIdDataSet = QueryServiceHelper.queryDataSet("querybill-match", matchObjectKey,
                "id," + entryName + ".id", new QFilter[]{matchObjectFilter}, "id");

        // 记录匹配对象id和分录id
        Set<Long> matchObjectIds = new HashSet<>(8);
        Set<Long> matchObjectEntryIds = new HashSet<>(8);
        // One row per match-object line that passes the scheme filter; the two sets feed the
        // upstream link lookup.
        for (Row row : matchObjectIdDataSet) {
            matchObjectIds.add(row.getLong("id"));
            matchObjectEntryIds.add(row.getLong(entryName + ".id"));
        }

        // 通过匹配对象id和分录查询关联的采购订单id和分录id
        Map<Long, Long> purOrderBills = BOTPNewHelper.loadNearSourceRowIds(matchObjectKey, entryName, matchObjectIds.toArray(new Long[0]),
                matchObjectEntryIds.toArray(new Long[0]), "pm_purorderbill");

        // 用户根据公共、自定义条件筛选采购订单数据
        QFilter commonFilter = this.getFilterGridValue("commonfiltergrid");
        QFilter customFilter = this.getFilterGridValue("customfiltergrid");
        // The link map goes from match-object entry id to one source order entry id; its values
        // restrict the order query, so only orders linked to a qualifying match-object line and
        // passing both filter grids come back.
        QFilter idFilter = new QFilter("billentry.id", "in", purOrderBills.values());
        DynamicObjectCollection orderBills = QueryServiceHelper.query("pm_purorderbill", "id,billentry.id", new QFilter[]{commonFilter, customFilter, idFilter});

        // 记录订单id和分录id
        Set<Long> orderBillIds = new HashSet<>(8);
        Set<Long> orderBillEntryIds = new HashSet<>(8);
        for (DynamicObject orderBill : orderBills) {
            orderBillIds.add(orderBill.getLong("id"));
            orderBillEntryIds.add(orderBill.getLong("billentry.id"));
        }

        // 记录匹配对象分录和采购订单分录关系
        Map<Long, Long> matchObjectEntryId2OrderBillEntryId = new HashMap<>(8);
        // Links whose order line was filtered out are dropped here; the keys that remain are the
        // only match-object lines queried again below.
        for (Map.Entry<Long, Long> map : purOrderBills.entrySet()) {
            long orderEntryId = map.getValue();
            if (orderBillEntryIds.contains(orderEntryId)) {
                matchObjectEntryId2OrderBillEntryId.put(map.getKey(), orderEntryId);
            }
        }

        // 查询匹配对象数据
        DataSet matchObjectDataSet = QueryServiceHelper.queryDataSet("querybill-match", matchObjectKey, "id," + entryName + ".id",
                new QFilter[]{new QFilter(entryName + ".id", "in", matchObjectEntryId2OrderBillEntryId.keySet())}, "id");

        // 计算父、子本次匹配数量、本次匹配金额、本次匹配金额（含税）/拆分关系
        // 构建入参
        String matchRelationNumber = matchScheme.getDynamicObject("matchrelation").getString("number");
        // Same context settings as in fillDataByOrderBill, built from the same model fields and
        // parameter.
        String matchEntryKey = (String) this.getModel().getValue("matchentrykey");
        SelectMatchBillContext context = new SelectMatchBillContext();
        context.setEntityName(matchObjectKey);
        context.setMatchEntryKey(matchEntryKey);
        context.setMatchRelationNumber(matchRelationNumber);
        context.setMatchBillEntryName(entryName);
        context.setAmtSign(this.getAmtSign(selectMatchObjectParam));
        context.setMatchRecordId(selectMatchObjectParam.getCurrentMatchRecordId());

        // 调用扩展点
        DataSet outDataSet = SelectMatchBillHandlerProxy.fireFieldHandle(context, matchObjectDataSet);

        // 构建匹配对象分录id和订单分录id对应关系
        Field[] fields = new Field[2];
        fields[0] = new Field( "orderentryid", DataType.LongType );
        fields[1] = new Field( "billentryid", DataType.LongType );
        // Each surviving link becomes one (orderentryid, billentryid) row; because the map holds
        // one source per match-object line, each handler row joins to at most one order line on
        // this path.
        DataSetBuilder dataSetBuilder = Algo.create("ap.invoicematch.selectorder").createDataSetBuilder(new RowMeta(fields));
        for (Map.Entry<Long, Long> map : matchObjectEntryId2OrderBillEntryId.entrySet()) {
            long matchObjectEntryId = map.getKey();
            long orderBillEntryId = map.getValue();
            dataSetBuilder.append(new Object[]{orderBillEntryId, matchObjectEntryId});
        }

        // 查询数据集
        DataSet orderIdDataSet = dataSetBuilder.build();
        DataSet leftJoinDataSet = outDataSet.copy().leftJoin(orderIdDataSet).on("billentryid", "billentryid")
                .select(outDataSet.getRowMeta().getFieldNames(), new String[]{"orderentryid"}).finish();

        // 记录匹配对象id和分录id (按时间和id排序）
        Map<Long, List<Long>> orderEntryId2MatchObjectIdMap = new HashMap<>();
        Map<Long, List<Long>> orderEntryId2MatchObjectEntryIdMap = new HashMap<>();
        // Same bizdate, billid ordering as the other path; it fixes the order in which confirm
        // spends a row's quantity or amount over its lines.
        DataSet tempDataSet = leftJoinDataSet.copy().orderBy(new String[]{"bizdate", "billid"});
        for (Row row : tempDataSet) {
            long orderEntryId = row.getLong("orderentryid");
            List<Long> matchObjectId = orderEntryId2MatchObjectIdMap.getOrDefault(orderEntryId, new ArrayList<>(8));
            matchObjectId.add(row.getLong("billid"));
            orderEntryId2MatchObjectIdMap.put(orderEntryId, matchObjectId);
            List<Long> matchObjectEntryId = orderEntryId2MatchObjectEntryIdMap.getOrDefault(orderEntryId, new ArrayList<>(8));
            matchObjectEntryId.add(row.getLong("billentryid"));
            orderEntryId2MatchObjectEntryIdMap.put(orderEntryId, matchObjectEntryId);
        }

        // 求和出字段
        DataSet sumDataSet = leftJoinDataSet.groupBy(new String[]{"orderentryid"}).sum("unmatchqty").sum("unmatchbaseqty")
                .sum("unmatchamt").sum("unmatchlocalamt").sum("unmatchtax").sum("unmatchlocaltax")
                .sum("unmatchtotalamt").sum("unmatchlocaltotalamt").finish();

        // 订单匹配字段
        Set<String> orderFields = new HashSet<>( 8 );
        // No seq or performamount column is selected here, so those grid fields stay unset on this
        // path; order lines come back sorted by id descending then entry id.
        orderFields.add( "id as billid" );
        orderFields.add( "billentry.id as billentryid" );
        orderFields.add( "billentry.invqty as invqty" );
        orderFields.add( "billentry.invbaseqty as invbaseqty" );
        // 查询订单匹配字段映射关系
        MatchFieldMapping orderFieldMapping = MatchFieldMappingServiceHelper.loadMatchFieldMappingBySourceBillType( "pm_purorderbill" );
        Map<String, FieldColumnMapping> srcColumnMapping = orderFieldMapping.getSrcColumnMapping();
        for (Map.Entry<String, FieldColumnMapping> srcColumn : srcColumnMapping.entrySet()) {
            FieldColumnMapping value = srcColumn.getValue();
            String[] targetKey = value.getSimpleTargetColumn().split( "_" );
            orderFields.add( value.getSourceColumn() + " as " + targetKey[0] );
        }

        // 查询采购订单数据（按id和分录id排序）
        DataSet orderDataSet = QueryServiceHelper.queryDataSet( "querybill_match", "pm_purorderbill", String.join( ",", orderFields ),
                new QFilter[]{new QFilter( "id", "in", orderBillIds ), new QFilter( "billentry.id", "in", orderBillEntryIds )}, "id desc,billentry.id" );

        // 查询订单数据和求和字段的数据集
        DataSet finalDataSet = orderDataSet.leftJoin(sumDataSet).on("billentryid", "orderentryid")
                .select(orderDataSet.getRowMeta().getFieldNames(), new String[]{"unmatchqty", "unmatchbaseqty",
                        "unmatchamt", "unmatchlocalamt", "unmatchtax", "unmatchlocaltax", "unmatchtotalamt", "unmatchlocaltotalamt"}).finish();

        // Same _s rule as the other path: only result columns with a grid field of the same name
        // plus _s are copied.
        Map<String, IDataEntityProperty> metadataFields = ((EntityType) model.getDataEntityType().getAllEntities().get( "entry" )).getFields();

        List<String> fieldNames = Arrays.stream( finalDataSet.getRowMeta().getFieldNames() ).collect( Collectors.toList() );
        fieldNames.removeIf( next -> metadataFields.get( next + "_s" ) == null );

        // 填充数据到单据体
        TableValueSetter vs = new TableValueSetter();
        Iterator<Row> iterator = finalDataSet.iterator();
        int i = 0;
        while (iterator.hasNext()) {
            Row row = iterator.next();
            // Rows without linked lines are skipped and i advances only on written rows; only the
            // _s columns and the two id strings are set, so the current-match fields are not
            // filled here.
            long orderEntryId = row.getLong("billentryid");
            List<Long> matchObjectId = orderEntryId2MatchObjectIdMap.get(orderEntryId);
            if (ObjectUtils.isEmpty(matchObjectId)) {
                continue;
            }
            for (String fieldName : fieldNames) {
                vs.set(fieldName + "_s", row.get(fieldName), i);
            }
            vs.set("matchobjectid_s", String.join(",", matchObjectId.stream().map(String::valueOf).toArray(String[]::new)), i);
            List<Long> matchObjectEntryId = orderEntryId2MatchObjectEntryIdMap.get(orderEntryId);
            vs.set("matchobjectentryid_s", String.join(",", matchObjectEntryId.stream().map(String::valueOf).toArray(String[]::new)), i);
            i++;
        }
        // The old rows are removed before the batch insert; captions are refreshed here and again
        // by fillGridData once this method returns.
        outDataSet.close();
        model.deleteEntryData( "entry" );
        ((AbstractFormDataModel)model).batchCreateNewEntryRow( "entry", vs );
        updateFieldCaption();
    }

    /**
     * 关闭选择单据页面，返回匹配结果到父页面处理提交操作
     */
    private void returnDataToParent() {
        // Turns the selected grid rows into MatchBillResult objects for the parent view. After
        // validation it re-reads the linked match-object lines through the extension handler, so
        // the figures used are the handler's per-line values and not the per-order sums in the
        // grid, then takes one of two routes: a single result, or rule-based allocation across
        // several invoice lines.
        IDataModel model = this.getModel();
        EntryGrid entryGrid = this.getControl( "entry" );
        int[] selectRows = entryGrid.getSelectRows();
        // With nothing selected the user gets a tip and the dialog stays open.
        if (selectRows.length == 0) {
            this.getView().showTipNotification( ResManager.loadKDString( "请选择数据。", "SelectOrderBillEdit_01", "fi-ap-formplugin") );
            return;
        }
        String matchObjectKey = (String) model.getValue( "matchobjectkey" );
        DynamicObject matchScheme = (DynamicObject) model.getValue( "matchscheme" );

        // 获取业务类型，匹配数量：qty，金额：amt
        String matchRelationNumber = matchScheme.getDynamicObject( "matchrelation" ).getString( "number" );
        // bizType comes from the match relation reloaded by number; it decides which field must be
        // filled here and which branch the splits below take.
        DynamicObject matchRelation = MatchRelationServiceHelper.loadSingleMatchRelationByNumber( matchRelationNumber );
        String bizType = InvoiceMatchHelper.getMatchObjectBizType( matchRelation, matchObjectKey );

        // 判断业务类型校验对应的匹配数量/金额必填
        String validateField;
        // Quantity-type relations require a non-zero current-match quantity on each selected row,
        // all others a non-zero current-match amount; the field's display name is put into the
        // message.
        if (MatchBizType.QTY.VALUE().equals( bizType )) {
            validateField = "curmatchqty_s";
        } else {
            validateField = "curmatchamt_s";
        }

        FieldEdit field = this.getControl( validateField );
        String localeValue = field.getDisplayName().getLocaleValue();
        for (int index : selectRows) {
            DynamicObject entryRow = model.getEntryRowEntity( "entry", index );
            // 判断本次匹配数量/金额是否为0
            if (entryRow.getBigDecimal( validateField ).compareTo( BigDecimal.ZERO ) == 0) {
                this.getView().showTipNotification( String.format( ResManager.loadKDString( "请填写“%1$s”。", "SelectOrderBillEdit_02", "fi-ap-formplugin" ), localeValue ) );
                return;
            }
        }

        // 获取相关参数
        String matchEntryKey = (String) model.getValue( "matchentrykey" );
        SelectMatchObjectParam selectMatchObjectParam = this.getSelectMatchObjectParam();
        String entryName = this.getMatchObjectEntryName();

        // 获取匹配字段
        MatchFieldMapping matchFieldMapping = MatchFieldMappingServiceHelper.loadMatchFieldMappingBySourceBillType( matchObjectKey );
        List<String> matchObjectFieldKeys = new ArrayList<>( 8 );
        Map<String, FieldColumnMapping> srcColumnMapping = matchFieldMapping.getSrcColumnMapping();
        for (Map.Entry<String, FieldColumnMapping> srcColumn : srcColumnMapping.entrySet()) {
            String simpleTargetColumn = srcColumn.getValue().getSimpleTargetColumn();
            String[] simpleTargetKey = simpleTargetColumn.split( "_" );
            matchObjectFieldKeys.add( simpleTargetKey[0] );
        }
        // 过滤选单页面有的匹配字段
        Map<String, IDataEntityProperty> metadataFields = ((EntityType) MetadataServiceHelper.getDataEntityType( "ap_selectbill" ).getAllEntities().get( "entry" )).getFields();
        matchObjectFieldKeys.removeIf( next -> metadataFields.get( next + "_s" ) == null );
        matchObjectFieldKeys.add( "billid" );
        matchObjectFieldKeys.add( "billentryid" );

        // 收集选中行原匹配对象和分录id
        Set<Long> matchObjectIds = new HashSet<>(8);
        Set<Long> matchObjectEntryIds = new HashSet<>(8);
        for (int index : selectRows) {
            DynamicObject entryRow = model.getEntryRowEntity( "entry", index );
            String matchObjectIdStr = entryRow.getString( "matchobjectid_s" );
            String macthObjectEntryIdStr = entryRow.getString( "matchobjectentryid_s" );
            matchObjectIds.addAll( Arrays.stream( matchObjectIdStr.split( "," ) ).map( Long::valueOf ).collect( Collectors.toSet() ) );
            matchObjectEntryIds.addAll( Arrays.stream( macthObjectEntryIdStr.split( "," ) ).map( Long::valueOf ).collect( Collectors.toSet() ) );
        }

        // 查询匹配对象数据
        DataSet matchObjectDataSet = QueryServiceHelper.queryDataSet( "querybill-match", matchObjectKey, "id," + entryName + ".id",
                new QFilter[]{new QFilter( entryName + ".id", "in", matchObjectEntryIds ), new QFilter( "id", "in", matchObjectIds )}, "id" );

        // 计算父、子本次匹配数量、本次匹配金额、本次匹配金额（含税）/拆分关系
        // 构建入参
        SelectMatchBillContext context = new SelectMatchBillContext();
        context.setEntityName( matchObjectKey );
        context.setMatchEntryKey( matchEntryKey );
        context.setMatchRelationNumber( matchRelationNumber );
        context.setMatchBillEntryName( entryName );
        context.setAmtSign( this.getAmtSign( selectMatchObjectParam ) );
        context.setMatchRecordId( selectMatchObjectParam.getCurrentMatchRecordId() );

        // 调用扩展点
        DataSet outDataSet = SelectMatchBillHandlerProxy.fireFieldHandle( context, matchObjectDataSet );

        // 构建匹配对象分录id和匹配对象数据行对应关系
        Map<Long, Row> matchObjectEntryId2RowMap = new HashMap<>( 8 );
        // Handler rows are indexed by entry id; a copy is iterated so outDataSet stays available
        // for its row meta and for close. The Row objects are kept after iteration and read later
        // by field name.
        for (Row row : outDataSet.copy()) {
            matchObjectEntryId2RowMap.put( row.getLong( "billentryid" ), row );
        }

        // 扩展点返回的字段
        List<String> fieldNames = Arrays.asList( outDataSet.getRowMeta().getFieldNames() );
        // Whole-bill mode (TOTAL) always produces one result; detail mode does the same when
        // exactly one invoice line was passed, and only detail mode with several lines goes
        // through the rule engine.
        String matchMode = selectMatchObjectParam.getMatchMode();
        Map<Long, SelectMatchObjectDetailParam> detailParams = selectMatchObjectParam.getDetailParams();

        List<MatchBillResult> matchBillResults = new ArrayList<>( 1 );

        // 单选 或 生单（单选）
        if (MatchMode.TOTAL.getValue().equals( matchMode ) || (MatchMode.DETAIL.getValue().equals( matchMode ) && detailParams.size() == 1)) {
            // 匹配结果
            MatchBillResult result = new MatchBillResult();
            // The single result collects data for every selected row. In detail mode the lone
            // invoice entry id is recorded; the loop runs once because the branch requires exactly
            // one detail entry.
            result.setMatchEntryName( matchEntryKey );
            // 生单匹配赋值分录id
            if (MatchMode.DETAIL.getValue().equals( matchMode )) {
                Set<Long> invoiceEntryIdSet = detailParams.keySet();
                for (Long invoiceEntryId : invoiceEntryIdSet) {
                    result.setInvoiceEntryId( invoiceEntryId );
                }
            }

            List<MatchBillData> matchBillDataList = new ArrayList<>( 8 );
            // For each selected row, its current-match quantity and amount act as running
            // remainders spent over the row's linked lines in stored order; once the remainder
            // relevant to the business type reaches zero, later lines of that row get no
            // MatchBillData.
            for (int index : selectRows) {
                DynamicObject entryRow = model.getEntryRowEntity( "entry", index );
                BigDecimal curMatchQty = entryRow.getBigDecimal( "curmatchqty_s" );
                BigDecimal curMatchBaseQty = entryRow.getBigDecimal( "curmatchbaseqty_s" );
                BigDecimal curMatchAmt = entryRow.getBigDecimal( "curmatchamt_s" );

                // 获取匹配对象分录id
                String macthObjectEntryIdStr = entryRow.getString( "matchobjectentryid_s" );
                List<Long> rowMatchObjectEntryIds = Arrays.stream( macthObjectEntryIdStr.split( "," ) ).map( Long::valueOf ).collect( Collectors.toList() );

                for (Long rowMatchObjectEntryId : rowMatchObjectEntryIds) {
                    Row row = matchObjectEntryId2RowMap.get( rowMatchObjectEntryId );
                    // 存在本次匹配数量/金额
                    if ((curMatchQty.compareTo( BigDecimal.ZERO ) != 0 && MatchBizType.QTY.VALUE().equals( bizType )) || (curMatchAmt.compareTo( BigDecimal.ZERO ) != 0 && MatchBizType.AMT.VALUE().equals( bizType ))) {
                        MatchBillData billData = new MatchBillData();
                        Map<String, Object> billDataMap = new HashMap<>( 8 );
                        // 获取未匹配数量、未匹配金额、未匹配金额（含税）
                        BigDecimal unMatchQty = fieldNames.contains( "unmatchqty" ) ? row.getBigDecimal( "unmatchqty" ) : BigDecimal.ZERO;
                        BigDecimal unMatchBaseQty = fieldNames.contains( "unmatchbaseqty" ) ? row.getBigDecimal( "unmatchbaseqty" ) : BigDecimal.ZERO;
                        BigDecimal unMatchAmt = fieldNames.contains( "unmatchamt" ) ? row.getBigDecimal( "unmatchamt" ) : BigDecimal.ZERO;
                        BigDecimal unMatchLocalAmt = fieldNames.contains( "unmatchlocalamt" ) ? row.getBigDecimal( "unmatchlocalamt" ) : BigDecimal.ZERO;
                        BigDecimal unMatchTax = fieldNames.contains( "unmatchtax" ) ? row.getBigDecimal( "unmatchtax" ) : BigDecimal.ZERO;
                        BigDecimal unMatchLocalTax = fieldNames.contains( "unmatchlocaltax" ) ? row.getBigDecimal( "unmatchlocaltax" ) : BigDecimal.ZERO;
                        BigDecimal unMatchTotalAmt = fieldNames.contains( "unmatchtotalamt" ) ? row.getBigDecimal( "unmatchtotalamt" ) : BigDecimal.ZERO;
                        BigDecimal unMatchLocalTotalAmt = fieldNames.contains( "unmatchlocaltotalamt" ) ? row.getBigDecimal( "unmatchlocaltotalamt" ) : BigDecimal.ZERO;
                        // 本次匹配金额、本次匹配金额（含税）、本次匹配税额
                        BigDecimal rowCurMatchAmt = BigDecimal.ZERO;
                        BigDecimal rowCurMatchTax = BigDecimal.ZERO;
                        BigDecimal rowCurMatchTotalAmt = BigDecimal.ZERO;

                        // Quantity split, worked through: with 10 to match and lines holding 6 and
                        // 8 unmatched, the first line takes 6 (same sign, smaller value), leaving
                        // 4; the second takes 4, and any further line is skipped because the
                        // remainder is zero. When signs differ, the line's whole unmatched
                        // quantity is taken.
                        if ((curMatchQty.compareTo( BigDecimal.ZERO ) != 0 && MatchBizType.QTY.VALUE().equals( bizType ))) {
                            // 判断本次匹配数量和未匹配数量核销金额方向是否一致
                            BigDecimal rowCurMatchQty;
                            if (curMatchQty.signum() == unMatchQty.signum()) {
                                rowCurMatchQty = curMatchQty.compareTo( unMatchQty ) > 0 ? unMatchQty : curMatchQty;
                            } else {
                                rowCurMatchQty = unMatchQty;
                            }

                            // curMatchQty is lowered by what this line took, so the next line of
                            // the same row works from the reduced remainder.
                            billData.setCurMatchQty( rowCurMatchQty );
                            curMatchQty = curMatchQty.subtract( rowCurMatchQty );

                            // A line taken in full copies all its unmatched figures, base quantity
                            // and local amounts included, so no conversion or rounding is applied
                            // and the line closes exactly.
                            if (rowCurMatchQty.compareTo( unMatchQty ) == 0) {
                                // 行本次匹配数量和未匹配数量一致，本次匹配基本单位数量和未匹配基本单位数量也一致
                                BigDecimal rowCurMatchBaseQty = unMatchBaseQty;
                                // The base remainder is lowered by the line's full base quantity
                                // as well, keeping it in step with the quantity remainder for any
                                // later partial line.
                                curMatchBaseQty = curMatchBaseQty.subtract( rowCurMatchBaseQty );
                                // 直接取值
                                billData.setCurMatchBaseQty( rowCurMatchBaseQty );
                                billData.setCurMatchAmt( unMatchAmt );
                                billData.setCurMatchTax( unMatchTax );
                                billData.setCurMatchTotalAmt( unMatchTotalAmt );
                                billData.setCurMatchLocalAmt( unMatchLocalAmt );
                                billData.setCurMatchLocalTax( unMatchLocalTax );
                                billData.setCurMatchLocalTotalAmt( unMatchLocalTotalAmt );
                            } else {
                                // 判断本次匹配基本单位数量和未匹配基本单位数量核销金额方向是否一致
                                BigDecimal rowCurMatchBaseQty;
                                // For a partial line the base quantity is split by the same
                                // sign-and-minimum rule from its own running remainder; it is not
                                // converted from the allocated quantity.
                                if (curMatchBaseQty.signum() == unMatchBaseQty.signum()) {
                                    rowCurMatchBaseQty = curMatchBaseQty.compareTo( unMatchBaseQty ) > 0 ? unMatchBaseQty : curMatchBaseQty;
                                } else {
                                    rowCurMatchBaseQty = unMatchBaseQty;
                                }
                                billData.setCurMatchBaseQty( rowCurMatchBaseQty );
                                curMatchBaseQty = curMatchBaseQty.subtract( rowCurMatchBaseQty );

                                // 本次匹配金额、本次匹配金额（含税）、本次匹配税额、本次匹配本位币金额、本次匹配本位币金额（含税）、本次匹配本位币税额
                                // 获取实际单价
                                BigDecimal actPrice = fieldNames.contains( "actprice" ) ? row.getBigDecimal( "actprice" ) : BigDecimal.ZERO;
                                // 除以 100转换为百分数
                                BigDecimal taxRate = row.getBigDecimal( "taxrate" ).divide(BigDecimal.valueOf( 100 ), 2, RoundingMode.HALF_UP);

                                // 获取币种中金额精度
                                DynamicObject currency = (DynamicObject) model.getValue( "currency_s" );
                                // Amount and price precision come from the currency_s value and go
                                // to the calculator; the tax below is rounded to the same amount
                                // precision.
                                int precision = currency.getInt( "amtprecision" );
                                int pricePrecision = currency.getInt( "priceprecision" );

                                // 创建本次匹配金额计算参数
                                CalCurMatchAmtParam param = new CalCurMatchAmtParam();
                                // The calculator receives the allocated quantity, prices, discount
                                // settings and the tax rate as a fraction (13 becomes 0.13 after
                                // dividing by 100 at scale 2) and returns the amount before tax;
                                // tax is that amount times the rate and the total is their sum, so
                                // 100.00 at 13 gives 13.00 tax and 113.00 total.
                                param.setActPrice( actPrice );
                                param.setCurMatchQty( rowCurMatchQty );
                                param.setDiscountMode( row.getString( "discountmode" ) );
                                param.setDiscountRate( row.getBigDecimal( "discountrate" ) );
                                param.setDiscountAmt( row.getBigDecimal( "discountamt" ) );
                                param.setTaxRate( taxRate );
                                param.setPrecision( precision );
                                param.setPricePrecision( pricePrecision );
                                param.setPrice( row.getBigDecimal( "price" ) );

                                // 设置本次匹配金额、本次匹配金额（含税）、本次匹配税额
                                InvoiceMatchCurMatchAmtCalculator calculator = new InvoiceMatchCurMatchAmtCalculator(param);
                                rowCurMatchAmt = calculator.calculate();
                                billData.setCurMatchAmt( rowCurMatchAmt );
                                rowCurMatchTax = rowCurMatchAmt.multiply( taxRate ).setScale( precision, RoundingMode.HALF_UP );
                                billData.setCurMatchTax( rowCurMatchTax );
                                rowCurMatchTotalAmt = rowCurMatchAmt.add( rowCurMatchTax );
                                billData.setCurMatchTotalAmt( rowCurMatchTotalAmt );

                                // 设置汇率、报价方式、本位币精度、本次匹配本位币金额、本次匹配本位币金额（含税）、本次匹配本位币税额
                                BigDecimal exchangeRate = row.getBigDecimal( "exchangerate" );
                                // A zero exchange rate is treated as 1, so the local figures then
                                // equal the original-currency ones instead of becoming zero or
                                // failing the division.
                                if (exchangeRate.compareTo( BigDecimal.ZERO ) == 0) {
                                    exchangeRate = new BigDecimal(1);
                                }
                                // 获取本位币精度
                                int basePrecision = ((DynamicObject) model.getValue( "basecurrency_s" )).getInt( "amtprecision" );

                                BigDecimal curMatchLocalAmt;
                                BigDecimal curMatchLocalTax;
                                BigDecimal curMatchLocalTotalAmt;
                                // Local figures use the base currency's precision. With quotation
                                // 1 the amounts are divided by the rate; otherwise, or when the
                                // handler output has no quotation column, they are multiplied:
                                // 100.00 at rate 7 gives 700.00 multiplied and 14.29 divided at
                                // precision 2. Here the local total is converted on its own rather
                                // than summed.
                                if (fieldNames.contains( "quotation" )) {
                                    String quotation = row.getString( "quotation" );
                                    // 汇率 1:N
                                    if ("1".equals( quotation )) {
                                        curMatchLocalAmt = rowCurMatchAmt.divide( exchangeRate, basePrecision, RoundingMode.HALF_UP );
                                        curMatchLocalTax = rowCurMatchTax.divide( exchangeRate, basePrecision, RoundingMode.HALF_UP );
                                        curMatchLocalTotalAmt = rowCurMatchTotalAmt.divide( exchangeRate, basePrecision, RoundingMode.HALF_UP );
                                    } else {
                                        curMatchLocalAmt = rowCurMatchAmt.multiply( exchangeRate ).setScale( basePrecision, RoundingMode.HALF_UP );
                                        curMatchLocalTax = rowCurMatchTax.multiply( exchangeRate ).setScale( basePrecision, RoundingMode.HALF_UP );
                                        curMatchLocalTotalAmt = rowCurMatchTotalAmt.multiply( exchangeRate ).setScale( basePrecision, RoundingMode.HALF_UP );
                                    }
                                } else {
                                    curMatchLocalAmt = rowCurMatchAmt.multiply( exchangeRate ).setScale( basePrecision, RoundingMode.HALF_UP );
                                    curMatchLocalTax = rowCurMatchTax.multiply( exchangeRate ).setScale( basePrecision, RoundingMode.HALF_UP );
                                    curMatchLocalTotalAmt = rowCurMatchTotalAmt.multiply( exchangeRate ).setScale( basePrecision, RoundingMode.HALF_UP );
                                }
                                billData.setCurMatchLocalAmt( curMatchLocalAmt );
                                billData.setCurMatchLocalTax( curMatchLocalTax );
                                billData.setCurMatchLocalTotalAmt( curMatchLocalTotalAmt );
                            }
                        } else if (MatchBizType.AMT.VALUE().equals( bizType )) {
                            // 本次匹配数量和本次匹配基本单位数量为0
                            billData.setCurMatchQty( BigDecimal.ZERO );
                            // In amount mode the single result always carries zero quantities;
                            // only the amount is split, with the same rule as quantities: the
                            // smaller of remainder and line value when signs agree, the whole line
                            // otherwise.
                            billData.setCurMatchBaseQty( BigDecimal.ZERO );
                            // 本次匹配金额
                            if (curMatchAmt.compareTo( BigDecimal.ZERO ) != 0) {
                                // 判断本次匹配金额和未匹配金额核销金额方向是否一致
                                if (curMatchAmt.signum() == unMatchAmt.signum()) {
                                    rowCurMatchAmt = curMatchAmt.compareTo( unMatchAmt ) > 0 ? unMatchAmt : curMatchAmt;
                                } else {
                                    rowCurMatchAmt = unMatchAmt;
                                }
                                curMatchAmt = curMatchAmt.subtract( rowCurMatchAmt );

                                // A line taken in full copies its unmatched tax, totals and local
                                // figures. A partial line gets tax as amount times rate at
                                // currency precision and the total as their sum, for example 40.00
                                // at 13 gives 5.20 and 45.20.
                                if (rowCurMatchAmt.compareTo( unMatchAmt ) == 0) {
                                    // 行本次匹配金额和未匹配金额一致，直接取值
                                    billData.setCurMatchAmt( unMatchAmt );
                                    billData.setCurMatchTax( unMatchTax );
                                    billData.setCurMatchTotalAmt( unMatchTotalAmt );
                                    billData.setCurMatchLocalAmt( unMatchLocalAmt );
                                    billData.setCurMatchLocalTax( unMatchLocalTax );
                                    billData.setCurMatchLocalTotalAmt( unMatchLocalTotalAmt );
                                } else {
                                    // 获取税率 除以 100转换为百分数
                                    BigDecimal taxRate = row.getBigDecimal( "taxrate" ).divide(BigDecimal.valueOf( 100 ), 2, RoundingMode.HALF_UP);
                                    // 计算本次匹配税额
                                    int precision = ((DynamicObject) model.getValue( "currency_s" )).getInt( "amtprecision" );
                                    rowCurMatchTax = rowCurMatchAmt.multiply( taxRate ).setScale( precision, RoundingMode.HALF_UP );
                                    // 计算本次匹配含税金额
                                    rowCurMatchTotalAmt = rowCurMatchAmt.add( rowCurMatchTax );
                                    // 本次匹配金额和本次匹配含税金额、本次匹配税额
                                    billData.setCurMatchAmt( rowCurMatchAmt );
                                    billData.setCurMatchTax( rowCurMatchTax );
                                    billData.setCurMatchTotalAmt( rowCurMatchTotalAmt );

                                    // 设置汇率、报价方式、本位币精度、本次匹配本位币金额、本次匹配本位币金额（含税）、本次匹配本位币税额
                                    BigDecimal exchangeRate = row.getBigDecimal( "exchangerate" );
                                    if (exchangeRate.compareTo( BigDecimal.ZERO ) == 0) {
                                        exchangeRate = new BigDecimal(1);
                                    }
                                    // 获取本位币精度
                                    int basePrecision = ((DynamicObject) model.getValue( "basecurrency_s" )).getInt( "amtprecision" );

                                    BigDecimal curMatchLocalAmt;
                                    BigDecimal curMatchLocalTax;
                                    BigDecimal curMatchLocalTotalAmt;
                                    if (fieldNames.contains( "quotation" )) {
                                        String quotation = row.getString( "quotation" );
                                        // 汇率 1:N
                                        if ("1".equals( quotation )) {
                                            curMatchLocalAmt = rowCurMatchAmt.divide( exchangeRate, basePrecision, RoundingMode.HALF_UP );
                                            curMatchLocalTax = rowCurMatchTax.divide( exchangeRate, basePrecision, RoundingMode.HALF_UP );
                                            curMatchLocalTotalAmt = rowCurMatchTotalAmt.divide( exchangeRate, basePrecision, RoundingMode.HALF_UP );
                                        } else {
                                            curMatchLocalAmt = rowCurMatchAmt.multiply( exchangeRate ).setScale( basePrecision, RoundingMode.HALF_UP );
                                            curMatchLocalTax = rowCurMatchTax.multiply( exchangeRate ).setScale( basePrecision, RoundingMode.HALF_UP );
                                            curMatchLocalTotalAmt = rowCurMatchTotalAmt.multiply( exchangeRate ).setScale( basePrecision, RoundingMode.HALF_UP );
                                        }
                                    } else {
                                        curMatchLocalAmt = rowCurMatchAmt.multiply( exchangeRate ).setScale( basePrecision, RoundingMode.HALF_UP );
                                        curMatchLocalTax = rowCurMatchTax.multiply( exchangeRate ).setScale( basePrecision, RoundingMode.HALF_UP );
                                        curMatchLocalTotalAmt = rowCurMatchTotalAmt.multiply( exchangeRate ).setScale( basePrecision, RoundingMode.HALF_UP );
                                    }
                                    billData.setCurMatchLocalAmt( curMatchLocalAmt );
                                    billData.setCurMatchLocalTax( curMatchLocalTax );
                                    billData.setCurMatchLocalTotalAmt( curMatchLocalTotalAmt );
                                }
                            } else {
                                // 本次匹配金额为0，本次匹配金额（含税）和本次匹配金额税额也为0
                                billData.setCurMatchAmt( BigDecimal.ZERO );
                                billData.setCurMatchTax( BigDecimal.ZERO );
                                billData.setCurMatchTotalAmt( BigDecimal.ZERO );
                                billData.setCurMatchLocalAmt( BigDecimal.ZERO );
                                billData.setCurMatchLocalTax( BigDecimal.ZERO );
                                billData.setCurMatchLocalTotalAmt( BigDecimal.ZERO );
                            }
                        }

                        // 往匹配过程中匹配到的需要设置值
                        // 分录id、未匹配数量、未匹配基本单位数量、未匹配金额、未匹配金额（含税原币）、未匹配税额、未匹配金额（含税本位币）、未匹配税额
                        billData.setId( row.getLong( "billid" ) );
                        // Alongside the allocated figures each MatchBillData carries the line's
                        // ids and its full unmatched figures as the handler returned them for that
                        // line, not the per-order sums shown in the grid.
                        billData.setEntryId( row.getLong( "billentryid" ) );
                        billData.setUnMatchBaseQty( unMatchBaseQty );
                        billData.setUnMatchQty( unMatchQty );
                        billData.setUnMatchAmt( unMatchAmt );
                        billData.setUnMatchTax( unMatchTax );
                        billData.setUnMatchTotalAmt( unMatchTotalAmt );
                        billData.setUnMatchLocalAmt( unMatchLocalAmt );
                        billData.setUnMatchLocalTax( unMatchLocalTax );
                        billData.setUnMatchLocalTotalAmt( unMatchLocalTotalAmt );

                        // Field-map keys are the trimmed target names prepared before the branch,
                        // plus billid and billentryid, each paired with the handler row's value.
                        for (String matchObjectFieldKey : matchObjectFieldKeys) {
                            billDataMap.put( matchObjectFieldKey, row.get( matchObjectFieldKey ) );
                        }

                        billData.setMatchObjectFieldMap( billDataMap );
                        matchBillDataList.add( billData );
                    }

                }

            }
            result.setData( matchBillDataList );
            matchBillResults.add( result );
        } else {
            // 构建匹配规则
            MatchRuleMapping matchRuleMapping = MatchRuleMapping.build( matchScheme, matchObjectKey );
            // Detail mode with several invoice lines: each invoice-to-match-object mapping of the
            // scheme becomes a MatchRule with its comparison and null-match flag, under the
            // invoicematch business key.
            MatchExecutor matchExecutor = new MatchExecutor();
            MatchOption matchOption = MatchOption.New().biz("invoicematch");
            // 配置匹配规则
            for (Map.Entry<String, MatchRuleMapping> mapping : matchRuleMapping.getInvoiceToMapping().entrySet()) {
                String invoiceKey = mapping.getKey();
                MatchRuleMapping value = mapping.getValue();
                matchOption.addMatchRule( new MatchRule( invoiceKey, value.getMatchObjectKey(), value.getComparison(), value.isNullMatch() ) );
            }
            // 配置匹配规则主表字段值
            List<MatchParam> mainMatchFields = new ArrayList<>( 4 );
            // One main MatchParam per invoice line, identified by the invoice entry id and
            // carrying every invoice field value supplied in the parameter.
            for (Map.Entry<Long, SelectMatchObjectDetailParam> detailParamEntrySet : detailParams.entrySet()) {
                Long invoiceEntryId = detailParamEntrySet.getKey();
                Map<String, Object> invoiceKeyToValue = detailParamEntrySet.getValue().getInvoiceKeyToValue();
                MatchParam param = new MatchParam();
                // 使用发票行id
                param.setMatchId( invoiceEntryId );
                // The array is sized to the invoice line's value count, so each key and value pair
                // becomes one MatchField, filled in the map's iteration order.
                MatchField[] matchFields = new MatchField[invoiceKeyToValue.size()];
                int i = 0;
                for (Map.Entry<String, Object> entrySet : invoiceKeyToValue.entrySet()) {
                    matchFields[i] = new MatchField( entrySet.getKey(), entrySet.getValue() );
                    i++;
                }
                param.setMatchFields( matchFields );
                mainMatchFields.add( param );
            }

            // 配置匹配规则子表字段
            List<MatchParam> asstMatchFields = new ArrayList<>( 4 );
            // The condition query reads id, entry id and the match-object side field of every
            // rule, restricted to the same bills and lines as the earlier re-query.
            List<String> selectors = new ArrayList<>( 4 );
            selectors.add( "id" );
            selectors.add( entryName + ".id" );
            for (Map.Entry<String, MatchRuleMapping> mapping : matchRuleMapping.getInvoiceToMapping().entrySet()) {
                MatchRuleMapping matchRule = mapping.getValue();
                String ruleMatchObjectKey = matchRule.getMatchObjectKey();
                selectors.add( ruleMatchObjectKey );
            }
            // 查询子表字段
            DataSet matchObjectConditonDataSet = QueryServiceHelper.queryDataSet( "querybill_match", matchObjectKey, String.join( ",", selectors ),
                    new QFilter[]{new QFilter( "id", "in", matchObjectIds ), new QFilter( entryName + ".id", "in", matchObjectEntryIds )}, null );
            // 配置规则子表字段
            Set<String> matchObjectRuleKeys = matchRuleMapping.getMatchObjectToMapping().keySet();
            // One assistant MatchParam per match-object line, identified by its entry id. Its
            // field keys come from getMatchObjectToMapping while the queried columns were taken
            // from getInvoiceToMapping values, so each key must also be one of those selected
            // columns.
            for (Row row : matchObjectConditonDataSet) {
                MatchParam param = new MatchParam();
                param.setMatchId( row.getLong( entryName + ".id" ) );
                MatchField[] matchFields = new MatchField[matchObjectRuleKeys.size()];
                int i = 0;
                for (String matchObjectRuleKey : matchObjectRuleKeys) {
                    matchFields[i] = new MatchField( matchObjectRuleKey, row.get( matchObjectRuleKey ) );
                    i++;
                }
                param.setMatchFields( matchFields );
                asstMatchFields.add( param );
            }

            // 按规则匹配
            Map<Long, List<Long>> matchResult = matchExecutor.option( matchOption ).execute( mainMatchFields, asstMatchFields );

            // 判断是否为数量业务类型
            boolean isQtyBizType = MatchBizType.QTY.VALUE().equals( bizType );
            // 用行id分别关联匹配对象行id的可用数量
            Map<Long, AutoAllocParam> matchObjectParamMap = new HashMap<>( 8 );
            // 循环处理选中行
            for (int index : selectRows) {
                // First pass: each selected row's current-match base quantity, or tax-inclusive
                // amount, is spread over its linked lines in stored order, giving each line an
                // AutoAllocParam capped by what the row can give. A row with 10 over lines holding
                // 6 and 8 gives caps of 6 and 4; once the row is spent the loop breaks and later
                // lines get no cap.
                DynamicObject entryRow = model.getEntryRowEntity( "entry", index );
                // 订单上可用匹配数量、可用匹配金额、可用匹配含税金额
                BigDecimal orderMatchBaseQty = entryRow.getBigDecimal( "curmatchbaseqty_s" );
                BigDecimal orderMatchAmt = entryRow.getBigDecimal( "curmatchamt_s" );
                BigDecimal orderMatchPriceTaxTotal = entryRow.getBigDecimal( "curmatchtotalamt_s" );

                String macthObjectEntryIdStr = entryRow.getString( "matchobjectentryid_s" );
                List<Long> rowMatchObjectEntryIds = Arrays.stream( macthObjectEntryIdStr.split( "," ) ).map( Long::valueOf ).collect( Collectors.toList() );

                for (Long rowMatchObjectEntryId : rowMatchObjectEntryIds) {
                    Row row = matchObjectEntryId2RowMap.get( rowMatchObjectEntryId );
                    // 数量
                    if (isQtyBizType) {
                        // 如果订单匹配数量已经分配完，不做处理
                        if (orderMatchBaseQty.compareTo( BigDecimal.ZERO ) == 0) {
                            break;
                        }
                        // 比较分配可用数量值
                        BigDecimal matchObjectUnMatchBaseQty = row.getBigDecimal( "unmatchbaseqty" );
                        // 取正负相同，最小值
                        BigDecimal rowCurMatchBaseQty;
                        if (orderMatchBaseQty.signum() == matchObjectUnMatchBaseQty.signum()) {
                            rowCurMatchBaseQty = orderMatchBaseQty.compareTo( matchObjectUnMatchBaseQty ) > 0 ? matchObjectUnMatchBaseQty : orderMatchBaseQty;
                        } else {
                            rowCurMatchBaseQty = matchObjectUnMatchBaseQty;
                        }

                        // 构建分配行
                        AutoAllocParam matchObjectParam = new AutoAllocParam();
                        matchObjectParam.setBillId( row.getLong( "billid" ) );
                        matchObjectParam.setBillEntryId( row.getLong( "billentryid" ) );
                        matchObjectParam.setUnMatchBaseQty( rowCurMatchBaseQty );
                        // Caps are keyed by match-object entry id, so if one line is linked from
                        // two selected rows, the later row's cap replaces the earlier one.
                        matchObjectParamMap.put( rowMatchObjectEntryId, matchObjectParam );

                        // 更新订单上可用匹配数量
                        orderMatchBaseQty = orderMatchBaseQty.subtract( rowCurMatchBaseQty );
                    } else {
                        // 如果订单匹配金额已经分配完，不做处理
                        if (orderMatchPriceTaxTotal.compareTo( BigDecimal.ZERO ) == 0) {
                            break;
                        }
                        // 比较分配可用金额值
                        BigDecimal matchObjectUnMatchTotalAmt = row.getBigDecimal( "unmatchtotalamt" );
                        BigDecimal matchObjectUnMatchAmt = row.getBigDecimal( "unmatchamt" );
                        // 取正负相同，最小值
                        BigDecimal rowCurMatchTotalAmt;
                        BigDecimal rowCurMatchAmt;
                        // In amount mode the cap is taken on the tax-inclusive amount, and only
                        // that capped total is stored in the AutoAllocParam; the later split works
                        // from it alone.
                        if (orderMatchPriceTaxTotal.signum() == matchObjectUnMatchTotalAmt.signum()) {
                            rowCurMatchTotalAmt = orderMatchPriceTaxTotal.compareTo( matchObjectUnMatchTotalAmt ) > 0 ? matchObjectUnMatchTotalAmt : orderMatchPriceTaxTotal;
                            rowCurMatchAmt = orderMatchAmt.compareTo( matchObjectUnMatchAmt ) > 0 ? matchObjectUnMatchAmt : orderMatchAmt;
                        } else {
                            rowCurMatchTotalAmt = matchObjectUnMatchTotalAmt;
                            rowCurMatchAmt = matchObjectUnMatchAmt;
                        }

                        // 构建分配行
                        AutoAllocParam matchObjectParam = new AutoAllocParam();
                        matchObjectParam.setBillId( row.getLong( "billid" ) );
                        matchObjectParam.setBillEntryId( row.getLong( "billentryid" ) );
                        matchObjectParam.setUnMatchTotalAmt( rowCurMatchTotalAmt );
                        matchObjectParamMap.put( rowMatchObjectEntryId, matchObjectParam );

                        // 更新订单上可用匹配含税金额
                        orderMatchPriceTaxTotal = orderMatchPriceTaxTotal.subtract( rowCurMatchTotalAmt );
                    }
                }
            }

            // Each invoice line gets the AutoAllocParams of the lines the rule engine paired with
            // it, skipping paired lines that received no cap. One AutoAllocParam object can sit in
            // several invoices' lists, so what one invoice takes below reduces what the next one
            // sees.
            Set<Map.Entry<Long, SelectMatchObjectDetailParam>> entries = detailParams.entrySet();
            // 保存需要匹配发票对应的匹配对象
            Map<Long, List<AutoAllocParam>> matchObjectParams = new HashMap<>( 8 );
            for (Map.Entry<Long, SelectMatchObjectDetailParam> entry : entries) {
                Long invoiceEntryId = entry.getKey();
                // 发票行匹配到的匹配对象分录id
                List<Long> matchObjectEntryIdList = matchResult.get( invoiceEntryId );
                // 收集匹配对象行的分配参数
                if (matchObjectEntryIdList != null && matchObjectEntryIdList.size() > 0) {
                    List<AutoAllocParam> matchObjectParamValue = new ArrayList<>( 1 );
                    for (Long matchObjectEntryId : matchObjectEntryIdList) {
                        AutoAllocParam autoAllocParam = matchObjectParamMap.get( matchObjectEntryId );
                        if (autoAllocParam != null) {
                            matchObjectParamValue.add( autoAllocParam );
                        }
                    }
                    // An invoice paired with lines that all lacked caps still gets an entry here
                    // with an empty list; the loops below skip it exactly as if it had none.
                    matchObjectParams.put( invoiceEntryId, matchObjectParamValue );
                }
            }

            // 匹配对象设置的匹配条件字段
            List<String> invoiceMatchConditonFields = new ArrayList<>( 4 );
            // The invoice-side keys of this match object's conditions in the scheme, from the
            // first matching scheme row, decide which invoice lines share a pool of lines.
            String matchObjectEntity = selectMatchObjectParam.getMatchObjectKey();
            // 获取单据本身的匹配对象方案
            DynamicObjectCollection matchObjectEntry = matchScheme.getDynamicObjectCollection( "matchobject_e" );
            // 获取匹配对象配置的匹配条件
            for (DynamicObject matchObject : matchObjectEntry) {
                if (matchObjectEntity.equals( matchObject.getDynamicObject( "e_matchobject" ).getString( "number" ) )) {
                    DynamicObjectCollection matchConditions = matchObject.getDynamicObjectCollection( "matchconditon_s" );
                    for (DynamicObject matchCondition : matchConditions) {
                        String invField = matchCondition.getString( "s_invoicekey" );
                        invoiceMatchConditonFields.add( invField );
                    }
                    break;
                }
            }

            Map<String, List<Long>> dimensionToInvoiceEntryIds = new HashMap<>( 8 );
            // 按照匹配条件字段收集相同的匹配对象用于拼接维度
            for (Map.Entry<Long, SelectMatchObjectDetailParam> entry : entries) {
                Long invoiceEntryId = entry.getKey();
                SelectMatchObjectDetailParam detailParam = entry.getValue();
                Map<String, Object> invoiceKeyToValue = detailParam.getInvoiceKeyToValue();
                // Invoice lines are grouped by a key made of prefix plus their non-null condition
                // values concatenated in condition order; for condition values A and B the key is
                // prefixAB, and a line with none of them gets plain prefix.
                StringBuilder builder = new StringBuilder( "prefix" );
                for (String invoiceMatchConditonField : invoiceMatchConditonFields) {
                    if (invoiceKeyToValue.get( invoiceMatchConditonField ) != null) {
                        builder.append( invoiceKeyToValue.get( invoiceMatchConditonField ) );
                    }
                }
                String dimension = builder.toString();

                List<Long> invoiceEntryIds = dimensionToInvoiceEntryIds.get( dimension );
                if (invoiceEntryIds == null) {
                    invoiceEntryIds = new ArrayList<>( 1 );
                    invoiceEntryIds.add( invoiceEntryId );
                    dimensionToInvoiceEntryIds.put( dimension, invoiceEntryIds );
                } else {
                    invoiceEntryIds.add( invoiceEntryId );
                }
            }

            // 逐个维度处理进行自动分配
            for (Map.Entry<String, List<Long>> dimensionToInvoiceEntryIdEntrySet : dimensionToInvoiceEntryIds.entrySet()) {
                // Each group is handled on its own, invoice lines sorted by ascending entry id.
                // All but the last take from the shared caps within both their own remaining
                // figure and the line's, lowering both; the last takes whatever each of its lines
                // still has left, without a limit of its own.
                List<Long> invoiceEntryIds = dimensionToInvoiceEntryIdEntrySet.getValue();
                // 发票行id顺序排序
                invoiceEntryIds = invoiceEntryIds.stream().sorted().collect( Collectors.toList() );
                // 采购订单匹配数量和匹配金额进行共享
                for (int i = 0; i < invoiceEntryIds.size(); i++) {
                    Long invoiceEntryId = invoiceEntryIds.get( i );
                    // invoiceParam is the invoice line's own AutoAllocParam from the parameter;
                    // its remaining base quantity or total is lowered as lines are taken, which is
                    // what stops the loop for non-last invoices.
                    AutoAllocParam invoiceParam = detailParams.get( invoiceEntryId ).getAutoAllocParam();
                    List<AutoAllocParam> matchObjectParamList = matchObjectParams.get( invoiceEntryId );
                    List<MatchBillData> matchBillDataList = new ArrayList<>( 8 );
                    // In both branches an invoice line with no capped lines produces no result at
                    // all.
                    if (i == invoiceEntryIds.size() - 1) {
                        // 最后一个直接按照收集的可用匹配数量匹配数量、金额匹配
                        if (matchObjectParamList == null || matchObjectParamList.size() == 0) {
                            continue;
                        }

                        // 匹配结果
                        MatchBillResult result = new MatchBillResult();
                        result.setMatchEntryName( matchEntryKey );
                        result.setInvoiceEntryId( invoiceEntryId );

                        for (AutoAllocParam matchObjectParam : matchObjectParamList) {
                            // For the last invoice the cap left in each AutoAllocParam is recorded
                            // as it is; lines whose cap has already dropped to zero are passed
                            // over.
                            Row matchObjectRow = matchObjectEntryId2RowMap.get( matchObjectParam.getBillEntryId() );

                            // 数量
                            if (isQtyBizType) {
                                BigDecimal curMatchBaseQty = matchObjectParam.getUnMatchBaseQty();
                                if (curMatchBaseQty.compareTo( BigDecimal.ZERO ) != 0) {

                                    MatchBillData billData = new MatchBillData();
                                    Map<String, Object> billDataMap = new HashMap<>( 8 );

                                    // 本次匹配基本单位数量等于匹配对象未匹配基本单位数量时，直接取未匹配的数量和金额
                                    BigDecimal matchObjectUnMatchBaseQty = matchObjectRow.getBigDecimal( "unmatchbaseqty" );
                                    // When the allocated base quantity equals the line's whole
                                    // unmatched base quantity, every figure is copied from the
                                    // line so it closes exactly. Otherwise the pricing-unit
                                    // quantity is derived from the base quantity and the
                                    // material's conversion rate, then priced as in the
                                    // single-result branch.
                                    if (curMatchBaseQty.compareTo( matchObjectUnMatchBaseQty ) == 0) {
                                        // 取自未匹配数据的可匹配数量
                                        billData.setCurMatchBaseQty( curMatchBaseQty );
                                        billData.setCurMatchQty( matchObjectRow.getBigDecimal( "unmatchqty" ) );
                                        billData.setCurMatchAmt( matchObjectRow.getBigDecimal( "unmatchamt" ) );
                                        billData.setCurMatchTax( matchObjectRow.getBigDecimal( "unmatchtax" ) );
                                        billData.setCurMatchTotalAmt( matchObjectRow.getBigDecimal( "unmatchtotalamt" ) );
                                        billData.setCurMatchLocalAmt( matchObjectRow.getBigDecimal( "unmatchlocalamt" ) );
                                        billData.setCurMatchLocalTax( matchObjectRow.getBigDecimal( "unmatchlocaltax" ) );
                                        billData.setCurMatchLocalTotalAmt( matchObjectRow.getBigDecimal( "unmatchlocaltotalamt" ) );
                                    } else {
                                        // 计算当前匹配对象可匹配数量
                                        billData.setCurMatchBaseQty( curMatchBaseQty );
                                        // 获取物料id
                                        Long materialId = matchObjectRow.getLong( "material" );
                                        // 获取计价单位id
                                        Long measureunitId = matchObjectRow.getLong( "measureunit" );
                                        // 获取基准单位id
                                        Long baseunitId = matchObjectRow.getLong( "baseunit" );
                                        // The rate comes from the line's material, pricing unit
                                        // and base unit; the division keeps 10 decimals with the
                                        // legacy int rounding mode 4, which is HALF_UP, so 24 base
                                        // units at a rate of 12 give 2.0000000000.
                                        BigDecimal unitRateConv = UnitConvertHelper.getUnitRateConv( materialId, measureunitId, baseunitId );
                                        // 基本单位数量除以换算率
                                        BigDecimal curMatchQty = curMatchBaseQty.divide( unitRateConv, 10, 4 );
                                        billData.setCurMatchQty( curMatchQty );
                                        // 本次匹配金额、本次匹配金额（含税）、本次匹配税额、本次匹配本位币金额、本次匹配本位币金额（含税）、本次匹配本位币税额
                                        // 获取实际单价
                                        BigDecimal actPrice = fieldNames.contains( "actprice" ) ? matchObjectRow.getBigDecimal( "actprice" ) : BigDecimal.ZERO;
                                        // 除以 100转换为百分数
                                        BigDecimal taxRate = matchObjectRow.getBigDecimal( "taxrate" ).divide(BigDecimal.valueOf( 100 ), 2, RoundingMode.HALF_UP);

                                        // 获取币种中金额精度
                                        DynamicObject currency = (DynamicObject) model.getValue( "currency_s" );
                                        int precision = currency.getInt( "amtprecision" );
                                        int pricePrecision = currency.getInt( "priceprecision" );

                                        // 创建本次匹配金额计算参数
                                        CalCurMatchAmtParam param = new CalCurMatchAmtParam();
                                        param.setActPrice( actPrice );
                                        param.setCurMatchQty( curMatchQty );
                                        param.setDiscountMode( matchObjectRow.getString( "discountmode" ) );
                                        param.setDiscountRate( matchObjectRow.getBigDecimal( "discountrate" ) );
                                        param.setDiscountAmt( matchObjectRow.getBigDecimal( "discountamt" ) );
                                        param.setTaxRate( taxRate );
                                        param.setPrecision( precision );
                                        param.setPricePrecision( pricePrecision );
                                        param.setPrice( matchObjectRow.getBigDecimal( "price" ) );

                                        // 设置本次匹配金额、本次匹配金额（含税）、本次匹配税额
                                        InvoiceMatchCurMatchAmtCalculator calculator = new InvoiceMatchCurMatchAmtCalculator(param);
                                        BigDecimal curMatchAmt = calculator.calculate();
                                        billData.setCurMatchAmt( curMatchAmt );
                                        BigDecimal curMatchTax = curMatchAmt.multiply( taxRate ).setScale( precision, RoundingMode.HALF_UP );
                                        billData.setCurMatchTax( curMatchTax );
                                        BigDecimal curMatchTotalAmt = curMatchAmt.add( curMatchTax );
                                        billData.setCurMatchTotalAmt( curMatchTotalAmt );

                                        // 设置汇率、报价方式、本位币精度、本次匹配本位币金额、本次匹配本位币金额（含税）、本次匹配本位币税额
                                        BigDecimal exchangeRate = matchObjectRow.getBigDecimal( "exchangerate" );
                                        if (exchangeRate.compareTo( BigDecimal.ZERO ) == 0) {
                                            exchangeRate = new BigDecimal(1);
                                        }
                                        // 获取本位币精度
                                        int basePrecision = ((DynamicObject) model.getValue( "basecurrency_s" )).getInt( "amtprecision" );

                                        BigDecimal curMatchLocalAmt;
                                        BigDecimal curMatchLocalTax;
                                        if (fieldNames.contains( "quotation" )) {
                                            String quotation = matchObjectRow.getString( "quotation" );
                                            // 汇率 1:N
                                            if ("1".equals( quotation )) {
                                                curMatchLocalAmt = curMatchAmt.divide( exchangeRate, basePrecision, RoundingMode.HALF_UP );
                                                curMatchLocalTax = curMatchTax.divide( exchangeRate, basePrecision, RoundingMode.HALF_UP );
                                            } else {
                                                curMatchLocalAmt = curMatchAmt.multiply( exchangeRate ).setScale( basePrecision, RoundingMode.HALF_UP );
                                                curMatchLocalTax = curMatchTax.multiply( exchangeRate ).setScale( basePrecision, RoundingMode.HALF_UP );
                                            }
                                        } else {
                                            curMatchLocalAmt = curMatchAmt.multiply( exchangeRate ).setScale( basePrecision, RoundingMode.HALF_UP );
                                            curMatchLocalTax = curMatchTax.multiply( exchangeRate ).setScale( basePrecision, RoundingMode.HALF_UP );
                                        }
                                        // Here the local total is the sum of the converted amount
                                        // and tax, whereas the single-result branch converts the
                                        // total separately; the two can differ by one rounding
                                        // unit.
                                        BigDecimal curMatchLocalTotalAmt = curMatchLocalAmt.add( curMatchLocalTax );
                                        billData.setCurMatchLocalAmt( curMatchLocalAmt );
                                        billData.setCurMatchLocalTax( curMatchLocalTax );
                                        billData.setCurMatchLocalTotalAmt( curMatchLocalTotalAmt );
                                    }

                                    // 往匹配过程中匹配到的需要设置值
                                    // 获取分录id、未匹配数量、未匹配基本单位数量、未匹配金额、未匹配金额（含税原币）、未匹配税额、未匹配金额（含税本位币）、未匹配税额
                                    billData.setId( matchObjectRow.getLong( "billid" ) );
                                    billData.setEntryId( matchObjectRow.getLong( "billentryid" ) );
                                    billData.setUnMatchBaseQty( matchObjectRow.getBigDecimal( "unmatchbaseqty" ) );
                                    billData.setUnMatchQty( matchObjectRow.getBigDecimal( "unmatchqty" ) );
                                    billData.setUnMatchAmt( matchObjectRow.getBigDecimal( "unmatchamt" ) );
                                    billData.setUnMatchTax( matchObjectRow.getBigDecimal( "unmatchtax" ) );
                                    billData.setUnMatchTotalAmt( matchObjectRow.getBigDecimal( "unmatchtotalamt" ) );
                                    billData.setUnMatchLocalAmt( matchObjectRow.getBigDecimal( "unmatchlocalamt" ) );
                                    billData.setUnMatchLocalTax( matchObjectRow.getBigDecimal( "unmatchlocaltax" ) );
                                    billData.setUnMatchLocalTotalAmt( matchObjectRow.getBigDecimal( "unmatchlocaltotalamt" ) );

                                    for (String matchObjectFieldKey : matchObjectFieldKeys) {
                                        billDataMap.put( matchObjectFieldKey, matchObjectRow.get( matchObjectFieldKey ) );
                                    }
                                    billData.setMatchObjectFieldMap( billDataMap );
                                    matchBillDataList.add( billData );
                                }
                            } else {
                                // In amount mode the capped total is split backwards: amount =
                                // total / (1 + rate) at currency precision and tax = total -
                                // amount, so amount plus tax always equals the total; 113.00 at 13
                                // gives 100.00 and 13.00.
                                BigDecimal curMatchTotalAmt = matchObjectParam.getUnMatchTotalAmt();
                                if (curMatchTotalAmt.compareTo( BigDecimal.ZERO ) != 0) {
                                    MatchBillData billData = new MatchBillData();
                                    Map<String, Object> billDataMap = new HashMap<>( 8 );

                                    // 获取币种中金额精度
                                    int precision = ((DynamicObject) model.getValue( "currency_s" )).getInt( "amtprecision" );
                                    // 除以 100转换为百分数
                                    BigDecimal taxRate = matchObjectRow.getBigDecimal( "taxrate" ).divide(BigDecimal.valueOf( 100 ), 2, RoundingMode.HALF_UP);
                                    // 根据含税总金额除以（1 + 税率），计算出本次匹配金额
                                    BigDecimal curMatchAmt = curMatchTotalAmt.divide(BigDecimal.valueOf( 1 ).add( taxRate ), precision, RoundingMode.HALF_UP);
                                    billData.setCurMatchAmt( curMatchAmt );
                                    // 本次匹配税额 = 含税金额 - 本次匹配金额
                                    BigDecimal curMatchTax = curMatchTotalAmt.subtract( curMatchAmt );
                                    billData.setCurMatchTax( curMatchTax );
                                    // 本次匹配金额（含税）
                                    billData.setCurMatchTotalAmt( curMatchTotalAmt );

                                    // 设置汇率、报价方式、本位币精度、本次匹配本位币金额、本次匹配本位币金额（含税）、本次匹配本位币税额
                                    BigDecimal exchangeRate = matchObjectRow.getBigDecimal( "exchangerate" );
                                    if (exchangeRate.compareTo( BigDecimal.ZERO ) == 0) {
                                        exchangeRate = new BigDecimal(1);
                                    }
                                    // 获取本位币精度
                                    int basePrecision = ((DynamicObject) model.getValue( "basecurrency_s" )).getInt( "amtprecision" );

                                    BigDecimal curMatchLocalAmt;
                                    BigDecimal curMatchLocalTax;
                                    if (fieldNames.contains( "quotation" )) {
                                        String quotation = matchObjectRow.getString( "quotation" );
                                        // 汇率 1:N
                                        if ("1".equals( quotation )) {
                                            curMatchLocalAmt = curMatchAmt.divide( exchangeRate, basePrecision, RoundingMode.HALF_UP );
                                            curMatchLocalTax = curMatchTax.divide( exchangeRate, basePrecision, RoundingMode.HALF_UP );
                                        } else {
                                            curMatchLocalAmt = curMatchAmt.multiply( exchangeRate ).setScale( basePrecision, RoundingMode.HALF_UP );
                                            curMatchLocalTax = curMatchTax.multiply( exchangeRate ).setScale( basePrecision, RoundingMode.HALF_UP );
                                        }
                                    } else {
                                        curMatchLocalAmt = curMatchAmt.multiply( exchangeRate ).setScale( basePrecision, RoundingMode.HALF_UP );
                                        curMatchLocalTax = curMatchTax.multiply( exchangeRate ).setScale( basePrecision, RoundingMode.HALF_UP );
                                    }
                                    BigDecimal curMatchLocalTotalAmt = curMatchLocalAmt.add( curMatchLocalTax );
                                    billData.setCurMatchLocalAmt( curMatchLocalAmt );
                                    billData.setCurMatchLocalTax( curMatchLocalTax );
                                    billData.setCurMatchLocalTotalAmt( curMatchLocalTotalAmt );

                                    // 往匹配过程中匹配到的需要设置值
                                    // 获取分录id、未匹配数量、未匹配基本单位数量、未匹配金额、未匹配金额（含税原币）、未匹配税额、未匹配金额（含税本位币）、未匹配税额
                                    billData.setId( matchObjectRow.getLong( "billid" ) );
                                    billData.setEntryId( matchObjectRow.getLong( "billentryid" ) );
                                    billData.setUnMatchBaseQty( matchObjectRow.getBigDecimal( "unmatchbaseqty" ) );
                                    billData.setUnMatchQty( matchObjectRow.getBigDecimal( "unmatchqty" ) );
                                    billData.setUnMatchAmt( matchObjectRow.getBigDecimal( "unmatchamt" ) );
                                    billData.setUnMatchTax( matchObjectRow.getBigDecimal( "unmatchtax" ) );
                                    billData.setUnMatchTotalAmt( matchObjectRow.getBigDecimal( "unmatchtotalamt" ) );
                                    billData.setUnMatchLocalAmt( matchObjectRow.getBigDecimal( "unmatchlocalamt" ) );
                                    billData.setUnMatchLocalTax( matchObjectRow.getBigDecimal( "unmatchlocaltax" ) );
                                    billData.setUnMatchLocalTotalAmt( matchObjectRow.getBigDecimal( "unmatchlocaltotalamt" ) );

                                    for (String matchObjectFieldKey : matchObjectFieldKeys) {
                                        billDataMap.put( matchObjectFieldKey, matchObjectRow.get( matchObjectFieldKey ) );
                                    }
                                    billData.setMatchObjectFieldMap( billDataMap );
                                    matchBillDataList.add( billData );
                                }
                            }
                        }

                        // An invoice with capped lines gets a result even when none of them
                        // yielded data, so its data list may be empty.
                        result.setData( matchBillDataList );
                        matchBillResults.add( result );
                    } else {
                        // 没有匹配到的匹配对象行时跳过
                        if (matchObjectParamList == null || matchObjectParamList.size() == 0) {
                            continue;
                        }

                        // 匹配结果
                        MatchBillResult result = new MatchBillResult();
                        result.setMatchEntryName( matchEntryKey );
                        result.setInvoiceEntryId( invoiceEntryId );
                        for (AutoAllocParam matchObjectParam : matchObjectParamList) {
                            Row matchObjectRow = matchObjectEntryId2RowMap.get( matchObjectParam.getBillEntryId() );

                            // 数量
                            if (isQtyBizType) {
                                // 无可用匹配数量，跳过
                                BigDecimal mainUnMatchBaseQty = invoiceParam.getUnMatchBaseQty();
                                // Non-last quantity split. With a positive invoice remainder the
                                // smaller magnitude is taken when signs agree and the whole line
                                // when they differ; with a negative remainder, lines that are zero
                                // or positive are skipped. Invoice 5 against a line capped at 8
                                // takes 5, leaving the invoice at 0 and the line at 3 for the next
                                // invoice.
                                BigDecimal asstUnMatchBaseQty = matchObjectParam.getUnMatchBaseQty();
                                if (mainUnMatchBaseQty.compareTo( BigDecimal.ZERO ) != 0) {
                                    if (asstUnMatchBaseQty.compareTo( BigDecimal.ZERO ) == 0) {
                                        continue;
                                    }
                                    // 判断正负值来分别处理
                                    BigDecimal curMatchBaseQty;
                                    if (mainUnMatchBaseQty.compareTo( BigDecimal.ZERO ) > 0) {
                                        if (mainUnMatchBaseQty.signum() == asstUnMatchBaseQty.signum()) {
                                            curMatchBaseQty = mainUnMatchBaseQty.abs().compareTo( asstUnMatchBaseQty.abs() ) > 0 ? asstUnMatchBaseQty : mainUnMatchBaseQty;
                                        } else {
                                            curMatchBaseQty = asstUnMatchBaseQty;
                                        }
                                    } else {
                                        if (asstUnMatchBaseQty.compareTo( BigDecimal.ZERO ) >= 0) {
                                            continue;
                                        }
                                        curMatchBaseQty = mainUnMatchBaseQty.abs().compareTo( asstUnMatchBaseQty.abs() ) > 0 ? asstUnMatchBaseQty : mainUnMatchBaseQty;
                                    }

                                    // updateInvParam and updateAsstParam are only aliases; the
                                    // updates land on invoiceParam and on the shared
                                    // AutoAllocParam, which is how later invoices in the group see
                                    // the reduced line.
                                    AutoAllocParam updateInvParam = invoiceParam;
                                    // 重新设置可用匹配数量等于原始可用匹配数量-本次匹配数量
                                    updateInvParam.setUnMatchBaseQty( mainUnMatchBaseQty.subtract( curMatchBaseQty ) );
                                    // 更新采购订单可用匹配数量
                                    AutoAllocParam updateAsstParam = matchObjectParam;
                                    // 重新设置可用匹配数量等于原始可用匹配数量-本次匹配数量
                                    updateAsstParam.setUnMatchBaseQty( asstUnMatchBaseQty.subtract( curMatchBaseQty ) );

                                    MatchBillData billData = new MatchBillData();
                                    Map<String, Object> billDataMap = new HashMap<>( 8 );

                                    // 本次匹配基本单位数量等于匹配对象未匹配基本单位数量时，直接取未匹配的数量和金额
                                    BigDecimal matchObjectUnMatchBaseQty = matchObjectRow.getBigDecimal( "unmatchbaseqty" );
                                    // Same full-or-priced rule as for the last invoice, compared
                                    // against the line's original unmatched base quantity rather
                                    // than its reduced cap.
                                    if (curMatchBaseQty.compareTo( matchObjectUnMatchBaseQty ) == 0) {
                                        // 取自未匹配数据的可匹配数量
                                        billData.setCurMatchBaseQty( curMatchBaseQty );
                                        billData.setCurMatchQty( matchObjectRow.getBigDecimal( "unmatchqty" ) );
                                        billData.setCurMatchAmt( matchObjectRow.getBigDecimal( "unmatchamt" ) );
                                        billData.setCurMatchTax( matchObjectRow.getBigDecimal( "unmatchtax" ) );
                                        billData.setCurMatchTotalAmt( matchObjectRow.getBigDecimal( "unmatchtotalamt" ) );
                                        billData.setCurMatchLocalAmt( matchObjectRow.getBigDecimal( "unmatchlocalamt" ) );
                                        billData.setCurMatchLocalTax( matchObjectRow.getBigDecimal( "unmatchlocaltax" ) );
                                        billData.setCurMatchLocalTotalAmt( matchObjectRow.getBigDecimal( "unmatchlocaltotalamt" ) );
                                    } else {
                                        // 计算当前匹配对象可匹配数量
                                        billData.setCurMatchBaseQty( curMatchBaseQty );
                                        // 获取物料id
                                        Long materialId = matchObjectRow.getLong( "material" );
                                        // 获取计价单位id
                                        Long measureunitId = matchObjectRow.getLong( "measureunit" );
                                        // 获取基准单位id
                                        Long baseunitId = matchObjectRow.getLong( "baseunit" );
                                        BigDecimal unitRateConv = UnitConvertHelper.getUnitRateConv( materialId, measureunitId, baseunitId );
                                        // 基本单位数量除以换算率
                                        BigDecimal curMatchQty = curMatchBaseQty.divide( unitRateConv, 10, 4 );
                                        billData.setCurMatchQty( curMatchQty );
                                        // 本次匹配金额、本次匹配金额（含税）、本次匹配税额、本次匹配本位币金额、本次匹配本位币金额（含税）、本次匹配本位币税额
                                        // 获取实际单价
                                        BigDecimal actPrice = fieldNames.contains( "actprice" ) ? matchObjectRow.getBigDecimal( "actprice" ) : BigDecimal.ZERO;
                                        // 除以 100转换为百分数
                                        BigDecimal taxRate = matchObjectRow.getBigDecimal( "taxrate" ).divide(BigDecimal.valueOf( 100 ), 2, RoundingMode.HALF_UP);

                                        // 获取币种中金额精度
                                        DynamicObject currency = (DynamicObject) model.getValue( "currency_s" );
                                        int precision = currency.getInt( "amtprecision" );
                                        int pricePrecision = currency.getInt( "priceprecision" );

                                        // 创建本次匹配金额计算参数
                                        CalCurMatchAmtParam param = new CalCurMatchAmtParam();
                                        param.setActPrice( actPrice );
                                        param.setCurMatchQty( curMatchQty );
                                        param.setDiscountMode( matchObjectRow.getString( "discountmode" ) );
                                        param.setDiscountRate( matchObjectRow.getBigDecimal( "discountrate" ) );
                                        param.setDiscountAmt( matchObjectRow.getBigDecimal( "discountamt" ) );
                                        param.setTaxRate( taxRate );
                                        param.setPrecision( precision );
                                        param.setPricePrecision( pricePrecision );
                                        param.setPrice( matchObjectRow.getBigDecimal( "price" ) );

                                        // 设置本次匹配金额、本次匹配金额（含税）、本次匹配税额
                                        InvoiceMatchCurMatchAmtCalculator calculator = new InvoiceMatchCurMatchAmtCalculator(param);
                                        BigDecimal curMatchAmt = calculator.calculate();
                                        billData.setCurMatchAmt( curMatchAmt );
                                        BigDecimal curMatchTax = curMatchAmt.multiply( taxRate ).setScale( precision, RoundingMode.HALF_UP );
                                        billData.setCurMatchTax( curMatchTax );
                                        BigDecimal curMatchTotalAmt = curMatchAmt.add( curMatchTax );
                                        billData.setCurMatchTotalAmt( curMatchTotalAmt );

                                        // 设置汇率、报价方式、本位币精度、本次匹配本位币金额、本次匹配本位币金额（含税）、本次匹配本位币税额
                                        BigDecimal exchangeRate = matchObjectRow.getBigDecimal( "exchangerate" );
                                        if (exchangeRate.compareTo( BigDecimal.ZERO ) == 0) {
                                            exchangeRate = new BigDecimal(1);
                                        }
                                        // 获取本位币精度
                                        int basePrecision = ((DynamicObject) model.getValue( "basecurrency_s" )).getInt( "amtprecision" );

                                        BigDecimal curMatchLocalAmt;
                                        BigDecimal curMatchLocalTax;
                                        if (fieldNames.contains( "quotation" )) {
                                            String quotation = matchObjectRow.getString( "quotation" );
                                            // 汇率 1:N
                                            if ("1".equals( quotation )) {
                                                curMatchLocalAmt = curMatchAmt.divide( exchangeRate, basePrecision, RoundingMode.HALF_UP );
                                                curMatchLocalTax = curMatchTax.divide( exchangeRate, basePrecision, RoundingMode.HALF_UP );
                                            } else {
                                                curMatchLocalAmt = curMatchAmt.multiply( exchangeRate ).setScale( basePrecision, RoundingMode.HALF_UP );
                                                curMatchLocalTax = curMatchTax.multiply( exchangeRate ).setScale( basePrecision, RoundingMode.HALF_UP );
                                            }
                                        } else {
                                            curMatchLocalAmt = curMatchAmt.multiply( exchangeRate ).setScale( basePrecision, RoundingMode.HALF_UP );
                                            curMatchLocalTax = curMatchTax.multiply( exchangeRate ).setScale( basePrecision, RoundingMode.HALF_UP );
                                        }
                                        BigDecimal curMatchLocalTotalAmt = curMatchLocalAmt.add( curMatchLocalTax );
                                        billData.setCurMatchLocalAmt( curMatchLocalAmt );
                                        billData.setCurMatchLocalTax( curMatchLocalTax );
                                        billData.setCurMatchLocalTotalAmt( curMatchLocalTotalAmt );
                                    }

                                    // 往匹配过程中匹配到的需要设置值
                                    // 获取分录id、未匹配数量、未匹配基本单位数量、未匹配金额、未匹配金额（含税原币）、未匹配税额、未匹配金额（含税本位币）、未匹配税额
                                    billData.setId( matchObjectRow.getLong( "billid" ) );
                                    billData.setEntryId( matchObjectRow.getLong( "billentryid" ) );
                                    billData.setUnMatchBaseQty( matchObjectRow.getBigDecimal( "unmatchbaseqty" ) );
                                    billData.setUnMatchQty( matchObjectRow.getBigDecimal( "unmatchqty" ) );
                                    billData.setUnMatchAmt( matchObjectRow.getBigDecimal( "unmatchamt" ) );
                                    billData.setUnMatchTax( matchObjectRow.getBigDecimal( "unmatchtax" ) );
                                    billData.setUnMatchTotalAmt( matchObjectRow.getBigDecimal( "unmatchtotalamt" ) );
                                    billData.setUnMatchLocalAmt( matchObjectRow.getBigDecimal( "unmatchlocalamt" ) );
                                    billData.setUnMatchLocalTax( matchObjectRow.getBigDecimal( "unmatchlocaltax" ) );
                                    billData.setUnMatchLocalTotalAmt( matchObjectRow.getBigDecimal( "unmatchlocaltotalamt" ) );

                                    for (String matchObjectFieldKey : matchObjectFieldKeys) {
                                        billDataMap.put( matchObjectFieldKey, matchObjectRow.get( matchObjectFieldKey ) );
                                    }
                                    billData.setMatchObjectFieldMap( billDataMap );
                                    matchBillDataList.add( billData );

                                    // 已经分配完则退出
                                    if (invoiceParam.getUnMatchBaseQty().compareTo( BigDecimal.ZERO ) == 0) {
                                        // Once this invoice's remaining base quantity is zero its
                                        // remaining lines are left untouched for the next invoice
                                        // in the group.
                                        break;
                                    }
                                }
                            } else {
                                // 无可用匹配金额，跳过
                                BigDecimal mainUnMatchTotalAmt = invoiceParam.getUnMatchTotalAmt();
                                // Non-last amount split works on tax-inclusive totals: an invoice
                                // or line with nothing left is passed over, and the taken total
                                // follows the same sign rules as quantities. Invoice 113 against a
                                // line at 200 takes 113, leaving 0 on the invoice and 87 on the
                                // line.
                                if (mainUnMatchTotalAmt.compareTo( BigDecimal.ZERO ) == 0) {
                                    continue;
                                }

                                BigDecimal asstUnMatchTotalAmt = matchObjectParam.getUnMatchTotalAmt();
                                if (asstUnMatchTotalAmt.compareTo( BigDecimal.ZERO ) == 0) {
                                    continue;
                                }

                                BigDecimal curMatchTotalAmt;
                                if (mainUnMatchTotalAmt.compareTo( BigDecimal.ZERO ) > 0) {
                                    if (mainUnMatchTotalAmt.signum() == asstUnMatchTotalAmt.signum()) {
                                        curMatchTotalAmt = mainUnMatchTotalAmt.abs().compareTo( asstUnMatchTotalAmt.abs() ) > 0 ? asstUnMatchTotalAmt : mainUnMatchTotalAmt;
                                    } else {
                                        curMatchTotalAmt = asstUnMatchTotalAmt;
                                    }
                                } else {
                                    if (asstUnMatchTotalAmt.compareTo( BigDecimal.ZERO ) >= 0) {
                                        continue;
                                    }
                                    curMatchTotalAmt = mainUnMatchTotalAmt.abs().compareTo( asstUnMatchTotalAmt.abs() ) > 0 ? asstUnMatchTotalAmt : mainUnMatchTotalAmt;
                                }

                                MatchBillData billData = new MatchBillData();
                                Map<String, Object> billDataMap = new HashMap<>( 8 );
                                // 获取币种中金额精度
                                int precision = ((DynamicObject) model.getValue( "currency_s" )).getInt( "amtprecision" );
                                // 除以 100转换为百分数
                                BigDecimal taxRate = matchObjectRow.getBigDecimal( "taxrate" ).divide(BigDecimal.valueOf( 100 ), 2, RoundingMode.HALF_UP);
                                // 根据含税总金额除以（1 + 税率），计算出本次匹配金额
                                BigDecimal curMatchAmt = curMatchTotalAmt.divide(BigDecimal.valueOf( 1 ).add( taxRate ), precision, RoundingMode.HALF_UP);
                                billData.setCurMatchAmt( curMatchAmt );
                                // 本次匹配税额 = 含税金额 - 本次匹配金额
                                BigDecimal curMatchTax = curMatchTotalAmt.subtract( curMatchAmt );
                                billData.setCurMatchTax( curMatchTax );
                                // 本次匹配金额（含税）
                                billData.setCurMatchTotalAmt( curMatchTotalAmt );

                                // 设置汇率、报价方式、本位币精度、本次匹配本位币金额、本次匹配本位币金额（含税）、本次匹配本位币税额
                                BigDecimal exchangeRate = matchObjectRow.getBigDecimal( "exchangerate" );
                                if (exchangeRate.compareTo( BigDecimal.ZERO ) == 0) {
                                    exchangeRate = new BigDecimal(1);
                                }
                                // 获取本位币精度
                                int basePrecision = ((DynamicObject) model.getValue( "basecurrency_s" )).getInt( "amtprecision" );

                                BigDecimal curMatchLocalAmt;
                                BigDecimal curMatchLocalTax;
                                if (fieldNames.contains( "quotation" )) {
                                    String quotation = matchObjectRow.getString( "quotation" );
                                    // 汇率 1:N
                                    if ("1".equals( quotation )) {
                                        curMatchLocalAmt = curMatchAmt.divide( exchangeRate, basePrecision, RoundingMode.HALF_UP );
                                        curMatchLocalTax = curMatchTax.divide( exchangeRate, basePrecision, RoundingMode.HALF_UP );
                                    } else {
                                        curMatchLocalAmt = curMatchAmt.multiply( exchangeRate ).setScale( basePrecision, RoundingMode.HALF_UP );
                                        curMatchLocalTax = curMatchTax.multiply( exchangeRate ).setScale( basePrecision, RoundingMode.HALF_UP );
                                    }
                                } else {
                                    curMatchLocalAmt = curMatchAmt.multiply( exchangeRate ).setScale( basePrecision, RoundingMode.HALF_UP );
                                    curMatchLocalTax = curMatchTax.multiply( exchangeRate ).setScale( basePrecision, RoundingMode.HALF_UP );
                                }
                                BigDecimal curMatchLocalTotalAmt = curMatchLocalAmt.add( curMatchLocalTax );
                                billData.setCurMatchLocalAmt( curMatchLocalAmt );
                                billData.setCurMatchLocalTax( curMatchLocalTax );
                                billData.setCurMatchLocalTotalAmt( curMatchLocalTotalAmt );

                                // 重新设置可用匹配金额等于原始可用匹配金额-本次匹配金额
                                invoiceParam.setUnMatchTotalAmt( mainUnMatchTotalAmt.subtract( curMatchTotalAmt ) );
                                // 重新设置可用匹配金额等于原始可用匹配金额-本次匹配金额
                                matchObjectParam.setUnMatchTotalAmt( asstUnMatchTotalAmt.subtract( curMatchTotalAmt ) );

                                // 往匹配过程中匹配到的需要设置值
                                // 获取分录id、未匹配数量、未匹配基本单位数量、未匹配金额、未匹配金额（含税原币）、未匹配税额、未匹配金额（含税本位币）、未匹配税额
                                billData.setId( matchObjectRow.getLong( "billid" ) );
                                billData.setEntryId( matchObjectRow.getLong( "billentryid" ) );
                                billData.setUnMatchBaseQty( matchObjectRow.getBigDecimal( "unmatchbaseqty" ) );
                                billData.setUnMatchQty( matchObjectRow.getBigDecimal( "unmatchqty" ) );
                                billData.setUnMatchAmt( matchObjectRow.getBigDecimal( "unmatchamt" ) );
                                billData.setUnMatchTax( matchObjectRow.getBigDecimal( "unmatchtax" ) );
                                billData.setUnMatchTotalAmt( matchObjectRow.getBigDecimal( "unmatchtotalamt" ) );
                                billData.setUnMatchLocalAmt( matchObjectRow.getBigDecimal( "unmatchlocalamt" ) );
                                billData.setUnMatchLocalTax( matchObjectRow.getBigDecimal( "unmatchlocaltax" ) );
                                billData.setUnMatchLocalTotalAmt( matchObjectRow.getBigDecimal( "unmatchlocaltotalamt" ) );

                                for (String matchObjectFieldKey : matchObjectFieldKeys) {
                                    billDataMap.put( matchObjectFieldKey, matchObjectRow.get( matchObjectFieldKey ) );
                                }
                                billData.setMatchObjectFieldMap( billDataMap );
                                matchBillDataList.add( billData );

                                // 已经分配完则退出
                                if (invoiceParam.getUnMatchTotalAmt().compareTo( BigDecimal.ZERO ) == 0) {
                                    // The break ends this invoice's pass as soon as its
                                    // tax-inclusive remainder reaches zero.
                                    break;
                                }
                            }
                        }
                        // 存在匹配结果
                        result.setData( matchBillDataList );
                        matchBillResults.add( result );
                    }
                }
            }
        }

        // Both routes end here: the handler output is closed, the result list, which can be empty
        // in rule mode, is handed to the parent, and the dialog closes.
        outDataSet.close();
        // 传递匹配结果集合
        this.getView().returnDataToParent( matchBillResults );
        this.getView().close();
    }

    /**
     * 获取选单对象单据体标识
     * @return 单据体标识
     */
    private String getMatchObjectEntryName(){
        // Derives the match-object entry entity from the field mapping: the first mapped source
        // column of the form prefix.field, in the set's iteration order, whose prefix is an entity
        // of the match-object type wins, so billentry.qty gives billentry if that entity exists.
        // Columns without a dot are skipped, and with no match the name defaults to entry; it is
        // recomputed on every call.
        IDataModel model = this.getModel();

        String matchObjectKey = (String) model.getValue( "matchobjectkey" );
        MatchFieldMapping matchFieldMapping = MatchFieldMappingServiceHelper.loadMatchFieldMappingBySourceBillType( matchObjectKey );
        // 获取唯一分录字段(根据分录字段判断分录标识)
        Set<String> srcAllColumnKeys = matchFieldMapping.getSrcAllColumnKeys();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType( matchObjectKey );
        Map<String, EntityType> allEntities = entityType.getAllEntities();
        String entryName = "entry";
        for (String srcAllColumnKey : srcAllColumnKeys) {
            String[] fieldKeys = srcAllColumnKey.split( "\\." );
            if (fieldKeys.length <= 1) {
                continue;
            }
            String entryKey = fieldKeys[0];
            if (allEntities.get( entryKey )!=null) {
                entryName = entryKey;
                break;
            }
        }
        return entryName;
    }

    /**
     * 获取金额方向(1:正向，-1：反向)
     * @param selectMatchObjectParam 选单参数
     * @return 金额方向
     */
    private int getAmtSign(SelectMatchObjectParam selectMatchObjectParam){
        // 单选取明细的金额方向，多选（如果全部方向相同，取该方向；如果不是，则设置为0）
        // 获取金额方向
        int amtSign = 0;
        // A whole-bill match reads the sign from the detail stored under key 0. Otherwise the
        // signs of all invoice lines are collected; if they are all the same and that value is 1,
        // -1 or 2 it is returned, while a mix such as 1 with -1 gives 0, as do an empty detail map
        // and a uniform value outside those three.
        String matchMode = selectMatchObjectParam.getMatchMode();
        // 判断是否是单选（主表key是0），默认只有一个数据
        if (MatchMode.TOTAL.getValue().equals( matchMode )) {
            amtSign = selectMatchObjectParam.getDetailParams().get( 0L ).getAmtSign();
        } else {
            // 只需要判断明细的金额方向是否相同
            Map<Long, SelectMatchObjectDetailParam> detailParams = selectMatchObjectParam.getDetailParams();
            Set<Integer> amtSignSet = new HashSet<>( 3 );
            for (Map.Entry<Long, SelectMatchObjectDetailParam> detailParamEntry : detailParams.entrySet()) {
                SelectMatchObjectDetailParam value = detailParamEntry.getValue();
                amtSignSet.add( value.getAmtSign() );
            }
            // 判断方向是否一致
            if (amtSignSet.size() == 1) {
                if (amtSignSet.contains( 1 )) {
                    amtSign = 1;
                } else if (amtSignSet.contains( -1 )) {
                    amtSign = -1;
                } else if (amtSignSet.contains( 2 )) {
                    amtSign = 2;
                }
            }
        }
        return amtSign;
    }

    /**
     * 本次匹配数量变更处理
     * @param oldValue change前的值
     * @param newValue change后的值
     * @param currentIndex 行id
     */
    private void curMatchQtyChange(Object oldValue, Object newValue, int currentIndex){
        // Keeps an edited current-match quantity within the row's unmatched quantity and
        // recomputes the base quantity. Only magnitudes are compared: with 10 unmatched, 12 or -12
        // is rolled back to the old value, while 8 or -8 is accepted. The new value is cast to
        // BigDecimal without a check.
        IFormView view = this.getView();
        IDataModel model = this.getModel();

        // 未匹配数量
        BigDecimal unMatchQty = (BigDecimal) model.getValue( "unmatchqty_s", currentIndex );

        // 判断本次匹配数量绝对值不能大于未匹配数量绝对值
        if (((BigDecimal) newValue).abs().compareTo( unMatchQty.abs() ) > 0) {
            // 恢复修改前的值
            FormServiceHelper.recoverOldValue( view, "curmatchqty_s", oldValue, currentIndex );
            return;
        }

        // Entering exactly the unmatched quantity copies the unmatched base quantity, so a full
        // match avoids conversion rounding; any other value is converted with the material's rate
        // between its pricing and base units, and getBaseunitqty also receives the base unit
        // record.
        BigDecimal baseUnitQty;
        // 本次匹配数量和未匹配数量相等时取未匹配基本单位数量，否则按换算率计算
        if (((BigDecimal) newValue).compareTo( unMatchQty ) == 0) {
            // 取未匹配基本单位数量
            baseUnitQty = (BigDecimal) model.getValue( "unmatchbaseqty_s", currentIndex );
        } else {
            // 根据匹配数量计算本次匹配基本单位数量
            // 获取物料
            DynamicObject material = (DynamicObject) model.getValue( "material_s", currentIndex );
            // 获取物料id
            long materialId = material.getLong( "id" );
            // 获取计价单位
            DynamicObject measureUnit = (DynamicObject) model.getValue( "measureunit_s", currentIndex );
            // 获取基准单位
            DynamicObject baseUnit = (DynamicObject) model.getValue( "baseunit_s", currentIndex );
            BigDecimal unitRateConv = UnitConvertHelper.getUnitRateConv( materialId, measureUnit.getLong( "id" ), baseUnit.getLong( "id" ) );
            // 本次匹配数量乘以换算率
            baseUnitQty = UnitConvertHelper.getBaseunitqty( (BigDecimal) newValue, unitRateConv, baseUnit );
        }

        // 设置字段值
        model.beginInit();
        // The base quantity is assigned between beginInit and endInit and then refreshed in the
        // view on its own, so the assignment is not processed as a user change.
        model.setValue( "curmatchbaseqty_s", baseUnitQty, currentIndex );
        model.endInit();
        // 更新视图字段值
        view.updateView( "curmatchbaseqty_s", currentIndex );
    }

    /**
     * 本次匹配金额变更处理
     * @param oldValue change前的值
     * @param newValue change后的值
     * @param currentIndex 行id
     */
    private void curMatchAmtChange(Object oldValue, Object newValue, int currentIndex){
        // Same cap as for quantity, applied to magnitudes of the amount before tax: with 50
        // unmatched, 60 is rolled back. Entering exactly the unmatched amount copies its tax and
        // tax-inclusive amount; any other value gets tax = amount times rate at the currency's
        // precision, so 40 at 13 gives 5.20 tax and 45.20 total at precision 2.
        IFormView view = this.getView();
        IDataModel model = this.getModel();

        // 未匹配金额
        BigDecimal unMatchAmt = (BigDecimal) model.getValue( "unmatchamt_s", currentIndex );

        // 判断本次匹配金额绝对值不能大于未匹配金额绝对值
        if (((BigDecimal) newValue).abs().compareTo( unMatchAmt.abs() ) > 0) {
            // 恢复修改前的值
            FormServiceHelper.recoverOldValue( view, "curmatchamt_s", oldValue, currentIndex );
            return;
        }

        // 本次匹配金额和未匹配金额相等时取未匹配税额和含税金额，否则按税率计算
        BigDecimal curMatchAmt = (BigDecimal) newValue;
        BigDecimal curMatchTax;
        BigDecimal curMatchTotalAmt;
        if (((BigDecimal) newValue).compareTo( unMatchAmt ) == 0) {
            curMatchTax = (BigDecimal) model.getValue( "unmatchtax_s", currentIndex );
            curMatchTotalAmt = (BigDecimal) model.getValue( "unmatchtotalamt_s", currentIndex );
        } else {
            // 根据本次匹配金额计算
            DynamicObject currency = (DynamicObject) model.getValue( "currency_s", currentIndex );
            int precision = currency.getInt( "amtprecision" );
            // Dividing by 100 without a scale is exact here because a decimal divided by 100
            // always terminates; unlike the confirm path, the rate is not rounded to 2 places.
            BigDecimal taxRate = ((BigDecimal) model.getValue( "taxrate_s" )).divide(BigDecimal.valueOf( 100 ));
            // 本次匹配税额 = 本次匹配金额 * 税率
            curMatchTax = curMatchAmt.multiply( taxRate ).setScale( precision, RoundingMode.HALF_UP );
            // 本次匹配金额（含税） = 本次匹配金额 + 本次匹配税额
            curMatchTotalAmt = curMatchAmt.add( curMatchTax );
        }

        // 设置字段值
        model.beginInit();
        // Tax and total are set in init mode; otherwise setting curmatchtotalamt_s would reach
        // curMatchTotalAmtChange and recompute the amount that was just entered.
        model.setValue( "curmatchtax_s", curMatchTax, currentIndex );
        model.setValue( "curmatchtotalamt_s", curMatchTotalAmt, currentIndex );
        model.endInit();
        // 更新视图字段值
        view.updateView( "curmatchtax_s", currentIndex );
        view.updateView( "curmatchtotalamt_s", currentIndex );
    }

    /**
     * 本次匹配金额（含税）变更处理
     * @param oldValue change前的值
     * @param newValue change后的值
     * @param currentIndex 行id
     */
    private void curMatchTotalAmtChange(Object oldValue, Object newValue, int currentIndex){
        // Caps the tax-inclusive amount the same way, then works backwards: amount = total / (1 +
        // rate) at currency precision and tax = total - amount, so 113 at 13 gives 100.00 and
        // 13.00. Entering exactly the unmatched total copies the unmatched amount and tax instead.
        IFormView view = this.getView();
        IDataModel model = this.getModel();

        // 未匹配金额（含税）
        BigDecimal unMatchTotalAmt = (BigDecimal) model.getValue( "unmatchtotalamt_s", currentIndex );

        // 判断本次匹配金额含税绝对值不能大于未匹配金额含税绝对值
        if (((BigDecimal) newValue).abs().compareTo( unMatchTotalAmt.abs() ) > 0) {
            FormServiceHelper.recoverOldValue( view, "curmatchtotalamt_s", oldValue, currentIndex );
            return;
        }

        // 本次匹配含税金额和未匹配含税金额相等时取未匹配金额和税额，否则按税率计算
        BigDecimal curMatchTotalAmt = (BigDecimal) newValue;
        BigDecimal curMatchAmt;
        BigDecimal curMatchTax;
        if (((BigDecimal) newValue).compareTo( unMatchTotalAmt ) == 0) {
            curMatchAmt = (BigDecimal) model.getValue( "unmatchamt_s", currentIndex );
            curMatchTax = (BigDecimal) model.getValue( "unmatchtax_s", currentIndex );
        } else {
            // 根据本次匹配含税金额计算
            DynamicObject currency = (DynamicObject) model.getValue( "currency_s", currentIndex );
            int precision = currency.getInt( "amtprecision" );
            // As in curMatchAmtChange the rate is divided by 100 exactly, not rounded to 2 places
            // as on the confirm path.
            BigDecimal taxRate = ((BigDecimal) model.getValue( "taxrate_s" )).divide(BigDecimal.valueOf( 100 ));
            // 本次匹配金额 = 本次匹配含税金额 / (1 + 税率)
            curMatchAmt = curMatchTotalAmt.divide( taxRate.add(BigDecimal.ONE), precision, RoundingMode.HALF_UP);
            // 本次匹配税额 = 本次匹配含税金额 - 本次匹配金额
            curMatchTax = curMatchTotalAmt.subtract( curMatchAmt );
        }

        // 设置字段值
        model.beginInit();
        // Writing curmatchamt_s in init mode keeps curMatchAmtChange from recomputing tax and
        // total from the derived amount.
        model.setValue( "curmatchamt_s", curMatchAmt, currentIndex );
        model.setValue( "curmatchtax_s", curMatchTax, currentIndex );
        model.endInit();
        // 更新视图字段值
        view.updateView( "curmatchamt_s", currentIndex );
        view.updateView( "curmatchtax_s", currentIndex );
    }

    /**
     * 设置默认过滤
     */
    private void setDefaultFilter() {
        // Builds the common filter grid's default conditions on pm_purorderbill: a fixed
        // billstatus row plus one condition group per field in the parameter's condition-value
        // map, always compared with equality. The grid's previous rows are replaced and the common
        // filter panel is folded afterwards.
        String matchObjectKey = "pm_purorderbill";

        // 公共过滤框
        FilterGrid filterGrid = this.getControl( "commonfiltergrid" );

        // 构建公共过滤条件
        FilterCondition commonFilterCondition = new FilterCondition();
        List<SimpleFilterRow> filterRows = commonFilterCondition.getFilterRow();

        // 订单状态默认已经审核
        SimpleFilterRow billStatusFilterRow = new SimpleFilterRow();
        // The fixed row compares billstatus with the single value C, using the same compare-type
        // code that getCompareType returns for a single-value combo field.
        billStatusFilterRow.setLogic( "0" );
        billStatusFilterRow.setFieldName( "billstatus" );
        List<FilterValue> filterStatusValues = new ArrayList<>( 1 );
        FilterValue filterStatusValue = new FilterValue();
        filterStatusValue.setValue( "C" );
        filterStatusValues.add( filterStatusValue );
        billStatusFilterRow.setValue( filterStatusValues );
        billStatusFilterRow.setCompareType( "105" );
        filterRows.add( billStatusFilterRow );

        // 匹配侧配置的条件
        SelectMatchObjectParam selectMatchObjectParam = getSelectMatchObjectParam();
        Map<String, Set<Object>> matchObjectKeyToConditionValues = selectMatchObjectParam.getMatchObjectKeyToConditionValues();
        if (matchObjectKeyToConditionValues != null && matchObjectKeyToConditionValues.size() > 0) {
            // Field properties are looked up on the order entity by the last segment of each
            // condition key, since the keys may be dotted paths.
            MainEntityType entityType = EntityMetadataCache.getDataEntityType( matchObjectKey );
            Map<String, IDataEntityProperty> allFields = entityType.getAllFields();
            Set<Map.Entry<String, Set<Object>>> entries = matchObjectKeyToConditionValues.entrySet();
            for (Map.Entry<String, Set<Object>> entry : entries) {
                String fieldName = entry.getKey();
                Set<Object> conditionValues = entry.getValue();

                String[] fieldKeys = fieldName.split( "\\." );
                IDataEntityProperty fieldProperty = allFields.get( fieldKeys[fieldKeys.length - 1] );
                // Filter field names: a key ending in .masterid keeps its last two segments and
                // adds .number (x.y.masterid becomes y.masterid.number); a key whose last segment
                // is a base-data reference becomes that segment plus .number; anything else uses
                // the bare last segment.
                String filterFieldName;
                // 业务单元
                if (fieldName.endsWith( ".masterid" )) {
                    filterFieldName = fieldKeys[fieldKeys.length - 2] + "." + fieldKeys[fieldKeys.length - 1] + ".number";
                } else if (fieldProperty != null && "DynamicObject".equals( fieldProperty.getPropertyType().getSimpleName() )) {
                    filterFieldName = fieldKeys[fieldKeys.length - 1] + ".number";
                } else {
                    filterFieldName = fieldKeys[fieldKeys.length - 1];
                }

                // 存在数据值
                if (conditionValues != null) {
                    // A single value that is null, empty or one space becomes an is-null test; any
                    // other single value becomes one equality row.
                    if (conditionValues.size() == 1) {
                        // 单个值
                        if (conditionValues.contains( null ) || conditionValues.contains( "" ) || conditionValues.contains( " " )) {
                            // 属性值为null
                            SimpleFilterRow filterRow = new SimpleFilterRow();
                            filterRow.setFieldName( filterFieldName );
                            filterRow.setLogic( "0" );
                            filterRow.setCompareType( CompareTypeEnum.ISNULL.getId() );
                            filterRows.add( filterRow );
                        } else {
                            // 属性字段等于某个值
                            String filterCompareType = getCompareType( fieldProperty, "=", 1 );
                            SimpleFilterRow filterRow = new SimpleFilterRow();
                            filterRow.setFieldName( filterFieldName );
                            filterRow.setLogic( "0" );
                            filterRow.setCompareType( filterCompareType );
                            List<FilterValue> filterValues = new ArrayList<>( 1 );
                            for (Object value : conditionValues) {
                                FilterValue filterValue = new FilterValue();
                                filterValue.setValue( value );
                                filterValues.add( filterValue );
                            }
                            filterRow.setValue( filterValues );
                            filterRows.add( filterRow );
                        }
                    } else {
                        // 多个值
                        if (conditionValues.contains( null ) || conditionValues.contains( "" ) || conditionValues.contains( " " )) {
                            // 剔除null值、空字符串
                            Iterator<Object> iterator = conditionValues.iterator();
                            // With several values including blanks, null entries and strings for
                            // which StringUtils.isEmpty holds are removed from the set, which
                            // belongs only to this call's freshly parsed parameter; the rest go
                            // into a row bracketed together with an is-null row on the same field.
                            // The compare type is chosen from the count left after removal, so {A,
                            // B, null} counts 2.
                            while (iterator.hasNext()) {
                                Object next = iterator.next();
                                if (next == null) {
                                    iterator.remove();
                                } else if (next instanceof String && StringUtils.isEmpty( (String) next )) {
                                    iterator.remove();
                                }
                            }

                            // 多个值并且属性值/null
                            SimpleFilterRow filterRow = new SimpleFilterRow();
                            filterRow.setLeftBracket( "(" );
                            filterRow.setFieldName( filterFieldName );
                            String filterCompareType = getCompareType( fieldProperty, "=", conditionValues.size() );
                            filterRow.setCompareType( filterCompareType );
                            filterRow.setLogic( "1" );
                            List<FilterValue> filterValues = new ArrayList<>( 1 );
                            for (Object value : conditionValues) {
                                FilterValue filterValue = new FilterValue();
                                filterValue.setValue( value );
                                filterValues.add( filterValue );
                            }
                            filterRow.setValue( filterValues );
                            filterRows.add( filterRow );

                            SimpleFilterRow filterRowNull = new SimpleFilterRow();
                            filterRowNull.setRightBracket( ")" );
                            filterRowNull.setFieldName( filterFieldName );
                            filterRowNull.setLogic( "0" );
                            filterRowNull.setCompareType( CompareTypeEnum.ISNULL.getId() );
                            filterRows.add( filterRowNull );

                        } else {
                            // 多个值等于或
                            String filterCompareType = getCompareType( fieldProperty, "=", conditionValues.size() );
                            // Several non-blank values go into a single row whose compare type
                            // getCompareType picks for multi-value equality.
                            SimpleFilterRow filterRow = new SimpleFilterRow();
                            filterRow.setFieldName( filterFieldName );
                            filterRow.setLogic( "0" );
                            filterRow.setCompareType( filterCompareType );
                            List<FilterValue> filterValues = new ArrayList<>( 1 );
                            for (Object value : conditionValues) {
                                FilterValue filterValue = new FilterValue();
                                filterValue.setValue( value );
                                filterValues.add( filterValue );
                            }
                            filterRow.setValue( filterValues );
                            filterRows.add( filterRow );
                        }
                    }
                }
            }
        }

        // 设置过滤
        filterGrid.SetValue( commonFilterCondition );

        // The built condition replaces the grid's content, and then the common filter panel is
        // folded.
        Container filterPanel = this.getControl( "commonfilterpanel" );
        filterPanel.setCollapse( true );
    }

    /**
     * 默认值设置
     */
    private void setCustomFilter() {
        // 设置自定义过滤
        FilterGrid filterGrid = this.getControl( "customfiltergrid" );
        // Gives the custom grid a single biztime row with an empty value list and a fixed
        // compare-type code; since it is the only row, any earlier custom rows are replaced.
        FilterCondition customFilterCondition = new FilterCondition();
        List<SimpleFilterRow> filterRows = customFilterCondition.getFilterRow();

        SimpleFilterRow billStatusFilterRow = new SimpleFilterRow();
        billStatusFilterRow.setLogic( "0" );
        billStatusFilterRow.setFieldName( "biztime" );
        List<FilterValue> filterValues = new ArrayList<>( 1 );
        billStatusFilterRow.setValue( filterValues );
        billStatusFilterRow.setCompareType( "63" );
        filterRows.add( billStatusFilterRow );

        filterGrid.SetValue( customFilterCondition );
    }

    /**
     * 获取选单对象参数
     * @return 选单对象参数
     */
    private SelectMatchObjectParam getSelectMatchObjectParam(){
        // Parses the JSON stored under selectMatchObjectParam in the custom params into a new
        // object on every call; callers that change the result, such as the blank-value removal in
        // the filter builders, affect only their own copy.
        FormShowParameter showParam = this.getView().getFormShowParameter();
        Map<String, Object> customParams = showParam.getCustomParams();
        String selectMatchObjectParamJson = (String)customParams.get( "selectMatchObjectParam" );
        return JSON.parseObject( selectMatchObjectParamJson, SelectMatchObjectParam.class );
    }

    /**
     * 构建匹配对象配置的过滤规则
     * @param matchScheme 匹配对象方案
     * @param matchObjectKey 匹配对象标识
     * @param entityType 实体类型
     * @param matchObjectKeyToConditionValues 匹配对象可查询字段对应的过滤值
     * @return 匹配对象过滤
     */
    private QFilter buildMatchObjectQueryFilter(DynamicObject matchScheme, String matchObjectKey, MainEntityType entityType, Map<String, Set<Object>> matchObjectKeyToConditionValues){
        // 构建匹配对象过滤条件
        FilterCondition matchObjectFilterCondition = new FilterCondition();
        // Builds the QFilter for match-object lines from two sources: the preset and custom filter
        // rows stored on the match relation's row for this object, and the scheme's condition
        // fields paired with the parameter's values. The result is built against the match-object
        // entity, not the order entity.
        List<SimpleFilterRow> filterRows = matchObjectFilterCondition.getFilterRow();

        // 获取匹配关系设置的过滤
        Long matchRelationId = matchScheme.getLong( "matchrelation.id" );
        DynamicObject matchRelation = MatchRelationServiceHelper.loadSingleMatchRelationById( matchRelationId );
        DynamicObjectCollection matchRelationEntry = matchRelation.getDynamicObjectCollection( "entry" );

        // Only the first relation row for this object is used; each non-empty stored JSON is
        // deserialized into a CRCondition and its filter rows are appended as they are.
        for (DynamicObject matchRelationRow : matchRelationEntry) {
            String matchObjectNumber = matchRelationRow.getDynamicObject( "e_matchobject" ).getString( "number" );
            if (!matchObjectKey.equals( matchObjectNumber )) {
                continue;
            }

            String matchRelationPreConditionJson = matchRelationRow.getString( "e_presetfilterdesc_tag" );
            if (StringUtils.isNotEmpty( matchRelationPreConditionJson )) {
                CRCondition matchRelationConditionObj = (CRCondition) SerializationUtils.fromJsonString( matchRelationPreConditionJson, CRCondition.class );
                filterRows.addAll( matchRelationConditionObj.getFilterCondition().getFilterRow() );
            }

            String matchRelationPCusConditionJson = matchRelationRow.getString( "e_customerfilterdesc_tag" );
            if (StringUtils.isNotEmpty( matchRelationPCusConditionJson )) {
                CRCondition matchRelationConditionObj = (CRCondition) SerializationUtils.fromJsonString( matchRelationPCusConditionJson, CRCondition.class );
                filterRows.addAll( matchRelationConditionObj.getFilterCondition().getFilterRow() );
            }
            break;
        }

        // 获取当前匹配对象设置的过滤
        DynamicObjectCollection matchObjectEntry = matchScheme.getDynamicObjectCollection( "matchobject_e" );
        // Scheme conditions are added only when the parameter carries condition values; every
        // scheme row for this object is scanned, and each condition uses its configured comparison
        // rather than plain equality.
        if (matchObjectKeyToConditionValues != null && matchObjectKeyToConditionValues.size() > 0) {
            Map<String, IDataEntityProperty> allFields = entityType.getAllFields();
            for (DynamicObject matchObjectRow : matchObjectEntry) {
                if (matchObjectKey.equals( matchObjectRow.getDynamicObject( "e_matchobject" ).getString( "number" ) )) {
                    DynamicObjectCollection conditionEntry = matchObjectRow.getDynamicObjectCollection( "matchconditon_s" );
                    for (DynamicObject conditionRow : conditionEntry) {
                        String compareType = conditionRow.getString( "s_comparison" );
                        String fieldName = conditionRow.getString( "s_matchobjectkey" );
                        String[] fieldKeys = fieldName.split( "\\." );
                        // The property is looked up on the match-object entity by the last key
                        // segment and decides both the filter field name and the compare type,
                        // with the same naming rules as setDefaultFilter.
                        IDataEntityProperty fieldProperty = allFields.get( fieldKeys[fieldKeys.length - 1] );
                        String filterFieldName;
                        // 业务单元
                        if (fieldName.endsWith( ".masterid" )) {
                            filterFieldName = fieldKeys[fieldKeys.length - 2] + "." + fieldKeys[fieldKeys.length - 1] + ".number";
                        } else if (fieldProperty != null && "DynamicObject".equals( fieldProperty.getPropertyType().getSimpleName() )) {
                            filterFieldName = fieldKeys[fieldKeys.length - 1] + ".number";
                        } else {
                            filterFieldName = fieldKeys[fieldKeys.length - 1];
                        }

                        // Values are looked up by the condition's full field key, so a condition
                        // whose key is absent from the map adds nothing; null, empty and blank
                        // values are handled as in setDefaultFilter.
                        Set<Object> conditionValues = matchObjectKeyToConditionValues.get( fieldName );
                        if (conditionValues != null) {
                            if (conditionValues.size() == 1) {
                                // 单个值
                                if (conditionValues.contains( null ) || conditionValues.contains( "" ) || conditionValues.contains( " " )) {
                                    // 属性值为null
                                    SimpleFilterRow filterRow = new SimpleFilterRow();
                                    filterRow.setFieldName( filterFieldName );
                                    filterRow.setLogic( "0" );
                                    filterRow.setCompareType( CompareTypeEnum.ISNULL.getId() );
                                    filterRows.add( filterRow );
                                } else {
                                    // 属性字段等于或不等于某个值
                                    String filterCompareType = getCompareType( fieldProperty, compareType, 1 );
                                    SimpleFilterRow filterRow = new SimpleFilterRow();
                                    filterRow.setFieldName( filterFieldName );
                                    filterRow.setLogic( "0" );
                                    filterRow.setCompareType( filterCompareType );
                                    List<FilterValue> filterValues = new ArrayList<>( 1 );
                                    for (Object value : conditionValues) {
                                        FilterValue filterValue = new FilterValue();
                                        filterValue.setValue( value );
                                        filterValues.add( filterValue );
                                    }
                                    filterRow.setValue( filterValues );
                                    filterRows.add( filterRow );
                                }
                            } else {
                                // 多个值
                                if (conditionValues.contains( null ) || conditionValues.contains( "" ) || conditionValues.contains( " " )) {
                                    // 剔除null值、空字符串
                                    Iterator<Object> iterator = conditionValues.iterator();
                                    while (iterator.hasNext()) {
                                        Object next = iterator.next();
                                        if (next == null) {
                                            iterator.remove();
                                        } else if (next instanceof String && StringUtils.isEmpty( (String) next )) {
                                            iterator.remove();
                                        }
                                    }

                                    // 多个值并且属性值/null
                                    SimpleFilterRow filterRow = new SimpleFilterRow();
                                    filterRow.setLeftBracket( "(" );
                                    filterRow.setFieldName( filterFieldName );
                                    // The compare type is chosen from the value count left after
                                    // blanks are removed.
                                    String filterCompareType = getCompareType( fieldProperty, compareType, conditionValues.size() );
                                    filterRow.setCompareType( filterCompareType );
                                    filterRow.setLogic( "1" );
                                    List<FilterValue> filterValues = new ArrayList<>( 1 );
                                    for (Object value : conditionValues) {
                                        FilterValue filterValue = new FilterValue();
                                        filterValue.setValue( value );
                                        filterValues.add( filterValue );
                                    }
                                    filterRow.setValue( filterValues );
                                    filterRows.add( filterRow );

                                    SimpleFilterRow filterRowNull = new SimpleFilterRow();
                                    filterRowNull.setRightBracket( ")" );
                                    filterRowNull.setFieldName( filterFieldName );
                                    filterRowNull.setLogic( "0" );
                                    filterRowNull.setCompareType( CompareTypeEnum.ISNULL.getId() );
                                    filterRows.add( filterRowNull );

                                } else {
                                    // 多个值等于/或、不等于/非
                                    String filterCompareType = getCompareType( fieldProperty, compareType, conditionValues.size() );
                                    SimpleFilterRow filterRow = new SimpleFilterRow();
                                    filterRow.setFieldName( filterFieldName );
                                    filterRow.setLogic( "0" );
                                    filterRow.setCompareType( filterCompareType );
                                    List<FilterValue> filterValues = new ArrayList<>( 1 );
                                    for (Object value : conditionValues) {
                                        FilterValue filterValue = new FilterValue();
                                        filterValue.setValue( value );
                                        filterValues.add( filterValue );
                                    }
                                    filterRow.setValue( filterValues );
                                    filterRows.add( filterRow );
                                }
                            }
                        }
                    }
                }
            }
        }

        // FilterBuilder turns the collected rows into a QFilter for the match-object entity, the
        // same way getFilterGridValue does for the filter grids.
        FilterBuilder filterBuilder = new FilterBuilder( entityType, matchObjectFilterCondition, true );
        filterBuilder.buildFilter( false );
        return filterBuilder.getQFilter();
    }

    /**
     * 更新需要修改的字段字段标题
     */
    private void updateFieldCaption() {
        // Sets each caption to the field's display name as read now, without the match-object name
        // that setFieldCaption put in front; fillGridData calls it after each query.
        IDataModel model = this.getModel();
        String matchObjectKey = (String) model.getValue( "matchobjectkey" );
        List<String> needChangeCaptionKeys = getNeedChangeCaptionKeys( matchObjectKey );

        for (String needChangeCaptionKey : needChangeCaptionKeys) {
            FieldEdit needChangeField = this.getControl( needChangeCaptionKey );
            String localeValue = needChangeField.getDisplayName().getLocaleValue();
            needChangeField.setCaption( new LocaleString( localeValue ) );
        }
    }

    /**
     * 修改匹配数量、本次匹配金额、本次匹配金额（含税）、未匹配数量、未匹配金额、未匹配金额（含税）字段标题
     * 根据匹配对象名称拼接字段标题
     */
    private void setFieldCaption() {
        // Puts the match-object entity's display name in front of each caption listed by
        // getNeedChangeCaptionKeys, so a field named N on a match object named M shows as MN; it
        // runs once during binding.
        IDataModel model = this.getModel();
        String matchObjectKey = (String) model.getValue( "matchobjectkey" );
        String displayName = EntityMetadataCache.getDataEntityType( matchObjectKey ).getDisplayName().getLocaleValue();

        List<String> needChangeCaptionKeys = getNeedChangeCaptionKeys( matchObjectKey );

        for (String needChangeCaptionKey : needChangeCaptionKeys) {
            FieldEdit needChangeField = this.getControl( needChangeCaptionKey );
            String localeValue = needChangeField.getDisplayName().getLocaleValue();
            needChangeField.setCaption( new LocaleString( displayName + localeValue ) );
        }
    }

    /**
     * 默认将所有字段隐藏，再设置匹配字段显示
     */
    private void setFieldVisible() {
        // Hides every quantity and amount column, then shows a set chosen by the match-object key:
        // quantity columns for im_purinbill and im_purreceivebill regardless of business type, and
        // performamount plus, for non-quantity relations, the amount columns for pm_puracceptbill.
        // Any other key leaves all of them hidden.
        IDataModel model = this.getModel();
        String matchObjectKey = (String) model.getValue( "matchobjectkey" );
        IFormView view = this.getView();
        DynamicObject matchScheme = (DynamicObject) this.getModel().getValue( "matchscheme" );
        long matchRelationId = matchScheme.getLong( "matchrelation.id" );
        DynamicObject matchRelation = MatchRelationServiceHelper.loadSingleMatchRelationById( matchRelationId );
        boolean isQty = isQtyBizTypeForMatchObject( matchRelation, matchObjectKey );

        view.setVisible( Boolean.FALSE, "curmatchqty_s", "curmatchbaseqty_s", "curmatchamt_s", "curmatchlocalamt_s", "curmatchtax_s", "curmatchlocaltax_s",
                "curmatchtotalamt_s", "curmatchlocaltotalamt_s", "unmatchqty_s", "unmatchbaseqty_s", "unmatchamt_s", "unmatchtax_s", "unmatchtotalamt_s",
                "unmatchlocalamt_s", "unmatchlocaltax_s", "unmatchlocaltotalamt_s", "performamount_s", "invqty_s", "invbaseqty_s", "receiveqty_s", "receivebaseqty_s");
        if ("im_purinbill".equals( matchObjectKey )) {
            view.setVisible( Boolean.TRUE, "invqty_s", "invbaseqty_s", "curmatchqty_s", "unmatchqty_s", "unmatchbaseqty_s" );
        } else if ("im_purreceivebill".equals( matchObjectKey )) {
            view.setVisible( Boolean.TRUE, "receiveqty_s", "receivebaseqty_s", "curmatchqty_s", "unmatchqty_s", "unmatchbaseqty_s" );
        } else if ("pm_puracceptbill".equals( matchObjectKey )) {
            if (!isQty) {
                view.setVisible( Boolean.TRUE, "curmatchamt_s", "curmatchtax_s", "curmatchtotalamt_s", "unmatchamt_s", "unmatchtax_s", "unmatchtotalamt_s" );
            }
            view.setVisible( Boolean.TRUE, "performamount_s" );
        }
    }

    /**
     * 控制字段是否可编辑
     */
    private void ctrlFieldEnable() {
        // Applies per row the same key-based choice that setFieldVisible applies to columns: all
        // listed fields are locked on every row, then unlocked for the match-object type. For
        // pm_puracceptbill only curmatchamt_s and curmatchtotalamt_s become editable, the two
        // fields whose edits recompute the others. It covers only rows present, so it must run
        // after the grid is filled.
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        String matchObjectKey = (String) model.getValue( "matchobjectkey" );
        DynamicObject matchScheme = (DynamicObject) this.getModel().getValue( "matchscheme" );
        long matchRelationId = matchScheme.getLong( "matchrelation.id" );
        DynamicObject matchRelation = MatchRelationServiceHelper.loadSingleMatchRelationById( matchRelationId );
        boolean isQty = isQtyBizTypeForMatchObject( matchRelation, matchObjectKey );
        DynamicObjectCollection entry = model.getEntryEntity( "entry" );
        for (int i = 0; i < entry.size(); i++) {
            view.setEnable( Boolean.FALSE, i, "curmatchqty_s", "curmatchbaseqty_s", "curmatchlocalamt_s", "curmatchlocaltax_s",
                    "curmatchlocaltotalamt_s", "curmatchamt_s", "curmatchtax_s", "curmatchtotalamt_s", "unmatchqty_s", "unmatchbaseqty_s", "unmatchamt_s", "unmatchtax_s", "unmatchtotalamt_s",
                    "unmatchlocalamt_s", "unmatchlocaltax_s", "unmatchlocaltotalamt_s", "performamount_s", "invqty_s", "invbaseqty_s", "receiveqty_s", "receivebaseqty_s");
        }
        if ("im_purinbill".equals( matchObjectKey )) {
            for (int i = 0; i < entry.size(); i++) {
                view.setEnable( Boolean.TRUE, i, "invqty_s", "invbaseqty_s", "curmatchqty_s", "unmatchqty_s", "unmatchbaseqty_s" );
            }
        } else if ("im_purreceivebill".equals( matchObjectKey )) {
            for (int i = 0; i < entry.size(); i++) {
                view.setEnable( Boolean.TRUE, i, "receiveqty_s", "receivebaseqty_s", "curmatchqty_s", "unmatchqty_s", "unmatchbaseqty_s" );
            }
        } else if ("pm_puracceptbill".equals( matchObjectKey )) {
            for (int i = 0; i < entry.size(); i++) {
                if (!isQty) {
                    view.setEnable( Boolean.TRUE, i, "curmatchamt_s", "curmatchtotalamt_s");
                }
                view.setEnable( Boolean.TRUE, i, "performamount_s" );
            }
        }
    }

    /**
     * 初始化公共/自定义过滤框设置MainEntityType
     */
    private void initFilterGrid() {
        // Both grids are cleared and bound to pm_purorderbill; getFilterGridValue later reads this
        // entity number back to build its QFilter, so the grids' conditions are always read
        // against purchase orders.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType( "pm_purorderbill" );
        FilterGrid commonFilterGrid = this.getControl( "commonfiltergrid" );
        commonFilterGrid.getFilterGridState().getFilterCondition().getFilterRow().clear();
        commonFilterGrid.setEntityNumber( entityType.getName() );
        commonFilterGrid.getEntityNumber();
        FilterGrid customFilterGrid = this.getControl( "customfiltergrid" );
        customFilterGrid.getFilterGridState().getFilterCondition().getFilterRow().clear();
        customFilterGrid.setEntityNumber( entityType.getName() );
        customFilterGrid.getEntityNumber();
    }

    /**
     * 设置简单过滤条件行数据
     * @param allFields 匹配对象实体所有字段
     * @param fieldKey 过滤字段
     * @param compareType 比较类型
     * @param conditionMap 实体标识对应的过滤条件
     * @return 字段过滤条件行数据
     */
    private SimpleFilterRow setSimpleFilterRow(Map<String, IDataEntityProperty> allFields, String fieldKey, String compareType, Map<String, Set<Object>> conditionMap){
        // 设置过滤
        SimpleFilterRow filterRow = new SimpleFilterRow();
        // Builds one condition row from a field key and its values, with the same field-name rules
        // and getCompareType as the filter builders above. The key must be present in
        // conditionMap, since its value set is iterated without a null check; the compare type
        // depends on how many values it holds.
        filterRow.setLogic( "0" );
        String[] fieldKeys = fieldKey.split( "\\." );
        IDataEntityProperty fieldProperty = allFields.get( fieldKeys[fieldKeys.length - 1] );
        // 业务单元
        if (fieldKey.endsWith( ".masterid" )) {
            filterRow.setFieldName( fieldKeys[fieldKeys.length - 2] + "." + fieldKeys[fieldKeys.length - 1] + ".number" );
        } else if (fieldProperty != null && "DynamicObject".equals( fieldProperty.getPropertyType().getSimpleName() )) {
            filterRow.setFieldName( fieldKeys[fieldKeys.length - 1] + ".number" );
        } else {
            filterRow.setFieldName( fieldKeys[fieldKeys.length - 1] );
        }
        List<FilterValue> filterValues = new ArrayList<>( 1 );
        Set<Object> valueList = conditionMap.get( fieldKey );
        for (Object value : valueList) {
            FilterValue filterValue = new FilterValue();
            filterValue.setValue( value );
            filterValues.add( filterValue );
        }
        filterRow.setValue( filterValues );
        filterRow.setCompareType( getCompareType( fieldProperty, compareType, filterValues.size() ) );
        return filterRow;
    }

    /**
     * 获取字段的比较方式
     * @param fieldProperty 字段
     * @param compareType 比较类型
     * @param size 字段值数量
     * @return 字段的比较方式
     */
    private String getCompareType(IDataEntityProperty fieldProperty, String compareType, int size) {
        // 组织
        if (fieldProperty instanceof OrgProp) {
            // Picks a compare-type code from the property class, whether the comparison is = or
            // anything else, and whether more than one value is given. Date-time and decimal
            // fields ignore the count. Text, user and flexible fields share the fallback's codes,
            // combo fields differ only for a single value, and a null property falls to the
            // fallback because instanceof is false for null.
            if ("=".equals( compareType )) {
                return size > 1 ? "111" : "110";
            } else {
                return size > 1 ? "115" : "114";
            }
        } else if (fieldProperty instanceof TextProp) {
            if ("=".equals( compareType )) {
                return size > 1 ? "17" : "67";
            } else {
                return size > 1 ? "34" : "83";
            }
        } else if (fieldProperty instanceof ComboProp) {
            if ("=".equals( compareType )) {
                return size > 1 ? "17" : "105";
            } else {
                return size > 1 ? "34" : "106";
            }
        } else if (fieldProperty instanceof UserProp) {
            if ("=".equals( compareType )) {
                return size > 1 ? "17" : "67";
            } else {
                return size > 1 ? "34" : "83";
            }
        } else if (fieldProperty instanceof DateTimeProp) {
            if ("=".equals( compareType )) {
                return "67";
            } else {
                return "83";
            }
        } else if (fieldProperty instanceof DecimalProp) {
            if ("=".equals( compareType )) {
                return "67";
            } else {
                return "83";
            }
        } else if (fieldProperty instanceof ItemClassProp) {
            if ("=".equals( compareType )) {
                return size > 1 ? "802" : "800";
            } else {
                return size > 1 ? "803" : "801";
            }
        } else if (fieldProperty instanceof FlexProp) {
            if ("=".equals( compareType )) {
                return size > 1 ? "17" : "67";
            } else {
                return size > 1 ? "34" : "83";
            }
        } else {
            // 其余字段和匹配条件比较方式=/!=（多个值用in/not in）
            if ("=".equals( compareType )) {
                return size > 1 ? "17" : "67";
            } else {
                return size > 1 ? "34" : "83";
            }
        }
    }

    /**
     * 获取需要改变的字段
     * @param matchObjectKey 匹配对象标识
     * @return 需要修改的字段集合
     */
    private List<String> getNeedChangeCaptionKeys(String matchObjectKey){
        // The cases fall through: im_purinbill and im_purreceivebill add their six keys and then
        // the three current-match amount keys of pm_puracceptbill; every key, unknown ones
        // included, then gets the three unmatched amount keys appended.
        List<String> needChangeCaptionKeys = new ArrayList<>();
        switch (matchObjectKey) {
            case "im_purinbill":
            case "im_purreceivebill":
                needChangeCaptionKeys.add( "curmatchqty_s" );
                needChangeCaptionKeys.add( "unmatchqty_s" );
                needChangeCaptionKeys.add( "unmatchbaseqty_s" );
                needChangeCaptionKeys.add( "unmatchlocalamt_s" );
                needChangeCaptionKeys.add( "unmatchlocaltax_s" );
                needChangeCaptionKeys.add( "unmatchtotalamt_s" );
            case "pm_puracceptbill":
                needChangeCaptionKeys.add( "curmatchamt_s" );
                needChangeCaptionKeys.add( "curmatchtax_s" );
                needChangeCaptionKeys.add( "curmatchtotalamt_s" );
            default:
                break;
        }
        needChangeCaptionKeys.add( "unmatchamt_s" );
        needChangeCaptionKeys.add( "unmatchtax_s" );
        needChangeCaptionKeys.add( "unmatchtotalamt_s" );
        return needChangeCaptionKeys;
    }

    /**
     * 根据匹配对象名称获取业务类型
     * @param matchRelation 匹配关系
     * @param matchObjectEntityName 匹配对象标识
     * @return 匹配对象业务类型
     */
    private boolean isQtyBizTypeForMatchObject(DynamicObject matchRelation, String matchObjectEntityName) {
        // Starts from the quantity type, so an object missing from the relation counts as
        // quantity-based; if the object appears in several rows, the last row's e_biztype wins.
        DynamicObjectCollection matchObjects = matchRelation.getDynamicObjectCollection( "entry" );
        String matchObjectBizType = MatchBizType.QTY.VALUE();
        for (DynamicObject matchObject : matchObjects) {
            String number = matchObject.getDynamicObject( "e_matchobject" ).getString( "number" );
            if (number.equals( matchObjectEntityName )) {
                matchObjectBizType = matchObject.getString( "e_biztype" );
            }
        }
        return MatchBizType.QTY.VALUE().equals( matchObjectBizType );
    }

    /**
     * 查询面板收起
     */
    private void queryPanelCollapse() {
        // Folds the outer query panel that afterCreateNewData left open; both the query and cancel
        // buttons call it.
        Container queryPanel = this.getControl( "filterflexpanel" );
        queryPanel.setCollapse( true );
    }

    /**
     * 获取过滤框的过滤条件
     * @param key 控件key
     * @return 过滤条件
     */
    private QFilter getFilterGridValue(String key) {
        // Turns a filter grid's current conditions, including any the user edited, into a QFilter
        // against the entity the grid is bound to, which initFilterGrid sets to pm_purorderbill.
        FilterGrid filterGrid = this.getControl( key );
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        FilterCondition filterCondition = filterGridState.getFilterCondition();
        // 过滤视图表
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType( filterGrid.getEntityNumber() );
        FilterBuilder filterBuilder = new FilterBuilder( dataEntityType, filterCondition, true );
        filterBuilder.buildFilter( false );
        return filterBuilder.getQFilter();
    }
}
