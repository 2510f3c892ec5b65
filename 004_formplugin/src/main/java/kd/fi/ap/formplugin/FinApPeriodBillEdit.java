/*
 * Prepares and guards the opening-balance version of the payable bill edit form. For a new bill
 * opened with custom param isPeriod set to TRUE, it picks a default org and stops if none is
 * authorized. It then loads that org's ap_init settings, stops if they are missing or already
 * finished, and otherwise fills head defaults and recalculates plan entries. On bind it sets
 * toolbar buttons by bill status and bounds date pickers by the init start date. On copy it resets
 * the dates and refuses when init is finished. The lazily built initInfo and the isValidatePass
 * flag carry state between these events.
 */
package kd.fi.ap.formplugin;

import java.util.Date;
import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.DateEdit;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.enums.BillStatusEnum;
import kd.fi.ap.formplugin.formservice.fin.FinApBillPlanEntryHelper;
import kd.fi.arapcommon.enums.BillSrcTypeEnum;
import kd.fi.arapcommon.helper.ArApSettleTypeHelper;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.helper.OrgHelper;
import kd.fi.arapcommon.service.plan.split.helper.ConditionServiceHelper;
import kd.fi.arapcommon.service.plan.split.helper.PlanSplitSchemeServiceHelper;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * 期初应付单编辑界面插件
 *
 */
@Deprecated
public class FinApPeriodBillEdit extends AbstractBillPlugIn {

    /**
     * This is built once per plugin instance by loadInitInfo from the org in the model. Every
     * method that reads it calls loadInitInfo first, directly or through
     * checkOrgIsInitAndNotFinish.
     */
    private InitHelper initInfo;

    /**
     * Cleared by the init checks and by afterCopyData when a copy is not allowed. fillToolBar
     * reads it to hide the edit buttons.
     */
    private boolean isValidatePass = true;

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IBillModel model = (IBillModel) this.getModel();
        BillShowParameter parameter = (BillShowParameter) this.getView().getFormShowParameter();
        Boolean isPeriod = (Boolean) parameter.getCustomParam("isPeriod");
        // A missing isPeriod param counts as false here, so ordinary bills skip all defaulting.
        if (!Boolean.TRUE.equals(isPeriod)) {
            return;
        }

        //单据导入，不走默认赋值逻辑
        if (model.isFromImport()) {
            return;
        }

        // 1.默认带出组织
        setDefaultOrg();

        // 2.校验是否有权限的财务核算组织
        boolean isHasAuthOrg = checkHasAuthOrg();
        if (!isHasAuthOrg) {
            return;
        }

        // 3.校验当前组织是否初始化，是否结束初始化
        boolean isOrgInit = checkOrgIsInitAndNotFinish();
        if (!isOrgInit) {
            return;
        }

        // 4.设置单据头字段的默认值
        setHeadDefaultValue();

        // 5.设置计划行默认值
        setPlanEntryDefaultValue();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IBillModel model = (IBillModel) this.getModel();
        // Unlike afterCreateNewData, this reads the saved isperiod field rather than the show
        // parameter. The cast assumes the field is never null.
        boolean isperiod = (boolean) model.getValue("isperiod");
        if (!isperiod) {
            return;
        }

        DynamicObject org = (DynamicObject) model.getValue("org");
        if (ObjectUtils.isEmpty(org)) {
            return;
        }

        // 1.处理工具栏按钮显示
        fillToolBar();

        // 2.加载核算组织初始化信息
        loadInitInfo();

        // 3.设置字段显示日期最大值
        setDatePropRange();
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        IBillModel model = (IBillModel) this.getModel();
        boolean isPreiod = (boolean) model.getValue("isperiod");
        if (!isPreiod) {
            return;
        }
        // 1.加载核算组织初始化信息
        loadInitInfo();

        // 2.设置 期初汇率日期 默认值
        Date startDate = this.initInfo.getStartDate();
        Date lastDay = DateUtils.getLastDay(startDate, 1);
        model.setValue("exratedate", lastDay);
        model.setValue("bizdate", lastDay);

