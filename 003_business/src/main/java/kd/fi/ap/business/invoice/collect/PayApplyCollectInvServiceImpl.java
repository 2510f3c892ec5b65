/*
 * Collects invoices for payment application bills in one of two modes, chosen by the isForm flag.
 * In form mode, invoices resolved from the cloud reply are screened by checkInvoice and appended
 * as rows to the open bill's inventry entry. The form is then refreshed, assign-saved when its
 * status calls for it, and warned about counterparties. In operation mode, invoices referenced by
 * collect-source rows are fetched from the cloud and saved, and the rows' invid values are
 * repointed to the saved records. Afterwards, prepaid-invoice bills have their invoices audited
 * and assigned, while other bills have their invoice rows passed to a delete service; every hook
 * shares one map keyed by invoice serial number.
 */
package kd.fi.ap.business.invoice.collect;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.business.invoice.Invoice4CloudResolveService;
import kd.fi.ap.business.invoice.assign.IAssignInvoiceService;
import kd.fi.ap.business.invoice.delinv.IInvoiceEntryDeleteService;
import kd.fi.ap.business.pojo.AssignInvoiceParam;
import kd.fi.ap.business.pojo.InvEntryDeleteParam;
import kd.fi.ap.business.pojo.InvoiceResolveParam;
import kd.fi.ap.enums.ApplyInvSrcTypeEnum;
import kd.fi.ap.enums.BillStatusEnum;
import kd.fi.ap.piaozone.InvoiceCollectHelper;
import kd.fi.ap.piaozone.InvoiceHelper;
import kd.fi.arapcommon.business.piaozone.info.InvoiceVO;
import kd.fi.arapcommon.enums.ApInvoiceServiceEnum;
import kd.fi.arapcommon.enums.InvoiceType;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;
import kd.fi.arapcommon.helper.BizExtendHelper;
import kd.fi.arapcommon.helper.InvoiceTypeHelper;
import kd.fi.arapcommon.invcloud.CallCloudHelper;

/**
 * 付款申请: 采集发票服务类
 *
 */
public class PayApplyCollectInvServiceImpl extends AbstractCollectInvoiceService {

    /**
     * Builds the serial-number-keyed map that beforeCollectInvoice, writeBackBills and
     * afterCollectInvoice all receive. In form mode the cloud resolve service turns the form's
     * returned data into invoice objects. Otherwise invoices are fetched from the cloud and saved
     * for the given bills. Collectors.toMap throws IllegalStateException if two invoices carry the
     * same serial number, so the map never silently drops a duplicate.
     */
    @Override
    protected Map<String, DynamicObject> analysisInvoiceData(DynamicObject[] entities) {
        logger.info("PayApplyCollectInvServiceImpl analysisInvoiceData begin.");
        List<DynamicObject> invoices = new ArrayList<>(64);
        String actionId = collectParam.getActionId();
        Map<String, String> returnData = collectParam.getReturnData();
        if (isForm) {
            Invoice4CloudResolveService resolveService =
                    (Invoice4CloudResolveService) ArApServiceAPIFactory.getService(
                            ApInvoiceServiceEnum.CLOUDJSONRESOLVE.getValue());
            invoices =
                    resolveService.importInvoice4Cloud(collectParam.getFormView(), returnData, actionId);
        }
        else {
            // Besides returning saved invoices, this call may remove collect-source rows from the
            // bills' inventry, and writeBackBills later relies on that.
            List<DynamicObject> savedInvoices = payApplyOperateToSaveInv(entities);
            invoices.addAll(savedInvoices);
        }
        return invoices.stream()
                .collect(Collectors.toMap(inv -> inv.getString("serialno"), Function.identity()));
    }

