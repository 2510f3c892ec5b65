/*
 * Supports assigning received invoices (ap_invoice) to financial payables (ap_finapbill) or
 * payment applications (ap_payapply), starting from either side. Before a picker list opens, the
 * validate methods check the selected bills and return a localized message, with null meaning the
 * check passed. The filter builders then limit the picker to matching records and drop any that
 * ReplaceInvoiceHelper reports as on the way in a replacement flow. When the picker closes,
 * closedCallBack pairs the ids picked in it with the ids the opening page stored in its page
 * cache, then runs the view's assign operation.
 */
package kd.fi.ap.business.invoice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.business.invoicematchv2.helper.InvoiceMatchHelper;
import kd.fi.ap.piaozone.ReplaceInvoiceHelper;
import kd.fi.arapcommon.enums.AsstactTypeEnum;
import kd.fi.arapcommon.enums.BillSrcTypeEnum;
import kd.fi.ap.enums.BillStatusEnum;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.JsonUtils;
import kd.fi.arapcommon.util.StringUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Holds no state apart from the static logger, so one instance can serve any number of calls.
 */
public class InvoiceAssignService {

    /**
     * Only closedCallBack writes to it, logging the action id and both id sets.
     */
    private static final Log logger = LogFactory.getLog(InvoiceAssignService.class);


    public InvoiceAssignService() {
        super();
    }

    /**
     * 指定发票F7前置条件
     * 应付产品的指定发票按钮，会调用此F7
     *
     * @param iFormView : 当前视图
     * @param entities  : 选中的数据
     * @return : 要显示的F7列表
     */
    public ListShowParameter showInvoiceF7(IFormView iFormView, DynamicObject[] entities) {
        // Null is returned both for an empty selection and after a failed check. Only the first
        // bill's entity type decides which checks and which filter apply.
        if (EmptyUtils.isEmpty(entities)) {
            return null;
        }
        String entityName = entities[0].getDataEntityType().getName();
        // Every financial payable in the array is validated. A payment application is checked only
        // for the first element, and the filter below also reads only that element.
        String message = "ap_finapbill".equals(entityName) ? this.validateFin(entities) : this.validateApply(entities[0]);
        if (EmptyUtils.isEmpty(message)) {
            //展示F7
            ListShowParameter lsp = ShowFormHelper.createShowListForm("ap_invoice", true, 2);
            ListFilterParameter lfp = new ListFilterParameter();
            // 构造发票过滤条件
            QFilter filter = "ap_finapbill".equals(entities[0].getDataEntityType().getName()) ? this.constructQFilterByFinAp(entities[0]) :
                    this.constructQFilterByApply(entities[0]);
            // The filter is built from the first bill only, so its org, counterparty and currency
            // decide which invoices appear. validateFin does not compare these values across
            // bills.
            lfp.setFilter(filter);
            lsp.setListFilterParameter(lfp);
            //判断是否存在部分红冲发票
            if ("ap_finapbill".equals(entityName)) {
                // Status 7 is the partially red-reversed state. ANDing it with the picker filter
                // asks whether any invoice the user can actually pick is partially reversed.
                QFilter tempQFilter = new QFilter("invoicestatus", "=", "7");
                tempQFilter.and(filter);
                DataSet partRedInvDataSet = QueryServiceHelper.queryDataSet("query_partredinv"
                        , "ap_invoice", "id", new QFilter[]
                                {tempQFilter}, "");
                // For payables this flag is always set, as the string true or false. For payment
                // applications it is never set.
                lsp.setCustomParam("apassigncontianspartredinv", String.valueOf(partRedInvDataSet.hasNext()));
                // Only hasNext is needed, so the data set is closed without being read.
                partRedInvDataSet.close();
            }
            return lsp;
        } else {
            // 这个方法可以弹出错误提示信息窗口
            iFormView.showErrorNotification(message);
        }
        return null;
    }

