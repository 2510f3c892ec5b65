/*
 * Static helpers for payable bills (ap_finapbill) and the receipt and payment-apply bills linked
 * to them. The write-off checks load the selected bills, ask getWriteOffCheckMessage for a message
 * per bill, and cancel the form event on the first non-empty one. Other helpers fill supplier
 * fields from the supplier master and refresh invoice status before deciding on a warning. Others
 * detect whether fee-type bills with prepaid entries were already pushed to other receivable
 * bills, or build same-party name warnings per entity type. No mutable state is shared; only the
 * public constants are common to the methods.
 */
package kd.fi.ap.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.arapcommon.business.piaozone.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.arapcommon.enums.InvoiceBizTypeEnum;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * 应付单工具类
 */
public class FinApBillHelper {

    /**
     * Passed unchanged as the second argument to the bd InvoiceBizTypeService call in
     * setSuppliersToViewCash, alongside the supplier's invoice category id.
     */
    public final static String bizIds = "83bfebc8000002ac";

    /**
     * Bill type numbers compared against billtypeid.number. The two payable types mark fee bills
     * whose prepaid entries are checked in isPushOtherFinAr, and the receivable type is the
     * downstream bill type searched there.
     */
    public final static String APFIN_PURFEE_BT_S = "ApFin_purfee_BT_S";
    public final static String APFIN_SALEFEE_BT_S = "ApFin_salefee_BT_S";
    public final static String ARFIN_OTHER_BT_S = "arfin_other_BT_S";

    /**
     * 勾稽核销前校验，校验不通过时提示并取消操作
     */
    @Deprecated
    public static void writeOffCheck(IDataModel model, IFormView view, BeforeItemClickEvent e) {
        // Only the toolbar item tblwriteoff is checked; every other click passes through
        // untouched.
        String itemKey = e.getItemKey();
        if (!"tblwriteoff".equals(itemKey))
            return;

        // Checks only the bill currently held in the model, unlike the overload below, which loads
        // bills by primary key.
        String message = getWriteOffCheckMessage(model.getDataEntity());
        if (EmptyUtils.isEmpty(message))
            return;

        view.showTipNotification(message);
        // Cancelling the click event stops the write-off after the tip has been shown.
        e.setCancel(true);
    }

    /**
     * 勾稽核销前校验非发票下推的应付单，校验不通过时提示并取消操作
     */
    public static void writeOffCheck(Object[] pks, IFormView view, BeforeDoOperationEventArgs e) {
        // Bills whose source bill type is ap_invoice are filtered out, so bills pushed from
        // receipt bills are never checked; inventry.i_srctype is loaded for the entry-level
        // checks.
        QFilter qf = new QFilter("sourcebilltype", QCP.not_equals, "ap_invoice");
        qf.and("id", QCP.in, pks);
        DynamicObject[] entities = BusinessDataServiceHelper.load("ap_finapbill", "sourcebilltype,billno,id,inventry.i_srctype", new QFilter[]{qf});

        String message = "";
        // Stops at the first bill with a non-empty message, so only that message is shown; if no
        // bill matched the filter, message stays empty and the operation proceeds.
        for (DynamicObject entity : entities) {
            message = getWriteOffCheckMessage(entity);
            if (EmptyUtils.isNotEmpty(message))
                break;
        }
        if (EmptyUtils.isEmpty(message))
            return;

        view.showTipNotification(message);
        e.setCancel(true);
    }

    /**
     * Returns the empty string for every entity, which both writeOffCheck overloads read as a
     * pass.
     */
    public static String getWriteOffCheckMessage(DynamicObject entity) {
        return "";
    }

    /**
     * Returns true as soon as one invoice entry has source type 3 or 4, and false when entries
     * exist but none has those types; only a bill with no invoice entries falls back to the
     * upstream lookup.
     */
    private static boolean invoiceAssigned(DynamicObject entity) {
        DynamicObjectCollection invoiceEntries = entity.getDynamicObjectCollection("inventry");
        //无引单时，按上游发票判断是否已分配
        if (EmptyUtils.isEmpty(invoiceEntries))
            return sourceInvoiceAssigned(entity);

        //引单来源类型为发票（3，4）时视为已分配
        for (DynamicObject invoiceEntry : invoiceEntries) {
            String srcType = invoiceEntry.getString("i_srctype");
            if ("3".equals(srcType) || "4".equals(srcType)) {
                return true;
            }
        }

        return false;
    }

