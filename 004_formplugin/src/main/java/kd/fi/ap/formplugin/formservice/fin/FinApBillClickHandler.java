/*
 * Routes clicks on the financial payable bill's form controls and toolbar items to the matching
 * action. click handles field buttons and the header notice panels: the bank account and core bill
 * pickers, opening the settlement form for this bill, listing bills reported as duplicates, and
 * hiding panels. itemClick handles toolbar items: settlement and verification views, bulk edit,
 * write-off (with license, permission, parameter and downstream checks before it confirms or
 * invokes the operation), manual settlement, total and per-entry adjustments, the discount view
 * and splitting a payment plan row. Every method reads the bill through getModel() and reports
 * through getView() of the wrapped plug-in, and the handler keeps no state of its own.
 */
package kd.fi.ap.formplugin.formservice.fin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.helper.FinApBillHelper;
import kd.fi.ap.helper.FinapPremHelper;
import kd.fi.ap.helper.SystemParameterHelper;
import kd.fi.ap.helper.ViewsettleHelper;
import kd.fi.ap.helper.ViewverHelper;
import kd.fi.ap.helper.WriteoffVerify;
import kd.fi.ap.vo.CheckResult;
import kd.fi.arapcommon.excecontrol.ExecCtrlHelper;
import kd.fi.arapcommon.form.AbstractBillEditHandler;
import kd.fi.arapcommon.helper.ArApCorebillHelper;
import kd.fi.arapcommon.helper.ArApLicenseServiceHelper;
import kd.fi.arapcommon.helper.AsstactHelper;
import kd.fi.arapcommon.helper.BaseDataHelper;
import kd.fi.arapcommon.helper.DiscountAmtHelper;
import kd.fi.arapcommon.helper.OperationConfirmHelper;
import kd.fi.arapcommon.model.BillModelFactory;
import kd.fi.arapcommon.service.EditInBulkService;
import kd.fi.arapcommon.service.plan.split.PlanSplitAndFiller;
import kd.fi.arapcommon.service.writeoff.WriteOffHelper;
import kd.fi.arapcommon.util.StdConfig;

/**
 * description : 财务应付单-click实现
 */
public class FinApBillClickHandler extends AbstractBillEditHandler {

    /**
     * Hands the owning bill plug-in to the base handler, which supplies the getModel, getView and
     * getBillPlugIn calls used by every method here.
     */
    public FinApBillClickHandler(AbstractBillPlugIn billPlugIn) {
        super(billPlugIn);
    }

