/*
 * Backs the accounts-payable opening-balance form for one organization. While initialization is
 * unfinished, loading the form fills the entry grid with one row per counterparty type,
 * counterparty and currency, carrying three opening amounts and their balance. Clicking an amount
 * cell opens a filtered list of the matching opening bills. Toolbar items either open opening-bill
 * lists or run the finish and reverse-finish initialization operations, sometimes after a confirm
 * dialog whose callback id confirmCallBack maps back to the operation. The grid rows are generated
 * on each load and are not saved: they are cleared before submit and rebuilt by the refresh that
 * follows.
 */
package kd.fi.ap.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.business.init.ApInitHelper;
import kd.fi.ap.business.init.info.InitAmtPair;
import kd.fi.ap.helper.BaseDataHelper;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.FilterColumnHelper;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.init.InitServiceHelper;
import kd.fi.arapcommon.init.info.InitEntryInfo;
import kd.fi.arapcommon.init.info.MergeKey;
import kd.fi.arapcommon.service.AdjExchService;
import kd.fi.arapcommon.vo.FilterColumnSetting;

import org.apache.commons.lang.StringUtils;

/**
 * Implements HyperLinkClickListener so that registerListener can attach this same instance to the
 * entry grid.
 */
public class ApInitEdit extends AbstractBillPlugIn implements HyperLinkClickListener {
    /**
     * Callback id for the reverse-finish confirm when the data volume is under the limit;
     * confirmCallBack compares against it, while the other two callback ids are written as
     * literals.
     */
    private static final String adjExchCallBack="adjExchCallBack";
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only clicks on hyperlink cells of the entryentity grid reach hyperLinkClick.
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addHyperClickListener(this);
    }

    /**
     * 在数据包加载之后触发此事件。
     *
     * @param e 事件对象
     */
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // The cast unboxes the flag, so the field must hold a value. Once initialization is
        // finished the grid is left as loaded and no summary is computed.
        boolean isInit = (boolean) this.getModel().getValue("isfinishinit");
        if (!isInit) {
            calcAsstactDetail();
        }
    }

    /*
     * 获取往来户详细明细
     */
    private void calcAsstactDetail() {
        IDataModel model = this.getModel();
        // Requires the org field to be set and its key to be a long.
        long orgPk = (long) ((DynamicObject) model.getValue("org")).getPkValue();
        List<InitEntryInfo> initEntryList = ApInitHelper.getInitEntryList(orgPk);
        // With no summary entries the method returns before beginInit, so the model and grid are
        // left untouched.
        if (initEntryList == null || initEntryList.isEmpty()) {
            return;
        }
        AbstractFormDataModel formDataModel = (AbstractFormDataModel) this.getModel();
        // Rows are created inside init mode, and the grid is redrawn only after endInit.
        model.beginInit();
        // Values are added to each row by position, so the grid's first seven fields must be
        // counterparty type, counterparty, currency, business amount, invoice amount, paid amount
        // and balance, in that order.
        TableValueSetter vs = this.getEntryGridSetter();
        List<Object> rowObj = null;
        for (InitEntryInfo info : initEntryList) {
            rowObj = new ArrayList<>(vs.getFields().size());
            MergeKey mergeKey = info.getMergeKey();
            rowObj.add(mergeKey.getAsstActType());
            rowObj.add(mergeKey.getAsst());
            rowObj.add(mergeKey.getCurrency());
            InitAmtPair pair = (InitAmtPair) info.getAmtPair();
            rowObj.add(pair.getBizAmt());
            rowObj.add(pair.getFinAmt());
            rowObj.add(pair.getPaidAmt());
            // Null or empty amounts count as zero for the balance only; the raw values already
            // added to the row keep their null. Example: invoice 100, business 30, paid 50 gives a
            // balance of 100 + 30 - 50 = 80.
            BigDecimal finAmt = ObjectUtils.isEmpty(pair.getFinAmt()) ? BigDecimal.ZERO : pair.getFinAmt();
            BigDecimal bizAmt = ObjectUtils.isEmpty(pair.getBizAmt()) ? BigDecimal.ZERO : pair.getBizAmt();
            BigDecimal paidAmt = ObjectUtils.isEmpty(pair.getPaidAmt()) ? BigDecimal.ZERO : pair.getPaidAmt();

            rowObj.add(finAmt.add(bizAmt).subtract(paidAmt));
            vs.addRow(rowObj.toArray());
        }
        // All collected rows are created in one batch from the setter.
        formDataModel.batchCreateNewEntryRow("entryentity", vs);
        model.endInit();
        // Pushes the new rows to the client, since init mode does not redraw the grid.
        this.getView().updateView("entryentity");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) (args.getSource());
        String operateKey = op.getOperateKey();
        // Removes the generated summary rows so they are not submitted; the refresh in
        // afterDoOperation reloads the form and afterLoadData rebuilds them while initialization
        // is unfinished.
        if ("submit".equals(operateKey)) { // 提交时删除分录数据
            IDataModel model = this.getModel();
            model.deleteEntryData("entryentity");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate op = (AbstractOperate) (args.getSource());
        OperationResult opResult = args.getOperationResult();
        // The key is lower-cased before the comparisons below.
        String operateKey = op.getOperateKey().toLowerCase(Locale.ENGLISH);
        if ("submit".equals(operateKey)) {
            // Refreshing reloads the bill, which runs afterLoadData again.
            this.getView().invokeOperation("refresh");
        }
        if ("reconciliation".equals(operateKey) && opResult.isSuccess()) {
            // Runs only when the reconciliation operation reported success.
            InitServiceHelper.reconciliation(false, this.getView(), null);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Clears the changed flag that the generated grid rows set, so closing the form is not
        // held up by them.
        this.getModel().setDataChanged(false);
    }

    /**
     * Maps the clicked column to a bill entity (invoiceamount to ap_finapbill, businessamount to
     * ap_busbill, paymentamount to ap_paidbill). It checks view permission for that entity in the
     * form's organization, then opens its list filtered to the row's organization, currency and
     * counterparty.
     */
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // 打开期初单据列表
        int iRow = evt.getRowIndex(); // 当前行的索引值
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        String asstacttype = (String) this.getModel().getValue("asstacttype", iRow);
        // The clicked row must have a counterparty, otherwise this cast-and-call fails.
        Object asstactPk = ((DynamicObject) this.getModel().getValue("asstact", iRow)).getPkValue();
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency", iRow);
        String fieldName = evt.getFieldName();
        String entityKey = null;
        if ("invoiceamount".equals(fieldName)) {
            entityKey = "ap_finapbill";
        } else if ("businessamount".equals(fieldName)) {
            entityKey = "ap_busbill";
        } else if ("paymentamount".equals(fieldName)) {
            entityKey = "ap_paidbill";
        }
        // The fixed code string is passed unchanged to the permission check. On failure the
        // message names the organization and the bill type, and no list is opened.
        if (!BaseDataHelper.checkCurrentUserPermission(org.getLong("id"), entityKey, "47150e89000000ac")) {
            String entityName = MetadataServiceHelper.getDataEntityType(entityKey).getDisplayName().getLocaleValue();
            String message = String.format(
                    ResManager.loadKDString("您没有%1$s%2$s的查看权限。", "ApInitEdit_0", "fi-ap-formplugin"),
                    org.getLocaleString("name").getLocaleValue(), entityName);
            this.getView().showErrorNotification(message);
            return;
        }
        ListShowParameter lsp = new ListShowParameter();
        // 设置列表类型
        lsp.setBillFormId(entityKey);
        // 构造过滤参数类，设置过滤条件
        ListFilterParameter lfp = new ListFilterParameter();
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", QCP.equals, org.getPkValue()));
        filters.add(new QFilter("currency", QCP.equals, currency.getPkValue()));
        QFilter qf = new QFilter("masterid", QCP.equals, asstactPk);
        // Finds every record of the counterparty type whose masterid equals the clicked
        // counterparty's key. The bill filter then matches any of those ids, and falls back to the
        // key itself when the query returns nothing.
        DynamicObjectCollection customers = QueryServiceHelper.query(asstacttype, "id", new QFilter[]{qf});
        // Payable bills are filtered on the opening flag and the asstact field. Paid bills get no
        // opening-flag filter and are matched on payee instead.
        if (!"ap_paidbill".equals(entityKey)) {
            filters.add(new QFilter("isperiod", QCP.equals, true));
            if (!ObjectUtils.isEmpty(customers)) {
                filters.add(new QFilter("asstact", QCP.in,
                        ArApHelper.getPks(customers)));
            } else {
                filters.add(new QFilter("asstact", QCP.equals, asstactPk));
            }
        } else {
            if (!ObjectUtils.isEmpty(customers)) {
                filters.add(
                        new QFilter("payee", QCP.in, ArApHelper.getPks(customers)));
            } else {
                filters.add(new QFilter("payee", QCP.equals, asstactPk));
            }
        }
        lfp.setQFilters(filters);
        lsp.setListFilterParameter(lfp);
        Map<String, Object> customParams = new HashMap<>();
        // The list's common filter columns are derived from the same filter list, so the list's
        // filter panel shows the org and currency values used here.
        customParams.put("commonfiltercolumns",
                FilterColumnHelper.toMap(setCommonFilterSetting(entityKey, filters, asstacttype, asstactPk)));
        Map<String, Boolean> summarySettingInfo = new HashMap<>();
        // Requests a total on pricetaxtotal and tells the list that it was opened from a hyperlink
        // on opening data.
        summarySettingInfo.put("pricetaxtotal", Boolean.TRUE);
        customParams.put("summarysetting", summarySettingInfo);
        customParams.put("isopenbyhyperlink", Boolean.TRUE);
        customParams.put("isPeriod", "true");
        lsp.setCustomParams(customParams);
        // Only the two payable bill types get a caption here; the paid-bill list keeps its own.
        if ("ap_busbill".equals(entityKey)) {
            lsp.setCaption(ResManager.loadKDString("期初暂估应付单", "ApInitEdit_1", "fi-ap-formplugin"));
        } else if ("ap_finapbill".equals(entityKey)) {
            lsp.setCaption(ResManager.loadKDString("期初财务应付单", "ApInitEdit_2", "fi-ap-formplugin"));
        }
        // The list opens with this form's show type and in this form's target container.
        ShowType showType = this.getView().getFormShowParameter().getFormConfig().getShowType();
        // 设置弹出页面的打开样式
        lsp.getOpenStyle().setTargetKey(this.getView().getFormShowParameter().getOpenStyle().getTargetKey());
        lsp.getOpenStyle().setShowType(showType);

        lsp.setAppId(this.getView().getFormShowParameter().getAppId());
        // Marks the list as permitted, relying on the permission check made earlier in this
        // method.
        lsp.setHasRight(true);
        this.getView().showForm(lsp);
    }

    /**
     * Keeps only org, currency and billstatus filters, and the shown caller adds no billstatus
     * filter. It then appends a counterparty column with a single combo item and default value,
     * both the counterparty key as a string. It throws KDBizException if the counterparty cannot
     * be loaded, which stops the list from opening.
     */
    private List<FilterColumnSetting> setCommonFilterSetting(String entityKey, List<QFilter> filters, String asstacttype, Object asstactPk) {
        List<FilterColumnSetting> filterInfos = new ArrayList<>();
        for (QFilter filter : filters) {
            String property = filter.getProperty();
            // 只配组织、币别、单据状态
            if (!("org".equals(property) || "currency".equals(property) || "billstatus".equals(property))) {
                continue;
            }
            // Filters for which the helper returns null produce no column.
            FilterColumnSetting filterInfo = FilterColumnHelper.createCommonFilterSetting(filter, entityKey);
            if (filterInfo != null) {
                if ("org".equals(property)) {
                    // 用户侧显示就叫组织
                    filterInfo.setCaption(ResManager.loadKDString("组织", "ApInitEdit_3", "fi-ap-formplugin"));
                }
                filterInfos.add(filterInfo);
            }
        }
        // The counterparty column is created under the key basecurrency with a localized
        // counterparty caption.
        FilterColumnSetting asstactFilterInfo = new FilterColumnSetting("basecurrency",
                ResManager.loadKDString("往来户", "ApInitEdit_4", "fi-ap-formplugin"));
        String defaultAsstactValue = String.valueOf(asstactPk);
        // Loads only the name field, from cache, using the counterparty type as the entity.
        DynamicObject asstact = BusinessDataServiceHelper.loadSingleFromCache(asstactPk, asstacttype, "name");
        if (asstact == null) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("往来户数据丢失，id=%1$s，往来户类型=%2$s。", "ApInitEdit_5", "fi-ap-formplugin"),
                    defaultAsstactValue, asstacttype));
        }
        asstactFilterInfo.addComboItem(asstact.getString("name"), defaultAsstactValue);
        asstactFilterInfo.setDefaultValue(defaultAsstactValue);
        filterInfos.add(asstactFilterInfo);
        return filterInfos;
    }

    /**
     * The three bill buttons check view permission and then fall through to the shared
     * list-opening code at the end. The adjustment button opens its list with no check.
     * Reverse-finish and finish run their operations and return, and any other item returns at
     * once.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String bill = "";
        String title = "";
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (StringUtils.equals("bar_ap_busbill", evt.getItemKey())) {
            if (!BaseDataHelper.checkCurrentUserPermission(org.getLong("id"), "ap_busbill", "47150e89000000ac")) {
                String entityName = MetadataServiceHelper.getDataEntityType("ap_busbill").getDisplayName()
                        .getLocaleValue();
                String message = String.format(
                        ResManager.loadKDString("您没有%1$s%2$s的查看权限。", "ApInitEdit_0", "fi-ap-formplugin"),
                        org.getLocaleString("name").getLocaleValue(), entityName);
                this.getView().showErrorNotification(message);
                return;
            }
            bill = "ap_busbill";
            title = ResManager.loadKDString("期初暂估应付单", "ApInitEdit_1", "fi-ap-formplugin");
        } else if (StringUtils.equals("bar_ap_finapbill", evt.getItemKey())) {
            if (!BaseDataHelper.checkCurrentUserPermission(org.getLong("id"), "ap_finapbill", "47150e89000000ac")) {
                String entityName = MetadataServiceHelper.getDataEntityType("ap_finapbill").getDisplayName()
                        .getLocaleValue();
                String message = String.format(
                        ResManager.loadKDString("您没有%1$s%2$s的查看权限。", "ApInitEdit_0", "fi-ap-formplugin"),
                        org.getLocaleString("name").getLocaleValue(), entityName);
                this.getView().showErrorNotification(message);
                return;
            }
            bill = "ap_finapbill";
            title = ResManager.loadKDString("期初财务应付单", "ApInitEdit_2", "fi-ap-formplugin");
        } else if (StringUtils.equals("bar_ap_paidbill", evt.getItemKey())) {
            if (!BaseDataHelper.checkCurrentUserPermission(org.getLong("id"), "ap_paidbill", "47150e89000000ac")) {
                String entityName = MetadataServiceHelper.getDataEntityType("ap_paidbill").getDisplayName()
                        .getLocaleValue();
                String message = String.format(
                        ResManager.loadKDString("您没有%1$s%2$s的查看权限。", "ApInitEdit_0", "fi-ap-formplugin"),
                        org.getLocaleString("name").getLocaleValue(), entityName);
                this.getView().showErrorNotification(message);
                return;
            }
            bill = "ap_paidbill";
            title = ResManager.loadKDString("期初预付单", "ApInitEdit_7", "fi-ap-formplugin");
        } else if (StringUtils.equals("bar_ap_adjexchbill", evt.getItemKey())) {
            bill = "ap_adjustexch";
            title = ResManager.loadKDString("期初调汇", "ApInitEdit_8", "fi-ap-formplugin");
        } else if (StringUtils.equals("antiinit_btn", evt.getItemKey())) {
            // Does nothing when the form has no organization.
            if (org != null) {
                List<Long> orgIds = new ArrayList<Long>(8);
                orgIds.add(org.getLong("id"));
                // The result carries isOver and per-bill counts; the counts are read only when
                // isOver is true.
                Map<String, Object> result = InitHelper.checkDataVolume(false, false, orgIds);
                boolean isOver = (boolean) result.get("isOver");
                String message = null;
                String confirmTitle = ResManager.loadKDString("期初数据量较大，预计执行时间较长。本次操作将后台执行，执行结果会给操作用户发送消息通知。",
                        "ApInitEdit_12", "fi-ap-formplugin");
                // The message is filled only for a large volume, so a null message here means a
                // small volume.
                if (isOver) {
                    long finBillCount = Long.parseLong(result.get("ap_finapbill").toString());
                    long busBillCount = Long.parseLong(result.get("ap_busbill").toString());
                    long paidBillCount = Long.parseLong(result.get("ap_paidbill").toString());
                    String periodMsg = ResManager.loadKDString("期初单据数量：", "ApInitEdit_16", "fi-ap-formplugin");
                    String messageFin = ResManager.loadKDString("财务应付单数量：%s", "ApInitEdit_13", "fi-ap-formplugin",
                            finBillCount);
                    String messageBus = ResManager.loadKDString("暂估应付单数量：%s", "ApInitEdit_14", "fi-ap-formplugin", busBillCount);
                    String messagePaid = ResManager.loadKDString("期初预付单数量：%s", "ApInitEdit_15", "fi-ap-formplugin",
                            paidBillCount);
                    message = periodMsg + messageFin + messageBus + messagePaid;
                }
                // A null answer is treated as not taking part in exchange adjustment.
                Boolean isAdj = participateInAdjExch(org.getLong("id"));
                if (isAdj != null && isAdj) {
                    String adjMessage = ResManager.loadKDString("反结束初始化会自动删除已调汇的期初调汇单，是否继续？", "ApInitEdit_9",
                            "fi-ap-formplugin");
                    // When both apply, the two texts are joined by a newline. Example: a large
                    // volume with adjustment shows the counts line, then the deletion warning.
                    message = message == null ? adjMessage : message + "\n" + adjMessage;
                }

                // With nothing to warn about, reverse-finish runs at once with the last flag
                // false. Otherwise the confirm's callback id records isOver, so that
                // confirmCallBack can choose that flag.
                if (message == null) {
                    InitHelper.invokeInitializeOp(getDataPk(), "ap_init", "initinitialize", "anticloseinit", false,
                            this.getView(), false);
                } else {
                    String callBackListenerName = isOver ? "adjExchCallBackOver" : "adjExchCallBack";
                    this.getView().showConfirm(confirmTitle, message, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                            new ConfirmCallBackListener(callBackListenerName));
                }
            }
            return;
        } else if (StringUtils.equals("finishinit_btn", evt.getItemKey())) {
            // Unlike reverse-finish, the volume check here is called with its second flag true.
            List<Long> orgIds = new ArrayList<Long>(8);
            if (org != null) {
                orgIds.add(org.getLong("id"));
                Map<String, Object> result = InitHelper.checkDataVolume(false, true, orgIds);
                boolean isOver = (boolean) result.get("isOver");
                // A large volume asks for confirmation under submitCallBack; otherwise submit runs
                // at once with the last flag false.
                if (isOver) {
                    long finBillCount = Long.parseLong(result.get("ap_finapbill").toString());
                    long busBillCount = Long.parseLong(result.get("ap_busbill").toString());
                    long paidBillCount = Long.parseLong(result.get("ap_paidbill").toString());
                    String confirmTitle = ResManager.loadKDString("期初数据量较大，预计执行时间较长。本次操作将后台执行，执行结果会给操作用户发送消息通知。",
                            "ApInitEdit_12", "fi-ap-formplugin");
                    String periodMsg = ResManager.loadKDString("期初单据数量：", "ApInitEdit_16", "fi-ap-formplugin");
                    String messageFin = ResManager.loadKDString("财务应付单数量：%s", "ApInitEdit_13", "fi-ap-formplugin",
                            finBillCount);
                    String messageBus = ResManager.loadKDString("暂估应付单数量：%s", "ApInitEdit_14", "fi-ap-formplugin", busBillCount);
                    String messagePaid = ResManager.loadKDString("期初预付单数量：%s", "ApInitEdit_15", "fi-ap-formplugin",
                            paidBillCount);
                    String message = periodMsg + messageFin + messageBus + messagePaid;
                    this.getView().showConfirm(confirmTitle, message, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                            new ConfirmCallBackListener("submitCallBack"));
                } else {
                    InitHelper.invokeInitializeOp(getDataPk(), "ap_init", "initinitialize", "submit", true,
                            this.getView(), false);
                }
            }
            return;
        } else {
            return;
        }
        // Shared by the four bill buttons. It opens the chosen list in a new main tab, marked as
        // opening data for the AP system with date filtering, and passes the organization key as
        // initOrg when one is set.
        ListShowParameter lsp = new ListShowParameter();
        Map<String, Object> customParams = new HashMap<>();
        // 设置列表类型
        lsp.setBillFormId(bill);
        lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        lsp.setCaption(title);
        customParams.put("isPeriod", "true");
        customParams.put("dateFilter", Boolean.TRUE);
        customParams.put("bizSystem", "AP");
        if (!ObjectUtils.isEmpty(org)) {
            customParams.put("initOrg", org.getPkValue());
        }
        lsp.setCustomParams(customParams);
        this.getView().showForm(lsp);
    }

    /**
     * Acts only on a Yes result. The two large-volume callback ids pass true as the last argument
     * of the initialization call, and the normal reverse-finish id passes false.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackID = e.getCallBackId();
        boolean isOK = Objects.equals(MessageBoxResult.Yes, e.getResult());
        if (isOK && Objects.equals(callBackID, adjExchCallBack)) {
            InitHelper.invokeInitializeOp(getDataPk(), "ap_init", "initinitialize", "anticloseinit", false, this.getView(),false);
        }else if(isOK && Objects.equals(callBackID, "adjExchCallBackOver")){
            InitHelper.invokeInitializeOp(getDataPk(), "ap_init", "initinitialize", "anticloseinit", false, this.getView(),true);
        }else if(isOK && Objects.equals(callBackID, "submitCallBack")){
            InitHelper.invokeInitializeOp(getDataPk(), "ap_init", "initinitialize", "submit", true, this.getView(),true);
        }
    }

    /**
     * Lists the grid's field keys in grid order, which the positional row values in
     * calcAsstactDetail depend on.
     */
    private TableValueSetter getEntryGridSetter() {
        TableValueSetter vs = new TableValueSetter();
        EntryGrid mainGrid = this.getControl("entryentity");
        List<FieldEdit> fieldEdits = mainGrid.getFieldEdits();
        for (FieldEdit field : fieldEdits) {
            vs.addField(field.getKey());
        }
        return vs;
    }

    /**
     * May return null, which the caller treats as false.
     */
    private Boolean participateInAdjExch(Long orgId) {
        AdjExchService adjExchService = new AdjExchService("ap");
        return adjExchService.getIsParticipateInAdjExch(orgId);
    }

    /**
     * Wraps the current bill's id in a one-element set for the initialization operation calls; the
     * id is cast to Long.
     */
    private Set<Long> getDataPk() {
        Set<Long> ids = new HashSet<>(8);
        Long id = (Long) this.getModel().getValue("id");
        ids.add(id);
        return ids;
    }
}
