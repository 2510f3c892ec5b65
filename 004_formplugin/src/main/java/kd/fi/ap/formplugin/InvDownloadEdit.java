/*
 * Runs the invoice download dialog, which fetches invoices from the invoice cloud and turns them
 * into local records. When the dialog opens, the settlement organization is taken from the
 * caller's "orgPk" parameter and the date range is set from the first day of the current month to
 * now. The org picker is limited to the ids that OrgHelper returns. Clicking btnok runs the checks
 * for the chosen mode, then checks that an org is set, that an ap_invoice code rule exists, and
 * that ap_init has a start date. Only then does downloadInvoice query the cloud and pass the
 * results to the resolve service. propertyChanged keeps the seller tax number in step with the
 * supplier and stops the dates from being cleared.
 */
package kd.fi.ap.formplugin;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.fi.ap.business.invoice.Invoice4CloudResolveService;
import kd.fi.ap.business.pojo.InvoiceResolveParam;
import kd.fi.ap.errorcode.SystemErrorCode;
import kd.fi.arapcommon.business.piaozone.exception.PZAuthException;
import kd.fi.arapcommon.business.piaozone.info.InvoiceCloudCfg;
import kd.fi.arapcommon.business.piaozone.info.InvoiceVO;
import kd.fi.arapcommon.business.piaozone.info.QueryInvoiceDetailInfo;
import kd.fi.arapcommon.business.piaozone.kingdee.APIHelper;
import kd.fi.arapcommon.business.piaozone.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.arapcommon.enums.ApInvoiceServiceEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.helper.OrgHelper;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.JsonUtils;
import kd.fi.arapcommon.util.StdConfig;

/**
 * 发票下载的弹窗界面
 */