    /**
     * Dispatches on the lower-cased key of the control that raised the event, so a key that
     * differs only in case still matches; a key with no case does nothing.
     */
    public void click(EventObject evt) {
        Control c = (Control) evt.getSource();
        String key = c.getKey().toLowerCase();
        switch (key) {
            case "payeebanknum":
                // 收款账号F7
                assacctShowF7();
                break;
            case "corebillno":
                // 核心单据F7弹框展示
                showCoreBillF7();
                break;
            case "settleinfo_view":
                // 查看【匹配结果待确认}】
                showSettleView(false);
                // 单据头结算信息界面相匹配和预收相匹配
                getView().setVisible(Boolean.FALSE, new String[]{"settleinfoflex"});
                getView().setVisible(Boolean.FALSE, new String[]{"presettleinfoflex"});
                break;
            case "presettleinfo_view":
                // 查看【预收匹配结果待确认}】
                showSettleView(true);
                // 单据头结算信息界面相匹配和预收相匹配
                getView().setVisible(Boolean.FALSE, new String[]{"presettleinfoflex"});
                // Unlike settleinfo_view, which hides both panels, viewing pre-match results hides
                // only the pre-match panel and shows the settleinfo_ignore button.
                getView().setVisible(Boolean.TRUE, new String[]{"settleinfo_ignore"});
                break;
            case "settleinfo_ignore":
                // 忽略【匹配结果待确认}，单据头结算信息界面相匹配和预收相匹配都隐藏
                getView().setVisible(Boolean.FALSE, new String[]{"settleinfoflex"});
                getView().setVisible(Boolean.FALSE, new String[]{"presettleinfoflex"});
                break;
            case "presettleinfo_ignore":
                // 忽略【预收匹配结果待确认}，单据头结算信息界面都相匹配和预收相匹配都隐藏
                getView().setVisible(Boolean.FALSE, new String[]{"settleinfoflex"});
                getView().setVisible(Boolean.FALSE, new String[]{"presettleinfoflex"});
                break;
            case "sameinfo_view":
                // 相同单据{}
                Map<Long, List<String>> sameBillInfo = (Map<Long, List<String>>) ExecCtrlHelper.execCustomizeCtrlService(
                        "SZJK-PRE-0023", new HashMap<>(2),
                        new Object[]{this.getModel().getDataEntity(true)});
                // The custom control service receives the full data entity and its result is cast
                // to a map of long keys to lists of bill numbers; a null or empty result opens
                // nothing.
                if (sameBillInfo != null && !sameBillInfo.isEmpty()) {
                    List<List<String>> sameBillNos = new ArrayList<>(sameBillInfo.values());
                    ListShowParameter parameter = new ListShowParameter();
                    parameter.setBillFormId("ap_finapbill");
                    parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    // Only the first list in the map's iteration order becomes the billno "in"
                    // filter, so with two entries the numbers of the second are not listed.
                    QFilter qFilter = new QFilter("billno", "in", sameBillNos.get(0));
                    parameter.getListFilterParameter().setFilter(qFilter);
                    parameter.setCustomParam("checkKey", true);
                    this.getView().showForm(parameter);
                    // 隐藏同一单据的结果界面
                    getView().setVisible(Boolean.FALSE, new String[]{"sameinfoflex"});
                    // The break sits inside the if, so when no duplicates are returned control
                    // falls through to sameinfo_ignore and just hides the duplicate panel.
                    break;
                }
            case "sameinfo_ignore":
                //忽略【相同单据待确认}，单据头相同单据界面隐藏
                getView().setVisible(Boolean.FALSE, new String[]{"sameinfoflex"});
                break;
            case "invasstactinfo_ignore":
                //忽略【收款信息待确认}，单据头相匹配信息界面隐藏
                getView().setVisible(Boolean.FALSE, new String[]{"invasstactinfoflex"});
                break;
        }

    }


    /**
     * 查看结算信息，当isPre为false时，查询结算信息；反之，查询预匹配信息
     *
     * @param isPre 是否查看预匹配信息
     */
    private void showSettleView(boolean isPre) {
        // Both settlement forms receive this bill's id as a one-element list under finapbills. The
        // StdConfig value isHiddenManualSettle must equal the string "true" to pick the settlement
        // console form and caption; any other value, including an absent one, picks the manual
        // settlement form.
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        boolean hiddenManualSettle = "true".equals(StdConfig.get("isHiddenManualSettle"));
        String entityName = hiddenManualSettle ? "ap_settleconsole" : "ap_handsettle";
        List<String> selectPks = new ArrayList<>(64);
        // 当前单据
        selectPks.add(this.getModel().getValue("id").toString());

        FormShowParameter formShowParameter = new FormShowParameter();
        Map<String, Object> customParams = new HashMap<>();
        formShowParameter.setFormId(entityName);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setCaption(hiddenManualSettle ? ResManager.loadKDString("应付结算工作台", "FinApBillClickHandler_19", "fi-ap-formplugin", new Object[0]) : ResManager.loadKDString("手工结算", "FinApBillClickHandler_0", "fi-ap-formplugin", new Object[0]));
        customParams.put("finapbills", selectPks);
        // submitsettle 参数用于区分手工结算界面，用来控制数据权限是工作流提交还是工作流审核
        customParams.put("submitsettle", SystemParameterHelper.getParameterBoolean(org.getLong("id"), "ap_016"));
        // 单据状态，用于结算界面数据速过滤
        customParams.put("billstatus", this.getModel().getValue("billstatus"));
        // 预匹配数据范围
        if (isPre) {
            // Only the pre-match view adds datascope=prebill; the regular view leaves the key out
            // of the parameters.
            customParams.put("datascope", "prebill");
        }
        formShowParameter.setCustomParams(customParams);
        this.getView().showForm(formShowParameter);
    }

