/*
 * Drives the invoice match bill form. It fills the invoice entry invoice_e from the invoices
 * passed in, and it fills up to five match object entries (suffixes a to e) from bills picked in
 * modal pages or returned by the automatic matching and allocation services. Match relation entry
 * 0 is the invoice, and entries 1 onward map to the suffixes. Framework events route to private
 * helpers: toolbar actions validate, ask for confirmation and then run in confirmCallBack, while
 * picked data arrives in closedCallBack. Shared state is the match mode, the per-row invoice
 * differences kept in detail mode, and the per-entry running totals stored as JSON in
 * matchentryamtinfo_tag, which the labels read.
 */
package kd.fi.ap.formplugin.invoicematchv2.view;

import com.alibaba.fastjson.JSON;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.business.invoicematchv2.bean.CalCurMatchAmtParam;
import kd.fi.ap.business.invoicematchv2.bean.InvoiceEntryDiffParam;
import kd.fi.ap.business.invoicematchv2.bean.MatchAlgoInfo;
import kd.fi.ap.business.invoicematchv2.bean.MatchBizType;
import kd.fi.ap.business.invoicematchv2.bean.MatchMode;
import kd.fi.ap.business.invoicematchv2.bean.MatchObjectEntryAmtInfo;
import kd.fi.ap.business.invoicematchv2.bean.SelectMatchObjectDetailParam;
import kd.fi.ap.business.invoicematchv2.bean.SelectMatchObjectParam;
import kd.fi.ap.business.invoicematchv2.consts.InvoiceMatchConst;
import kd.fi.ap.business.invoicematchv2.consts.SelectMatchBillConst;
import kd.fi.ap.business.invoicematchv2.helper.InvoiceMatchHelper;
import kd.fi.ap.business.invoicematchv2.service.algo.AlgoExecutorFactory;
import kd.fi.ap.business.invoicematchv2.service.algo.IAlgoExecutor;
import kd.fi.ap.business.invoicematchv2.service.auto.alloc.AutoAllocParam;
import kd.fi.ap.business.invoicematchv2.service.auto.alloc.AutoAllocResult;
import kd.fi.ap.business.invoicematchv2.service.auto.alloc.AutoAllocService;
import kd.fi.ap.business.invoicematchv2.service.auto.alloc.IAutoAllocService;
import kd.fi.ap.business.invoicematchv2.service.auto.match.AutoMatchParam;
import kd.fi.ap.business.invoicematchv2.service.auto.match.AutoMatchService;
import kd.fi.ap.business.invoicematchv2.service.calculator.InvoiceMatchCurMatchAmtCalculator;
import kd.fi.ap.business.invoicematchv2.service.helper.MatchFieldMappingServiceHelper;
import kd.fi.ap.business.invoicematchv2.service.helper.MatchRelationServiceHelper;
import kd.fi.ap.business.invoicematchv2.service.helper.MatchSchemeServiceHelper;
import kd.fi.ap.business.invoicematchv2.service.mapping.FieldColumnMapping;
import kd.fi.ap.business.invoicematchv2.service.mapping.MatchFieldMapping;
import kd.fi.ap.business.invoicematchv2.service.proxy.InvoiceMatchFormProxy;
import kd.fi.arapcommon.form.FormServiceHelper;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.UnitConvertHelper;
import kd.sdk.fi.ap.extpoint.invoicematch.entity.MatchBillData;
import kd.sdk.fi.ap.extpoint.invoicematch.entity.MatchBillResult;

/**
 * 发票匹配编辑界面插件
 */
public class InvoiceMatchEdit extends AbstractBillPlugIn implements RowClickEventListener, HyperLinkClickListener {
    // region 属性
    private InvoiceMatchFormProxy invoiceMatchFormProxy;
    /**
     * Creates the form proxy on first use and keeps it in the field for the life of this plugin
     * instance. fillInvoiceEntryData and loadInvoiceEntryData go through it to fire their
     * after-fill and after-load hooks on the current view, so both always share the same proxy
     * object.
     */
    private InvoiceMatchFormProxy getInvoiceMatchFormProxy() {
        if (invoiceMatchFormProxy == null) {
            invoiceMatchFormProxy = new InvoiceMatchFormProxy();
        }
        return invoiceMatchFormProxy;
    }
    // endregion