    private static boolean sourceInvoiceAssigned(DynamicObject entity) {
        // Looks up upstream ap_invoice ids linked to this bill through the bill-conversion links,
        // using the bill's entity name and id; no upstream invoice means not assigned.
        Set<Long> invoiceIdList = BOTPHelper.findSouBillIds(entity.getDataEntityType().getName(), entity.getLong("id"), "ap_invoice");
        if (EmptyUtils.isEmpty(invoiceIdList))
            return false;

        //上游应付发票的财务应付分录中是否包含当前单据
        DynamicObjectCollection finEntries = QueryServiceHelper.query("ap_invoice", "finentry.finid", new QFilter[]{new QFilter("id", QCP.in, invoiceIdList)});

        // The query yields one row per finance entry across all upstream invoices, so a match on
        // any row counts. For example, invoices whose finentry finids are 11 and 12 and a bill
        // with id 12 return true.
        long targetFinId = entity.getLong("id");
        for (DynamicObject finEntry : finEntries) {
            long finId = finEntry.getLong("finentry.finid");
            if (targetFinId == finId)
                return true;
        }

        return false;
    }

    /**
     *  根据往来供应商设置收款供应商、开票供应商、供货供应商
     */
    public static void setImptsuppliers(List<DynamicObject> datas, String entryFiled) {
        // Supplier ids are gathered into a set so bills sharing a supplier cause one cached load,
        // and the result map is then looked up by each bill's asstact id.
        Set<Long> asstactIdSet = datas.stream().map(t -> t.getLong("asstact.id")).collect(Collectors.toSet());
        Map<Object, DynamicObject> asstactMap = BusinessDataServiceHelper.loadFromCache("bd_supplier", "deliversupplierid,invoicesupplierid,receivingsupplierid,bizfunction", new QFilter[]{new QFilter("id", QCP.in, asstactIdSet)});
        for (DynamicObject entity : datas) {
            Object asstactId = entity.get("asstact.id");
            DynamicObject supplier = null;
            if (asstactMap != null) {
                supplier = asstactMap.get(asstactId);
            }

            // Bills whose supplier is missing from the cache result are left unchanged.
            if (supplier == null)
                continue;

            DynamicObject invoiceSupplier = supplier.getDynamicObject("invoicesupplierid");
            DynamicObject deliversupplier = supplier.getDynamicObject("deliversupplierid");
            DynamicObject recesupplier = supplier.getDynamicObject("receivingsupplierid");

            // The header receiving supplier is filled only when empty, so a value already chosen
            // is kept.
            if (entity.get("receivingsupplierid") == null) { entity.set("receivingsupplierid", recesupplier); }
            DynamicObjectCollection entries = entity.getDynamicObjectCollection(entryFiled);
            // entryFiled lets the caller name the entry collection to fill. The invoice supplier
            // is copied only when bizfunction contains "1", while the deliver supplier is copied
            // whenever the entry field is empty; with bizfunction "2" only e_deliversupplierid is
            // set.
            String bizFunction = supplier.getString("bizfunction");
            for (DynamicObject entry : entries) {
                if (supplier != null) {
                    if (entry.get("e_invoicesupplierid") == null && bizFunction.contains("1")) {
                        entry.set("e_invoicesupplierid", invoiceSupplier);
                    }

                    if (entry.get("e_deliversupplierid") == null) {
                        entry.set("e_deliversupplierid", deliversupplier);
                    }
                }
            }
        }
    }