    /**
     * 校验选中的收票单，并返回财务应付单F7列表参数；
     * 选中的发票中包含部分红冲的数据时，在参数中做标记
     *
     * @param invoices
     */
    public ListShowParameter showFinApF7(IFormView iFormView, DynamicObject[] invoices) {
        // Null covers both an empty selection and a failed check; after a failed check the error
        // has already been shown to the user.
        if (EmptyUtils.isEmpty(invoices)) {
            return null;
        }
        String message = this.validateInvoice(invoices);
        if (EmptyUtils.isEmpty(message)) {
            //展示F7
            ListShowParameter listShowParameter = this.showFinApForm(invoices[0], invoices.length > 1 ? false : true);
            //判断显示发票中是否包含部份冲销的数据
            for (DynamicObject invoice : invoices) {
                // Example: with one invoice the payables picker allows multi-select, and with two
                // or more it allows only one payable, so a many-to-many pick cannot arise. The
                // flag is set only when some invoice has status 7 and is otherwise left unset,
                // unlike in showInvoiceF7.
                if ("7".equals(invoice.getString("invoicestatus"))) {
                    listShowParameter.setCustomParam("apassigncontianspartredinv", "true");
                    break;
                }
            }
            return listShowParameter;
        } else {
            // 这个方法可以弹出错误提示信息窗口
            iFormView.showErrorNotification(message);
        }
        return null;
    }

    /**
     * 指定发票和应付业务回调
     *
     * @param plugin
     * @param actionId
     * @param returnData
     */
    //CHECKSTYLE:OFF
    public void closedCallBack(AbstractFormPlugin plugin, String actionId, Object returnData) {
        //CHECKSTYLE:ON
        if (!EmptyUtils.isEmpty(actionId) && !EmptyUtils.isEmpty(returnData)) {
            // Nothing happens when the picker closes without a selection, because returnData is
            // then empty.
            logger.info("InvoiceAssginHelper#closedCallBack actionId is : " + actionId);

            // 是否为单据指定发票
            boolean isBillAssignInv = "invoiceF7".equals(actionId);
            ListSelectedRowCollection rowList = (ListSelectedRowCollection) returnData;
            Set<Long> finPks = new HashSet<>(64);
            Set<Long> invPks = new HashSet<>(64);
            Long billId;
            // 把子窗口中选中行的单据Id取出来
            for (ListSelectedRow listSelectedRow : rowList) {
                // 发票或应付的ID
                billId = (Long) listSelectedRow.getPrimaryKeyValue();
                // Action id invoiceF7 means the picker listed invoices. Any other id is treated as
                // the payables picker opened from invoices.
                if (isBillAssignInv) {
                    invPks.add(billId);
                } else {
                    finPks.add(billId);
                }
            }
            // 取出主窗口中的所有选中行数据的Id的Set
            if (isBillAssignInv) {
                // The side not chosen in the picker is replaced with the set the opening page
                // stored as JSON in its page cache. The emptiness check below then decides whether
                // assign runs at all.
                finPks = (Set<Long>) JsonUtils.jsonToObj((String) plugin.getPageCache().get("finPks"), Set.class);
            } else {
                invPks = (Set<Long>) JsonUtils.jsonToObj((String) plugin.getPageCache().get("invPks"), Set.class);
            }
            logger.info(String.format("InvoiceAssginHelper#closedCallBack finPks:%s,invPks:%s", finPks,
                    invPks));
            if (!EmptyUtils.isEmpty(finPks) && !EmptyUtils.isEmpty(invPks)) {
                // Any business source other than ap_payapply is treated as ap_finapbill. The value
                // only decides whether the view is refreshed first.
                String businessSource = "ap_payapply".equals(plugin.getPageCache().get("businessSource")) ? "ap_payapply" :
                        "ap_finapbill";
                OperateOption operate = OperateOption.create();
                // Only the ids picked in the child list travel in the operation option; the
                // opening side's ids are not put into it here.
                if (isBillAssignInv) {
                    operate.setVariableValue("invPks", JsonUtils.objToJson(invPks));
                } else {
                    operate.setVariableValue("finPks", JsonUtils.objToJson(finPks));
                }
                // On a form view opened from a payable, refresh is invoked before assign. List
                // plugins and payment applications go straight to assign.
                if (!(plugin instanceof AbstractListPlugin) && !"ap_payapply".equals(businessSource)) {
                    plugin.getView().invokeOperation("refresh");
                }
                plugin.getView().invokeOperation("assign", operate);
            }
            return;
        }
    }

