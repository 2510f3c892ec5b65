/*
 * Drives the payable bill edit page by answering the platform's form events: registering
 * listeners, creating, copying, loading and binding data, field changes, row add and delete,
 * import, clicks, operations and dialog callbacks. Some work goes to handler objects that are
 * created on first use (property change, click, amount calculation, import). The rest is done by
 * private helpers that set defaults, F7 filters, date ranges, toolbar visibility and warning bars.
 * The events share state through instance fields. initInfo caches the org's initialization
 * settings, and isValidatePass records a failed org check so the toolbar methods can hide buttons.
 * isCopyEntryRow and splitRowMap carry a copy or split request from beforeDoOperation into
 * afterAddRow. Dialog results come back through closedCallBack and confirmCallBack, keyed by the
 * action or callback ids set when each dialog was opened.
 */
package kd.fi.ap.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.PushAndSave;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.BillTypeEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.botp.Push;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.business.fin.ApEditInBulkService;
import kd.fi.ap.enums.BillStatusEnum;
import kd.fi.ap.enums.DiscountModeEnum;
import kd.fi.ap.enums.InvoiceSrcTypeEnum;
import kd.fi.ap.formplugin.bank.helper.BankAccountFormHelper;
import kd.fi.ap.formplugin.bank.impl.HeadBankInfoConsumerImpl;
import kd.fi.ap.formplugin.formservice.fin.FinApBillAmtCalculateHandler;
import kd.fi.ap.formplugin.formservice.fin.FinApBillClickHandler;
import kd.fi.ap.formplugin.formservice.fin.FinApBillFormHelper;
import kd.fi.ap.formplugin.formservice.fin.FinApBillImportHelper;
import kd.fi.ap.formplugin.formservice.fin.FinApBillPlanEntryHelper;
import kd.fi.ap.formplugin.formservice.fin.FinApBillPropertyChangeHandler;
import kd.fi.ap.helper.FinApBillHelper;
import kd.fi.ap.helper.SystemParameterHelper;
import kd.fi.ap.mservice.assign.ApDeleteInvEntryService;
import kd.fi.ap.vo.ApInvDeleteParam;
import kd.fi.arapcommon.business.piaozone.kingdee.ConfigCache;
import kd.fi.arapcommon.business.piaozone.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.arapcommon.enums.BillSrcTypeEnum;
import kd.fi.arapcommon.excecontrol.ExecCtrlHelper;
import kd.fi.arapcommon.form.ArApBaseAllocationPlugin;
import kd.fi.arapcommon.form.FormServiceHelper;
import kd.fi.arapcommon.form.FxLocalAmtHandler;
import kd.fi.arapcommon.formplugin.util.ArApDepartmentF7FilterUtil;
import kd.fi.arapcommon.helper.ArApCorebillHelper;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.ArApOperateCheckHelper;
import kd.fi.arapcommon.helper.ArApSettleTypeHelper;
import kd.fi.arapcommon.helper.ArApWBSHelper;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.BaseDataHelper;
import kd.fi.arapcommon.helper.BizExtendHelper;
import kd.fi.arapcommon.helper.BookDateHelper;
import kd.fi.arapcommon.helper.DiscountAmtHelper;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.helper.LineTypeHelper;
import kd.fi.arapcommon.helper.MaterialFilterHelper;
import kd.fi.arapcommon.helper.OrgHelper;
import kd.fi.arapcommon.helper.PrecisionHelper;
import kd.fi.arapcommon.helper.UnitConvertHelper;
import kd.fi.arapcommon.model.BillModelFactory;
import kd.fi.arapcommon.service.log.LogUtil;
import kd.fi.arapcommon.service.plan.split.PlanRowSplitService;
import kd.fi.arapcommon.service.plan.split.PlanSplitAndFiller;
import kd.fi.arapcommon.service.plan.split.helper.ConditionServiceHelper;
import kd.fi.arapcommon.service.plan.split.helper.PlanSplitSchemeServiceHelper;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.OperationUtils;
import kd.fi.arapcommon.util.StdConfig;
import kd.sdk.fi.ar.extpoint.plan.IPlanRowSplit;

/**
 * description:应付单单据界面插件
 */
public class FinApBillEdit extends ArApBaseAllocationPlugin implements EntryGridBindDataListener {

    /**
     * Name of the client callback queued in afterBindData and after successful status operations.
     * When the client answers, clientCallBack matches this name and runs paySettleWarn, so the
     * settle query happens after the page has rendered rather than during binding.
     */
    private static final String PRE_PAY_SETTLE_WARN = "pre_pay_settle_warn";
    /**
     * Initialization settings for the bill's org, built once by loadInitInfo and reused by every
     * later caller. A later org change within the same plugin instance does not rebuild it.
     */
    private InitHelper initInfo;
    /**
     * Set to false by checkOrgIsInit, checkOrgIsFinished or setHeadValueForCopy when an org check
     * fails, and never set back to true in this class. fillToolBar and fillToolBarForPeriod read
     * it and hide most bill buttons while it is false.
     */
    private boolean isValidatePass = true;
    /**
     * Set to true in beforeDoOperation for copyentryrow and splitrow, only after their checks
     * pass. afterAddRow uses it to choose the copy path for new detail rows and resets it to
     * false. It is also passed to the detail-entry amount calculation.
     */
    private boolean isCopyEntryRow = false;
    /**
     * Invoice and delivery supplier ids fetched on the first ordinary detail row add and reused
     * for later adds. The fetch is repeated only while the map is null or empty.
     */
    private Map<String,Object> suppliersMap;
    /**
     * Created on the first propertyChanged call and reused afterwards, so every field change goes
     * through one handler instance bound to this plugin.
     */
    private FinApBillPropertyChangeHandler propertyChangeHandler;
    /**
     * One instance serves both click and itemClick, created by initClickHandler on first use.
     */
    private FinApBillClickHandler clickAndItemClickHandler;
    /**
     * Built from the view on first use by getAmtCalculateHandler; header and detail recalculations
     * and manual foreign-amount edits all go through it.
     */
    private FinApBillAmtCalculateHandler amtCalculateHandler;
    /**
     * Created only when a local-currency amount is posted back on a bill flagged isfxlocal; it
     * then checks tolerance for later edits.
     */
    private FxLocalAmtHandler fxLocalAmtHandler;
    /**
     * Row-origin values of the row selected for splitrow, filled in beforeDoOperation and copied
     * onto the first new detail row by afterAddRow. That method then clears the map, so later rows
     * of the same add do not receive them.
     */
    private Map<String,Object> splitRowMap =new HashMap<>(16);
    /**
     * Extension proxy for plan row splitting, created once by getPlanSplitPluginProvider and
     * passed into every payment plan recalculation.
     */
    private PluginProxy<IPlanRowSplit> planSplitPlugin;
    /**
     * Import helper built by getImportHelper on first use and shared by the three import events.
     */
    private FinApBillImportHelper importHelper;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        filterBillType();
        filterMaterial();
        filterMaterialVersion();
        filterMeasureUnit();
        filterTaxrate();
        filterPayProperty();
        filterConfiguredCode();
        filterAsstact();
        filterInvoiceBizType();
        addClickListeners(new String[] {"payeebanknum", "settleinfo_view",
                "settleinfo_ignore", "sameinfo_view","sameinfo_ignore", "invasstactinfo_ignore",
                "presettleinfo_view", "presettleinfo_ignore"});
        addClickListeners(new String[]{"corebilltype","corebillno"});
        addItemClickListeners(new String[] { "advcontoolbarap" });

        addItemClickListeners(new String[]{"advcontoolbarap1"});