    /**
     * 设置收款供应商，并返回发票业务类型、开票供应商、供货供应商
     */
    public static Map<String, Object> setSuppliersToViewCash(IDataModel m, IPageCache cash) {
        // The returned map can hold invoicebiztype, invoiceSupplierId and deliverSupplierId. It
        // stays empty when there is no asstact or the asstact type is not bd_supplier.
        Map<String, Object> suppliersMap = new HashMap<>(8);
        String asstactType = (String) m.getValue("asstacttype");
        DynamicObject asstact = (DynamicObject) m.getValue("asstact");

        if (asstact == null)
            return suppliersMap;

        //仅处理往来类型为供应商的情况
        if ("bd_supplier".equals(asstactType)) {
            DynamicObject asstactCache = BusinessDataServiceHelper.loadSingleFromCache(asstact.getPkValue(), "bd_supplier",
                    "invoicesupplierid,receivingsupplierid,deliversupplierid,bizfunction,invoicecategory");

            // The receiving supplier is written straight into the model, while the other supplier
            // values are only returned for the caller to apply.
            m.setValue("receivingsupplierid", asstactCache.get("receivingsupplierid.id"));
            Long invoiceTypeId = asstactCache.getLong("invoicecategory.id");
            /*发票档案业务类型*/
            if (invoiceTypeId != null && invoiceTypeId != 0) {
                // With an invoice category, the bd service decides the business type and its id is
                // stored as a string; a null result or a result without an id falls back to
                // SP00002_S.
                Object[] args = new Object[]{invoiceTypeId, bizIds};
                Map<String, Object> rawResult = (Map<String, Object>) DispatchServiceHelper.invokeBizService("bd", "bd", "InvoiceBizTypeService", "getInvoiceBizType", args);
                if (rawResult != null && rawResult.get("id") != null) {
                    suppliersMap.put("invoicebiztype", rawResult.get("id").toString());
                } else {
                    suppliersMap.put("invoicebiztype", InvoiceBizTypeEnum.SP00002_S.getValue() + "");
                }
            } else {
                suppliersMap.put("invoicebiztype", InvoiceBizTypeEnum.SP00002_S.getValue());
            }

            Long invoiceSupplierId = asstactCache.getLong("invoicesupplierid.id");
            Long deliverSupplierId = asstactCache.getLong("deliversupplierid.id");
            String bizFunction = asstactCache.getString("bizfunction");
            // An id of 0 is treated as no supplier and leaves the key out. The invoice supplier
            // also requires bizfunction to contain "1", matching setImptsuppliers.
            if (bizFunction.contains("1") && invoiceSupplierId != 0) {
                suppliersMap.put("invoiceSupplierId", invoiceSupplierId);
            }
            if (deliverSupplierId != 0) {
                suppliersMap.put("deliverSupplierId", deliverSupplierId);
            }
        }

        return suppliersMap;
    }

    /**
     * 校验未勾稽的应付单（及其下推的溢价单）引单中是否存在需要告警的发票
     */
    public static boolean getUsedInvBillnos(Object[] pks) {

        boolean isWarn = false;
        // Selects entries of the chosen bills that are not yet invoice-matched and whose i_srctype
        // is not "2"; each row is one invoice entry.
        DynamicObjectCollection apBills = QueryServiceHelper.query("ap_finapbill", "billno,isinvoicematch,inventry.invid,inventry.i_serialno",
                new QFilter[]{new QFilter("id", QCP.in, pks)
                        .and("inventry.i_srctype", QCP.not_equals, "2")
                        .and("isinvoicematch", QCP.equals, false)});


        // Adds premium bills pushed from the selected bills, so invoices referenced there are
        // checked too, with the same i_srctype exclusion but without the match-state filter.
        DynamicObjectCollection preBills = QueryServiceHelper.query("ap_finapbill", "billno,inventry.invid",
                new QFilter[]{new QFilter("sourcebillid", QCP.in, pks)
                        .and("ispremium", QCP.equals, true)
                        .and("inventry.i_srctype", QCP.not_equals, "2")});

        Set<Long> apInvIds = apBills.stream().map(t -> t.getLong("inventry.invid")).collect(Collectors.toSet());
        Set<Long> preInvIds = preBills.stream().map(t -> t.getLong("inventry.invid")).collect(Collectors.toSet());

        // When neither query found an invoice id, no invoice is read or updated and the result is
        // false.
        if (apInvIds.size() > 0 || preInvIds.size() > 0) {

            apInvIds.addAll(preInvIds);
            Set<Long> sysInvIds = new HashSet<Long>(8);
            Set<Long> noStatusInvIds = new HashSet<Long>(8);
            /* 状态为0的发票先更新发票状态，状态为空的发票直接告警 */
            DataSet invDataSet = QueryServiceHelper.queryDataSet("invoiceselectbyid", "ap_invoice", "id,invoicestatus,billno",
                    new QFilter[]{new QFilter("id", QCP.in, apInvIds)}, "id");

            try {
            // Status "0" invoices are queued for a status refresh, while empty-status invoices are
            // kept to warn directly; the finally block closes the DataSet even if reading fails.
            for (Row row : invDataSet) {
                String status = row.getString("invoicestatus");
                Long invId = row.getLong("id");
                if ("0".equals(status)) {
                    sysInvIds.add(invId);
                }
                if ("".equals(status)) {
                    noStatusInvIds.add(invId);
                }
            }
            } finally {
                invDataSet.close();
            }
            // Runs updateinvstatus on the status-0 invoices with sendwarnmsg set to "false".
            OperateOption option = OperateOption.create();
            option.setVariableValue("sendwarnmsg", "false");
            OperationServiceHelper.executeOperate("updateinvstatus", "ap_invoice", sysInvIds.toArray(), option);
            /*查询更新后状态仍为0的发票*/
            DynamicObjectCollection invs = QueryServiceHelper.query("ap_invoice", "id,invoicestatus", new QFilter[]{new QFilter("id", QCP.in, apInvIds).and("invoicestatus", QCP.equals, "0")});
            isWarn = (invs != null && invs.size() > 0) || noStatusInvIds.size() > 0;
        }

        return isWarn;
    }