public class InvDownloadEdit extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Registering btnok is what makes click() receive this button's events.
        this.addClickListeners(new String[] {"btnok" });

        OrgEdit orgF7 = this.getControl("org");
        // This runs each time the org F7 is about to open, so the authorized list is fetched again
        // on every open.
        orgF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // 收票下载
            List<Long> orgIds = OrgHelper.getAuthorizedBankOrgIds(showParameter.getAppId(), "ap_invoice", "47156aff000000ac");
            // When no organization is authorized, a filter on the empty id list is applied so the
            // picker lists no organization.
            if (!orgIds.isEmpty()) {
                // A non-empty list is passed to the picker as its "range" custom parameter rather
                // than as a list filter.
                showParameter.setCustomParam("range", orgIds);
            } else {
                showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", QCP.in, orgIds));
            }
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // 默认查询条件：【结算组织】取传入的组织；【开始日期】为当月第一天；【结束日期】为当天。
        Object orgPk = getView().getFormShowParameter().getCustomParam("orgPk");
        // If the caller passed no "orgPk", org stays empty and the click handler later asks the
        // user to fill it in.
        this.getModel().setValue("org", orgPk);
        this.getModel().setValue("begindate", getMonthFirstDay());
        this.getModel().setValue("enddate", new Date());
    }

    /**
     * 获取当前月的第一天
     *
     * @return date
     */
    public static Date getMonthFirstDay() {
        // The time of day of now is kept and only the day is moved to 1, so a call on the 17th at
        // 14:30 returns the 1st at 14:30. Adding zero months leaves the date unchanged.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        // 当前月的第一天
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        // 可以在当前日期上增加月
        calendar.add(Calendar.MONTH, 0);

        return calendar.getTime();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        // The key is lower-cased before the comparison, so the button key matches in any letter
        // case.
        String key = c.getKey().toLowerCase();
        if ("btnok".equals(key)) {
            // org is read before the empty check but is only used in the later branches, which run
            // after that check has passed.
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");

            // When the mode check fails, btnokValidator has already shown its own tip, so nothing
            // else happens here.
            if (btnokValidator()) {
                // 判断是不是启用了单据编码规则
                if (EmptyUtils.isEmpty(this.getModel().getValue("org"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("请填写“结算组织”。", "InvDownloadEdit_0", "fi-ap-formplugin"));
                } else if (!codeRuleIsExist(org.getString("id"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先启用“收票单编码规则”，再下载发票。", "InvDownloadEdit_7", "fi-ap-formplugin"));
                } else {
                    long orgPk = org.getLong("id");
                    // An ap_init with no start date blocks the download, and an error is shown
                    // using the SystemErrorCode message filled with the org's localized name.
                    InitHelper init = new InitHelper(orgPk, "ap_init");
                    if (ObjectUtils.isEmpty(init.getStartDate())) {
                        this.getView().showErrorNotification(String.format(
                                SystemErrorCode.ORGNAME_NOT_FINISHSET().getMessage(), org.getLocaleString("name").getLocaleValue()
                        ));
                    } else {
                        try {
                            // Only PZAuthException is turned into a tip; any other exception from
                            // the download is not caught here.
                            downloadInvoice();
                        } catch (PZAuthException e) {
                            this.getView().showTipNotification(e.getMessage());
                        }
                    }
                }
            }
        }
    }

    /**
     * Checks the fields the chosen mode needs. In "supplier" mode the seller tax number is
     * required only when a supplier is picked, so an empty supplier passes. In "invNo" mode the
     * invoice number is required, but the invoice code is not checked. Any other mode passes
     * unchecked.
     */
    private boolean btnokValidator() {
        boolean flag = true;

        IDataModel m = this.getModel();
        String downloadType = (String) m.getValue("mode");

        if ("supplier".equals(downloadType)) {
            String salertaxno = (String) m.getValue("salertaxno");
            DynamicObject supplier = (DynamicObject) m.getValue("supplier");
            if (!EmptyUtils.isEmpty(supplier) && EmptyUtils.isEmpty(salertaxno)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请填写“销方纳税人识别号”。", "InvDownloadEdit_1", "fi-ap-formplugin"));
                flag = false;
            }
        } else if ("invNo".equals(downloadType)) {
            String invoiceno = (String) m.getValue("invoiceno");
            if (EmptyUtils.isEmpty(invoiceno)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请填写“发票号码”。", "InvDownloadEdit_4", "fi-ap-formplugin"));
                flag = false;
            }
        }
        return flag;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String key = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // Only the first entry of the change set is read.
        Object newValue = changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue();

        switch (key) {
            case "supplier":
                // Picking or clearing a supplier rewrites salertaxno from that supplier's data.
                setSalertaxno4Supplier();
                break;
            case "begindate":
            case "enddate": {
                // The date fields cannot be left empty: clearing one puts the previous value back,
                // with the write wrapped in beginInit/endInit.
                if (newValue == null) {
                    this.getModel().beginInit();
                    this.getModel().setValue(key, oldValue);
                    this.getModel().endInit();
                }
                break;
            }
        }
    }


    /**
     * Reads the cloud config for the org, queries invoices for the current mode, and turns any
     * results into invoice records. If the config lookup fails, the error is shown and the method
     * returns before any query is made.
     */
    private void downloadInvoice() {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        InvoiceCloudCfg config = null;
        try {
            config = KingdeeInvoiceCloudConfig.getConfig(org);
        } catch (Exception e) {
            this.getView().showErrorNotification(e.getMessage());
            return;
        }

        // The buyer tax number from the config is sent only in the date-range query.
        String buyerTaxNo = config.getTaxRegnum();

        Map<String, Object> param = new HashMap<>();

        List<InvoiceVO> invoiceVOs = new ArrayList<>();
        // When "invoicecloud.invoiceTypes" is not configured, the query falls back to "1,2,3,4,5".
        String invoiceTypes = StdConfig.get("invoicecloud.invoiceTypes");

        String mode = (String) this.getModel().getValue("mode");
        // In invoice-number mode, invDownloadByNo fills invoiceVOs. Only the first hit's serial
        // number is then used to fetch details, and the detail list replaces the first list.
        if ("invNo".equals(mode)) {
            // 按照发票号码下载
            param.put("invoicecode", this.getModel().getValue("invoicecode"));
            param.put("invoiceno", this.getModel().getValue("invoiceno"));
            // The org number is sent as a JSON array holding that single number.
            param.put("orgNumber", JsonUtils.objToJson(Collections.singletonList(org.getString("number"))));
            APIHelper.invDownloadByNo(param, invoiceVOs);
            if (!invoiceVOs.isEmpty()) {
                InvoiceVO one = invoiceVOs.get(0);
                String serialNo = one.getSerialNo();
                QueryInvoiceDetailInfo queryInvoiceDetail = buildQueryInvoiceDetail(org, serialNo);
                invoiceVOs = APIHelper.queryInvoiceDetailBySerialNo(queryInvoiceDetail);
            }
        } else {
            // Every mode other than "invNo", including "supplier", takes this date-range path. The
            // request asks for page 1 with 50 per page.
            param.put("buyerTaxNo", buyerTaxNo);
            param.put("pageNo", 1);
            param.put("pageSize", 50);

            param.put("startTime", this.getModel().getValue("begindate"));
            param.put("endTime", this.getModel().getValue("enddate"));
            param.put("invoiceTypes", invoiceTypes == null ? "1,2,3,4,5" : invoiceTypes);
            // salertaxno may be empty, for example when no supplier was picked.
            param.put("salerTaxNo", this.getModel().getValue("salertaxno"));
            String invoiceStatus = StdConfig.get("invoicecloud.invoiceStatus");
            // When "invoicecloud.invoiceStatus" is not configured, the query falls back to
            // "0,1,2,3,4".
            param.put("invoiceStatus", invoiceStatus == null ? "0,1,2,3,4" : invoiceStatus);
            APIHelper.invDownload(param, invoiceVOs);
        }
        if (!invoiceVOs.isEmpty()) {

            Invoice4CloudResolveService resolveService = (Invoice4CloudResolveService) ArApServiceAPIFactory
                    .getService(ApInvoiceServiceEnum.CLOUDJSONRESOLVE.getValue());

            InvoiceResolveParam resolveParam = new InvoiceResolveParam();
            // The resolve parameters carry the org id, the form's biztype value and the app id
            // that the dialog was opened with.
            resolveParam.setOrgId(org.getLong("id")).setBizType((String) this.getModel().getValue("biztype"))
                    .setAppId(this.getView().getFormShowParameter().getAppId());

            List<DynamicObject> downloadInv = resolveService.genInvoice(resolveParam, invoiceVOs);

            // When genInvoice returns no records, the user is told the data was already downloaded
            // and the dialog stays open.
            if (downloadInv.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("您需要的发票数据已下载。", "InvDownloadEdit_5", "fi-ap-formplugin"));
            } else {
                // The parent view is refreshed first and the dialog is closed after, so the list
                // behind it shows the new invoices.
                this.getView().getParentView().invokeOperation("refresh");
                this.getView().close();
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("没有您需要的发票数据。", "InvDownloadEdit_6", "fi-ap-formplugin"));
        }
    }

    /**
     * Fills salertaxno from the selected supplier, preferring tx_register_no and falling back to
     * societycreditcode when that is empty. With no supplier selected, the field is set to an
     * empty string.
     */
    private void setSalertaxno4Supplier() {
        DynamicObject supplier = (DynamicObject) this.getModel().getValue("supplier");

        String taxNo = "";
        if (!ObjectUtils.isEmpty(supplier)) {
            // The supplier is loaded through its own entity type name, asking only for the two tax
            // fields.
            DynamicObject sup = BusinessDataServiceHelper.loadSingleFromCache(supplier.getPkValue(),
                    supplier.getDataEntityType().getName(), "tx_register_no,societycreditcode");
            taxNo = sup.getString("tx_register_no");
            if (ObjectUtils.isEmpty(taxNo)) {
                taxNo = sup.getString("societycreditcode");
            }
        }
        this.getModel().setValue("salertaxno", taxNo);
    }

    /**
     * Builds the detail query from the org's cloud config, which is loaded again by org id. The
     * query carries the tax number, company name, org id and the given serial number, with the bxd
     * key left null.
     */
    private QueryInvoiceDetailInfo buildQueryInvoiceDetail(DynamicObject org, String serialNosStr) {
        InvoiceCloudCfg config = KingdeeInvoiceCloudConfig.getConfig(Long.valueOf(org.getLong("id")));
        QueryInvoiceDetailInfo info = new QueryInvoiceDetailInfo();
        info.setTaxNo(config.getTaxRegnum());
        info.setSerialNo(serialNosStr);
        info.setCompanyName(config.getFirmname());
        info.setOrgId(org.getLong("id"));
        info.setBxdKey(null);
        return info;
    }

    /**
     * A blank ap_invoice object is created only so that CodeRuleServiceHelper can be asked whether
     * a code rule applies to this org.
     */
    private boolean codeRuleIsExist(String orgPk) {
        DynamicObject inv = BusinessDataServiceHelper.newDynamicObject("ap_invoice");
        return CodeRuleServiceHelper.isExist("ap_invoice", inv, orgPk);
    }
}