    /**
     * Only form mode screens invoices. checkInvoice deletes rejected serial numbers from
     * invoiceMap in place, so writeBackBills and afterCollectInvoice see only the accepted
     * invoices.
     */
    @Override
    protected void beforeCollectInvoice(DynamicObject[] entities,
                                        Map<String, DynamicObject> invoiceMap) {
        logger.info("PayApplyCollectInvServiceImpl beforeCollectInvoice begin.");
        if (isForm) {
            checkInvoice(invoiceMap);
        }
    }

    /**
     * Form mode appends one inventry row per accepted invoice to the bill open in the form.
     * Operation mode repoints collect-source rows to saved invoice ids, and it aborts the
     * operation when a row's invoice is neither in ap_invoice nor among the invoices saved in
     * analysisInvoiceData.
     */
    @Override
    protected void writeBackBills(DynamicObject[] entities,
                                  Map<String, DynamicObject> invoiceMap) {
        logger.info("PayApplyCollectInvServiceImpl writeBackBills begin.");
        if (isForm && !invoiceMap.isEmpty()) {
            // Rows are added to the model's data entity here; the view shows them only after
            // afterCollectInvoice calls updateView on inventry.
            DynamicObject finApBill = collectParam.getFormView()
                    .getModel()
                    .getDataEntity(true);
            DynamicObjectCollection invEntry = finApBill.getDynamicObjectCollection("inventry");
            Map<String, DynamicObject> invoiceTypeMap = InvoiceTypeHelper.getInvoiceTypeMap();
            for (Map.Entry<String, DynamicObject> entrySet : invoiceMap.entrySet()) {
                // Each new row copies the invoice's fields and is tagged with the collect source
                // type, which is what later operations use to recognize collected rows.
                DynamicObject newInvRow = invEntry.addNew();
                DynamicObject downloadInv = entrySet.getValue();
                newInvRow.set("i_serialno", downloadInv.getString("serialno"));
                newInvRow.set("i_srctype", ApplyInvSrcTypeEnum.INVOICECOLLECT.getValue());
                newInvRow.set("invid", downloadInv.getLong("id"));
                newInvRow.set("i_taxrate", InvoiceCollectHelper.calculateTaxRate(downloadInv));
                String invoicetype = downloadInv.getString("invoicetype");
                // If getTypeNo maps the invoice type code to a type number, that number is the key
                // into the invoice-type map; otherwise the raw code is tried as the key. A key
                // with no match leaves i_invoicetypef7 null.
                String typeNo = InvoiceType.getTypeNo(invoicetype);
                DynamicObject invTypeF7 = invoiceTypeMap.get(typeNo == null ? invoicetype : typeNo);
                newInvRow.set("i_invoicetypef7", invTypeF7);
                newInvRow.set("i_invoicecode", downloadInv.getString("invoicecode"));
                newInvRow.set("i_currency", downloadInv.getDynamicObject("currency"));
                newInvRow.set("i_invoiceno", downloadInv.getString("invoiceno"));
                newInvRow.set("i_invoicedate", downloadInv.getDate("issuedate"));
                newInvRow.set("i_pricetaxtotal", downloadInv.getBigDecimal("pricetaxtotal"));
                newInvRow.set("i_tax", downloadInv.getBigDecimal("tax"));
                newInvRow.set("i_amount", downloadInv.getBigDecimal("amount"));
                newInvRow.set("i_asstactname", downloadInv.getString("asstactname"));
                newInvRow.set("i_buyername", downloadInv.getString("buyername"));
                newInvRow.set("i_istaxdeduction", downloadInv.getBoolean("istaxdeduction"));
                newInvRow.set("i_remark", downloadInv.getString("remark"));
                newInvRow.set("i_invoicestatus", downloadInv.getString("invoicestatus"));
            }
        }
        if (!isForm) {
            // Ids of collect-source rows from every bill are gathered first, so a single
            // ap_invoice query can tell which of them already exist.
            Set<Long> invoiceIds = new HashSet<>(32);
            for (DynamicObject applyBill : entities) {
                DynamicObjectCollection invEntry = applyBill.getDynamicObjectCollection("inventry");
                for (DynamicObject invRow : invEntry) {
                    if (ApplyInvSrcTypeEnum.INVOICECOLLECT.getValue()
                            .equals(invRow.getString("i_srctype"))) {
                        invoiceIds.add(invRow.getLong("invid"));
                    }
                }
            }
            // Without collect-source rows there is nothing to repoint, and the query is skipped.
            if (invoiceIds.isEmpty()) {
                return;
            }
            DynamicObjectCollection hasExistInvoices = QueryServiceHelper.query("ap_invoice", "id",
                    new QFilter[]{ new QFilter("id", "in", invoiceIds) });
            Set<Long> hasExistInvIds = hasExistInvoices.stream()
                    .map(inv -> inv.getLong("id"))
                    .collect(Collectors.toSet());
            for (DynamicObject applyBill : entities) {
                DynamicObjectCollection invEntry = applyBill.getDynamicObjectCollection("inventry");
                for (DynamicObject invRow : invEntry) {
                    String iSrcType = invRow.getString("i_srctype");
                    long invId = invRow.getLong("invid");
                    // A collect-source row whose invid has no ap_invoice record is matched by its
                    // serial number to an invoice saved during analysisInvoiceData. For example,
                    // if the row's invid 101 is missing and serial S1 was saved with id 205, the
                    // row's invid becomes 205.
                    if (ApplyInvSrcTypeEnum.INVOICECOLLECT.getValue().equals(iSrcType)
                        && !hasExistInvIds.contains(invId)) {
                        String serialNo = invRow.getString("i_serialno");
                        DynamicObject savedInvoice = invoiceMap.get(serialNo);
                        // payApplyOperateToSaveInv saves nothing for serials already present in
                        // ap_invoice, so a missing entry here ends the operation. The message
                        // names save or submit according to the operate key.
                        if (savedInvoice == null) {
                            String opKey = "save".equals(collectParam.getOperateKey())
                                    ? ResManager.loadKDString("保存",
                                    "PayApplyCollectInvServiceImpl_4", "fi-ap-business",
                                    new Object[0])
                                    : ResManager.loadKDString("提交",
                                            "PayApplyCollectInvServiceImpl_5",
                                            "fi-ap-business", new Object[0]);
                            throw new KDBizException(
                                    ResManager.loadKDString(
                                            "已存在相同发票号码、发票代码的收票单，“%s”失败。",
                                            "PayApplyCollectInvServiceImpl_6",
                                            "fi-ap-business", new Object[] { opKey }));
                        }
                        invRow.set("invid", savedInvoice.getLong("id"));
                    }
                }
            }
        }
    }