    /**
     * 校验财务应付单
     *
     * @return 错误消息 null代表校验通过
     */
    public String validateFin(DynamicObject[] finApBills) {
        // Bills are checked in order and the first failure wins, so at most one message comes
        // back. An empty array passes with null.
        for (DynamicObject finApBill : finApBills) {
            // compareTo is used so that a zero with any scale, such as 0.00, counts as no
            // uninvoiced amount.
            if (BigDecimal.ZERO.compareTo(finApBill.getBigDecimal("uninvoicedamt")) == 0) {
                return ResManager.loadKDString("财务应付单“%s”表头的“未开票应付金额”为0，无法指定。",
                        "InvoiceAssignService_2", "fi-ap-business",
                        new Object[]{finApBill.getString("billno")});
            } else if ("ap_invoice".equals(finApBill.getString("sourcebilltype"))) {
                return ResManager.loadKDString("上游单据已是收票单，无法指定发票。",
                        "InvoiceAssignService_3", "fi-ap-business");
            } else if (BillStatusEnum.SAVE.getValue().equals(finApBill.getString("billstatus"))) {
                return ResManager.loadKDString("暂存态的单据无法指定发票。"
                        , "InvoiceAssignService_4", "fi-ap-business");
            }else if (BillSrcTypeEnum.FROMEAS.getValue().equals(finApBill.getString("billsrctype"))){
                // Unlike the other messages, this one loads the localized text first and then
                // inserts the bill number with String.format.
                return String.format(ResManager.loadKDString("单据编号为“%s”的财务应付单为EAS集成方案同步的单据，为保证数据一致性，不允许指定发票。"
                        , "InvoiceAssignService_26", "fi-ap-business"),finApBill.getString("billno"));
            }
        }
        return null;
    }

    /**
     * 校验付款申请单:
     * 1、分录不能为空且往来户不能为空
     * 2、往来户和往来类型需一致，往来类型需为供应商、客户或员工
     *
     * @return 错误消息 null代表校验通过
     */
    @SdkDeprecated
    public String validateApply(DynamicObject applyBill) {
        // 仅暂存状态(A)可指定发票
        if (!"A".equals(applyBill.getString("billstatus"))) {
            // This status check runs first. The prepaid flag, org, currency and entry checks
            // follow in that order, and the first failure is returned.
            return ResManager.loadKDString("付款申请单非“暂存”状态，不允许指定发票。", "InvoiceAssignService_18",
                    "fi-ap-business");
        }
        if (!applyBill.getBoolean("isprepayinvoice")) {
            return ResManager.loadKDString("“到票预付”打开时，才可指定发票。", "InvoiceAssignService_19",
                    "fi-ap-business");
        }
        DynamicObject org = applyBill.getDynamicObject("settleorg");
        if (org == null) {
            return ResManager.loadKDString("“结算组织”不能为空。", "InvoiceAssignService_14", "fi-ap-business");

        }
        DynamicObject currency = applyBill.getDynamicObject("settlecurrency");
        if (currency == null) {
            return ResManager.loadKDString("“结算币”不能为空。", "InvoiceAssignService_15", "fi-ap-business");
        }
        DynamicObjectCollection entry = applyBill.getDynamicObjectCollection("entry");
        boolean isExistNullAsstact = false;
        Set<Long> asstactIds = new HashSet<>(8);
        Set<String> asstactTypes = new HashSet<>(4);
        // The type is collected even for rows without a counterparty, so mixed types are still
        // caught. Counterparties are compared by masterid rather than by the row's own id.
        for (DynamicObject applyRow : entry) {
            asstactTypes.add(applyRow.getString("e_asstacttype"));
            DynamicObject eAsstact = applyRow.getDynamicObject("e_asstact");
            if (eAsstact == null) {
                isExistNullAsstact = true;
            } else {
                asstactIds.add(eAsstact.getLong("masterid"));
            }
        }
        // An empty entry fails here, which also stops entry.get(0) below from running on an empty
        // list.
        if (entry.isEmpty() || isExistNullAsstact) {
            return ResManager.loadKDString("收款供应商不能为空，请修改。", "InvoiceAssignService_16",
                    "fi-ap-business");
        }
        // 往来对象或往来类型存在多值
        if (asstactIds.size() > 1 || asstactTypes.size() > 1) {
            // Example: two rows with supplier masterids 10 and 11 give asstactIds a size of 2 and
            // fail here. Two rows that both point at masterid 10 with type bd_supplier go on to
            // the type check.
            return ResManager.loadKDString("不满足以下前提条件，请修改后重试。", "InvoiceAssignService_17",
                    "fi-ap-business") + '\n'
                    + ResManager.loadKDString("1.明细行往来类型需为供应商、客户或员工。", "InvoiceAssignService_20",
                    "fi-ap-business") + '\n'
                    + ResManager.loadKDString("2.往来类型需一致。", "InvoiceAssignService_21",
                    "fi-ap-business") + '\n'
                    + ResManager.loadKDString("3.收款供应商需一致。", "InvoiceAssignService_22",
                    "fi-ap-business");

        }
        // 只有一个往来对象，且往来类型是供应商、员工或客户时，校验通过
        String asstactType = entry.get(0).getString("e_asstacttype");
        // Every row now shares one type, so the first row's type stands for all of them.
        if ("bd_supplier".equals(asstactType) || "bos_user".equals(asstactType) || "bd_customer".equals(asstactType)) {
            return null;
        }
        // 往来类型不是供应商、员工或客户时，不允许指定
        return ResManager.loadKDString("不满足以下前提条件，请修改后重试。", "InvoiceAssignService_17",
                "fi-ap-business") + '\n'
                + ResManager.loadKDString("1.明细行往来类型需为供应商、客户或员工。", "InvoiceAssignService_20",
                "fi-ap-business") + '\n'
                + ResManager.loadKDString("2.往来类型需一致。", "InvoiceAssignService_21",
                "fi-ap-business") + '\n'
                + ResManager.loadKDString("3.往来户需一致。", "InvoiceAssignService_23",
                "fi-ap-business");

    }

