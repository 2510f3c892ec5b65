package kd.fi.ap.formplugin.invoicematchv2.view;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.business.invoicematchv2.bean.InvoiceEntryDiffParam;
import kd.fi.ap.business.invoicematchv2.service.helper.MatchRelationServiceHelper;
import kd.fi.ap.business.invoicematchv2.service.proxy.InvoiceMatchFormProxy;
import kd.fi.arapcommon.form.FormServiceHelper;

/**
 * 发票匹配编辑界面插件
 */
public class InvoiceMatchEdit extends AbstractBillPlugIn implements RowClickEventListener, HyperLinkClickListener {
    // region 属性
    private InvoiceMatchFormProxy invoiceMatchFormProxy;
    /**
     * The proxy is created lazily on first use and then reused for the lifetime of this plugin
     * instance.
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
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
        BasedataEdit matchSchemeF7 = (BasedataEdit) this.getControl("matchscheme");
        matchSchemeF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObject matchRelation = (DynamicObject)this.getModel().getValue("matchrelation");
            if (matchRelation == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择匹配关系。",
                        "InvoiceMatchEdit_00",
                        "fi-ap-formplugin",
                        new Object[0]));
            } else {
                // The scheme list is limited to schemes that belong to the currently selected
                // match relation.
                QFilter filter = new QFilter("matchrelation", "=", matchRelation.getPkValue());
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
                listFilterParameter.getQFilters().add(filter);
            }
        });

        EntryGrid invoiceEntryGrid = (EntryGrid) this.getControl("invoice_e");
        invoiceEntryGrid.addRowClickListener(this);

        // Each match object type has its own toolbar, keyed by the same suffix as its grid.
        for (String suffix: getSuffixMap().values()) {
            this.addItemClickListeners("matchobjectbar_" + suffix);
        }
        invoiceEntryGrid.addHyperClickListener(this);

        for (String suffix: getSuffixMap().values()) {
            EntryGrid matchObjectGrid = (EntryGrid) this.getControl("matchobjectentry_" + suffix);
            // Not every suffix has a match object grid on the form, so suffixes without one are
            // skipped.
            if (matchObjectGrid != null) {
                matchObjectGrid.addHyperClickListener(this);
            }
        }

        this.addClickListeners("blueinvnum_i");
        this.addItemClickListeners("matchobject_bar");

        BasedataEdit toleranceSchemeF7 = (BasedataEdit)this.getControl("tolerancescheme");
        toleranceSchemeF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            QFilter enableFilter = new QFilter("enable", "=", true);
            QFilter controllFilter = new QFilter("controller.number", "=", "ap_invoicematch");
            QFilter contrasterFilter = new QFilter("contraster.number", "=", "ap_invoicematch");
            // Only enabled tolerance schemes whose controller and contraster are both the invoice
            // match form are offered. If none qualify, the id filter is built from an empty set.
            Map<Object, DynamicObject> toleranceSchemeMap = BusinessDataServiceHelper.loadFromCache("ap_tolerancescheme", "id", new QFilter[] {enableFilter,controllFilter,contrasterFilter});
            Set<Long> toleranceIdSet = toleranceSchemeMap.values().stream().map(toleranceScheme -> toleranceScheme.getLong("id")).collect(Collectors.toSet());
            QFilter filter = new QFilter("id", "in", toleranceIdSet);
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
            listFilterParameter.getQFilters().add(filter);
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The metadata keys are checked before any value is filled into the new bill.
        IDataModel model = this.getModel();
        // 在创建新数据时校验关键字段是否存在
        validateMetaDataKeyIsExpected();

        // 匹配关系填充值
        DynamicObject matchRelation = MatchRelationServiceHelper.loadDefaultMatchRelation();
        // The relation is set before the scheme, because the scheme is derived from this relation.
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

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        /* 根据匹配关系控制字段显隐 */
        ctrlInvoiceEntryVisible(this.getMatchRelation());
        ctrlMatchObjectEntryVisible();
        setDatePropRange();
        ctrlViewMatchDetailBarVisible();
        // 跳转页面的字段显隐设置
        jumpVisibleSetting();
    }
    // endregion

    // region 字段变更
    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        Control source = (Control) e.getSource();
        Object newValue = e.getValue();
        String key = source.getKey();
        int i = e.getRowIndex();
        // A row index of -1 means a header field, so only entry-row postbacks are checked.
        if (i != -1) {
            if (key.contains("curmatchqty_") ||
                    key.contains("curmatchamt_") ||
                        key.contains("curmatchtotalamt_")) {
                // 本次匹配数量、本次匹配金额、本次价税合计 这三个字段需要校验当次匹配金额是否超过最大值
                String suffix = getSuffixByEntryKey(key);
                // validateAmtIsOver returns true when the entered value exceeds the allowed
                // maximum, so the result is negated to mean the check passed.
                boolean isPass = !validateAmtIsOver(key, newValue, i);
                if (!isPass) {
                    // 校验不通过则不进行回传，恢复原值，重新设置字段的可修改状态
                    e.setCancel(true);
                    this.getView().updateView("matchobjectentry_" + suffix);
                    ctrlMatchObjectEntryCurFieldEnable(suffix);
                }
            }

            if (key.equals("blueinvnum_i")) {
                    // 整单匹配且匹配对象分录已有数据时，不允许清空蓝字发票
                    if (newValue == null || StringUtils.isEmpty((String)newValue)) {
                        // This only blocks clearing when the whole bill is matched and match
                        // object rows already exist. In every other case the blue invoice number
                        // may be cleared.
                        if (isTotalMatch() && isExistMatchObjectEntryData()) {
                        e.setCancel(true);
                        this.getView().showTipNotification(ResManager.loadKDString("若红字发票不是蓝字发票的红冲发票，请删除发票匹配记录后将红、蓝发票分开进行匹配。", "", "", new Object[0]));
                        // Only this row's cell is refreshed, so the client shows the kept blue
                        // invoice number again.
                        this.getView().updateView("blueinvnum_i", i);
                    }
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        IDataModel model = this.getModel();
        ChangeData[] changeData = e.getChangeSet();
        // Only the first element of the change set is read, so a batch change across several rows
        // is handled with the values and row index of its first row only.
        Object oldValue = changeData[0].getOldValue();
        Object newValue = changeData[0].getNewValue();
        int currentIndex = changeData[0].getRowIndex();
        switch(key) {
            // 匹配关系
            case "matchrelation":
                // The match relation cannot be cleared. An empty value is replaced by the previous
                // one.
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
                        // The old relation id is kept in the page cache so it is still available
                        // when the confirm dialog returns. The callback is identified by the field
                        // key.
                        this.getView().getPageCache().put("matchrelationid", String.valueOf(oldMatchRelation.getPkValue()));
                        this.getView().showConfirm(message, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(key, this));
                    } else {
                        // The first selection, with no previous relation, is applied at once
                        // without asking for confirmation.
                        matchRelationChanged((DynamicObject)newValue);
                    }
                }
                break;
            // 匹配方案
            case "matchscheme":
                if (newValue == null) {
                    FormServiceHelper.recoverOldValue(this.getView(), key, oldValue);
                } else {
                    if (oldValue != null) {
                        DynamicObject oldMatchScheme = (DynamicObject) oldValue;
                        String message = ResManager.loadKDString(
                                "匹配方案切换，将清除匹配对象信息，确认切换？",
                                "InvoiceMatchEdit_02",
                                "fi-ap-formplugin",
                                new Object[0]);
                        // The old scheme id is cached the same way as the match relation, under
                        // its own cache key.
                        this.getView().getPageCache().put("matchschemeid", String.valueOf(oldMatchScheme.getPkValue()));
                        this.getView().showConfirm(message, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(key, this));
                    } else {
                        matchSchemeChanged((DynamicObject)newValue);
                    }
                }
                break;
            // 发票行物料变更
            case "material_i":
                // 物料不能为空，如果为空恢复原值
                if (newValue == null) {
                    FormServiceHelper.recoverOldValue(this.getView(), key, oldValue, currentIndex);
                } else {
                    if (!newValue.equals(oldValue)) {
                        // 整单匹配不处理物料变更
                        if (isTotalMatch()) {
                            // This return leaves the whole handler. Whole-bill matching ignores
                            // material changes on invoice rows.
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
                            // A missing old material is cached as 0.
                            this.getView().getPageCache().put("matchmaterialid", String.valueOf(oldMaterial == null ? 0L : oldMaterial.getPkValue()));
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
                if (newValue == null || StringUtils.isEmpty((String)newValue)) {
                    // The linked blue entry id must be read before it is reset to 0 below, because
                    // it is the only way to find the blue invoice row afterwards.
                    Long invoiceEntryId = (Long) model.getValue("blueinventryid_i", currentIndex);

                    // 1. 清除红字发票行关联的蓝字发票分录ID
                    model.setValue("blueinventryid_i", 0, currentIndex);

                    // 2. 剩余金额加回
                    // 2.1 红字发票行的剩余金额取本次匹配金额
                    BigDecimal redCurAmt = (BigDecimal) model.getValue("curmatchamt_i", currentIndex);
                    BigDecimal redCurTax = (BigDecimal) model.getValue("curmatchtax_i", currentIndex);
                    BigDecimal redCurPriceTaxTotal = (BigDecimal) model.getValue("curmatchtotalamt_i", currentIndex);
                    // The red row's remaining amounts are reset to its own current match amounts
                    // once it is no longer tied to a blue invoice.
                    model.setValue("amtdiff_i", redCurAmt, currentIndex);
                    model.setValue("taxdiff_i", redCurTax, currentIndex);
                    model.setValue("pricetotaldiff_i", redCurPriceTaxTotal, currentIndex);
                    // 按数量匹配时同步处理发票的数量
                    if (isQtyBizTypeForInvoice(getMatchRelation())) {
                        // Quantities are only carried over when the match relation matches
                        // invoices by quantity.
                        BigDecimal redCurBaseQty = (BigDecimal) model.getValue("curmatchbaseqty_i", currentIndex);
                        model.setValue("baseqtydiff_i", redCurBaseQty, currentIndex);
                    }

                    // 2.2 蓝字发票的剩余金额减掉红字发票行的本次匹配金额
                    int invoiceEntryCount = model.getEntryRowCount("invoice_e");
                    // If no invoice row has the linked entry id, or the id is null, the loop
                    // leaves this at 0 and the first invoice row gets the adjustment.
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
                    // The red row's current amounts are taken off the blue row's remaining
                    // amounts. For example, a blue remainder of 500 and a red current amount of
                    // -100 give 600.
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
            // This runs after the switch for any field whose key contains one of these prefixes,
            // on invoice rows and on match object rows.
            calculateCurMatchField(key, oldValue, newValue, currentIndex);
        }
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        IDataModel model = this.getModel();
        String entryName = e.getEntryProp().getName();
        // Only deletions from match object entries are handled here. Deleting invoice rows goes
        // through untouched.
        if (entryName.contains("matchobjectentry_")) {
            int[] rowIndexs = e.getRowIndexs();
            // 汇总被删除的行上的匹配金额
            BigDecimal amtTotal = BigDecimal.ZERO;
            BigDecimal taxTotal = BigDecimal.ZERO;
            BigDecimal priceTotal = BigDecimal.ZERO;
            BigDecimal baseQtyTotal = BigDecimal.ZERO;
            String suffix = getSuffixByEntryKey(entryName);
            // This handler runs before the rows are removed, so the deleted rows' current match
            // values can still be read here.
            for (int rowIndex : rowIndexs) {
                amtTotal = amtTotal.add((BigDecimal)model.getValue("curmatchamt_"+ suffix, rowIndex));
                taxTotal = taxTotal.add((BigDecimal)model.getValue("curmatchtax_" + suffix, rowIndex));
                priceTotal = priceTotal.add((BigDecimal)model.getValue("curmatchtotalamt_" + suffix, rowIndex));
                baseQtyTotal = baseQtyTotal.add((BigDecimal)model.getValue("curmatchbaseqty_" + suffix, rowIndex));
            }
            // 设置汇总金额在当前匹配对象上
            setMatchObjectEntryAmtInfoByEntryName("matchobjectentry_" + suffix, amtTotal, taxTotal, priceTotal, false);
            // 刷新发票和匹配对象的金额标签
            setMatchObjectAndInvoiceAmtLabel();

            // 整单匹配不回填发票行
            if (isTotalMatch()) {
                // With whole-bill matching, only the match object totals and labels are updated.
                // Invoice row remainders are left unchanged.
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
            // Each invoice entry in the before map gets a matching after entry that carries only
            // its id.
            for (Map.Entry<Long, InvoiceEntryDiffParam> beforeParam : beforeParamMap.entrySet()) {
                Long invoiceEntryId = beforeParam.getKey();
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
        super.click(evt);
        Control c = (Control)evt.getSource();
        // The key is lower-cased before the comparison.
        String key = c.getKey().toLowerCase();
        if ("blueinvnum_i".equals(key)) {
            // 弹出选择蓝字发票列表页面
            showSelectBlueInvoicePage(key);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String clickKey = evt.getItemKey();

        // Select bill and select by order are only handled when the click comes from one of the
        // match object toolbars.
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
            clickAutoMatchBar(clickKey);
        }

        // "自动分摊"
        if ("autoalloc_a".equals(clickKey)) {
            clickAutoAllocBar(clickKey);
        }

        // "查询应付"
        if ("queryap".equals(clickKey)) {
            clickQueryFinApBar();
        }

        // "查看明细"
        if ("viewdetail".equals(clickKey)) {
            clickViewDetailBar();
        }

    }
    // endregion
}