    /**
     * 判断含预付分录的费用类应付单是否已下推其他应收单
     */
    public static boolean isPushOtherFinAr(DynamicObject[] datas) {

        // Collects ids of purchase-fee or sales-fee bills that have at least one prepaid detail
        // entry; the break adds each bill at most once.
        List<String> pks = new ArrayList<>(8);
        for (DynamicObject data : datas) {
            String billTypeName = data.getString("billtypeid.number");
            if (APFIN_PURFEE_BT_S.equals(billTypeName) || APFIN_SALEFEE_BT_S.equals(billTypeName)) {
                DynamicObjectCollection entries = data.getDynamicObjectCollection("detailentry");
                for (DynamicObject entry : entries) {
                    if (entry.getBoolean("e_prepaid")) {
                        pks.add(data.getString("id"));
                        break;
                    }
                }
            }
        }

        // True when any other receivable bill has one of the collected bills as its ap_finapbill
        // source.
        QFilter qf = new QFilter("sourcebillid", QCP.in, pks);
        qf.and("sourcebilltype", QCP.equals, "ap_finapbill");
        qf.and("billtype.number", QCP.equals, ARFIN_OTHER_BT_S);
        return QueryServiceHelper.exists("ar_finarbill", new QFilter[]{qf});
    }

    /**
     * 按给定分录判断费用类应付单是否已下推其他应收单
     */
    public static boolean isPushOtherFinAr(DynamicObject data, DynamicObjectCollection entries) {

        // Same check for a single bill, but only the entries passed by the caller are scanned for
        // the prepaid flag, not the bill's whole detail entry.
        List<String> pks = new ArrayList<>(8);
        String billTypeName = data.getString("billtypeid.number");
        if (APFIN_PURFEE_BT_S.equals(billTypeName) || APFIN_SALEFEE_BT_S.equals(billTypeName)) {
            for (DynamicObject entry : entries) {
                if (entry.getBoolean("e_prepaid")) {
                    pks.add(data.getString("id"));
                    break;
                }
            }
        }

        QFilter qf = new QFilter("sourcebillid", QCP.in, pks);
        qf.and("sourcebilltype", QCP.equals, "ap_finapbill");
        qf.and("billtype.number", QCP.equals, ARFIN_OTHER_BT_S);
        return QueryServiceHelper.exists("ar_finarbill", new QFilter[]{qf});
    }