    /**
     * 校验发票是否合法:组织、往来类型、往来对象、往来币别
     *
     * @param invoices
     * @return 错误提示消息.非空表示检查失败.
     */
    @SdkDeprecated
    public String validateInvoice(DynamicObject[] invoices) {
        Set<Long> orgIds = new HashSet<>(8);
        Set<String> asstactTypes = new HashSet<>(8);
        Set<Long> asstactIds = new HashSet<>(8);
        Set<Long> currencyIds = new HashSet<>(8);
        Map<Long, String> invoiceBillNoMap = new HashMap<>(8);
        // Per-invoice checks stop at the first failing invoice. Only after all invoices pass are
        // the collected ids and orgs used for the on-the-way lookup.
        for (DynamicObject invoice : invoices) {
            invoice.getBigDecimal("unrelatedamt");
            // A zero unrelated amount in any scale means nothing is left to assign.
            if (BigDecimal.ZERO.compareTo(invoice.getBigDecimal("unrelatedamt")) == 0) {
                return ResManager.loadKDString("收票单“%s”表头未关联金额为0，无法指定。", "InvoiceAssignService_5", "fi-ap-business"
                        , new Object[]{invoice.getString("billno")});
            } else if (!BillStatusEnum.AUDIT.getValue().equals(invoice.getString("billstatus"))) {
                return ResManager.loadKDString("请选择“已审核”的单据。"
                        , "InvoiceAssignService_6", "fi-ap-business");
            }
            String invoiceStatus = invoice.getString("invoicestatus");
            // An empty status, 0 or 7 (partially red-reversed) is allowed; any other value rejects
            // the invoice.
            if (StringUtils.isNotEmpty(invoiceStatus)
                    && !"0".equals(invoiceStatus) && !"7".equals(invoiceStatus)) {
                return ResManager.loadKDString("%s：发票状态为“异常”/“红冲”/“作废”/“失控”时，不允许指定应付。",
                        "InvoiceAssignService_7", "fi-ap-business",
                        new Object[]{invoice.getString("billno")});
            } else if (invoice.getBoolean("ismatched")) {
                return ResManager.loadKDString("收票单%s已存在匹配记录，不允许进行指定应付操作。",
                        "InvoiceAssignService_9", "fi-ap-business",
                        new Object[]{invoice.getString("billno")});
            }
            // The org is collected for every invoice because the on-the-way lookup needs it even
            // for a single invoice. Type, counterparty and currency are gathered only when several
            // invoices are selected.
            orgIds.add(invoice.getLong("org.id"));
            if (invoices.length > 1) {
                asstactTypes.add(invoice.getString("asstacttype"));
                asstactIds.add(invoice.getLong("receivablessupp.id"));
                currencyIds.add(invoice.getLong("currency.id"));
            }
            // 存储发票ID与收票单号的Map关系
            invoiceBillNoMap.put(invoice.getLong("id"), invoice.getString("billno"));
        }
        // 校验发票是否是在途状态
        Map<Long, Set<Long>> onTheWayInvoiceIdsMap = ReplaceInvoiceHelper.returnOnTheWayBillIds("ap_invoice", orgIds,
                new ArrayList<>(invoiceBillNoMap.keySet()));
        // 存在在途状态的失败单据，使用第一个（1-发票：n-换票管理 的关系）从Map中获取其中一个即可
        if (!onTheWayInvoiceIdsMap.isEmpty()) {
            // Only one offending invoice is reported: the first one the map's iterator yields. Its
            // value holds the ids of the replacement applications that involve it.
            Map.Entry<Long, Set<Long>> next = onTheWayInvoiceIdsMap.entrySet().iterator().next();
            // If none of those applications can be read, a single blank is shown in place of the
            // number.
            String replaceBillNo = " ";
            // 从换票申请单中获取编号
            DynamicObject replaceBill = QueryServiceHelper.queryOne("ap_replaceinvapply", "billno", new QFilter[]{new QFilter(
                    "id", "in", next.getValue())});
            if (replaceBill != null) {
                replaceBillNo = replaceBill.getString("billno");
            }

            // The map key is an invoice id, so the bill number comes from invoiceBillNoMap, which
            // the loop above built.
            return String.format(ResManager.loadKDString(
                    "单据编号“%1$s”：存在未审核的换票申请（编号：%2$s），请通过“联查>查看换票记录”删除或审核换票申请后重试。",
                    "InvoiceAssignService_25", "fi-ap-business",
                    new Object[0]), invoiceBillNoMap.get(next.getKey()), replaceBillNo);
        }
        // 只选择一条数据时不需要校验
        if (invoices.length == 1) {
            // The on-the-way check above still runs for a single invoice; only the consistency
            // check is skipped.
            return null;
        }
        // 选择多条数据时,校验主要字段是否相同
        if (orgIds.size() > 1 || asstactTypes.size() > 1 || asstactIds.size() > 1 || currencyIds.size() > 1) {
            // Counterparties are compared by id here, not by masterid. Example: two invoices in
            // the same org and currency but with supplier ids 5 and 6 leave asstactIds at size 2
            // and are rejected.
            return ResManager.loadKDString("请选择“结算组织”、“往来类型”、“往来户”和“结算币”"
                    + "都相同的收票单进行指定应付。", "InvoiceAssignService_10", "fi-ap-business");
        }
        return null;
    }