    /**
     * In form mode this refreshes the invoice grid, runs the extension hook and warns about
     * counterparties. In operation mode it sorts each bill's invoice rows into audit, assignment,
     * status-update and delete sets, then processes those sets in a fixed order.
     */
    @Override
    protected void afterCollectInvoice(DynamicObject[] entities,
                                       Map<String, DynamicObject> invoiceMap) {
        logger.info("PayApplyCollectInvServiceImpl afterCollectInvoice begin.");
        if (isForm && !invoiceMap.isEmpty()) {
            IFormView formView = collectParam.getFormView();
            IDataModel model = formView.getModel();
            formView.updateView("inventry");
            // assignsave is invoked only when billstatus differs from the SAVE value and the
            // inventry entry actually has rows.
            if (!BillStatusEnum.SAVE.getValue().equals(model.getValue("billstatus"))
                    && !model.getEntryEntity("inventry").isEmpty()) {
                formView.invokeOperation("assignsave");
            }
            BizExtendHelper.afterBizProcess(formView, "apply_collect_invoice");
            invoiceAsstactWarn(invoiceMap);
        }
        if (!isForm) {
            // apply4InvoiceMap maps a bill id to the invoice ids of its rows for the delete
            // service. needAuditInvoiceMap maps each invoice id to the same id as a string.
            // needAssignApplyIds holds bills to auto-assign, and needUpdateInvStatusIds holds
            // invoices whose status is updated.
            Map<Long, Set<Long>> apply4InvoiceMap = new HashMap<>(8);
            Map<Long, String> needAuditInvoiceMap = new HashMap<>(8);
            Set<Long> needAssignApplyIds = new HashSet<>(8);
            Set<Long> needUpdateInvStatusIds = new HashSet<>(8);
            for (DynamicObject applyBill : entities) {
                long applyId = applyBill.getLong("id");
                DynamicObjectCollection invEntry = applyBill.getDynamicObjectCollection("inventry");
                for (DynamicObject invRow : invEntry) {
                    // On prepaid-invoice bills, only collect-source rows count, and only under the
                    // submit or assignsave operation; submit also queues the invoice for a status
                    // update. On other bills, every row is queued for deletion, whatever its
                    // source type.
                    if (applyBill.getBoolean("isprepayinvoice")) {
                        if (("submit".equals(collectParam.getOperateKey())
                                || "assignsave".equals(collectParam.getOperateKey()))
                                && ApplyInvSrcTypeEnum.INVOICECOLLECT.getValue()
                                        .equals(invRow.getString("i_srctype"))) {
                            if ("submit".equals(collectParam.getOperateKey())) {
                                needUpdateInvStatusIds.add(invRow.getLong("invid"));
                            }
                            needAuditInvoiceMap.put(invRow.getLong("invid"),
                                    String.valueOf(invRow.getLong("invid")));
                            needAssignApplyIds.add(applyId);
                        }
                    }
                    else {
                        // getOrDefault hands back a new set the first time a bill is seen, so the
                        // put is needed to store it; later rows of the same bill add to the stored
                        // set.
                        Set<Long> deleteInvoiceIds =
                                apply4InvoiceMap.getOrDefault(applyId, new HashSet<>(8));
                        deleteInvoiceIds.add(invRow.getLong("invid"));
                        apply4InvoiceMap.put(applyId, deleteInvoiceIds);
                    }
                }
            }
            // The order is: audit invoices, persist the bills (including the invid values
            // repointed in writeBackBills), auto-assign, delete rows, and finally update invoice
            // status.
            executeAuditForInvoice(needAuditInvoiceMap, entities);
            SaveServiceHelper.save(entities);
            if (!needAssignApplyIds.isEmpty()) {
                AssignInvoiceParam assignInvoiceParam = new AssignInvoiceParam();
                assignInvoiceParam.setAutoAssign(true).setBillIds(new ArrayList<>(needAssignApplyIds));
                IAssignInvoiceService assignInvoiceService =
                        (IAssignInvoiceService) ArApServiceAPIFactory.getService(
                                ApInvoiceServiceEnum.APPLYASSIGNINVOICE.getValue());
                assignInvoiceService.assign(assignInvoiceParam);
            }

            if (!apply4InvoiceMap.isEmpty()) {
                InvEntryDeleteParam deleteParam = new InvEntryDeleteParam();
                deleteParam.setBill4InvoiceMap(apply4InvoiceMap);
                IInvoiceEntryDeleteService deleteService = (IInvoiceEntryDeleteService) ArApServiceAPIFactory
                        .getService(ApInvoiceServiceEnum.APPLYDELETEINVROW.getValue());
                deleteService.deleteInvoiceRow(deleteParam);
            }
            // This runs even when the array is empty, for example under assignsave, where no
            // status updates are queued.
            InvoiceHelper.updateInvoiceStatus(needUpdateInvStatusIds.toArray(new Long[0]));
        }
    }