    /**
     * 应付单、收票单、付款申请单的往来户与发票销方名称同票校验
     *
     * @param entity 应付单、收票单或付款申请单的实体标识
     * @return 提示信息，无提示时为空串
     */
    public static String supplierWarnTips(String entity, List<Object> pks, String opKey) {
        // No ids means no warning. Each case loads the bills and reads the invoice cloud config
        // per organisation; only organisations whose identicalpartyinvcom is "1" are checked.
        if (pks.size() <= 0) { return ""; }
        /*根据组织判断是否开启同票供应商（从配置表取）*/
        switch (entity) {
            case "ap_finapbill": {
                DynamicObject[] apBills = BusinessDataServiceHelper.load("ap_finapbill",
                        "billno,org.id,asstact.name,inventry.i_asstactname,inventry.i_billno",
                        new QFilter[]{new QFilter("id", QCP.in, pks)});

                /*取配置表的组织，判断是否启用同票供应商*/
                Set<Long> orgIds = Arrays.stream(apBills).map(t -> t.getLong("org.id")).collect(Collectors.toSet());
                Map<Long, DynamicObject> configByOrg = KingdeeInvoiceCloudConfig.getErConfigByOrg(orgIds);

                Map<String, List<String>> finapWarnMap = new HashMap<>(apBills.length);
                for (DynamicObject apBill : apBills) {
                    Long orgId = apBill.getLong("org.id");
                    DynamicObject config = configByOrg.get(orgId);
                    if (config == null || !"1".equals(config.getString("identicalpartyinvcom"))) {
                        continue;
                    }
                    /*应付单往来户与引单往来户是否一致*/
                    String asstactName = apBill.getString("asstact.name");
                    // Each invoice entry whose asstact name differs from the bill's asstact name
                    // contributes its receipt bill number. Mismatches are grouped by payable bill
                    // number, giving one warning line per bill.
                    DynamicObjectCollection entrys = apBill.getDynamicObjectCollection("inventry");
                    String billno = apBill.getString("billno");
                    List<String> invBillNos = new ArrayList<>(10);
                    for (DynamicObject invEntry : entrys) {
                        String invAsstactName = invEntry.getString("i_asstactname");
                        if (!asstactName.equals(invAsstactName)) {
                            String invBillno = invEntry.getString("i_billno");
                            invBillNos.add(invBillno);
                        }
                    }
                    if (invBillNos != null && invBillNos.size() > 0) {
                        finapWarnMap.put(billno, invBillNos);
                    }
                }

                /*生成提示*/
                StringBuilder apWarns = new StringBuilder();
                // Each line lists the bill number and the comma-joined receipt numbers and ends
                // with a newline; with no mismatch the case breaks and the method returns "".
                if (finapWarnMap.size() > 0) {
                    for (Map.Entry<String, List<String>> WarnMap : finapWarnMap.entrySet()) {
                        String finapBillNo = WarnMap.getKey();
                        List<String> invBillNos = WarnMap.getValue();
                        String warns = ResManager.loadKDString("%1$s：应付单往来户与发票（收票单编号: %2$s）销方名称不一致，请关注。", "FinApBillHelper_0", "fi-ap-common", new Object[]{finapBillNo, StringUtils.join(invBillNos.toArray(), ",")});
                        apWarns.append(warns).append('\n');
                    }
                    return apWarns.toString();
                }
                break;
            }
            case "ap_invoice": {
                DynamicObject[] invBills = BusinessDataServiceHelper.load("ap_invoice", "billno,org.id,receivablessupp.name,asstactname",
                        new QFilter[]{new QFilter("id", QCP.in, pks)});

                /*收票配置*/
                Set<Long> invOrgIds = Arrays.stream(invBills).map(t -> t.getLong("org.id")).collect(Collectors.toSet());
                Map<Long, DynamicObject> invConfigByOrg = KingdeeInvoiceCloudConfig.getErConfigByOrg(invOrgIds);
                /*生成提示*/
                StringBuilder invWarns = new StringBuilder();
                for (DynamicObject invoiceBill : invBills) {
                    Long orgId = invoiceBill.getLong("org.id");

                    DynamicObject config = invConfigByOrg.get(orgId);
                    if (config == null || !"1".equals(config.getString("identicalpartyinvcom"))) {
                        continue;
                    }

                    // For receipt bills the receivable supplier's name is compared with the seller
                    // name on the same bill. opKey "submit" selects the wording about the receipt
                    // bill itself; any other key selects the payable-bill wording.
                    String asstactName = invoiceBill.getString("receivablessupp.name");
                    String invName = invoiceBill.getString("asstactname");
                    if (!asstactName.equals(invName)) {
                        String warns = "";
                        if ("submit".equals(opKey)) {
                            warns = ResManager.loadKDString("“%s”: 收票单“往来户”与“销方名称”不一致，请关注。", "FinApBillHelper_1", "fi-ap-common", new Object[]{invoiceBill.getString("billno")});
                        } else {
                            warns = ResManager.loadKDString("应付单“往来户”与发票（收票单编号:%s）“销方名称”不一致，请关注。", "FinApBillHelper_2", "fi-ap-common", new Object[]{invoiceBill.getString("billno")});
                        }
                        invWarns.append(warns).append('\n');
                    }
                }
                return invWarns.toString();
            }
            case "ap_payapply": {
                DynamicObject[] applyBills = BusinessDataServiceHelper.load("ap_payapply",
                        "applyorg.id,entry.seq,entry.e_asstact,inventry.invid,billno",
                        new QFilter[]{new QFilter("id", QCP.in, pks)});
                /*根据申请组织判断是否开启同票供应商，从配置表取*/
                Set<Long> applyOrgIds = new HashSet<>(applyBills.length);
                Set<Long> invIds = new HashSet<>(8);
                // Organisations are taken from applyorg, and the invoice ids from all apply bills
                // are gathered so the invoices are read in one query.
                for (DynamicObject applyBill : applyBills) {
                    applyOrgIds.add(applyBill.getLong("applyorg.id"));
                    DynamicObjectCollection invEntry = applyBill.getDynamicObjectCollection("inventry");
                    for (DynamicObject inv : invEntry) {
                        invIds.add(inv.getLong("invid"));
                    }
                }
                Map<Long, DynamicObject> applyConfigByOrg = KingdeeInvoiceCloudConfig.getErConfigByOrg(applyOrgIds);
                // When no config was found or no invoice is referenced, the case falls through to
                // default and the method returns "".
                if (applyConfigByOrg.size() > 0 && invIds.size() > 0) {
                    DynamicObjectCollection invoices = QueryServiceHelper.query("ap_invoice", "id,asstactname,billno", new QFilter[]{new QFilter("id", QCP.in, invIds)});
                    // Maps each invoice id to its row so every invoice entry can find its seller
                    // name and receipt number.
                    Map<Long, DynamicObject> invMap = invoices.stream().collect(Collectors.toMap(t -> t.getLong("id"), Function.identity()));
                    /*生成提示*/
                    StringBuilder applyWarns = new StringBuilder();
                    for (DynamicObject applyBill : applyBills) {
                        Long orgId = applyBill.getLong("applyorg.id");
                        DynamicObject config = applyConfigByOrg.get(orgId);
                        if (config == null || !"1".equals(config.getString("identicalpartyinvcom"))) {
                            continue;
                        }
                        /*获取往来户的值*/
                        DynamicObjectCollection applyEntrys = applyBill.getDynamicObjectCollection("entry");
                        /*每一张收票发票的往来户检验*/
                        DynamicObjectCollection invEntrys = applyBill.getDynamicObjectCollection("inventry");
                        for (DynamicObject invEntry : invEntrys) {
                            DynamicObject invBill = invMap.get(invEntry.getLong("invid"));
                            // Each invoice is compared with every payment entry's asstact until
                            // the first mismatch, which adds one line and breaks, so each invoice
                            // entry yields at most one warning. With entries A and B and seller A,
                            // entry B triggers the warning.
                            for (DynamicObject applyEntry : applyEntrys) {
                                String asstName = applyEntry.getString("e_asstact.name");
                                if (!asstName.equals(invBill.getString("asstactname"))) {
                                    String warn = ResManager.loadKDString("“%1$s”：付款申请单“往来户”与发票（收票单编号: %2$s）“销方名称”不一致，请关注。", "FinApBillHelper_3", "fi-ap-common", new Object[]{applyBill.getString("billno"), invBill.getString("billno")});
                                    applyWarns.append(warn).append('\n');
                                    break;
                                }
                            }
                        }
                    }
                    return applyWarns.toString();
                }
            }
            // Entities other than the three handled here, and the payment-apply case when skipped,
            // end here with the empty string.
            default:
                break;
        }
        return "";
    }

}