    /**
     * 构建过滤器:
     * 未关联金额不为0
     * 同组织
     * 同往来类型、往来户
     * 同结算币
     * 排除在途状态的发票
     *
     * @param finApBill 财务应付单.
     * @return QFilter
     */
    private QFilter constructQFilterByFinAp(final DynamicObject finApBill) {
        DynamicObject org = finApBill.getDynamicObject("org");
        // Unlike constructQFilterByApply, this filter accepts status 7 and any non-zero unrelated
        // amount of either sign.
        QFilter commonQFilter = new QFilter("org", "=", org.getPkValue());
        commonQFilter.and(new QFilter("unrelatedamt", "!=", BigDecimal.ZERO));
        commonQFilter.and(new QFilter("invoicestatus", "in", new String[]{"0", "", "7"}));
        commonQFilter.and(new QFilter("billstatus", "=", "C"));
        final String asstacttype = finApBill.getString("asstacttype");
        // The type condition is added only when the payable has a type, but a counterparty is
        // still required below.
        if (!EmptyUtils.isEmpty(asstacttype)) {
            commonQFilter.and(new QFilter("asstacttype", "=", asstacttype));
        }
        DynamicObject asstact = finApBill.getDynamicObject("asstact");
        if (ObjectUtils.isEmpty(asstact)) {
            throw new KDBizException(ResManager.loadKDString("请选择往来户", "InvoiceAssignService_12", "fi-ap-business"));
        }
        if (AsstactTypeEnum.bd_supplier.getValue().equals(asstacttype)) {
            // Suppliers match on masterid, so any supplier record sharing that master qualifies.
            // Other types must match the exact record.
            commonQFilter.and(new QFilter("receivablessupp.masterid", "=", asstact.get("masterid")));
        } else {
            commonQFilter.and(new QFilter("receivablessupp", "=", asstact.getPkValue()));
        }
        commonQFilter.and(new QFilter("currency", "=", finApBill.getLong("currency.id")));

        // The conditions are turned into concrete ids so that on-the-way invoices can be removed.
        // The picker then filters only by this id set.
        Set<Long> invoiceIds = InvoiceMatchHelper.getInvId(commonQFilter);
        if (!invoiceIds.isEmpty()) {
            // Only the payable's own org is passed, because the filter already limits the invoices
            // to that org.
            Set<Long> orgIds = new HashSet<>(2);
            orgIds.add(org.getLong("id"));
            Map<Long, Set<Long>> onTheWayInvoiceIdsMap = ReplaceInvoiceHelper.returnOnTheWayBillIds("ap_invoice", orgIds,
                    new ArrayList<>(invoiceIds));
            // 将在途状态的发票ID从invoiceIds中移除
            for (Long invId : onTheWayInvoiceIdsMap.keySet()) {
                invoiceIds.remove(invId);
            }
        }
        // If nothing qualifies, the id set is empty and the picker still gets an id-in filter
        // rather than the broader conditions.
        return new QFilter("id", "in", invoiceIds);
    }