    /**
     * Returns the invoices newly saved for the bills, or an empty list when there are no bills or
     * the cloud returns nothing. Collect-source rows on non-prepaid bills whose serial is not in
     * ap_invoice are removed from the bill. Only prepaid bills' rows with serials not yet in
     * ap_invoice are sent to genInvoice, one call per bill, with saving enabled.
     */
    private List<DynamicObject> payApplyOperateToSaveInv(DynamicObject[] payApplyBills) {
        logger.info("PayApplyCollectInvServiceImpl payApplyOperateToSaveInv begin");
        List<DynamicObject> savedInvoices = new ArrayList<>(64);
        if (ObjectUtils.isEmpty(payApplyBills)) {
            return savedInvoices;
        }
        Map<Long, String> orgForSerialMap = InvoiceHelper.getOrgForSerialMap(payApplyBills);
        logger.info("PayApplyCollectInvServiceImpl payApplyOperateToSaveInv orgForSerialMap : " + orgForSerialMap);
        List<InvoiceVO> invoiceVOS = CallCloudHelper.queryCloudInvoice(orgForSerialMap);
        if (ObjectUtils.isEmpty(invoiceVOS)) {
            return savedInvoices;
        }
        // Cloud results are keyed by serial number; a duplicate serial number in the reply makes
        // toMap throw.
        Map<String, InvoiceVO> invoiceVOMap = invoiceVOS.stream()
                .collect(Collectors.toMap(InvoiceVO::getSerialNo, Function.identity()));
        Set<String> hasInDbInvoiceSerialNos = getHasInDbInvoiceSerialNos(payApplyBills);
        for (DynamicObject payApplyBill : payApplyBills) {
            boolean isPrePayInvoice = payApplyBill.getBoolean("isprepayinvoice");
            Map<String, Long> serialNoToIdMap = new HashMap<>(8);
            DynamicObjectCollection invEntry = payApplyBill.getDynamicObjectCollection("inventry");
            Iterator<DynamicObject> iterator = invEntry.iterator();
            while (iterator.hasNext()) {
                DynamicObject invRow = iterator.next();
                if (!ApplyInvSrcTypeEnum.INVOICECOLLECT.getValue()
                        .equals(invRow.getString("i_srctype"))) {
                    continue;
                }
                String serialNo = invRow.getString("i_serialno");
                //非预付发票
                if (!isPrePayInvoice && !hasInDbInvoiceSerialNos.contains(serialNo)) {
                    iterator.remove();
                    continue;
                }
                // After the check above, only prepaid bills reach this with an unsaved serial;
                // rows with empty serials, or serials already in ap_invoice, are never resent.
                if (!ObjectUtils.isEmpty(serialNo) && !hasInDbInvoiceSerialNos.contains(serialNo)) {
                    serialNoToIdMap.put(serialNo, invRow.getLong("invid"));
                }
            }
            if (!serialNoToIdMap.isEmpty()) {
                List<InvoiceVO> tempInvoiceVOs = invoiceVOMap.entrySet()
                        .stream()
                        .filter(e -> serialNoToIdMap.containsKey(e.getKey()))
                        .map(Map.Entry::getValue)
                        .collect(Collectors.toList());
                if (!tempInvoiceVOs.isEmpty()) {
                    DynamicObjectCollection entry = payApplyBill.getDynamicObjectCollection("entry");
                    // The counterparty type and id come from the first detail row, so entry must
                    // hold at least one row here. bizType is PUR for a supplier counterparty and
                    // FEE for any other type.
                    String asstactType = entry.get(0).getString("e_asstacttype");
                    DynamicObject asstact = entry.get(0).getDynamicObject("e_asstact");
                    Invoice4CloudResolveService resolveService =
                            (Invoice4CloudResolveService) ArApServiceAPIFactory.getService(
                                    ApInvoiceServiceEnum.CLOUDJSONRESOLVE.getValue());
                    InvoiceResolveParam resolveParam = new InvoiceResolveParam();
                    resolveParam.setAppId(collectParam.getAppId())
                            .setOrgId(payApplyBill.getLong("settleorg.id"))
                            .setBizType("bd_supplier".equals(asstactType) ? "PUR" : "FEE")
                            .setSerialNoMap(serialNoToIdMap)
                            .setAsstactType(asstactType)
                            .setAsstactId(asstact.getLong("id"))
                            .setSrcCollect(true)
                            .setNeedSave(true)
                            .setInvoiceOrigin("ap_payapply");
                    savedInvoices.addAll(resolveService.genInvoice(resolveParam, tempInvoiceVOs));
                }
            }
        }
        logger.info("PayApplyCollectInvServiceImpl payApplyOperateToSaveInv savedInvoices size : " + savedInvoices.size());
        return savedInvoices;
    }