    // region 框架事件
    @Override
    public void registerListener(EventObject e) {
        // Besides the base registration, this wires every control the plugin reacts to: the main
        // toolbar, both pickers, the invoice grid's row clicks and hyperlinks, each match object
        // toolbar and grid, and the blue invoice number field, whose click opens the blue invoice
        // picker.
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
        BasedataEdit matchSchemeF7 = (BasedataEdit) this.getControl("matchscheme");
        // Before the match scheme list opens, its filter is narrowed to schemes of the match
        // relation currently on the form. With no relation chosen, only a tip is shown and no
        // filter is added, so the narrowing depends on the relation being set first.
        matchSchemeF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObject matchRelation = (DynamicObject)this.getModel().getValue("matchrelation");
            if (matchRelation == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择匹配关系。",
                        "InvoiceMatchEdit_00",
                        "fi-ap-formplugin",
                        new Object[0]));
            } else {
                QFilter filter = new QFilter("matchrelation", "=", matchRelation.getPkValue());
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
                listFilterParameter.getQFilters().add(filter);
            }
        });

        // Row clicks on the invoice grid go to entryRowClick, which narrows every match object
        // grid to the rows tied to the selected invoice rows.
        EntryGrid invoiceEntryGrid = (EntryGrid) this.getControl("invoice_e");
        invoiceEntryGrid.addRowClickListener(this);

        // Toolbars matchobjectbar_a to matchobjectbar_e are registered by name for all five
        // suffixes from getSuffixMap, whether or not the match relation uses them. itemClick then
        // recognises their select-bill buttons by key prefix.
        for (String suffix: getSuffixMap().values()) {
            this.addItemClickListeners("matchobjectbar_" + suffix);
        }
        invoiceEntryGrid.addHyperClickListener(this);

        for (String suffix: getSuffixMap().values()) {
            // getControl gives null for suffixes the form does not define, so only the match
            // object grids that exist get the hyperlink listener that hyperLinkClick uses to open
            // the source bill.
            EntryGrid matchObjectGrid = (EntryGrid) this.getControl("matchobjectentry_" + suffix);
            if (matchObjectGrid != null) {
                matchObjectGrid.addHyperClickListener(this);
            }
        }

        // The blue invoice number field reacts to clicks, not edits; click() opens the blue
        // invoice picker for the current invoice row.
        this.addClickListeners("blueinvnum_i");
        this.addItemClickListeners("matchobject_bar");

        BasedataEdit toleranceSchemeF7 = (BasedataEdit)this.getControl("tolerancescheme");
        toleranceSchemeF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            // The tolerance scheme picker is limited to enabled schemes whose controller and
            // contraster are both the invoice match entity. Their ids are first gathered from the
            // cached load and then applied to the list as an id filter.
            QFilter enableFilter = new QFilter("enable", "=", true);
            QFilter controllFilter = new QFilter("controller.number", "=", "ap_invoicematch");
            QFilter contrasterFilter = new QFilter("contraster.number", "=", "ap_invoicematch");
            Map<Object, DynamicObject> toleranceSchemeMap = BusinessDataServiceHelper.loadFromCache("ap_tolerancescheme", "id", new QFilter[] {enableFilter,controllFilter,contrasterFilter});
            Set<Long> toleranceIdSet = toleranceSchemeMap.values().stream().map(toleranceScheme -> toleranceScheme.getLong("id")).collect(Collectors.toSet());
            QFilter filter = new QFilter("id", "in", toleranceIdSet);
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
            listFilterParameter.getQFilters().add(filter);
        });
    }

    /**
     * On a new record the steps run in a fixed order: metadata check, default match relation, the
     * scheme and match mode derived from it, the invoice rows, then totals and labels.
     * fillInvoiceEntryData reads the match mode through isTotalMatch, and the label step reads the
     * filled rows. Moving a step earlier would make it see empty values.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        IDataModel model = this.getModel();
        // 在创建新数据时校验关键字段是否存在
        validateMetaDataKeyIsExpected();

        // 匹配关系填充值
        DynamicObject matchRelation = MatchRelationServiceHelper.loadDefaultMatchRelation();
        // The default relation is written straight into the model.
        // setMatchSchemeInfoByMatchRelation then reads it to name the match object panels and pick
        // the default scheme, which also sets matchmode and the tolerance scheme. With no default
        // relation, that step returns without changes.
        model.setValue("matchrelation", matchRelation);

        // 匹配方案填充值
        setMatchSchemeInfoByMatchRelation(matchRelation);

        // 填充发票数据
        fillInvoiceEntryData();

        // 初始化发票及匹配对象的金额信息标签
        setInvoiceAndMatchObjectAmtInfoLabel();
    }

    /**
     * 加载数据后填充发票及匹配对象分录，并刷新界面标签
     */
    @Override
    public void afterLoadData(EventObject e) {
        // 批量填充发票行数据
        loadInvoiceEntryData();
        // 批量填充匹配对象行数据
        loadMatchObjectEntryData();
        // 设置 发票分录头 和 匹配对象分录头 金额、价税合计的label
        setMatchObjectAndInvoiceAmtLabel();
        // 设置匹配对象单据名称
        setMatchObjectEntryDisplayName();
        // 载入数据后，去除数据脏的标记
        this.getModel().setDataChanged(Boolean.FALSE);
    }

    /**
     * Visibility and date ranges are set after binding because they depend on the loaded relation,
     * match mode, receive dates and primary key. jumpVisibleSetting runs last, so its
     * isvisiblebutton custom parameter overrides the viewdetail visibility chosen just before it.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        /* 根据匹配关系控制字段显隐 */
        ctrlInvoiceEntryVisible(this.getMatchRelation());
        // Shows only the match object panels of the current relation and sets each panel's
        // columns, buttons and editable current match fields.
        ctrlMatchObjectEntryVisible();
        // Sets the earliest selectable match date to the latest invoice receive date, or to today
        // when the invoice entry has no dates.
        setDatePropRange();
        // viewdetail is hidden first and shown again only for a saved record in detail match mode.
        ctrlViewMatchDetailBarVisible();
        // 跳转页面的字段显隐设置
        jumpVisibleSetting();
    }
    // endregion

    // region 字段变更
    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        // Runs before a client edit is accepted into the model. The row index is -1 for header
        // fields, so only entry edits are checked here. Accepted edits then reach propertyChanged,
        // which recalculates the row.
        Control source = (Control) e.getSource();
        Object newValue = e.getValue();
        String key = source.getKey();
        int i = e.getRowIndex();
        if (i != -1) {
            if (key.contains("curmatchqty_") ||
                    key.contains("curmatchamt_") ||
                        key.contains("curmatchtotalamt_")) {
                // 本次匹配数量、本次匹配金额、本次价税合计 这三个字段需要校验当次匹配金额是否超过最大值
                String suffix = getSuffixByEntryKey(key);
                // validateAmtIsOver returns true when the new value is out of range, so isPass is
                // its negation. Example with an unmatched amount of 100: typing 120 is rejected,
                // typing 80 passes, and typing -10 is rejected because its sign differs from the
                // unmatched value.
                boolean isPass = !validateAmtIsOver(key, newValue, i);
                if (!isPass) {
                    // 校验不通过则不进行回传，恢复原值，重新设置字段的可修改状态
                    e.setCancel(true);
                    // Cancelling keeps the model value unchanged. updateView redraws the match
                    // object entry so the client shows the old value again, and the per-row enable
                    // state of the current match fields is applied once more.
                    this.getView().updateView("matchobjectentry_" + suffix);
                    ctrlMatchObjectEntryCurFieldEnable(suffix);
                }
            }

            // Clearing the blue invoice number is blocked only in total match mode when some match
            // object entry already has rows. In detail mode the empty value goes through, and
            // propertyChanged reverses the red and blue differences.
            if (key.equals("blueinvnum_i")) {
                    // 整单匹配且匹配对象分录已有数据时，不允许清空蓝字发票
                    if (newValue == null || StringUtils.isEmpty((String)newValue)) {
                        if (isTotalMatch() && isExistMatchObjectEntryData()) {
                        e.setCancel(true);
                        this.getView().showTipNotification(ResManager.loadKDString("若红字发票不是蓝字发票的红冲发票，请删除发票匹配记录后将红、蓝发票分开进行匹配。", "", "", new Object[0]));
                        // Redraws the field on that row so the client shows the kept blue invoice
                        // number again.
                        this.getView().updateView("blueinvnum_i", i);
                    }
                }
            }
        }
    }

    /**
     * Handles model value changes. Only the first entry of the change set is read, so each branch
     * assumes one field on one row changed. Relation and scheme switches ask for confirmation and
     * finish in confirmCallBack. The trailing block recalculates a match row whenever one of its
     * current match fields changes.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        IDataModel model = this.getModel();
        ChangeData[] changeData = e.getChangeSet();
        Object oldValue = changeData[0].getOldValue();
        Object newValue = changeData[0].getNewValue();
        // Row index of the change, used by the entry-field branches; header fields such as
        // matchrelation and matchscheme ignore it.
        int currentIndex = changeData[0].getRowIndex();
        switch(key) {
            // 匹配关系
            case "matchrelation":
                // An emptied relation is put back, so once a relation is set the form keeps one.
                if (newValue == null) {
                    FormServiceHelper.recoverOldValue(this.getView(), key, oldValue);
                } else {
                    if (oldValue != null) {
                        DynamicObject oldMatchRelation = (DynamicObject) oldValue;
                        String message = ResManager.loadKDString(
                                "匹配关系切换，将清除匹配对象信息，确认切换？",
                                "InvoiceMatchEdit_01",
                                "fi-ap-formplugin",
                                new Object[0]);
                        // The old relation id goes into the page cache because the model already
                        // holds the new relation. On cancel, confirmCallBack restores the old
                        // relation from this id, and it removes the key after either answer.
                        this.getView().getPageCache().put("matchrelationid", String.valueOf(oldMatchRelation.getPkValue()));
                        // The callback id is the field key, which confirmCallBack compares to
                        // decide which switch to finish.
                        this.getView().showConfirm(message, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(key, this));
                    } else {
                        // With no previous relation there is nothing to clear, so the change is
                        // applied at once without asking.
                        matchRelationChanged((DynamicObject)newValue);
                    }
                }
                break;
            // 匹配方案
            case "matchscheme":
                if (newValue == null) {
                    // An emptied scheme is put back the same way as the relation.
                    FormServiceHelper.recoverOldValue(this.getView(), key, oldValue);
                } else {
                    if (oldValue != null) {
                        DynamicObject oldMatchScheme = (DynamicObject) oldValue;
                        String message = ResManager.loadKDString(
                                "匹配方案切换，将清除匹配对象信息，确认切换？",
                                "InvoiceMatchEdit_02",
                                "fi-ap-formplugin",
                                new Object[0]);
                        // Same pattern as the relation: the old scheme id waits in the page cache
                        // in case the user cancels in confirmCallBack.
                        this.getView().getPageCache().put("matchschemeid", String.valueOf(oldMatchScheme.getPkValue()));
                        this.getView().showConfirm(message, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(key, this));
                    } else {
                        // First scheme set on the form: matchmode and the tolerance scheme are
                        // copied from it and the entries are rebuilt without a prompt.
                        matchSchemeChanged((DynamicObject)newValue);
                    }
                }
                break;
            // 发票行物料变更
            case "material_i":
                // 物料不能为空，如果为空恢复原值
                if (newValue == null) {
                    // A material is required on the invoice row; an emptied value is restored on
                    // that row.
                    FormServiceHelper.recoverOldValue(this.getView(), key, oldValue, currentIndex);
                } else {
                    // Only a real change is processed; choosing the same material again does
                    // nothing.
                    if (!newValue.equals(oldValue)) {
                        // 整单匹配不处理物料变更
                        if (isTotalMatch()) {
                            // This return leaves propertyChanged entirely, so the trailing
                            // recalculation block is also skipped. That block only concerns
                            // current match fields, so it does not apply to a material change.
                            return;
                        }

                        // 判断是否需要弹窗，弹窗提示
                        boolean isShowConfirm = isExistMatchObjectEntryDataForCurrentInvoiceRow();
                        if (isShowConfirm) {
                            // 缓存原物料并弹窗确认
                            DynamicObject oldMaterial = (DynamicObject) oldValue;
                            String message = ResManager.loadKDString(
                                    "物料切换，将清除“匹配对象”分录已选择的信息，是否确认？",
                                    "InvoiceMatchEdit_12",
                                    "fi-ap-formplugin",
                                    new Object[0]);
                            // A null old material is cached as 0, and confirmCallBack writes that
                            // id back into material_i on cancel.
                            this.getView().getPageCache().put("matchmaterialid", String.valueOf(oldMaterial == null ? 0L : oldMaterial.getPkValue()));
                            // The callback id material_i routes the answer to the branch in
                            // confirmCallBack that deletes the linked match rows on OK and then
                            // applies the new material's units.
                            this.getView().showConfirm(message, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(key, this));
                        } else {
                            // 带出物料信息
                            setMaterialInfo((DynamicObject) newValue, currentIndex);
                        }
                    }
                }
                break;
            // 发票行蓝字发票编号变更
            case "blueinvnum_i":
                // Runs when the blue invoice number is cleared and undoes what
                // selectBlueInvoiceRowCallBack did. Example: the red row's current match amount is
                // -30 and the blue row's amount difference is 70 after linking. Clearing sets the
                // red difference back to -30 and the blue difference to 70 - (-30) = 100.
                if (newValue == null || StringUtils.isEmpty((String)newValue)) {
                    // The linked blue entry id must be read before the next step zeroes it,
                    // because it is needed below to locate the blue row.
                    Long invoiceEntryId = (Long) model.getValue("blueinventryid_i", currentIndex);

                    // 1. 清除红字发票行关联的蓝字发票分录ID
                    model.setValue("blueinventryid_i", 0, currentIndex);

                    // 2. 剩余金额加回
                    // 2.1 红字发票行的剩余金额取本次匹配金额
                    BigDecimal redCurAmt = (BigDecimal) model.getValue("curmatchamt_i", currentIndex);
                    BigDecimal redCurTax = (BigDecimal) model.getValue("curmatchtax_i", currentIndex);
                    BigDecimal redCurPriceTaxTotal = (BigDecimal) model.getValue("curmatchtotalamt_i", currentIndex);
                    // An unlinked red row's remaining difference equals its own current match
                    // value, since nothing has been matched against it yet.
                    model.setValue("amtdiff_i", redCurAmt, currentIndex);
                    model.setValue("taxdiff_i", redCurTax, currentIndex);
                    model.setValue("pricetotaldiff_i", redCurPriceTaxTotal, currentIndex);
                    // 按数量匹配时同步处理发票的数量
                    if (isQtyBizTypeForInvoice(getMatchRelation())) {
                        // For quantity-type invoices the base quantity difference is reset the
                        // same way, from the red row's current match base quantity.
                        BigDecimal redCurBaseQty = (BigDecimal) model.getValue("curmatchbaseqty_i", currentIndex);
                        model.setValue("baseqtydiff_i", redCurBaseQty, currentIndex);
                    }

                    // 2.2 蓝字发票的剩余金额减掉红字发票行的本次匹配金额
                    int invoiceEntryCount = model.getEntryRowCount("invoice_e");
                    // Starts at row 0 and is replaced by the row whose entryid_i equals the blue
                    // entry id read above.
                    int blueRowIndex = 0;
                    for (int i = 0; i < invoiceEntryCount; i++) {
                        Long entryId = (Long) model.getValue("entryid_i", i);
                        // 定位蓝字发票行
                        if (invoiceEntryId != null && invoiceEntryId.equals(entryId)) {
                            blueRowIndex = i;
                            break;
                        }
                    }
                    BigDecimal oldBlueAmtDiff = (BigDecimal) model.getValue("amtdiff_i", blueRowIndex);
                    BigDecimal oldBlueeTaxDiff = (BigDecimal) model.getValue("taxdiff_i", blueRowIndex);
                    BigDecimal oldBluePriceTaxTotalDiff = (BigDecimal) model.getValue("pricetotaldiff_i", blueRowIndex);
                    // The red row's current match values are negative, so subtracting them raises
                    // the blue row's differences back to their values before linking.
                    model.setValue("amtdiff_i", oldBlueAmtDiff.subtract(redCurAmt), blueRowIndex);
                    model.setValue("taxdiff_i", oldBlueeTaxDiff.subtract(redCurTax), blueRowIndex);
                    model.setValue("pricetotaldiff_i", oldBluePriceTaxTotalDiff.subtract(redCurPriceTaxTotal), blueRowIndex);
                    // 按数量匹配时同步处理发票的数量
                    if (isQtyBizTypeForInvoice(getMatchRelation())) {
                        BigDecimal oldBlueBaseQtyDiff = (BigDecimal) model.getValue("baseqtydiff_i", blueRowIndex);
                        BigDecimal redCurBaseQty = (BigDecimal) model.getValue("curmatchbaseqty_i", currentIndex);
                        model.setValue("baseqtydiff_i", oldBlueBaseQtyDiff.subtract(redCurBaseQty), blueRowIndex);
                    }
                }
                break;
            default:
                break;
        }
        // 本次匹配数量、本次匹配金额、本次价税合计变更时重新计算相关字段
        if (key.contains("curmatchqty_") ||
                key.contains("curmatchamt_") ||
                key.contains("curmatchtotalamt_")) {
            // Runs after the switch for any entry field whose name contains one of the three
            // current match prefixes, unless an earlier case returned. beforeFieldPostBack has
            // already rejected out-of-range client edits. The old value from the change set is
            // passed because the model already holds the new value for the changed field.
            calculateCurMatchField(key, oldValue, newValue, currentIndex);
        }
    }

    /**
     * Before match object rows are deleted, their current match amounts are taken off the stored
     * entry totals. In detail mode they are also given back to the invoice rows they were matched
     * against. Deletions in other entries, such as invoice_e, are ignored.
     */
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        IDataModel model = this.getModel();
        String entryName = e.getEntryProp().getName();
        if (entryName.contains("matchobjectentry_")) {
            // All rows being deleted arrive together; each loop below reads them while they still
            // exist in the model.
            int[] rowIndexs = e.getRowIndexs();
            // 汇总被删除的行上的匹配金额
            BigDecimal amtTotal = BigDecimal.ZERO;
            BigDecimal taxTotal = BigDecimal.ZERO;
            BigDecimal priceTotal = BigDecimal.ZERO;
            BigDecimal baseQtyTotal = BigDecimal.ZERO;
            // The suffix comes from the entry name, e.g. matchobjectentry_b gives b, so the field
            // names below address that entry's columns.
            String suffix = getSuffixByEntryKey(entryName);
            for (int rowIndex : rowIndexs) {
                amtTotal = amtTotal.add((BigDecimal)model.getValue("curmatchamt_"+ suffix, rowIndex));
                taxTotal = taxTotal.add((BigDecimal)model.getValue("curmatchtax_" + suffix, rowIndex));
                priceTotal = priceTotal.add((BigDecimal)model.getValue("curmatchtotalamt_" + suffix, rowIndex));
                // Base quantity is summed as well, but only the amount, tax and price-tax sums are
                // passed to the stored entry totals below.
                baseQtyTotal = baseQtyTotal.add((BigDecimal)model.getValue("curmatchbaseqty_" + suffix, rowIndex));
            }
            // 设置汇总金额在当前匹配对象上
            setMatchObjectEntryAmtInfoByEntryName("matchobjectentry_" + suffix, amtTotal, taxTotal, priceTotal, false);
            // 刷新发票和匹配对象的金额标签
            setMatchObjectAndInvoiceAmtLabel();

            // 整单匹配不回填发票行
            if (isTotalMatch()) {
                // Total mode keeps no per-row invoice differences, so only the entry totals above
                // change.
                return;
            }

            // 按照发票行汇总所有金额，准备回填
            Map<Long, InvoiceEntryDiffParam> beforeParamMap = new HashMap<>(8);
            for (int rowIndex : rowIndexs) {
                Long invoiceEntryId = (Long) model.getValue("invoicebillentryid_" + suffix, rowIndex);
                BigDecimal curMatchAmt = (BigDecimal) model.getValue("curmatchamt_" + suffix, rowIndex);
                BigDecimal curMatchTax = (BigDecimal) model.getValue("curmatchtax_" + suffix, rowIndex);
                BigDecimal curMatchPriceTotal = (BigDecimal) model.getValue("curmatchtotalamt_" + suffix, rowIndex);
                BigDecimal curMatchBaseQtry = (BigDecimal) model.getValue("curmatchbaseqty_" + suffix, rowIndex);


                // Rows for the same invoice entry are folded into one parameter. Example: two
                // deleted rows of invoice entry 7 with amounts 40 and 60 give one parameter with
                // amount 100.
                InvoiceEntryDiffParam beforeParam = beforeParamMap.get(invoiceEntryId);
                if (beforeParam == null) {
                    beforeParam = new InvoiceEntryDiffParam();
                    beforeParam.setEntryId(invoiceEntryId);
                    beforeParam.setAmtDiff(curMatchAmt);
                    beforeParam.setTaxDiff(curMatchTax);
                    beforeParam.setPriceTaxDiff(curMatchPriceTotal);
                    // 补充匹配数量
                    beforeParam.setBaseQtyDiff(curMatchBaseQtry);
                    beforeParamMap.put(invoiceEntryId, beforeParam);
                } else {
                    beforeParam.setAmtDiff(beforeParam.getAmtDiff().add(curMatchAmt));
                    beforeParam.setTaxDiff(beforeParam.getTaxDiff().add(curMatchTax));
                    beforeParam.setPriceTaxDiff(beforeParam.getPriceTaxDiff().add(curMatchPriceTotal));
                    // 补充匹配数量
                    beforeParam.setBaseQtyDiff(beforeParam.getBaseQtyDiff().add(curMatchBaseQtry));
                }
            }

            // 批量回填至发票行剩余金额
            Map<Long, InvoiceEntryDiffParam> afterParamMap = new HashMap<>(8);
            for (Map.Entry<Long, InvoiceEntryDiffParam> beforeParam : beforeParamMap.entrySet()) {
                Long invoiceEntryId = beforeParam.getKey();
                // The after parameters carry only the entry id. batchSetInvoiceEntryDiffField adds
                // before minus after to each invoice difference, so when the unset after amounts
                // read as zero the deleted amounts are added back; e.g. a difference of 0 becomes
                // 100.
                InvoiceEntryDiffParam afterParam = new InvoiceEntryDiffParam();
                afterParam.setEntryId(invoiceEntryId);
                afterParamMap.put(invoiceEntryId, afterParam);
            }
            batchSetInvoiceEntryDiffField(beforeParamMap, afterParamMap);
        }
    }
    // endregion

    // region 界面事件
    @Override
    public void click(EventObject evt) {
        // Handles plain control clicks. The key is lower-cased before comparing, and only the blue
        // invoice number field is acted on.
        super.click(evt);
        Control c = (Control)evt.getSource();
        String key = c.getKey().toLowerCase();
        if ("blueinvnum_i".equals(key)) {
            // 弹出选择蓝字发票列表页面
            showSelectBlueInvoicePage(key);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Routes toolbar clicks by item key. Match object toolbar keys end in the entry suffix,
        // e.g. selectmatchbill_b, and the handlers derive the target entry and entity from that
        // suffix.
        super.itemClick(evt);
        String clickKey = evt.getItemKey();

        // True when the key contains selectmatchbill_ or selectbillbyorder_, i.e. it came from a
        // match object toolbar.
        boolean isMatchObjectEntryBar = isMatchObjectEntryBarKey(clickKey);
        if (isMatchObjectEntryBar) {
            // "选择单据"
            if (clickKey.contains("selectmatchbill_")) {
                clickSelectMatchBillBar(clickKey);
            }

            // "选择订单"
            if (clickKey.contains("selectbillbyorder_")) {
                clickSelectMatchBillByOrderBar(clickKey);
            }
        }

        // "自动匹配"
        if ("allocbyscheme".equals(clickKey)) {
            // allocbyscheme only validates and asks here; the matching itself runs in
            // confirmCallBack after OK.
            clickAutoMatchBar(clickKey);
        }

        // "自动分摊"
        if ("autoalloc_a".equals(clickKey)) {
            // autoalloc_a checks that there is something to allocate and asks; autoAlloc runs
            // after OK in confirmCallBack.
            clickAutoAllocBar(clickKey);
        }

        // "查询应付"
        if ("queryap".equals(clickKey)) {
            // Opens the finance payables found for the stored record.
            clickQueryFinApBar();
        }

        // "查看明细"
        if ("viewdetail".equals(clickKey)) {
            // Rebuilds the match detail records for this record and opens their list; does nothing
            // in total mode.
            clickViewDetailBar();
        }

    }
    // endregion

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // Finishes actions that waited for a confirm box. Each branch is keyed by the callback id
        // given when the box was shown, which is a field key or a toolbar key. A result of Yes
        // counts as acceptance; any other result takes the cancel path where one exists.
        super.confirmCallBack(e);
        String callBackID = e.getCallBackId();
        boolean isOK = Objects.equals(MessageBoxResult.Yes, e.getResult());
        if ("matchrelation".equals(callBackID)) {
            if (isOK) {
                // The model already holds the newly chosen relation, set before the prompt, so it
                // is read back from the model to rebuild the form.
                DynamicObject matchRelation = getMatchRelation();
                matchRelationChanged(matchRelation);
            } else {
                // restore the previous value without firing change events
                String matchRelationId = getPageCache().get("matchrelationid");
                if (StringUtils.isNotEmpty(matchRelationId)) {
                    // The restore runs between beginInit and endInit so it does not count as a new
                    // change and reopen the prompt; updateView then shows the restored value.
                    getModel().beginInit();
                    getModel().setValue("matchrelation", Long.valueOf(Long.parseLong(matchRelationId)));
                    getModel().endInit();
                    getView().updateView("matchrelation");
                }
            }
            // The cached id is removed after both answers, so a later prompt cannot restore a
            // stale relation.
            getPageCache().remove("matchrelationid");
        }
        if ("matchscheme".equals(callBackID)) {
            if (isOK) {
                // As with the relation, the newly chosen scheme is already in the model when OK
                // arrives.
                DynamicObject matchScheme = getMatchScheme();
                matchSchemeChanged(matchScheme);
            } else {
                String matchSchemeId = getPageCache().get("matchschemeid");
                if (StringUtils.isNotEmpty(matchSchemeId)) {
                    getModel().beginInit();
                    getModel().setValue("matchscheme", Long.valueOf(Long.parseLong(matchSchemeId)));
                    getModel().endInit();
                    getView().updateView("matchscheme");
                }
            }
            // Cleared after both answers, like matchrelationid.
            getPageCache().remove("matchschemeid");
        }
        if ("material_i".equals(callBackID)) {
            if (isOK) {
                IDataModel model = getModel();
                DynamicObject matchRelation = getMatchRelation();
                DynamicObjectCollection matchObjects = matchRelation.getDynamicObjectCollection("entry");
                // Entry id of the row focused in the invoice grid; every match object row whose
                // invoicebillentryid equals it is deleted before the new material is applied.
                Long currentInvoiceRowEntryId = getCurrentInvoiceRowEntryId();
                // drop the match object rows linked to the current invoice row
                for (int i = 1; i < matchObjects.size(); i++) {
                    List<Integer> deleteRowIndexs = new ArrayList<>(8);
                    // Relation entry 0 is the invoice itself, so the loop starts at 1 and each
                    // index maps to a suffix a to e.
                    String suffix = getSuffix(i);
                    String matchObjectEntry = "matchobjectentry_" + suffix;
                    EntryGrid matchObjectEntryGrid = (EntryGrid) getControl(matchObjectEntry);
                    if (matchObjectEntryGrid == null) {
                        // Stops at the first suffix without a grid on the form; later suffixes are
                        // not checked.
                        break;
                    }
                    int count = model.getEntryRowCount(matchObjectEntry);
                    for (int j = 0; j < count; j++) {
                        Long invoiceEntryId = (Long) model.getValue("invoicebillentryid_" + suffix, j);
                        if (currentInvoiceRowEntryId.equals(invoiceEntryId)) {
                            deleteRowIndexs.add(Integer.valueOf(j));
                        }
                    }
                    // All linked rows of one entry are deleted in one call; the index array is
                    // empty when nothing is linked.
                    model.deleteEntryRows(matchObjectEntry, deleteRowIndexs.stream().mapToInt(Integer::intValue).toArray());
                }
                int currentRowIndex = getModel().getEntryCurrentRowIndex("invoice_e");
                // With the old links gone, the units and quantities of the new material are
                // written to the current invoice row.
                setMaterialInfo((DynamicObject) getModel().getValue("material_i"), currentRowIndex);
            } else {
                String matchMaterialId = getPageCache().get("matchmaterialid");
                if (StringUtils.isNotEmpty(matchMaterialId)) {
                    int currentRowIndex = getModel().getEntryCurrentRowIndex("invoice_e");
                    getModel().beginInit();
                    // Writes the cached old material back on the current row in init mode, so it
                    // does not count as a change, then redraws that cell.
                    getModel().setValue("material_i", Long.valueOf(Long.parseLong(matchMaterialId)), currentRowIndex);
                    getModel().endInit();
                    getView().updateView("material_i", currentRowIndex);
                }
            }
            getPageCache().remove("matchmaterialid");
        }
        if ("allocbyscheme".equals(callBackID) &&
                isOK) {
            // allocByScheme and autoAlloc run only after OK; cancelling these prompts does
            // nothing.
            allocByScheme();
        }
        if ("autoalloc_a".equals(callBackID) &&
                isOK) {
            autoAlloc();
        }
        if (callBackID.contains("selectbillbyorder_") &&
                isOK) {
            // On OK the order-based picker opens; its close callback deletes the match rows it
            // replaces before appending the new ones.
            showSelectOrderBillPage(callBackID);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Handles pages closed with a callback id. The action id is the key passed to
        // CloseCallBack: blueinvnum_i or a match object toolbar key. A page closed without
        // returning data is ignored.
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        if (returnData == null) {
            return;
        }
        // The blue invoice picker returns a map describing the chosen blue invoice or blue entry.
        if (actionId.equals("blueinvnum_i")) {
            selectBlueInvoiceRowCallBack(returnData);
        }
        if (actionId.contains("selectmatchbill_")) {
            // Bills picked in the select-bill page are appended to the entry named in the result;
            // existing rows stay.
            selectMatchBillCallBack(returnData);
        }
        // Order-based selection replaces rather than appends. The rows it supersedes are deleted
        // first, then the picked bills are added through the same callback as plain selection.
        if (actionId.contains("selectbillbyorder_")) {
            IDataModel model = getModel();
            String suffix = getSuffixByEntryKey(actionId);
            int matchObjectEntryCount = model.getEntryRowCount("matchobjectentry_" + suffix);
            List<Integer> needDeleteMatchObjectIndexs = new ArrayList<>(8);
            if (isTotalMatch()) {
                // In total mode every row of this suffix's entry is replaced.
                for (int i = 0; i < matchObjectEntryCount; i++) {
                    needDeleteMatchObjectIndexs.add(Integer.valueOf(i));
                }
            } else {
                List<Long> selectedInvoiceEntryIds = getSelectedInvoiceEntryIds();
                // Map used as a set of the selected invoice entry ids; in detail mode only rows
                // linked to a selected invoice row are deleted.
                Map<Long, Long> selectedInvoiceEntryIdMap = new HashMap<>(selectedInvoiceEntryIds.size());
                for (Long selectedInvoiceEntryId : selectedInvoiceEntryIds) {
                    selectedInvoiceEntryIdMap.put(selectedInvoiceEntryId, selectedInvoiceEntryId);
                }
                for (int i = 0; i < matchObjectEntryCount; i++) {
                    Long invoiceEntryId = (Long) model.getValue("invoicebillentryid_" + suffix, i);
                    if (selectedInvoiceEntryIdMap.get(invoiceEntryId) != null) {
                        needDeleteMatchObjectIndexs.add(Integer.valueOf(i));
                    }
                }
            }
            if (needDeleteMatchObjectIndexs.size() > 0) {
                // The delete call is made only when at least one row was collected.
                model.deleteEntryRows("matchobjectentry_" + suffix, needDeleteMatchObjectIndexs.stream().mapToInt(Integer::valueOf).toArray());
            }
            selectMatchBillCallBack(returnData);
        }
    }

    /**
     * In detail mode, clicking invoice rows filters each match object grid to rows whose
     * invoicebillentryid is one of the selected invoice entries, so the user sees only those rows'
     * matches. Without a relation, or in total mode, nothing is filtered.
     */
    public void entryRowClick(RowClickEvent evt) {
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        String entryKey = entryGrid.getEntryKey();
        IDataModel model = getModel();
        if ("invoice_e".equals(entryKey)) {
            DynamicObject matchRelation = getMatchRelation();
            if (matchRelation == null) {
                return;
            }
            if (isTotalMatch()) {
                return;
            }
            int[] selectRows = entryGrid.getSelectRows();
            // no selection means all invoice rows
            if (selectRows.length == 0) {
                // With no selection the filter lists every invoice row's entry id, so the grids
                // show all rows tied to any invoice row.
                int count = model.getEntryRowCount("invoice_e");
                selectRows = new int[count];
                for (int i = 0; i < count; i++) {
                    selectRows[i] = i;
                }
            }
            List<Long> selectRowInvoiceEntryIds = new ArrayList<>(selectRows.length);
            for (int selectRow : selectRows) {
                Long invoiceEntryId = (Long) model.getValue("entryid_i", selectRow);
                selectRowInvoiceEntryIds.add(invoiceEntryId);
            }
            DynamicObjectCollection matchObjects = matchRelation.getDynamicObjectCollection("entry");
            for (int i = 1; i < matchObjects.size(); i++) {
                String suffix = getSuffix(i);
                String matchObjectEntryName = "matchobjectentry_" + suffix;
                String invoiceBillEntryIdName = "invoicebillentryid_" + suffix;
                // One filter row per selected invoice entry id on the field
                // matchobjectentry_x.invoicebillentryid_x; buildMatchObjectEntryFilter gives null
                // when the list is empty.
                List<SimpleFilterRow> filterRows = buildMatchObjectEntryFilter(matchObjectEntryName + "." + invoiceBillEntryIdName, selectRowInvoiceEntryIds);
                EntryGrid matchObjectEntryGrid = (EntryGrid) getControl(matchObjectEntryName);
                // Reloads the grid through the default filter, then reapplies the per-row enable
                // state of the current match fields.
                matchObjectEntryGrid.getGridDataByDefaultFilterRow(filterRows);
                ctrlMatchObjectEntryCurFieldEnable(suffix);
            }
        }
    }

    /**
     * Opens the bill behind a bill number hyperlink in view mode in a new main tab. billno_i opens
     * the invoice by id_i. A match object bill number such as billno_b opens the entity of
     * relation object b by billid_b on the same row.
     */
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        int rowIndex = evt.getRowIndex();
        IDataModel model = getModel();
        if (fieldName.contains("billno")) {
            Object pkId;
            String entityName;
            if ("billno_i".equals(fieldName)) {
                pkId = model.getValue("id_i", rowIndex);
                entityName = "ap_invoice";
            } else {
                // The entity number comes from the relation entry whose suffix equals the last
                // underscore part of the field name; an unknown suffix gives an empty name.
                entityName = getMatchObjectEntityName(fieldName);
                String[] fieldNameArr = fieldName.split("_");
                pkId = model.getValue("billid_" + fieldNameArr[fieldNameArr.length - 1], rowIndex);
            }
            BillShowParameter param = new BillShowParameter();
            param.setPkId(pkId);
            param.setStatus(OperationStatus.VIEW);
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            param.setFormId(entityName);
            getView().showForm(param);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // After any of these operations succeeds the form is refreshed, so the record is reloaded
        // and display fields, labels and visibility are set again from the stored state.
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        if (Arrays.<String>asList(new String[]{"save", "submit", "audit", "unsubmit", "unaudit", "confirmfinap"}).contains(key) &&
                operationResult.isSuccess()) {
            getView().invokeOperation("refresh");
        }
    }

    /**
     * Shared gate for the select-bill button: a usable scheme first, then the checks for the
     * current mode. A failed check has already shown its tip, so the method just returns.
     */
    private void clickSelectMatchBillBar(String clickKey) {
        boolean isValidatePass = validateMatchScheme();
        if (isValidatePass) {
            if (isTotalMatch()) {
                isValidatePass = validateMatchByTotal();
            } else {
                isValidatePass = validateMatchByDetail(clickKey);
            }
        }
        if (!isValidatePass) {
            return;
        }
        // itemClick sends only keys containing selectmatchbill_ here, so for that caller this
        // check always holds.
        if (clickKey.contains("selectmatchbill_")) {
            showSelectMatchBillPage(clickKey);
        }
    }

    /**
     * Same gates as plain selection, followed by a prompt when existing match rows would be
     * replaced by the order-based selection.
     */
    private void clickSelectMatchBillByOrderBar(String clickKey) {
        boolean isValidatePass = validateMatchScheme();
        if (isValidatePass) {
            if (isTotalMatch()) {
                isValidatePass = validateMatchByTotal();
            } else {
                isValidatePass = validateMatchByDetail(clickKey);
            }
        }
        if (!isValidatePass) {
            return;
        }
        if (clickKey.contains("selectbillbyorder_")) {
            String suffix = getSuffixByEntryKey(clickKey);
            boolean isShowConfirm;
            // Total mode: any row in this suffix's entry counts. Detail mode: any row in any match
            // object entry linked to the selected invoice rows counts.
            if (isTotalMatch()) {
                DynamicObjectCollection matchObjectEntry = getModel().getEntryEntity("matchobjectentry_" + suffix);
                isShowConfirm = (matchObjectEntry.size() != 0);
            } else {
                isShowConfirm = isExistMatchObjectEntryDataForSelectInvoiceRows();
            }
            if (isShowConfirm) {
                String message = ResManager.loadKDString("“按采购订单选匹配对象”将清除已有匹配对象，是否继续？", "InvoiceMatchEdit_26", "fi-ap-formplugin", new Object[0]);
                // The callback id is the toolbar key, so confirmCallBack recognises the
                // selectbillbyorder_ prefix and opens the picker on OK.
                getView().showConfirm(message, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(clickKey, this));
            } else {
                showSelectOrderBillPage(clickKey);
            }
        }
    }

    /**
     * Validates like the select buttons and always asks before matching, because allocByScheme
     * deletes the match rows it replaces.
     */
    private void clickAutoMatchBar(String clickKey) {
        boolean isValidatePass = validateMatchScheme();
        if (isValidatePass) {
            if (isTotalMatch()) {
                isValidatePass = validateMatchByTotal();
            } else {
                isValidatePass = validateMatchByDetail(clickKey);
            }
        }
        if (!isValidatePass) {
            return;
        }
        String message = ResManager.loadKDString("按方案自动匹配将清除所选收票单明细行对应的匹配对象后自动选单并匹配，确认继续执行？", "InvoiceMatchEdit_17", "fi-ap-formplugin", new Object[0]);
        getView().showConfirm(message, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(clickKey, this));
    }

    /**
     * Checks that there is something to allocate before asking. Only entry a is examined, and
     * autoAlloc also works only on matchobjectentry_a. Total mode needs any row there. Detail mode
     * needs selected invoice rows, none of them linked to a blue invoice, and at least one row in
     * entry a linked to them.
     */
    private void clickAutoAllocBar(String clickKey) {
        IDataModel model = getModel();
        if (isTotalMatch()) {
            int matchObjectSize = model.getEntryRowCount("matchobjectentry_a");
            if (matchObjectSize == 0) {
                getView().showTipNotification(ResManager.loadKDString("匹配对象为空，无法自动分摊。", "InvoiceMatchEdit_18", "fi-ap-formplugin", new Object[0]));
                return;
            }
        } else {
            EntryGrid entryGrid = (EntryGrid) getControl("invoice_e");
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows.length == 0) {
                getView().showTipNotification(ResManager.loadKDString("请先选择收票单明细行。", "InvoiceMatchEdit_09", "fi-ap-formplugin", new Object[0]));
                return;
            }
            List<Long> invoiceEntryIds = new ArrayList<>(selectRows.length);
            for (int selectRow : selectRows) {
                invoiceEntryIds.add((Long) model.getValue("entryid_i", selectRow));
                Long blueEntryId = (Long) getModel().getValue("blueinventryid_i", selectRow);
                // A selected red row already tied to a blue invoice blocks the whole action.
                if (blueEntryId != null && blueEntryId.longValue() != 0L) {
                    getView().showTipNotification(ResManager.loadKDString("收票单明细行已选择“对应蓝票”，不允许操作。", "InvoiceMatchEdit_08", "fi-ap-formplugin", new Object[0]));
                    return;
                }
            }
            // Looks for any match row in entry a whose invoice entry is one of the selected ones;
            // one is enough.
            boolean isExistMatchObject = false;
            int matchObjectSize = model.getEntryRowCount("matchobjectentry_a");
            if (matchObjectSize != 0) {
                for (int i = 0; i < matchObjectSize; i++) {
                    Long invoiceEntryId = (Long) model.getValue("invoicebillentryid_a", i);
                    if (invoiceEntryIds.contains(invoiceEntryId)) {
                        isExistMatchObject = true;
                        break;
                    }
                }
            }
            if (!isExistMatchObject) {
                getView().showTipNotification(ResManager.loadKDString("匹配对象为空，无法自动分摊。", "InvoiceMatchEdit_18", "fi-ap-formplugin", new Object[0]));
                return;
            }
        }
        String message = ResManager.loadKDString("自动分摊会将所选收票单明细行的未匹配额度按从上到下的顺序分配至对应的匹配对象，是否继续？", "InvoiceMatchEdit_19", "fi-ap-formplugin", new Object[0]);
        getView().showConfirm(message, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(clickKey, this));
    }

    /**
     * Collects finance payable ids from the stored record rather than from unsaved form values.
     * There are two sources: the finapbillid of each match object row, and the invoice-matched
     * finance payables downstream of the record's invoices.
     */
    private void clickQueryFinApBar() {
        IDataModel model = getModel();
        long matchRecordId = model.getDataEntity().getLong("id");
        Set<Long> finApBillIds = new HashSet<>(8);
        DynamicObject matchRelation = (DynamicObject) model.getValue("matchrelation");
        DynamicObjectCollection matchRelationEntry = matchRelation.getDynamicObjectCollection("entry");
        // Loads only the invoice ids and each match entry with its finapbillid, using the field
        // list getMatchRecordFields builds for the relation's object count.
        DynamicObject matchRecord = BusinessDataServiceHelper.loadSingle(InvoiceMatchConst.ENTITY(),
                String.join(",", getMatchRecordFields(matchRelationEntry.size())),
                new QFilter[]{new QFilter("id", "=", Long.valueOf(matchRecordId))});
        for (int i = 1; i < matchRelationEntry.size(); i++) {
            String suffix = InvoiceMatchHelper.getSuffix(i);
            DynamicObjectCollection matchObjectEntry = matchRecord.getDynamicObjectCollection("matchobjectentry_" + suffix);
            for (DynamicObject matchObjectRow : matchObjectEntry) {
                long finApBillId = matchObjectRow.getLong("finapbillid_" + suffix);
                // Rows without a payable id are skipped.
                if (finApBillId == 0L) {
                    continue;
                }
                finApBillIds.add(Long.valueOf(finApBillId));
            }
        }
        // also collect invoice-matched finance payables pushed from the invoices
        Set<Long> invIds = new HashSet<>(2);
        DynamicObjectCollection invEntry = matchRecord.getDynamicObjectCollection("invoice_e");
        for (DynamicObject invRow : invEntry) {
            invIds.add(Long.valueOf(invRow.getLong("id_i")));
        }
        // Downstream ap_finapbill ids of the invoices as BOTPHelper.loadDirtTargetBillIds returns
        // them; the query below keeps only those flagged isinvoicematch.
        Set<Long> targetFinApIds = BOTPHelper.loadDirtTargetBillIds("ap_invoice", invIds.toArray(new Long[0]), "ap_finapbill");
        DataSet targetFinAps = QueryServiceHelper.queryDataSet("invmatch_viewfinap", "ap_finapbill", "id,isinvoicematch", new QFilter[]{new QFilter("id", "in", targetFinApIds), new QFilter("isinvoicematch", "=", Boolean.TRUE)}, "id");
        try {
            for (Row targetFinAp : targetFinAps) {
                finApBillIds.add(Long.valueOf(targetFinAp.getLong("id")));
            }
        } finally {
            // The DataSet is closed in finally, even when reading a row throws.
            targetFinAps.close();
        }
        // No ids gives a tip; several ids open a filtered list; exactly one opens that bill
        // directly.
        if (finApBillIds.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("未查到财务应付单，请先“确认应付”。", "InvoiceMatchEdit_14", "fi-ap-formplugin", new Object[0]));
        } else if (finApBillIds.size() > 1) {
            ListShowParameter parameter = new ListShowParameter();
            parameter.setBillFormId("ap_finapbill");
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            ListFilterParameter param = new ListFilterParameter();
            param.setFilter(new QFilter("id", "in", finApBillIds));
            parameter.setListFilterParameter(param);
            parameter.setCustomParam("checkKeyById", Boolean.TRUE);
            getView().showForm(parameter);
        } else {
            BillShowParameter parameter = new BillShowParameter();
            parameter.setFormId("ap_finapbill");
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.setPkId(finApBillIds.iterator().next());
            getView().showForm(parameter);
        }
    }

    /**
     * Opens the match detail list for the current match record.
     */
    private void clickViewDetailBar() {
        // Total mode has no per-row matches to detail, so the button does nothing there.
        if (isTotalMatch()) return;

        long id = getModel().getDataEntity().getLong("id");
        // The detail records are rebuilt from the stored record each time before the list opens,
        // so the list reflects the last save.
        deleteAndInsertViewDetail(id);
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("ap_invoicematch_detail");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The record id goes to the list as the custom parameter invoicematchid.
        parameter.setCustomParam("invoicematchid", id);
        this.getView().showForm(parameter);
    }

    /**
     * Rejects matching by total when blue invoices and red invoices without a blue invoice are mixed.
     *
     * @return whether the check passed
     */
    private boolean validateMatchByTotal() {
        // Scans every invoice row by its invoice-level price-tax total. Positive rows count as
        // blue, negative rows with no linked blue invoice count as unlinked red, and zero rows
        // count as neither. Example: rows +100 and -20 with blueinventryid_i 0 fail; the same -20
        // row linked to blue id 55 passes. The scan stops as soon as both kinds are seen.
        IDataModel model = getModel();

        boolean isExistBlue = false;
        boolean isExistRedWithoutBlue = false;
        DynamicObjectCollection invEntry = model.getEntryEntity("invoice_e");
        for (DynamicObject invRow : invEntry) {
            BigDecimal priceTaxTotal = invRow.getBigDecimal("pricetaxtotal_i");
            if(priceTaxTotal.compareTo(BigDecimal.ZERO) > 0) {
                isExistBlue = true;
            } else if (priceTaxTotal.compareTo(BigDecimal.ZERO) < 0) {
                long blueId = invRow.getLong("blueinventryid_i");
                if(blueId == 0L) {
                    isExistRedWithoutBlue = true;
                }
            }
            if(isExistBlue && isExistRedWithoutBlue) {
                this.getView().showTipNotification(ResManager.loadKDString(
                        "\u7ea2\u7968\u548c\u84dd\u7968\u4e00\u8d77\u5339\u914d\u65f6\uff0c\u82e5\u7ea2\u7968\u662f\u84dd\u7968\u7684\u7ea2\u51b2\u53d1\u7968\uff0c\u8bf7\u9009\u62e9\u7ea2\u7968\u7684\u201c\u5bf9\u5e94\u84dd\u7968\u201d\uff1b\u82e5\u7ea2\u7968\u4e0d\u662f\u84dd\u7968\u7684\u7ea2\u51b2\u53d1\u7968\uff0c\u8bf7\u5220\u9664\u53d1\u7968\u5339\u914d\u8bb0\u5f55\u540e\u5c06\u7ea2\u7968\u548c\u84dd\u7968\u5206\u5f00\u8fdb\u884c\u5339\u914d\u3002",
                        "InvoiceMatchEdit_20", "fi-ap-formplugin"), 8000);
                return false;
            }
        }
        return true;
    }

    /**
     * Checks the selected invoice entry rows before matching by detail.
     *
     * @param clickKey
     * @return whether the check passed
     */
    private boolean validateMatchByDetail(String clickKey) {
        // Detail-mode gate for the selected invoice rows. Each row needs a material when its
        // business type is PUR, and an expense item otherwise. No row may be linked to a blue
        // invoice. Taken together, the rows must fall into exactly one of the three groups
        // classified below.
        IDataModel model = getModel();
        EntryGrid entryGrid = this.getControl("invoice_e");

        int[] selectRows = entryGrid.getSelectRows();
        // Without selected rows there is nothing to match against, so a tip is shown.
        if (selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u6536\u7968\u5355\u660e\u7ec6\u884c\u3002",
                    "InvoiceMatchEdit_09", "fi-ap-formplugin"));
            return false;
        }

        // purchase rows need a material, other rows an expense item; rows with a blue invoice are not allowed
        for (int selectRowIndex : selectRows) {
            String bizType = (String) model.getValue("biztype_i", selectRowIndex);
            if ("PUR".equals(bizType)) {
                String billNo = (String) model.getValue("billno_i", selectRowIndex);
                DynamicObject material = (DynamicObject) this.getModel().getValue("material_i", selectRowIndex);
                if (material == null) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("\u8bf7\u5148\u7ef4\u62a4\u6536\u7968\u5355\uff08\u7f16\u53f7\uff1a%1$s\uff09\u660e\u7ec6\u884c\u7684\u7269\u6599\u3002",
                            "InvoiceMatchEdit_07", "fi-ap-formplugin"), billNo));
                    return false;
                }
            } else {
                String billNo = (String) model.getValue("billno_i", selectRowIndex);
                DynamicObject expenseitem = (DynamicObject) model.getValue("expenseitem_i", selectRowIndex);
                if (expenseitem == null) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("\u8bf7\u5148\u7ef4\u62a4\u6536\u7968\u5355\u201c%1$s\u201d\u660e\u7ec6\u884c\u7684\u8d39\u7528\u9879\u76ee\u3002",
                            "InvoiceMatchEdit_24", "fi-ap-formplugin"), billNo));
                    return false;
                }
            }

            // A red row already tied to a blue invoice is rejected here.
            Long blueEntryId = (Long) this.getModel().getValue("blueinventryid_i", selectRowIndex);
            if (blueEntryId != null && blueEntryId != 0) {
                this.getView().showTipNotification(ResManager.loadKDString("\u6536\u7968\u5355\u660e\u7ec6\u884c\u5df2\u9009\u62e9\u201c\u5bf9\u5e94\u84dd\u7968\u201d\uff0c\u4e0d\u5141\u8bb8\u64cd\u4f5c\u3002",
                        "InvoiceMatchEdit_08", "fi-ap-formplugin"));
                return false;
            }
        }

        // blue invoice entry ids that some red row refers to
        DynamicObjectCollection invEntries = model.getEntryEntity("invoice_e");
        // Built from all invoice rows, not only the selected ones, so a selected blue row counts
        // as referenced if any red row on the form points to it.
        Map<Long, Boolean> blueEntryIdToRed = new HashMap<>(8);
        for (DynamicObject invRow : invEntries) {
            long blueEntryId = invRow.getLong("blueinventryid_i");
            if (blueEntryId != 0L) {
                blueEntryIdToRed.putIfAbsent(blueEntryId, true);
            }
        }
        // 1: blue referenced by a red row, 0: blue not referenced, -1: red without blue; all selected rows must share one kind
        Set<Integer> amtSignSet = new HashSet<>(1);
        String message = ResManager.loadKDString("\u64cd\u4f5c\u5931\u8d25\u3002\u591a\u9009\u6536\u7968\u5355\u5206\u5f55\u65f6\uff0c\u6536\u7968\u5355\u5206\u5f55\u5e94\u6ee1\u8db3\u4ee5\u4e0b\u6761\u4ef6\u4e4b\u4e00\uff1a1\u3001\u201c\u4ef7\u7a0e\u5408\u8ba1\u201d\u5747\u5927\u4e8e0\u5e76\u4e14\u5747\u4e0d\u5b58\u5728\u4e8e\u7ea2\u7968\u7684\u201c\u5bf9\u5e94\u84dd\u7968\u201d\u4e2d\uff1b2\u3001\u201c\u4ef7\u7a0e\u5408\u8ba1\u201d\u5747\u5927\u4e8e0\u5e76\u4e14\u5747\u5b58\u5728\u4e8e\u7ea2\u7968\u7684\u201c\u5bf9\u5e94\u84dd\u7968\u201d\u4e2d\uff1b3\u3001\u201c\u4ef7\u7a0e\u5408\u8ba1\u201d\u5747\u5c0f\u4e8e0\u5e76\u4e14\u201c\u5bf9\u5e94\u84dd\u7968\u201d\u5747\u4e3a\u7a7a\u3002",
                "InvoiceMatchEdit_27", "fi-ap-formplugin");
        // Example: selected rows A at +100 (pointed to by a red row) and B at +50 (not pointed to)
        // give the set {1, 0} and fail. Two unlinked red rows at -10 and -5 give {-1} and pass. A
        // zero total is grouped with the positive rows.
        for (int selectRowIndex : selectRows) {
            Long invoiceEntryId = (Long) model.getValue("entryid_i", selectRowIndex);
            BigDecimal invEntryAmt = (BigDecimal) model.getValue("e_pricetaxtotal_i", selectRowIndex);

            if (invEntryAmt.signum() >= 0) {
                if (blueEntryIdToRed.get(invoiceEntryId) != null && blueEntryIdToRed.get(invoiceEntryId)) {
                    amtSignSet.add(1);
                } else {
                    amtSignSet.add(0);
                }
            } else {
                // A negative row with a blue link ends the check here with the combined message.
                long blueInvEntryId = (Long) model.getValue("blueinventryid_i", selectRowIndex);
                if (blueInvEntryId != 0L) {
                    this.getView().showTipNotification(message);
                    return false;
                }
                amtSignSet.add(-1);
            }
        }
        // More than one group among the selected rows fails the check.
        if (amtSignSet.size() > 1) {
            this.getView().showTipNotification(message);
            return false;
        }

        return true;
    }

    /**
     * Checks that a match scheme is chosen and enabled and that its match relation, if any, is enabled.
     *
     * @return whether the check passed
     */
    private boolean validateMatchScheme() {
        // Fails with no scheme, then with a disabled scheme, then with a disabled relation. The
        // enable fields are read as strings and only "1" passes.
        DynamicObject matchScheme = getMatchScheme();
        if (matchScheme == null) {
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u5339\u914d\u65b9\u6848\u3002",
                    "InvoiceMatchEdit_03", "fi-ap-formplugin"));
            return false;
        }
        String enable = matchScheme.getString("enable");
        if (!"1".equals(enable)) {
            this.getView().showTipNotification(ResManager.loadKDString("\u5339\u914d\u65b9\u6848\u5df2\u7981\u7528\uff0c\u65e0\u6cd5\u5206\u914d\u3002",
                    "InvoiceMatchEdit_15", "fi-ap-formplugin"));
            return false;
        }

        DynamicObject matchRelation = getMatchRelation();
        if (matchRelation != null && !"1".equals(matchRelation.getString("enable"))) {
            this.getView().showTipNotification(ResManager.loadKDString("\u5339\u914d\u5173\u7cfb\u5df2\u7981\u7528\uff0c\u65e0\u6cd5\u5206\u914d\u3002",
                    "InvoiceMatchEdit_16", "fi-ap-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * Sets the labels of the match object entries to the names of the match relation's match objects.
     */
    private void setMatchObjectEntryDisplayName() {
        // Labels each match object panel with its relation object's name; the first missing label
        // ends the loop and leaves later panels as they are.
        DynamicObject matchRelation = getMatchRelation();
        DynamicObjectCollection matchObjects = matchRelation.getDynamicObjectCollection("entry");
        for (int i = 1; i < matchObjects.size(); i++) {
            String suffix = getSuffix(i);
            String matchObjectName = "matchobjectname_" + suffix;
            Label matchObjectLabel = this.getControl(matchObjectName);
            if (matchObjectLabel == null) {
                return;
            }
            matchObjectLabel.setText(matchObjects.get(i).getDynamicObject("e_matchobject").getString("name"));
        }

    }

    /**
     * Rebuilds the match detail records for one stored match record. Old details are deleted and
     * the stored record is reloaded. Each invoice row not linked to a blue invoice becomes one
     * detail header, filled from the invoice bill through the field mapping and then from
     * same-named invoice_e fields. Its children are one redblue row per red row linked to it and
     * one invoicematch row per match object row linked to it. Each invoicematch child carries
     * mapped fields from its bill. All headers are saved together.
     */
    private void deleteAndInsertViewDetail(long matchRecordId) {

        // Deleting first makes each call replace the earlier details instead of adding to them. If
        // the record cannot be loaded below, it is left with no details.
        DeleteServiceHelper.delete("ap_invoicematch_detail", new QFilter[] {new QFilter("matchrecordid", "=", matchRecordId)});
        DynamicObject matchRelation = getMatchRelation();

        // The selectors cover the invoice row fields and, for each relation object, its match row
        // fields with that object's suffix.
        String idSelectors = String.join(",", getInvoiceMatchSelectors(matchRelation));

        DynamicObject invoiceMatchData =
            BusinessDataServiceHelper.loadSingle(InvoiceMatchConst.ENTITY(), idSelectors, new QFilter[] {new QFilter("id", "=", matchRecordId)});
        if (null == invoiceMatchData) {
            return;
        }

        Map<Long, DynamicObject> invoiceEntryIdToDO = new HashMap<>(8);
        Map<Long, List<DynamicObject>> invoiceEntryIdToRedEntrys = new HashMap<>(8);
        Set<Long> invoiceIds = new HashSet<>(8);
        // 处理invoice_e
        DynamicObjectCollection invoiceEntries = invoiceMatchData.getDynamicObjectCollection("invoice_e");
        for (DynamicObject invoiceEntry : invoiceEntries) {
            long blueEntryId = invoiceEntry.getLong("blueinventryid_i");
            long invoiceEntryId = invoiceEntry.getLong("entryid_i");
            // A red row is filed under the blue entry it points to and gets no header of its own;
            // every other row gets a header keyed by its entry id.
            if (blueEntryId != 0) {
                List<DynamicObject> redEntrys = invoiceEntryIdToRedEntrys.get(blueEntryId);
                if (redEntrys == null) {
                    redEntrys = new ArrayList<>(1);
                    redEntrys.add(invoiceEntry);
                    invoiceEntryIdToRedEntrys.put(blueEntryId, redEntrys);
                } else {
                    redEntrys.add(invoiceEntry);
                }
            } else {
                invoiceEntryIdToDO.put(invoiceEntryId, invoiceEntry);
            }
            // Red rows' invoice ids are included too, because their bill numbers are looked up
            // when the redblue children are built.
            invoiceIds.add(invoiceEntry.getLong("id_i"));
        }

        // 加载字段映射关系，准备后续使用
        MatchFieldMapping matchFieldMapping = MatchFieldMappingServiceHelper.loadMatchFieldMappingBySourceBillType("ap_invoice");
        Map<String, FieldColumnMapping> tarColumnMapping = matchFieldMapping.getTarColumnMapping();
        // 查询所有发票数据，作为后续组织数据用
        Set<String> invoiceFields = new HashSet<>(8);
        invoiceFields.add("id");
        invoiceFields.add("entry.id as entryid");
        // The mapped source columns decide which invoice header and entry fields are loaded.
        invoiceFields.addAll(matchFieldMapping.getSrcAllColumnKeys());

        DynamicObject[] invoiceBillDatas =
            BusinessDataServiceHelper.load("ap_invoice", String.join(",", invoiceFields), new QFilter[] {new QFilter("id", "in", new HashSet<>(invoiceIds))});
        Map<Long, DynamicObject> invoiceIdToBillDataMap = new HashMap<>(8);
        Map<Long, DynamicObject> invoiceEntryIdToBillDataMap = new HashMap<>(8);
        for (DynamicObject invoiceBillData : invoiceBillDatas) {
            invoiceIdToBillDataMap.put(invoiceBillData.getLong("id"), invoiceBillData);
            DynamicObjectCollection entries = invoiceBillData.getDynamicObjectCollection("entry");
            // Indexes invoice entries by entry id, so both the header and the entry values of an
            // invoice row can be reached.
            for (DynamicObject entry : entries) {
                invoiceEntryIdToBillDataMap.put(entry.getLong("id"), entry);
            }
        }

        // 遍历匹配对象分录，按匹配对象收集单据id和单据分录id
        Map<String, Set<Long>> entityNameToBillIds = new HashMap<>(2);
        Map<String, Set<Long>> entityNameToBillEntryIds = new HashMap<>(2);
        Map<Long, List<DynamicObject>> invoiceEntryIdToMatchObjects = new HashMap<>(8);
        DynamicObjectCollection matchObjects = matchRelation.getDynamicObjectCollection("entry");
        // Relation entry 0 is the invoice, so match objects start at 1. Each object's rows live in
        // matchobjectentry_ plus its suffix.
        for (int i = 1; i < matchObjects.size(); i++) {
            String entityName = matchObjects.get(i).getDynamicObject("e_matchobject").getString("number");
            String suffix = getSuffix(i);
            // 基于当前匹配对象计算对应的后缀来获取匹配行数据
            DynamicObjectCollection matchObjectEntries = invoiceMatchData.getDynamicObjectCollection("matchobjectentry_".concat(suffix));
            for (DynamicObject matchObjectEntry : matchObjectEntries) {
                long invoiceEntryId = matchObjectEntry.getLong("invoicebillentryid_" + suffix);
                // 跳过未关联发票分录的行
                if (invoiceEntryId == 0) {
                    continue;
                }

                // Groups match rows by the invoice entry they were matched to, and collects the
                // bill and bill entry ids to query per entity.
                List<DynamicObject> matchObjectEntrys = invoiceEntryIdToMatchObjects.get(invoiceEntryId);
                if (matchObjectEntrys == null) {
                    matchObjectEntrys = new ArrayList<>(1);
                    matchObjectEntrys.add(matchObjectEntry);
                    invoiceEntryIdToMatchObjects.put(invoiceEntryId, matchObjectEntrys);
                } else {
                    matchObjectEntrys.add(matchObjectEntry);
                }

                long billId = matchObjectEntry.getLong("billid_" + suffix);
                Set<Long> billIds = entityNameToBillIds.get(entityName);
                if (billIds == null) {
                    billIds = new HashSet<>(1);
                    billIds.add(billId);
                    entityNameToBillIds.put(entityName, billIds);
                } else {
                    billIds.add(billId);
                }
                long billEntryId = matchObjectEntry.getLong("billentryid_" + suffix);
                Set<Long> billEntryIds = entityNameToBillEntryIds.get(entityName);
                if (billEntryIds == null) {
                    billEntryIds = new HashSet<>(1);
                    billEntryIds.add(billEntryId);
                    entityNameToBillEntryIds.put(entityName, billEntryIds);
                } else {
                    billEntryIds.add(billEntryId);
                }
            }
        }

        // 查询其他单据对应的数据，以单据行id作为key做成Map
        Map<Long, DynamicObject> entryIdToMatchObjectData = new HashMap<>(8);
        Map<String, MatchFieldMapping> entityNameToFieldMapping = new HashMap<>(1);
        Map<String, String> matchObjectEntryToMatchKey = new HashMap<>(1);
        Map<String, DynamicObject> matchKeyToBaseDataObject = new HashMap<>(1);
        // Starts at 0 so the invoice object itself is registered in matchKeyToBaseDataObject for
        // the redblue children. It is then skipped because invoices were loaded above.
        for (int i = 0; i < matchObjects.size(); i++) {
            String entityName = matchObjects.get(i).getDynamicObject("e_matchobject").getString("number");
            matchKeyToBaseDataObject.put(entityName, matchObjects.get(i).getDynamicObject("e_matchobject"));
            if ("ap_invoice".equals(entityName)) {
                continue;
            }
            Set<Long> matchObjectIds = entityNameToBillIds.get(entityName);
            Set<Long> matchObjectEntryIds = entityNameToBillEntryIds.get(entityName);
            // 加载字段映射关系
            MatchFieldMapping fieldMapping = MatchFieldMappingServiceHelper.loadMatchFieldMappingBySourceBillType(entityName);
            entityNameToFieldMapping.put(entityName, fieldMapping);

            Set<String> srcAllColumnKeys = fieldMapping.getSrcAllColumnKeys();
            // 获取合法的单据分录名称
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
            Map<String, EntityType> allEntities = entityType.getAllEntities();
            String entryName = "";
            // The entry used in the query is the first mapped column written as entry.field whose
            // entry part is an entity of that bill; that entry's id is selected as entryid.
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

            // 补充对应关系
            matchObjectEntryToMatchKey.put("matchobjectentry_".concat(getSuffix(i)), entityName);

            // 加载对应数据
            Set<String> matchObjectFields = new HashSet<>(8);
            matchObjectFields.add("id");
            matchObjectFields.add(entryName + ".id as entryid");
            matchObjectFields.addAll(srcAllColumnKeys);
            // Both the bill ids and the bill entry ids filter the query, so only matched entries
            // come back, one row per entry.
            DynamicObjectCollection matchObjectDatas =
                QueryServiceHelper.query(entityName, String.join(",", matchObjectFields),
                    new QFilter[] {new QFilter("id", "in", matchObjectIds), new QFilter(entryName + ".id", "in", matchObjectEntryIds)});
            for (DynamicObject matchObjectData : matchObjectDatas) {
                // Keyed by bill entry id alone, across all match object entities.
                entryIdToMatchObjectData.put(matchObjectData.getLong("entryid"), matchObjectData);
            }

        }

        List<DynamicObject> resultRows = new ArrayList<>(invoiceEntryIdToDO.size());
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("ap_invoicematch_detail");
        // Item type of the detail's entryentity, used to create the child rows.
        DynamicObjectType entryEntityType = ((EntryProp)dataEntityType.findProperty("entryentity")).getDynamicCollectionItemPropertyType();
        // 遍历每个发票的分录
        for (Map.Entry<Long, DynamicObject> invoiceEntryIdToDOEntrySet : invoiceEntryIdToDO.entrySet()) {
            Long invoiceEntryId = invoiceEntryIdToDOEntrySet.getKey();
            DynamicObject invoiceObject = invoiceEntryIdToDOEntrySet.getValue();

            DynamicObject resultRow = new DynamicObject(dataEntityType);
            // 先设置主数据数据
            resultRow.set("matchrecordid", matchRecordId);
            DynamicObject invoiceBillData = invoiceIdToBillDataMap.get(invoiceObject.getLong("id_i"));
            DynamicObject invoiceBillEntryData = invoiceEntryIdToBillDataMap.get(invoiceEntryId);
            // 匹配明细存在主单据和主分录的字段，按映射关系从发票中取值
            Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
            // For each detail header field that has a mapping from the invoice, the invoice header
            // column is tried first and the entry column second; null values are left unset.
            for (Map.Entry<String, IDataEntityProperty> allFieldEntrySet : allFields.entrySet()) {
                String property = allFieldEntrySet.getKey();
                // 先根据映射关系取明细主键
                FieldColumnMapping fieldColumnMapping = tarColumnMapping.get(property);
                if (fieldColumnMapping != null) {
                    String sourceColumn = fieldColumnMapping.getSourceColumn();
                    // 先判断是否是单据头字段
                    if (invoiceBillData.getDynamicObjectType().getProperty(sourceColumn) != null) {
                        Object billPro = invoiceBillData.get(sourceColumn);
                        if (billPro != null) {
                            resultRow.set(property, billPro);
                        }
                        continue;
                    }

                    // 再判断是否是分录字段
                    String simpleSourceColumn = fieldColumnMapping.getSimpleSourceColumn();
                    if (invoiceBillEntryData.getDynamicObjectType().getProperty(simpleSourceColumn) != null) {
                        Object billPro = invoiceBillEntryData.get(simpleSourceColumn);
                        if (billPro != null) {
                            resultRow.set(property, billPro);
                        }
                    }
                }
            }

            // 再设置invoice_e的数据（通过字段名称，同名字段直接取）
            List<String> properties = invoiceObject.getDataEntityType().getProperties().stream().map(IMetadata::getName).collect(Collectors.toList());
            // 只保留匹配明细中存在的字段
            properties.removeIf(p -> dataEntityType.getProperty(p) == null);
            // This copy runs after the mapped copy, so a same-named invoice_e value replaces a
            // mapped value for that field.
            for (String property : properties) {
                Object matchPro = invoiceObject.get(property);
                if (matchPro != null) {
                    resultRow.set(property, matchPro);
                }
            }

            DynamicObjectCollection entries = new DynamicObjectCollection();


            // （负发票数据） 组织数据
            List<DynamicObject> redEntrys = invoiceEntryIdToRedEntrys.get(invoiceEntryId);
            if (redEntrys != null && redEntrys.size() > 0) {
                for (DynamicObject redEntry : redEntrys) {
                    DynamicObject entry = new DynamicObject(entryEntityType);
                    // Each red row linked to this blue row becomes a redblue child whose bill is
                    // the red invoice and whose amounts are the red row's current match values.
                    entry.set("biztype", "redblue");
                    // 对应的单据对象
                    entry.set("matchobject", matchKeyToBaseDataObject.get("ap_invoice"));
                    entry.set("billno", invoiceIdToBillDataMap.get(redEntry.getLong("id_i")).getString("billno"));
                    entry.set("billid", redEntry.getLong("id_i"));
                    entry.set("billentryid", redEntry.getLong("entryid_i"));
                    entry.set("curmatchqty", redEntry.getBigDecimal("curmatchqty_i"));
                    entry.set("curmatchbaseqty", redEntry.getBigDecimal("curmatchbaseqty_i"));
                    entry.set("curmatchamt", redEntry.getBigDecimal("curmatchamt_i"));
                    entry.set("curmatchtax", redEntry.getBigDecimal("curmatchtax_i"));
                    entry.set("curmatchtotalamt", redEntry.getBigDecimal("curmatchtotalamt_i"));

                    entries.add(entry);
                }
            }

            // （正发票匹配明细对应的数据对象数据） 组织数据
            List<DynamicObject> matchObjectEntrys = invoiceEntryIdToMatchObjects.get(invoiceEntryId);
            if (matchObjectEntrys != null && matchObjectEntrys.size() > 0) {
                List<String> entryProps = entryEntityType.getProperties().stream().map(IMetadata::getName).collect(Collectors.toList());
                for (DynamicObject matchObjectEntry : matchObjectEntrys) {
                    DynamicObject entry = new DynamicObject(entryEntityType);
                    // The match row's entity type name is its entry key, e.g. matchobjectentry_b.
                    // It gives both the bill entity, through matchObjectEntryToMatchKey, and the
                    // suffix.
                    String entryName = matchObjectEntry.getDataEntityType().getName();
                    String matchObjectEntityName = matchObjectEntryToMatchKey.get(entryName);
                    String suffix = getSuffixByEntryKey(entryName);
                    long billEntryId = matchObjectEntry.getLong("billentryid_" + suffix);
                    DynamicObject matchObjectData = entryIdToMatchObjectData.get(billEntryId);
                    // 匹配对象
                    if (matchObjectData != null) {
                        MatchFieldMapping fieldMapping = entityNameToFieldMapping.get(matchObjectEntityName);
                        Map<String, FieldColumnMapping> columnMapping = fieldMapping.getTarColumnMapping();
                        for (String entryProp : entryProps) {
                            // Child fields are looked up in the bill's mapping by target column
                            // with the suffix; e.g. child field price on entry b looks up price_b.
                            FieldColumnMapping fieldColumnMapping = columnMapping.get(entryProp + "_" + suffix);
                            if (fieldColumnMapping != null) {
                                entry.set(entryProp, matchObjectData.get(fieldColumnMapping.getSourceColumn()));
                            }
                        }
                    }

                    // 继续填充对应数据信息
                    entry.set("biztype", "invoicematch");
                    // 对应的单据对象
                    entry.set("matchobject", matchKeyToBaseDataObject.get(matchObjectEntityName));
                    // Ids and current match and invoiced values are copied from the match row
                    // itself, after the mapped bill fields.
                    entry.set("billid", matchObjectEntry.getLong("billid_" + suffix));
                    entry.set("billentryid", matchObjectEntry.getLong("billentryid_" + suffix));
                    entry.set("curmatchqty", matchObjectEntry.getBigDecimal("curmatchqty_" + suffix));
                    entry.set("curmatchbaseqty", matchObjectEntry.getBigDecimal("curmatchbaseqty_" + suffix));
                    entry.set("curmatchamt", matchObjectEntry.getBigDecimal("curmatchamt_" + suffix));
                    entry.set("curmatchtax", matchObjectEntry.getBigDecimal("curmatchtax_" + suffix));
                    entry.set("curmatchtotalamt", matchObjectEntry.getBigDecimal("curmatchtotalamt_" + suffix));
                    entry.set("pricediff", matchObjectEntry.getBigDecimal("pricediff_" + suffix));
                    entry.set("curinvoiceqty", matchObjectEntry.getBigDecimal("curinvoiceqty_" + suffix));
                    entry.set("curinvoicebaseqty", matchObjectEntry.getBigDecimal("curinvoicebaseqty_" + suffix));
                    entry.set("curinvoiceamt", matchObjectEntry.getBigDecimal("curinvoiceamt_" + suffix));
                    entry.set("curinvoicetax", matchObjectEntry.getBigDecimal("curinvoicetax_" + suffix));
                    entry.set("curinvoicetotalamt", matchObjectEntry.getBigDecimal("curinvoicetotalamt_" + suffix));

                    entries.add(entry);
                }
            }

            // Children are attached once both kinds are built. An invoice row with no red links
            // and no match rows still gets a header with no children.
            resultRow.getDynamicObjectCollection("entryentity").addAll(entries);

            resultRows.add(resultRow);
        }

        // All headers are saved together in one call.
        SaveServiceHelper.save(resultRows.toArray(new DynamicObject[0]));
    }

    /**
     * Field list for loading a stored match record: the invoice row fields the detail build reads
     * plus, for each relation object from index 1, its ids, invoice link, and current match and
     * invoiced fields with that object's suffix. Example: a relation with the invoice and two
     * objects adds fields for suffixes a and b.
     */
    private List<String> getInvoiceMatchSelectors(DynamicObject matchRelation) {
        // 组织对应的查询字段
        List<String> selectors = new ArrayList<>(8);
        selectors.add("id_i");
        selectors.add("entryid_i");
        selectors.add("material_i");
        selectors.add("curmatchqty_i");
        selectors.add("curmatchbaseqty_i");
        selectors.add("curmatchamt_i");
        selectors.add("curmatchtax_i");
        selectors.add("curmatchtotalamt_i");
        selectors.add("baseqtydiff_i");
        selectors.add("amtdiff_i");
        selectors.add("taxdiff_i");
        selectors.add("pricetotaldiff_i");
        selectors.add("blueinventryid_i");

        DynamicObjectCollection matchObjects = matchRelation.getDynamicObjectCollection("entry");
        for (int i = 1; i < matchObjects.size(); i++) {
            String suffix = getSuffix(i);
            selectors.add("billid_" + suffix);
            selectors.add("billentryid_" + suffix);
            selectors.add("invoicebillentryid_" + suffix);
            selectors.add("curmatchqty_" + suffix);
            selectors.add("curmatchbaseqty_" + suffix);
            selectors.add("curmatchamt_" + suffix);
            selectors.add("curmatchtax_" + suffix);
            selectors.add("curmatchtotalamt_" + suffix);
            selectors.add("pricediff_" + suffix);
            selectors.add("curinvoiceqty_" + suffix);
            selectors.add("curinvoicebaseqty_" + suffix);
            selectors.add("curinvoiceamt_" + suffix);
            selectors.add("curinvoicetax_" + suffix);
            selectors.add("curinvoicetotalamt_" + suffix);
        }

        return selectors;
    }

    // 是否存在当前发票行生成的匹配对象行
    private boolean isExistMatchObjectEntryDataForCurrentInvoiceRow() {

        // 判断当前单据是否【总额匹配】
        if (isTotalMatch()) {
            // Total mode keeps no per-row links, so the answer is false.
            return false;
        }

        IDataModel model = getModel();

        DynamicObject matchRelation = getMatchRelation();

        DynamicObjectCollection matchObjects = matchRelation.getDynamicObjectCollection("entry");

        // Entry id of the row focused in the invoice grid, which may differ from the rows ticked
        // with checkboxes.
        Long currentInvoiceRowEntryId = getCurrentInvoiceRowEntryId();

        boolean isExist = false;
        // 从1开始，从子集分录1开始
        for (int i = 1; i < matchObjects.size(); i++) {

            String suffix = getSuffix(i);

            // 特殊编码的明细分录
            String matchObjectEntry = "matchobjectentry_".concat(suffix);

            // 匹配对象分录控件不存在时结束
            EntryGrid matchObjectEntryGrid = this.getControl(matchObjectEntry);
            // Stops at the first suffix without a grid; later suffixes are not checked.
            if (matchObjectEntryGrid == null) {
                break;
            }
            int count = model.getEntryRowCount(matchObjectEntry);
            // 查找关联当前发票行的匹配对象行
            for (int j = 0; j < count; j++) {
                Long invoiceEntryId = (Long)model.getValue("invoicebillentryid_" + suffix, j);
                // One linked row is enough; both loops end as soon as one is found.
                if (currentInvoiceRowEntryId.equals(invoiceEntryId)) {
                    isExist = true;
                    break;
                }
            }
            if (isExist) {
                return isExist;
            }
        }
        return isExist;
    }

    // 是否存在“匹配对象”行数据
    private boolean isExistMatchObjectEntryData() {

        // Unlike the current-row check, this works in both modes and looks at every relation
        // object's entry without checking for grids; a row in any of them returns true.
        IDataModel model = getModel();

        DynamicObject matchRelation = getMatchRelation();

        DynamicObjectCollection matchObjects = matchRelation.getDynamicObjectCollection("entry");

        boolean isExist = false;
        // 从1开始，从子集分录1开始
        for (int i = 1; i < matchObjects.size(); i++) {

            String suffix = getSuffix(i);

            // 特殊编码的明细分录
            String matchObjectEntry = "matchobjectentry_".concat(suffix);

            DynamicObjectCollection entry = model.getEntryEntity(matchObjectEntry);
            if (entry.size() > 0) {
                isExist = true;
                break;
            }
        }
        return isExist;
    }

    // 按方案分配金额
    private void allocByScheme() {
        // 总额匹配 按方案逻辑
        if (isTotalMatch()) {
            // 按方案匹配逻辑
            totalAllocByScheme();
        } else {
            // Detail mode matches per selected invoice row.
            detailAllocByScheme();
        }
        // The success tip follows either path, including when the matching service returned no
        // bills.
        this.getView().showSuccessNotification(ResManager.loadKDString("按方案自动匹配成功。", "InvoiceMatchEdit_22", "fi-ap-formplugin", new Object[0]));
    }

    /**
     * 总量分配按方案，【总量】分配按钮
     */
    private void totalAllocByScheme() {
        // Total-mode automatic matching for entry a. Invoices linked to a blue invoice are first
        // netted into that blue invoice. The entry is then emptied, and the netted blue and
        // unlinked invoices go to AutoMatchService.totalMatch. The returned bills become new rows,
        // and their current match amounts are added to the stored entry total.
        IDataModel model = this.getModel();
        String suffix = "a";
        //所有选中的发票列表
        DynamicObjectCollection invEntries = model.getEntryEntity("invoice_e");
        Set<Long> invoiceIds = new HashSet(8);
        //选择的蓝字发票id列表及对应的关联的红字发票id列表
        Map<Long, List<Long>> blueBillIdToRedBillIds = new HashMap(8);
        // True for an invoice that points to a blue invoice. In total mode blueinventryid_i holds
        // the blue invoice id, as set by selectBlueInvoiceRowCallBack.
        Map<Long, Boolean> invoiceIdIsBlueRed = new HashMap(8);
        for (DynamicObject invRow : invEntries) {
            long invoiceId = invRow.getLong("id_i");
            long blueBillId = invRow.getLong("blueinventryid_i");
            if (blueBillId != 0) {
                List<Long> redBillIds = blueBillIdToRedBillIds.get(blueBillId);
                if (redBillIds == null) {
                    redBillIds = new ArrayList<>(1);
                    redBillIds.add(invoiceId);
                    blueBillIdToRedBillIds.put(blueBillId, redBillIds);
                } else {
                    redBillIds.add(invoiceId);
                }
                invoiceIdIsBlueRed.put(invoiceId, true);
            } else {
                invoiceIdIsBlueRed.put(invoiceId, false);
            }
            invoiceIds.add(invoiceId);
        }

        List<String> invoiceFields = new ArrayList<>(8);
        invoiceFields.add("id");
        //发票分录id
        invoiceFields.add("entry.id as billentryid");

        //按方案增加取值字段
        DynamicObject matchScheme = MatchSchemeServiceHelper.loadMatchSchemeById(getMatchScheme().getLong("id"));
        // Only the scheme's first match object is used, matching the fixed suffix a;
        // ctrlMatchObjectEntryVisible hides this button when the relation has more than one
        // object.
        DynamicObjectCollection matchObjectEntries = matchScheme.getDynamicObjectCollection("matchobject_e");
        DynamicObjectCollection matchConditionEntries = matchObjectEntries.get(0).getDynamicObjectCollection("matchconditon_s");

        // Each match condition adds its invoice field so the service can compare it with the match
        // object.
        for (DynamicObject matchConditionEntry : matchConditionEntries) {
            String invoiceKey = matchConditionEntry.getString("s_invoicekey");
            invoiceFields.add(invoiceKey);
        }

        MatchFieldMapping matchFieldMapping = MatchFieldMappingServiceHelper.loadMatchFieldMappingBySourceBillType("ap_invoice");
        // Fields gather in a list and are de-duplicated into a set when joined for the query.
        invoiceFields.addAll(matchFieldMapping.getSrcAllColumnKeys());

        //选中的发票信息
        DynamicObjectCollection invoiceEntryDatas = QueryServiceHelper.query("ap_invoice"
                , String.join(",", new HashSet<>(invoiceFields)), new QFilter[] {
                new QFilter("id", "in", invoiceIds)
        });

        //总量分配的发票列表
        List<DynamicObject> blueOrRedNoBlueInvoiceEntryDatas = new ArrayList<>(1);
        //总量分配时选择了蓝字和红字的发票列表
        List<DynamicObject> redSelectBlueInvoiceEntryDatas = new ArrayList<>(1);
        //选中的红字发票集合的id及发票分录
        Map<Long, List<DynamicObject>> redIdToInvoiceEntryDatas = new HashMap(8);
        //将发票分为：蓝、红、及没关联的，方便取值
        for (DynamicObject invoiceEntryData : invoiceEntryDatas) {
            long billId = invoiceEntryData.getLong("id");
            // The query returns one row per invoice entry. Rows of linked red invoices are set
            // aside and grouped by invoice id; all other rows go to the list that is matched.
            if (invoiceIdIsBlueRed.get(billId) != null && invoiceIdIsBlueRed.get(billId)) {
                //选中的是红字发票
                redSelectBlueInvoiceEntryDatas.add(invoiceEntryData);
                List<DynamicObject> entryDatas = redIdToInvoiceEntryDatas.get(billId);
                if (entryDatas == null) {
                    entryDatas = new ArrayList<>(1);
                    entryDatas.add(invoiceEntryData);
                    redIdToInvoiceEntryDatas.put(billId, entryDatas);
                } else {
                    entryDatas.add(invoiceEntryData);
                }
            } else {
                //这是蓝字或未选中的红字
                blueOrRedNoBlueInvoiceEntryDatas.add(invoiceEntryData);
            }
        }

        boolean isQtyBizTypeForInvoice = this.isQtyBizTypeForInvoice(this.getMatchRelation());
        //按蓝字抵冲红字发票的红字金额数量
        if (redSelectBlueInvoiceEntryDatas.size() != 0) {
            // Netting runs only when some red invoice is linked; each blue invoice with linked
            // reds absorbs them row by row.
            for (DynamicObject blueOrRedNoBlueInvoiceEntryData : blueOrRedNoBlueInvoiceEntryDatas) {
                long billId = blueOrRedNoBlueInvoiceEntryData.getLong("id");
                List<Long> redBillIds = blueBillIdToRedBillIds.get(billId);

                if (redBillIds == null || redBillIds.size() == 0) {
                    continue;
                }
                if (isQtyBizTypeForInvoice) {
                    //蓝字抵冲红字使用数量业务类型
                    for (Long redBillId : redBillIds) {
                        List<DynamicObject> redEntryDatas = redIdToInvoiceEntryDatas.get(redBillId);
                        if (redEntryDatas != null && redEntryDatas.size() > 0) {
                            for (DynamicObject redEntryData : redEntryDatas) {
                                BigDecimal blueBaseQty = blueOrRedNoBlueInvoiceEntryData.getBigDecimal("entry.e_baseunitqty");
                                // A blue row already at zero takes no more; a red row at zero is
                                // skipped.
                                if (blueBaseQty.compareTo(BigDecimal.ZERO) == 0) {
                                    break;
                                }
                                BigDecimal redBaseQty = redEntryData.getBigDecimal("entry.e_baseunitqty");
                                if (redBaseQty.compareTo(BigDecimal.ZERO) == 0) {
                                    continue;
                                }

                                // Example: blue base quantity 10 and red -4 moves -4, leaving blue
                                // 6 and red 0. Blue 10 and red -15 moves 10 × -1 = -10, leaving
                                // blue 0 and red -5.
                                BigDecimal curAddRedQty = blueBaseQty.abs().compareTo(redBaseQty.abs()) >= 0 ? redBaseQty : blueBaseQty.multiply(new BigDecimal(redBaseQty.signum()));
                                //将红字分摊一部分给蓝字凭证
                                blueOrRedNoBlueInvoiceEntryData.set("entry.e_baseunitqty", blueBaseQty.add(curAddRedQty));
                                //蓝字分摊一部分给红字凭证后的剩余
                                redEntryData.set("entry.e_baseunitqty", redBaseQty.subtract(curAddRedQty));
                                if (blueOrRedNoBlueInvoiceEntryData.getBigDecimal("entry.e_baseunitqty").compareTo(BigDecimal.ZERO) == 0) {
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    //蓝字抵冲红字使用金额业务类型
                    for (Long redBillId : redBillIds) {
                        List<DynamicObject> redEntryDatas = redIdToInvoiceEntryDatas.get(redBillId);
                        if (redEntryDatas != null && redEntryDatas.size() > 0) {
                            for (DynamicObject redEntryData : redEntryDatas) {
                                BigDecimal blueAmout = blueOrRedNoBlueInvoiceEntryData.getBigDecimal("entry.e_amount");
                                BigDecimal bluePriceTaxTotal = blueOrRedNoBlueInvoiceEntryData.getBigDecimal("entry.e_pricetaxtotal");
                                if (bluePriceTaxTotal.compareTo(BigDecimal.ZERO) == 0) {
                                    break;
                                }
                                BigDecimal redPriceTaxTotal = redEntryData.getBigDecimal("entry.e_pricetaxtotal");
                                if (redPriceTaxTotal.compareTo(BigDecimal.ZERO) == 0) {
                                    continue;
                                }
                                // Amount mode nets price-tax total and amount separately in the
                                // same way. Example: blue 100 and red -30 leaves blue 70 and red
                                // 0; blue 100 and red -150 moves -100, leaving blue 0 and red -50.
                                // The blue tax is then recomputed as total minus amount.
                                BigDecimal redAmout = redEntryData.getBigDecimal("entry.e_amount");
                                //ap凭证含税金额-可能是正可能是负
                                BigDecimal curAddRedPriceTaxTotal = bluePriceTaxTotal.abs()
                                        .compareTo(redPriceTaxTotal.abs()) >= 0 ? redPriceTaxTotal :
                                        bluePriceTaxTotal.multiply(new BigDecimal(redPriceTaxTotal.signum()));
                                //ap凭证不含税金额-可能是正可能是负
                                BigDecimal curAddRedAmount = blueAmout.abs().compareTo(redAmout.abs()) >= 0 ? redAmout :
                                        blueAmout.multiply(new BigDecimal(redAmout.signum()));

                                //将红字分摊一部分给蓝字凭证
                                blueOrRedNoBlueInvoiceEntryData.set("entry.e_pricetaxtotal", bluePriceTaxTotal.add(curAddRedPriceTaxTotal));
                                blueOrRedNoBlueInvoiceEntryData.set("entry.e_amount", blueAmout.add(curAddRedAmount));
                                blueOrRedNoBlueInvoiceEntryData.set("entry.e_tax", blueOrRedNoBlueInvoiceEntryData.getBigDecimal("entry.e_pricetaxtotal")
                                        .subtract(blueOrRedNoBlueInvoiceEntryData.getBigDecimal("entry.e_amount")));
                                //蓝字分摊一部分给红字凭证后的剩余
                                redEntryData.set("entry.e_pricetaxtotal", redPriceTaxTotal.subtract(curAddRedPriceTaxTotal));
                                redEntryData.set("entry.e_amount", redAmout.subtract(curAddRedAmount));

                                // Once the blue row is used up, the remaining red rows are left
                                // for the next blue row.
                                if (blueOrRedNoBlueInvoiceEntryData.getBigDecimal("entry.e_pricetaxtotal").compareTo(BigDecimal.ZERO) == 0) {
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }

        //先清空匹配对象分录
        int matchObjectEntryCount = model.getEntryRowCount("matchobjectentry_" + suffix);
        List<Integer> needDeleteMatchObjectIndexs = new ArrayList<>(8);

        for (int i = 0; i < matchObjectEntryCount; i++) {
            needDeleteMatchObjectIndexs.add(i);
        }
        // Total mode rebuilds entry a from scratch, so every existing row is deleted first.
        model.deleteEntryRows("matchobjectentry_" + suffix, needDeleteMatchObjectIndexs.stream().mapToInt(Integer::valueOf).toArray());

        //开始总量分配自动匹配
        AutoMatchParam autoMatchParam = new AutoMatchParam();
        autoMatchParam.setMatchMode(MatchMode.TOTAL.getValue());
        autoMatchParam.setQtyBizTypeForInvoice(isQtyBizTypeForInvoice);
        autoMatchParam.setMatchSchemeId(getMatchScheme().getLong("id"));

        long pkId = model.getDataEntity().getLong("id");
        // This record's id is given to the service as the match record to leave out.
        autoMatchParam.setNeedRemoveMatchRecordId(pkId);

        //设置被选中的发票分录id及金额正负 -1-负 0-正负都不限 1-正
        int amtSign = 0;
        BigDecimal invTotalAmt = BigDecimal.ZERO;
        for (DynamicObject invRow : invEntries) {
            invTotalAmt = invTotalAmt.add(invRow.getBigDecimal("pricetaxtotal_i"));
        }
        // Sign rule for the whole set. A positive sum gives 1 when
        // InvoiceMatchHelper.isExistInvDiffSignum reports true and stays 0 otherwise. A zero or
        // negative sum gives -1. Example: rows -50 and -30 sum to -80, so -1.
        if (invTotalAmt.signum() > 0) {
            //判断发票金额是否存在正负不同
            boolean existInvDiffSignum = InvoiceMatchHelper.isExistInvDiffSignum(invEntries);
            if (existInvDiffSignum) {
                amtSign = 1;
            }
        } else {
            amtSign = -1;
        }
        Map<Long, Integer> invoiceEntryIdToAmtSign = new HashMap<>(1);
        invoiceEntryIdToAmtSign.put(0L, amtSign);
        // The single sign is stored under key 0, because total mode has no invoice entry ids.
        autoMatchParam.setInvoiceEntryIdToAmtSign(invoiceEntryIdToAmtSign);

        AutoMatchService service = new AutoMatchService(autoMatchParam);
        DynamicObjectCollection needMatchInoivceEntryDatas = new DynamicObjectCollection();
        // Only the netted blue and unlinked invoices are matched; linked red invoices take part
        // only through the netting above.
        needMatchInoivceEntryDatas.addAll(blueOrRedNoBlueInvoiceEntryDatas);

        //总量分配匹配结果
        List<MatchBillResult> matchBillResults = service.totalMatch(needMatchInoivceEntryDatas);

        //需要更新到匹配凭证分录的值
        if (matchBillResults != null && matchBillResults.size() > 0) {
            //更新到界面上
            BigDecimal amtTotal = BigDecimal.ZERO;
            BigDecimal taxTotal = BigDecimal.ZERO;
            BigDecimal priceTotal = BigDecimal.ZERO;

            TableValueSetter vs = new TableValueSetter();
            int i = 0;
            for (MatchBillResult matchBillResult : matchBillResults) {
                List<MatchBillData> matchBillDatas = matchBillResult.getData();
                // Each result's bills are sorted by entry id, and the row counter i runs across
                // all results, so rows are numbered consecutively.
                matchBillDatas = matchBillDatas.stream().sorted(Comparator.comparingLong(MatchBillData::getEntryId)).collect(Collectors.toList());
                for (MatchBillData matchBillData : matchBillDatas) {
                    //依次添加行：未匹配及当前匹配的数量、基本单位数量、金额、税额、价税合计（含本位币）
                    vs.set("unmatchqty_" + suffix, matchBillData.getUnMatchQty(), i);
                    vs.set("unmatchbaseqty_" + suffix, matchBillData.getUnMatchBaseQty(), i);
                    vs.set("unmatchamt_" + suffix, matchBillData.getUnMatchAmt(), i);
                    vs.set("unmatchlocalamt_" + suffix, matchBillData.getUnMatchLocalAmt(), i);
                    vs.set("unmatchtax_" + suffix, matchBillData.getUnMatchTax(), i);
                    vs.set("unmatchlocaltax_" + suffix, matchBillData.getUnMatchLocalTax(), i);
                    vs.set("unmatchtotalamt_" + suffix, matchBillData.getUnMatchTotalAmt(), i);
                    vs.set("unmatchlocaltotalamt_" + suffix, matchBillData.getUnMatchLocalTotalAmt(), i);
                    vs.set("curmatchqty_" + suffix, matchBillData.getCurMatchQty(), i);
                    vs.set("curmatchbaseqty_" + suffix, matchBillData.getCurMatchBaseQty(), i);
                    vs.set("curmatchamt_" + suffix, matchBillData.getCurMatchAmt(), i);
                    vs.set("curmatchlocalamt_" + suffix, matchBillData.getCurMatchLocalAmt(), i);
                    vs.set("curmatchtax_" + suffix, matchBillData.getCurMatchTax(), i);
                    vs.set("curmatchlocaltax_" + suffix, matchBillData.getCurMatchLocalTax(), i);
                    vs.set("curmatchtotalamt_" + suffix, matchBillData.getCurMatchTotalAmt(), i);
                    vs.set("curmatchlocaltotalamt_" + suffix, matchBillData.getCurMatchLocalTotalAmt(), i);
                    Map<String, Object> matchObjectFieldMap = matchBillData.getMatchObjectFieldMap();
                    for (Map.Entry<String, Object> matchObjectFiledsMap : matchObjectFieldMap.entrySet()) {
                        Object value = matchObjectFiledsMap.getValue();
                        String key = matchObjectFiledsMap.getKey() + "_" +  suffix;
                        //如果是基础资料字段，显示的值应该是id而不是name
                        if (value instanceof DynamicObject){
                            vs.set(key, ((DynamicObject) value).getLong("id"), i);
                        } else {
                            vs.set(key, value, i);
                        }
                    }
                    amtTotal = amtTotal.add(matchBillData.getCurMatchAmt());
                    taxTotal = taxTotal.add(matchBillData.getCurMatchTax());
                    priceTotal = priceTotal.add(matchBillData.getCurMatchTotalAmt());
                    i++;
                }
            }
            //填充到界面上
            model.beginInit();
            ((AbstractFormDataModel)model).batchCreateNewEntryRow(
                    "matchobjectentry_" + suffix, vs
            );
            model.endInit();
            // Rows are created in one batch inside beginInit and endInit, then the entry is
            // redrawn explicitly.
            getView().updateView("matchobjectentry_" + suffix);
            //匹配凭证金额合计
            setMatchObjectEntryAmtInfoByEntryName("matchobjectentry_" + suffix,
                    amtTotal, taxTotal, priceTotal, true);

            // The new amounts were added to the stored total just above, so the labels show them.
            setMatchObjectAndInvoiceAmtLabel();
            // Reapplies per-row editability to the new rows.
            ctrlMatchObjectEntryCurFieldEnable(suffix);
        }
    }

    /** 按方案明细分摊 */
    private void detailAllocByScheme() {
        // Detail-mode automatic matching for entry a. Each blue invoice row's figures become its
        // current match values plus those of its linked red rows. Unselected rows are dropped, the
        // selected rows' old match rows are deleted, and AutoMatchService.detailMatch returns
        // bills per invoice entry. New rows are written with price differences, and each invoice
        // row's differences shrink by what was matched.
        IDataModel model = this.getModel();
        boolean isQtyBizTypeForInvoice = this.isQtyBizTypeForInvoice(this.getMatchRelation());
        String suffix = "a";
        // 收集发票分录的查询条件、红字分录行号、分录行号及物料
        DynamicObjectCollection invEntries = model.getEntryEntity("invoice_e");
        Set<Long> invoiceIds = new HashSet<>(8);
        Set<Long> invoiceEntryIds = new HashSet<>(8);
        // Red rows are grouped by the blue entry they point to. Only unlinked rows are queried,
        // since a red row's values are folded into its blue row.
        Map<Long, List<Integer>> blueEntryIdToRedEntryIndexs = new HashMap<>(8);
		    Map<Long, Integer> invoiceEntryIdToIndexMap = new HashMap<>(8);
        Map<Long, Long> invoiceEntryIdToMaterialId = new HashMap<>(8);
        // 1. 获取发票分录完整数据
        // 1.1 构建查询条件
            for (int i = 0; i < invEntries.size(); i++) {
                DynamicObject invRow = (DynamicObject)invEntries.get(i);
                // 1.1.0 获取蓝字分录ID
                long blueEntryId = invRow.getLong("blueinventryid_i");
                // 1.1.1 构建查询条件及处理红字逻辑
                if (blueEntryId != 0) {
                    // 1.1.1.1 红字分录：按蓝字分录ID记录红字行号
                    List<Integer> redIndexs = blueEntryIdToRedEntryIndexs.get(blueEntryId);
                    if (redIndexs == null) {
                        redIndexs = new ArrayList<>(1);
                        redIndexs.add(i);
                        blueEntryIdToRedEntryIndexs.put(blueEntryId, redIndexs);
                    } else {
                        redIndexs.add(i);
                    }
                } else {
                    // 1.1.1.2 构建查询条件
                    invoiceIds.add(invRow.getLong("id_i"));
					          invoiceEntryIds.add(invRow.getLong("entryid_i"));
                }
				        invoiceEntryIdToIndexMap.put(invRow.getLong("entryid_i"), i);
                // Form material per row; it is written over the queried material so a material
                // changed on the form is what gets matched.
                invoiceEntryIdToMaterialId.put(invRow.getLong("entryid_i"), invRow.getLong("material_i.id"));

            }
            List<String> invoiceFields = new ArrayList<>(8);
            invoiceFields.add("id");
            invoiceFields.add("entry.id as billentryid");
			
        DynamicObject matchScheme = MatchSchemeServiceHelper.loadMatchSchemeById(this.getMatchScheme().getLong("id"));
			
        DynamicObjectCollection matchObjectEntries = matchScheme.getDynamicObjectCollection("matchobject_e");
        DynamicObjectCollection matchConditionEntries = ((DynamicObject)matchObjectEntries.get(0)).getDynamicObjectCollection("matchconditon_s");
        // 获取匹配方案对应的发票字段集合
        for (DynamicObject matchConditionEntry : matchConditionEntries) {
            String invoiceKey = matchConditionEntry.getString("s_invoicekey");
				    invoiceFields.add(invoiceKey);
        }

        // 1.2 追加发票与匹配映射字段
        MatchFieldMapping matchFieldMapping = MatchFieldMappingServiceHelper.loadMatchFieldMappingBySourceBillType("ap_invoice");
        invoiceFields.addAll(matchFieldMapping.getSrcAllColumnKeys());

        // 1.3 查询发票分录数据（字段去重）
        DynamicObjectCollection invoiceEntryDatas = QueryServiceHelper.query("ap_invoice", String.join(",", new HashSet<>(invoiceFields)), new QFilter[]{new QFilter("id", "in", invoiceIds), new QFilter("entry.id", "in", invoiceEntryIds)});
        // 1.4 有红字分录的蓝字分录，数量金额取本次匹配值加上红字分录的本次匹配值；并回填物料
        for (DynamicObject invoiceEntryData : invoiceEntryDatas) {
            long billEntryId = invoiceEntryData.getLong("billentryid");
            // Example: a blue row with current total 100 and red rows at -30 and -20 gives a
            // price-tax total of 50 to match. Quantities, amounts and taxes are combined the same
            // way.
            List<Integer> redIndexs = blueEntryIdToRedEntryIndexs.get(billEntryId);

            if (redIndexs != null && redIndexs.size() > 0) {
                BigDecimal qtyTotal = BigDecimal.ZERO;
                BigDecimal baseQtyTotal = BigDecimal.ZERO;
                BigDecimal amtTotal = BigDecimal.ZERO;
                BigDecimal taxTotal = BigDecimal.ZERO;
                BigDecimal priceTotal = BigDecimal.ZERO;
                for (Integer redIndex : redIndexs) {
                    qtyTotal = qtyTotal.add((BigDecimal)model.getValue("curmatchqty_i", redIndex));
                    baseQtyTotal = baseQtyTotal.add((BigDecimal)model.getValue("curmatchbaseqty_i", redIndex));
                    amtTotal = amtTotal.add((BigDecimal)model.getValue("curmatchamt_i", redIndex));
                    taxTotal = taxTotal.add((BigDecimal)model.getValue("curmatchtax_i", redIndex));
                    priceTotal = priceTotal.add((BigDecimal)model.getValue("curmatchtotalamt_i", redIndex));
                }

				// Form row of the blue entry; its current match values are the base that the red
				// values are added to.
				Integer blueInvoiceIndex = invoiceEntryIdToIndexMap.get(billEntryId);

                invoiceEntryData.set("entry.quantity", ((BigDecimal)model.getValue("curmatchqty_i", blueInvoiceIndex)).add(qtyTotal));
                invoiceEntryData.set("entry.e_baseunitqty", ((BigDecimal)model.getValue("curmatchbaseqty_i", blueInvoiceIndex)).add(baseQtyTotal));
                invoiceEntryData.set("entry.e_amount", ((BigDecimal)model.getValue("curmatchamt_i", blueInvoiceIndex)).add(amtTotal));
                invoiceEntryData.set("entry.e_tax", ((BigDecimal)model.getValue("curmatchtax_i", blueInvoiceIndex)).add(taxTotal));
                invoiceEntryData.set("entry.e_pricetaxtotal", ((BigDecimal)model.getValue("curmatchtotalamt_i", blueInvoiceIndex)).add(priceTotal));
            }
            Long materialId = invoiceEntryIdToMaterialId.get(billEntryId);
            invoiceEntryData.set("entry.material", materialId);
        }
        // 2. 遍历选中的明细行，对于未选中的去除处理
        List<Long> selectedInvoiceEntryIds = this.getSelectedInvoiceEntryIds();
        // Map used as a set of ticked invoice entry ids; queried rows of other entries are removed
        // so only ticked rows are matched.
        Map<Long, Long> selectedInvoiceEntryIdMap = new HashMap<>(selectedInvoiceEntryIds.size());
        for (Long selectedInvoiceEntryId : selectedInvoiceEntryIds) {
            selectedInvoiceEntryIdMap.put(selectedInvoiceEntryId, selectedInvoiceEntryId);
        }
        Iterator<DynamicObject> iterator = invoiceEntryDatas.iterator();
        while (iterator.hasNext()) {
            DynamicObject next = iterator.next();
            long billEntryId = next.getLong("billentryid");
            if (selectedInvoiceEntryIdMap.get(billEntryId) == null) {
                iterator.remove();
            }
        }
        // 3. 找出选中发票分录对应的匹配对象分录，批量删除
        int matchObjectEntryCount = model.getEntryRowCount("matchobjectentry_" + suffix);
        Map<Long, List<Long>> matchObjectParams = new HashMap<>(8);
        List<Integer> needDeleteMatchObjectIndexs = new ArrayList<>(8);
        for (int i = 0; i < matchObjectEntryCount; i++) {
            // Each entry a row tied to a ticked invoice row is queued for deletion.
            Long matchObjectEntryId = (Long)model.getValue("billentryid_" + suffix, i);
            Long invoiceEntryId = (Long)model.getValue("invoicebillentryid_" + suffix, i);
            if (selectedInvoiceEntryIdMap.get(invoiceEntryId) != null) {
                needDeleteMatchObjectIndexs.add(i);
                List<Long> matchObjectEntryIds = matchObjectParams.get(invoiceEntryId);
                if (matchObjectEntryIds == null) {
                    matchObjectEntryIds = new ArrayList<>(1);
                    matchObjectEntryIds.add(matchObjectEntryId);
                    matchObjectParams.put(invoiceEntryId, matchObjectEntryIds);
                } else {
                    matchObjectEntryIds.add(matchObjectEntryId);
                }
            }
        }
        // Old rows of the ticked invoice rows are deleted before matching, so the new results
        // replace them.
        model.deleteEntryRows("matchobjectentry_" + suffix, needDeleteMatchObjectIndexs.stream().mapToInt(Integer::valueOf).toArray());
        // 4. 执行明细自动匹配，并将匹配结果写入匹配对象分录
        AutoMatchParam autoMatchParam = new AutoMatchParam();
        autoMatchParam.setMatchMode(MatchMode.DETAIL.getValue());
        autoMatchParam.setQtyBizTypeForInvoice(isQtyBizTypeForInvoice);
        autoMatchParam.setMatchSchemeId(this.getMatchScheme().getLong("id"));
        long pkId = model.getDataEntity().getLong("id");
        // 匹配记录中剔除当前单据
        autoMatchParam.setNeedRemoveMatchRecordId(pkId);
        // Blue entries that some red row points to, collected from every invoice row.
        Map<Long, Boolean> blueEntryIdToRed = new HashMap<>(8);
        // 记录存在红字分录的蓝字分录
        for (DynamicObject invRow : invEntries) {
            long blueEntryId = invRow.getLong("blueinventryid_i");
            if (blueEntryId != 0L) {
               blueEntryIdToRed.putIfAbsent(blueEntryId, true);
            }
        }
        // 金额符号：正数且有红字分录为1，正数为0，零为2，负数为-1
        Map<Long, Integer> invoiceEntryIdToAmtSign = new HashMap<>(1);
        // Example: entry 101 at +100 that a red row points to maps to 1, entry 102 at +40 maps to
        // 0, entry 103 at 0 maps to 2, and entry 104 at -40 maps to -1.
        for (DynamicObject invoiceEntryData : invoiceEntryDatas) {
            long invoiceEntryId = invoiceEntryData.getLong("billentryid");
            BigDecimal invEntryAmt = invoiceEntryData.getBigDecimal("entry.e_pricetaxtotal");
            if (invEntryAmt.signum() > 0) {
                if (blueEntryIdToRed.get(invoiceEntryId) != null && blueEntryIdToRed.get(invoiceEntryId)) {
                    invoiceEntryIdToAmtSign.put(invoiceEntryId, 1);
                } else {
                    invoiceEntryIdToAmtSign.put(invoiceEntryId, 0);
                }
            } else if (invEntryAmt.signum() == 0) {
                invoiceEntryIdToAmtSign.put(invoiceEntryId, 2);
            } else {
                invoiceEntryIdToAmtSign.put(invoiceEntryId, -1);
            }
        }
        autoMatchParam.setInvoiceEntryIdToAmtSign(invoiceEntryIdToAmtSign);
        AutoMatchService service = new AutoMatchService(autoMatchParam);
        List<MatchBillResult> matchBillResults = service.detailMatch(invoiceEntryDatas);
        if (matchBillResults != null && matchBillResults.size() > 0) {
            // 按照发票分录进行排序
            matchBillResults =
                    matchBillResults.stream().sorted(Comparator.comparingLong(MatchBillResult::getInvoiceEntryId)).collect(Collectors.toList());
            // Whether entry a's object is of quantity type decides whether base quantities are
            // totalled and price differences computed.
            boolean isQtyBizTypeForMatchObject = this.isQtyBizTypeForMatchObject(this.getMatchRelation(), this.getMatchObjectEntityName("matchobjectentry_" + suffix));
            BigDecimal amtTotal = BigDecimal.ZERO;
            BigDecimal taxTotal = BigDecimal.ZERO;
            BigDecimal priceTotal = BigDecimal.ZERO;
            BigDecimal baseQtyTotal = BigDecimal.ZERO;
            TableValueSetter vs = new TableValueSetter(new String[0]);
            // index walks the results in invoice entry order, while i numbers the new rows across
            // all of them.
            for (int i = 0, index = 0; index < matchBillResults.size(); index++) {
                MatchBillResult matchBillResult = matchBillResults.get(index);
                Long invoiceEntryId = matchBillResult.getInvoiceEntryId();
                List<MatchBillData> matchBillDatas = matchBillResult.getData();
                // Form row of the invoice entry, used for its unit, price and differences.
                Integer invoiceEntryIndex = invoiceEntryIdToIndexMap.get(invoiceEntryId);

                // 数量类匹配对象时，取发票行的物料、计量单位及单价
                long materialId = 0L;
                Long measureunitId = 0L;
                BigDecimal invoicePrice = BigDecimal.ZERO;
                int pricePrecision = 2;
                if (isQtyBizTypeForMatchObject) {
                    DynamicObject currentInvoiceRow = model.getEntryRowEntity("invoice_e", invoiceEntryIndex);
                    materialId = currentInvoiceRow.getLong("material_i.id");
                    measureunitId = currentInvoiceRow.getLong("measureunit_i.id");
                    pricePrecision = currentInvoiceRow.getInt("currency_i.priceprecision");
                    // The invoice price is rounded half up to the invoice currency's price
                    // precision, so both sides of the price difference use the same precision.
                    invoicePrice = currentInvoiceRow.getBigDecimal("price_i").setScale(pricePrecision, RoundingMode.HALF_UP);
                }
                // 当前发票分录的本次匹配累计
                BigDecimal entryAmtTotal = BigDecimal.ZERO;
                BigDecimal entryTaxTotal = BigDecimal.ZERO;
                BigDecimal entryPriceTotal = BigDecimal.ZERO;
                BigDecimal entryBaseQtyTotal = BigDecimal.ZERO;
                for (MatchBillData matchBillData : matchBillDatas) {
                    vs.set("invoicebillentryid_" + suffix, invoiceEntryId, i);
                    vs.set("unmatchqty_" + suffix, matchBillData.getUnMatchQty(), i);
                    vs.set("unmatchbaseqty_" + suffix, matchBillData.getUnMatchBaseQty(), i);
                    vs.set("unmatchamt_" + suffix, matchBillData.getUnMatchAmt(), i);
                    vs.set("unmatchlocalamt_" + suffix, matchBillData.getUnMatchLocalAmt(), i);
                    vs.set("unmatchtax_" + suffix, matchBillData.getUnMatchTax(), i);
                    vs.set("unmatchlocaltax_" + suffix, matchBillData.getUnMatchLocalTax(), i);
                    vs.set("unmatchtotalamt_" + suffix, matchBillData.getUnMatchTotalAmt(), i);
                    vs.set("unmatchlocaltotalamt_" + suffix, matchBillData.getUnMatchLocalTotalAmt(), i);
                    vs.set("curmatchqty_" + suffix, matchBillData.getCurMatchQty(), i);
                    vs.set("curmatchbaseqty_" + suffix, matchBillData.getCurMatchBaseQty(), i);
                    vs.set("curmatchamt_" + suffix, matchBillData.getCurMatchAmt(), i);
                    vs.set("curmatchlocalamt_" + suffix, matchBillData.getCurMatchLocalAmt(), i);
                    vs.set("curmatchtax_" + suffix, matchBillData.getCurMatchTax(), i);
                    vs.set("curmatchlocaltax_" + suffix, matchBillData.getCurMatchLocalTax(), i);
                    vs.set("curmatchtotalamt_" + suffix, matchBillData.getCurMatchTotalAmt(), i);
                    vs.set("curmatchlocaltotalamt_" + suffix, matchBillData.getCurMatchLocalTotalAmt(), i);
                    // 匹配对象字段映射，基础资料取其ID
                    Map<String, Object> matchObjectFieldMap = matchBillData.getMatchObjectFieldMap();
                    for (Map.Entry<String, Object> matchObjectFiledsMap : matchObjectFieldMap.entrySet()) {
                        Object value = matchObjectFiledsMap.getValue();
                        String key = matchObjectFiledsMap.getKey() + "_" + suffix;
                        if (value instanceof DynamicObject) {
                            vs.set(key, ((DynamicObject)value).getLong("id"), i);
                        } else {
                            vs.set(key, value, i);
                        }
                    }
                    // 累计全部匹配对象的本次匹配值
                    amtTotal = amtTotal.add(matchBillData.getCurMatchAmt());
                    taxTotal = taxTotal.add(matchBillData.getCurMatchTax());
                    priceTotal = priceTotal.add(matchBillData.getCurMatchTotalAmt());
                    if (isQtyBizTypeForMatchObject) {
                        baseQtyTotal = baseQtyTotal.add(matchBillData.getCurMatchBaseQty());
                    }
                    // 累计当前发票分录的本次匹配值
                    entryAmtTotal = entryAmtTotal.add(matchBillData.getCurMatchAmt());
                    entryTaxTotal = entryTaxTotal.add(matchBillData.getCurMatchTax());
                    entryPriceTotal = entryPriceTotal.add(matchBillData.getCurMatchTotalAmt());
                    if (isQtyBizTypeForMatchObject) {
                        entryBaseQtyTotal = entryBaseQtyTotal.add(matchBillData.getCurMatchBaseQty());
                    }
                    // 计算单价差异：有物料时比较匹配对象单价与发票单价，单位不同时按换算率折算
                    if (isQtyBizTypeForMatchObject) {
                        BigDecimal priceDiff = BigDecimal.ZERO;
                        // The bill's unit and price were written into the value setter from the
                        // field map just above, so they are read back from it.
                        Long matchEntryUnitId = (Long)vs.get("measureunit_" + suffix, i);
                        if (materialId != 0) {
                            BigDecimal matchEntryPrice = (BigDecimal)vs.get("price_" + suffix, i);
                            if (measureunitId.equals(matchEntryUnitId)) {
                                // 单位相同，直接比较单价
                                if (matchEntryPrice != null) {
                                    matchEntryPrice = matchEntryPrice.setScale(pricePrecision, RoundingMode.HALF_UP);
                                    priceDiff = matchEntryPrice.subtract(invoicePrice);
                                }
                            } else {
                                // 如果发票单位和选择的对象单位不一样，那么需要转换单位
                                BigDecimal unitRateConv = UnitConvertHelper.getUnitRateConv(materialId, measureunitId, matchEntryUnitId);
                                if (matchEntryPrice != null) {
                                    matchEntryPrice = matchEntryPrice.setScale(pricePrecision, RoundingMode.HALF_UP);
                                    // With different units, the invoice price is divided by the
                                    // unit conversion rate before subtracting. Example: invoice
                                    // price 120, rate 12 and bill price 10.5 give 10.5 - 10 = 0.5.
                                    priceDiff = matchEntryPrice.subtract(invoicePrice.divide(unitRateConv, 10, RoundingMode.HALF_UP));
                                }
                            }
                        }
                        vs.set("pricediff_" + suffix, priceDiff, i);
                    }
                    i++;
                }
                // 从发票分录的差异中扣减本次匹配值
                BigDecimal oldAmtDiff = (BigDecimal)model.getValue("amtdiff_i", invoiceEntryIndex);
                BigDecimal oldTaxDiff = (BigDecimal)model.getValue("taxdiff_i", invoiceEntryIndex);
                BigDecimal oldPriceTotalDiff = (BigDecimal)model.getValue("pricetotaldiff_i", invoiceEntryIndex);
                // The invoice row's remaining differences shrink by what this run matched for it.
                // Example: an amount difference of 100 with 80 matched leaves 20.
                model.setValue("amtdiff_i", oldAmtDiff.subtract(entryAmtTotal), invoiceEntryIndex);
                model.setValue("taxdiff_i", oldTaxDiff.subtract(entryTaxTotal), invoiceEntryIndex);
                model.setValue("pricetotaldiff_i", oldPriceTotalDiff.subtract(entryPriceTotal), invoiceEntryIndex);
                if (isQtyBizTypeForInvoice) {
                    BigDecimal oldBaseQtyDiff = (BigDecimal)model.getValue("baseqtydiff_i", invoiceEntryIndex);
                    model.setValue("baseqtydiff_i", oldBaseQtyDiff.subtract(entryBaseQtyTotal), invoiceEntryIndex);
                }
            }
            // New rows are appended in one batch in init mode, then the entry is redrawn.
            model.beginInit();
            ((AbstractFormDataModel)model).batchCreateNewEntryRow("matchobjectentry_" + suffix, vs);
            model.endInit();
            this.getView().updateView("matchobjectentry_" + suffix);
            // The new amounts are added to entry a's stored total, then labels and editability are
            // refreshed.
            this.setMatchObjectEntryAmtInfoByEntryName("matchobjectentry_" + suffix, amtTotal, taxTotal, priceTotal, true);
            this.setMatchObjectAndInvoiceAmtLabel();
            this.ctrlMatchObjectEntryCurFieldEnable(suffix);
        }
    }

    /** 自动分摊 */
    private void autoAlloc() {
        // Picks the allocation path by match mode, then shows the success tip.
        if (this.isTotalMatch()) {
            this.totalAutoAlloc();
        } else {
            this.detailAutoAlloc();
        }

        this.getView()
            .showSuccessNotification(ResManager.loadKDString("自动分摊成功。", "InvoiceMatchEdit_23", "fi-ap-formplugin", new Object[0]));
    }

    /**
     * 自动分配总额
     */
    private void totalAutoAlloc() {
        // Total-mode allocation over the existing rows of entry a. Linked red invoices are netted
        // into their blue invoices, and each row's current match values are zeroed and taken off
        // the stored total. AutoAllocService.allocTotal then spreads the netted invoice amounts
        // over the rows' unmatched amounts, and the rows are filled from its results.
        IDataModel iDataModel = this.getModel();
        // Init mode stays on for the whole method, so the many setValue calls below are made the
        // way the rest of this file writes values without going through propertyChanged's
        // recalculation. A full view refresh at the end shows them.
        iDataModel.beginInit();
        String pageId = "a";
        DynamicObjectCollection invoiceentry = iDataModel.getEntryEntity("invoice_e");
        Set<Long> invoiceIdSet = new HashSet<>(8);
        Map<Long, List<Long>> blueToRedIdsMap = new HashMap<>(8);
        Map<Long, Boolean> isBlueOrRedIdMap = new HashMap<>(8);
        //收集发票id及红字发票与所选蓝字发票的对应关系
        for (DynamicObject row : invoiceentry) {
            // id_i is the invoice id, and in total mode blueinventryid_i holds the blue invoice
            // id.
            long invEntryId = row.getLong("id_i");
            long billId = row.getLong("blueinventryid_i");
            if (billId != 0) {
                List<Long> redEntryIds = blueToRedIdsMap.get(billId);
                if (redEntryIds == null) {
                    redEntryIds = new ArrayList<>(1);
                    redEntryIds.add(invEntryId);
                    blueToRedIdsMap.put(billId, redEntryIds);
                } else {
                    redEntryIds.add(invEntryId);
                }
                isBlueOrRedIdMap.put(invEntryId, true);
            } else {
                //蓝字发票或没有蓝字发票的红字发票
                isBlueOrRedIdMap.put(invEntryId, false);
            }
            invoiceIdSet.add(invEntryId);
        }
        List<String> invoiceQueryFields = new ArrayList<>(8);
        invoiceQueryFields.add("id");
        invoiceQueryFields.add("entry.id as billentryid");
        DynamicObject matchScheme = MatchSchemeServiceHelper.loadMatchSchemeById(getMatchScheme().getLong("id"));
        DynamicObjectCollection matchObjectEntries = matchScheme.getDynamicObjectCollection("matchobject_e");
        DynamicObject matchEntry0 = matchObjectEntries.get(0);
        DynamicObjectCollection matchEntries = matchEntry0.getDynamicObjectCollection("matchconditon_s");
        for (DynamicObject matchEntry : matchEntries) {
            String invField;
            invField = matchEntry.getString("s_invoicekey");
            invoiceQueryFields.add(invField);
        }
        MatchFieldMapping matchFieldMapping = MatchFieldMappingServiceHelper.loadMatchFieldMappingBySourceBillType("ap_invoice");
        invoiceQueryFields.addAll(matchFieldMapping.getSrcAllColumnKeys());
        DynamicObjectCollection invoiceDyns = QueryServiceHelper.query("ap_invoice", String.join(",", new HashSet<>(invoiceQueryFields)),
                new QFilter[]{new QFilter("id", "in", invoiceIdSet)});
        List<DynamicObject> blueOrRedNoBlueInvoiceEntryDatas = new ArrayList<>(1);
        List<DynamicObject> redSelectBlueInvoiceEntryDatas = new ArrayList<>(1);
        Map<Long, List<DynamicObject>> idToInvoiceEntryDatasMap = new HashMap<>(8);
        for (DynamicObject invoiceData : invoiceDyns) {
            long billId = invoiceData.getLong("id");
            // Rows of linked red invoices are grouped by invoice id for netting; all other rows
            // are allocated.
            if (isBlueOrRedIdMap.get(billId) != null && isBlueOrRedIdMap.get(billId)) {
                redSelectBlueInvoiceEntryDatas.add(invoiceData);
                List<DynamicObject> invoiceEntryDatas = idToInvoiceEntryDatasMap.get(billId);
                if (invoiceEntryDatas == null) {
                    invoiceEntryDatas = new ArrayList<>(1);
                    invoiceEntryDatas.add(invoiceData);
                    idToInvoiceEntryDatasMap.put(billId, invoiceEntryDatas);
                } else {
                    invoiceEntryDatas.add(invoiceData);
                }
            } else {
                blueOrRedNoBlueInvoiceEntryDatas.add(invoiceData);
            }
        }
        boolean isQtyBizTypeForInv;
        isQtyBizTypeForInv = isQtyBizTypeForInvoice(getMatchRelation());
        if (redSelectBlueInvoiceEntryDatas.size() != 0) {
            for (DynamicObject invoiceEntryData : blueOrRedNoBlueInvoiceEntryDatas) {
                long billId = invoiceEntryData.getLong("id");
                List<Long> redEntryIds = blueToRedIdsMap.get(billId);
                if (redEntryIds == null || redEntryIds.size() == 0) {
                    continue;
                }//按业务类型用红字发票冲抵蓝字发票
                if (isQtyBizTypeForInv) {
                    for (Long redEntryId : redEntryIds) {
                        List<DynamicObject> redEntryDatas = idToInvoiceEntryDatasMap.get(redEntryId);
                        if (redEntryDatas == null || redEntryDatas.size() <= 0) {
                            continue;
                        }
                        for (DynamicObject redEntryData : redEntryDatas) {
                            BigDecimal entryBaseunitqty = invoiceEntryData.getBigDecimal("entry.e_baseunitqty");
                            if (entryBaseunitqty.compareTo(BigDecimal.ZERO) == 0) {
                                break;
                            }
                            BigDecimal redEntryBaseunitqty = redEntryData.getBigDecimal("entry.e_baseunitqty");
                            if (redEntryBaseunitqty.compareTo(BigDecimal.ZERO) == 0) {
                                continue;
                            }
                            //这里不要使用Math.min和Max方法，Math.min(18, -18) = -18， 这是错误的执行逻辑
                            BigDecimal negativeCurAddRedBaseunitqty = entryBaseunitqty.abs()
                                    .compareTo(redEntryBaseunitqty.abs()) >= 0 ? redEntryBaseunitqty : entryBaseunitqty.multiply(new BigDecimal(redEntryBaseunitqty.signum()));
                            // Example: blue 18 and red -18 have equal absolute values, so -18
                            // moves and both end at 0. Blue 10 and red -15 move 10 × -1 = -10.
                            invoiceEntryData.set("entry.e_baseunitqty", entryBaseunitqty.add(negativeCurAddRedBaseunitqty));
                            redEntryData.set("entry.e_baseunitqty", redEntryBaseunitqty.subtract(negativeCurAddRedBaseunitqty));
                            if (invoiceEntryData.getBigDecimal("entry.e_baseunitqty")
                                    .compareTo(BigDecimal.ZERO) == 0) {
                                break;
                            }
                        }
                    }
                } else {
                    for (Long redEntryId : redEntryIds) {
                        List<DynamicObject> redEntryDatas = idToInvoiceEntryDatasMap.get(redEntryId);
                        if (redEntryDatas == null || redEntryDatas.size() <= 0) {
                            continue;
                        }
                        for (DynamicObject redEntryData : redEntryDatas) {
                            BigDecimal entryAmount = invoiceEntryData.getBigDecimal("entry.e_amount");
                            BigDecimal entryPriceTaxTotal = invoiceEntryData.getBigDecimal("entry.e_pricetaxtotal");
                            if (entryPriceTaxTotal.compareTo(BigDecimal.ZERO) == 0) {
                                break;
                            }
                            BigDecimal redEntryPriceTaxTotal = redEntryData.getBigDecimal("entry.e_pricetaxtotal");
                            if (redEntryPriceTaxTotal.compareTo(BigDecimal.ZERO) == 0) {
                                continue;
                            }
                            BigDecimal redEntryAmount = redEntryData.getBigDecimal("entry.e_amount");
                            // Same netting on price-tax total and amount; the blue tax is
                            // recomputed as total minus amount.
                            BigDecimal negativeCurAddRedPriceTaxTotal = entryPriceTaxTotal.abs()
                                    .compareTo(redEntryPriceTaxTotal.abs()) >= 0 ? redEntryPriceTaxTotal : entryPriceTaxTotal.multiply(new BigDecimal(redEntryPriceTaxTotal.signum()));
                            BigDecimal negativeCurAddRedAmount = entryAmount.abs()
                                    .compareTo(redEntryAmount.abs()) >= 0 ? redEntryAmount : entryAmount.multiply(new BigDecimal(redEntryAmount.signum()));
                            invoiceEntryData.set("entry.e_pricetaxtotal"
                                    , entryPriceTaxTotal.add(negativeCurAddRedPriceTaxTotal));
                            invoiceEntryData.set("entry.e_amount"
                                    , entryAmount.add(negativeCurAddRedAmount));
                            invoiceEntryData.set("entry.e_tax"
                                    , invoiceEntryData.getBigDecimal("entry.e_pricetaxtotal")
                                            .subtract(invoiceEntryData.getBigDecimal("entry.e_amount")));
                            redEntryData.set("entry.e_pricetaxtotal",
                                    redEntryPriceTaxTotal.subtract(negativeCurAddRedPriceTaxTotal));
                            redEntryData.set("entry.e_amount"
                                    , redEntryAmount.subtract(negativeCurAddRedAmount));
                            if (invoiceEntryData.getBigDecimal("entry.e_pricetaxtotal")
                                    .compareTo(BigDecimal.ZERO) == 0) {
                                break;
                            }
                        }
                    }
                }
            }
        }
        //清零匹配对象分录的本次匹配数量与金额，并记录清零前的合计
        int rowCount = iDataModel.getEntryRowCount("matchobjectentry_" + pageId);
        BigDecimal oldCurMatchedAmtTotal = BigDecimal.ZERO;
        BigDecimal oldCurMatchedTaxTotal = BigDecimal.ZERO;
        BigDecimal oldCurMatchedPriceTotal = BigDecimal.ZERO;
        Map<Long, Integer> matchEntryIdMap = new HashMap<>(8);
        // Before allocation, each row's current match values are zeroed. The old amounts are
        // summed so they can come off the stored total, and rows are indexed by bill entry id for
        // the results.
        for (int index = 0; index < rowCount; index++) {
            Long entryId;
            oldCurMatchedAmtTotal = oldCurMatchedAmtTotal
                    .add((BigDecimal) iDataModel.getValue("curmatchamt_" + pageId, index));
            oldCurMatchedTaxTotal = oldCurMatchedTaxTotal
                    .add((BigDecimal) iDataModel.getValue("curmatchtax_" + pageId, index));
            oldCurMatchedPriceTotal = oldCurMatchedPriceTotal
                    .add((BigDecimal) iDataModel.getValue("curmatchtotalamt_" + pageId, index));
            iDataModel.setValue("curmatchqty_" + pageId, BigDecimal.ZERO, index);
            iDataModel.setValue("curmatchbaseqty_" + pageId, BigDecimal.ZERO, index);
            iDataModel.setValue("curmatchamt_" + pageId, BigDecimal.ZERO, index);
            iDataModel.setValue("curmatchtax_" + pageId, BigDecimal.ZERO, index);
            iDataModel.setValue("curmatchtotalamt_" + pageId, BigDecimal.ZERO, index);
            iDataModel.setValue("curmatchlocalamt_" + pageId, BigDecimal.ZERO, index);
            iDataModel.setValue("curmatchlocaltax_" + pageId, BigDecimal.ZERO, index);
            iDataModel.setValue("curmatchlocaltotalamt_" + pageId, BigDecimal.ZERO, index);
            //构造单据分录id与行索引的映射
            entryId = (Long) iDataModel.getValue("billentryid_" + pageId, index);
            matchEntryIdMap.put(entryId, index);
        }
        // isAdd false removes the old current match totals from entry a's stored figures; the new
        // totals are added at the end.
        setMatchObjectEntryAmtInfoByEntryName("matchobjectentry_" + pageId, oldCurMatchedAmtTotal,
                oldCurMatchedTaxTotal, oldCurMatchedPriceTotal, false);
        boolean isQtyBizType = isQtyBizTypeForInvoice(getMatchRelation());
        List<AutoAllocParam> invoiceParams = new ArrayList<>(8);
        for (DynamicObject invoiceEntry : blueOrRedNoBlueInvoiceEntryDatas) {
            AutoAllocParam param = new AutoAllocParam();
            param.setBillId(invoiceEntry.getLong("id"));
            // Total mode has no invoice entry ids, so each invoice goes in with entry id 0 and its
            // netted base quantity or price-tax total as the amount to spread.
            param.setBillEntryId(0L);
            if (isQtyBizType) {
                param.setUnMatchBaseQty(invoiceEntry
                        .getBigDecimal("entry.e_baseunitqty"));
            } else {
                param.setUnMatchTotalAmt(invoiceEntry
                        .getBigDecimal("entry.e_pricetaxtotal"));
            }
            invoiceParams.add(param);
        }

        List<AutoAllocParam> matchObjectParams = new ArrayList<>(rowCount);
        // Each match row offers its unmatched base quantity or unmatched price-tax total,
        // depending on the invoice's business type.
        for (int i = 0; i < rowCount; i++) {
            AutoAllocParam param = new AutoAllocParam();
            param.setBillId((Long) iDataModel.getValue("billid_" + pageId, i));
            param.setBillEntryId((Long) iDataModel.getValue("billentryid_" + pageId, i));
            if (isQtyBizType) {
                param.setUnMatchBaseQty((BigDecimal) iDataModel.getValue("unmatchbaseqty_" + pageId, i));
            } else {
                param.setUnMatchTotalAmt((BigDecimal) iDataModel.getValue("unmatchtotalamt_" + pageId, i));
            }
            matchObjectParams.add(param);
        }
        IAutoAllocService service = new AutoAllocService(isQtyBizType);
        // Each result names a match row by bill entry id and carries what it received.
        List<AutoAllocResult> autoAllocResults = service.allocTotal(invoiceParams, matchObjectParams);
        BigDecimal curMatchedAmtTotal = BigDecimal.ZERO;
        BigDecimal curMatchedTaxTotal = BigDecimal.ZERO;
        BigDecimal curMatchedPriceTotal = BigDecimal.ZERO;
        for (AutoAllocResult autoAllocResult : autoAllocResults) {
            Long matchObjectEntryId = autoAllocResult.getBillEntryId();
            Integer matchObjectEntryIndex = matchEntryIdMap.get(matchObjectEntryId);
            if (isQtyBizType) {
                BigDecimal curMatchedBaseQty = autoAllocResult.getCurMatchBaseQty();
                BigDecimal unMatchedBaseQty = (BigDecimal) iDataModel.getValue(
                        "unmatchbaseqty_" + pageId, matchObjectEntryIndex);
                if (curMatchedBaseQty != null && unMatchedBaseQty != null) {
                    // When the whole unmatched base quantity is taken, all unmatched values are
                    // copied unchanged, so the row closes without rounding leftovers.
                    if (curMatchedBaseQty.compareTo(unMatchedBaseQty) == 0) {
                        //若业务类型是数量，取未匹配数量，直接将未匹配的金额和数量填入匹配数量，避免二次计算的误差
                        BigDecimal unmatchqty = (BigDecimal) iDataModel.getValue("unmatchqty_" + pageId, matchObjectEntryIndex);
                        BigDecimal unmatchamt = (BigDecimal) iDataModel.getValue("unmatchamt_" + pageId, matchObjectEntryIndex);
                        BigDecimal unmatchtax = (BigDecimal) iDataModel.getValue("unmatchtax_" + pageId, matchObjectEntryIndex);
                        BigDecimal unmatchtotalamt = (BigDecimal) iDataModel.getValue("unmatchtotalamt_" + pageId, matchObjectEntryIndex);
                        BigDecimal unmatchlocalamt = (BigDecimal) iDataModel.getValue("unmatchlocalamt_" + pageId, matchObjectEntryIndex);
                        BigDecimal unmatchlocaltax = (BigDecimal) iDataModel.getValue("unmatchlocaltax_" + pageId, matchObjectEntryIndex);
                        BigDecimal unmatchlocaltotalamt = (BigDecimal) iDataModel.getValue("unmatchlocaltotalamt_" + pageId, matchObjectEntryIndex);
                        iDataModel.setValue("curmatchbaseqty_" + pageId, curMatchedBaseQty, matchObjectEntryIndex);
                        iDataModel.setValue("curmatchqty_" + pageId, unmatchqty, matchObjectEntryIndex);
                        iDataModel.setValue("curmatchamt_" + pageId, unmatchamt, matchObjectEntryIndex);
                        iDataModel.setValue("curmatchtax_" + pageId, unmatchtax, matchObjectEntryIndex);
                        iDataModel.setValue("curmatchtotalamt_" + pageId, unmatchtotalamt, matchObjectEntryIndex);
                        iDataModel.setValue("curmatchlocalamt_" + pageId, unmatchlocalamt, matchObjectEntryIndex);
                        iDataModel.setValue("curmatchlocaltax_" + pageId, unmatchlocaltax, matchObjectEntryIndex);
                        iDataModel.setValue("curmatchlocaltotalamt_" + pageId, unmatchlocaltotalamt, matchObjectEntryIndex);
                    } else {
                        iDataModel.setValue("curmatchbaseqty_" + pageId, curMatchedBaseQty, matchObjectEntryIndex);
                        DynamicObject material = (DynamicObject) iDataModel.getValue("material_" + pageId, matchObjectEntryIndex);
                        DynamicObject measureUnit = (DynamicObject) iDataModel.getValue("measureunit_" + pageId, matchObjectEntryIndex);
                        DynamicObject baseUnit = (DynamicObject) iDataModel.getValue("baseunit_" + pageId, matchObjectEntryIndex);
                        BigDecimal unitRateConv = UnitConvertHelper.getUnitRateConv(material.getLong("id"),
                                measureUnit.getLong("id"), baseUnit.getLong("id"));
                        // Example: a base quantity of 24 with a conversion rate of 12 gives 2,
                        // kept to 10 decimals.
                        BigDecimal curMatchedQty = curMatchedBaseQty.divide(unitRateConv,
                                10, RoundingMode.HALF_UP);
                        iDataModel.setValue("curmatchqty_" + pageId, curMatchedQty, matchObjectEntryIndex);

                        DynamicObject currencyId = (DynamicObject) iDataModel
                                .getValue("currency_" + pageId, matchObjectEntryIndex);
                        int priceAndAmountPrecision = 2;
                        if (currencyId != null) {
                            priceAndAmountPrecision = currencyId.getInt("amtprecision");
                        }
                        // The percent rate becomes an exact fraction. Example: 13 becomes 0.13, and
                        // 6.5 becomes 0.065.
                        BigDecimal taxrate = ((BigDecimal) iDataModel
                                .getValue("taxrate_" + pageId, matchObjectEntryIndex))
                                .divide(BigDecimal.valueOf(100L));
                        CalCurMatchAmtParam calCurMatchAmtParam = new CalCurMatchAmtParam(iDataModel,
                                matchObjectEntryIndex, pageId);
                        calCurMatchAmtParam.setCurMatchQty(curMatchedQty);
                        InvoiceMatchCurMatchAmtCalculator calculotar = new InvoiceMatchCurMatchAmtCalculator(calCurMatchAmtParam);
                        // The amount comes from the shared calculator, using the row's price and
                        // discount data with the new quantity. Tax is amount times rate, rounded
                        // half up to the currency's amount precision, or to 2 without a currency.
                        BigDecimal curmatchamt = calculotar.calculate();
                        BigDecimal curmatchtax = curmatchamt.multiply(taxrate).setScale(priceAndAmountPrecision, BigDecimal.ROUND_HALF_UP);

                        iDataModel.setValue("curmatchamt_" + pageId, curmatchamt, matchObjectEntryIndex);
                        iDataModel.setValue("curmatchtax_" + pageId, curmatchtax, matchObjectEntryIndex);
                        iDataModel.setValue("curmatchtotalamt_" + pageId, curmatchamt.add(curmatchtax), matchObjectEntryIndex);

                        // 本币
                        int basePriceAndAmntPrecision = 2;
                        DynamicObject currency = (DynamicObject) iDataModel.getValue("basecurrency_" + pageId, matchObjectEntryIndex);
                        if (currency != null) {
                            basePriceAndAmntPrecision = currency.getInt("amtprecision");
                        }
                        String quotationType = (String) iDataModel.getValue("quotation_" + pageId, matchObjectEntryIndex);
                        BigDecimal exchangerate = (BigDecimal) iDataModel.getValue("exchangerate_" + pageId, matchObjectEntryIndex);
                        BigDecimal curmatchlocalamt;
                        BigDecimal curmatchlocaltax;
                        // Quotation type "1" divides by the exchange rate and any other type
                        // multiplies; here a missing or zero rate is treated as 1. Example: amount
                        // 100 with rate 7 gives 14.29 at precision 2 under "1", otherwise 700.00.
                        if ("1".equals(quotationType)) {
                            if (exchangerate == null || exchangerate.compareTo(BigDecimal.ZERO) == 0) {
                                exchangerate = new BigDecimal(1);
                            }
                            curmatchlocalamt = curmatchamt.divide(exchangerate, basePriceAndAmntPrecision, RoundingMode.HALF_UP);
                            curmatchlocaltax = curmatchtax.divide(exchangerate, basePriceAndAmntPrecision, RoundingMode.HALF_UP);
                        } else {
                            curmatchlocalamt = curmatchamt.multiply(exchangerate).setScale(basePriceAndAmntPrecision, RoundingMode.HALF_UP);
                            curmatchlocaltax = curmatchtax.multiply(exchangerate).setScale(basePriceAndAmntPrecision, RoundingMode.HALF_UP);
                        }
                        BigDecimal curmatchlocaltotalamt = curmatchlocalamt.add(curmatchlocaltax);
                        iDataModel.setValue("curmatchlocalamt_" + pageId, curmatchlocalamt, matchObjectEntryIndex);
                        iDataModel.setValue("curmatchlocaltax_" + pageId, curmatchlocaltax, matchObjectEntryIndex);
                        iDataModel.setValue("curmatchlocaltotalamt_" + pageId, curmatchlocaltotalamt, matchObjectEntryIndex);
                    }
                }
            } else {
                BigDecimal curMatchedTotalAmt = autoAllocResult.getCurMatchTotalAmt();
                int priceAndAmountPrecision = 2;
                DynamicObject currencyId = (DynamicObject) iDataModel.getValue(
                        "currency_" + pageId, matchObjectEntryIndex);
                if (currencyId != null) {
                    priceAndAmountPrecision = currencyId.getInt("amtprecision");
                }
                // The divisor (1 + rate) uses the rate as an exact fraction.
                BigDecimal trRate = ((BigDecimal) iDataModel.getValue(
                        "taxrate_" + pageId, matchObjectEntryIndex))
                        .divide(BigDecimal.valueOf(100L));
                //由匹配上的价税合计倒算匹配金额和税额
                BigDecimal curMatchedAmt = curMatchedTotalAmt.divide(
                        BigDecimal.valueOf(1).add(trRate), priceAndAmountPrecision, RoundingMode.HALF_UP);
                // Amount mode splits the allocated price-tax total back into amount and tax.
                // Example: 113 at 13 percent gives 113 / 1.13 = 100.00 and tax 13.00. Tax is the
                // remainder, so amount plus tax equals the total exactly.
                BigDecimal curMatchedTax = curMatchedTotalAmt.subtract(curMatchedAmt);
                iDataModel.setValue("curmatchamt_" + pageId, curMatchedAmt, matchObjectEntryIndex);
                iDataModel.setValue("curmatchtax_" + pageId, curMatchedTax, matchObjectEntryIndex);
                iDataModel.setValue("curmatchtotalamt_" + pageId, autoAllocResult.getCurMatchTotalAmt(), matchObjectEntryIndex);
                //本币
                int basePriceAndAmntPrecision = 2;
                DynamicObject currency = (DynamicObject) iDataModel.getValue("basecurrency_" + pageId, matchObjectEntryIndex);
                if (currency != null) {
                    basePriceAndAmntPrecision = currency.getInt("amtprecision");
                }
                String quotationType = (String) iDataModel.getValue("quotation_" + pageId, matchObjectEntryIndex);
                BigDecimal exchangerate = (BigDecimal) iDataModel.getValue("exchangerate_" + pageId, matchObjectEntryIndex);
                BigDecimal curmatchlocalamt;
                BigDecimal curmatchlocaltax;
                if ("1".equals(quotationType)) {
                    // In this branch only a zero rate is replaced by 1.
                    if (exchangerate.compareTo(BigDecimal.ZERO) == 0) {
                        exchangerate = new BigDecimal(1);
                    }
                    curmatchlocalamt = curMatchedAmt.divide(exchangerate, basePriceAndAmntPrecision, RoundingMode.HALF_UP);
                    curmatchlocaltax = curMatchedTax.divide(exchangerate, basePriceAndAmntPrecision, RoundingMode.HALF_UP);
                } else {
                    curmatchlocalamt = curMatchedAmt.multiply(exchangerate).setScale(basePriceAndAmntPrecision, RoundingMode.HALF_UP);
                    curmatchlocaltax = curMatchedTax.multiply(exchangerate).setScale(basePriceAndAmntPrecision, RoundingMode.HALF_UP);
                }
                BigDecimal curmatchlocaltotalamt = curmatchlocalamt.add(curmatchlocaltax);
                iDataModel.setValue("curmatchlocalamt_" + pageId, curmatchlocalamt, matchObjectEntryIndex);
                iDataModel.setValue("curmatchlocaltax_" + pageId, curmatchlocaltax, matchObjectEntryIndex);
                iDataModel.setValue("curmatchlocaltotalamt_" + pageId, curmatchlocaltotalamt, matchObjectEntryIndex);
            }

            //计算最后的合计
            curMatchedAmtTotal = curMatchedAmtTotal
                    .add((BigDecimal) iDataModel.getValue("curmatchamt_" + pageId, matchObjectEntryIndex));
            // Totals are read back from the model after writing, so both branches contribute what
            // was actually stored.
            curMatchedTaxTotal = curMatchedTaxTotal
                    .add((BigDecimal) iDataModel.getValue("curmatchtax_" + pageId, matchObjectEntryIndex));
            curMatchedPriceTotal = curMatchedPriceTotal
                    .add((BigDecimal) iDataModel.getValue("curmatchtotalamt_" + pageId, matchObjectEntryIndex));
        }
        // The new totals are added to the stored figures, balancing the subtraction made before
        // allocation.
        setMatchObjectEntryAmtInfoByEntryName("matchobjectentry_" + pageId, curMatchedAmtTotal,
                curMatchedTaxTotal, curMatchedPriceTotal, true);
        setMatchObjectAndInvoiceAmtLabel();
        ctrlMatchObjectEntryCurFieldEnable(pageId);
        iDataModel.endInit();
        // A full view refresh shows all values written in init mode.
        this.getView().updateView();
    }

    /**
     * 明细自动分配（自动分配当次勾稽金额）
     */
    private void detailAutoAlloc() {
        // Detail-mode allocation over the existing rows of entry a for the ticked invoice rows.
        // Each unlinked invoice row offers its current match base quantity or price-tax total,
        // plus that of its linked red rows; each match row offers its unmatched value. Old current
        // match values go back to the invoice differences and the stored total and are zeroed.
        // AutoAllocService.allocDetail then allocates, and the results are written and taken off
        // the differences again.
        IDataModel model = this.getModel();
        model.beginInit();

        int invoiceEntryCount = model.getEntryRowCount("invoice_e");
        // 是否数量分配
        boolean qtyBizTypeForInvoice = isQtyBizTypeForInvoice(getMatchRelation());

        List<AutoAllocParam> invoiceParams = new ArrayList<>(8);
        Map<Long, Integer> invoiceEntryIdToIndexMap = new HashMap<>(8);
        Map<Long, List<Integer>> blueEntryIdToRedEntryIndexs = new HashMap<>(8);
        for (int i = 0; i < invoiceEntryCount; i++) {
            Long blueEntryId = (Long) model.getValue("blueinventryid_i", i);
            if (blueEntryId != 0) {
                // A red row is only recorded under its blue entry; its value is added to the blue
                // row's offer below.
                List<Integer> redIndexs = blueEntryIdToRedEntryIndexs.get(blueEntryId);
                if (redIndexs == null) {
                    redIndexs = new ArrayList<>(1);
                    redIndexs.add(i);
                    blueEntryIdToRedEntryIndexs.put(blueEntryId, redIndexs);
                } else {
                    redIndexs.add(i);
                }
            } else {
                AutoAllocParam invoiceParam = new AutoAllocParam();
                invoiceParam.setBillId((Long) model.getValue("id_i", i));
                invoiceParam.setBillEntryId((Long) model.getValue("entryid_i", i));
                // 数量分配
                if (qtyBizTypeForInvoice) {
                    // The invoice row's current match value is what it has to allocate.
                    invoiceParam.setUnMatchBaseQty((BigDecimal) model.getValue("curmatchbaseqty_i", i));
                } else {
                    invoiceParam.setUnMatchTotalAmt((BigDecimal) model.getValue("curmatchtotalamt_i", i));
                }
                invoiceParams.add(invoiceParam);
            }
            invoiceEntryIdToIndexMap.put((Long) model.getValue("entryid_i", i), i);
        }
        for (AutoAllocParam invoiceParam : invoiceParams) {
            Long billEntryId = invoiceParam.getBillEntryId();
            List<Integer> redIndexs = blueEntryIdToRedEntryIndexs.get(billEntryId);
            if (redIndexs == null || redIndexs.size() <= 0) {
                continue;
            }
            if (qtyBizTypeForInvoice) {
                BigDecimal baseQtyTotal = BigDecimal.ZERO;
                for (Integer redIndex : redIndexs) {
                    baseQtyTotal = baseQtyTotal.add((BigDecimal) model.getValue("curmatchbaseqty_i", redIndex));
                }
                // Example: a blue row with current base quantity 10 and a red row at -3 offers 7.
                invoiceParam.setUnMatchBaseQty(invoiceParam.getUnMatchBaseQty().add(baseQtyTotal));
            } else {
                BigDecimal priceTotal = BigDecimal.ZERO;
                for (Integer redIndex : redIndexs) {
                    priceTotal = priceTotal.add((BigDecimal) model.getValue("curmatchtotalamt_i", redIndex));
                }
                invoiceParam.setUnMatchTotalAmt(invoiceParam.getUnMatchTotalAmt().add(priceTotal));
            }
        }
        List<Long> selectedInvoiceEntryIds = getSelectedInvoiceEntryIds();
        Map<Long, Long> selectedInvoiceEntryIdMap = new HashMap<>(selectedInvoiceEntryIds.size());
        for (Long selectedInvoiceEntryId : selectedInvoiceEntryIds) {
            selectedInvoiceEntryIdMap.put(selectedInvoiceEntryId, selectedInvoiceEntryId);
        }
        Iterator<AutoAllocParam> iterator = invoiceParams.iterator();
        while (iterator.hasNext()) {
            AutoAllocParam next = iterator.next();
            long billEntryId = next.getBillEntryId();
            // Only ticked invoice rows take part.
            if (selectedInvoiceEntryIdMap.get(billEntryId) == null) {
                iterator.remove();
            }
        }

        // 获取待匹配对象
        String suffix = "a";
        int matchObjectEntryCount = model.getEntryRowCount("matchobjectentry" + "_" + suffix);
        // k-发票单据体id, v-待匹配对象单据体信息的List, 用于传入到调服务的AutoAllocParam
        Map<Long, List<AutoAllocParam>> matchObjectParams = new HashMap<>(8);
        // k-发票单据体id_待匹配对象单据体id, v-待匹配对象单据体行号, 用于回写金额和数量的回写
        Map<String, Integer> invoiceEntryIdAndMatchObjectEntryIdToIndexMap = new HashMap<>(8);
        // One parameter per bill entry, shared by every invoice row listing it, so the service
        // sees one unmatched value per bill entry even when several invoice rows point to it.
        Map<Long, AutoAllocParam> matchObjectEntryIdToParam = new HashMap<>(8);
        for (int i = 0; i < matchObjectEntryCount; i++) {
            Long invoiceEntryId = (Long) model.getValue("invoicebillentryid_" + suffix, i);
            if (selectedInvoiceEntryIdMap.get(invoiceEntryId) == null) {
                continue;
            }
            Long matchObjectEntryId = (Long) model.getValue("billentryid_" + suffix, i);
            // The key joins the invoice entry id and the bill entry id, e.g. 101_900, to find the
            // row to write back.
            invoiceEntryIdAndMatchObjectEntryIdToIndexMap.put(invoiceEntryId + "_" + matchObjectEntryId, i);

            AutoAllocParam matchObjectParam = matchObjectEntryIdToParam.get(matchObjectEntryId);
            if (matchObjectParam == null) {
                matchObjectParam = new AutoAllocParam();
                matchObjectParam.setBillId((Long) model.getValue("billid_" + suffix, i));
                matchObjectParam.setBillEntryId(matchObjectEntryId);
                // 数量分配
                if (qtyBizTypeForInvoice) {
                    matchObjectParam.setUnMatchBaseQty((BigDecimal) model.getValue("unmatchbaseqty_" + suffix, i));
                } else {
                    matchObjectParam.setUnMatchTotalAmt((BigDecimal) model.getValue("unmatchtotalamt_" + suffix, i));
                }
                matchObjectEntryIdToParam.put(matchObjectEntryId, matchObjectParam);
            }
            List<AutoAllocParam> autoAllocParams = matchObjectParams.get(invoiceEntryId);
            if (autoAllocParams == null) {
                autoAllocParams = new ArrayList<>(8);
                autoAllocParams.add(matchObjectParam);
                matchObjectParams.put(invoiceEntryId, autoAllocParams);
            } else {
                autoAllocParams.add(matchObjectParam);
            }
        }

        boolean isQtyBizTypeForInvoice = isQtyBizTypeForInvoice(getMatchRelation());
        BigDecimal oldAmtTotal = BigDecimal.ZERO;
        BigDecimal oldTaxTotal = BigDecimal.ZERO;
        BigDecimal oldPriceTotal = BigDecimal.ZERO;
        BigDecimal oldBaseQtyTotal = BigDecimal.ZERO;
        for (Map.Entry<Long, List<AutoAllocParam>> resultEntrySet : matchObjectParams.entrySet()) {
            Long invoiceEntryId = resultEntrySet.getKey();
            Integer invoiceEntryIndex = invoiceEntryIdToIndexMap.get(invoiceEntryId);
            List<AutoAllocParam> autoAllocResultList = resultEntrySet.getValue();
            if (autoAllocResultList == null || autoAllocResultList.size() <= 0) {
                continue;
            }
            BigDecimal entryAmtTotal = BigDecimal.ZERO;
            BigDecimal entryTaxTotal = BigDecimal.ZERO;
            BigDecimal entryPriceTotal = BigDecimal.ZERO;
            BigDecimal entryBaseQtyTotal = BigDecimal.ZERO;
            for (AutoAllocParam autoAllocResult : autoAllocResultList) {
                Long billEntryId = autoAllocResult.getBillEntryId();
                Integer matchObjectIndex = invoiceEntryIdAndMatchObjectEntryIdToIndexMap.get(invoiceEntryId + "_" + billEntryId);
                oldAmtTotal = oldAmtTotal.add((BigDecimal) model.getValue("curmatchamt_" + suffix, matchObjectIndex));
                oldTaxTotal = oldTaxTotal.add((BigDecimal) model.getValue("curmatchtax_" + suffix, matchObjectIndex));
                oldPriceTotal = oldPriceTotal.add((BigDecimal) model.getValue("curmatchtotalamt_" + suffix, matchObjectIndex));
                oldBaseQtyTotal = oldBaseQtyTotal.add((BigDecimal) model.getValue("curmatchbaseqty_" + suffix, matchObjectIndex));
                entryAmtTotal = entryAmtTotal.add((BigDecimal) model.getValue("curmatchamt_" + suffix, matchObjectIndex));
                entryTaxTotal = entryTaxTotal.add((BigDecimal) model.getValue("curmatchtax_" + suffix, matchObjectIndex));
                entryPriceTotal = entryPriceTotal.add((BigDecimal) model.getValue("curmatchtotalamt_" + suffix, matchObjectIndex));
                entryBaseQtyTotal = entryBaseQtyTotal.add((BigDecimal) model.getValue("curmatchbaseqty_" + suffix, matchObjectIndex));
            }
            BigDecimal oldAmtDiff = (BigDecimal) model.getValue("amtdiff_i", invoiceEntryIndex);
            BigDecimal oldTaxDiff = (BigDecimal) model.getValue("taxdiff_i", invoiceEntryIndex);
            BigDecimal oldPriceTotalDiff = (BigDecimal) model.getValue("pricetotaldiff_i", invoiceEntryIndex);
            // Old current match values go back into the invoice row's differences. Example: an
            // amount difference of 20 with 80 previously matched becomes 100 before reallocation.
            model.setValue("amtdiff_i", oldAmtDiff.add(entryAmtTotal), invoiceEntryIndex);
            model.setValue("taxdiff_i", oldTaxDiff.add(entryTaxTotal), invoiceEntryIndex);
            model.setValue("pricetotaldiff_i", oldPriceTotalDiff.add(entryPriceTotal), invoiceEntryIndex);
            // 数量分配
            if (isQtyBizTypeForInvoice) {
                BigDecimal oldBaseQtyDiff = (BigDecimal) model.getValue("baseqtydiff_i", invoiceEntryIndex);
                model.setValue("baseqtydiff_i", oldBaseQtyDiff.add(entryBaseQtyTotal), invoiceEntryIndex);
            }
        }
        // The old totals are taken off entry a's stored figures before the rows are zeroed.
        this.setMatchObjectEntryAmtInfoByEntryName("matchobjectentry_" + suffix, oldAmtTotal, oldTaxTotal, oldPriceTotal, false);
        for (Map.Entry<Long, List<AutoAllocParam>> resultEntrySet : matchObjectParams.entrySet()) {
            Long invoiceEntryId = resultEntrySet.getKey();
            List<AutoAllocParam> autoAllocResultList = resultEntrySet.getValue();
            if (autoAllocResultList == null || autoAllocResultList.size() <= 0) {
                continue;
            }
            for (AutoAllocParam autoAllocResult : autoAllocResultList) {
                Long billEntryId = autoAllocResult.getBillEntryId();
                Integer matchObjectIndex = invoiceEntryIdAndMatchObjectEntryIdToIndexMap.get(invoiceEntryId + "_" + billEntryId);
                // Rows are zeroed, so a row that receives nothing from the service ends with zero
                // current match values.
                model.setValue("curmatchqty_" + suffix, BigDecimal.ZERO, matchObjectIndex);
                model.setValue("curmatchbaseqty_" + suffix, BigDecimal.ZERO, matchObjectIndex);
                model.setValue("curmatchamt_" + suffix, BigDecimal.ZERO, matchObjectIndex);
                model.setValue("curmatchtax_" + suffix, BigDecimal.ZERO, matchObjectIndex);
                model.setValue("curmatchtotalamt_" + suffix, BigDecimal.ZERO, matchObjectIndex);
                // 赋值本位币字段
                model.setValue("curmatchlocalamt_" + suffix, BigDecimal.ZERO, matchObjectIndex);
                model.setValue("curmatchlocaltax_" + suffix, BigDecimal.ZERO, matchObjectIndex);
                model.setValue("curmatchlocaltotalamt_" + suffix, BigDecimal.ZERO, matchObjectIndex);
            }
        }

        IAutoAllocService allocService = new AutoAllocService(qtyBizTypeForInvoice);
        // Results come back grouped by invoice entry id, each holding the allocated value per bill
        // entry.
        Map<Long, List<AutoAllocResult>> result = allocService.allocDetail(invoiceParams, matchObjectParams);
        BigDecimal amtTotal = BigDecimal.ZERO;
        BigDecimal taxTotal = BigDecimal.ZERO;
        BigDecimal priceTotal = BigDecimal.ZERO;
        for (Map.Entry<Long, List<AutoAllocResult>> resultEntrySet : result.entrySet()) {
            Long invoiceEntryId = resultEntrySet.getKey();
            Integer invoiceEntryIndex = invoiceEntryIdToIndexMap.get(invoiceEntryId);
            List<AutoAllocResult> autoAllocResultList = resultEntrySet.getValue();
            if (autoAllocResultList == null || autoAllocResultList.size() <= 0) {
                continue;
            }
            BigDecimal entryAmtTotal = BigDecimal.ZERO;
            BigDecimal entryTaxTotal = BigDecimal.ZERO;
            BigDecimal entryPriceTotal = BigDecimal.ZERO;
            BigDecimal entryBaseQtyTotal = BigDecimal.ZERO;
            for (AutoAllocResult autoAllocResult : autoAllocResultList) {
                Long billEntryId = autoAllocResult.getBillEntryId();
                Integer matchObjectIndex = invoiceEntryIdAndMatchObjectEntryIdToIndexMap.get(invoiceEntryId + "_" + billEntryId);
                // 数量分配
                if (qtyBizTypeForInvoice) {
                    BigDecimal curMatchBaseQty = autoAllocResult.getCurMatchBaseQty();
                    BigDecimal unMatchBaseQty = (BigDecimal) model.getValue("unmatchbaseqty_" + suffix, matchObjectIndex);
                    if (curMatchBaseQty != null && unMatchBaseQty != null) {

                        // 全部匹配时直接取未匹配的数量和金额
                        if (curMatchBaseQty.compareTo(unMatchBaseQty) == 0) {
                            // Taking the full unmatched base quantity copies the unmatched values
                            // unchanged, so no rounding is left on the last portion.
                            BigDecimal unMatchQty = (BigDecimal) model.getValue("unmatchqty_" + suffix, matchObjectIndex);
                            BigDecimal unMatchAmt = (BigDecimal) model.getValue("unmatchamt_" + suffix, matchObjectIndex);
                            BigDecimal unMatchTax = (BigDecimal) model.getValue("unmatchtax_" + suffix, matchObjectIndex);
                            BigDecimal unMatchTotalAmt = (BigDecimal) model.getValue("unmatchtotalamt_" + suffix, matchObjectIndex);
                            BigDecimal unMatchLocalAmt = (BigDecimal) model.getValue("unmatchlocalamt_" + suffix, matchObjectIndex);
                            BigDecimal unMatchLocalTax = (BigDecimal) model.getValue("unmatchlocaltax_" + suffix, matchObjectIndex);
                            BigDecimal unMatchLocalTotalAmt = (BigDecimal) model.getValue("unmatchlocaltotalamt_" + suffix, matchObjectIndex);
                            model.setValue("curmatchbaseqty_" + suffix, curMatchBaseQty, matchObjectIndex);
                            model.setValue("curmatchqty_" + suffix, unMatchQty, matchObjectIndex);
                            model.setValue("curmatchamt_" + suffix, unMatchAmt, matchObjectIndex);
                            model.setValue("curmatchtax_" + suffix, unMatchTax, matchObjectIndex);
                            model.setValue("curmatchtotalamt_" + suffix, unMatchTotalAmt, matchObjectIndex);
                            model.setValue("curmatchlocalamt_" + suffix, unMatchLocalAmt, matchObjectIndex);
                            model.setValue("curmatchlocaltax_" + suffix, unMatchLocalTax, matchObjectIndex);
                            model.setValue("curmatchlocaltotalamt_" + suffix, unMatchLocalTotalAmt, matchObjectIndex);
                        } else {
                            model.setValue("curmatchbaseqty_" + suffix, curMatchBaseQty, matchObjectIndex);
                            // 赋值当次匹配数量(基本单位数量转计量单位数量)
                            DynamicObject material = (DynamicObject) model.getValue("material_" + suffix, matchObjectIndex);
                            DynamicObject measureunit = (DynamicObject) model.getValue("measureunit_" + suffix, matchObjectIndex);
                            DynamicObject baseunit = (DynamicObject) model.getValue("baseunit_" + suffix, matchObjectIndex);
                            // 查询单位换算率
                            BigDecimal unitRateConv = UnitConvertHelper.getUnitRateConv(material.getLong("id"), measureunit.getLong("id"), baseunit.getLong("id"));
                            // Example: 24 base units at a rate of 12 give 2 units.
                            BigDecimal curMatchQty = curMatchBaseQty.divide(unitRateConv, 10, RoundingMode.HALF_UP);
                            model.setValue("curmatchqty_" + suffix, curMatchQty, matchObjectIndex);
                            // 赋值原币金额、原币税额、原币总金额
                            DynamicObject currency = (DynamicObject) model.getValue("currency_" + suffix, matchObjectIndex);
                            int precision = 2;
                            if (currency != null) {
                                precision = currency.getInt("amtprecision");
                            }
                            // 获取税率
                            BigDecimal taxRate = ((BigDecimal) model.getValue("taxrate_" + suffix, matchObjectIndex)).divide(BigDecimal.valueOf(100));
                            // 计算当次勾稽金额
                            CalCurMatchAmtParam param = new CalCurMatchAmtParam(model, matchObjectIndex, suffix);
                            param.setCurMatchQty(curMatchQty);
                            InvoiceMatchCurMatchAmtCalculator calculator = new InvoiceMatchCurMatchAmtCalculator(param);
                            BigDecimal curMatchAmt = calculator.calculate();
                            // 计算当次勾稽税额
                            BigDecimal curMatchTax = curMatchAmt.multiply(taxRate).setScale(precision, RoundingMode.HALF_UP);
                            // Tax is amount times rate, rounded half up to the currency's amount
                            // precision or to 2.
                            model.setValue("curmatchamt_" + suffix, curMatchAmt, matchObjectIndex);
                            model.setValue("curmatchtax_" + suffix, curMatchTax, matchObjectIndex);
                            model.setValue("curmatchtotalamt_" + suffix, curMatchAmt.add(curMatchTax), matchObjectIndex);
                            // 赋值本位币字段
                            // 本位币
                            int basePrecision = 2;
                            DynamicObject baseCurrency = (DynamicObject) model.getValue("basecurrency_" + suffix, matchObjectIndex);
                            if (baseCurrency != null) {
                                basePrecision = baseCurrency.getInt("amtprecision");
                            }
                            String quotation = (String) model.getValue("quotation_" + suffix, matchObjectIndex);
                            BigDecimal exchangeRate = (BigDecimal) model.getValue("exchangerate_" + suffix, matchObjectIndex);
                            // 本位币当次金额
                            BigDecimal curMatchLocalAmt;
                            // 本位币当次税额
                            BigDecimal curMatchLocalTax;
                            // Same local currency rule as in total allocation: quotation type "1"
                            // divides, others multiply, and a missing or zero rate becomes 1.
                            if ("1".equals(quotation)) {
                                if (exchangeRate == null || exchangeRate.compareTo(BigDecimal.ZERO) == 0) {
                                    exchangeRate = new BigDecimal(1);
                                }
                                curMatchLocalAmt = curMatchAmt.divide(exchangeRate, basePrecision, RoundingMode.HALF_UP);
                                curMatchLocalTax = curMatchTax.divide(exchangeRate, basePrecision, RoundingMode.HALF_UP);
                            } else {
                                curMatchLocalAmt = curMatchAmt.multiply(exchangeRate).setScale(basePrecision, RoundingMode.HALF_UP);
                                curMatchLocalTax = curMatchTax.multiply(exchangeRate).setScale(basePrecision, RoundingMode.HALF_UP);
                            }
                            BigDecimal curMatchLocalTotalAmt = curMatchLocalAmt.add(curMatchLocalTax);
                            model.setValue("curmatchlocalamt_" + suffix, curMatchLocalAmt, matchObjectIndex);
                            model.setValue("curmatchlocaltax_" + suffix, curMatchLocalTax, matchObjectIndex);
                            model.setValue("curmatchlocaltotalamt_" + suffix, curMatchLocalTotalAmt, matchObjectIndex);
                        }
                    }

                } else {
                    BigDecimal curMatchTotalAmt = autoAllocResult.getCurMatchTotalAmt();
                    // 赋值原币金额、原币税额、原币总金额
                    int precision = 2;
                    DynamicObject currency = (DynamicObject) model.getValue("currency_" + suffix, matchObjectIndex);
                    if (currency != null) {
                        precision = currency.getInt("amtprecision");
                    }
                    BigDecimal taxRate = ((BigDecimal) model.getValue("taxrate_" + suffix, matchObjectIndex)).divide(BigDecimal.valueOf(100));
                    // Amount mode splits the allocated price-tax total: amount = total / (1 +
                    // rate) at amount precision, and tax is the remainder.
                    BigDecimal curMatchAmt = curMatchTotalAmt.divide(BigDecimal.valueOf(1).add(taxRate), precision, RoundingMode.HALF_UP);
                    // 计算当次税额
                    BigDecimal curMatchTax = curMatchTotalAmt.subtract(curMatchAmt);
                    model.setValue("curmatchamt_" + suffix, curMatchAmt, matchObjectIndex);
                    model.setValue("curmatchtax_" + suffix, curMatchTax, matchObjectIndex);
                    model.setValue("curmatchtotalamt_" + suffix, autoAllocResult.getCurMatchTotalAmt(), matchObjectIndex);
                    // 赋值本位币字段
                    // 本位币
                    int basePrecision = 2;
                    DynamicObject baseCurrency = (DynamicObject) model.getValue("basecurrency_" + suffix, matchObjectIndex);
                    if (baseCurrency != null) {
                        basePrecision = baseCurrency.getInt("amtprecision");
                    }
                    String quotation = (String) model.getValue("quotation_" + suffix, matchObjectIndex);
                    BigDecimal exchangeRate = (BigDecimal) model.getValue("exchangerate_" + suffix, matchObjectIndex);
                    // 本位币当次金额
                    BigDecimal curMatchLocalAmt;
                    // 本位币当次税额
                    BigDecimal curMatchLocalTax;
                    if ("1".equals(quotation)) {
                        // Only a zero rate is replaced here.
                        if (exchangeRate.compareTo(BigDecimal.ZERO) == 0) {
                            exchangeRate = new BigDecimal(1);
                        }
                        curMatchLocalAmt = curMatchAmt.divide(exchangeRate, basePrecision, RoundingMode.HALF_UP);
                        curMatchLocalTax = curMatchTax.divide(exchangeRate, basePrecision, RoundingMode.HALF_UP);
                    } else {
                        curMatchLocalAmt = curMatchAmt.multiply(exchangeRate).setScale(basePrecision, RoundingMode.HALF_UP);
                        curMatchLocalTax = curMatchTax.multiply(exchangeRate).setScale(basePrecision, RoundingMode.HALF_UP);
                    }
                    BigDecimal curMatchLocalTotalAmt = curMatchLocalAmt.add(curMatchLocalTax);
                    model.setValue("curmatchlocalamt_" + suffix, curMatchLocalAmt, matchObjectIndex);
                    model.setValue("curmatchlocaltax_" + suffix, curMatchLocalTax, matchObjectIndex);
                    model.setValue("curmatchlocaltotalamt_" + suffix, curMatchLocalTotalAmt, matchObjectIndex);
                }

                amtTotal = amtTotal.add((BigDecimal) model.getValue("curmatchamt_" + suffix, matchObjectIndex));
                taxTotal = taxTotal.add((BigDecimal) model.getValue("curmatchtax_" + suffix, matchObjectIndex));
                priceTotal = priceTotal.add((BigDecimal) model.getValue("curmatchtotalamt_" + suffix, matchObjectIndex));
                entryAmtTotal = entryAmtTotal.add((BigDecimal) model.getValue("curmatchamt_" + suffix, matchObjectIndex));
                entryTaxTotal = entryTaxTotal.add((BigDecimal) model.getValue("curmatchtax_" + suffix, matchObjectIndex));
                entryPriceTotal = entryPriceTotal.add((BigDecimal) model.getValue("curmatchtotalamt_" + suffix, matchObjectIndex));
                // 数量分配
                if (qtyBizTypeForInvoice) {
                    entryBaseQtyTotal = entryBaseQtyTotal.add((BigDecimal) model.getValue("curmatchbaseqty_" + suffix, matchObjectIndex));
                }
            }
            BigDecimal oldAmtDiff = (BigDecimal) model.getValue("amtdiff_i", invoiceEntryIndex);
            BigDecimal oldTaxDiff = (BigDecimal) model.getValue("taxdiff_i", invoiceEntryIndex);
            BigDecimal oldPriceTotalDiff = (BigDecimal) model.getValue("pricetotaldiff_i", invoiceEntryIndex);
            // The newly matched amounts come off the invoice row's differences, the reverse of the
            // give-back above.
            model.setValue("amtdiff_i", oldAmtDiff.subtract(entryAmtTotal), invoiceEntryIndex);
            model.setValue("taxdiff_i", oldTaxDiff.subtract(entryTaxTotal), invoiceEntryIndex);
            model.setValue("pricetotaldiff_i", oldPriceTotalDiff.subtract(entryPriceTotal), invoiceEntryIndex);
            // 数量分配
            if (isQtyBizTypeForInvoice) {
                BigDecimal oldBaseQtyDiff = (BigDecimal) model.getValue("baseqtydiff_i", invoiceEntryIndex);
                model.setValue("baseqtydiff_i", oldBaseQtyDiff.subtract(entryBaseQtyTotal), invoiceEntryIndex);
            }
        }
        // The new totals go back onto entry a's stored figures.
        this.setMatchObjectEntryAmtInfoByEntryName("matchobjectentry_" + suffix, amtTotal, taxTotal, priceTotal, true);
        this.setMatchObjectAndInvoiceAmtLabel();
        this.ctrlMatchObjectEntryCurFieldEnable(suffix);
        model.endInit();
        // All values were written in init mode, so the whole view is refreshed.
        this.getView().updateView();
    }

    /**
     * 选择单据回调
     * @param returnData
     */
    private void selectMatchBillCallBack(Object returnData) {
        // Appends bills returned by the select-bill or order page to the entry named in the first
        // result. Bill field values are copied only where the entry has a field with that key and
        // suffix. In detail mode each result belongs to one invoice entry: its rows are linked to
        // it, price differences are set, and its differences shrink by the matched totals.
        IDataModel model = this.getModel();
        List<MatchBillResult> matchBillResultList = (List<MatchBillResult>) returnData;
        if (matchBillResultList.size() == 0) {
            return;
        }
        String matchEntryKey = matchBillResultList.get(0).getMatchEntryName();
        String suffix = getSuffixByEntryKey(matchEntryKey);
        List<MatchBillData> datas = matchBillResultList.get(0).getData();
        if (datas == null || datas.size() == 0) {
            return;
        }
        Set<String> matchBillFieldKeys = datas.get(0).getMatchObjectFieldMap().keySet();
        Map<String, IDataEntityProperty> metadataFields = ((EntityType) model.getDataEntityType().getAllEntities().get(matchEntryKey)).getFields();
        // Keys from the first bill's field map are kept only when the entry has key_suffix, e.g.
        // price is kept as price_b for entry b; the same key list is used for every bill.
        matchBillFieldKeys.removeIf(next -> metadataFields.get(next + "_" + suffix) == null);
        // 批量新增行的字段值
        TableValueSetter vs = new TableValueSetter(new String[0]);
        BigDecimal amtTotal = BigDecimal.ZERO;
        BigDecimal taxTotal = BigDecimal.ZERO;
        BigDecimal priceTotal = BigDecimal.ZERO;
        BigDecimal baseQtyTotal = BigDecimal.ZERO;
        // 发票是否整单匹配
        boolean totalMatch = this.isTotalMatch();
        // 批量赋值的行索引
        int matchObjectIndex = 0;
        if (totalMatch) {
            // 整单匹配处理，每次明细页签中增加一行数据
            List<MatchBillData> matchBillDatas = matchBillResultList.get(0).getData();
            // In total mode bills are not tied to invoice rows, so only the first result's bills
            // are added.
            if (matchBillDatas.size() == 0) {
                return;
            }
            for (MatchBillData matchBillData : matchBillDatas) {
                vs.set("unmatchqty_" + suffix, matchBillData.getUnMatchQty(), matchObjectIndex);
                vs.set("unmatchbaseqty_" + suffix, matchBillData.getUnMatchBaseQty(), matchObjectIndex);
                vs.set("unmatchamt_" + suffix, matchBillData.getUnMatchAmt(), matchObjectIndex);
                vs.set("unmatchlocalamt_" + suffix, matchBillData.getUnMatchLocalAmt(), matchObjectIndex);
                vs.set("unmatchtax_" + suffix, matchBillData.getUnMatchTax(), matchObjectIndex);
                vs.set("unmatchlocaltax_" + suffix, matchBillData.getUnMatchLocalTax(), matchObjectIndex);
                vs.set("unmatchtotalamt_" + suffix, matchBillData.getUnMatchTotalAmt(), matchObjectIndex);
                vs.set("unmatchlocaltotalamt_" + suffix, matchBillData.getUnMatchLocalTotalAmt(), matchObjectIndex);
                vs.set("curmatchqty_" + suffix, matchBillData.getCurMatchQty(), matchObjectIndex);
                vs.set("curmatchbaseqty_" + suffix, matchBillData.getCurMatchBaseQty(), matchObjectIndex);
                vs.set("curmatchamt_" + suffix, matchBillData.getCurMatchAmt(), matchObjectIndex);
                vs.set("curmatchlocalamt_" + suffix, matchBillData.getCurMatchLocalAmt(), matchObjectIndex);
                vs.set("curmatchtax_" + suffix, matchBillData.getCurMatchTax(), matchObjectIndex);
                vs.set("curmatchlocaltax_" + suffix, matchBillData.getCurMatchLocalTax(), matchObjectIndex);
                vs.set("curmatchtotalamt_" + suffix, matchBillData.getCurMatchTotalAmt(), matchObjectIndex);
                vs.set("curmatchlocaltotalamt_" + suffix, matchBillData.getCurMatchLocalTotalAmt(), matchObjectIndex);
                amtTotal = amtTotal.add(matchBillData.getCurMatchAmt());
                taxTotal = taxTotal.add(matchBillData.getCurMatchTax());
                priceTotal = priceTotal.add(matchBillData.getCurMatchTotalAmt());
                baseQtyTotal = baseQtyTotal.add(matchBillData.getCurMatchBaseQty());
                Map<String, Object> matchObjectFieldMap = matchBillData.getMatchObjectFieldMap();
                for (String matchBillFieldKey : matchBillFieldKeys) {
                    String key = matchBillFieldKey + "_" + suffix;
                    Object value = matchObjectFieldMap.get(matchBillFieldKey);
                    if (value instanceof DynamicObject) {
                        vs.set(key, ((DynamicObject) value).getLong("id"), matchObjectIndex);
                    } else {
                        vs.set(key, value, matchObjectIndex);
                    }
                }
                matchObjectIndex++;
            }
        } else {
            // 非整单匹配
            boolean isQtyBizTypeForMatchObject = this.isQtyBizTypeForMatchObject(getMatchRelation(), this.getMatchObjectEntityName(matchEntryKey));
            // 发票明细分录ID与实体行的索引映射
            Map<Long, Integer> invoiceEntryIdToIndexMap = loadInvoiceEntryIdToIndexMap();
            // 单据ID与发票明细之间代价前数据
            Map<Long, InvoiceEntryDiffParam> beforeParamMap = new HashMap<>(8);
            // 单据ID与发票明细之间代价后数据
            Map<Long, InvoiceEntryDiffParam> afterParamMap = new HashMap<>(8);
            for (MatchBillResult matchBillResult : matchBillResultList) {
                // 匹配对象明细所关联的发票明细分录ID
                Long invoiceEntryId = matchBillResult.getInvoiceEntryId();
                List<MatchBillData> matchBillDataList = matchBillResult.getData();
                // 获得发票当前行的索引
                Integer invoiceEntryIndex = invoiceEntryIdToIndexMap.get(invoiceEntryId);
                // 获取币别价格精度
                int pricePrecision = ((DynamicObject) model.getValue("currency_i", invoiceEntryIndex)).getInt("priceprecision");
                BigDecimal invoicePrice = ((BigDecimal) model.getValue("price_i", invoiceEntryIndex)).setScale(pricePrecision, RoundingMode.HALF_UP);
                BigDecimal entryAmtTotal = BigDecimal.ZERO;
                BigDecimal entryTaxTotal = BigDecimal.ZERO;
                BigDecimal entryPriceTotal = BigDecimal.ZERO;
                BigDecimal entryBaseQtyTotal = BigDecimal.ZERO;
                for (MatchBillData matchBillData : matchBillDataList) {
                    // Each new row records the invoice entry it was matched against;
                    // beforeDeleteRow, entryRowClick and the difference updates rely on this link.
                    vs.set("invoicebillentryid_" + suffix, invoiceEntryId, matchObjectIndex);
                    vs.set("unmatchqty_" + suffix, matchBillData.getUnMatchQty(), matchObjectIndex);
                    vs.set("unmatchbaseqty_" + suffix, matchBillData.getUnMatchBaseQty(), matchObjectIndex);
                    vs.set("unmatchamt_" + suffix, matchBillData.getUnMatchAmt(), matchObjectIndex);
                    vs.set("unmatchlocalamt_" + suffix, matchBillData.getUnMatchLocalAmt(), matchObjectIndex);
                    vs.set("unmatchtax_" + suffix, matchBillData.getUnMatchTax(), matchObjectIndex);
                    vs.set("unmatchlocaltax_" + suffix, matchBillData.getUnMatchLocalTax(), matchObjectIndex);
                    vs.set("unmatchtotalamt_" + suffix, matchBillData.getUnMatchTotalAmt(), matchObjectIndex);
                    vs.set("unmatchlocaltotalamt_" + suffix, matchBillData.getUnMatchLocalTotalAmt(), matchObjectIndex);
                    vs.set("curmatchqty_" + suffix, matchBillData.getCurMatchQty(), matchObjectIndex);
                    vs.set("curmatchbaseqty_" + suffix, matchBillData.getCurMatchBaseQty(), matchObjectIndex);
                    vs.set("curmatchamt_" + suffix, matchBillData.getCurMatchAmt(), matchObjectIndex);
                    vs.set("curmatchlocalamt_" + suffix, matchBillData.getCurMatchLocalAmt(), matchObjectIndex);
                    vs.set("curmatchtax_" + suffix, matchBillData.getCurMatchTax(), matchObjectIndex);
                    vs.set("curmatchlocaltax_" + suffix, matchBillData.getCurMatchLocalTax(), matchObjectIndex);
                    vs.set("curmatchtotalamt_" + suffix, matchBillData.getCurMatchTotalAmt(), matchObjectIndex);
                    vs.set("curmatchlocaltotalamt_" + suffix, matchBillData.getCurMatchLocalTotalAmt(), matchObjectIndex);
                    // 初始化设置本次匹配金额
                    amtTotal = amtTotal.add(matchBillData.getCurMatchAmt());
                    taxTotal = taxTotal.add(matchBillData.getCurMatchTax());
                    priceTotal = priceTotal.add(matchBillData.getCurMatchTotalAmt());
                    baseQtyTotal = baseQtyTotal.add(matchBillData.getCurMatchTotalAmt());
                    entryAmtTotal = entryAmtTotal.add(matchBillData.getCurMatchAmt());
                    entryTaxTotal = entryTaxTotal.add(matchBillData.getCurMatchTax());
                    entryPriceTotal = entryPriceTotal.add(matchBillData.getCurMatchTotalAmt());
                    entryBaseQtyTotal = entryBaseQtyTotal.add(matchBillData.getCurMatchBaseQty());

                    Map<String, Object> matchObjectFieldMap = matchBillData.getMatchObjectFieldMap();
                    for (String matchBillFieldKey : matchBillFieldKeys) {
                        String key = matchBillFieldKey + "_" + suffix;
                        Object value = matchObjectFieldMap.get(matchBillFieldKey);
                        if (value instanceof DynamicObject) {
                            vs.set(key, ((DynamicObject) value).getLong("id"), matchObjectIndex);
                        } else {
                            vs.set(key, value, matchObjectIndex);
                        }
                    }

                    // The invoice row's business type decides the price difference. PUR rows
                    // convert the invoice price into the bill's unit when the units differ; other
                    // rows compare the rounded prices directly.
                    boolean isPurBizTypeForInvoice = isPurBizTypeForInvoice(model, invoiceEntryIndex);
                    // 如果业务类型数量为必有，则将明细中的价格，与选中的单据价格相减
                    if (isQtyBizTypeForMatchObject) {
                        // 供应链发票匹配供应链单据，计算差异时需要进行单位换算
                        BigDecimal priceDiff = BigDecimal.ZERO;
                        if (isPurBizTypeForInvoice) {
                            long materialId = ((DynamicObject) model.getValue("material_i", invoiceEntryIndex)).getLong("id");
                            // 发票计量单位
                            Long measureunitId = ((DynamicObject) model.getValue("measureunit_i", invoiceEntryIndex)).getLong("id");
                            // 匹配对象单位
                            Long matchEntryUnitId = (Long) vs.get("measureunit_" + suffix, matchObjectIndex);
                            if (materialId != 0) {
                                // 获取单据行的单价
                                BigDecimal matchEntryPrice = (BigDecimal) vs.get("price_" + suffix, matchObjectIndex);
                                if (measureunitId.equals(matchEntryUnitId)) {
                                    if (matchEntryPrice != null) {
                                        matchEntryPrice = matchEntryPrice.setScale(pricePrecision, RoundingMode.HALF_UP);
                                        priceDiff = matchEntryPrice.subtract(invoicePrice);
                                    }
                                } else {
                                    BigDecimal unitRateConv = UnitConvertHelper.getUnitRateConv(materialId, measureunitId, matchEntryUnitId);
                                    if (matchEntryPrice != null) {
                                        matchEntryPrice = matchEntryPrice.setScale(pricePrecision, RoundingMode.HALF_UP);
                                        // Example: invoice price 120, conversion rate 12 and bill
                                        // price 10.5 give a difference of 0.5.
                                        priceDiff = matchEntryPrice.subtract(invoicePrice.divide(unitRateConv, 10, RoundingMode.HALF_UP));
                                    }
                                }
                            }
                        } else {
                            BigDecimal matchEntryPrice = (BigDecimal) vs.get("price_" + suffix, matchObjectIndex);
                            if (matchEntryPrice != null) {
                                matchEntryPrice = matchEntryPrice.setScale(pricePrecision, RoundingMode.HALF_UP);
                                priceDiff = matchEntryPrice.subtract(invoicePrice);
                            }
                            // 设置单价差异
                            vs.set("pricediff_" + suffix, priceDiff, matchObjectIndex);
                        }
                        // 设置单价差异
                        vs.set("pricediff_" + suffix, priceDiff, matchObjectIndex);
                    }
                    matchObjectIndex++;
                }
                // The before parameter carries only the entry id and the after parameter the
                // totals matched for it. batchSetInvoiceEntryDiffField adds before minus after, so
                // with unset amounts reading as zero the matched totals come off the invoice row's
                // differences.
                InvoiceEntryDiffParam beforeParam = new InvoiceEntryDiffParam();
                beforeParam.setEntryId(invoiceEntryId);
                beforeParamMap.put(invoiceEntryId, beforeParam);
                InvoiceEntryDiffParam afterParam = new InvoiceEntryDiffParam();
                afterParam.setEntryId(invoiceEntryId);
                afterParam.setAmtDiff(entryAmtTotal);
                afterParam.setTaxDiff(entryTaxTotal);
                afterParam.setPriceTaxDiff(entryPriceTotal);
                afterParam.setBaseQtyDiff(entryBaseQtyTotal);
                afterParamMap.put(invoiceEntryId, afterParam);
            }
            this.batchSetInvoiceEntryDiffField(beforeParamMap, afterParamMap);
        }
        // Rows are appended after any existing rows in one batch, in init mode.
        model.beginInit();
        ((AbstractFormDataModel) model).batchCreateNewEntryRow(matchEntryKey, vs);
        model.endInit();
        this.getView().updateView(matchEntryKey);
        // The new amounts are added to the stored entry total, then labels and editability are
        // refreshed.
        this.setMatchObjectEntryAmtInfoByEntryName(matchEntryKey, amtTotal, taxTotal, priceTotal, true);
        this.setMatchObjectAndInvoiceAmtLabel();
        this.ctrlMatchObjectEntryCurFieldEnable(suffix);
    }

    /**
     * Links the current invoice row, a red row, to the picked blue invoice. In total mode the link
     * is the blue invoice id. In detail mode it is the blue entry id, and the shown number gets _
     * plus the entry's sequence appended. The red row's differences are zeroed, and in detail mode
     * its current match values are added to the blue row's differences.
     */
    private void selectBlueInvoiceRowCallBack(Object returnData) {
        IDataModel model = this.getModel();
        Map<String, Object> result = (Map<String, Object>) returnData;
        String billNo = (String) result.get("billno");
        Long blueInvId;
        if (isTotalMatch()) {
            blueInvId = (Long) result.get("id");
        } else {
            String seq = (String) result.get("seq");
            billNo += "_" + seq;
            blueInvId = (Long) result.get("entryId");
        }
        // 设置红发票的蓝字发票单据编号、蓝字发票单据ID、金额差异、税额差异、价税合计差异、数量差异
        int currentRowIndex = model.getEntryCurrentRowIndex("invoice_e");
        model.setValue("blueinvnum_i", billNo, currentRowIndex);
        model.setValue("blueinventryid_i", blueInvId, currentRowIndex);
        // The red row no longer has anything of its own to match, so its differences become zero.
        model.setValue("amtdiff_i", BigDecimal.ZERO, currentRowIndex);
        model.setValue("taxdiff_i", BigDecimal.ZERO, currentRowIndex);
        model.setValue("pricetotaldiff_i", BigDecimal.ZERO, currentRowIndex);

        if (isQtyBizTypeForInvoice(getMatchRelation())) {
            model.setValue("baseqtydiff_i", BigDecimal.ZERO, currentRowIndex);
        }
        // 获取所选行ID(因为是整单匹配，所以这里的id指的单据id；非整单匹配，则是明细id)
        int invoiceEntryCount = model.getEntryRowCount("invoice_e");
        int blueRowIndex = 0;
        for (int i = 0; i < invoiceEntryCount; i++) {
            // 添加红发票行后，筛选出对应的蓝字发票行
            String idField = isTotalMatch() ? "id_i" : "entryid_i";
            // The id column compared depends on the mode, in the same way blueInvId was chosen
            // above.
            Long idValue = (Long) model.getValue(idField, i);
            // 找到匹配的蓝字发票数据
            if (blueInvId != null && blueInvId.equals(idValue)) {
                blueRowIndex = i;
                break;
            }
        }
        if (!isTotalMatch()) {
            // 部分匹配设置蓝字发票行对应的金额数量更新
            BigDecimal oldBlueAmtDiff = (BigDecimal) model.getValue("amtdiff_i", blueRowIndex);
            BigDecimal oldBlueeTaxDiff = (BigDecimal) model.getValue("taxdiff_i", blueRowIndex);
            BigDecimal oldBluePriceTaxTotalDiff = (BigDecimal) model.getValue("pricetotaldiff_i", blueRowIndex);

            BigDecimal redCurAmt = (BigDecimal) model.getValue("curmatchamt_i", currentRowIndex);
            BigDecimal redCurTax = (BigDecimal) model.getValue("curmatchtax_i", currentRowIndex);
            BigDecimal redCurPriceTaxTotal = (BigDecimal) model.getValue("curmatchtotalamt_i", currentRowIndex);

            // Red current match values are negative, so adding them lowers the blue row's
            // differences. Example: a blue amount difference of 100 with red -30 becomes 70.
            model.setValue("amtdiff_i", oldBlueAmtDiff.add(redCurAmt), blueRowIndex);
            model.setValue("taxdiff_i", oldBlueeTaxDiff.add(redCurTax), blueRowIndex);
            model.setValue("pricetotaldiff_i", oldBluePriceTaxTotalDiff.add(redCurPriceTaxTotal), blueRowIndex);

            if (isQtyBizTypeForInvoice(getMatchRelation())) {
                BigDecimal oldBlueBaseQtyDiff = (BigDecimal) model.getValue("baseqtydiff_i", blueRowIndex);
                BigDecimal redCurBaseQty = (BigDecimal) model.getValue("curmatchbaseqty_i", currentRowIndex);
                model.setValue("baseqtydiff_i", oldBlueBaseQtyDiff.add(redCurBaseQty), blueRowIndex);
            }
        }
    }

    /**
     * 计算当前匹配字段
     */
    private void calculateCurMatchField(String changeKey, Object oldValue, Object newValue, int currentIndex) {
        // Recomputes a match row after its current match quantity, amount or price-tax total
        // changes, and writes all current match fields in init mode. It then moves the stored
        // entry total and, in detail mode, the linked invoice row's differences by the change.
        // Example: an amount edited from 50 to 80 adds 30 to the stored amount total and lowers
        // the invoice row's amount difference by 30.
        if (newValue == null) {
            return;
        }
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        String suffix = this.getSuffixByEntryKey(changeKey);

        // Old values are read before anything is written. The changed field already holds its new
        // value in the model, so for that one field the old value is taken from the change event
        // below.
        BigDecimal oldAmt = (BigDecimal) model.getValue("curmatchamt_" + suffix, currentIndex);
        BigDecimal oldTax = (BigDecimal) model.getValue("curmatchtax_" + suffix, currentIndex);
        BigDecimal oldTotalAmt = (BigDecimal) model.getValue("curmatchtotalamt_" + suffix, currentIndex);
        BigDecimal oldBaseQty = (BigDecimal) model.getValue("curmatchbaseqty_" + suffix, currentIndex);

        BigDecimal unMatchValue;
        if (changeKey.contains("curmatchqty_")) {
            unMatchValue = (BigDecimal) model.getValue("unmatchqty_" + suffix, currentIndex);
        } else if (changeKey.contains("curmatchamt_")) {
            unMatchValue = (BigDecimal) model.getValue("unmatchamt_" + suffix, currentIndex);
            oldAmt = (BigDecimal) oldValue;
        } else {
            unMatchValue = (BigDecimal) model.getValue("unmatchtotalamt_" + suffix, currentIndex);
            oldTotalAmt = (BigDecimal) oldValue;
        }

        BigDecimal curMatchQty = BigDecimal.ZERO;
        BigDecimal curMatchBaseQty = BigDecimal.ZERO;
        BigDecimal curMatchAmt;
        BigDecimal curMatchLocalAmt;
        BigDecimal curMatchTax;
        BigDecimal curMatchLocalTax;
        BigDecimal curMatchTotalAmt;
        BigDecimal curMatchLocalTotalAmt;

        BigDecimal amtDiff;
        BigDecimal taxDiff;
        BigDecimal totalAmtDiff;
        // 本次匹配值等于未匹配值时，直接取未匹配的各项数据
        if (unMatchValue.compareTo((BigDecimal) newValue) == 0) {
            // Entering exactly the unmatched value copies all unmatched fields, so a fully matched
            // row has no rounding leftovers. Example: an unmatched amount of 100 with input 100
            // copies amount, tax, total and local figures unchanged.
            curMatchQty = (BigDecimal) model.getValue("unmatchqty_" + suffix, currentIndex);
            curMatchBaseQty = (BigDecimal) model.getValue("unmatchbaseqty_" + suffix, currentIndex);
            curMatchAmt = (BigDecimal) model.getValue("unmatchamt_" + suffix, currentIndex);
            curMatchLocalAmt = (BigDecimal) model.getValue("unmatchlocalamt_" + suffix, currentIndex);
            curMatchTax = (BigDecimal) model.getValue("unmatchtax_" + suffix, currentIndex);
            curMatchLocalTax = (BigDecimal) model.getValue("unmatchlocaltax_" + suffix, currentIndex);
            curMatchTotalAmt = (BigDecimal) model.getValue("unmatchtotalamt_" + suffix, currentIndex);
            curMatchLocalTotalAmt = (BigDecimal) model.getValue("unmatchlocaltotalamt_" + suffix, currentIndex);

            amtDiff = curMatchAmt.subtract(oldAmt);
            taxDiff = curMatchTax.subtract(oldTax);
            totalAmtDiff = curMatchTotalAmt.subtract(oldTotalAmt);
        } else {
            DynamicObject currency = (DynamicObject) model.getValue("currency_" + suffix, currentIndex);
            int precision = currency.getInt("amtprecision");
            int pricePrecision = currency.getInt("priceprecision");
            DynamicObject baseCurrency = (DynamicObject) model.getValue("basecurrency_" + suffix, currentIndex);
            int basePrecision = baseCurrency.getInt("amtprecision");
            String quotation = (String) model.getValue("quotation_" + suffix, currentIndex);
            BigDecimal exchangeRate = (BigDecimal) model.getValue("exchangerate_" + suffix, currentIndex);
            // Here the rate is divided by 100 and rounded half up to 2 decimals: 13 gives 0.13 and
            // 6.5 gives 0.07.
            BigDecimal taxRate = ((BigDecimal) model.getValue("taxrate_" + suffix, currentIndex))
                    .divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
            String discountMode = (String) model.getValue("discountmode_" + suffix, currentIndex);

            // 本次匹配数量
            if (changeKey.contains("curmatchqty_")) {
                // 物料
                DynamicObject material = (DynamicObject) model.getValue("material_" + suffix, currentIndex);
                long materialId = material.getLong("id");
                // 单位
                DynamicObject measureUnit = (DynamicObject) model.getValue("measureunit_" + suffix, currentIndex);
                // 基本单位
                DynamicObject baseUnit = (DynamicObject) model.getValue("baseunit_" + suffix, currentIndex);
                // 单位换算
                BigDecimal unitRateConv = UnitConvertHelper.getUnitRateConv(materialId,
                        measureUnit.getLong("id"),
                        baseUnit.getLong("id"));
                curMatchQty = (BigDecimal) newValue;
                // Base quantity is converted from the entered quantity with the unit conversion
                // rate and the base unit.
                curMatchBaseQty = UnitConvertHelper.getBaseunitqty((BigDecimal) newValue, unitRateConv, baseUnit);

                CalCurMatchAmtParam param = new CalCurMatchAmtParam();
                param.setPrecision(precision);
                param.setPricePrecision(pricePrecision);
                param.setTaxRate(taxRate);
                param.setDiscountMode(discountMode);
                param.setDiscountRate((BigDecimal) model.getValue("discountrate_" + suffix, currentIndex));
                param.setDiscountAmt((BigDecimal) model.getValue("discountamt_" + suffix, currentIndex));
                param.setCurMatchQty(curMatchQty);
                param.setActPrice((BigDecimal) model.getValue("actprice_" + suffix, currentIndex));
                param.setPrice((BigDecimal) model.getValue("price_" + suffix, currentIndex));

                InvoiceMatchCurMatchAmtCalculator calculator = new InvoiceMatchCurMatchAmtCalculator(param);

                // The calculator derives the amount from quantity, price, actual price, discount
                // and tax data.
                curMatchAmt = calculator.calculate();

                // Tax is amount times rate, rounded half up to the currency's amount precision;
                // the total is their sum.
                curMatchTax = curMatchAmt.multiply(taxRate).setScale(precision, RoundingMode.HALF_UP);
                curMatchTotalAmt = curMatchAmt.add(curMatchTax);

                amtDiff = curMatchAmt.subtract(oldAmt);
                taxDiff = curMatchTax.subtract(oldTax);
                totalAmtDiff = curMatchTotalAmt.subtract(oldTotalAmt);
            } else if (changeKey.contains("curmatchamt_")) {
                curMatchAmt = (BigDecimal) newValue;
                curMatchTax = curMatchAmt.multiply(taxRate).setScale(precision, RoundingMode.HALF_UP);
                curMatchTotalAmt = curMatchAmt.add(curMatchTax);

                amtDiff = curMatchAmt.subtract(oldAmt);
                taxDiff = curMatchTax.subtract(oldTax);
                totalAmtDiff = curMatchTotalAmt.subtract(oldTotalAmt);
            } else {
                curMatchTotalAmt = (BigDecimal) newValue;
                // Total edits split backwards: amount = total / (1 + rate) at amount precision,
                // and tax is the remainder. Example: 113 at 0.13 gives 100.00 and 13.00.
                curMatchAmt = curMatchTotalAmt.divide(taxRate.add(BigDecimal.ONE),
                        precision, RoundingMode.HALF_UP);
                curMatchTax = curMatchTotalAmt.subtract(curMatchAmt);

                amtDiff = curMatchAmt.subtract(oldAmt);
                taxDiff = curMatchTax.subtract(oldTax);
                totalAmtDiff = curMatchTotalAmt.subtract(oldTotalAmt);
            }

            // Local figures divide by the exchange rate under quotation type "1", treating zero as
            // 1, and multiply otherwise. Each local figure is rounded on its own, so the local
            // total can differ from local amount plus local tax by rounding.
            if ("1".equals(quotation)) {
                if (exchangeRate.compareTo(BigDecimal.ZERO) == 0) {
                    exchangeRate = new BigDecimal(1);
                }
                curMatchLocalAmt = curMatchAmt.divide(exchangeRate, basePrecision, RoundingMode.HALF_UP);
                curMatchLocalTax = curMatchTax.divide(exchangeRate, basePrecision, RoundingMode.HALF_UP);
                curMatchLocalTotalAmt = curMatchTotalAmt.divide(exchangeRate, basePrecision, RoundingMode.HALF_UP);
            } else {
                curMatchLocalAmt = curMatchAmt.multiply(exchangeRate).setScale(basePrecision, RoundingMode.HALF_UP);
                curMatchLocalTax = curMatchTax.multiply(exchangeRate).setScale(basePrecision, RoundingMode.HALF_UP);
                curMatchLocalTotalAmt = curMatchTotalAmt.multiply(exchangeRate).setScale(basePrecision, RoundingMode.HALF_UP);
            }
        }

        // All fields are written in init mode so these writes are not handled as fresh edits by
        // propertyChanged.
        model.beginInit();
        model.setValue("curmatchqty_" + suffix, curMatchQty, currentIndex);
        model.setValue("curmatchbaseqty_" + suffix, curMatchBaseQty, currentIndex);
        model.setValue("curmatchamt_" + suffix, curMatchAmt, currentIndex);
        model.setValue("curmatchlocalamt_" + suffix, curMatchLocalAmt, currentIndex);
        model.setValue("curmatchtax_" + suffix, curMatchTax, currentIndex);
        model.setValue("curmatchlocaltax_" + suffix, curMatchLocalTax, currentIndex);
        model.setValue("curmatchtotalamt_" + suffix, curMatchTotalAmt, currentIndex);
        model.setValue("curmatchlocaltotalamt_" + suffix, curMatchLocalTotalAmt, currentIndex);
        model.endInit();

        // The entry is redrawn so the client shows the recalculated row.
        view.updateView("matchobjectentry_" + suffix);

        // The change in amount, tax and total is added, so the stored entry total follows the edit
        // without summing all rows.
        String entryName = this.getMatchEntryKey(changeKey);
        // 更新匹配对象分录的金额汇总信息
        this.setMatchObjectEntryAmtInfoByEntryName(entryName, amtDiff, taxDiff, totalAmtDiff, true);

        // 更新金额标签信息
        this.setMatchObjectAndInvoiceAmtLabel();
        // 更新本次匹配字段的可编辑性
        this.ctrlMatchObjectEntryCurFieldEnable(suffix);

        // 全额匹配模式下无需更新发票分录差异
        if (this.isTotalMatch()) {
            return;
        }

        Long invoiceEntryId = (Long) model.getValue("invoicebillentryid_" + suffix, currentIndex);
        InvoiceEntryDiffParam beforeParam = new InvoiceEntryDiffParam();
        beforeParam.setEntryId(invoiceEntryId);
        beforeParam.setAmtDiff(oldAmt);
        beforeParam.setTaxDiff(oldTax);
        beforeParam.setPriceTaxDiff(oldTotalAmt);
        beforeParam.setBaseQtyDiff(oldBaseQty);

        InvoiceEntryDiffParam afterParam = new InvoiceEntryDiffParam();
        afterParam.setEntryId(invoiceEntryId);
        afterParam.setAmtDiff(curMatchAmt);
        afterParam.setTaxDiff(curMatchTax);
        afterParam.setPriceTaxDiff(curMatchTotalAmt);
        afterParam.setBaseQtyDiff(curMatchBaseQty);

        // Difference update: each invoice difference gains old minus new. Example: an amount
        // difference of 20 with old 50 and new 80 becomes -10.
        this.setInvoiceEntryDiffField(beforeParam, afterParam);
    }

    /**
     * 按分录名称累加或扣减匹配对象分录的金额、税额、价税合计汇总
     */
    private void setMatchObjectEntryAmtInfoByEntryName(String entryName, BigDecimal amt, BigDecimal tax,
                                                       BigDecimal priceTax, boolean isAdd) {
        // Per-entry totals live as a JSON list of MatchObjectEntryAmtInfo in the field
        // matchentryamtinfo_tag. This parses the list, adds or subtracts the given figures on the
        // record with the given entry name, and writes it back. Example: entry a at 500 with amt
        // 30 and isAdd true becomes 530. A name with no record changes nothing.
        IDataModel model = this.getModel();
        // 更新数据
        String infoStr = (String) model.getValue("matchentryamtinfo_tag");
        List<MatchObjectEntryAmtInfo> matchObjectEntryAmtInfos = JSON.parseArray(infoStr, MatchObjectEntryAmtInfo.class);

        for (MatchObjectEntryAmtInfo matchObjectEntryAmtInfo : matchObjectEntryAmtInfos) {
            String matchObjectEntryName = matchObjectEntryAmtInfo.getMatchObjectEntryName();
            if (entryName.equals(matchObjectEntryName)) {
                matchObjectEntryAmtInfo.setAmtTotal(
                        isAdd ? matchObjectEntryAmtInfo.getAmtTotal().add(amt) :
                                matchObjectEntryAmtInfo.getAmtTotal().subtract(amt));
                matchObjectEntryAmtInfo.setTaxTotal(
                        isAdd ? matchObjectEntryAmtInfo.getTaxTotal().add(tax) :
                                matchObjectEntryAmtInfo.getTaxTotal().subtract(tax));
                matchObjectEntryAmtInfo.setPriceTaxTotal(
                        isAdd ? matchObjectEntryAmtInfo.getPriceTaxTotal().add(priceTax) :
                                matchObjectEntryAmtInfo.getPriceTaxTotal().subtract(priceTax));
            }
        }
        model.setValue("matchentryamtinfo_tag", JSON.toJSONString(matchObjectEntryAmtInfos));
    }

    /**
     * 匹配关系改变事件
     */
    private void matchRelationChanged(DynamicObject matchRelation) {
        // 设置匹配方案信息
        setMatchSchemeInfoByMatchRelation(matchRelation);
        // 填充发票数据
        this.fillInvoiceEntryData();
        // 设置发票分录可见性
        ctrlInvoiceEntryVisible(matchRelation);
        // 匹配关系变化后，需要将匹配对象信息清空
        this.clearMatchObjectEntryData();
        // 设置匹配对象分录可见性
        ctrlMatchObjectEntryVisible();
        // 设置单据头的金额信息
        this.setInvoiceAndMatchObjectAmtInfoLabel();
    }

    /**
     * 匹配方案改变事件
     */
    private void matchSchemeChanged(DynamicObject matchScheme) {
        // Applies a new scheme: match mode and tolerance scheme are copied from it, then the
        // invoice rows are refilled in the new mode, match rows cleared, panels reset and all
        // totals rebuilt. The mode is set first because the refill and visibility steps read it.
        IDataModel model = this.getModel();
        model.setValue("matchmode", matchScheme.getString("matchmode"));
        // tolerancescheme takes the id of the scheme's tolerance scheme.
        model.setValue("tolerancescheme", matchScheme.getLong("tolerancescheme.id"));

        this.fillInvoiceEntryData();

        DynamicObject matchRelation = this.getMatchRelation();
        // 设置发票分录可见性
        ctrlInvoiceEntryVisible(matchRelation);
        // 匹配方案变化后，需要将匹配对象信息清空
        this.clearMatchObjectEntryData();
        // 设置匹配对象分录可见性
        ctrlMatchObjectEntryVisible();
        // 设置单据头的金额信息
        this.setInvoiceAndMatchObjectAmtInfoLabel();
    }

    /**
     * 根据匹配关系设置匹配对象名称及默认匹配方案
     */
    private void setMatchSchemeInfoByMatchRelation(DynamicObject matchRelation) {
        // Prepares the form for a relation. It warns about missing entries or labels, labels each
        // match object panel, and sets the relation's default scheme together with its match mode
        // and tolerance scheme. A null relation does nothing.
        if (matchRelation == null) {
            return;
        }
        IDataModel model = this.getModel();
        // Shows a tip for the first missing match object entry but carries on.
        this.validateIsExistMatchObjectEntry(matchRelation);
        DynamicObject matchScheme = MatchSchemeServiceHelper.loadDefaultMatchSchemeByMatchRelation(matchRelation);

        // 设置匹配对象的名称
        this.validateIsExistMatchObjectName(matchRelation);
        DynamicObjectCollection matchObjects = matchRelation.getDynamicObjectCollection("entry");
        for (int i = 1; i < matchObjects.size(); i++) {
            String suffix = this.getSuffix(i);
            String matchObjectName = "matchobjectname_" + suffix;
            Label matchObjectLabel = (Label) this.getControl(matchObjectName);
            if (matchObjectLabel == null) {
                break;
            }
            matchObjectLabel.setText(matchObjects.get(i).getDynamicObject("e_matchobject").getString("name"));
        }

        // 设置匹配方案
        model.beginInit();
        // The scheme is set in init mode so propertyChanged's scheme branch and its prompt are not
        // triggered; updateView then shows it.
        model.setValue("matchscheme", matchScheme);
        model.endInit();
        this.getView().updateView("matchscheme");
        if (matchScheme != null) {
            model.setValue("matchmode", matchScheme.getString("matchmode"));
            model.setValue("tolerancescheme", matchScheme.getLong("tolerancescheme.id"));
        } else {
            // Without a default scheme the form falls back to total mode with no tolerance scheme.
            model.setValue("matchmode", MatchMode.TOTAL.VALUE());
            model.setValue("tolerancescheme", null);
        }
    }

    /**
     * 填充发票数据
     */
    private void fillInvoiceEntryData() {
        // Rebuilds invoice_e from storage. Invoice ids come from the invoiceids custom parameter
        // plus those already on the entry, and all their entries are queried with the mapped
        // columns, one row per entry. Total mode keeps the first row per invoice and uses header
        // amounts; detail mode makes every entry a row with entry amounts. Old rows are deleted,
        // new ones created in one batch, then the after-fill hook fires.
        IDataModel model = this.getModel();
        FormShowParameter parameter = this.getView().getFormShowParameter();
        List<Long> invoiceIds = (List<Long>) parameter.getCustomParam("invoiceids");
        // A missing custom parameter becomes an empty list, so the ids already on the form can
        // still be added.
        if (ObjectUtils.isEmpty(invoiceIds)) {
            invoiceIds = new ArrayList<>(2);
        }
        MatchFieldMapping matchFieldMapping = MatchFieldMappingServiceHelper
                .loadMatchFieldMappingBySourceBillType("ap_invoice");
        // 根据匹配配置，构建出查询需要的字段
        Set<String> invoiceFields = new HashSet<>(8);
        invoiceFields.add("id");
        invoiceFields.add("entry.id as entryid");
        invoiceFields.addAll(matchFieldMapping.getSrcAllColumnKeys());

        // 查询发票数据
        DynamicObjectCollection invEntry = model.getEntryEntity("invoice_e");
        for (DynamicObject invRow : invEntry) {
            invoiceIds.add(invRow.getLong("id_i"));
        }
        DynamicObjectCollection invoiceEntryDatas = QueryServiceHelper.query("ap_invoice",
                String.join(",", invoiceFields), new QFilter[]{new QFilter("id", "in", new HashSet<>(invoiceIds))});
        if (invoiceEntryDatas == null || invoiceEntryDatas.size() == 0) {
            return;
        }

        // 全额匹配时按发票去重
        boolean totalMatch = this.isTotalMatch();
        if (totalMatch) {
            Iterator<DynamicObject> iterator = invoiceEntryDatas.iterator();
            Set<Long> entryIdSet = new HashSet<>(8);
            while (iterator.hasNext()) {
                DynamicObject next = iterator.next();
                Long entryId = next.getLong("id");
                // Example: an invoice with three entries returns three rows; total mode keeps the
                // first and drops the other two.
                if (!entryIdSet.add(entryId)) {
                    iterator.remove();
                }
            }
        }

        // 加载需要显示的发票字段
        List<String> needSetAndShowInvoiceKeys = this.loadNeedShowInvoiceKey(matchFieldMapping);
        // 过滤表单上不存在的字段
        Map<String, IDataEntityProperty> metadataFields = ((EntityType) model.getDataEntityType()
                .getAllEntities().get("invoice_e"))
                .getFields();
        // Keys with no field on invoice_e are dropped, so only existing fields are set.
        needSetAndShowInvoiceKeys.removeIf(next -> metadataFields.get(next) == null);
        TableValueSetter vs = new TableValueSetter();
        Map<String, FieldColumnMapping> tarColumnMapping = matchFieldMapping.getTarColumnMapping();
        for (int i = 0; i < invoiceEntryDatas.size(); i++) {
            for (String needSetAndShowInvoiceKey : needSetAndShowInvoiceKeys) {
                // Fixed keys are filled directly: ids from the query, current match amounts from
                // header or entry columns by mode, and quantities from the entry. Every other key
                // is a mapping target and takes its source column.
                if ("id_i".equals(needSetAndShowInvoiceKey)) {
                    vs.set(needSetAndShowInvoiceKey, invoiceEntryDatas.get(i).get("id"), i);
                    continue;
                }
                if ("entryid_i".equals(needSetAndShowInvoiceKey)) {
                    vs.set(needSetAndShowInvoiceKey, invoiceEntryDatas.get(i).get("entryid"), i);
                    continue;
                }
                if ("curmatchamt_i".equals(needSetAndShowInvoiceKey)) {
                    String amtKey = totalMatch ? "amount" : "entry.e_amount";
                    vs.set(needSetAndShowInvoiceKey, invoiceEntryDatas.get(i).get(amtKey), i);
                    continue;
                }
                if ("curmatchtax_i".equals(needSetAndShowInvoiceKey)) {
                    String amtKey = totalMatch ? "tax" : "entry.e_tax";
                    vs.set(needSetAndShowInvoiceKey, invoiceEntryDatas.get(i).get(amtKey), i);
                    continue;
                }
                if ("curmatchtotalamt_i".equals(needSetAndShowInvoiceKey)) {
                    String amtKey = totalMatch ? "pricetaxtotal" : "entry.e_pricetaxtotal";
                    vs.set(needSetAndShowInvoiceKey, invoiceEntryDatas.get(i).get(amtKey), i);
                    continue;
                }
                if ("curmatchqty_i".equals(needSetAndShowInvoiceKey)) {
                    vs.set(needSetAndShowInvoiceKey, invoiceEntryDatas.get(i).get("entry.quantity"), i);
                    continue;
                }
                if ("curmatchbaseqty_i".equals(needSetAndShowInvoiceKey)) {
                    vs.set(needSetAndShowInvoiceKey, invoiceEntryDatas.get(i).get("entry.e_baseunitqty"), i);
                    continue;
                }
                // Remaining keys came from the mapping's targets in loadNeedShowInvoiceKey, so the
                // lookup finds their source column.
                FieldColumnMapping fieldColumnMapping = tarColumnMapping.get(needSetAndShowInvoiceKey);
                String sourceColumn = fieldColumnMapping.getSourceColumn();
                vs.set(needSetAndShowInvoiceKey, invoiceEntryDatas.get(i).get(sourceColumn), i);
            }
        }
        // 填入发票数据
        model.deleteEntryData("invoice_e");
        ((AbstractFormDataModel) model).batchCreateNewEntryRow("invoice_e", vs);
        // Hook fired on the proxy after the rows are rebuilt.
        this.getInvoiceMatchFormProxy().fireAfterFillInvoiceData(this.getView());
    }

    /**
     * 加载当前已选择的发票信息
     */
    private void loadInvoiceEntryData() {
        // After a stored record loads, re-queries its invoices and writes the mapped display
        // fields into the existing invoice rows. Rows are found by invoice id in total mode and by
        // entry id in detail mode; queried rows not on the form are skipped. Fixed keys without a
        // mapping, such as the current match fields, keep their stored values.
        IDataModel model = this.getModel();
        List<Long> invoiceIds = new ArrayList<>(2);
        String matchMode = (String) model.getValue("matchmode");
        DynamicObjectCollection invEntry = model.getEntryEntity("invoice_e");
        Map<Long,Integer> invIndexMap = new HashMap<>(invEntry.size());
        for (int i=0; i<invEntry.size(); i++) {
            DynamicObject invRow = invEntry.get(i);
            invoiceIds.add(invRow.getLong("id_i"));
            // The index key follows the stored match mode, the same way query rows are matched
            // below.
            if(MatchMode.TOTAL.VALUE().equals(matchMode)) {
                invIndexMap.put(invRow.getLong("id_i"), i);
            } else {
                invIndexMap.put(invRow.getLong("entryid_i"), i);
            }
        }

        MatchFieldMapping matchFieldMapping = MatchFieldMappingServiceHelper.loadMatchFieldMappingBySourceBillType("ap_invoice");

        Set<String> invoiceFields = new HashSet<>(8);
        invoiceFields.add("id");
        invoiceFields.add("entry.id as entryid");
        invoiceFields.addAll(matchFieldMapping.getSrcAllColumnKeys());
        DynamicObjectCollection invoiceEntryDatas = QueryServiceHelper.query("ap_invoice", String.join(",", invoiceFields), new QFilter[]{
                new QFilter("id", "in", invoiceIds)
        });
        if (invoiceEntryDatas == null || invoiceEntryDatas.size() == 0) {
            return;
        }

        if(MatchMode.TOTAL.VALUE().equals(matchMode)) {
            Iterator<DynamicObject> iterator = invoiceEntryDatas.iterator();
            Set<Long> entryIdSet = new HashSet<>(8);
            while (iterator.hasNext()) {
                DynamicObject next = iterator.next();
                Long entryId = next.getLong("id");
                if (!entryIdSet.add(entryId)) {
                    iterator.remove();
                }
            }
        }

        List<String> needSetAndShowInvoiceKeys = this.loadNeedShowInvoiceKey(matchFieldMapping);
        Map<String, IDataEntityProperty> metadataFields = ((EntityType) model.getDataEntityType().getAllEntities().get("invoice_e")).getFields();
        needSetAndShowInvoiceKeys.removeIf(next -> metadataFields.get(next) == null);
        Map<String, FieldColumnMapping> tarColumnMapping = matchFieldMapping.getTarColumnMapping();
        for (DynamicObject invoiceEntryData : invoiceEntryDatas) {
            Long indexKey = MatchMode.TOTAL.VALUE().equals(matchMode) ? invoiceEntryData.getLong("id") : invoiceEntryData.getLong("entryid");
            if (!invIndexMap.containsKey(indexKey)) {
                continue;
            }
            int index = MatchMode.TOTAL.VALUE().equals(matchMode) ? 
                    invIndexMap.get(invoiceEntryData.getLong("id"))
                    : invIndexMap.get(invoiceEntryData.getLong("entryid"));
            for (String needSetAndShowInvoiceKey : needSetAndShowInvoiceKeys) {
                FieldColumnMapping fieldColumnMapping = tarColumnMapping.get(needSetAndShowInvoiceKey);
                // Keys without a mapping keep the value stored on the record.
                if(ObjectUtils.isEmpty(fieldColumnMapping)) {
                    continue;
                }
                String sourceColumn = fieldColumnMapping.getSourceColumn();
                model.setValue(needSetAndShowInvoiceKey, invoiceEntryData.get(sourceColumn), index);
            }
        }
        this.getInvoiceMatchFormProxy().fireAfterLoadInvoiceData(this.getView());
    }

    /**
     * 加载选择的 匹配关系
     */
    private void loadMatchObjectEntryData() {
        // After load, re-queries each match object's bills and writes the mapped display fields
        // into the match rows. Several rows can share a bill entry, e.g. one bill entry matched
        // against two invoice rows, so each bill entry keeps a list of row indexes.
        IDataModel model = this.getModel();
        DynamicObject matchRelation = (DynamicObject) model.getValue("matchrelation");
        DynamicObjectCollection matchRelationEntry = matchRelation.getDynamicObjectCollection("entry");
        // 从 1 开始循环
        for (int i = 1; i < matchRelationEntry.size(); i++) {
            String matchObjectKey = matchRelationEntry.get(i).getDynamicObject("e_matchobject").getString("number");
            String suffix = InvoiceMatchHelper.getSuffix(i);
            DynamicObjectCollection matchObjectEntry = model.getEntryEntity("matchobjectentry_" + suffix);
            // key 和 entryKey
            Set<Long> matchObjectIds = new HashSet<>(2);
            List<Long> matchObjectEntryIds = new ArrayList<>(matchObjectEntry.size());
            // key 和 insertIndex
            Map<Long, List<Integer>> matchObjectIndexMap = new HashMap<>(matchObjectEntry.size());
            for (int j = 0; j < matchObjectEntry.size(); j++) {
                DynamicObject matchObjectRow = matchObjectEntry.get(j);
                matchObjectIds.add(matchObjectRow.getLong("billid_" + suffix));
                matchObjectEntryIds.add(matchObjectRow.getLong("billentryid_" + suffix));
                // Appends the row index under its bill entry id, so a shared entry id collects all
                // its rows.
                List<Integer> indexList = matchObjectIndexMap.getOrDefault(matchObjectRow.getLong("billentryid_" + suffix), new ArrayList<>(2));
                indexList.add(j);
                matchObjectIndexMap.put(matchObjectRow.getLong("billentryid_" + suffix), indexList);
            }

            MatchFieldMapping matchFieldMapping = MatchFieldMappingServiceHelper.loadMatchFieldMappingBySourceBillType(matchObjectKey);
            Set<String> srcAllColumnKeys = matchFieldMapping.getSrcAllColumnKeys();

            // 找一个分录
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(matchObjectKey);
            Map<String, EntityType> allEntities = entityType.getAllEntities();
            String entryName = "";
            // Same entry detection as in deleteAndInsertViewDetail: the first dotted mapped column
            // whose prefix is an entity of the bill.
            for (String srcAllColumnKey : srcAllColumnKeys) {
                String[] fieldKeys = srcAllColumnKey.split("\\.");
                if(fieldKeys.length <= 1) {
                    continue;
                }
                String entryKey = fieldKeys[0];
                if(allEntities.get(entryKey) != null) {
                    entryName = entryKey;
                    break;
                }
            }

            Set<String> matchObjectFields = new HashSet<>(8);
            matchObjectFields.add("id");
            matchObjectFields.add(entryName + ".id as entryid");
            matchObjectFields.addAll(srcAllColumnKeys);
            DynamicObjectCollection matchObjects = QueryServiceHelper.query(matchObjectKey, String.join(",", matchObjectFields), new QFilter[]{
                    new QFilter("id", "in", matchObjectIds),
                    new QFilter(entryName + ".id", "in", matchObjectEntryIds)
            });

            // Keys are mapping targets cut after their last underscore, e.g. price_a becomes
            // price_.
            List<String> needSetAndShowMatchObjectKeys = this.loadNeedShowMatchObjectKey(matchFieldMapping);
            Map<String, FieldColumnMapping> tarColumnMapping = matchFieldMapping.getTarColumnMapping();
            for (DynamicObject matchObject : matchObjects) {
                long matchObjectEntryId = matchObject.getLong("entryid");
                List<Integer> indexList = matchObjectIndexMap.get(matchObjectEntryId);
                for (String needSetAndShowMatchObjectKey : needSetAndShowMatchObjectKeys) {
                    // The mapping is looked up with the a form of the key, and the value is
                    // written with this entry's suffix; e.g. price_ is found as price_a and
                    // written to price_b for entry b.
                    FieldColumnMapping fieldColumnMapping = tarColumnMapping.get(needSetAndShowMatchObjectKey + "a");
                    if(ObjectUtils.isEmpty(fieldColumnMapping)) {
                        continue;
                    }
                    String sourceColumn = fieldColumnMapping.getSourceColumn();
                    for (Integer index : indexList) {
                        model.setValue(needSetAndShowMatchObjectKey + suffix, matchObject.get(sourceColumn), index);
                    }
                }
            }
        }
    }

    /**
     * 设置发票及匹配对象分录 合计金额与汇总信息
     */
    private void setInvoiceAndMatchObjectAmtInfoLabel() {
        // Rebuilds every figure from the rows, in order: invoice totals in the header, the stored
        // JSON totals per match entry, the per-row invoice differences, then the labels, which
        // read the first two.
        this.setInvoiceEntryTotalAmt();
        this.setMatchObjectEntryAmtInfoByForEachEntry();
        this.setMatchObjectAndInvoiceDiffField();
        this.setMatchObjectAndInvoiceAmtLabel();
    }

    /**
     * 更新发票分录 金额合计到表头
     */
    private void setInvoiceEntryTotalAmt() {
        // Sums the invoice rows' current match amount, tax and price-tax total into amttotal,
        // taxtotal and pricetotal, which the labels compare with the match totals.
        IDataModel model = this.getModel();

        int invoiceEntryCount = model.getEntryRowCount("invoice_e");
        BigDecimal totalAmt = BigDecimal.ZERO;
        BigDecimal totalTax = BigDecimal.ZERO;
        BigDecimal totalPriceTaxTotal = BigDecimal.ZERO;
        for (int i = 0; i < invoiceEntryCount; i++) {
            BigDecimal curMatchAmt = (BigDecimal) model.getValue("curmatchamt_i", i);
            BigDecimal curMatchTax = (BigDecimal) model.getValue("curmatchtax_i", i);
            BigDecimal curMatchPriceTaxTotal = (BigDecimal) model.getValue("curmatchtotalamt_i", i);

            totalAmt = totalAmt.add(curMatchAmt);
            totalTax = totalTax.add(curMatchTax);
            totalPriceTaxTotal = totalPriceTaxTotal.add(curMatchPriceTaxTotal);
        }
        model.setValue("amttotal", totalAmt);
        model.setValue("taxtotal", totalTax);
        model.setValue("pricetotal", totalPriceTaxTotal);
    }

    /**
     * 更新匹配对象分录 金额合计
     */
    private void setMatchObjectEntryAmtInfoByForEachEntry() {
        // Builds the stored JSON totals from scratch, one record per relation object holding the
        // sums of its rows; the incremental updates elsewhere adjust this list. Without a relation
        // nothing is written.
        IDataModel model = this.getModel();
        DynamicObject matchRelation = getMatchRelation();
        if(matchRelation == null) {
            return;
        }
        DynamicObjectCollection matchObjects = matchRelation.getDynamicObjectCollection("entry");
        List<MatchObjectEntryAmtInfo> infos = new ArrayList<>(1);
        for (int i = 1; i < matchObjects.size(); i++) {
            BigDecimal totalAmt = BigDecimal.ZERO;
            BigDecimal totalTax = BigDecimal.ZERO;
            BigDecimal totalPriceTaxTotal = BigDecimal.ZERO;
            String suffix = getSuffix(i);
            String matchObjectEntryName = "matchobjectentry_" + suffix;

            MatchObjectEntryAmtInfo info = new MatchObjectEntryAmtInfo();
            // The entry name is the key that setMatchObjectEntryAmtInfoByEntryName later uses to
            // find this record.
            info.setMatchObjectEntryName(matchObjectEntryName);

            int entryCount = model.getEntryRowCount(matchObjectEntryName);
            for (int j=0; j<entryCount; j++) {
                BigDecimal curMatchAmt = (BigDecimal) model.getValue("curmatchamt_" + suffix, j);
                BigDecimal curMatchTax = (BigDecimal) model.getValue("curmatchtax_" + suffix, j);
                BigDecimal curMatchPriceTaxTotal = (BigDecimal) model.getValue("curmatchtotalamt_" + suffix, j);

                totalAmt = totalAmt.add(curMatchAmt);
                totalTax = totalTax.add(curMatchTax);
                totalPriceTaxTotal = totalPriceTaxTotal.add(curMatchPriceTaxTotal);
            }
            info.setAmtTotal(totalAmt);
            info.setTaxTotal(totalTax);
            info.setPriceTaxTotal(totalPriceTaxTotal);
            infos.add(info);
        }
        model.setValue("matchentryamtinfo_tag", JSON.toJSONString(infos));
    }

    /**
     * 更新汇总信息
     */
    private void setMatchObjectAndInvoiceAmtLabel() {
        // Draws the labels from the header totals and the stored JSON: one line per match entry,
        // an overall line summing them, and a difference line of invoice totals minus match
        // totals. Example: an invoice total of 1000 with entries at 600 and 300 shows 900 matched
        // and a difference of 100. Figures are rounded half up to the first invoice row's currency
        // amount precision.
        IDataModel model = this.getModel();
        //发票合计汇总信息
        BigDecimal invoiceTotalAmt = (BigDecimal) model.getValue("amttotal");
        BigDecimal invoiceTotalTax = (BigDecimal) model.getValue("taxtotal");
        BigDecimal invoiceTotalPriceTax = (BigDecimal) model.getValue("pricetotal");
        //匹配对象合计汇总信息
        BigDecimal amtTotal = BigDecimal.ZERO;
        BigDecimal taxTotal = BigDecimal.ZERO;
        BigDecimal priceTaxTotal = BigDecimal.ZERO;

        int presicion = this.getPresicion();
        //计算匹配对象合计汇总信息
        String infoStr = (String) model.getValue("matchentryamtinfo_tag");
        List<MatchObjectEntryAmtInfo> matchObjectEntryAmtInfos = JSON.parseArray(infoStr, MatchObjectEntryAmtInfo.class);
        // A missing JSON value leaves the match totals at zero.
        if(matchObjectEntryAmtInfos != null) {
            for (MatchObjectEntryAmtInfo matchObjectEntryAmtInfo : matchObjectEntryAmtInfos) {
                String matchObjectEntryName = matchObjectEntryAmtInfo.getMatchObjectEntryName();
                amtTotal = amtTotal.add(matchObjectEntryAmtInfo.getAmtTotal());
                taxTotal = taxTotal.add(matchObjectEntryAmtInfo.getTaxTotal());
                priceTaxTotal = priceTaxTotal.add(matchObjectEntryAmtInfo.getPriceTaxTotal());

                String suffix = getSuffixByEntryKey(matchObjectEntryName);
                // Each entry's label is matchentryinfo_ plus its suffix.
                Label amtInfoLabel = this.getControl("matchentryinfo_" + suffix);
                String labelText = String.format(ResManager.loadKDString(
                        "\u5339\u914d\u91d1\u989d\u6c47\u603b\uff1a%1$s \u5339\u914d\u7a0e\u989d\u6c47\u603b\uff1a%2$s \u5339\u914d\u4ef7\u7a0e\u5408\u8ba1\u6c47\u603b\uff1a%3$s\u3002",
                        "InvoiceMatchEdit_11", "fi-ap-formplugin"), 
                        matchObjectEntryAmtInfo.getAmtTotal().setScale(presicion, RoundingMode.HALF_UP),
                        matchObjectEntryAmtInfo.getTaxTotal().setScale(presicion, RoundingMode.HALF_UP),
                        matchObjectEntryAmtInfo.getPriceTaxTotal().setScale(presicion, RoundingMode.HALF_UP));
                amtInfoLabel.setText(labelText);
            }
        }
        Label totalAmtInfoLabel = this.getControl("matchentryinfo");
        String totalLabelText = String.format(ResManager.loadKDString(
                "\u5339\u914d\u91d1\u989d\u6c47\u603b\uff1a%1$s \u5339\u914d\u7a0e\u989d\u6c47\u603b\uff1a%2$s \u5339\u914d\u4ef7\u7a0e\u5408\u8ba1\u6c47\u603b\uff1a%3$s\u3002",
                "InvoiceMatchEdit_11", "fi-ap-formplugin"),
                amtTotal.setScale(presicion, RoundingMode.HALF_UP),
                taxTotal.setScale(presicion, RoundingMode.HALF_UP),
                priceTaxTotal.setScale(presicion, RoundingMode.HALF_UP));
        totalAmtInfoLabel.setText(totalLabelText);

        //计算差异
        BigDecimal totalAmtDiff = invoiceTotalAmt.subtract(amtTotal);
        BigDecimal totalTaxDiff = invoiceTotalTax.subtract(taxTotal);
        BigDecimal totalPriceTaxTotalDiff = invoiceTotalPriceTax.subtract(priceTaxTotal);

        Label amtDiffInfoLabel = this.getControl("amtdiffinfo");
        String labelText = String.format(ResManager.loadKDString(
                "\u5339\u914d\u91d1\u989d\u5dee\u5f02\uff1a%1$s \u5339\u914d\u7a0e\u989d\u5dee\u5f02\uff1a%2$s \u5339\u914d\u4ef7\u7a0e\u5408\u8ba1\u5dee\u5f02\uff1a%3$s",
                "InvoiceMatchEdit_10", "fi-ap-formplugin"),
                totalAmtDiff.setScale(presicion, RoundingMode.HALF_UP),
                totalTaxDiff.setScale(presicion, RoundingMode.HALF_UP),
                totalPriceTaxTotalDiff.setScale(presicion, RoundingMode.HALF_UP));
        amtDiffInfoLabel.setText(labelText);
    }

    /**
     * 填充 差异
     * @param beforeParam 原始值
     * @param afterParam 最新值
     */
    private void setInvoiceEntryDiffField(InvoiceEntryDiffParam beforeParam, InvoiceEntryDiffParam afterParam) {
        // Moves one invoice row's differences by before minus after: amount, tax and price-tax
        // total, plus base quantity for quantity-type invoices. Does nothing in total mode.
        // Example: a difference of 20 with before 50 and after 80 becomes -10.
        IDataModel model = this.getModel();
        if (isTotalMatch()) return;
        DynamicObject matchRelation = getMatchRelation();
        boolean isQtyBizTypeForInvoice = isQtyBizTypeForInvoice(matchRelation);

        Map<Long, Integer> invoiceEntryIdToIndexMap = loadInvoiceEntryIdToIndexMap();
        // The entry id must be on the form; the index map is rebuilt on every call.
        int index = invoiceEntryIdToIndexMap.get(beforeParam.getEntryId());

        BigDecimal oldAmtDiff = (BigDecimal) model.getValue("amtdiff_i", index);
        BigDecimal oldTaxDiff = (BigDecimal) model.getValue("taxdiff_i", index);
        BigDecimal oldPriceTotalDiff = (BigDecimal) model.getValue("pricetotaldiff_i", index);

        model.setValue("amtdiff_i", oldAmtDiff.add(beforeParam.getAmtDiff().subtract(afterParam.getAmtDiff())), index);
        model.setValue("taxdiff_i", oldTaxDiff.add(beforeParam.getTaxDiff().subtract(afterParam.getTaxDiff())), index);
        model.setValue("pricetotaldiff_i", oldPriceTotalDiff.add(beforeParam.getPriceTaxDiff().subtract(afterParam.getPriceTaxDiff())), index);
        if(isQtyBizTypeForInvoice){
            BigDecimal oldBaseQtyDiff = (BigDecimal) model.getValue("baseqtydiff_i", index);
            model.setValue("baseqtydiff_i", oldBaseQtyDiff.add(beforeParam.getBaseQtyDiff().subtract(afterParam.getBaseQtyDiff())), index);
        }
    }

    /**
     * 填充 差异
     * @param beforeParamMap 原始数据
     * @param afterParamMap 最新数据
     */
    private void batchSetInvoiceEntryDiffField(Map<Long, InvoiceEntryDiffParam> beforeParamMap, Map<Long, InvoiceEntryDiffParam> afterParamMap) {
        // Same adjustment for several invoice rows at once, pairing each before entry with the
        // after entry under the same id; afterParamMap needs an entry for every key of
        // beforeParamMap.
        IDataModel model = this.getModel();
        if (isTotalMatch()) return;
        DynamicObject matchRelation = getMatchRelation();
        boolean isQtyBizTypeForInvoice = isQtyBizTypeForInvoice(matchRelation);

        Map<Long, Integer> invoiceEntryIdToIndexMap = loadInvoiceEntryIdToIndexMap();
        for (Map.Entry<Long, InvoiceEntryDiffParam> beforeParamEntrySet : beforeParamMap.entrySet()) {
            Long invoiceEntryId = beforeParamEntrySet.getKey();
            InvoiceEntryDiffParam beforeParam = beforeParamEntrySet.getValue();
            InvoiceEntryDiffParam afterParam = afterParamMap.get(invoiceEntryId);
            Integer index = invoiceEntryIdToIndexMap.get(invoiceEntryId);

            BigDecimal oldAmtDiff = (BigDecimal) model.getValue("amtdiff_i", index);
            BigDecimal oldTaxDiff = (BigDecimal) model.getValue("taxdiff_i", index);
            BigDecimal oldPriceTotalDiff = (BigDecimal) model.getValue("pricetotaldiff_i", index);

            model.setValue("amtdiff_i", oldAmtDiff.add(beforeParam.getAmtDiff().subtract(afterParam.getAmtDiff())), index);
            model.setValue("taxdiff_i", oldTaxDiff.add(beforeParam.getTaxDiff().subtract(afterParam.getTaxDiff())), index);
            model.setValue("pricetotaldiff_i", oldPriceTotalDiff.add(beforeParam.getPriceTaxDiff().subtract(afterParam.getPriceTaxDiff())), index);
            if(isQtyBizTypeForInvoice){
                BigDecimal oldBaseQtyDiff = (BigDecimal) model.getValue("baseqtydiff_i", index);
                model.setValue("baseqtydiff_i", oldBaseQtyDiff.add(beforeParam.getBaseQtyDiff().subtract(afterParam.getBaseQtyDiff())), index);
            }
        }
    }

    /**
     * 设置对象和发票单据差异金额
      */
    private void setMatchObjectAndInvoiceDiffField() {
        // Recomputes every invoice row's differences from the rows, in detail mode only. For each
        // invoice row and relation object it sums that object's current match values on rows
        // linked to the row and sets their price differences. The first object's sums are the
        // base, and each later object is combined with them by the scheme algorithm for the field
        // that algorithm names. Each difference is the row's current match value minus the
        // combined value.
        IDataModel model = this.getModel();
        if (isTotalMatch()) {
            return;
        }
        DynamicObject matchScheme = this.getMatchScheme();
        DynamicObject matchRelation = this.getMatchRelation();
        boolean isQtyBizTypeForInvoice = isQtyBizTypeForInvoice(matchRelation);
        // 对象匹配金额合计
        BigDecimal matchAmtTotal = BigDecimal.ZERO, matchTaxTotal = BigDecimal.ZERO, matchPriceTaxTotal = BigDecimal.ZERO, matchBaseQtyTotal = BigDecimal.ZERO;
        // The scheme's algorithm entries, each naming match objects, an algorithm and the current
        // match field it applies to.
        List<MatchAlgoInfo> matchAlgoInfos = MatchSchemeServiceHelper.loadMatchAlgoInfosBySchemeId(matchScheme.getLong("id"));
        DynamicObjectCollection matchObjects = matchRelation.getDynamicObjectCollection("entry");
        int invoiceEntryCount = model.getEntryRowCount("invoice_e");
        // 遍历发票
        for (int i = 0; i < invoiceEntryCount; ++i) {
            // 当前行的发票分录ID
            Long currentInvRowEntryId = (Long) model.getValue("entryid_i", i);
            // 遍历对象，下标0为发票，对象从1开始
            for (int matchObjectIndex = 1; matchObjectIndex < matchObjects.size(); ++matchObjectIndex) {
                String matchObjectSuffix = this.getSuffix(matchObjectIndex);
                String matchObjectEntry = "matchobjectentry_" + matchObjectSuffix;
                String matchObjectEntityName = getMatchObjectEntityName(matchObjectEntry);
                int matchObjectEntryCount = model.getEntryRowCount(matchObjectEntry);
                boolean isQtyBizTypeForMatchObject = isQtyBizTypeForMatchObject(matchRelation, matchObjectEntityName);

                // >>>>>>>>>>>>>>>>> 单价差异
                // 如果是明细匹配，单价差异=目标对象单价-发票单价折算为目标对象计价单位的单价
                // 发票物料
                boolean isTotalMatch = isTotalMatch();
                long materialId = 0;
                Long measureunitId = 0L;
                // 发票单价
                BigDecimal invoicePrice = BigDecimal.ZERO;
                // 单价精度，明细匹配且数量业务类型时取发票币别的单价精度
                int pricePrecision = 2;
                // Invoice material, unit and price are needed only for quantity-type objects, for
                // the price differences below.
                if (!isTotalMatch && isQtyBizTypeForMatchObject) {
                    if (model.getValue("material_i", i) != null) {
                        materialId = ((DynamicObject) model.getValue("material_i", i)).getLong("id");
                    }
                    if (model.getValue("measureunit_i", i) != null) {
                        measureunitId = ((DynamicObject) model.getValue("measureunit_i", i)).getLong("id");
                    }
                    pricePrecision = ((DynamicObject) model.getValue("currency_i", i)).getInt("priceprecision");
                    invoicePrice = ((BigDecimal) model.getValue("price_i", i)).setScale(pricePrecision, RoundingMode.HALF_UP);
                }
                // <<<<<<<<<<<<<<<<<

                // 以对象分录行维度求和后
                BigDecimal matchEntryAmtTotal = BigDecimal.ZERO, matchEntryTaxTotal = BigDecimal.ZERO,
                        matchEntryPriceTaxTotal = BigDecimal.ZERO, matchEntryBaseQtyTotal = BigDecimal.ZERO;
                // 遍历对象分录，找出发票分录对应的所有对象分录，累计计算金额
                for (int j = 0; j < matchObjectEntryCount; ++j) {
                    // 对象行-本次匹配的 关联的发票行id
                    Long invEntryId = (Long) model.getValue("invoicebillentryid_" + matchObjectSuffix, j);
                    // 对象行关联的是当前发票行
                    if (currentInvRowEntryId.equals(invEntryId)) {
                        // Only rows linked to this invoice row count toward its sums.
                        matchEntryAmtTotal = matchEntryAmtTotal
                                .add((BigDecimal) model.getValue("curmatchamt_" + matchObjectSuffix, j));
                        matchEntryTaxTotal = matchEntryTaxTotal
                                .add((BigDecimal) model.getValue("curmatchtax_" + matchObjectSuffix, j));
                        matchEntryPriceTaxTotal = matchEntryPriceTaxTotal
                                .add((BigDecimal) model.getValue("curmatchtotalamt_" + matchObjectSuffix, j));
                        if (isQtyBizTypeForInvoice) {
                            matchEntryBaseQtyTotal = matchEntryBaseQtyTotal
                                    .add((BigDecimal) model.getValue("curmatchbaseqty_" + matchObjectSuffix, j));
                        }

                        // >>>>>>>>>>>>>>>>>>单价差异 只有明细，且对象是数量业务类型才能算差异单价
                        if (!isTotalMatch && isQtyBizTypeForMatchObject) {
                            BigDecimal priceDiff = BigDecimal.ZERO;
                            // 目标对象物料单位
                            Long matchEntryUnitId = (Long) model.getValue("measureunit_" + matchObjectSuffix, j);
                            if (materialId != 0) {
                                BigDecimal matchEntryPrice = (BigDecimal) model.getValue("price_" + matchObjectSuffix, j);
                                if (measureunitId.equals(matchEntryUnitId)) {
                                    if (matchEntryPrice != null) {
                                        matchEntryPrice = matchEntryPrice.setScale(pricePrecision, RoundingMode.HALF_UP);
                                        priceDiff = matchEntryPrice.subtract(invoicePrice);
                                    }
                                } else {
                                    // 单位换算率
                                    BigDecimal unitRateConv = UnitConvertHelper.getUnitRateConv(materialId, measureunitId, matchEntryUnitId);
                                    if (matchEntryPrice != null) {
                                        matchEntryPrice = matchEntryPrice.setScale(pricePrecision, RoundingMode.HALF_UP);
                                        // 发票折算到对象，差异单价=对象单价-发票单价/换算率
                                        priceDiff = matchEntryPrice.subtract(invoicePrice.divide(unitRateConv, 10, RoundingMode.HALF_UP));
                                    }
                                }
                            }
                            // <<<<<<<<<<<<<<<<<<单价差异

                            model.setValue("pricediff_" + matchObjectSuffix, priceDiff, j);
                        }
                    }
                }

                // The totals are declared outside the invoice loop; assigning object 1's sums here
                // starts each invoice row afresh.
                if (matchObjectIndex == 1) {
                    matchAmtTotal = matchEntryAmtTotal;
                    matchTaxTotal = matchEntryTaxTotal;
                    matchPriceTaxTotal = matchEntryPriceTaxTotal;
                    matchBaseQtyTotal = matchEntryBaseQtyTotal;
                } else {
                    for (MatchAlgoInfo matchAlgoInfo : matchAlgoInfos) {
                        List<String> matchObjectEntityNames = matchAlgoInfo.getMatchObjects();
                        if (matchObjectEntityNames.contains(matchObjectEntityName)) {
                            String algo = matchAlgoInfo.getAlgo();
                            String algoMatchObjectKey = matchAlgoInfo.getAlgoMatchObjectKey();
                            // The executor comes from AlgoExecutorFactory by the algorithm name in
                            // the scheme and combines the running value with this object's sum for
                            // the named field only.
                            IAlgoExecutor algoExecutor = AlgoExecutorFactory.getAlgoExecutor(algo);
                            if ("curmatchamt_".equals(algoMatchObjectKey)) {
                                matchAmtTotal = algoExecutor.execute(matchAmtTotal, matchEntryAmtTotal);
                            } else if ("curmatchtax_".equals(algoMatchObjectKey)) {
                                matchTaxTotal = algoExecutor.execute(matchTaxTotal, matchEntryTaxTotal);
                            } else if ("curmatchtotalamt_".equals(algoMatchObjectKey)) {
                                matchPriceTaxTotal = algoExecutor.execute(matchPriceTaxTotal, matchEntryPriceTaxTotal);
                            } else if ("curmatchbaseqty_".equals(algoMatchObjectKey)) {
                                matchBaseQtyTotal = algoExecutor.execute(matchBaseQtyTotal, matchEntryBaseQtyTotal);
                            }
                        }
                    }
                }
            }

            // 发票金额
            BigDecimal invAmt = (BigDecimal) model.getValue("curmatchamt_i", i);
            BigDecimal invTaxAmt = (BigDecimal) model.getValue("curmatchtax_i", i);
            BigDecimal invPriceTax = (BigDecimal) model.getValue("curmatchtotalamt_i", i);
            // Example: a current match amount of 100 with combined matches of 80 gives an amount
            // difference of 20.
            model.setValue("amtdiff_i", invAmt.subtract(matchAmtTotal), i);
            model.setValue("taxdiff_i", invTaxAmt.subtract(matchTaxTotal), i);
            model.setValue("pricetotaldiff_i", invPriceTax.subtract(matchPriceTaxTotal), i);
            if (isQtyBizTypeForInvoice) {
                BigDecimal invBaseQty = (BigDecimal) model.getValue("curmatchbaseqty_i", i);
                model.setValue("baseqtydiff_i", invBaseQty.subtract(matchBaseQtyTotal), i);
            }
        }
    }

    /**
     * 加载需要展示的发票单据key
     */
    private List<String> loadNeedShowInvoiceKey(MatchFieldMapping matchFieldMapping) {
        // Lists the invoice_e fields to fill and show: the id and current match fields, entryid_i
        // in detail mode, and the mapping targets. Total mode takes only targets whose source key
        // has no entry part, since its rows are whole invoices; detail mode takes all targets.
        IDataModel model = this.getModel();
        String matchMode = (String) model.getValue("matchmode");
        List<String> needSetAndShowInvoiceKeys = new ArrayList<>(8);
        needSetAndShowInvoiceKeys.add("id_i");
        needSetAndShowInvoiceKeys.add("curmatchamt_i");
        needSetAndShowInvoiceKeys.add("curmatchtax_i");
        needSetAndShowInvoiceKeys.add("curmatchtotalamt_i");
        needSetAndShowInvoiceKeys.add("curmatchqty_i");
        needSetAndShowInvoiceKeys.add("curmatchbaseqty_i");
        if (MatchMode.DETAIL.VALUE().equals(matchMode)) {
            needSetAndShowInvoiceKeys.add("entryid_i");
        }
        Map<String, FieldColumnMapping> srcColumnMapping = matchFieldMapping.getSrcColumnMapping();
        srcColumnMapping.forEach((srcKey, mapping) -> {
            if (MatchMode.TOTAL.VALUE().equals(matchMode)) {
                // A source key containing entry is left out in total mode.
                if (!srcKey.contains("entry")) {
                    needSetAndShowInvoiceKeys.add(mapping.getSimpleTargetColumn());
                }
            } else {
                needSetAndShowInvoiceKeys.add(mapping.getSimpleTargetColumn());
            }
        });
        return needSetAndShowInvoiceKeys;
    }

    /**
     * 加载需要展示的对象单据key
     */
    private List<String> loadNeedShowMatchObjectKey(MatchFieldMapping matchFieldMapping) {
        // Turns each mapping target into a prefix ending in its underscore, e.g. price_a gives
        // price_; the caller appends a suffix. A key without an underscore is kept whole.
        List<String> needSetAndShowMatchObjectKeys = new ArrayList<>(8);
        Map<String, FieldColumnMapping> srcColumnMapping = matchFieldMapping.getSrcColumnMapping();
        srcColumnMapping.forEach((srcKey, mapping) -> {
            String key = mapping.getSimpleTargetColumn();
            int lastIndex = key.lastIndexOf("_");
            if (lastIndex != -1) {
                key = key.substring(0, lastIndex+1);
            }
            needSetAndShowMatchObjectKeys.add(key);
        });
        return needSetAndShowMatchObjectKeys;
    }

    /**
     * 控制发票分录visible
     */
    private void ctrlInvoiceEntryVisible(DynamicObject matchRelation) {
        // Shows only the invoice_e columns in use. All fields are hidden first; then the filled
        // keys and the blue invoice number are shown and internal ids hidden. Detail mode swaps
        // invoice amounts for per-row differences, adds quantity columns for quantity-type
        // invoices, and picks material or expense item columns by the rows' business types.
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        // 1.加载发票的字段映射方案
        MatchFieldMapping matchFieldMapping = MatchFieldMappingServiceHelper.loadMatchFieldMappingBySourceBillType("ap_invoice");
        // 2.获取需要显示出来的分录行字段
        List<String> needSetAndShowInvoiceKeys = loadNeedShowInvoiceKey(matchFieldMapping);
        Map<String, IDataEntityProperty> metadataFields = ((EntityType) model.getDataEntityType().getAllEntities().get("invoice_e")).getFields();
        // 只保留发票分录元数据中存在的字段
        needSetAndShowInvoiceKeys.removeIf(next -> metadataFields.get(next) == null);
        // 3.设置发票分录字段不可见
        view.setVisible(Boolean.FALSE, metadataFields.keySet().toArray(new String[] {}));
       // 4.设置需要展示的发票字段可见
        view.setVisible(Boolean.TRUE, needSetAndShowInvoiceKeys.toArray(new String[] {}));
        // 5.处理特殊的字段可见性
        view.setVisible(Boolean.TRUE, new String[] { "blueinvnum_i" }); //蓝字发票号可见
        // 6.隐藏内部字段
        view.setVisible(Boolean.FALSE, new String[] { "id_i", "entryid_i", "curmatchbaseqty_i", "curmatchqty_i" });

        String matchMode = (String) model.getValue("matchmode");
        if (MatchMode.DETAIL.VALUE().equals(matchMode)) {
            view.setVisible(Boolean.FALSE, new String[] { "amount_i", "tax_i", "pricetaxtotal_i" });
            view.setVisible(Boolean.TRUE, new String[] { "amtdiff_i", "taxdiff_i", "pricetotaldiff_i" });
            if (isQtyBizTypeForInvoice(matchRelation)) {
                view.setVisible(Boolean.TRUE, new String[]{"baseqtydiff_i", "curmatchqty_i","curmatchbaseqty_i"});
            }
            // A result of -1 (no rows) changes nothing. 0 (mixed types) shows the material name. 1
            // (all PUR) also hides the expense item. 2 (all other types) hides material columns
            // and shows the expense item.
            int allInvBiztype = getAllInvBizType();
            if (allInvBiztype == 0) {
                view.setVisible(Boolean.TRUE, new String[]{"materialname_i"});
            } else if (allInvBiztype == 1){
                view.setVisible(Boolean.TRUE, new String[]{"materialname_i"});
                view.setVisible(Boolean.FALSE, new String[]{"expenseitem_i"});
            } else if (allInvBiztype == 2) {
                //全部为费用类型
                view.setVisible(Boolean.FALSE, new String[]{"materialname_i", "material_i", "spectype_i" ,"materialversion_i"});
                view.setVisible(Boolean.TRUE, new String[]{"expenseitem_i"});
            }
        } else {
            view.setVisible(Boolean.FALSE, new String[] { "materialname_i" });
        }
    }

    /**
     * 控制对象分录visible
     */
    private void ctrlMatchObjectEntryVisible() {
        // Hides all five panels, then for each relation object shows its panel and sets its
        // columns. The order-based selection button is shown only for the three listed entities.
        // The automatic matching and allocation buttons show only when the relation has a single
        // match object, since they work on entry a alone.
        DynamicObject matchRelation = (DynamicObject) this.getModel().getValue("matchrelation");
        if (matchRelation != null) {
            for (String value : getSuffixMap().values()) {
                String matchObjectFlex = "matchobjectflex_" + value;
                this.getView().setVisible(Boolean.FALSE, new String[] { matchObjectFlex });
            }
            DynamicObjectCollection matchObjects = matchRelation.getDynamicObjectCollection("entry");
            // 有几个匹配对象，显示几个，从index:1开始是因为发票单据必定是0
            for (int i = 1; i < matchObjects.size(); ++i) {
                String suffix = this.getSuffix(i);
                String matchObjectFlex = "matchobjectflex_" + suffix;
                this.getView().setVisible(Boolean.TRUE, new String[] { matchObjectFlex });
                // The entity name comes from the suffix after the last underscore of the panel
                // key.
                String matchObjectEntityName = getMatchObjectEntityName(matchObjectFlex);
                ctrlMatchObjectEntryFieldVisible(matchObjectEntityName, suffix);

                if ("im_purinbill".equals(matchObjectEntityName) || "im_purreceivebill".equals(matchObjectEntityName) || "pm_puracceptbill".equals(matchObjectEntityName)) {
                    this.getView().setVisible(Boolean.TRUE, new String[] { "selectbillbyorder_" + suffix});
                } else {
                    this.getView().setVisible(Boolean.FALSE, new String[] { "selectbillbyorder_" + suffix});
                }
            }
            this.getView().setVisible(Boolean.TRUE, new String[] { "allocbyscheme", "autoalloc_a" });
            //当存在多个对象单据时，没有分摊按钮
            if (matchObjects.size() > 2) {
                // Size above 2 means more than one match object besides the invoice at index 0.
                this.getView().setVisible(Boolean.FALSE, new String[] { "allocbyscheme", "autoalloc_a" });
            }
        }
    }

    /**
     * The match date cannot be before the latest invoice receive date.
     */
    private void setDatePropRange() {
        Date invDateMaxValue = getInvDateMaxValue();
        DateEdit matchDate = (DateEdit) this.getControl("matchdate");
        matchDate.setMinDate(invDateMaxValue);
    }

    /**
     * Shown only for a saved record, one with a non-zero primary key, in detail mode.
     */
    private void ctrlViewMatchDetailBarVisible() {
        this.getView().setVisible(Boolean.FALSE, new String[] { "viewdetail" });
        Object pkValue = this.getModel().getDataEntity().getPkValue();
        if (pkValue != null && (long) pkValue != 0 && !isTotalMatch()) {
            this.getView().setVisible(Boolean.TRUE, new String[] { "viewdetail" });
        }
    }

    /**
     * Latest receivedate_i across the invoice rows, or today's date when there are no rows.
     * Example: rows dated the 3rd and the 10th give the 10th.
     */
    private Date getInvDateMaxValue() {
        DynamicObjectCollection invEntryColl = this.getModel().getEntryEntity("invoice_e");
        Date maxDate = null;
        for (DynamicObject invEntry : invEntryColl) {
            Date date = invEntry.getDate("receivedate_i");
            if (maxDate == null) {
                maxDate = date;
                continue;
            }
            maxDate = maxDate.compareTo(date) >= 0 ? maxDate : date;
        }
        if (maxDate == null) {
            maxDate = new Date();
        }
        return maxDate;
    }

    /**
     * 单个对象分录字段可见性控制
     */
    private void ctrlMatchObjectEntryFieldVisible(String matchObjectEntityName, String suffix) {
        // Sets the columns of one match object entry. Mapping targets get their last character
        // replaced by this suffix, and material and expense item are handled separately. Current
        // and unmatched amounts are always added, quantities for quantity-type objects, and
        // invoiced fields when billstatus is C. After everything is hidden, only fields that exist
        // are shown; internal ids stay hidden.
        IDataModel model = this.getModel();
        IFormView view = this.getView();

        // 根据对象单据类型查询字段映射
        MatchFieldMapping matchFieldMapping = MatchFieldMappingServiceHelper.loadMatchFieldMappingBySourceBillType(matchObjectEntityName);
        String matchMode = (String) model.getValue("matchmode");

        List<String> needShowKeys = new ArrayList<>(8);
        Map<String, FieldColumnMapping> srcColumnMapping = matchFieldMapping.getSrcColumnMapping();
        srcColumnMapping.forEach((srcKey, mapping) -> {
            String simpleTargetColumn = mapping.getSimpleTargetColumn();
            // 去掉最后一位，替换为当前对象分录的后缀
            simpleTargetColumn = simpleTargetColumn.substring(0, simpleTargetColumn.length() - 1);
            // Example: target price_a on entry c becomes price_c.
            needShowKeys.add(simpleTargetColumn + suffix);
        });
        // 物料和费用项目的可见性单独处理
        needShowKeys.remove("material_" + suffix);
        needShowKeys.remove("expenseitem_" + suffix);
        needShowKeys.add("curmatchamt_" + suffix);
        needShowKeys.add("curmatchtax_" + suffix);
        needShowKeys.add("curmatchtotalamt_" + suffix);
        needShowKeys.add("unmatchamt_" + suffix);
        needShowKeys.add("unmatchtax_" + suffix);
        needShowKeys.add("unmatchtotalamt_" + suffix);
        DynamicObject matchRelation = (DynamicObject) this.getModel().getValue("matchrelation");
        // 校验是否是数量业务类型
        boolean isQtyBizType = isQtyBizTypeForMatchObject(matchRelation, matchObjectEntityName);
        if (isQtyBizType) {
            needShowKeys.add("curmatchqty_" + suffix);
            needShowKeys.add("curmatchbaseqty_" + suffix);
            needShowKeys.add("unmatchqty_" + suffix);
            needShowKeys.add("unmatchbaseqty_" + suffix);
        }
       // 单据状态为C时显示本次开票字段
        if ("C".equals(model.getValue("billstatus"))) {
            needShowKeys.add("curinvoiceamt_" + suffix);
            needShowKeys.add("curinvoicetax_" + suffix);
            needShowKeys.add("curinvoicetotalamt_" + suffix);
            if (isQtyBizType) {
                needShowKeys.add("curinvoiceqty_" + suffix);
                needShowKeys.add("curinvoicebaseqty_" + suffix);
            }
        }
        // 对象分录元数据字段
        Map<String, IDataEntityProperty> metadataFields = ((EntityType) model.getDataEntityType().getAllEntities().get("matchobjectentry_" + suffix)).getFields();
        needShowKeys.removeIf(next -> metadataFields.get(next) == null);
        // 让对象行的所有字段不可见
        view.setVisible(Boolean.FALSE, metadataFields.keySet().toArray(new String[] {}));

        // 物料名称默认不可见
        view.setVisible(Boolean.FALSE, new String[] { "materialname_" + suffix });

        // 设置可见
        view.setVisible(Boolean.TRUE, needShowKeys.toArray(new String[] {}));

        // 设置分录内部辅助字段不可见
        view.setVisible(Boolean.FALSE, new String[] { "billid_" + suffix, "billentryid_" + suffix,
                "invoicebillentryid_" + suffix, "finapbillid_" + suffix });

        // 单价差异 只有明细，且是数量业务类型才设置可见
        if (MatchMode.DETAIL.VALUE().equals(matchMode)) {
            // Price difference is shown only in detail mode for quantity-type objects, which is
            // where it is computed.
            if (isQtyBizType) {
                view.setVisible(Boolean.TRUE, new String[] { "pricediff_" + suffix });
            }
            // 处理物料，费用项目可见性
            setMatchObjectMaterialOrExpenseitemVisible(view);
        }
        // 非数量业务类型隐藏本次匹配数量和基本数量
        if (!isQtyBizType) {
            view.setVisible(Boolean.FALSE, new String[] { "curmatchqty_" + suffix, "curmatchbaseqty_" + suffix });
        }

        // 控制本次匹配字段的可编辑性
        ctrlMatchObjectEntryCurFieldEnable(suffix);
    }

    /**
     * 数量业务类型时对象本次匹配金额、价税合计不可编辑，否则可编辑
     */
    private void ctrlMatchObjectEntryCurFieldEnable(String suffix) {
        // For quantity-type objects the amount and price-tax total cells are locked on every row,
        // so edits go through quantity and calculateCurMatchField derives the amounts. For other
        // objects they are unlocked. Tax is not changed here.
        IDataModel model = this.getModel();
        IFormView view = this.getView();

        boolean isQtyBizTypeForMatchObject = isQtyBizTypeForMatchObject(this.getMatchRelation(), getMatchObjectEntityName("matchobjectentry_" + suffix));
        int matchEntryCount = model.getEntryRowCount("matchobjectentry_" + suffix);
        for (int i = 0; i < matchEntryCount; i++) {
            if (isQtyBizTypeForMatchObject) {
                view.setEnable(Boolean.FALSE, i, new String[] {"curmatchamt_" + suffix, "curmatchtotalamt_" + suffix });
            }else {
                view.setEnable(Boolean.TRUE, i, new String[] {"curmatchamt_" + suffix, "curmatchtotalamt_" + suffix });
            }
        }
    }

    /**
     * Deletes all rows of every suffix entry the form defines, regardless of the relation; both
     * callers rebuild the stored totals afterwards through setInvoiceAndMatchObjectAmtInfoLabel.
     */
    private void clearMatchObjectEntryData() {
        IDataModel model = getModel();
        Map<String, EntityType> allEntities = model.getDataEntityType().getAllEntities();
        for (String value : getSuffixMap().values()) {
            String matchObjectEntry = "matchobjectentry_" + value;
            if (allEntities.get(matchObjectEntry) != null) {
                model.deleteEntryData(matchObjectEntry);
            }
        }
    }

    /**
     * 检测当前勾选的发票行是否已存在对应的匹配对象行
     */
    private boolean isExistMatchObjectEntryDataForSelectInvoiceRows() {
        // 总额匹配时不校验
        if (isTotalMatch()) {
            return false;
        }
        // Checks the ticked invoice rows rather than the focused one; any match row in any
        // relation object entry linked to one of them makes the result true.
        IDataModel model = getModel();
        DynamicObject matchRelation = getMatchRelation();
        DynamicObjectCollection matchObjects = matchRelation.getDynamicObjectCollection("entry");

        // 当前选择发票分录
        EntryGrid entryGrid = getControl("invoice_e");
        int[] selectRows = entryGrid.getSelectRows();
        Map<Long, Long> invoiceEntryIdMap = new HashMap<>(selectRows.length);
        for (int selectRow : selectRows) {
            Long invoiceEntryId = (Long) model.getValue("entryid_i", selectRow);
            invoiceEntryIdMap.put(invoiceEntryId, invoiceEntryId);
        }
        boolean isExist = false;
        for (int i = 1; i < matchObjects.size(); i++) {
            String suffix = getSuffix(i);
            String matchObjectEntry = "matchobjectentry_" + suffix;
            EntryGrid matchObjectEntryGrid = getControl(matchObjectEntry);
            // Stops at the first suffix without a grid.
            if (matchObjectEntryGrid == null) {
                break;
            }
            int count = model.getEntryRowCount(matchObjectEntry);
            for (int j = 0; j < count; j++) {
                Long invoiceEntryId = (Long) model.getValue("invoicebillentryid_" + suffix, j);
                if (invoiceEntryIdMap.get(invoiceEntryId) != null) {
                    isExist = true;
                    break;
                }
            }
        }
        return isExist;
    }

    /**
     * 显示选择匹配单据页面
     */
    private void showSelectMatchBillPage(String clickKey) {
        // Select-bill page for the match object whose suffix ends the toolbar key.
        showMatchBillPage(clickKey, SelectMatchBillConst.ENTITY());
    }

    /**
     * 显示选择订单页面
     */
    private void showSelectOrderBillPage(String clickKey) {
        // Same parameters as the select-bill page, sent to the order-based page
        // ap_selectorderbill.
        showMatchBillPage(clickKey, "ap_selectorderbill");
    }

    /**
     * 显示匹配单据页面
     */
    private void showMatchBillPage(String clickKey, String pageFormId) {
        // Opens a select page as a modal, with the toolbar key as close callback id. It passes a
        // JSON SelectMatchObjectParam: scheme, match object entity and entry from the key's
        // suffix, match mode, and condition values from the invoices. The parameter also carries
        // per-invoice detail parameters, this record's id, and the bill entries already in the
        // entry.
        IDataModel model = getModel();
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId(pageFormId);
        parameter.setCloseCallBack(new CloseCallBack(this, clickKey));

        SelectMatchObjectParam param = new SelectMatchObjectParam();
        DynamicObject matchScheme = (DynamicObject) getModel().getValue("matchscheme");
        String matchObjectEntity = getMatchObjectEntityName(clickKey);
        String matchEntryKey = getMatchEntryKey(clickKey);
        param.setMatchSchemeId(matchScheme.getLong("id"));
        param.setMatchObjectKey(matchObjectEntity);
        param.setMatchObjectEntryKey(matchEntryKey);
        param.setMatchMode((String) model.getValue("matchmode"));

        // 获取勾稽条件
        Map<String, String> matchConditionFieldMap = new HashMap<>(8);
        DynamicObjectCollection matchObjectEntry = matchScheme.getDynamicObjectCollection("matchobject_e");
        // The scheme object with the same entity number supplies the condition pairs of invoice
        // field to match object field; the loop stops after it.
        for (DynamicObject matchObject : matchObjectEntry) {
            if (!matchObjectEntity.equals(matchObject.getDynamicObject("e_matchobject").getString("number"))) {
                continue;
            }
            DynamicObjectCollection matchConditions = matchObject.getDynamicObjectCollection("matchconditon_s");
            for (DynamicObject matchCondition : matchConditions) {
                String invField = matchCondition.getString("s_invoicekey");
                String tarField = matchCondition.getString("s_matchobjectkey");
                matchConditionFieldMap.put(invField, tarField);
            }
            break;
        }

        // 保存回调页面需要使用的数据
        Map<Long, SelectMatchObjectDetailParam> detailParams = new HashMap<>(1);

        DynamicObjectCollection invEntry = model.getEntryEntity("invoice_e");
        Map<String, Set<Object>> matchObjectKeyToValues = new HashMap<>(8);
        String matchMode = (String) model.getValue("matchmode");
        // Total mode uses one detail parameter keyed 0 for the whole set, with the same sign rule
        // as totalAllocByScheme.
        if (MatchMode.TOTAL.getValue().equals(matchMode)) {
            // 总额匹配时，明细参数固定以0为键
            SelectMatchObjectDetailParam detailParam = new SelectMatchObjectDetailParam();
            detailParams.put(0L, detailParam);

            Set<Long> invIds = new HashSet<>(2);
            BigDecimal invTotalAmt = BigDecimal.ZERO;
            for (DynamicObject invRow : invEntry) {
                invIds.add(invRow.getLong("id_i"));
                invTotalAmt = invTotalAmt.add(invRow.getBigDecimal("pricetaxtotal_i"));
            }
            if (invTotalAmt.signum() > 0) {
                boolean existInvDiffSignum = InvoiceMatchHelper.isExistInvDiffSignum(invEntry);
                if (existInvDiffSignum) {
                    detailParam.setAmtSign(1);
                } else {
                    detailParam.setAmtSign(0);
                }
            }else {
                detailParam.setAmtSign(-1);
            }

            List<String> selectors = new ArrayList<>(2);
            for (Map.Entry<String, String> map : matchConditionFieldMap.entrySet()) {
                String invField = map.getKey();
                selectors.add(invField);
            }
            DynamicObject[] invoices = BusinessDataServiceHelper.load(
                    "ap_invoice",
                    String.join(",", selectors),
                    new QFilter[]{ new QFilter("id", "in", invIds) }
            );
            // TODO 没有处理分录字段的值
            for (DynamicObject invoice : invoices) {
                // Condition values are collected per match object field across all invoices, with
                // base data values collected as their number. Example: two invoices whose
                // condition field holds base data numbered 01 and 02 give that field the set {01,
                // 02}.
                for (Map.Entry<String, String> map : matchConditionFieldMap.entrySet()) {
                    String invField = map.getKey();
                    String tarField = map.getValue();
                    Set<Object> valueList = matchObjectKeyToValues.getOrDefault(tarField, new HashSet<>(1));
                    Object value = invoice.get(invField);
                    if (value instanceof DynamicObject) {
                        valueList.add(((DynamicObject) value).getString("number"));
                    } else {
                        valueList.add(value);
                    }
                    matchObjectKeyToValues.put(tarField, valueList);
                }
            }
            param.setMatchObjectKeyToConditionValues(matchObjectKeyToValues);
        } else {
            EntryGrid entryGrid = this.getControl("invoice_e");
            int[] selectRows = entryGrid.getSelectRows();
            // Blue entries that a red row points to, gathered from all invoice rows, for the sign
            // rule below.
            Map<Long, Boolean> blueEntryIdToRed = new HashMap<>(8);
            for (DynamicObject invRow : invEntry) {
                long blueEntryId = invRow.getLong("blueinventryid_i");
                if (blueEntryId != 0) {
                    blueEntryIdToRed.putIfAbsent(blueEntryId, true);
                }
            }
            Set<Long> invIds = new HashSet<>(1);
            Set<Long> invEntryIds = new HashSet<>(1);
            for (int selectRow : selectRows) {
                DynamicObject invRow = invEntry.get(selectRow);
                invIds.add(invRow.getLong("id_i"));
                invEntryIds.add(invRow.getLong("entryid_i"));
            }

            List<String> selectors = new ArrayList<>(2);
            // The entry price-tax total is loaded along with the condition fields, for each
            // entry's sign.
            selectors.add("e_pricetaxtotal");
            for (Map.Entry<String, String> map : matchConditionFieldMap.entrySet()) {
                String invField = map.getKey();
                selectors.add(invField);
            }
            DynamicObject[] invoices = BusinessDataServiceHelper.load(
                    "ap_invoice",
                    String.join(",", selectors),
                    new QFilter[]{new QFilter("id", "in", invIds), new QFilter("entry.id", "in", invEntryIds)}
            );

            // 物料、费用项目字段
            boolean isExistMaterialField = selectors.contains("entry.material");
            boolean isExistExpenseitemField = selectors.contains("entry.expenseitem");
            Map<Long, Integer> invoiceEntryIdToIndexMap = loadInvoiceEntryIdToIndexMap();

            // 选中的发票分录填充
            for (DynamicObject invoice : invoices) {
                DynamicObjectCollection entries = invoice.getDynamicObjectCollection("entry");
                Iterator<DynamicObject> iterator = entries.iterator();
                while (iterator.hasNext()) {
                    DynamicObject entry = iterator.next();
                    long entryId = entry.getLong("id");
                    // Unselected entries are removed from the loaded invoices. Selected entries
                    // take the material and expense item from the form, which can differ from
                    // storage after an edit.
                    if (!invEntryIds.contains(entryId)) {
                        iterator.remove();
                    } else {
                        Integer index = invoiceEntryIdToIndexMap.get(entryId);
                        if (index != null) {
                            // 按分录ID取行索引，取不到时跳过获取对应的值
                            if (isExistMaterialField) {
                                entry.set("material", model.getValue("material_i", invoiceEntryIdToIndexMap.get(entryId)));
                            }
                            if (isExistExpenseitemField) {
                                entry.set("expenseitem", model.getValue("expenseitem_i", invoiceEntryIdToIndexMap.get(entryId)));
                            }
                        }
                    }
                }
            }

            for (DynamicObject invoice : invoices) {
                for (Map.Entry<String, String> map : matchConditionFieldMap.entrySet()) {
                    String invField = map.getKey();
                    String tarField = map.getValue();
                    Set<Object> valueList = matchObjectKeyToValues.getOrDefault(tarField, new HashSet<>(1));
                    String[] splitInvField = invField.split("\\.");
                    // A condition field without a dot is a header field; one such as
                    // entry.material is read from each remaining entry.
                    if (splitInvField.length == 1) {
                        Object value = invoice.get(invField);
                        if (value instanceof DynamicObject) {
                            valueList.add(((DynamicObject) value).getString("number"));
                        } else {
                            valueList.add(value);
                        }
                    } else {
                        DynamicObjectCollection entries = invoice.getDynamicObjectCollection(splitInvField[0]);
                        for (DynamicObject entry : entries) {
                            Object value = entry.get(splitInvField[1]);
                            if (value instanceof DynamicObject) {
                                valueList.add(((DynamicObject) value).getString("number"));
                            } else {
                                valueList.add(value);
                            }
                        }
                    }
                    matchObjectKeyToValues.put(tarField, valueList);
                }
            }
            param.setMatchObjectKeyToConditionValues(matchObjectKeyToValues);

            for (DynamicObject invoice : invoices) {
                DynamicObjectCollection entries = invoice.getDynamicObjectCollection("entry");
                for (DynamicObject entry : entries) {
                    long invEntryId = entry.getLong("id");
                    BigDecimal invEntryAmt = entry.getBigDecimal("e_pricetaxtotal");
                    SelectMatchObjectDetailParam detailParam = new SelectMatchObjectDetailParam();
                    detailParam.setInvoiceEntryId(invEntryId);
                    // Same sign rule as detailAllocByScheme: positive and pointed to by a red row
                    // gives 1, positive gives 0, zero gives 2, negative gives -1.
                    if (invEntryAmt.signum() > 0) {
                        if (blueEntryIdToRed.get(invEntryId) != null && blueEntryIdToRed.get(invEntryId)) {
                            detailParam.setAmtSign(1);
                        } else {
                            detailParam.setAmtSign(0);
                        }
                    } else if (invEntryAmt.signum() == 0){
                        detailParam.setAmtSign(2);
                    } else {
                        detailParam.setAmtSign(-1);
                    }
                    Map<String, Object> invoiceKeyToValue = new HashMap<>(4);
                    for (Map.Entry<String, String> map : matchConditionFieldMap.entrySet()) {
                        String invField = map.getKey();
                        String[] splitInvField = invField.split("\\.");
                        Object value;
                        if (splitInvField.length == 1) {
                            value = invoice.get(invField);
                        } else {
                            value = entry.get(splitInvField[1]);
                        }
                        if (value instanceof DynamicObject) {
                            // Here base data values are kept as ids, while the condition value
                            // sets above hold numbers.
                            invoiceKeyToValue.put(invField, ((DynamicObject) value).getLong("id"));
                        } else {
                            invoiceKeyToValue.put(invField, value);
                        }
                    }
                    detailParam.setInvoiceKeyToValue(invoiceKeyToValue);
                    detailParams.put(invEntryId, detailParam);
                }
            }

            // 选择订单且勾选多行发票时设置自动分摊信息
            if ("ap_selectorderbill".equals(pageFormId) && selectRows.length > 1) {
                // For the order page with several ticked rows, each ticked unlinked invoice row
                // gets an allocation parameter. It holds the row's current match value plus those
                // of its linked red rows, as in detailAutoAlloc.
                boolean qtyBizTypeForInvoice = isQtyBizTypeForInvoice(getMatchRelation());
                int invoiceEntryCount = model.getEntryRowCount("invoice_e");
                // 勾选的发票行
                Map<Long, AutoAllocParam> selectedInvoiceParams = new HashMap<>(8);
                // 发票蓝字分录id --> 红字分录索引
                Map<Long, List<Integer>> blueEntryIdToRedEntryIndexs = new HashMap<>(8);
                for (int i = 0; i < invoiceEntryCount; i++) {
                    long blueEntryId = (long) model.getValue("blueinventryid_i", i);
                    if (blueEntryId != 0) {
                        List<Integer> redIndexs = blueEntryIdToRedEntryIndexs.get(blueEntryId);
                        if (redIndexs == null) {
                            redIndexs = new ArrayList<>(1);
                            redIndexs.add(i);
                            blueEntryIdToRedEntryIndexs.put(blueEntryId, redIndexs);
                        } else {
                            redIndexs.add(i);
                        }
                    } else {
                        Long invoiceEntryId = (Long) model.getValue("entryid_i", i);
                        if (detailParams.get(invoiceEntryId) != null) {
                            AutoAllocParam invoiceParam = new AutoAllocParam();
                            invoiceParam.setBillId((Long) model.getValue("id_i", i));
                            invoiceParam.setBillEntryId((Long) model.getValue("entryid_i", i));
                            if (qtyBizTypeForInvoice) {
                                invoiceParam.setUnMatchBaseQty((BigDecimal) model.getValue("curmatchbaseqty_i", i));
                            } else {
                                invoiceParam.setUnMatchTotalAmt((BigDecimal) model.getValue("curmatchtotalamt_i", i));
                            }
                            selectedInvoiceParams.put(invoiceEntryId, invoiceParam);
                        }
                    }
                }
                for (Map.Entry<Long, AutoAllocParam> selectedInvoiceParam : selectedInvoiceParams.entrySet()) {
                    Long billEntryId = selectedInvoiceParam.getKey();
                    AutoAllocParam invoiceParam = selectedInvoiceParam.getValue();
                    List<Integer> redIndexs = blueEntryIdToRedEntryIndexs.get(billEntryId);
                    if (redIndexs != null && redIndexs.size() > 0) {
                        if (qtyBizTypeForInvoice) {
                            BigDecimal baseQtyTotal = BigDecimal.ZERO;
                            for (Integer redIndex : redIndexs) {
                                baseQtyTotal = baseQtyTotal.add((BigDecimal) model.getValue("curmatchbaseqty_i", redIndex));
                            }
                            invoiceParam.setUnMatchBaseQty(invoiceParam.getUnMatchBaseQty().add(baseQtyTotal));
                        } else {
                            BigDecimal amtTotal = BigDecimal.ZERO;
                            BigDecimal taxTotal = BigDecimal.ZERO;
                            BigDecimal priceTotal = BigDecimal.ZERO;
                            for (Integer redIndex : redIndexs) {
                                amtTotal = amtTotal.add((BigDecimal) model.getValue("curmatchamt_i", redIndex));
                                taxTotal = taxTotal.add((BigDecimal) model.getValue("curmatchtax_i", redIndex));
                                priceTotal = priceTotal.add((BigDecimal) model.getValue("curmatchtotalamt_i", redIndex));
                            }
                            invoiceParam.setUnMatchTotalAmt(invoiceParam.getUnMatchTotalAmt().add(priceTotal));
                        }
                    }
                }
                for (Map.Entry<Long, SelectMatchObjectDetailParam> detailParamEntry : detailParams.entrySet()) {
                    Long invoiceEntryId = detailParamEntry.getKey();
                    SelectMatchObjectDetailParam selectMatchObjectDetailParam = detailParamEntry.getValue();
                    // Detail parameters without an allocation parameter, such as those of red
                    // rows, get null.
                    selectMatchObjectDetailParam.setAutoAllocParam(selectedInvoiceParams.get(invoiceEntryId));
                }
            }
        }
        param.setDetailParams(detailParams);
        param.setCurrentMatchRecordId(model.getDataEntity().getLong("id"));

        int matchEntryCount = model.getEntryRowCount(matchEntryKey);
        String suffix = getSuffixByEntryKey(matchEntryKey);
        // Existing bill entry ids are attached to the detail parameter they belong to: key 0 in
        // total mode, the linked invoice entry in detail mode. Rows of unselected invoice rows are
        // not passed.
        for (int i = 0; i < matchEntryCount; i++) {
            Long entryId = (Long) model.getValue("billentryid_" + suffix, i);
            if (MatchMode.TOTAL.VALUE().equals(matchMode)) {
                SelectMatchObjectDetailParam selectMatchObjectDetailParam = detailParams.get(0L);
                selectMatchObjectDetailParam.getExistMatchObjectEntryIds().add(entryId);
            } else {
                long matchObjectInvEntryId = (long) model.getValue("invoicebillentryid_" + suffix, i);
                SelectMatchObjectDetailParam selectMatchObjectDetailParam = detailParams.get(matchObjectInvEntryId);
                if (selectMatchObjectDetailParam != null) {
                    selectMatchObjectDetailParam.getExistMatchObjectEntryIds().add(entryId);
                }
            }
        }
        Map<String, Object> customParam = new HashMap<>(1);
        // The whole parameter travels as one JSON string under selectMatchObjectParam.
        customParam.put("selectMatchObjectParam", JSON.toJSONString(param));
        parameter.setCustomParams(customParam);
        getView().showForm(parameter);
    }

    /**
     * Opens the blue invoice picker for the current invoice row. It is allowed only when that
     * row's price-tax total is not positive and, in detail mode, the row has no match rows. Detail
     * candidates are positive entries with the same tax rate or the same non-zero tax rate id,
     * minus entries already matched. Total candidates are invoices with a positive total.
     */
    private void showSelectBlueInvoicePage(String clickKey) {
        IDataModel model = this.getModel();
        int currentRowIndex = model.getEntryCurrentRowIndex("invoice_e");
        // Invoice total in total mode, entry total in detail mode.
        String priceTaxTotalField = this.isTotalMatch() ? "pricetaxtotal_i" : "e_pricetaxtotal_i";
        BigDecimal currenctPriceTaxTotal = (BigDecimal)model.getValue(priceTaxTotalField, currentRowIndex);
        boolean isShowPage;
        if (currenctPriceTaxTotal.compareTo(BigDecimal.ZERO) > 0) {
            isShowPage = false;
        } else {
            boolean isExistMatchObjectEntry = this.isExistMatchObjectEntryDataForCurrentInvoiceRow();
            isShowPage = !isExistMatchObjectEntry;
        }

        if (isShowPage) {
            DynamicObject matchRelation = this.getMatchRelation();
            Set<Long> needShowInvoiceIds = new HashSet(8);
            Set<Long> needShowInvoiceEntryIds = new HashSet(8);
            if (!this.isTotalMatch()) {
                DynamicObjectCollection matchObjects = matchRelation.getDynamicObjectCollection("entry");
                Set<Long> existMatchObjectEntryInvoiceEntryIds = new HashSet(8);

                for(int i = 1; i < matchObjects.size(); ++i) {
                    String suffix = this.getSuffix(i);
                    String matchObjectEntry = "matchobjectentry_" + suffix;
                    EntryGrid matchObjectEntryGrid = (EntryGrid)this.getControl(matchObjectEntry);
                    if (matchObjectEntryGrid == null) {
                        break;
                    }

                    int count = model.getEntryRowCount(matchObjectEntry);

                    for(int j = 0; j < count; ++j) {
                        Long invoiceEntryId = (Long)model.getValue("invoicebillentryid_" + suffix, j);
                        existMatchObjectEntryInvoiceEntryIds.add(invoiceEntryId);
                    }
                }

                BigDecimal currenctTaxRate = (BigDecimal)model.getValue("taxrate_i", currentRowIndex);
                DynamicObject currenctTaxRateObj = (DynamicObject)model.getValue("taxrateid_i", currentRowIndex);
                Long currenctTaxRateId = ObjectUtils.isEmpty(currenctTaxRateObj) ? 0L : currenctTaxRateObj.getLong("id");
                int invoiceEntryCount = model.getEntryRowCount("invoice_e");

                for(int i = 0; i < invoiceEntryCount; ++i) {
                    Long currentInvoiceEntryId = (Long)model.getValue("entryid_i", i);
                    BigDecimal priceTaxTotal = (BigDecimal)model.getValue("e_pricetaxtotal_i", i);
                    BigDecimal taxRate = (BigDecimal)model.getValue("taxrate_i", i);
                    DynamicObject taxRateObj = (DynamicObject)model.getValue("taxrateid_i", i);
                    Long taxRateId = ObjectUtils.isEmpty(taxRateObj) ? 0L : taxRateObj.getLong("id");
                    // Example: a red row at 13 percent accepts a positive entry at 13 percent. An
                    // entry at another rate is accepted only when it has a non-zero tax rate id
                    // equal to the red row's.
                    if (priceTaxTotal.compareTo(BigDecimal.ZERO) > 0 && (currenctTaxRate.compareTo(taxRate) == 0 || !taxRateId.equals(0L) && currenctTaxRateId.equals(taxRateId))) {
                        needShowInvoiceEntryIds.add(currentInvoiceEntryId);
                    }
                }

                // Entries already linked to match rows cannot serve as blue invoices.
                needShowInvoiceEntryIds.removeAll(existMatchObjectEntryInvoiceEntryIds);
            } else {
                int invoiceEntryCount = model.getEntryRowCount("invoice_e");

                for(int i = 0; i < invoiceEntryCount; ++i) {
                    Long currentInvoiceId = (Long)model.getValue("id_i", i);
                    BigDecimal priceTaxTotal = (BigDecimal)model.getValue("pricetaxtotal_i", i);
                    if (priceTaxTotal.compareTo(BigDecimal.ZERO) > 0) {
                        needShowInvoiceIds.add(currentInvoiceId);
                    }
                }
            }

            Map<String, Object> customParam = new HashMap(2);
            customParam.put("istotalmatch", this.isTotalMatch());
            customParam.put("invoiceids", new ArrayList(needShowInvoiceIds));
            customParam.put("invoiceentryids", new ArrayList(needShowInvoiceEntryIds));
            FormShowParameter parameter = new FormShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setFormId("ap_selectbule");
            // Close callback id blueinvnum_i routes the result to selectBlueInvoiceRowCallBack.
            parameter.setCloseCallBack(new CloseCallBack(this, clickKey));
            parameter.setCustomParams(customParam);
            this.getView().showForm(parameter);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("只有红字发票且未关联匹配对象才可选择对应蓝票。", "InvoiceMatchEdit_13", "fi-ap-formplugin", new Object[0]));
        }

    }

    /**
     * Sets both unit fields of the invoice row to the material's base unit and copies the row's
     * quantity into base quantity, current match base quantity and base quantity difference. A
     * material without a base unit leaves the row unchanged.
     */
    private void setMaterialInfo(DynamicObject material, int index) {
        IDataModel model = this.getModel();
        DynamicObject baseUnit = material.getDynamicObject("baseunit");
        if (baseUnit != null) {
            long baseUnitId = baseUnit.getLong("id");
            model.setValue("baseunit_i", baseUnitId, index);
            model.setValue("measureunit_i", baseUnitId, index);
            BigDecimal quantity = (BigDecimal)model.getValue("quantity_i", index);
            model.setValue("baseqty_i", quantity, index);
            model.setValue("curmatchbaseqty_i", quantity, index);
            model.setValue("spectype_i", material.getString("modelnum"), index);
            model.setValue("baseqtydiff_i", quantity, index);
        }

    }

    /**
     * Returns true when the new value is not allowed: null, a sign different from the unmatched
     * value, or a larger absolute value. Example with unmatched -50: -40 passes, while -60 and 10
     * fail. With unmatched 0, only 0 passes.
     */
    private boolean validateAmtIsOver(String changeKey, Object newValue, int currentIndex) {
        boolean result = false;
        if (newValue == null) {
            result = true;
            return result;
        } else {
            IDataModel model = this.getModel();
            String suffix = this.getSuffixByEntryKey(changeKey);
            // Converted through its string form so the client value compares as a BigDecimal.
            BigDecimal curMatchValue = new BigDecimal(String.valueOf(newValue));
            BigDecimal unMatchValue;
            if (changeKey.contains("curmatchqty_")) {
                unMatchValue = (BigDecimal)model.getValue("unmatchqty_" + suffix, currentIndex);
            } else if (changeKey.contains("curmatchamt_")) {
                unMatchValue = (BigDecimal)model.getValue("unmatchamt_" + suffix, currentIndex);
            } else {
                unMatchValue = (BigDecimal)model.getValue("unmatchtotalamt_" + suffix, currentIndex);
            }

            if (curMatchValue.signum() != unMatchValue.signum()) {
                result = true;
                return result;
            } else {
                if (curMatchValue.abs().compareTo(unMatchValue.abs()) > 0) {
                    result = true;
                }

                return result;
            }
        }
    }

    /**
     * Returns -1 when there are no invoice rows, 0 when the invoices have mixed business types,
     * 1 when all are "PUR", otherwise 2.
     */
    private int getAllInvBizType() {
        int bizType = -1;
        DynamicObjectCollection invoices = this.getModel().getEntryEntity("invoice_e");
        if (invoices.isEmpty()) {
            return bizType;
        }
        // The first row's business type is the reference for all others.
        String curBizType = ((DynamicObject)invoices.get(0)).getString("biztype_i");

        for (DynamicObject invoice : invoices) {
            String invBizType = invoice.getString("biztype_i");
            if (!curBizType.equals(invBizType)) {
                bizType = 0;
                break;
            }
        }

        if (bizType != 0) {
            bizType = curBizType.equals("PUR") ? 1 : 2;
        }

        return bizType;
    }

    /**
     * Entry id of the row focused in the invoice grid.
     */
    private Long getCurrentInvoiceRowEntryId() {
        DynamicObject currentInvoiceRow = this.getCurrentInvoiceRow();
        return currentInvoiceRow.getLong("entryid_i");
    }

    /**
     * Uses the grid's focus row rather than the model's current row index.
     */
    private DynamicObject getCurrentInvoiceRow() {
        EntryGrid entryGrid = (EntryGrid)this.getControl("invoice_e");
        int pFocusIndex = entryGrid.getEntryState().getFocusRow();
        return this.getModel().getEntryRowEntity("invoice_e", pFocusIndex);
    }

    /**
     * Entry ids of the ticked invoice rows in selection order; empty when none is ticked.
     */
    private List<Long> getSelectedInvoiceEntryIds() {
        EntryGrid entryGrid = (EntryGrid)this.getControl("invoice_e");
        int[] selectRows = entryGrid.getSelectRows();
        List<Long> invoiceEntryIds = new ArrayList(selectRows.length);

        for (int selectRow : selectRows) {
            invoiceEntryIds.add((Long)this.getModel().getValue("entryid_i", selectRow));
        }

        return invoiceEntryIds;
    }

    /**
     * Maps entryid_i to row index; a repeated entry id keeps the last row.
     */
    private Map<Long, Integer> loadInvoiceEntryIdToIndexMap() {
        IDataModel model = this.getModel();
        Map<Long, Integer> entryIdToIndexMap = new HashMap(8);
        DynamicObjectCollection invEntries = model.getEntryEntity("invoice_e");

        for(int i = 0; i < invEntries.size(); ++i) {
            entryIdToIndexMap.put(((DynamicObject)invEntries.get(i)).getLong("entryid_i"), i);
        }

        return entryIdToIndexMap;
    }

    /**
     * Relation entry 0 describes the invoice; its business type decides whether invoices match by
     * quantity.
     */
    private boolean isQtyBizTypeForInvoice(DynamicObject matchRelation) {
        DynamicObjectCollection matchObjects = matchRelation.getDynamicObjectCollection("entry");
        String bizType = ((DynamicObject)matchObjects.get(0)).getString("e_biztype");
        return MatchBizType.QTY.VALUE().equals(bizType);
    }

    /**
     * Finds the relation entry for the entity number. If several match, the last wins. If none
     * does, the default stays QTY, so an empty or unknown name counts as quantity type.
     */
    private boolean isQtyBizTypeForMatchObject(DynamicObject matchRelation, String matchObjectEntityName) {
        DynamicObjectCollection matchObjects = matchRelation.getDynamicObjectCollection("entry");
        String matchObjectBizType = MatchBizType.QTY.VALUE();

        for (DynamicObject matchObject : matchObjects) {
            String number = matchObject.getDynamicObject("e_matchobject").getString("number");
            if (number.equals(matchObjectEntityName)) {
                matchObjectBizType = matchObject.getString("e_biztype");
            }
        }

        return MatchBizType.QTY.VALUE().equals(matchObjectBizType);
    }

    /**
     * True when the invoice row's business type is PUR.
     */
    private boolean isPurBizTypeForInvoice(IDataModel model, int invoiceEntryIndex) {
        String invoiceBizType = (String)model.getValue("biztype_i", invoiceEntryIndex);
        return invoiceBizType.equals("PUR");
    }

    /**
     * Scheme object i maps to suffix i + 1, because the scheme's list does not include the
     * invoice. For each object, the first condition whose invoice field path contains material or
     * expenseitem, e.g. entry.material, shows that column; later conditions are not checked.
     */
    private void setMatchObjectMaterialOrExpenseitemVisible(IFormView view) {
        DynamicObject matchScheme = (DynamicObject)this.getModel().getValue("matchscheme");
        DynamicObjectCollection matchObjectEntry = matchScheme.getDynamicObjectCollection("matchobject_e");

        for(int i = 0; i < matchObjectEntry.size(); ++i) {
            DynamicObject matchObjectRow = (DynamicObject)matchObjectEntry.get(i);
            String suffix = InvoiceMatchHelper.getSuffix(i + 1);
            DynamicObjectCollection matchConditionEntry = matchObjectRow.getDynamicObjectCollection("matchconditon_s");

            for (DynamicObject matchConditionRow : matchConditionEntry) {
                String invoiceField = matchConditionRow.getString("s_invoicekey");
                List<String> splitField = Arrays.asList(invoiceField.split("\\."));
                boolean canBreak = false;
                if (splitField.contains("material")) {
                    view.setVisible(Boolean.TRUE, new String[]{"material_" + suffix});
                    view.setVisible(Boolean.TRUE, new String[]{"materialname_" + suffix});
                    canBreak = true;
                }

                if (splitField.contains("expenseitem")) {
                    view.setVisible(Boolean.TRUE, new String[]{"expenseitem_" + suffix});
                    canBreak = true;
                }

                if (canBreak) {
                    break;
                }
            }
        }

    }

    /**
     * Total mode when matchmode equals the TOTAL value; anything else, including empty, counts as
     * detail.
     */
    private boolean isTotalMatch() {
        IDataModel model = this.getModel();
        String matchMode = (String)model.getValue("matchmode");
        return MatchMode.TOTAL.VALUE().equals(matchMode);
    }

    /**
     * Relation as stored on the form; null before one is set.
     */
    private DynamicObject getMatchRelation() {
        IDataModel model = this.getModel();
        return (DynamicObject)model.getValue("matchrelation");
    }

    private DynamicObject getMatchScheme() {
        IDataModel model = this.getModel();
        return (DynamicObject)model.getValue("matchscheme");
    }

    /**
     * Warns once, for the first relation object whose matchobjectentry_ entry is missing from the
     * form metadata.
     */
    private void validateIsExistMatchObjectEntry(DynamicObject matchRelation) {
        IDataModel model = this.getModel();
        MainEntityType entityType = model.getDataEntityType();
        DynamicObjectCollection matchObjects = matchRelation.getDynamicObjectCollection("entry");

        for(int i = 1; i < matchObjects.size(); ++i) {
            String suffix = this.getSuffix(i);
            String matchObjectName = "matchobjectentry_" + suffix;
            IDataEntityProperty property = entityType.findProperty(matchObjectName);
            if (property == null) {
                this.getView().showTipNotification(ResManager.loadKDString("发票匹配元数据不存在标识为“%s”的分录，请检查。", "InvoiceMatchEdit_04", "fi-ap-formplugin", new Object[]{matchObjectName}));
                break;
            }
        }

    }

    /**
     * Warns once, for the first relation object whose panel label is missing.
     */
    private void validateIsExistMatchObjectName(DynamicObject matchRelation) {
        DynamicObjectCollection matchObjects = matchRelation.getDynamicObjectCollection("entry");

        for(int i = 1; i < matchObjects.size(); ++i) {
            String suffix = this.getSuffix(i);
            String matchObjectName = "matchobjectname_" + suffix;
            Control control = this.getControl(matchObjectName);
            if (control == null) {
                this.getView().showTipNotification(ResManager.loadKDString("发票匹配元数据不存在标识为“%s”的匹配对象，请检查。", "InvoiceMatchEdit_05", "fi-ap-formplugin", new Object[]{matchObjectName}));
                break;
            }
        }

    }

    /**
     * Every field of each match object entry on the form must end with _ plus its suffix, because
     * this plugin builds field names by appending the suffix. One tip is shown per field that does
     * not.
     */
    private void validateMetaDataKeyIsExpected() {
        IDataModel model = this.getModel();
        Map<Integer, String> suffixMap = this.getSuffixMap();
        Map<String, EntityType> allEntities = model.getDataEntityType().getAllEntities();

        for (String suffix : suffixMap.values()) {
            String matchObjectEntryKey = "matchobjectentry_" + suffix;
            EntryGrid matchObjectEntryGrid = (EntryGrid)this.getControl(matchObjectEntryKey);
            if (matchObjectEntryGrid != null) {
                String keySuffix = "_" + suffix;
                Map<String, IDataEntityProperty> metadataFields = ((EntityType)allEntities.get(matchObjectEntryKey)).getFields();

                for (String metadataFiled : metadataFields.keySet()) {
                    if (!metadataFiled.endsWith(keySuffix)) {
                        this.getView().showTipNotification(ResManager.loadKDString("发票匹配元数据匹配对象分录的标识“%s”不符合格式，请检查。", "InvoiceMatchEdit_06", "fi-ap-formplugin", new Object[]{metadataFiled}));
                    }
                }
            }
        }
    }

    /**
     * One filter row per invoice entry id on the given field, with the compare and logic codes set
     * here; null for no ids.
     */
    private List<SimpleFilterRow> buildMatchObjectEntryFilter(String invoiceBillEntryIdName, List<Long> selectRowInvoiceEntryIds) {
        if (selectRowInvoiceEntryIds != null && selectRowInvoiceEntryIds.size() != 0) {
            List<SimpleFilterRow> filterRows = new ArrayList(1);

            for (Long selectRowInvoiceEntryId : selectRowInvoiceEntryIds) {
                SimpleFilterRow row = new SimpleFilterRow();
                row.setCompareType("17");
                row.setFieldName(invoiceBillEntryIdName);
                row.setLogic("1");
                List<FilterValue> values = new ArrayList(1);
                FilterValue filterValue = new FilterValue();
                filterValue.setValue(String.valueOf(selectRowInvoiceEntryId));
                values.add(filterValue);
                row.setValue(values);
                filterRows.add(row);
            }

            return filterRows;
        } else {
            return null;
        }
    }

    /**
     * True when the key contains either match object toolbar prefix.
     */
    private boolean isMatchObjectEntryBarKey(String clickKey) {
        boolean result = false;
        List<String> matchObjectEntryToolBarKeyPreix = new ArrayList(3);
        matchObjectEntryToolBarKeyPreix.add("selectmatchbill_");
        matchObjectEntryToolBarKeyPreix.add("selectbillbyorder_");

        for (String barKeyPreix : matchObjectEntryToolBarKeyPreix) {
            if (clickKey.contains(barKeyPreix)) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Maps the key's last underscore part to the relation object with that suffix. Example:
     * billno_b gives the number of relation entry 2. A key without an underscore, or with an
     * unknown suffix, gives an empty string.
     */
    private String getMatchObjectEntityName(String key) {
        String[] keyArr = key.split("_");
        String entityName = "";
        if (keyArr.length > 1) {
            String keySuffix = keyArr[keyArr.length - 1];
            DynamicObject matchRelation = (DynamicObject)this.getModel().getValue("matchrelation");
            DynamicObjectCollection matchObjects = matchRelation.getDynamicObjectCollection("entry");

            for(int i = 1; i < matchObjects.size(); ++i) {
                String suffix = this.getSuffix(i);
                if (suffix.equals(keySuffix)) {
                    entityName = ((DynamicObject)matchObjects.get(i)).getDynamicObject("e_matchobject").getString("number");
                    return entityName;
                }
            }
        }

        return entityName;
    }

    /**
     * Amount precision of the first invoice row's currency, or 2 when there are no rows.
     */
    private int getPresicion() {
        int presicion = 2;
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("invoice_e", 0);
        if (entryRowEntity != null) {
            presicion = entryRowEntity.getInt("currency_i.amtprecision");
        }

        return presicion;
    }

    /**
     * Example: curmatchamt_b gives matchobjectentry_b; a key without an underscore gives an empty
     * string.
     */
    private String getMatchEntryKey(String key) {
        String[] keyArr = key.split("_");
        String entityName = "";
        if (keyArr.length > 1) {
            String keySuffix = keyArr[keyArr.length - 1];
            entityName = "matchobjectentry_" + keySuffix;
        }

        return entityName;
    }

    /**
     * Example: matchobjectentry_c gives c and selectbillbyorder_a gives a; a key without an
     * underscore gives an empty string.
     */
    private String getSuffixByEntryKey(String matchEntryKey) {
        String[] keyArr = matchEntryKey.split("_");
        String keySuffix = "";
        if (keyArr.length > 1) {
            keySuffix = keyArr[keyArr.length - 1];
        }

        return keySuffix;
    }

    /**
     * Numbers 1 to 5 map to a to e; any other number gives null.
     */
    private String getSuffix(int i) {
        return (String)this.getSuffixMap().get(i);
    }

    /**
     * Built fresh on each call; its five suffixes bound how many match objects the form handles.
     */
    private Map<Integer, String> getSuffixMap() {
        Map<Integer, String> suffixMap = new HashMap(5);
        suffixMap.put(1, "a");
        suffixMap.put(2, "b");
        suffixMap.put(3, "c");
        suffixMap.put(4, "d");
        suffixMap.put(5, "e");
        return suffixMap;
    }

    /**
     * Fields for the stored record load in clickQueryFinApBar: invoice ids plus, for each relation
     * object from index 1, its entry and finapbillid. Example: count 3 adds the suffixes for
     * indexes 1 and 2.
     */
    private List<String> getMatchRecordFields(int count) {
        List<String> fields = new ArrayList(2);
        fields.add("invoice_e.id_i");

        for(int i = 1; i < count; ++i) {
            String suffix = InvoiceMatchHelper.getSuffix(i);
            fields.add("matchobjectentry_" + suffix);
            fields.add("matchobjectentry_" + suffix + "." + "finapbillid_" + suffix);
        }

        return fields;
    }

    /**
     * When the form is opened with the custom parameter isvisiblebutton, it sets the visibility of
     * viewdetail and bar_save, and of bar_submit when billstatus is A. This runs last in
     * afterBindData, so it overrides the earlier viewdetail setting.
     */
    private void jumpVisibleSetting() {
        BillShowParameter parameter = (BillShowParameter)this.getView().getFormShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();
        Object isVisibleButton = customParams.get("isvisiblebutton");
        if (isVisibleButton != null) {
            // The value must be a Boolean, or the cast fails.
            boolean isVisible = (Boolean)isVisibleButton;
            this.getView().setVisible(isVisible, new String[]{"viewdetail"});
            this.getView().setVisible(isVisible, new String[]{"bar_save"});
            String billStatus = (String)this.getModel().getValue("billstatus");
            if ("A".equals(billStatus)) {
                this.getView().setVisible(isVisible, new String[]{"bar_submit"});
            }
        }

    }
}