        // 3.是否可以复制
        if (initInfo.isFinishInit()) {
            this.isValidatePass = false;
            DynamicObject org = (DynamicObject) model.getValue("org");
            String msg = ResManager.loadKDString("组织“%s”已经初始化完成，不能复制期初单据。", "FinApPeriodBillEdit_1", "fi-ap-formplugin",
                new Object[]{org.getString("name")});
            getView().showErrorNotification(msg);
        }

    }

    /**
     * 默认带出组织
     */
    private void setDefaultOrg() {
        IBillModel model = (IBillModel) this.getModel();
        DynamicObject org = (DynamicObject) model.getValue("org");
        if (ObjectUtils.isEmpty(org)) {
            // The last argument is a permission item id passed through unchanged. If no authorized
            // org is returned, org stays empty and checkHasAuthOrg reports the error.
            org = OrgHelper.getAuthorizedBankOrg("ap", "ap_finapbill", "47156aff000000ac");
            if (!ObjectUtils.isEmpty(org)) {
                model.setValue("org", org.getLong("id"));
            }
        }
    }

    /**
     * 校验是否有权限的财务核算组织
     *
     * @return
     */
    private boolean checkHasAuthOrg() {
        boolean checkResult = true;
        IBillModel model = (IBillModel) this.getModel();
        DynamicObject org = (DynamicObject) model.getValue("org");
        if (ObjectUtils.isEmpty(org)) {
            checkResult = false;
            this.getView().showErrorNotification(ResManager.loadKDString("没有有权限的结算组织。", "ApFinCoreBillEdit_3", "fi-ap-formplugin"));
        }
        return checkResult;
    }

    /**
     * 校验当前组织是否初始化，是否结束初始化
     *
     * @return
     */
    private boolean checkOrgIsInitAndNotFinish() {
        boolean checkResult = true;
        // 1.加载核算组织初始化信息
        loadInitInfo();

        // 2.校验 初始化设置为空，不能新增期初应付单
        IBillModel model = (IBillModel) this.getModel();
        DynamicObject org = (DynamicObject) model.getValue("org");
        // There are two distinct failures. With no init record, the message asks the user to
        // maintain init settings. With a finished init, it says new opening bills are not allowed.
        // Both clear isValidatePass.
        if (ObjectUtils.isEmpty(initInfo.getInitId())) {
            String msg = ResManager.loadKDString("请维护组织“%s”的初始化设置。", "FinApPeriodBillEdit_0", "fi-ap-formplugin",
                new Object[]{org.getLocaleString("name").getLocaleValue()});
            this.getView().showErrorNotification(msg);
            this.isValidatePass = false;
            checkResult = false;
        } else {
            // 校验 初始化已结束，不能新增期初应付单
            boolean isFinishInit = initInfo.isFinishInit();
            if (isFinishInit) {
                String msg = ResManager.loadKDString("组织“%s”已经初始化完成，不能新增期初单据。", "FinApPeriodBillEdit_2", "fi-ap-formplugin",
                    new Object[]{org.getString("name")});
                this.getView().showErrorNotification(msg);
                this.isValidatePass = false;
                checkResult = false;
            }
        }
        return checkResult;
    }

    /**
     * 加载初始化信息
     */
    private void loadInitInfo() {
        // Later calls reuse the first result, even if the org field changes afterwards. org must
        // be non-empty here because getPkValue is called on it.
        if (initInfo == null) {
            IBillModel model = (IBillModel) this.getModel();
            DynamicObject org = (DynamicObject) model.getValue("org");
            long orgId = (long) org.getPkValue();
            this.initInfo = new InitHelper(orgId, "ap_init");
        }
    }

    /**
     * 设置头字段默认值
     */
    private void setHeadDefaultValue() {
        IBillModel model = (IBillModel) this.getModel();
        // 1.设置是否期初默认值为true
        BillShowParameter parameter = (BillShowParameter) this.getView().getFormShowParameter();
        // The custom param is written as-is, so isperiod takes whatever value the caller passed.
        if (parameter.getCustomParam("isPeriod") != null) {
            model.setValue("isperiod", parameter.getCustomParam("isPeriod"));
        }

        // 2.设置 币别 默认值
        DynamicObject cur = this.initInfo.getStandardCurrency();
        model.setValue("currency", cur.getPkValue());

        // 3.设置 本位币 默认值
        model.setValue("basecurrency", cur.getPkValue());

        // 4.设置 汇率 默认值
        model.setValue("exchangerate", 1);

        // 5.设置 汇率类型 默认值
        model.setValue("exratetable", initInfo.getExrateTable().getPkValue());

        // 6.设置 期初汇率日期 默认值
        Date startDate = this.initInfo.getStartDate();
        Date lastDay = DateUtils.getLastDay(startDate, 1);
        model.setValue("bizdate", lastDay);// 单据日期
        model.setValue("exratedate", lastDay);// 汇率日期

        // 7.设置 结算方式 默认值
        long settleTypeId = ArApSettleTypeHelper.getDefaultSettleType();
        // A settlement type id of 0 means no default exists, and the field is left untouched.
        if (settleTypeId != 0) {
            model.setValue("settlementtype", settleTypeId);
        }

        // 8. 付款匹配方案
        DynamicObject finBill = this.getModel().getDataEntity(true);
        DynamicObject splitScheme = PlanSplitSchemeServiceHelper.matchSingleScheme(finBill);
        model.setValue("splitscheme", splitScheme);

        // 9.付款基准日
        Date basicDate = ConditionServiceHelper.getBasicDate(finBill);
        model.setValue("termsdate", basicDate);

        // 10. 默认付款组织
        if (EmptyUtils.isEmpty(this.getModel().getValue("payorg"))) {
            DynamicObject org = (DynamicObject) model.getValue("org");
            long orgId = (long) org.getPkValue();
            // The org row is reloaded from cache to read fisbankroll. The settlement org becomes
            // the paying org only when that flag is true, and only if payorg is still empty.
            DynamicObject payorg = BusinessDataServiceHelper.loadSingleFromCache(orgId, org.getDynamicObjectType());
            if (payorg.getBoolean("fisbankroll")) {
                this.getModel().setValue("payorg", payorg);
            }
        }

        // 11.默认单据来源为人工
        this.getModel().setValue("billsrctype", BillSrcTypeEnum.MANUAL.getValue());
    }

    /**
     * 设置计划行默认值
     */
    private void setPlanEntryDefaultValue() {
        calculatePlanEntryAndSetHeadDueDate();
    }

    /**
     * 排序并设置单据到期日
     */
    private void calculatePlanEntryAndSetHeadDueDate() {
        FinApBillPlanEntryHelper.calculatePlanEntryAndSetHeadDueDate(this.getView());
    }

    /**
     * 设置字段显示日期范围
     */
    private void setDatePropRange() {
        // Without an init start date no bounds can be derived, so every date picker stays
        // unrestricted.
        if (initInfo.getStartDate() == null) {
            return;
        }
        Date startDate = this.initInfo.getStartDate();
        Date lastDay = DateUtils.getLastDay(startDate, 1);

        // 单据日期
        DateEdit bizdate = (DateEdit) this.getControl("bizdate");
        bizdate.setMaxDate(lastDay);

        // 记账日期
        DateEdit bookDate = (DateEdit) this.getControl("bookdate");
        Date bizDate = (Date) this.getModel().getValue("bizdate");
        // bookdate may fall between the bizdate and the opening date. The due-date pickers below
        // only get bizdate as their lower bound, and planduedate is also capped by the head
        // duedate.
        bookDate.setMinDate(bizDate);
        bookDate.setMaxDate(lastDay);

        // 预付款关联到期日
        DateEdit premDueDate = (DateEdit) this.getControl("premduedate");
        premDueDate.setMinDate(bizDate);

        // 到期日
        DateEdit headDueDate = (DateEdit) this.getControl("duedate");
        headDueDate.setMinDate(bizDate);

        // 计划到期日
        DateEdit planDueDate = (DateEdit) this.getControl("planduedate");
        planDueDate.setMinDate(bizDate);
        planDueDate.setMaxDate((Date) this.getModel().getValue("duedate"));
    }

    /**
     * 根据单据状态设置工具栏按钮可见性
     */
    private void fillToolBar() {
        IFormView view = getView();
        // Every listed button is hidden first, then some are re-shown below. bar_freeze and
        // bar_unfreeze are never re-shown, so opening bills on this form never offer freeze
        // actions.
        String[] hiddenItems = new String[]{"bar_new", "bar_save", "bar_submit", "bar_unsubmit", "bar_submitandnew", "bar_del", "bar_print", "bar_audit", "bar_unaudit", "bar_track", "bar_generatevoucher", "bar_save4writeoff", "bar_freeze", "bar_unfreeze"};
        view.setVisible(false, hiddenItems);

        // 1.期初校验不通过，不显示按钮
        if (!isValidatePass) {
            // A failed check also hides bar_collect and returns before any button is re-shown.
            // Only buttons outside both lists stay visible.
            String[] hiddenItems2 = new String[]{"bar_new", "bar_save", "bar_submit", "bar_unsubmit", "bar_submitandnew", "bar_del", "bar_print", "bar_audit", "bar_unaudit", "bar_track", "bar_generatevoucher", "bar_save4writeoff", "bar_collect"};
            view.setVisible(false, hiddenItems2);
            return;
        }

        // 固定显示项（期初校验通过）
        view.setVisible(true, "bar_new", "bar_track");

        // 根据单据状态显示
        String billStatus = getModel().getDataEntity().getString("billstatus");
        // Example: a submitted bill shows new, submit and unsubmit, while track is hidden again.
        // An audited bill shows unaudit, generate voucher and track, while new is hidden.
        if (billStatus.equals(BillStatusEnum.SAVE.getValue())) {// 暂存
            view.setVisible(true, "bar_save", "bar_submit", "bar_unsubmit", "bar_del", "bar_submitandnew");
        } else if (billStatus.equals(BillStatusEnum.SUBMIT.getValue())) {// 已提交
            view.setVisible(true, "bar_submit", "bar_unsubmit");
            view.setVisible(false, "bar_audit", "bar_track", "bar_more");// 隐藏审核
        } else if (billStatus.equals(BillStatusEnum.AUDIT.getValue())) {// 已审核
            getView().setVisible(true, "bar_generatevoucher");
            view.setVisible(true, "bar_unaudit");
            view.setVisible(true, "bar_track");
            view.setVisible(true, "bar_unaudit");
            view.setVisible(false, "bar_new");
        }
        // Written-off bills lose submit and unaudit whatever their status. The cast assumes
        // iswrittenoff is never null.
        if ((Boolean) getModel().getValue("iswrittenoff")) {// 已核销
            view.setVisible(false, "bar_submit", "bar_unaudit");
        }
        view.setVisible(false, "bar_assign");
    }
}