    /**
     * Builds one error message per problem and removes the rejected serials from invoiceMap. An
     * invoice is rejected if its serial is already on the form's inventry, if its currency differs
     * from the settlement currency, or if its amount has the opposite sign to the apply amount.
     */
    private void checkInvoice(Map<String, DynamicObject> invoiceMap) {
        List<String> originalSerialNos = getOriginalSerialNos(collectParam.getReturnData());
        List<String> needRemoveSerialNos = new ArrayList<>(2);
        IDataModel model = collectParam.getFormView().getModel();
        DynamicObject currency = (DynamicObject) model.getValue("settlecurrency");
        BigDecimal applyAmount = (BigDecimal) model.getValue("applyamount");
        DynamicObjectCollection inventry = model.getEntryEntity("inventry");
        Set<String> serialNoSet = inventry.stream()
                .map(invEntry -> invEntry.getString("i_serialno"))
                .collect(Collectors.toSet());
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, DynamicObject> entrySet : invoiceMap.entrySet()) {
            DynamicObject invoice = entrySet.getValue();
            String invoiceNo = invoice.getString("invoiceno");
            String invoiceCode = invoice.getString("invoicecode");
            String invoiceMessage = ObjectUtils.isEmpty(invoiceCode)
                    ? String.format(ResManager.loadKDString("发票号码%1$s",
                            "PayApplyCollectInvServiceImpl_0", "fi-ap-business",
                            new Object[0]), invoiceNo)
                    : String.format(ResManager.loadKDString("发票号码：%1$s，发票代码：%2$s",
                            "PayApplyCollectInvServiceImpl_1", "fi-ap-business",
                            new Object[0]), invoiceNo, invoiceCode);
            String serialNo = invoice.getString("serialno");
            // Crossing each resolved serial off the requested list leaves only serials that were
            // requested but did not resolve into an invoice.
            originalSerialNos.remove(serialNo);
            if (!inventry.isEmpty()
                    && serialNoSet.contains(serialNo)) {
                builder.append(String.format(
                        ResManager.loadKDString("%1$s：发票已存在，不允许采集。","PayApplyCollectInvServiceImpl_2","fi-ap-business",new Object[0]),
                        invoiceMessage));
                builder.append('\n');
                needRemoveSerialNos.add(serialNo);
            }
            if (invoice.getLong("currency.id") != currency.getLong("id")) {
                builder.append(String.format(
                        ResManager.loadKDString("“%1$s”：付款申请结算币“%2$s”与发票币种“%3$s”不一致，请修改。",
                                "PayApplyCollectInvServiceImpl_3",
                                "fi-ap-business", new Object[0]),
                        invoiceMessage, currency.getString("name"),
                        invoice.getString("currency.name")));
                builder.append('\n');
                needRemoveSerialNos.add(serialNo);
            }
            BigDecimal invPriceTaxtotal = invoice.getBigDecimal("pricetaxtotal");
            // A negative product means opposite signs. For example, 100 × -50 = -5000 is rejected,
            // while a zero on either side gives 0 and passes.
            if (BigDecimal.ZERO.compareTo(applyAmount.multiply(invPriceTaxtotal)) > 0) {
                builder.append(
                        String.format(ResManager.loadKDString(
                                        "“%1$s”：发票“金额”方向与“申请金额”方向不一致，不允许导入。",
                                        "PayApplyCollectInvServiceImpl_7",
                                        "fi-ap-business", new Object[0]),
                                invoiceMessage));
                builder.append('\n');
                needRemoveSerialNos.add(serialNo);
            }
        }
        // Requested serials still unresolved are looked up in the cloud under the settlement
        // organization, and each one found there is reported as already existing. They are not in
        // invoiceMap, so there is nothing to remove for them.
        if (!originalSerialNos.isEmpty()) {
            originalSerialNos.removeIf(invoiceMap::containsKey);
            if (!originalSerialNos.isEmpty()) {
                // key: org id, value: serialNo
                DynamicObject settleOrg = (DynamicObject) model.getValue("settleorg");
                Map<Long, String> orgForSerialMap = new HashMap<>(2);
                // The organization maps to all remaining serials joined by commas, so one cloud
                // query covers them.
                orgForSerialMap.put(settleOrg.getLong("id"), String.join(",", originalSerialNos));
                List<InvoiceVO> invoiceVOS = CallCloudHelper.queryCloudInvoice(orgForSerialMap);
                for (InvoiceVO invoiceVO : invoiceVOS) {
                    String invoiceNo = invoiceVO.getInvoiceNo();
                    String invoiceCode = invoiceVO.getInvoiceCode();
                    String invoiceMessage = ObjectUtils.isEmpty(invoiceCode)
                            ? String.format(ResManager.loadKDString("发票号码%1$s",
                            "PayApplyCollectInvServiceImpl_0", "fi-ap-business",
                            new Object[0]), invoiceNo)
                            : String.format(ResManager.loadKDString("发票号码：%1$s，发票代码：%2$s",
                            "PayApplyCollectInvServiceImpl_1", "fi-ap-business",
                            new Object[0]), invoiceNo, invoiceCode);
                    builder.append(String.format(ResManager.loadKDString("%1$s：发票已存在，不允许采集。","PayApplyCollectInvServiceImpl_2","fi-ap-business",new Object[0]), invoiceMessage));
                    builder.append('\n');
                }
            }
        }
        // Every message collected above is shown together in a single error notification, one per
        // line.
        if (builder.length() > 0) {
            collectParam.getFormView().showErrorNotification(String.valueOf(builder));
        }
        // Removal waits until after the loop over invoiceMap's entries, since removing during that
        // iteration would throw ConcurrentModificationException. A serial listed twice is simply
        // removed once.
        for (String removeSerialNo : needRemoveSerialNos) {
            invoiceMap.remove(removeSerialNo);
        }
    }

    /**
     * Returns the subset of serial numbers on the bills' inventry rows, empty ones skipped, that
     * already have an ap_invoice record; all bills are checked in one query.
     */
    private Set<String> getHasInDbInvoiceSerialNos(DynamicObject[] payApplyBills) {
        Set<String> serialNos = new HashSet<>(8);
        for (DynamicObject payApplyBill : payApplyBills) {
            DynamicObjectCollection invEntry = payApplyBill.getDynamicObjectCollection("inventry");
            for (DynamicObject invRow : invEntry) {
                if (!ObjectUtils.isEmpty(invRow.getString("i_serialno"))) {
                    serialNos.add(invRow.getString("i_serialno"));
                }
            }
        }
        DataSet invoiceDataSet = QueryServiceHelper.queryDataSet("queryInvoice", "ap_invoice",
                "id,serialno", new QFilter[]{ new QFilter("serialno", "in", serialNos) }, "");

        Set<String> hasInDbSerialNos = new HashSet<>(8);
        try {
            for (Row invoice : invoiceDataSet) {
                hasInDbSerialNos.add(invoice.getString("serialno"));
            }
        } finally {
            // Closing in finally releases the DataSet even when reading a row throws.
            invoiceDataSet.close();
        }
        return hasInDbSerialNos;
    }
}