    /**
     * The first keys are tested in an if-else chain and the adjustment, entry adjustment, discount
     * and plan split keys in separate ifs; each key matches at most one branch, so the split does
     * not change which action runs.
     */
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        if ("viewsettle".equals(key)) {
            ViewsettleHelper.itemClick(evt, getModel(), getView(), false);
        } else if ("viewver".equals(key)) {
            ViewverHelper.itemClick(evt, getModel(), getView(), false);
        } else if ("editsettingsinbulk".equals(key)) {
            EditInBulkService editInBulkService = new EditInBulkService(getView(), getBillPlugIn().getPluginName());
            editInBulkService.showEditSettingsInBulk();
        } else if ("editinbulk".equals(key)) {
            // 含税时才允许批量修改
            boolean includeTax = (Boolean) getModel().getValue("isincludetax");
            // isincludetax is unboxed to a boolean; when it is false the click is ignored without
            // a message.
            if (includeTax) {
                EditInBulkService editInBulkService = new EditInBulkService(getView(), getBillPlugIn().getPluginName());
                editInBulkService.showEditInBulk();
            }
        } else if ("tblwriteoff".equals(key)) {
            // The org primary key is read up front because both the permission check and the
            // ap_034 parameter lookup below need it.
            Long orgPk = (Long) getModel().getDataEntity().getDynamicObject("org").getPkValue();

            // dhc应用下校验许可与冲销权限
            String appId = getView().getFormShowParameter().getAppId();
            // The license and write-off permission checks run only when the form was opened under
            // the app id "dhc", compared ignoring case; under any other app the flow goes straight
            // to WriteoffVerify.
            if ("dhc".equalsIgnoreCase(appId)) {
                // 引入许可校验一下
                String formId = getView().getFormShowParameter().getFormId();
                // The license check is keyed on the entity type id from the form's cached
                // metadata, not on the form id itself.
                String entityName = FormMetadataCache.getFormConfig(formId).getEntityTypeId();
                // 使用+HKZHSKFXOX产品的许可校验
                String mainAppId = "+HKZHSKFXOX";
                LicenseCheckResult checkResult = ArApLicenseServiceHelper.check(mainAppId, entityName);
                if (!checkResult.getHasLicense()) {
                    getView().showErrorNotification(checkResult.getMsg());
                    return;
                }
                // 校验是否有财务应付单的冲销权限
                if (!BaseDataHelper.checkCurrentUserPermission(orgPk, "ap", "ap_finapbill", "/NCNJ/321ENR")) {
                    getView().showTipNotification(ResManager.loadKDString("没有财务应付单的“冲销”权限，请联系管理员。", "WriteoffVerify_02", "fi-ap-formplugin", new Object[0]));
                    return;
                }
            }
            long id = getModel().getDataEntity().getLong("id");
            String billno = getModel().getDataEntity().getString("billno");
            // WriteoffVerify checks only this bill's id; a failing result shows its message and
            // stops before any parameter lookup or query.
            CheckResult result = WriteoffVerify.check(new Object[]{id});
            if (!result.isIspass()) {
                getView().showErrorNotification(result.getMessage());
                return;
            }
            // 当“系统参数>应付>已付款不能冲销”，参数为是时，才会控制
            boolean cantBeWrittenoff = SystemParameterHelper.getParameterBoolean(orgPk, "ap_034");
            if (cantBeWrittenoff) {
                // 当应付结算记录存在应付单与应付付款单结算时，不允许冲销
                QFilter qfilter = new QFilter("billno", "in", billno);
                qfilter.and("settlerelation", "=", "appaysettle");
                DynamicObjectCollection queryRes = QueryServiceHelper.query(
                        "ap_settlerecord",
                        "billno,settlerelation", qfilter.toArray());
                if (!ObjectUtils.isEmpty(queryRes)) {
                    getView().showTipNotification(ResManager.loadKDString("财务应付单“%s”存在“应付付款结算”，不允许冲销，如需冲销请前往“系统参数>应付”关闭参数“已付款不能冲销”。", "FinApBillClickHandler_1", "fi-ap-formplugin", new Object[]{billno}));
                    return;
                }
            }
            DynamicObject finApBill = getModel().getDataEntity();
            Object finPk = finApBill.getPkValue();
            // Four independent checks collect reasons to warn: bills this one was settled with,
            // invoices to be released (isWarn), transferred quality deposits, and downstream other
            // receivables. When none applies the write-off runs directly or after a simple
            // confirm.
            Map<String, Set<String>> settleBillNumberMap = WriteOffHelper.getSettleBillNumberMap(new Object[]{finPk});
            boolean isWarn = FinApBillHelper.getUsedInvBillnos(new Object[]{finPk});
            boolean isPushPrem = FinapPremHelper.isPushPremiumBill(new Object[]{finPk});
            boolean isPushOtherFinAr = FinApBillHelper.isPushOtherFinAr(finApBill, this.getModel().getEntryEntity("detailentry"));
            if (!(isPushPrem || isWarn || settleBillNumberMap.size() > 0 || isPushOtherFinAr)) {
                // The confirm's callback id "writeoff" is what lets the plug-in run the operation
                // once the user presses OK; Cancel leaves the bill unchanged.
                if (finApBill.getBoolean("istanspay")) {
                    getView().showConfirm(ResManager.loadKDString("转付业务的财务应付单，“冲销”操作不可逆，是否继续？", "FinApBillClickHandler_8", "fi-ap-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("writeoff"));
                    return;
                } else if (FinapPremHelper.isPushPremiumBill(new Object[]{finPk})) {
                    getView().showConfirm(ResManager.loadKDString("财务应付单已转出质保金，“冲销”操作会同时冲销质保金，是否继续？", "FinApBillClickHandler_9", "fi-ap-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("writeoff"));
                } else {
                    // 无发票与结算的直接进行冲销操作
                    getView().invokeOperation("writeoff");
                    return;
                }
            } else {
                StringBuilder title = new StringBuilder();
                String title1 = "";
                // i numbers each warning in a fixed order: deposit, invoices, settlement,
                // downstream receivables. Example: only isWarn is true, so "1、..." is appended
                // after a newline and i ends at 2, which the check below uses to strip the "1、"
                // prefix; isWarn plus isPushOtherFinAr gives items 1 and 2 with i at 3 and the
                // numbering kept.
                int i = 1;
                if (isPushPrem) {
                    String warnPrem = ResManager.loadKDString("%s、因该单据已转出质保金，冲销后会同时冲销质保金。", "FinApBillClickHandler_2", "fi-ap-formplugin", new Object[]{i});
                    title.append(warnPrem);
                    i++;
                }
                if (isWarn) {
                    String warnMsg = ResManager.loadKDString("%s、因存在发票状态为正常或为空的发票，冲销会自动释放这些发票。", "FinApBillClickHandler_3", "fi-ap-formplugin", new Object[]{i});
                    title.append('\n').append(warnMsg);
                    i++;
                }
                // title1 is filled only in this branch, so the extra reminder line reaches the
                // dialog only when the bill has settlement partners; otherwise an empty string is
                // passed.
                if (settleBillNumberMap.size() > 0) {
                    String warnTitle = ResManager.loadKDString("%s、因该单据与以下单据进行过结算，冲销会释放双方的可结算额度，且重新入账系统不会对其自动结算。", "FinApBillClickHandler_4", "fi-ap-formplugin", new Object[]{i});
                    // 请务必关注被释放的单据，并及时对重新入账的应付单进行结算，避免重复支付。
                    title1 = ResManager.loadKDString("请务必关注被释放的单据，并及时对重新入账的应付单进行结算，避免重复支付。", "FinApBillClickHandler_5", "fi-ap-formplugin", new Object[0]);
                    title.append('\n').append(warnTitle);
                    i++;
                }
                if (isPushOtherFinAr) {
                    String warnTitle = ResManager.loadKDString("%s、下游已存在其他应收，应付冲销不会同步冲销应收，请手工处理下游单据。", "FinApBillClickHandler_6", "fi-ap-formplugin", new Object[]{i});
                    title.append('\n').append(warnTitle);
                    i++;
                }

                String warn = title.toString();
                if (i == 2) {
                    warn = warn.replace("1、", "");
                }
                // The detail lines of the confirm dialog come from the settled-bill map; the
                // dialog helper receives the numbered warnings, the reminder, the question and
                // these lines together.
                List<String> msgs = WriteOffHelper.getOperationConfirmMessage(settleBillNumberMap, false);
                OperationConfirmHelper operationConfirmHelper = new OperationConfirmHelper(getView(), getBillPlugIn());
                String warnTitle = ResManager.loadKDString("确认要冲销？", "FinApBillClickHandler_7", "fi-ap-formplugin", new Object[0]);
                operationConfirmHelper.openOperationConfirm(warn, title1, warnTitle, msgs, false);
            }
        } else if ("handsettle".equals(key)) {
            // 手工结算
            DynamicObject org = (DynamicObject) getModel().getValue("org");
            // Parameter ap_016 of the org widens the statuses allowed: when on, "B" or "C" pass;
            // when off, only "C" does. Example: status "B" with ap_016 off shows the tip and
            // returns.
            boolean submitSettle = SystemParameterHelper.getParameterBoolean(org.getLong("id"), "ap_016");
            String billStatus = (String) getModel().getValue("billstatus");
            if (submitSettle) {
                if (!"B".equals(billStatus) && !"C".equals(billStatus)){
                    getView().showTipNotification(ResManager.loadKDString("只有“已提交”或“已审核”状态的单据允许进行手工结算。", "FinApBillClickHandler_10", "fi-ap-formplugin", new Object[0]));
                    return;
                }
            } else if (!"C".equals(billStatus)) {
                getView().showTipNotification(ResManager.loadKDString("只有“已审核”状态的单据允许手工结算。", "FinApBillClickHandler_11", "fi-ap-formplugin", new Object[0]));
                return;
            }
            // 未锁定金额合计为0或已完全结算时不允许手工结算
            BigDecimal unlockamtTotal = BigDecimal.ZERO;
            // unlockamt is summed over every detail row and only the total is tested, so rows of
            // 100 and -100 still block manual settlement; settlestatus "settled" blocks it
            // whatever the amounts.
            DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity("detailentry");
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                unlockamtTotal = unlockamtTotal.add(dynamicObject.getBigDecimal("unlockamt"));
            }
            if ("settled".equals(getModel().getValue("settlestatus")) || unlockamtTotal.compareTo(BigDecimal.ZERO) == 0) {
                getView().showTipNotification(ResManager.loadKDString("未锁定金额不全部为0并且未完全结算的数据才允许手工结算。", "FinApBillClickHandler_13", "fi-ap-formplugin", new Object[0]), 18000);
                return;
            }

            List<String> selectPks = new ArrayList<>(64);
            selectPks.add(this.getModel().getValue("id").toString());

            boolean hiddenManualSettle = "true".equals(StdConfig.get("isHiddenManualSettle"));
            String entityName = hiddenManualSettle ? "ap_settleconsole" : "ap_handsettle";
            // Permission is checked on the chosen settlement form for the bill's org before it
            // opens; the message names the org and the form's display name.
            if (!BaseDataHelper.checkCurrentUserPermission(org.getLong("id"), "ap", entityName, "47150e89000000ac")) {
                String entityDisplayName = MetadataServiceHelper.getDataEntityType(entityName).getDisplayName().getLocaleValue();
                String message = ResManager.loadKDString(
                        "您没有“%1$s”“%2$s”的查看权限。", "FinApBillClickHandler_12",
                        "fi-ap-formplugin", new Object[]{org.getLocaleString("name").getLocaleValue(), entityDisplayName});
                this.getView().showErrorNotification(message);
                return;
            }

            FormShowParameter formShowParameter = new FormShowParameter();
            Map<String, Object> customParams = new HashMap<>();
            formShowParameter.setFormId(entityName);
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // 手工结算工作台
            formShowParameter.setCaption(hiddenManualSettle ? ResManager.loadKDString("应付结算工作台", "FinApBillClickHandler_19", "fi-ap-formplugin", new Object[0]) : ResManager.loadKDString("手工结算", "FinApBillClickHandler_0", "fi-ap-formplugin", new Object[0]));
            customParams.put("finapbills", selectPks);

            // submitsettle 参数用于区分手工结算界面，用来控制数据权限是工作流提交还是工作流审核
            customParams.put("submitsettle", submitSettle);
            // 单据状态，用于结算界面数据速过滤
            customParams.put("billstatus", billStatus);

            formShowParameter.setCustomParams(customParams);
            this.getView().showForm(formShowParameter);
        }
        // All four adjustment keys share one path: the adjustment permission check, then the
        // farm-product mix check, then the modal adjustment form keyed by the clicked item.
        if ("buckle".equals(key) || "rebate".equals(key) || "adjustinv".equals(key) || "overdue".equals(key)) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            // 借贷项调整权限校验
            if (!BaseDataHelper.checkCurrentUserPermission(org.getLong("id"), "ap", "ap_finapbill", "0A3J+YT5CUD4")) {
                String message = ResManager.loadKDString("无“财务应付单”的“借贷项调整”权限，请联系管理员。",
                        "FinApBillClickHandler_14", "fi-ap-formplugin", new Object[0]);
                this.getView().showErrorNotification(message);
                return;
            }
            // 判断是否农产品和非农产品同时存在，如果同时存在则不允许使用总额调整
            DynamicObjectCollection detailentry = this.getModel().getEntryEntity("detailentry");
            // Only the first detail row's material decides whether the mix check runs; when it is
            // empty the check is skipped and the form opens.
            Object firstMaterial = detailentry.get(0).get("material");
            if (firstMaterial != null) {
                // Collects the distinct farmproducts flags of all rows; a set of size 2 means both
                // true and false occur, which blocks total adjustment.
                Set<Boolean> farmproductsSet = detailentry.stream().map(v -> v.getBoolean("material.farmproducts")).collect(Collectors.toSet());
                if (farmproductsSet.size() > 1) {
                    String message = ResManager.loadKDString("农产品和非农产品同时存在时，不允许总额调整。",
                            "FinApBillClickHandler_15", "fi-ap-formplugin", new Object[0]);
                    this.getView().showErrorNotification(message);
                    return;
                }
            }
            this.adiustShowForm(key);
        }
        if ("buckleentry".equals(key) || "rebateentry".equals(key) || "adjustinventry".equals(key) || "overdueentry".equals(key)) {
            OperateOption option = OperateOption.create();
            // Strips "entry" from the key to get the adjustment type, e.g. "rebateentry" becomes
            // "rebate", passed as an option variable to the billmodify operation.
            option.setVariableValue("adjusttype", key.replace("entry", ""));
            this.getView().invokeOperation("billmodify", option);
        }

        // 查看总折扣
        if ("totaldiscount".equals(key)) {
            // 金额相关的弹窗使用BillModel集合
            DiscountAmtHelper totalService = new DiscountAmtHelper();
            // The discount form works on the bill model built for ap_finapbill instead of the
            // form's own model.
            totalService.discountShowForm(getView(), this.getBillPlugIn(), BillModelFactory.getModel("ap_finapbill"));
        }

        // 付款计划拆分
        if ("splitplanrow".equals(key)) {
            EntryGrid entryGrid = (EntryGrid) this.getView().getControl("planentity");
            int[] selectRows = entryGrid.getSelectRows();
            // Exactly one selected grid row is required, but the row copied below is the model's
            // current row index of planentity, not an entry of selectRows.
            if (selectRows.length != 1) {
                getView().showErrorNotification(ResManager.loadKDString("请选择一行数据。", "FinApBillClickHandler_18", "fi-ap-formplugin", new Object[0]));
                return;
            }
            // 当前单据模型
            IBillModel model = this.getModel();
            // 选择行
            int rowIndex = model.getEntryCurrentRowIndex("planentity");
            // 拆分插入行
            int i = model.insertEntryRow("planentity", rowIndex + 1);
            // The new row is inserted directly after the source row, and every field the
            // planentity entity type declares is copied from the source row into it.
            MainEntityType entityType = model.getDataEntityType();
            EntityType type = (EntityType) entityType.getAllEntities().get("planentity");
            Set<String> planEntryFields = type.getFields().keySet();
            // The copy runs between beginInit and endInit, so the values are set in the model's
            // initialization mode rather than as ordinary field edits.
            model.beginInit();
            for (String field : planEntryFields) {
                model.setValue(field, model.getValue(field, rowIndex), i);
            }
            model.endInit();
            // After the copy both rows hold the same values; the plan entry local amounts are then
            // recalculated and the grid refreshed so the new row shows.
            PlanSplitAndFiller.reCalculatePlanEntryLocalAmount(getView());
            this.getView().updateView("planentity");
        }

    }

    /**
     * 收款账号F7：往来类型为供应商时按收款供应商展示银行信息，否则按往来户展示。
     */
    private void assacctShowF7() {
        String asstactType = (String) getModel().getValue("asstacttype");
        DynamicObject basedata = (DynamicObject) getModel().getValue("asstact");
        // For supplier counterparties the receiving supplier replaces asstact as the account
        // source, and an empty one stops with a tip; other types pass asstact as it is.
        if ("bd_supplier".equals(asstactType)) {
            basedata = (DynamicObject) getModel().getValue("receivingsupplierid");
            if (ObjectUtils.isEmpty(basedata)) {
                getView().showTipNotification(ResManager.loadKDString("请先选择“收款供应商”。", "FinApBillClickHandler_16", "fi-ap-formplugin", new Object[0]));
                return;
            }
        }
        DynamicObject settleCurrency = (DynamicObject) getModel().getValue("currency");
        // 结算币别
        Object settleCurrencyPk = null == settleCurrency ? null : settleCurrency.getPkValue();
        AsstactHelper.showDifferentBankInfoF7(basedata, getView(), getModel().getDataEntity().getLong("org.id"), getBillPlugIn().getPluginName(), settleCurrencyPk);
    }

    /**
     * 按当前分录行的核心单据类型打开核心单据F7
     */
    private void showCoreBillF7() {
        // The core bill type of the current detail row decides which core bill list the picker
        // opens.
        int currrow = getModel().getEntryCurrentRowIndex("detailentry");
        String corebilltype = (String) getModel().getValue("corebilltype", currrow);
        ArApCorebillHelper.showCoreBillF7(corebilltype, getView(), getBillPlugIn().getPluginName());
    }

    /**
     * Opens ap_totaladjust as a modal with the currency key, the clicked adjustment key and the
     * bill id; the close callback id ap_totaladjust routes the dialog's return to the owning
     * plug-in.
     */
    private void adiustShowForm(String key) {
        FormShowParameter formShowParameter = new FormShowParameter();
        Map<String, Object> customParams = new HashMap<>(8);
        formShowParameter.setFormId("ap_totaladjust");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        DynamicObject currency = (DynamicObject) getModel().getValue("currency");
        customParams.put("currency", currency.getPkValue());
        customParams.put("adjusttype", key);
        customParams.put("pkValue", getModel().getValue("id"));
        formShowParameter.setCustomParams(customParams);
        formShowParameter.setCloseCallBack(new CloseCallBack(getBillPlugIn(), "ap_totaladjust"));
        this.getView().showForm(formShowParameter);
    }

}