    /**
     * 发票过滤器.
     * 同结算币
     * 同组织
     * 同往来户
     * 关联主款全额的调整
     * 无关联的商户交易发票
     *
     * @param applyBill 付款申请单.
     * @return QFilter
     */
    @SdkDeprecated
    public QFilter constructQFilterByApply(final DynamicObject applyBill) {
        DynamicObject org = applyBill.getDynamicObject("settleorg");
        QFilter qfilter = new QFilter("org", "=", org.getLong("id"));
        // Only status 0 or empty passes. Partially red-reversed invoices, which are accepted for
        // payables, are therefore excluded for payment applications.
        qfilter.and(new QFilter("invoicestatus", "in", new String[]{"0", ""}));
        qfilter.and(new QFilter("billstatus", "=", "C"));
        // Only the first entry row is read. This relies on validateApply having made all rows
        // share one type and one counterparty.
        DynamicObject applyRow = (DynamicObject) applyBill.getDynamicObjectCollection("entry").get(0);
        String eAsstactType = applyRow.getString("e_asstacttype");
        qfilter.and(new QFilter("asstacttype", "=", eAsstactType));
        if ("bd_supplier".equals(eAsstactType)) {
            qfilter.and(new QFilter("receivablessupp.masterid", "=", applyRow.getLong("e_asstact.masterid")));
        } else {
            qfilter.and(new QFilter("receivablessupp", "=", applyRow.getLong("e_asstact.id")));
        }
        // 未关联金额的方向与申请金额一致
        BigDecimal applyAmount = applyBill.getBigDecimal("applyamount");
        // Example: an applyamount of 800 keeps invoices with unrelatedamt above 0, and -800 keeps
        // those below 0. An amount of exactly 0 adds no direction condition at all.
        if (applyAmount.compareTo(BigDecimal.ZERO) > 0) {
            qfilter.and(new QFilter("unrelatedamt", ">", BigDecimal.ZERO));
        } else if (applyAmount.compareTo(BigDecimal.ZERO) < 0) {
            qfilter.and(new QFilter("unrelatedamt", "<", BigDecimal.ZERO));
        }
        qfilter.and(new QFilter("currency", "=", applyBill.getLong("settlecurrency.id")));
        // 关联主款全额的调整
        qfilter.and(QFilter.of("unrelatedamt == pricetaxtotal"));
        // 无关联的商户交易发票
        qfilter.and(
                new QFilter("businesssource", "in", Arrays.asList(new String[]{"", " "})));

        // On-the-way invoices are removed the same way as for payables, using only the settlement
        // org.
        Set<Long> invoiceIds = InvoiceMatchHelper.getInvId(qfilter);
        if (!invoiceIds.isEmpty()) {
            Set<Long> orgIds = new HashSet<>(2);
            orgIds.add(org.getLong("id"));
            Map<Long, Set<Long>> onTheWayInvoiceIdsMap = ReplaceInvoiceHelper.returnOnTheWayBillIds("ap_invoice", orgIds,
                    new ArrayList<>(invoiceIds));
            // 将在途状态的发票ID从invoiceIds中移除
            for (Long invId : onTheWayInvoiceIdsMap.keySet()) {
                invoiceIds.remove(invId);
            }
        }
        return new QFilter("id", "in", invoiceIds);
    }