        // The grid lookup is null-checked, so a layout without detailentry simply gets no bind
        // listener and entryGridBindData never runs.
        EntryGrid entryGrid = this.getView().getControl("detailentry");
        if (entryGrid != null) {
            entryGrid.addDataBindListener(this);
        }
        // Limits the WBS F7 on detail rows using each row's project value.
        ArApWBSHelper.filterF7WBS(this.getControl("wbs"),this.getModel(),"detailentry","project");
        // Puts the shared department filter on the header department F7, based on the current
        // model.
        ArApDepartmentF7FilterUtil.filterDepartment(this.getModel(),(BasedataEdit) this.getControl("department"));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 设置单据头本位币基准币等
        IBillModel model = (IBillModel)getModel();
        BillShowParameter parameter = (BillShowParameter) this.getView().getFormShowParameter();
        // Missing isPeriod in the show parameters means a normal (non initial-balance) bill.
        boolean isPeriod = parameter.getCustomParam("isPeriod") != null
                ? (Boolean) parameter.getCustomParam("isPeriod") : false;
        // 从导入功能导入数据进来，不需要填充默认值
        if(model.isFromImport()){
            return;
        }
        // Must run before the checks below, since they all read org and loadInitInfo needs a
        // non-null org.
        setDefaultOrg();
        // 校验是否有权限的结算组织
        boolean isHasAuthOrg = this.checkHasAuthOrg();
        if (!isHasAuthOrg) {
            return;
        }
        // 校验组织是否已初始化
        boolean isOrgInit = this.checkOrgIsInit();
        if (!isOrgInit) {
            return;
        }
        //设置部门默认值
        ArApDepartmentF7FilterUtil.initDepartment(this.getModel(), "department");
        // Only initial-balance bills are blocked by a finished initialization; normal bills go
        // straight on to defaults.
        if (isPeriod) {
            boolean isOrgFinished = this.checkOrgIsFinished();
            if (isOrgFinished) {
                return;
            }
        }
        // 设置表头默认值
        this.setHeadDefaultValue();
        // Runs after the header defaults so the payment plan is computed from the header values
        // just set, and the header due date is then taken from the plan.
        this.setPlanEntryDefaultValue();

    }

    @Override
    public void afterLoadData(EventObject e) {
        // The duplicate-payment bar starts hidden; sameBillWarn shows it again only if the control
        // service returns matches.
        this.getView().setVisible(false,new String[]{ "sameinfoflex" });
        Object billStatus = this.getModel().getValue("billstatus");
        // Only bills in status A or B are checked for duplicates. The customized control service
        // gets the full data entity and returns a map of bill number lists, which sameBillWarn
        // displays.
        if("B".equals(billStatus) || "A".equals(billStatus)) {
            Map<String, List<String>> sameBillInfo =
                    (Map)ExecCtrlHelper.execCustomizeCtrlService("SZJK-PRE-0023", new HashMap<>(2),
                            new Object[]{this.getModel().getDataEntity(true)});
            sameBillWarn(sameBillInfo);
        }
    }

    @Override
    public void afterCopyData(EventObject e) {
        // Resets a copied bill: header values and amounts are recomputed, premium invoice data is
        // cleared, and invoice rows are dropped. WBS usability and department defaults are then
        // reapplied to the copy.
        super.afterCopyData(e);
        IBillModel model = (IBillModel) getModel();
        // 设置复制数据的默认值
        this.setHeadValueForCopy();
        // 重新设置表头金额及分录金额信息
        this.setHeadAmtAndEntryInfoForCopy();
        //预开发票抵减设置复制数据的默认值
        this.resetPremiumInfo();
        // 复制需要删除发票分录数据
        model.deleteEntryData("inventry");
        ArApWBSHelper.handleWBSCanUse(this.getModel(),"detailentry");
        ArApDepartmentF7FilterUtil.initDepartment(this.getModel(), "department");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IBillModel model = (IBillModel) getModel();
        Boolean isPeriod = (Boolean) model.getValue("isperiod");
        if (isPeriod) {
            this.fillToolBarForPeriod();
        } else {
            this.fillToolBar();
        }
        DynamicObject org = (DynamicObject) model.getValue("org");
        // No org means loadInitInfo cannot run, so all later org-dependent setup is skipped.
        if (ObjectUtils.isEmpty(org)) {
            return;
        }
        // 根据组织加载【初始化设置】
        this.loadInitInfo();
        //修改物料分录按钮
       materialSettleHideButten();
        // 根据组织设置单据日期的控制范围
        if (isPeriod) {
            // Initial-balance bills cap bizdate at the day before the org start date, while normal
            // bills use the current period and plan dates.
            this.setDatePropRangeForPeriod();
        } else {
            this.setDatePropRange();
        }
        //记账日期
        BookDateHelper.setBookDateRange(this.getView(), false);
        if (isPeriod) {
            return;
        }
        // Bills of the ApFin_borr_BT_S type that carry a source bill type cannot be copied from
        // the toolbar.
        String sourceBillType = (String)this.getModel().getValue("sourcebilltype");
        DynamicObject billtype = (DynamicObject)this.getModel().getValue("billtypeid");
        // 有源单的该类型应付单隐藏复制按钮
        if(EmptyUtils.isNotEmpty(sourceBillType) && EmptyUtils.isNotEmpty(billtype)
                && "ApFin_borr_BT_S".equals(billtype.getString("number"))){
            this.getView().setVisible(false, new String[] { "bar_copy" });
        }
        // 结算提示
        this.getView().addClientCallBack(PRE_PAY_SETTLE_WARN);
        // Sets configuredcode and tracknumber visibility from the bill type and the source bill's
        // type.
        this.controlVisibleForMTO();

        // Hides buttons according to the app the entity belongs to, using the shared operation
        // utility.
        OperationUtils.setButtonUnvisibleByAppId(this.getModel().getDataEntityType().getName(),this.getView());

        //设置往来类型Caption
        setAsstactCaption();
        //隐藏税额不计入成本提示栏
        this.getView().setVisible(false,new String[] {"taxdeductionflex"});
        // 往来户与发票开票公司不一致提示
        invAsstactWarn();
        // 设置折扣率精度
        PrecisionHelper.setDiscountRatePrecision(this.getView());
        // Configured list of bill type numbers for which the tax-deduction field is hidden. The
        // match is a substring test on the raw config text, so a config of "X,Y" hides the field
        // for bill type X. A null config always shows the field and runs the mismatch warning.
        String ignoreTypes = StdConfig.get("ignore.billTypes");
        String billTypeNum = this.getModel().getDataEntity().getString("billtypeid.number");
        if(ignoreTypes!=null&& ignoreTypes.contains(billTypeNum)){
            this.getView().setVisible(false, new String[]{"istaxdeduction" });
        }else {
            this.getView().setVisible(true, new String[]{"istaxdeduction" });
            taxDeductionWarn();
        }

    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        // Only the settle-warning callback is handled here; other callback names reach the parent
        // class only.
        super.clientCallBack(e);
        String name = e.getName();
        if (PRE_PAY_SETTLE_WARN.equals(name)) {
            paySettleWarn();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        this.initPropertyChangeHandler();
        this.propertyChangeHandler.propertyChanged(e);
    }

    private void initPropertyChangeHandler() {
        if (this.propertyChangeHandler == null) {
            propertyChangeHandler = new FinApBillPropertyChangeHandler(this);
        }
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        // 应付单明细分录准备删行时
        String entryName = e.getEntryProp().getName();
        if (entryName.equals("detailentry")) {
            this.deleteDetailEntry(e.getRowIndexs());
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        // 应付单明细分录已经删行时
        if (e.getEntryProp().getName().equals("detailentry")) {
            calculatePlanEntryAndSetHeadDueDate();
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String entryName = e.getEntryProp().getName();
        // 应付单明细分录增行时
        if ("detailentry".equals(entryName)) {
            if (this.isCopyEntryRow) {
                for (RowDataEntity row : e.getRowDataEntities()) {
                    // 重新计算复制行的金额
                    this.calculateAllAmtByDetailEntry(row.getRowIndex(), "", BigDecimal.ZERO);
                    // The map is filled only by splitrow, so a plain copyentryrow leaves it empty
                    // and copied rows only get recalculated. The first row processed gets the
                    // values, then the map is cleared.
                    if(!splitRowMap.isEmpty()){
                        this.getModel().setValue("corebilltype",splitRowMap.get("corebilltype"),row.getRowIndex());
                        this.getModel().setValue("corebillno",splitRowMap.get("corebillno"),row.getRowIndex());
                        this.getModel().setValue("corebillid",splitRowMap.get("corebillid"),row.getRowIndex());
                        this.getModel().setValue("corebillentryseq",splitRowMap.get("corebillentryseq"),row.getRowIndex());
                        this.getModel().setValue("corebillentryid",splitRowMap.get("corebillentryid"),row.getRowIndex());
                        this.getModel().setValue("e_conbillentity",splitRowMap.get("e_conbillentity"),row.getRowIndex());
                        this.getModel().setValue("e_conbillnumber",splitRowMap.get("e_conbillnumber"),row.getRowIndex());
                        this.getModel().setValue("e_conbillrownum",splitRowMap.get("e_conbillrownum"),row.getRowIndex());
                        this.getModel().setValue("e_conbillid",splitRowMap.get("e_conbillid"),row.getRowIndex());
                        this.getModel().setValue("e_conbillentryid",splitRowMap.get("e_conbillentryid"),row.getRowIndex());
                        this.getModel().setValue("groupnumber",splitRowMap.get("groupnumber"),row.getRowIndex());
                        this.getModel().setValue("groupseq",splitRowMap.get("groupseq"),row.getRowIndex());
                        this.getModel().setValue("e_sourcebillid",splitRowMap.get("e_sourcebillid"),row.getRowIndex());
                        this.getModel().setValue("e_sourcebillentryid",splitRowMap.get("e_sourcebillentryid"),row.getRowIndex());
                        this.getModel().setValue("e_splitdimensionid",splitRowMap.get("e_splitdimensionid"),row.getRowIndex());
                        splitRowMap.clear();
                    }
                }
            } else {
                // The lookup also writes the suppliers into the page cache through
                // FinApBillHelper; an empty result is fetched again on the next add.
                if (suppliersMap == null || suppliersMap.size() == 0) {
                    suppliersMap = FinApBillHelper.setSuppliersToViewCash(this.getModel(), this.getPageCache());
                }
                Object invoiceSupplierId = suppliersMap.get("invoiceSupplierId");
                Object deliverSupplierId = suppliersMap.get("deliverSupplierId");
                for (RowDataEntity row : e.getRowDataEntities()) {
                    int rowIndex = row.getRowIndex();
                    // An empty id or the string "0" leaves the row's supplier field untouched.
                    if (EmptyUtils.isNotEmpty(invoiceSupplierId) && !"0".equals(invoiceSupplierId)) {
                        this.getModel().setValue("e_invoicesupplierid", invoiceSupplierId, rowIndex);
                    }

                    if (EmptyUtils.isNotEmpty(deliverSupplierId) && !"0".equals(deliverSupplierId)) {
                        this.getModel().setValue("e_deliversupplierid", deliverSupplierId, rowIndex);
                    }
                }
            }
            // Reset only inside the detailentry branch, so adding rows to another entry does not
            // consume a pending copy or split.
            this.isCopyEntryRow = false;
        }
    }

    @Override
    public void initImportData(InitImportDataEventArgs e){
        // Parent initialization runs first, then the import helper prepares its own state from the
        // event.
        super.initImportData(e);
        this.getImportHelper().initImportData(e);
    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e){
        super.beforeImportData(e);
        // The import helper runs its pre-import handling after the parent's.
        this.getImportHelper().beforeImportData(e);
    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        // Post-import handling goes through BizExtendHelper, which receives the import helper and
        // model.
        super.afterImportData(e);
        BizExtendHelper.afterImportDataApExt(e,this.getImportHelper(),this.getModel());
    }

    /**
     * Lazily creates the handler shared by click and itemClick, so both event kinds work against
     * one handler instance.
     */
    private void initClickHandler(){
        if(clickAndItemClickHandler == null){
            clickAndItemClickHandler = new FinApBillClickHandler(this);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        this.initClickHandler();
        this.clickAndItemClickHandler.click(evt);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        this.initClickHandler();
        this.clickAndItemClickHandler.itemClick(evt);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String id = e.getActionId();
        Object returnData = e.getReturnData();
        switch (id) {
            case "refresh":
                this.getView().invokeOperation("refresh");
                break;
            // Any non-null return data counts as confirmation. A transfer-payment bill (istanspay)
            // first asks again with the writeoff callback id, and confirmCallBack then invokes
            // writeoff on Yes. Other bills write off at once.
            case "operationConfirm": {
                if (e.getReturnData() != null) {
                    //转付业务的应付单需确认后再冲销
                    DynamicObject finApBill = this.getModel().getDataEntity();
                    if (finApBill.getBoolean("istanspay")) {
                        this.getView().showConfirm(ResManager.loadKDString("转付业务的财务应付单，冲销操作不可逆，是否继续？", "FinApBillEdit_29", "fi-ap-formplugin", new Object[0]), MessageBoxOptions.OKCancel,new ConfirmCallBackListener("writeoff"));
                    } else {
                        //正常走冲销操作
                        this.getView().invokeOperation("writeoff");
                    }
                }
                break;
            }
            case "editinbulk":
                Map<String,Object> returnMap = (Map)returnData;
                // An empty or null result means the bulk edit was cancelled, and the method
                // returns without changing the bill.
                if(ObjectUtils.isEmpty(returnMap)){
                    return;
                }
                DynamicObjectCollection returnEntrys = (DynamicObjectCollection)returnMap.get("entrys");
                Map<String,List<Integer>> srcEntryRowMap = (Map<String,List<Integer>>)returnMap.get("srcEntryRowMap");
                ApEditInBulkService editInBulkService = new ApEditInBulkService(this.getView(),this.getPluginName());
                // Writes the edited rows back using srcEntryRowMap, which maps entries to the row
                // indexes they came from.
                editInBulkService.returnParent(returnEntrys,srcEntryRowMap);
                // Flag left in the page cache for other code reading iseditinbulk. Allocation
                // details are then recalculated before the whole view is refreshed.
                this.getPageCache().put("iseditinbulk","true");
                this.calculateAllocationDetail();
                this.getView().updateView();
                break;
            case "coreBill":
                // Writes the chosen core bill into detailentry; only that grid is refreshed
                // afterwards.
                ArApCorebillHelper.closeCoreBillF7(this.getModel(), "detailentry", returnData);
                this.getView().updateView("detailentry");
                break;
            case "accountBankCallBack":
            case "freeChoiceCallBack":
            case "assaccount":
                // The three bank dialogs share one path. The consumer writes the chosen account
                // into payeebanknum and the bank into bebank, and the helper reads asstacttype to
                // choose how the return data is interpreted.
                HeadBankInfoConsumerImpl headBankInfoConsumer = new HeadBankInfoConsumerImpl(this.getModel(),"payeebanknum","bebank");
                // 往来类型银行账号、收款银行回写表头相关字段
                BankAccountFormHelper.diffBankInfoSetCallBack(id,"asstacttype",returnData, headBankInfoConsumer);
                break;
            case "ap_totaldiscount":
                Map<String, Object> discountMap = (Map<String, Object>)returnData;
                // 折扣模态框回调
                if(EmptyUtils.isNotEmpty(discountMap)) {
                    this.setEntryDiscountAmt(discountMap);
                }
                break;
            case "ap_totaladjust":
            {
                // Expects a map holding resultMap with the three adjust values and an optional
                // extFiledsMap. All values are passed as strings in operation variables to the
                // billmodify operation. A null result skips the operation.
                Map<String, Map<String, Object>> resultMap = (Map)returnData;
                OperateOption option = OperateOption.create();
                if(resultMap != null){
                    Map<String, Object> adjustMap = resultMap.get("resultMap");
                    // The three adjust keys must exist in adjustMap, since toString is called on
                    // each value without a null check.
                    option.setVariableValue("adjusttotalamt",adjustMap.get("adjusttotalamt").toString());
                    option.setVariableValue("adjusttotaltaxamt",adjustMap.get("adjusttotaltaxamt").toString());
                    option.setVariableValue("adjusttype",adjustMap.get("adjusttype").toString());
                    Map<String, Object> extFiledsMap = resultMap.get("extFiledsMap");
                    if(extFiledsMap != null && extFiledsMap.size() >0){
                        for(Map.Entry<String,Object> entry : extFiledsMap.entrySet()){
                            String key = entry.getKey();
                            Object value = entry.getValue();
                            // Null extra field values are skipped, so only fields that came back
                            // with a value become operation variables.
                            if(value == null){
                                continue;
                            }
                            option.setVariableValue(key,value.toString());
                        }
                    }
                    this.getView().invokeOperation("billmodify",option);
                }
                break;
            }
            default :
                break;
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // Handles confirm dialogs by callback id. isOK is true only for a Yes result, so a cancel
        // or close takes the else branches, which matters for biztype: there a cancel restores the
        // previous business type.
        super.confirmCallBack(e);
        IFormView view = this.getView();
        String callBackID = e.getCallBackId();
        boolean isOK = Objects.equals(MessageBoxResult.Yes, e.getResult());
        if (Objects.equals(callBackID, "writeoff") && isOK) {
            view.invokeOperation("writeoff");
        } else if ("biztype".equals(callBackID)) {
            if (isOK) {
                String type = (String) this.getModel().getValue("asstacttype");
                if("bd_supplier".equals(type)) {
                    DynamicObject supplier = (DynamicObject) this.getModel().getValue("asstact");
                    DynamicObject bizType = (DynamicObject) this.getModel().getValue("biztype");
                    if(!isVmi(bizType,supplier)) {
                        this.getModel().setValue("asstact",null);
                    }
                }
                this.clearEntry();
                this.calculateAllAmtByHead();

            } else {
                String biztypeId = this.getPageCache().get("OLDBIZTYPEID");
                if (StringUtils.isNotEmpty(biztypeId)) {
                    this.getModel().beginInit();
                    this.getModel().setValue("biztype", Long.parseLong(biztypeId));
                    this.getModel().endInit();
                    this.getView().updateView("biztype");
                }
            }
            // The saved business type id is removed whichever answer was given, so a stale value
            // cannot be restored by a later prompt.
            this.getPageCache().remove("OLDBIZTYPEID");
        } else if (Objects.equals(callBackID, "opcheck") && isOK) {
            // The operation key rides in the dialog's custom value. ignoreCheck makes
            // beforeDoOperation skip the operate check once, and the forced run is written to the
            // operation log with the bill number.
            String operateKey = e.getCustomVaule();
            this.getPageCache().put("ignoreCheck", "true");
            view.invokeOperation(operateKey);
            Object billNo = this.getModel().getValue("billno");
            LogUtil.addOpLog("ap_finapbill",billNo,operateKey,"billnos："+billNo+"execute non-standard operations："+operateKey,true);
        } else if ((Objects.equals(callBackID, "isClearInvEntry") || Objects.equals(callBackID, "isClearInvEntryByAsstType"))&& isOK) {
            // Both invoice-clearing prompts carry the new asstact id or asstacttype in the custom
            // value and are handled only on Yes.
            this.changeAsstactToClearInvEntry(callBackID,e.getCustomVaule());
        }
    }

    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        List<RowDataEntity> entities = e.getRows();
        this.controlEnableForMTO(entities);
    }

    /**
     * 清空应付单发票分录，再切换往来户或往来类型
     * @param callBackID 确认框回调标识
     * @param customValue 新的往来户id或往来类型
     */
    private void changeAsstactToClearInvEntry(String callBackID,String customValue) {
            // Collects invoice ids of rows that carry an invoice number and deletes them through
            // the delete service.
            Set<Long> delRowIds = new HashSet<>(64);
            DynamicObjectCollection invEntry = this.getModel()
                    .getDataEntity(true).getDynamicObjectCollection("inventry");
            // Iterates from the end so removing row i does not shift rows not yet visited. For
            // rows [no number, INV-A, no number], index 2 is removed, INV-A's invid is collected,
            // then index 0 is removed.
            for(int i=invEntry.size()-1;i>=0;i--){
                DynamicObject invRow = invEntry.get(i);
                if(ObjectUtils.isEmpty(invRow.getString("i_billno"))){
                    invEntry.remove(i);
                }else {
                    delRowIds.add(invRow.getLong("invid"));
                }
            }
            // With no invoice-backed rows only the in-memory removals happened, so redrawing
            // inventry is enough. Otherwise the service deletes by id against the data entity and
            // a refresh reloads the invoice rows.
            if(delRowIds.isEmpty()) {
                this.getView().updateView("inventry");
            } else{
                //设置参数，存在发票信息走单据操作，走refresh方法，刷新发票分录信息
                ApInvDeleteParam delParam = new ApInvDeleteParam();
                delParam.setByView(true);
                delParam.setDelRowIds(delRowIds);
                ApDeleteInvEntryService deleteInvEntryService = new ApDeleteInvEntryService();
                deleteInvEntryService.initDelParam(delParam);
                deleteInvEntryService.delApInvEntrys(new DynamicObject[]{this.getModel().getDataEntity(true)});
                this.getView().invokeOperation("refresh");
            }

            // isClearInvEntry carries an asstact id, loaded from cache using the current
            // asstacttype as the entity name. An empty asstacttype sets asstact to null. The other
            // callback carries the new asstacttype value itself.
            if("isClearInvEntry".equals(callBackID)){
                Object asstactType = this.getModel().getValue("asstacttype");
                DynamicObject asstact = null;
                if(!ObjectUtils.isEmpty(asstactType)){
                    asstact = BusinessDataServiceHelper
                            .loadSingleFromCache(Long.valueOf(Long.parseLong(customValue)),
                                    String.valueOf(asstactType));
                }
                this.getModel().setValue("asstact",asstact);
            }else{
                // 清空发票分录后继续切换往来类型
                this.getModel().setValue("asstacttype", customValue);
            }
    }

    /**
     * 设置默认组织
     */
    private void setDefaultOrg(){
        // Only fills org when none is set, taking the authorized bank org returned for app ap,
        // entity ap_finapbill and the fixed permission item id. A null result leaves org empty,
        // which checkHasAuthOrg then reports.
        IBillModel model = (IBillModel) this.getModel();
        DynamicObject org = (DynamicObject)model.getValue("org");
        if (ObjectUtils.isEmpty(org)) {
            org = OrgHelper.getAuthorizedBankOrg("ap", "ap_finapbill", "47156aff000000ac");
            if (!ObjectUtils.isEmpty(org)) {
                model.setValue("org", org.getLong("id"));
            }
        }
    }

    /**
     * 校验是否有权限的结算组织，若没有，则提示：没有有权限的结算组织。
     * @return 校验结果
     */
    private boolean checkHasAuthOrg() {
        // Returns false and shows an error when org is still empty after setDefaultOrg. It does
        // not touch isValidatePass.
        boolean checkResult = true;
        IBillModel model = (IBillModel) this.getModel();
        DynamicObject org = (DynamicObject)model.getValue("org");
        if (ObjectUtils.isEmpty(org)) {
            checkResult = false;
            this.getView().showErrorNotification(ResManager.loadKDString("没有有权限的结算组织。",
                "ApFinCoreBillEdit_3", "fi-ap-formplugin"));
        }
        return checkResult;
    }

    /**
     * 校验组织是否已有初始化设置，若没有，则提示维护组织的初始化设置。
     * @return 校验结果
     */
    private boolean checkOrgIsInit() {
        // Loads the org's initialization settings and treats an empty init id as "not set up". It
        // then shows an error naming the org and sets isValidatePass to false so the toolbar hides
        // bill actions.
        boolean checkResult = true;
        this.loadInitInfo();
        if (ObjectUtils.isEmpty(initInfo.getInitId())) {
            IBillModel model = (IBillModel) this.getModel();
            DynamicObject org = (DynamicObject)model.getValue("org");
            this.getView().showErrorNotification(ResManager.loadKDString("请维护组织“%s”的初始化设置。",
                        "FinApBillEdit_0", "fi-ap-formplugin", new Object[] {org.getLocaleString("name").getLocaleValue()}));
            isValidatePass = false;
            checkResult = false;
        }
        return checkResult;
    }

    /**
     * 校验组织【初始化设置】的初始化完成状态是否为“是”，若是，则提示不能新增期初单据。
     *
     * @return 校验结果
     */
    private boolean checkOrgIsFinished() {
        // Returns true when initialization is finished, which means the caller must stop. This is
        // the reverse sense of the other two checks. A missing init id counts as not finished.
        boolean checkResult = false;
        this.loadInitInfo();
        IBillModel model = (IBillModel) this.getModel();
        DynamicObject org = (DynamicObject) model.getValue("org");
        if (initInfo.getInitId() != null && initInfo.isFinishInit()) {
            // 组织“%s”已经初始化完成，不能新增期初单据。
            String msg = ResManager.loadKDString("组织“%s”已经初始化完成，不能新增期初单据。", "FinApPeriodBillEdit_2", "fi-ap-formplugin",
                new Object[] {org.getString("name")});
            this.getView().showErrorNotification(msg);
            isValidatePass = false;
            checkResult = true;
        }
        return checkResult;
    }

    /**
     * 根据组织，加载初始化信息
     */
    private void loadInitInfo() {
        // Built once per plugin instance from the org's primary key against ap_init. The cast to
        // long requires org to be set, so callers run it only after an org check.
        if (initInfo == null) {
            IBillModel model = (IBillModel) this.getModel();
            DynamicObject org = (DynamicObject) model.getValue("org");
            long orgId = (Long) org.getPkValue();
            initInfo = new InitHelper(orgId, "ap_init");
        }
    }

    /**
     * 设置表头本位币基准币等默认值
     */
    private void setHeadDefaultValue() {
        // Writes the isPeriod show parameter into the model first, so the later isperiod read
        // reflects how the page was opened.
        IBillModel model = (IBillModel) this.getModel();
        BillShowParameter parameter = (BillShowParameter) this.getView().getFormShowParameter();
        if(parameter.getCustomParam("isPeriod")!=null){
            model.setValue("isperiod", parameter.getCustomParam("isPeriod"));
        }
        boolean isPeriod = (boolean) model.getValue("isperiod");
        // Initial-balance bills use the org's standard currency as both bill and base currency at
        // rate 1 with the configured rate table. Bill date and rate date are set to the day before
        // the org start date, computed as a one-day offset. Normal bills are filled from the
        // initialization settings by FinApBillFormHelper.
        if (isPeriod) {
            // 本位币
            DynamicObject cur = initInfo.getStandardCurrency();
            model.setValue("currency", cur.getPkValue());
            model.setValue("basecurrency", cur.getPkValue());
            model.setValue("exchangerate", 1);
            model.setValue("exratetable", initInfo.getExrateTable().getPkValue());
            // 获取启用日期的上一天
            Date startDate = initInfo.getStartDate();
            Date lastDay = DateUtils.getLastDay(startDate, 1);
            model.setValue("bizdate", lastDay);
            // 汇率日期
            model.setValue("exratedate", lastDay);
        } else {
            FinApBillFormHelper.createByInit(this.getModel(), this.getPageCache(), initInfo);
        }
        BookDateHelper.setBookDateAndRange(this.getView(), false);
        // A default settle type id of 0 means none is configured, and the field is left as is.
        long settleTypeId = ArApSettleTypeHelper.getDefaultSettleType();
        if (settleTypeId != 0) {
            model.setValue("settlementtype", settleTypeId);
        }
        // An empty pay org is defaulted to the settle org only when that org has fisbankroll set;
        // otherwise it stays empty.
        if (EmptyUtils.isEmpty(model.getValue("payorg"))) {
            DynamicObject org = (DynamicObject) model.getValue("org");
            if (org.getBoolean("fisbankroll")) {
                model.setValue("payorg", org.getPkValue());
            }
        }
        //单据来源类型为‘手工’
        model.setValue("billsrctype", BillSrcTypeEnum.MANUAL.getValue());
        // 匹配并默认拆分方案
        DynamicObject finBill = this.getModel().getDataEntity(true);
        DynamicObject splitScheme = PlanSplitSchemeServiceHelper.matchSingleScheme(finBill);
        model.setValue("splitscheme",splitScheme);
        // 根据表头字段值获取基准日期
        Date basicDate = ConditionServiceHelper.getBasicDate(finBill);
        model.setValue("termsdate",basicDate);
    }


    /**
     * 根据表头数据,设置付款计划默认值
     */
    private void setPlanEntryDefaultValue() {
        // Called for new bills; it shares the plan calculation used after row deletion, copying
        // and discounts.
        calculatePlanEntryAndSetHeadDueDate();
    }

    /**
     * 计算付款计划数据,并按照付款计划数据设置表头到期日
     */
    private void calculatePlanEntryAndSetHeadDueDate() {
        // Passes the view and the split extension proxy, so extensions registered for plan row
        // splitting can take part in the recalculation.
        FinApBillPlanEntryHelper.calculatePlanEntryAndSetHeadDueDate(this.getView(),getPlanSplitPluginProvider());
    }

    private PluginProxy<IPlanRowSplit> getPlanSplitPluginProvider(){
        // Created once and reused, so every plan recalculation in this page uses the same proxy
        // over PlanRowSplitService.
        if(planSplitPlugin == null){
            planSplitPlugin = PluginProxy.create(PlanRowSplitService.getInstance(), IPlanRowSplit.class, "FI_AP_PLANENTRY_SPLIT");
        }
        return planSplitPlugin;
    }

    /**
     * 根据组织设置单据日期的控制范围
     */
    private void setDatePropRange() {
        // Without an init id no ranges are set. Bills flagged as written off first get their
        // bizdate minimum from the source bill.
        if (ObjectUtils.isEmpty(initInfo.getInitId())) {
            return;
        }
        Date currentDate = initInfo.getCurrentDate();
        if (ObjectUtils.isEmpty(currentDate)) {
            currentDate = initInfo.getStartDate();
        }
        // 判断是否为冲销单据，是则设置业务日期范围
        if ((boolean) this.getModel().getValue("iswrittenoff")) {
            this.setWrittenOffBillBizDateRange();
        }
        // An empty bizdate falls back to today, which then serves as the earliest premium due
        // date, header due date and, when configured, plan due date.
        Date bizDate = (Date) this.getModel().getValue("bizdate");
        if (bizDate == null) {
            bizDate = new Date();
        }
        DateEdit premDueDate = (DateEdit)this.getControl("premduedate");
        premDueDate.setMinDate(bizDate);

        // 到期日最早日期
        DateEdit headDueDateControl = (DateEdit)this.getControl("duedate");
        headDueDateControl.setMinDate(bizDate);
        // 存在付款计划时，到期日最早为付款计划最晚到期日
        Date planMaxDuedate = FinApBillPlanEntryHelper.getPlanMaxDuedate(this.getModel());
        if(planMaxDuedate!=null){
            headDueDateControl.setMinDate(planMaxDuedate);
        }

        // 付款计划到期日期范围
        DateEdit planDueDate = (DateEdit)this.getControl("planduedate");
        // The isSetMinDate config is read once per page and kept in the page cache. A missing
        // value or "true" applies the plan due date minimum; any other text such as "false" skips
        // it.
        String isSetMinDate = this.getPageCache().get("isSetMinDate");
        if(StringUtils.isEmpty(isSetMinDate)){
            isSetMinDate = StdConfig.get("isSetMinDate");
            this.getPageCache().put("isSetMinDate",isSetMinDate);
        }
        if(StringUtils.isEmpty(isSetMinDate) || "true".equals(isSetMinDate)){
            planDueDate.setMinDate(bizDate);
        }
        // Plan rows may not fall due after the header due date; an empty header due date gives a
        // null maximum.
        planDueDate.setMaxDate((Date)this.getModel().getValue("duedate"));
    }

    /**
     * 期初单据根据组织设置单据日期的控制范围
     */
    private void setDatePropRangeForPeriod() {
        // Without a start date no ranges are set. Otherwise bizdate is capped at the day before
        // the start date, and the premium, header and plan due dates may not be earlier than
        // bizdate.
        if (initInfo.getStartDate() == null) {
            return;
        }
        Date startDate = initInfo.getStartDate();
        Date lastDay = DateUtils.getLastDay(startDate, 1);
        DateEdit bizdate = (DateEdit)this.getControl("bizdate");
        bizdate.setMaxDate(lastDay);
        Date bizDate = (Date) this.getModel().getValue("bizdate");
        DateEdit premDueDate = (DateEdit)this.getControl("premduedate");
        premDueDate.setMinDate(bizDate);
        DateEdit headDueDate = (DateEdit)this.getControl("duedate");
        headDueDate.setMinDate(bizDate);
        DateEdit planDueDate = (DateEdit)this.getControl("planduedate");
        planDueDate.setMinDate(bizDate);
        planDueDate.setMaxDate((Date)this.getModel().getValue("duedate"));
    }

    /**
     * 冲销单据的业务日期不早于源单的业务日期
     */
    private void setWrittenOffBillBizDateRange() {
        // Reads the source bill's bizdate by the sourcebillid on this bill. If the source bill no
        // longer exists, no minimum is set.
        DateEdit writtenOffBillBizDate = (DateEdit) this.getView().getControl("bizdate");
        long sourcebillid = (long) this.getModel().getValue("sourcebillid");
        DynamicObject srcBill = QueryServiceHelper.queryOne("ap_finapbill", "bizdate",
            new QFilter[] {new QFilter("id", "=", sourcebillid)});
        if (srcBill != null) {
            writtenOffBillBizDate.setMinDate(srcBill.getDate("bizdate"));
        }
    }

    private FinApBillAmtCalculateHandler getAmtCalculateHandler() {
        // Created once from the current view; all header and detail amount recalculations share
        // this handler.
        if (this.amtCalculateHandler == null) {
            amtCalculateHandler = new FinApBillAmtCalculateHandler(this.getView());
        }
        return amtCalculateHandler;
    }

    /**
     * 根据表头字段更改数据后计算其余金额字段
     */
    private void calculateAllAmtByHead() {
        // Recalculates the dependent amount fields after a header change, such as after a business
        // type change clears the rows.
        this.getAmtCalculateHandler().calculateAllAmtByHead();
    }



    /**
     * 根据明细字段变动计算其余金额字段
     *
     * @param index 分录行索引
     * @param changeKey 变动字段
     * @param oldValue 变动前的值
     */
    private void calculateAllAmtByDetailEntry(int index, String changeKey, Object oldValue) {
        // Passes isCopyEntryRow through, so the handler can treat rows made by copy or split
        // differently from edited rows.
        this.getAmtCalculateHandler().calculateAllAmtByDetailEntry(index, changeKey, oldValue,this.isCopyEntryRow);
    }

    /**
     * 手工修改金额时的联动计算
     * @param detailIndex 明细行号
     */
    private void ifFxCalculate(int detailIndex,String key,BigDecimal oldValue,BeforeFieldPostBackEvent e) {
        // Called from beforeFieldPostBack with the row, field key and pre-edit value, so the
        // handler can recalculate linked amounts or cancel the post-back through the event.
        this.getAmtCalculateHandler().ifFxCalculate(detailIndex,key,oldValue,e);
    }

    /**
     * 复制单据后,修改表头字段值
     */
    private void setHeadValueForCopy() {
        // Marks the copy as a manual bill. With an org set, the bill and book dates are moved into
        // a valid range and the base currency is reset to the org's standard currency.
        IBillModel model = (IBillModel)this.getModel();
        model.setValue("billsrctype", BillSrcTypeEnum.MANUAL.getValue());
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        if (org != null) {
            this.loadInitInfo();
            boolean isPeriod = (boolean)model.getValue("isperiod");
            // Copying an initial-balance bill is refused once initialization is finished. The
            // return leaves the whole method, so split scheme and terms date are not re-matched in
            // that case.
            if (isPeriod) {
                // 已完成初始化时不能复制期初单据
                if (initInfo.isFinishInit()) {
                    isValidatePass = false;
                    String msg = ResManager.loadKDString("组织“%s”已经初始化完成，不能复制期初单据。",
                        "FinApPeriodBillEdit_1", "fi-ap-formplugin", new Object[] {org.getString("name")});
                    this.getView().showErrorNotification(msg);
                    return;
                }
                Date startDate = initInfo.getStartDate();
                Date lastDay = DateUtils.getLastDay(startDate, 1);
                model.setValue("exratedate", lastDay);
                model.setValue("bizdate", lastDay);
            } else {
                // A normal copy keeps its bizdate unless it lies before the org's current period
                // date, or the start date if no current date exists. With a current date later
                // than the copied bizdate, bizdate becomes the current date; an empty bizdate is
                // treated as today.
                Date currentDate =
                    ObjectUtils.isEmpty(initInfo.getCurrentDate()) ? initInfo.getStartDate() : initInfo.getCurrentDate();
                Date bizDate = (Date)this.getModel().getValue("bizdate");
                if(bizDate == null){
                    bizDate = new Date();
                }
                model.setValue("bizdate", currentDate.after(bizDate) ? currentDate : bizDate);
            }
            BookDateHelper.setBookDateAndRange(this.getView(), false);
            model.setValue("basecurrency", initInfo.getStandardCurrency().getPkValue());
        }

        // 复制数据后，重新匹配拆分方案
        DynamicObject finBill = model.getDataEntity(true);
        DynamicObject splitScheme = PlanSplitSchemeServiceHelper.matchSingleScheme(finBill);
        model.setValue("splitscheme",splitScheme);
        // 重新取基准日期
        Date basicDate = ConditionServiceHelper.getBasicDate(finBill);
        model.setValue("termsdate",basicDate);
    }

    /**
     * 复制单据后，设置表头及分录的未结算、未核销等金额字段
     */
    private void setHeadAmtAndEntryInfoForCopy() {
        // Sets the copy's open amounts back to the full bill amounts: unsettled, unverified,
        // unlocked and uninvoiced at header and row level. Row base amounts are recomputed from
        // the exchange rate.
        IBillModel model = (IBillModel)this.getModel();
        BigDecimal exchangeRate = (BigDecimal)model.getValue("exchangerate");
        // 表头应付金额
        BigDecimal headTotalPriceTax = (BigDecimal)model.getValue("pricetaxtotal");
        // 表头金额
        BigDecimal headTotalPrice = (BigDecimal)model.getValue("amount");
        // 表头应付金额本位币
        BigDecimal headTotalPriceTaxLocal = (BigDecimal)model.getValue("pricetaxtotalbase");
        // 本位币精度控制
        int basePrecision = ((DynamicObject)model.getValue("basecurrency")).getInt("amtprecision");
        // 汇率方式
        String quotation = (String)model.getValue("quotation");
        // A zero rate forces the multiply branch below, since dividing by zero would throw. Each
        // row's base amount then becomes zero.
        if (exchangeRate.compareTo(BigDecimal.ZERO) == 0) {
            quotation = "0";
        }
        // Header open amounts take the full totals; pricetaxtotal feeds unsettled and uninvoiced,
        // while the tax-exclusive amount feeds unverified.
        model.setValue("unsettleamount", headTotalPriceTax);
        model.setValue("unsettleamountbase", headTotalPriceTaxLocal);
        model.setValue("unverifyamount", headTotalPrice);
        model.setValue("uninvoicedamt", headTotalPriceTax);
        // Provisional due date of today, replaced when calculatePlanEntryAndSetHeadDueDate
        // rebuilds the plan at the end.
        model.setValue("duedate", new Date());

        int detailEntrySize = model.getEntryRowCount("detailentry");
        // 循环获取金额字段进行赋值
        for (int i = 0; i < detailEntrySize; i++) {
            BigDecimal entryTotalPriceTax = (BigDecimal)model.getValue("e_pricetaxtotal", i);
            BigDecimal priceTaxTotalBase;
            // Quotation "1" divides by the rate, any other quotation multiplies, both rounded half
            // up to the base currency precision. With rate 8 and a row total of 100.00 at
            // precision 2, "1" gives 12.50 and the other path gives 800.00.
            if ("1".equals(quotation)) {
                priceTaxTotalBase = entryTotalPriceTax.divide(exchangeRate, basePrecision, RoundingMode.HALF_UP);
            } else {
                priceTaxTotalBase = entryTotalPriceTax.multiply(exchangeRate).setScale(basePrecision, RoundingMode.HALF_UP);
            }
            BigDecimal entryAmount = (BigDecimal)model.getValue("e_amount", i);
            BigDecimal quantity = (BigDecimal)model.getValue("quantity", i);
            BigDecimal baseUnitQty = (BigDecimal)model.getValue("e_baseunitqty", i);
            DynamicObject baseUnit = (DynamicObject)model.getValue("e_baseunit", i);
            // A zero quantity becomes 1 unless the ispresent flag read without a row index is set.
            // Rows without a quantity then still get a usable unverified quantity.
            if ((quantity.compareTo(BigDecimal.ZERO) == 0 || ObjectUtils.isEmpty(quantity))
                && !((boolean)model.getValue("ispresent"))) {
                quantity = BigDecimal.valueOf(1);
                model.setValue("quantity", quantity, i);
            }
            // 计算基本数量
            if ((baseUnitQty.compareTo(BigDecimal.ZERO) == 0 || ObjectUtils.isEmpty(baseUnitQty))
                && !((boolean)model.getValue("ispresent"))) {
                // 换算率
                BigDecimal convertRate = (BigDecimal)this.getModel().getValue("e_unitconvertrate", i);
                if (!ObjectUtils.isEmpty(convertRate) && BigDecimal.ZERO.compareTo(convertRate) != 0) {
                    // 基本数量
                    baseUnitQty = UnitConvertHelper.getBaseunitqty(quantity, convertRate, baseUnit);
                    model.setValue("e_baseunitqty", baseUnitQty, i);
                }
            }
            // Row open quantities and amounts are reset to the full row values; unverified uses
            // the tax-exclusive amount, while unlock, unsettle and uninvoiced use the row total.
            model.setValue("unverifyquantity", quantity, i);
            model.setValue("e_unverifybaseqty", baseUnitQty, i);
            model.setValue("e_unverifyamount", entryAmount, i);

            model.setValue("unlockamt", entryTotalPriceTax, i);
            model.setValue("unsettleamt", entryTotalPriceTax, i);
            model.setValue("unsettleamtbase", priceTaxTotalBase, i);
            model.setValue("e_uninvoicedamt", entryTotalPriceTax, i);
        }
        // Rebuilds the payment plan and header due date from the reset amounts, replacing the
        // provisional due date set above.
        calculatePlanEntryAndSetHeadDueDate();
    }
    /**
     * 复制单据后,源单为预开发票时清空预开发票信息
     */
    private void resetPremiumInfo() {
        // 设置预开发票抵减
        BillShowParameter billShowParameter = (BillShowParameter)this.getView().getFormShowParameter();
        // Looks up the ispremium flag of the bill whose id is the form's pkId. When that bill is a
        // premium invoice bill, the copy's premium rate and amount are zeroed. No pkId or no
        // matching bill leaves them as copied.
        Object pkId = billShowParameter.getPkId();
        if(pkId != null) {
            DynamicObjectCollection finApBills =
                QueryServiceHelper.query("ap_finapbill", "ispremium", new QFilter[]{new QFilter("id", "=", pkId)});
            if(finApBills.size() > 0){
                boolean srcIsPre = finApBills.get(0).getBoolean("ispremium");
                if(srcIsPre) {
                    this.getModel().setValue("premiumrate", 0);
                    this.getModel().setValue("premiumamt", BigDecimal.ZERO);
                }
            }
        }
    }
    /**
     * 往来户过滤，供应商过滤出结算供应商
     */
    private void filterAsstact(){
        // Only supplier-type counterparties are filtered, to suppliers whose bizfunction contains
        // "2". setFilter replaces the list's filter, and other counterparty types open unfiltered.
        ItemClassEdit asstactF7 = (ItemClassEdit) this.getControl("asstact");
        asstactF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            String asstactType = this.getModel().getValue("asstacttype").toString();

            if("bd_supplier".equals(asstactType)){
                QFilter filter = new QFilter("bizfunction", "ilike", "%2%");
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                showParameter.getListFilterParameter().setFilter(filter);
            }
        });
    }

    /**
     * 付款性质过滤
     */
    private void filterPayProperty() {
        // The payment property list is narrowed to entries whose isbasedonamt flag matches the
        // bill's current basis. With no detail rows nothing is filtered.
        BasedataEdit paypropertyF7 = (BasedataEdit) this.getControl("payproperty");
        paypropertyF7.addBeforeF7SelectListener(evt -> {

            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("detailentry");
            if (entryEntity == null || entryEntity.size() < 1) {
                return;
            }

            String srcType = (String) this.getModel().getValue("sourcebilltype");
            String billStatus = (String) this.getModel().getValue("billstatus");

            // For bills from these three source types, the source bill is taken from the first
            // detail row's e_sourcebillid, a string parsed to a Long. Its payment property flag
            // becomes the filter, and a missing source bill adds no filter.
            if ("ap_busbill".equals(srcType) || "ap_finapbill".equals(srcType) || "ar_finarbill".equals(srcType)) {
                // 业务过来的单据
                Long srcId = Long.valueOf((String) this.getModel().getValue("e_sourcebillid", 0));
                QFilter idFilter = new QFilter("id", "=", srcId);

                DynamicObject bill = QueryServiceHelper.queryOne(srcType, "payproperty.isbasedonamt", idFilter.toArray());
                if (bill == null) {
                    return;
                }
                ListFilterParameter lfp = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
                lfp.getQFilters().add(new QFilter("isbasedonamt", "=", bill.getBoolean("payproperty.isbasedonamt")));
            } else {
                // Bills in status A get no filter; in other statuses the header payment property's
                // flag is used. That requires payproperty to be set on the header.
                if (!"A".equals(billStatus)) {
                    // 自己的单据
                    // 单据头付款性质 is based on amount
                    DynamicObject payproperty = (DynamicObject) this.getModel().getValue("payproperty");
                    Boolean isbasedonamt = payproperty.getBoolean("isbasedonamt");

                    ListFilterParameter lfp = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
                    lfp.getQFilters().add(new QFilter("isbasedonamt", "=", isbasedonamt));
                }
            }
        });
    }
    /**
     * 应付单单据类型字段过滤
     */
    private void filterBillType(){
        // Initial-balance bills cannot pick the bill type numbered ApFin_borr_BT_S; normal bills
        // see all types.
        BillTypeEdit billType = (BillTypeEdit)this.getControl("billtypeid");
        billType.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            if((boolean)this.getModel().getValue("isperiod")){
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                QFilter qFilter = new QFilter("number","<>","ApFin_borr_BT_S");
                showParameter.getListFilterParameter().setFilter(qFilter);
            }
        });
    }

    /**
     * 物料字段过滤
     */
    private void filterMaterial() {
        // 根据组织的行类型参数判断是否需要过滤物料
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        // The org is read once at registration; when its line-type parameter returns true, no
        // material filter is added at all. Otherwise the bill type chosen at F7 time decides the
        // material type filter.
        if (!ObjectUtils.isEmpty(org) && LineTypeHelper.getParam(org.getLong("id"), false)) {
            return;
        }
        BasedataEdit materialF7 = (BasedataEdit) this.getControl("material");
        materialF7.addBeforeF7SelectListener(evt -> {
            // 单据类型为空时不过滤
            DynamicObject billtype =  (DynamicObject)this.getModel().getValue("billtypeid");
            if (ObjectUtils.isEmpty(billtype)) { return; }
            QFilter filter = null;
            // Each listed bill type number maps to a material type condition, and any other type
            // number adds no condition. The filter is added to the existing QFilters rather than
            // replacing them.
            if ("ApFin_pur_BT_S".equals(billtype.getString("number")) || "ApFin_product_BT_S".equals(billtype.getString("number"))) {
                filter = new QFilter("materialtype", "in", MaterialFilterHelper.getMaterialTypes());
            } else if ("ApFin_service_BT_S".equals(billtype.getString("number"))) {
                filter = new QFilter("materialtype", "=", "9");
            } else if ("ApFin_purfee_BT_S".equals(billtype.getString("number"))) {
                filter = new QFilter("materialtype", "=", "7");
            } else if ("ap_finapbill_asset_BT_S".equals(billtype.getString("number"))) {
                filter = new QFilter("materialtype", "=", "8");
            }
            if (filter != null) {
                ListFilterParameter parameter = ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter();
                parameter.getQFilters().add(filter);
            }
        });
    }

    /**
     * 计价单位字段过滤
     */
    private void filterMeasureUnit() {
        BasedataEdit measureUnitEdit = (BasedataEdit)this.getControl("measureunit");
        // The unit filter follows the material chosen on the detail row; FormServiceHelper builds
        // it from the material field and entry names.
        FormServiceHelper.addMeasureUnitFilter(getModel(), "material", "detailentry", measureUnitEdit);
    }

    /**
     * 税率字段过滤
     */
    private void filterTaxrate() {
        Date bizdate = (Date) this.getModel().getValue("bizdate");
        // The tax rate filter is built with the bizdate read when listeners are registered.
        BasedataEdit taxrateF7 = (BasedataEdit) this.getControl("taxrateid");
        BaseDataHelper.taxratefilter(bizdate, taxrateF7);
    }

    /**
     * 开票业务类型字段过滤
     */
    private void filterInvoiceBizType() {
        BasedataEdit biztypeF7 = (BasedataEdit) this.getControl("invoicebiztype");
        // The invoice business type list is replaced with a single condition on mulbiz.fbasedataid
        // equal to a fixed id.
        biztypeF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            QFilter filter = new QFilter("mulbiz.fbasedataid", "=", "83bfebc8000002ac");
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(filter);
        });
    }

    /**
     * 应付单明细行删除时，从表头金额合计中减去删除行的金额
     * @param rowIndexs 删除行idx
     */
    private void deleteDetailEntry(int[] rowIndexs) {
        // Reads each deleted row's eight amounts, sums them, and subtracts the sums from the
        // matching header totals. The open header amounts are then reset to the new totals. Header
        // 300 with rows of 100 and 50 deleted gives pricetaxtotal 150, and unsettleamount and
        // uninvoicedamt also become 150.
        IBillModel model = (IBillModel) this.getModel();
        BigDecimal deletePriceTaxTotalSum = BigDecimal.ZERO;
        BigDecimal deleteAmountSum = BigDecimal.ZERO;
        BigDecimal deleteTaxSum = BigDecimal.ZERO;
        BigDecimal deleteAdjustAmountSum = BigDecimal.ZERO;
        BigDecimal deletePriceTaxTotalBaseSum = BigDecimal.ZERO;
        BigDecimal deleteAmoutBaseSum = BigDecimal.ZERO;
        BigDecimal deleteTaxBaseSum = BigDecimal.ZERO;
        BigDecimal deleteAdjustAmountBaseSum = BigDecimal.ZERO;
        // An empty index array leaves every sum at zero, so the header totals are written back
        // unchanged.
        for (int rowIndex : rowIndexs) {
            deletePriceTaxTotalSum = deletePriceTaxTotalSum.add((BigDecimal) model.getValue("e_pricetaxtotal", rowIndex));
            deleteAmountSum = deleteAmountSum.add((BigDecimal) model.getValue("e_amount", rowIndex));
            deleteTaxSum = deleteTaxSum.add((BigDecimal) model.getValue("e_tax", rowIndex));
            deleteAdjustAmountSum = deleteAdjustAmountSum.add((BigDecimal) model.getValue("e_adjustamount", rowIndex));
            deletePriceTaxTotalBaseSum = deletePriceTaxTotalBaseSum.add((BigDecimal) model.getValue("e_pricetaxtotalbase", rowIndex));
            deleteAmoutBaseSum = deleteAmoutBaseSum.add((BigDecimal) model.getValue("e_amountbase", rowIndex));
            deleteTaxBaseSum = deleteTaxBaseSum.add((BigDecimal) model.getValue("e_taxlocalamt", rowIndex));
            deleteAdjustAmountBaseSum = deleteAdjustAmountBaseSum.add((BigDecimal) model.getValue("e_adjustlocalamt", rowIndex));
        }
        BigDecimal priceTaxTotal = ((BigDecimal) model.getValue("pricetaxtotal")).subtract(deletePriceTaxTotalSum);  // 含税合计
        BigDecimal amount = ((BigDecimal) model.getValue("amount")).subtract(deleteAmountSum);   // 无税
        BigDecimal tax = ((BigDecimal) model.getValue("tax")).subtract(deleteTaxSum);
        BigDecimal adjustAmount = ((BigDecimal) model.getValue("adjustamount")).subtract(deleteAdjustAmountSum);
        BigDecimal priceTaxTotalBase = ((BigDecimal) model.getValue("pricetaxtotalbase")).subtract(deletePriceTaxTotalBaseSum);
        BigDecimal amountBase = ((BigDecimal) model.getValue("amountbase")).subtract(deleteAmoutBaseSum);
        // Row field e_taxlocalamt pairs with header field taxlocamt and e_adjustlocalamt with
        // adjustlocalamt; the names differ, so both lists must change together.
        BigDecimal taxBase = ((BigDecimal) model.getValue("taxlocamt")).subtract(deleteTaxBaseSum);
        BigDecimal adjustAmountBase = ((BigDecimal) model.getValue("adjustlocalamt")).subtract(deleteAdjustAmountBaseSum);

        model.setValue("pricetaxtotal",priceTaxTotal);
        model.setValue("amount",amount);
        model.setValue("tax",tax);
        model.setValue("adjustamount",adjustAmount);
        model.setValue("pricetaxtotalbase",priceTaxTotalBase);
        model.setValue("amountbase",amountBase);
        model.setValue("taxlocamt",taxBase);
        model.setValue("adjustlocalamt",adjustAmountBase);

        // The open amounts are set to the new totals rather than reduced by the deleted rows, so
        // any earlier difference between them is replaced.
        model.setValue("unverifyamount",amount);
        model.setValue("unsettleamount",priceTaxTotal);
        model.setValue("uninvoicedamt",priceTaxTotal);
        model.setValue("unsettleamountbase",priceTaxTotalBase);

    }

    /**
     * 往来户与发票开票公司不一致提示
     * 1) 根据组织的发票云配置判断是否需要提示
     * 2) 发票分录的开票公司名称与往来户名称不一致时提示
     */
    private void invAsstactWarn() {
        // The warning applies when the org has no invoice cloud config, or when
        // identicalpartyinvcom is "2" or empty. Any other setting hides the bar. With no org the
        // bar is left as it was and the method returns.
        boolean hasConfigWarn = false;
        DynamicObject org =(DynamicObject) this.getModel().getValue("org");
        if(org != null){
            Set<Long> orgIds = new HashSet<>(1);
            Long orgId = org.getLong("id");
            orgIds.add(orgId);
            Map<Long, DynamicObject> configByOrg = KingdeeInvoiceCloudConfig.getErConfigByOrg(orgIds);
            DynamicObject config = configByOrg.get(orgId);
            hasConfigWarn = EmptyUtils.isEmpty(config) || (config != null && ("2".equals(config.getString("identicalpartyinvcom"))
                    || "".equals(config.getString("identicalpartyinvcom"))));
            if(!hasConfigWarn){
                this.getView().setVisible(Boolean.FALSE,new String[]{"invasstactinfoflex"});
            }
        }

        DynamicObject asstact = (DynamicObject)this.getModel().getValue("asstact");
        // Without an applicable warning or a counterparty there is nothing to compare.
        if(!hasConfigWarn || asstact == null){
            return;
        }
        String asstName = asstact.getString("name");

        DynamicObjectCollection invEntrys = this.getModel().getEntryEntity("inventry");
        for(DynamicObject entry:invEntrys){
            String invAsstName = entry.getString("i_asstactname");
            // Names are compared after trimming both sides, so surrounding spaces do not count as
            // a mismatch. The first mismatching invoice row shows the bar, labelled with the
            // counterparty field's display name, and stops the loop.
            if(!asstName.trim().equals(invAsstName.trim())){
                ItemClassEdit asstactControl = (ItemClassEdit)this.getControl("asstact");
                String msg =  ResManager.loadKDString("应付单%s与发票开票公司不一致。","FinApBillEdit_47", "fi-ap-formplugin", new Object[] {asstactControl.getDisplayName()});
                Label label = (Label) this.getView().getControl("invasstactinfo_labelap");
                label.setText(msg);
                this.getView().setVisible(Boolean.TRUE,new String[]{"invasstactinfoflex"});
                break;
            }
        }

    }

    /**
     * 往来户Caption
     */
    private void setAsstactCaption() {
        // 往来类型
        String asstactType = (String) this.getModel().getValue("asstacttype");
        // Switches the counterparty caption between the supplier label and the default one. This
        // happens only while the field still shows the default caption, so a caption renamed in
        // the layout is kept.
        String customerCaption = ResManager.loadKDString("结算供应商", "FinApBillEdit_36", "fi-ap-formplugin");
        String asstactCaption = ResManager.loadKDString("往来户", "FinApBillEdit_37", "fi-ap-formplugin");
        ItemClassEdit asstact = (ItemClassEdit)this.getControl("asstact");
        String asstName = asstact.getProperty().getDisplayName().getLocaleValue();
        // 字段名称已被改成往来户以外的名称时，不再切换
        if (!asstactCaption.equals(asstName)) {
            return;
        }
        // 调整字段caption
        if ("bd_supplier".equals(asstactType)) {
            asstact.setCaption(new LocaleString(customerCaption));
        } else {
            asstact.setCaption(new LocaleString(asstactCaption));
        }
    }

    /**
     * 根据源单的单据类型控制配置号configuredcode和跟踪号tracknumber的显示
     */
    private void controlVisibleForMTO(){
        // Both fields are shown first, so only bills of type ApFin_borr_BT_S can have them hidden
        // below.
        this.getView().setVisible(true,new String[]{"configuredcode"});
        this.getView().setVisible(true,new String[]{"tracknumber"});
        DynamicObject billtype =  (DynamicObject)this.getModel().getValue("billtypeid");
        if(EmptyUtils.isNotEmpty(billtype) && "ApFin_borr_BT_S".equals(billtype.getString("number"))){
            String sourceBillType = (String)this.getModel().getValue("sourcebilltype");
            Long sourceBillId = (Long)this.getModel().getValue("sourcebillid");
            // With an ap_finapbill source of non-zero id, visibility follows the source bill's
            // type. A source of ApFin_pur_BT_S hides configuredcode but keeps tracknumber;
            // ApFin_product_BT_S keeps both. Any other source hides both.
            if("ap_finapbill".equals(sourceBillType) && sourceBillId != 0){
                DynamicObject bill = QueryServiceHelper.queryOne("ap_finapbill","billtypeid.number",new QFilter[] {new QFilter("id", "=", sourceBillId)});
                String srcBillTypeId = bill.getString("billtypeid.number");
                if(!"ApFin_product_BT_S".equals(srcBillTypeId)){
                    this.getView().setVisible(false,new String[]{"configuredcode"});
                }
                if(!"ApFin_pur_BT_S".equals(srcBillTypeId) && !"ApFin_product_BT_S".equals(srcBillTypeId) && !"ApFin_fee_BT_S".equals(srcBillTypeId) && !"ap_finapbill_asset_BT_S".equals(srcBillTypeId)){
                    this.getView().setVisible(false,new String[]{"tracknumber"});
                }
            }else{
                this.getView().setVisible(false,new String[]{"configuredcode"});
                this.getView().setVisible(false,new String[]{"tracknumber"});
            }
        }

    }

    /**
     * 有源单时配置号/跟踪号不可编辑；源单为收票单且只有一种源单时可编辑。
     * @param entries 当前页签分录集合
     */
    private void controlEnableForMTO(List<RowDataEntity> entries){
        // Bills with a source bill type lock configuredcode and tracknumber on every bound row.
        // Bills without a source leave both editable.
        String sourceBillType = (String)this.getModel().getValue("sourcebilltype");
        if(EmptyUtils.isNotEmpty(sourceBillType)){
            for (int i=0;i<entries.size();i++) {
                // The row index is the entry row index of the i-th bound row, taken from the
                // event's row list.
                this.getView().setEnable(false,entries.get(i).getRowIndex(),new String[]{"configuredcode"});
                this.getView().setEnable(false,entries.get(i).getRowIndex(),new String[]{"tracknumber"});
            }
            // For ap_invoice sources the fields are unlocked again when the BOTP lookup returns a
            // map with exactly one source entry.
            if("ap_invoice".equals(sourceBillType)){
                long billId = (long) this.getModel().getValue("id");
                Map<String, HashSet<Long>> findSourceBills = BOTPHelper.findSourceBills("ap_finapbill", billId);
                if(findSourceBills.size() == 1){
                    for (int i=0;i<entries.size();i++) {
                        this.getView().setEnable(true,entries.get(i).getRowIndex(),new String[]{"configuredcode"});
                        this.getView().setEnable(true,entries.get(i).getRowIndex(),new String[]{"tracknumber"});
                    }
                }
            }
        }
    }

    private boolean isVmi(DynamicObject bizType,DynamicObject asstact){
        // Returns true when either argument is empty, so such cases never clear the counterparty.
        // It returns false only when the supplier, loaded from cache by id, has enablevmi off and
        // the business type domain is "6".
        boolean isMatch = true;
        if(ObjectUtils.isEmpty(bizType) || ObjectUtils.isEmpty(asstact)){
            return isMatch;
        }
        String domain = bizType.getString("domain");
        // 供应商未启用VMI时，不能使用领域为6的业务类型
        DynamicObject supplier = BusinessDataServiceHelper.loadSingleFromCache("bd_supplier", "enablevmi",
            new QFilter[]{new QFilter("id", "=", asstact.getLong("id"))});
        boolean enableVmi = supplier.getBoolean("enablevmi");
        if(!enableVmi && "6".equals(domain)){
            isMatch = false;
        }
        return isMatch;
    }

    /**
     * 根据物料筛选物料版本
     */
    private void filterMaterialVersion() {
        // The version list is limited to versions of the current row's material; with no material
        // the list opens unfiltered.
        BasedataEdit materialVersionF7 = (BasedataEdit) this.getControl("e_materialversion");
        materialVersionF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            // 物料不为空时按物料过滤
            int currentRow = this.getModel().getEntryCurrentRowIndex("detailentry");
            DynamicObject material = (DynamicObject)this.getModel().getValue("material",currentRow);
            if(ObjectUtils.isEmpty(material)){
                return;
            }
            long materialId = material.getLong("id");
            QFilter filter = new QFilter("material", "=", materialId);
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
            listFilterParameter.setFilter(filter);
        });
    }

    private void filterConfiguredCode(){
        // The configured code list is limited by material.id of the current detail row; with no
        // material no filter is set.
        BasedataEdit billTypeF7 = (BasedataEdit) this.getControl("configuredcode");
        billTypeF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            int currentRow = this.getModel().getEntryCurrentRowIndex("detailentry");
            DynamicObject material = (DynamicObject) this.getModel().getValue("material",currentRow);
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            if(EmptyUtils.isNotEmpty(material)) {
                long materialId = material.getLong("id");
                QFilter filter = new QFilter("material.id", "=", materialId);
                ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
                listFilterParameter.setFilter(filter);
            }
       });
    }

    /**
     * 将整单折扣分摊到分录中
     *
     * @param discountMap 整单折扣信息
     */
    private void setEntryDiscountAmt(Map<String, Object> discountMap) {
        // Non-gift rows first lose their own discount and switch to TOTAL mode, and amounts are
        // recalculated. The helper then spreads the whole-bill discount over the rows, and amounts
        // are recalculated again. Plan and allocation are refreshed last.
        IDataModel m = this.getModel();
        DynamicObjectCollection entrys = m.getEntryEntity("detailentry");
        // With no detail rows the discount is not applied, but the amount, plan and allocation
        // areas are still redrawn.
        if(entrys!=null&&entrys.size()>0) {
            DiscountAmtHelper discountService = new DiscountAmtHelper();

            for(int i=0; i<entrys.size(); i++) {
                DynamicObject entry = entrys.get(i);
                boolean isPresent = entry.getBoolean("ispresent");
                // Gift rows keep their discount fields and are left to the helper's own rules.
                if(!isPresent) {// 非赠品行先清空折扣额
                    entry.set("discountamount", BigDecimal.ZERO);
                    entry.set("discountmode", "TOTAL");
                }
            }
            discountService.calculateAllAmtByDetailEntry("ap_finapbill", entrys, m);

            // 更新到分录
            discountService.setEntryDiscountAmt(BillModelFactory.getModel("ap_finapbill"), m, discountMap, entrys);

            discountService.calculateAllAmtByDetailEntry("ap_finapbill", entrys, m);
            this.getView().updateView("detailentry");
            calculatePlanEntryAndSetHeadDueDate();
            // 核算维度金额分摊
            this.calculateAllocationDetail();
        }
        this.getView().updateView("fs_amountinfo");
        this.getView().updateView("detailentry");
        this.getView().updateView("planentity");
        this.getView().updateView("allocationentry");
        // 重新设置折扣率精度
        PrecisionHelper.setDiscountRatePrecision(this.getView());
    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        super.beforeFieldPostBack(e);
        Control source = (Control)e.getSource();
        String key = source.getKey();
        Object value = e.getValue();
        int i = e.getRowIndex();
        // A row index of -1 skips the whole switch.
        if (i != -1) {
            IDataModel m = this.getModel();
            boolean isFXPriceTotal = (boolean)m.getValue("isfxpricetaxtotal");
            boolean isFX = (boolean)m.getValue("isfx");
            boolean isFxLocal = (boolean)m.getValue("isfxlocal");
            switch (key) {
                case "discountrate":
                    if (value != null) {
                        this.verifDiscount(new BigDecimal(value.toString()), i, e);
                    }
                    break;
                case "currency":
                case "exratetable":
                case "exratedate":
                    this.verifHeadNull(value, key, e);
                    break;
                case "e_pricetaxtotal":
                case "e_amount":
                case "e_tax":
                case "e_adjustamount":
                    // Manual edits of row amounts are recalculated only when isfxpricetaxtotal or
                    // isfx is set; otherwise the value posts back normally.
                    if(!isFXPriceTotal && !isFX) {
                        break;
                    }
                    Object oldValue = m.getValue(key,i);
                    this.ifFxCalculate(i,key, (BigDecimal) oldValue,e);
                    break;
                case "e_amountbase":
                case "e_taxlocalamt":
                    // With isfxlocal set, an edited local amount is checked against the amount
                    // computed from the exchange rate. An empty value is checked as zero.
                    if(isFxLocal) {
                        if(fxLocalAmtHandler == null) {
                            this.fxLocalAmtHandler = new FxLocalAmtHandler("ap_finapbill");
                        }
                        BigDecimal newValue = !ObjectUtils.isEmpty(value) ? new BigDecimal(e.getValue().toString()) : BigDecimal.ZERO;
                        boolean overRange = fxLocalAmtHandler.getFormToleranceServiceResult(i, key, newValue,this.getModel());
                        // Outside the tolerance the error names the bill number and the 1-based
                        // row, so row index 0 reads as row 1. The field is redrawn and the
                        // post-back cancelled.
                        if(overRange){
                            String message = String.format(ResManager.loadKDString( "单据编号“%1$s”："
                                            + "明细第%2$s行，金额本位币、税额本位币、应付金额本位币与按汇率计算的值差异超过容差范围，"
                                            + "请修改（路径：基础服务云>基础资料>财务数据>容差方案）。"
                                    , "FinApBillEdit_56", "fi-ap-formplugin"),this.getModel().getValue("billno"),i+1);
                            this.getView().showErrorNotification(message);
                            this.getView().updateView(key,i);
                            e.setCancel(true);
                        }
                    }
                    break;

                default:
                    break;
            }
        }
        // A counterparty type change with invoice rows present is always cancelled here. If every
        // invoice row came from invoice collection, a confirm dialog carries the new type in its
        // custom value, and changeAsstactToClearInvEntry applies it on Yes. If even one row has
        // another source the change is refused.
        if("asstacttype".equals(key)){
            DynamicObjectCollection invoiceEntries = this.getModel().getEntryEntity("inventry");
            if(invoiceEntries.size()>0) {
                List<DynamicObject> collectRows = invoiceEntries.stream()
                        .filter(invEntry -> InvoiceSrcTypeEnum.INVOICECOLLECT.getValue().equals(invEntry.getString("i_srctype")))
                        .collect(Collectors.toList());
                if (collectRows.size() == invoiceEntries.size()) {
                    this.getView()
                            .showConfirm(ResManager.loadKDString("切换“往来类型”会清空发票明细行所有发票信息，是否继续？", "FinApBillEdit_52", "fi-ap-formplugin", new Object[0]), null,
                                    MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                                    new ConfirmCallBackListener("isClearInvEntryByAsstType"), null, String.valueOf(value));
                    e.setCancel(true);
                    this.getView().updateView(key);
                } else {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("存在“行来源”不全为“发票采集”的发票行，不允许切换“往来类型”。", "FinApBillEdit_53",
                                    "fi-ap-formplugin", new Object[0]));
                    e.setCancel(true);
                    this.getView().updateView(key);
                }
            }
        }
    }

    /**
     * An empty currency, rate table or rate date is refused and the field redrawn with its
     * previous value.
     */
    private void verifHeadNull(Object value, String key, BeforeFieldPostBackEvent e) {
        if(value==null) {
            e.setCancel(true);
            this.getView().updateView(key);
        }
    }

    /**
     * A negative value is refused in every mode. In PERCENT mode a rate of exactly 100 is refused
     * when ispricetotal is set, because the price cannot be back-calculated. Any rate above 100,
     * such as 100.5, is also refused.
     */
    private void verifDiscount(BigDecimal value, int i, BeforeFieldPostBackEvent e) {
        if(value.compareTo(BigDecimal.ZERO)<0) {
            this.getView()
                    .showMessage(ResManager.loadKDString("请录入正数。", "FinApBillEdit_4", "fi-ap-formplugin",
                            new Object[0]));
            e.setCancel(true);
            this.getView().updateView("discountrate", i);
            return;
        }

        if(DiscountModeEnum.PERCENT.getValue().equals(this.getModel().getValue("discountmode"))) {
            if(value.compareTo(new BigDecimal(100))==0 && (boolean)this.getModel().getValue("ispricetotal")) {

                this.getView().showMessage(ResManager.loadKDString("折扣方式为折扣率(%)时，单位折扣(率)为100，无法反算单价，请修改","FinApBillEdit_25",
                    "fi-ap-formplugin", new Object[0]));
                e.setCancel(true);
                this.getView().updateView("discountrate",i);
                return;
            }

            if(value.compareTo(new BigDecimal(100))>0) {
                this.getView().showMessage(ResManager.loadKDString("请录入不超过100的数字。", "FinApBillEdit_5",
                        "fi-ap-formplugin", new Object[0]));
                e.setCancel(true);
                this.getView().updateView("discountrate",i);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Runs the checks tied to each operation key and cancels the operation through args when
        // one fails. Copy and split also prime the state that afterAddRow reads.
        super.beforeDoOperation(args);
        // ignoreCheck is set by the opcheck confirm and cleared here after one use, so exactly one
        // operation skips the operate check.
        String ignoreCheck = this.getPageCache().get("ignoreCheck");
        if (Objects.equals("true", ignoreCheck)) {
            this.getPageCache().put("ignoreCheck", null);
        } else {
            //按钮操作校验
            ArApOperateCheckHelper.operateCheck(this.getView(), args,"SZJK-PRE-0057");
        }
        AbstractOperate op = (AbstractOperate)args.getSource();
        // Push operations pass the bill id set to the customized control service; its return value
        // is not used here.
        if(op instanceof Push || op instanceof PushAndSave) {
            Long pkValue = this.getModel().getDataEntity().getLong("id");
            Set<Long> billIds = new HashSet<>(1);
            billIds.add(pkValue);
            ExecCtrlHelper.execCustomizeCtrlService("SZJK-PRE-0018", null, new Object[]{billIds});
        }
        String key = op.getOperateKey();
        // Push operations check the supplier's payment hold; save and submit check plan totals
        // against the header.
        if("pushpayapply".equals(key) || "push".equals(key)) {
            //下推付款申请要加上付款冻结的校验，校验失败则提示
            //下推付款单要加上付款冻结的校验，校验失败则提示
            checkPayhold(key, args);
        } else if(op instanceof Save || op instanceof Submit) {
            checkAmount(args);
        }

        if("copyentryrow".equals(key)) {
            EntryGrid grid = this.getControl("detailentry");
            int length = grid.getSelectRows().length;
            // Only a single selected row can be copied; zero or several selected rows cancel the
            // operation.
            if (length != 1){
                this.getView().showTipNotification(ResManager.loadKDString( "请选择单行分录复制。","EntryCopyMsg_0",
                        "fi-ap-formplugin"));
                args.setCancel(true);
                return;
            }
            int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("detailentry");
            boolean isPriceTotal = (boolean)this.getModel().getValue("ispricetotal");
            String discountType = (String)this.getModel().getValue("discountmode", entryCurrentRowIndex);
            BigDecimal discountRate = (BigDecimal)this.getModel().getValue("discountrate", entryCurrentRowIndex);
            boolean isPresent = (boolean)this.getModel().getValue("ispresent", entryCurrentRowIndex);
            //折扣方式是单位折扣（率）为100%的时候不允许复制
            if(isPriceTotal && "PERCENT".equals(discountType) && new BigDecimal("100").compareTo(discountRate) == 0 && !isPresent) {
                this.getView().showErrorNotification(ResManager.loadKDString( "折扣方式为折扣率(%)时，单位折扣(率)为100，无法反算含税单价，请修改",
                        "PriceTaxTotalCalculator_0",
                        "fi-arapcommon"));
                args.setCancel(true);
                return;
            }
            // Set only after both checks pass, so a cancelled copy never leaves the flag set for
            // the next row add.
            this.isCopyEntryRow = true;
        }
        if("splitrow".equals(key)) {
            EntryGrid grid = this.getControl("detailentry");
            int[] selectRows = grid.getSelectRows();
            // Only a single selected row can be split. The split reuses the copy path in
            // afterAddRow, with the row-origin values cached here.
            if(selectRows.length!=1){
                this.getView().showTipNotification(ResManager.loadKDString("请选择单行分录拆分。","FinApBillEdit_54", "fi-ap-formplugin",new Object[0]));
                args.setCancel(true);
                return;
            }
            this.isCopyEntryRow = true;
            // 缓存行来源相关字段值
            splitRowMap.put("corebilltype",this.getModel().getValue("corebilltype",selectRows[0]));
            splitRowMap.put("corebillno",this.getModel().getValue("corebillno",selectRows[0]));
            splitRowMap.put("corebillid",this.getModel().getValue("corebillid",selectRows[0]));
            splitRowMap.put("corebillentryseq",this.getModel().getValue("corebillentryseq",selectRows[0]));
            splitRowMap.put("corebillentryid",this.getModel().getValue("corebillentryid",selectRows[0]));
            splitRowMap.put("e_conbillentity",this.getModel().getValue("e_conbillentity",selectRows[0]));
            splitRowMap.put("e_conbillnumber",this.getModel().getValue("e_conbillnumber",selectRows[0]));
            splitRowMap.put("e_conbillrownum",this.getModel().getValue("e_conbillrownum",selectRows[0]));
            splitRowMap.put("e_conbillid",this.getModel().getValue("e_conbillid",selectRows[0]));
            splitRowMap.put("e_conbillentryid",this.getModel().getValue("e_conbillentryid",selectRows[0]));
            splitRowMap.put("groupnumber",this.getModel().getValue("groupnumber",selectRows[0]));
            splitRowMap.put("groupseq",this.getModel().getValue("groupseq",selectRows[0]));
            splitRowMap.put("e_sourcebillid",this.getModel().getValue("e_sourcebillid",selectRows[0]));
            splitRowMap.put("e_sourcebillentryid",this.getModel().getValue("e_sourcebillentryid",selectRows[0]));
            splitRowMap.put("e_splitdimensionid",this.getModel().getValue("e_splitdimensionid",selectRows[0]));
        }

        // 校验付款计划增行
        if("newplanentry".equals(key)){
            DynamicObjectCollection planEntrys = this.getModel().getEntryEntity("planentity");
            Set<Integer> splitDimensionIds =
                planEntrys.stream().map(e->e.getInt("p_splitdimensionid")).collect(Collectors.toSet());
            // Adding a plan row is refused once plan rows hold more than one split dimension id.
            // Rows with dimension ids {0, 1} block the add, while rows that all share 0 allow it.
            if(splitDimensionIds.size() > 1){
                this.getView().showErrorNotification(ResManager.loadKDString("付款计划已按照核心单据号或拆分方案拆分，不允许增行。","FinApBillEdit_49", "fi-ap-formplugin",new Object[0]));
                args.setCancel(true);
            }
        }
        if("deleteplanentry".equals(key)){
            int currentrow = this.getModel().getEntryCurrentRowIndex("planentity");
            DynamicObjectCollection planEntrys = this.getModel().getEntryEntity("planentity");
            int p_splitdimensionid =
                ((DynamicObject)planEntrys.get(currentrow)).getInt("p_splitdimensionid");
            List<DynamicObject> cureentSplitDimensionIds =
                planEntrys.stream().filter(e->e.getInt("p_splitdimensionid") == p_splitdimensionid).collect(Collectors.toList());
            if(cureentSplitDimensionIds.size() == 1){
                this.getView().showErrorNotification(ResManager.loadKDString("相同拆分维度的付款计划行不允许全部删除。","FinApBillEdit_50", "fi-ap-formplugin",new Object[0]));
                args.setCancel(true);
            }

        }
    }

    /**
     * Only bills whose settlestatus is unsettle are checked. The sum of planpricetax over all plan
     * rows must equal the header pricetaxtotal; compareTo ignores scale, so 100.00 and 100 match.
     * The message names the operation, save or submit.
     */
    private void checkAmount(BeforeDoOperationEventArgs args) {
        String settlestatus = (String)this.getModel().getValue("settlestatus");
        if (!"unsettle".equals(settlestatus)) {
            return;
        }
        BigDecimal sumpricetax = (BigDecimal)this.getModel().getValue("pricetaxtotal"); 
        BigDecimal pricetax = BigDecimal.ZERO;   
        int count = this.getModel().getEntryRowCount("planentity");  
        Object source = args.getSource();
        String operte = ResManager.loadKDString("提交", "FinApBillEdit_6", "fi-ap-formplugin", new Object[0]);
        if (source instanceof Save) {
            operte = ResManager.loadKDString("保存", "FinApBillEdit_7", "fi-ap-formplugin", new Object[0]);
        }
        for(int i = 0; i < count; i++) {
            pricetax = pricetax.add((BigDecimal)this.getModel().getValue("planpricetax", i));
        }
        if (sumpricetax.compareTo(pricetax) !=0) {
            this.getView().showErrorNotification(ResManager.loadKDString("付款计划中“应付金额”合计与整单“应付金额”一致才能%s，请修改后重试。", "FinApBillEdit_8", "fi-ap-formplugin", new Object[] {operte}));
            args.setCancel(true);
            return;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Updates the page after an operation ends: toolbar and status refresh, follow-up dialogs,
        // success messages and warning bars. It also reapplies the app-based button visibility at
        // the end of every operation.
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // 状态变化的操作后刷新工具栏
        if ("submit".equals(key) || "unsubmit".equals(key) || "save".equals(key) || "unaudit".equals(key)
                || "audit".equals(key)) {
            this.fillToolBar();
            if (operationResult.isSuccess()) {
                this.getView().addClientCallBack(PRE_PAY_SETTLE_WARN);
            }
        }
        //转付成功后打开转付界面
        if("transpay".equals(key) && operationResult.isSuccess()){
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("transferpaybill");
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            fsp.setCustomParam("pkIds", operationResult.getSuccessPkIds());
            CloseCallBack closeCallBack = new CloseCallBack(this,"refresh");
            fsp.setCloseCallBack(closeCallBack);
            this.getView().showForm(fsp);
        }
        //全部转付界面关闭后刷新
        if("transferall".equals(key) && operationResult.isSuccess()){
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("ap_transferall");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParam("pkIds", operationResult.getSuccessPkIds());
            showParameter.setCloseCallBack(new CloseCallBack(this, "refresh"));
            this.getView().showForm(showParameter);
        }
        if("unaudit".equals(key)) {
            // 更新状态栏
            this.getView().invokeOperation("refresh");
        }
        //审核事件
        if ("audit".equals(key)) {
            // The operation message invoice_is_null selects the longer success text about the
            // tax-deduction flag. The platform's own message is suppressed so only one notice
            // appears.
            if (operationResult.isSuccess()) {
                if("invoice_is_null".equals(operationResult.getMessage())){
                    this.getView().showSuccessNotification(ResManager.loadKDString( "审核成功，"
                            + "并根据应付单的“税额不计入成本”标识更新了收票单的“税额不计入成本”标识。", "FinApBillEdit_17", "fi-ap-formplugin"));
                }else{
                    this.getView().showSuccessNotification(ResManager.loadKDString( "审核成功。", "FinApBillEdit_18", "fi-ap-formplugin"));
                }
                operationResult.setShowMessage(false);
            }
            // 更新状态栏
            this.getView().invokeOperation("refresh");
        }
        if("assign".equals(key) && operationResult.isSuccess()) {
            // The flag is read from ConfigCache and removed after the tip is shown, so the notice
            // appears once per flag set.
            String finBillUpdateTaxDeduction = (String) ConfigCache
                    .get("finBillUpdateTaxDeduction", "finBillUpdateTaxDeduction", String.class);
            if ("true".equals(finBillUpdateTaxDeduction)) {
                this.getView().showSuccessNotification(ResManager.loadKDString( "已根据组织的纳税资质和发票类别更新发票的“税额不计入成本”标识，请注意。",
                        "FinApBillEdit_19", "fi-ap-formplugin"));
                operationResult.setShowMessage(false);
                // 提示完后清除缓存
                ConfigCache.remove("finBillUpdateTaxDeduction","finBillUpdateTaxDeduction");
            }
            // A non-empty supplier warning is shown for 10000 ms after a successful assign.
            String waring = FinApBillHelper.supplierWarnTips("ap_finapbill",operationResult.getSuccessPkIds(),key);
            if(StringUtils.isNotEmpty(waring)){
                this.getView().showSuccessNotification(waring, Integer.valueOf(10000));
            }
        }
        if("unsubmit".equals(key)){
            // 更新状态栏
            this.getView().invokeOperation("refresh");
        }


        // Save and submit always redraw the allocation entry, and reload the bill only when the
        // operation succeeded.
        if(Arrays.asList("save","submit").contains(key)){
            this.getView().updateView("allocationentry");
            if(operationResult.isSuccess()){
                this.getView().invokeOperation("refresh");
            }
        }

        // Any operation other than refresh hides the duplicate-payment bar; save and submit then
        // re-run the duplicate check and may show it again.
        if (!"refresh".equals(key)) {
            this.getView().setVisible(false,new String[]{ "sameinfoflex" });
        }
        if("submit".equals(key) || "save".equals(key)) {
            Map<String, List<String>> sameBillInfo =
                    (Map)ExecCtrlHelper.execCustomizeCtrlService("SZJK-PRE-0023", new HashMap<>(2), new Object[]{this.getModel().getDataEntity(true)});
            sameBillWarn(sameBillInfo);
        }
        // After a successful submit, control service messages are joined one per line and shown
        // for 30000 ms, followed by any supplier warning.
        if("submit".equals(key) && operationResult.isSuccess()) {
            List<Object> billIds = operationResult.getSuccessPkIds();
            List<String> warnMessageMap =
                    (List<String>)ExecCtrlHelper.execCustomizeCtrlService("SZJK-PRE-0066", new ArrayList<>(16),
                            new Object[]{billIds});
            if(!ObjectUtils.isEmpty(warnMessageMap)){
                this.getView().showTipNotification(org.apache.commons.lang.StringUtils.join(warnMessageMap,"\n"), Integer.valueOf(30000));
            }

            String waring = FinApBillHelper.supplierWarnTips("ap_finapbill", billIds, key);
            if(StringUtils.isNotEmpty(waring)){
                this.getView().showSuccessNotification(waring, Integer.valueOf(10000));
            }
        }
        if("assignsave".equals(key) && operationResult.isSuccess()) {
            List<Object> billIds = operationResult.getSuccessPkIds();
            String waring = FinApBillHelper.supplierWarnTips("ap_finapbill", billIds, key);
            if(StringUtils.isNotEmpty(waring)){
                this.getView().showSuccessNotification(waring, Integer.valueOf(10000));
            }
        }
        // Removing a plan row changes the plan's local amounts, so they are recalculated from the
        // remaining rows.
        if("deleteplanentry".equals(key)) {
            PlanSplitAndFiller.reCalculatePlanEntryLocalAmount(this.getView());
        }

        OperationUtils.setButtonUnvisibleByAppId(this.getModel().getDataEntityType().getName(),this.getView());
    }

    /**
     * 单据工具栏按钮显示控制
     */
    private void fillToolBar() {
        // Starts by hiding the status-dependent buttons, then shows those that fit the current
        // status. If validation failed, more buttons, including print, are hidden and no status
        // buttons are shown.
        IFormView view = this.getView();
        view.setVisible(false, "bar_new", "bar_save", "bar_submit", "bar_unsubmit", "bar_del",
            "bar_audit", "bar_unaudit", "bar_track", "bar_generatevoucher", "bar_assign", "bar_antiassign",
            "bar_adjust", "bar_collect","calculatetaxcbtn");
        if (!isValidatePass) {
            view.setVisible(false, "bar_new", "bar_save", "bar_submit", "bar_unsubmit", "bar_submitandnew","bar_del",
                    "bar_print", "bar_audit", "bar_unaudit", "bar_track", "bar_generatevoucher", "bar_draw","calculatetaxcbtn");
            return;
        } else {
            view.setVisible(true, "bar_new", "bar_track", "bar_collect");
            view.setEnable(true, "bar_audit");
        }
        String billStatus = (String)this.getModel().getDataEntity().getString("billstatus");
        // Status values come from BillStatusEnum, so saved, submitted and audited bills each get
        // their own button set; other statuses keep only the common buttons.
        if (billStatus.equals(BillStatusEnum.SAVE.getValue())) {
            view.setVisible(true, "bar_save", "bar_submit", "bar_del", "bar_submitandnew");
            view.setVisible(false, "bar_settle");
            view.setEnable(true, "bar_submit");
        } else if (billStatus.equals(BillStatusEnum.SUBMIT.getValue())) {
            view.setVisible(true, "bar_submit", "bar_unsubmit", "bar_assign", "bar_audit", "bar_antiassign");
            view.setEnable(false, "bar_submit");

            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            // When the org's ap_016 parameter is on, a submitted bill can settle, and the push,
            // write-off, liquidate and transfer entries are hidden.
            boolean submitSettle = SystemParameterHelper.getParameterBoolean(org.getLong("id"), "ap_016");
            if (submitSettle) {
                view.setVisible(true, "bar_settle");
                view.setVisible(false, "payapply", "push", "tblwriteoff", "liquidate", "transferpay","transferall");
            }
            view.setVisible(false,"calculatetaxcbtn");
        } else if (billStatus.equals(BillStatusEnum.AUDIT.getValue())) {
            view.setVisible(true, "bar_assign", "bar_antiassign", "bar_adjust", "bar_generatevoucher", "bar_audit",
                "bar_track", "bar_unaudit", "bar_settle", "payapply", "push", "tblwriteoff", "liquidate","transferpay","transferall");
            view.setEnable(false, "bar_audit");
            view.setVisible(false,"calculatetaxcbtn");
        }
        // Written-off bills never show submit, submit-and-new or unaudit, whatever their status.
        if((boolean)this.getModel().getValue("iswrittenoff")) {
            this.getView().setVisible(false, "bar_submit", "bar_unaudit", "bar_submitandnew");
        }
    }

    /**
     * 期初单据工具栏按钮显示控制
     */
    private void fillToolBarForPeriod() {
        // Same pattern as fillToolBar but with the button sets used for initial-balance bills; the
        // assign button is always hidden at the end.
        IFormView view = this.getView();
        view.setVisible(false, "bar_new", "bar_save", "bar_submit", "bar_unsubmit", "bar_submitandnew", "bar_del",
            "bar_print", "bar_audit", "bar_unaudit", "bar_track", "bar_generatevoucher", "bar_save4writeoff",
            "bar_freeze", "bar_unfreeze");
        if (!isValidatePass) {
            view.setVisible(false, "bar_new", "bar_save", "bar_submit", "bar_unsubmit", "bar_submitandnew", "bar_del",
                "bar_print", "bar_audit", "bar_unaudit", "bar_track", "bar_generatevoucher", "bar_save4writeoff",
                "bar_collect");
            return;
        } else {
            view.setVisible(true, "bar_new", "bar_track");
        }
        String billStatus = (String)this.getModel().getDataEntity().getString("billstatus");
        if (billStatus.equals(BillStatusEnum.SAVE.getValue())) {
            view.setVisible(true, "bar_save", "bar_submit", "bar_unsubmit", "bar_del", "bar_submitandnew");
            view.setEnable(true, "bar_submit");
        } else if (billStatus.equals(BillStatusEnum.SUBMIT.getValue())) {
            view.setVisible(true, "bar_audit", "bar_submit", "bar_unsubmit");
            view.setVisible(false, "bar_track", "bar_more");
        } else if (billStatus.equals(BillStatusEnum.AUDIT.getValue())) {
            this.getView().setVisible(true, "bar_generatevoucher");
            view.setVisible(true, "bar_unaudit");
            view.setVisible(true, "bar_track");
            view.setVisible(true, "bar_unaudit");
            view.setVisible(false, "bar_new");
        }
        if((boolean)this.getModel().getValue("iswrittenoff")) {
            view.setVisible(false, "bar_submit", "bar_unaudit");
        }
        view.setVisible(false, "bar_assign");
    }

    /**
     * 切换业务类型时清空分录数据
     */
    private void clearEntry() {
        // Removes all sub-entry and detail rows, then adds one empty detail row so the grid still
        // has a row to edit.
        this.getModel().deleteEntryData("subentryentity");
        this.getModel().deleteEntryData("detailentry");
        this.getModel().createNewEntryRow("detailentry");
    }

    /**
     * 查询能与本单结算的付款单和预付款单，在提示栏中显示笔数和金额
     */
    private void paySettleWarn() {
        // Both settle bars start hidden and are shown only when matching payment bills are found.
        this.getView().setVisible(false, "settleinfoflex");
        this.getView().setVisible(false, "presettleinfoflex");
        // 结算组织
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        // 参数ap_016：提交后即可结算
        boolean submitSettle = SystemParameterHelper.getParameterBoolean(org.getLong("id"), "ap_016");
        // 单据状态
        String billStatus = (String) this.getModel().getValue("billstatus");
        // With ap_016 on, the warning covers bills in status B or C; with it off, only status C.
        // All other statuses return before any query.
        if (submitSettle && (!"B".equals(billStatus))&& (!"C".equals(billStatus))) {
            return;
        }
        // 未启用参数时仅已审核单据提示
        if(!submitSettle && !"C".equals(billStatus)) {
            return;
        }
        // 单据总未锁定金额
        BigDecimal unLockAmt = BigDecimal.ZERO;
        DynamicObjectCollection detailEntries = this.getModel().getEntryEntity("detailentry");
        for (DynamicObject detailEntry : detailEntries) {
            unLockAmt = unLockAmt.add(detailEntry.getBigDecimal("unlockamt"));
        }
        // A bill with nothing left unlocked across its detail rows has nothing to settle.
        if (unLockAmt.compareTo(BigDecimal.ZERO) == 0) {
            return;
        }
        // 币种
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        // 往来户类型
        Object asstacttype = this.getModel().getValue("asstacttype");
        // 往来户
        DynamicObject asstact = (DynamicObject) this.getModel().getValue("asstact");
        if (asstact == null) {
            ItemClassEdit asstactControl = (ItemClassEdit)this.getControl("asstact");
            this.getView()
                    .showErrorNotification(
                            ResManager.loadKDString("单据中%s已不存在。", "FinApBillEdit_1", "fi-ap-formplugin",
                                    new Object[] {asstactControl.getDisplayName()}));
            return;
        }
        // 获取往来户对应的基础资料id
        List<Long> baseDataIds =
            BaseDataHelper.getBaseDataIds(asstact.getDataEntityType().getName(), asstact.getLong("masterid"));
        // 出纳付款单
        QFilter payFilter = new QFilter("entry.settleorg", "=", org.getPkValue());
        // Cash payment bills qualify when status is D, F or I. Their rows must allow part payment
        // with unsettled and unlocked amounts not zero, and payee type, payee, currency and settle
        // org must match this bill. Extensions may add more conditions.
        payFilter.and("billstatus", "in", new String[] {"D", "F", "I"})
            .and("entry.e_paymenttype.ispartpayment", "=", true)
            .and("itempayeetype", "=", asstacttype)
            .and("itempayee", "in", baseDataIds)
            .and("currency", "=", currency.getPkValue())
            .and("entry.e_unsettledamt", "<>", 0).and("entry.e_unlockamt", "<>", 0);
        // 此处扩展新增相关条件过滤
        QFilter extPayFilter = BizExtendHelper.addFinapPaySettleWarnFilter(this.getModel(), "cas_paybill");
        if (extPayFilter != null) {
            payFilter.and(extPayFilter);
        }
        DynamicObject[] payBills = BusinessDataServiceHelper.load("cas_paybill",
            "id,settleorg,e_payableamt,e_unsettledamt,entry.e_paymenttype",
            new QFilter[] {payFilter});
        // 应付付款单
        QFilter paidFilter = new QFilter("org", "=", org.getPkValue());
        // Payable paid bills qualify when audited with part payment, matching payee type, payee
        // and currency, and a non-zero unsettled amount.
        paidFilter.and("billstatus", "=","C")
            .and("billstatus", "=","C")
            .and("paymenttype.ispartpayment", "=", true).and("payeetype", "=", asstacttype)
            .and("payee", "in", baseDataIds)
            .and("currency", "=", currency.getPkValue())
            .and("entry.e_unsettledamt", "<>", 0);
        // 此处扩展新增相关条件过滤
        QFilter extPaidFilter = BizExtendHelper.addFinapPaySettleWarnFilter(this.getModel(), "ap_paidbill");
        if (extPaidFilter != null) {
            paidFilter.and(extPaidFilter);
        }
        DynamicObject[] paidBills = BusinessDataServiceHelper.load("ap_paidbill",
                "id,e_actamt,e_unsettledamt",
                new QFilter[] {paidFilter});
        if (ObjectUtils.isEmpty(payBills) && ObjectUtils.isEmpty(paidBills)) {
            return;
        }
        this.getView().setVisible(true, "settleinfoflex");
        // The count adds both arrays' lengths, so it counts bills, not rows.
        int count = payBills.length + paidBills.length;
        Set<Long> preBillIds = new HashSet<>(16);
        // 应付金额、可结算金额，用于提示栏展示
        BigDecimal payableAmt = BigDecimal.ZERO;
        BigDecimal unsettleAmt = BigDecimal.ZERO;
        // 预付款单数据
        BigDecimal prePayableAmt = BigDecimal.ZERO, preUnsettleAmt = BigDecimal.ZERO;
        for (DynamicObject payBill : payBills) {
            DynamicObjectCollection entries = payBill.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entries) {
                DynamicObject settleOrg = entry.getDynamicObject("settleorg");
                DynamicObject paymentType = entry.getDynamicObject("e_paymenttype");
                // Only rows of this org with a part-payment type add to the unsettled amount,
                // while every row adds its payable amount. Rows whose payment type biztype is
                // "202" also feed the prepayment totals and ids.
                if (settleOrg != null && org.getLong("id") == settleOrg.getLong("id") && paymentType != null
                    && paymentType.getBoolean("ispartpayment")) {
                    unsettleAmt = unsettleAmt.add(entry.getBigDecimal("e_unsettledamt"));
                    // 业务类型为预付款时
                    if ("202".equals(paymentType.getString("biztype"))) {
                        preUnsettleAmt = preUnsettleAmt.add(entry.getBigDecimal("e_unsettledamt"));
                        prePayableAmt = prePayableAmt.add(entry.getBigDecimal("e_payableamt"));
                        preBillIds.add(payBill.getLong("id"));
                    }
                }
                payableAmt = payableAmt.add(entry.getBigDecimal("e_payableamt"));
            }
        }
        for (DynamicObject paidBill : paidBills) {
            DynamicObjectCollection entries = paidBill.getDynamicObjectCollection("entry");
            // Every paid bill row counts both in the general totals and in the prepayment totals.
            // For a pay bill row with 30 unsettled (biztype not "202") plus a paid bill row with
            // 20, unsettleAmt is 50 and preUnsettleAmt is 20.
            for (DynamicObject entry : entries) {
                payableAmt = payableAmt.add(entry.getBigDecimal("e_actamt"));
                unsettleAmt = unsettleAmt.add(entry.getBigDecimal("e_unsettledamt"));
                preUnsettleAmt = preUnsettleAmt.add(entry.getBigDecimal("e_unsettledamt"));
                prePayableAmt = prePayableAmt.add(entry.getBigDecimal("e_actamt"));
                preBillIds.add(paidBill.getLong("id"));
            }
        }
        // All four totals are rounded half up to the bill currency's amount precision before
        // display.
        payableAmt = payableAmt.setScale(currency.getInt("amtprecision"), RoundingMode.HALF_UP);
        unsettleAmt = unsettleAmt.setScale(currency.getInt("amtprecision"), RoundingMode.HALF_UP);
        prePayableAmt = prePayableAmt.setScale(currency.getInt("amtprecision"), RoundingMode.HALF_UP);
        preUnsettleAmt = preUnsettleAmt.setScale(currency.getInt("amtprecision"), RoundingMode.HALF_UP);

        String msg = String.format(
            ResManager.loadKDString("已为您筛选出能够与本单结算的付款单%1$s笔，应付金额共计：%2$s，可结算金额：%3$s。",
            "FinApBillEdit_13", "fi-ap-formplugin", new Object[0]),
            count, payableAmt, unsettleAmt);
        // 设置文本
        Label label = (Label) this.getView().getControl("settleinfo_labelap");
        label.setText(msg);
        // A non-zero prepayment total shows the prepayment bar and hides the ignore button of the
        // general bar. Otherwise the ignore button shows and the prepayment bar stays hidden.
        if(preUnsettleAmt.compareTo(BigDecimal.ZERO) != 0) {
            String preMsg = String.format(ResManager.loadKDString("已为您筛选出能够与本单结算的预付款单%1$s笔，应付金额共计：%2$s，可结算金额：%3$s。",
                "FinApBillEdit_46", "fi-ap-formplugin", new Object[0]), preBillIds.size(), prePayableAmt, preUnsettleAmt);
            Label prelabel = (Label) this.getView().getControl("persettleinfo_labelap");
            prelabel.setText(preMsg);
            this.getView().setVisible(false, "settleinfo_ignore");
            this.getView().setVisible(true, "presettleinfoflex");
        } else {
            this.getView().setVisible(true, "settleinfo_ignore");
            this.getView().setVisible(false, "presettleinfoflex");
        }
    }

    /**
     * 获取导入帮助类
     * @return 导入帮助类
     */
    private FinApBillImportHelper getImportHelper(){
        // Built from the model and page cache on first use; the three import events share this
        // instance.
        if (this.importHelper == null) {
            importHelper = new FinApBillImportHelper(this.getModel(),this.getPageCache());
        }
        return this.importHelper;
    }

    /**
     * 重复付款风险提醒栏
     */
    private void sameBillWarn(Map<String, List<String>> sameBillInfo) {
        // A null or empty result leaves the bar in whatever state the caller set.
        if(sameBillInfo == null || sameBillInfo.isEmpty()){
            return;
        }

        this.getView().setVisible(true, "sameinfoflex");
        List<List<String>> sameBillNos = new ArrayList<>(sameBillInfo.values());
        // 设置文本
        Label label = (Label) this.getView().getControl("sameinfo_labelap");
        String message =
                ResManager.loadKDString("重复付款风险提醒：", "FinApBillEdit_31", "fi-ap-formplugin", new Object[0]);
        // Only the first list in the map's iteration order goes into the message.
        message = message.concat(ExecCtrlHelper.getSameBillMessage(sameBillNos.get(0), false));
        label.setText(message);
    }

    /**
     * 付款冻结校验
     * @param key 操作标识
     */
    private void checkPayhold(String key, BeforeDoOperationEventArgs args) {
        // 下推付款申请时的操作名称
        String operateKey = ResManager.loadKDString("付款申请", "FinApBillEdit_38",
            "fi-ap-formplugin", new Object[0]);
        // 校验信息模板
        String errorMessageTemplate =
            ResManager.loadKDString("单据编号%1$s：结算供应商“%2$s”已付款冻结，不允许下推%3$s。", "FinApBillEdit_41",
                "fi-ap-formplugin", new Object[0]);

        // The operation label is payment request for pushpayapply and payment for push; it fills
        // the third slot of the error template.
        if("push".equals(key)) {
            // 下推付款时的操作名称
            operateKey =  ResManager.loadKDString("付款", "FinApBillEdit_40", "fi-ap-formplugin", new Object[0]);
        }

        // Only supplier counterparties are checked. The supplier is loaded from cache by id
        // together with payhold true, so a non-empty result means the supplier is on payment hold
        // and the push is cancelled.
        if("bd_supplier".equals(this.getModel().getValue("asstacttype"))) {
            DynamicObject asstact = (DynamicObject) this.getModel().getValue("asstact");
            Long id = asstact.getLong("id");
            DynamicObject asstactRes = BusinessDataServiceHelper.loadSingleFromCache("bd_supplier",
                    "id", new QFilter[] {new QFilter("id", "=", id), new QFilter("payhold", "=", true)});
            if(!ObjectUtils.isEmpty(asstactRes)) {
                String billno = (String)this.getModel().getValue("billno");
                String asstactName = asstact.getString("name");
                String message = String.format(errorMessageTemplate,billno, asstactName,operateKey);
                this.getView().showErrorNotification(message);
                args.setCancel(true);
            }
        }
    }

    /**
     * 比对表头“税额不计入成本”与发票明细行“税额不计入成本”是否一致，不一致则提示
     */
    private void taxDeductionWarn(){
        // Compares the header flag with each invoice row and stops at the first row that differs.
        // If none differ, or there are no invoice rows, the bar stays hidden as set in
        // afterBindData.
        boolean headTaxdeduction = (Boolean)this.getModel().getValue("istaxdeduction");
        DynamicObjectCollection invEntrys = this.getModel().getEntryEntity("inventry");
        boolean isNeedShowWarn = false;
        if(invEntrys != null && invEntrys.size() > 0){
            for(DynamicObject invEntry:invEntrys){
                boolean iTax = invEntry.getBoolean("i_istaxdeduction");
                isNeedShowWarn = (iTax == headTaxdeduction)?false:true;
                if(isNeedShowWarn){
                    break;
                }
            }
        }
        if(isNeedShowWarn){
            String msg = ResManager.loadKDString( "“税额不计入成本”与发票明细行“税额不计入成本”不完全一致。若已启用存货核算，“税额不计入成本”是否准确将影响存货成本准确性。请注意检查。","FinApBillEdit_48", "fi-ap-formplugin");
            Label label = (Label) this.getView().getControl("taxdeduction_labelap");
            label.setText(msg);
            this.getView().setVisible(true,new String[]{"taxdeductionflex"});
        }

    }

    /**
     * 根据应付结算参数控制m_businesspro按钮的显示
     */
    private void materialSettleHideButten() {
        // When the org's AP settle parameter returns 1 the m_businesspro button is hidden; for any
        // other value it stays as it was.
        DynamicObject org = (DynamicObject)this.getModel()
                .getValue("org");
        int param = ArApHelper.getApSettleParam(org.getLong("id"));
        if(1 == param ){
            this.getView().setVisible(false,new String[]{"m_businesspro"});
        }
    }

}