    /**
     * 发票应付F7前置条件:
     * 已审核;
     * 未开票应付金额!=0;
     * 同组织，币别，往来户，往来类型;
     * 排除在途状态的应付单
     *
     * @return ListShowParameter
     */
    private ListShowParameter showFinApForm(DynamicObject invoice, boolean isMultiSelect) {
        // isMultiSelect comes from showFinApF7 and is true only when a single invoice is selected.
        ListShowParameter lsp = ShowFormHelper.createShowListForm("ap_finapbill", isMultiSelect, 2);
        ListFilterParameter lfp = new ListFilterParameter();
        DynamicObject org = invoice.getDynamicObject("org");
        QFilter qfilter = new QFilter("org", "=", org.getPkValue());
        qfilter.and(new QFilter("billstatus", "=", "C"));
        final String asstacttype = invoice.getString("asstacttype");
        // Payables with no uninvoiced amount are left out, matching the zero check in validateFin.
        qfilter.and(new QFilter("uninvoicedamt", "!=", BigDecimal.ZERO));
        if (!EmptyUtils.isEmpty(asstacttype)) {
            qfilter.and(new QFilter("asstacttype", "=", asstacttype));
        }
        DynamicObject asstact = invoice.getDynamicObject("receivablessupp");
        // A missing counterparty throws a business exception instead of returning a message, so
        // the caller receives an exception rather than a null picker.
        if (ObjectUtils.isEmpty(asstact)) {
            throw new KDBizException(ResManager.loadKDString("请选择往来户", "InvoiceAssignService_12", "fi-ap-business"));
        }
        if ("bd_supplier".equals(asstacttype)) {
            // As in the invoice filter, suppliers match on masterid and other types match on the
            // exact id.
            qfilter.and(new QFilter("asstact.masterid", "=", asstact.getLong("masterid")));
        } else {
            qfilter.and(new QFilter("asstact", "=", asstact.getLong("id")));
        }
        qfilter.and(new QFilter("currency", "=", invoice.getLong("currency.id")));
        // 在途状态换票流程时过滤在途状态的应付单据
        DataSet finApDataSet = QueryServiceHelper.queryDataSet("query_onetheway_fin",
                "ap_finapbill", "id,org", new QFilter[]{qfilter}, "");
        // Ids and orgs are queried first, so the on-the-way lookup gets every org of the matched
        // payables. The picker is then narrowed to the ids that remain.
        if (finApDataSet.hasNext()) {
            List<Long> billIds = new ArrayList<>(32);
            Set<Long> orgIds = new HashSet<>(2);
            for (Row finApRow : finApDataSet) {
                billIds.add(finApRow.getLong("id"));
                orgIds.add(finApRow.getLong("org"));
            }
            Map<Long, Set<Long>> onTheWayFinApIdsMap = ReplaceInvoiceHelper.returnOnTheWayBillIds("ap_finapbill", orgIds,
                    billIds);
            // 将在途状态的应付单ID从billIds中移除
            for (Map.Entry<Long, Set<Long>> entry : onTheWayFinApIdsMap.entrySet()) {
                // billIds is a List and the key is a Long object, so remove drops that value
                // rather than removing by index.
                billIds.remove(entry.getKey());
            }
            lfp.setFilter(new QFilter("id", "in", billIds));
        } else {
            // When no payable matched, the original conditions become the filter; they just
            // returned no rows.
            lfp.setFilter(qfilter);
        }
        // The data set is closed on both branches, after it has been fully iterated or found
        // empty.
        finApDataSet.close();
        lsp.setListFilterParameter(lfp);
        return lsp;
    }


}
