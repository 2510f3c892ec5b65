/*
 * Collects cloud invoices into the invoice entry ("inventry") of financial payable bills, in one
 * of two modes picked by the inherited isForm flag. In form mode the invoices come from the open
 * form's cloud return data. checkInvoice screens them, each accepted one becomes a new entry row,
 * and the bill's tax-deduction flag, notifications, view and attachments follow. In batch mode the
 * bills' pending entry rows are matched to cloud invoices that are generated and saved first.
 * Those invoices are then linked back by serial number, audited and saved, and the bills are
 * assigned. The hooks work on a map from serial number to invoice: analysisInvoiceData builds one,
 * and checkInvoice removes rejected entries in place.
 */
package kd.fi.ap.business.invoice.collect;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.business.invoice.Invoice4CloudResolveService;
import kd.fi.ap.business.invoice.InvoiceSynAttachmentService;
import kd.fi.ap.business.pojo.InvoiceResolveParam;
import kd.fi.ap.enums.BillStatusEnum;
import kd.fi.ap.enums.InvoiceSrcTypeEnum;
import kd.fi.ap.piaozone.InvoiceCollectHelper;
import kd.fi.ap.piaozone.InvoiceHelper;
import kd.fi.ap.vo.CloudInvoiceResultVO;
import kd.fi.arapcommon.business.piaozone.info.InvoiceVO;
import kd.fi.arapcommon.enums.ApInvoiceServiceEnum;
import kd.fi.arapcommon.enums.InvoiceType;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;
import kd.fi.arapcommon.helper.BizExtendHelper;
import kd.fi.arapcommon.helper.InvoiceTypeHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.invcloud.CallCloudHelper;
import kd.fi.arapcommon.util.StdConfig;

public class FinApCollectInvServiceImpl extends AbstractCollectInvoiceService {

    /**
     * Builds the serial-number map of invoices to collect. In form mode they come from resolving
     * the form's cloud return data for the current action id; in batch mode finApOperateToSaveInv
     * generates and saves them first. Collectors.toMap throws IllegalStateException if two
     * invoices share a serial number, so the resolved list must be unique by serial.
     */
    @Override
    protected Map<String, DynamicObject> analysisInvoiceData(DynamicObject[] entities) {
        logger.info("FinApCollectInvServiceImpl analysisInvoiceData begin.");
        // In form mode this presized list is replaced by the resolver's list, not filled.
        List<DynamicObject> invoices = new ArrayList<>(64);
        String actionId = collectParam.getActionId();
        Map<String, String> returnData = collectParam.getReturnData();
        if (isForm) {
            Invoice4CloudResolveService resolveService = (Invoice4CloudResolveService) ArApServiceAPIFactory.getService(ApInvoiceServiceEnum.CLOUDJSONRESOLVE.getValue());
            invoices = resolveService.importInvoice4Cloud(collectParam.getFormView(), returnData, actionId);
        } else {
            List<DynamicObject> savedInvoices = finApOperateToSaveInv(entities);
            invoices.addAll(savedInvoices);
        }
        return invoices.stream().collect(Collectors.toMap(inv -> inv.getString("serialno"), Function.identity()));
    }

    /**
     * Only form mode screens invoices here. checkInvoice removes rejected serial numbers from the
     * given map in place, so any later hook handed the same map sees only the accepted ones.
     */
    @Override
    protected void beforeCollectInvoice(DynamicObject[] entities, Map<String, DynamicObject> invoiceMap) {
        logger.info("FinApCollectInvServiceImpl beforeCollectInvoice begin.");
        if (isForm) {
            checkInvoice(invoiceMap);
        }
    }

    /**
     * Copies invoices onto the bill's invoice entry. Form mode appends one new row per invoice to
     * the form's data entity. Batch mode fills existing rows that have no i_billno yet, matching
     * each by i_serialno.
     */
    @Override
    protected void writeBackBills(DynamicObject[] entities, Map<String, DynamicObject> invoiceMap) {
        logger.info("FinApCollectInvServiceImpl writeBackBills begin.");
        if (isForm && !invoiceMap.isEmpty()) {
            // getDataEntity(true) is the form model's bill, so the rows added below land in the
            // form data that afterCollectInvoice later refreshes or saves.
            DynamicObject finApBill = collectParam.getFormView().getModel().getDataEntity(true);
            DynamicObjectCollection invEntry = finApBill.getDynamicObjectCollection("inventry");
            for (Map.Entry<String, DynamicObject> entrySet : invoiceMap.entrySet()) {
                DynamicObject newInvRow = invEntry.addNew();
                DynamicObject downloadInv = entrySet.getValue();
                buildFinApInvEntry(newInvRow, downloadInv);
                newInvRow.set("i_srctype", InvoiceSrcTypeEnum.INVOICECOLLECT.getValue());
                newInvRow.set("invid", downloadInv.getLong("id"));
                String isEle = newInvRow.getString("i_invoicetypef7.is_ele_invoice");
                // A "0" is_ele_invoice flag on the row's invoice type sets haspaperticket. This
                // code only ever sets the flag to TRUE, so one such invoice is enough to mark the
                // bill.
                if("0".equals(isEle)) {
                    finApBill.set("haspaperticket", Boolean.TRUE);
                }
            }
        }

        if (!isForm) {
            for (DynamicObject finApBill : entities) {
                DynamicObjectCollection invEntry = finApBill.getDynamicObjectCollection("inventry");
                for (DynamicObject invRow : invEntry) {
                    // Rows that already carry a bill number were linked earlier and are left
                    // untouched; only rows without one are matched to saved invoices.
                    if (!ObjectUtils.isEmpty(invRow.getString("i_billno"))) {
                        continue;
                    }
                    String serialNo = invRow.getString("i_serialno");
                    DynamicObject savedInvoice = invoiceMap.get(serialNo);
                    // A pending row whose serial number has no saved invoice in the map fails the
                    // whole operation. The message names save when the operate key is "save" and
                    // submit for any other key.
                    if (savedInvoice == null) {
                        String opKey = "save".equals(collectParam.getOperateKey()) ? ResManager.loadKDString("保存", "FinApCollectInvServiceImpl_6", "fi-ap-business", new Object[0]) : ResManager.loadKDString("提交", "FinApCollectInvServiceImpl_7", "fi-ap-business", new Object[0]);
                        throw new KDBizException(ResManager.loadKDString("已存在相同发票号码、发票代码的收票单，%s失败。", "FinApCollectInvServiceImpl_0", "fi-ap-business", new Object[]{opKey}));
                    }

                    invRow.set("invid", savedInvoice.getLong("id"));
                    invRow.set("i_billno", savedInvoice.getString("billno"));
                    // Invoice details are copied only when both the code and the number are empty,
                    // so rows whose user already filled them keep their values. Only copied rows
                    // get the paper flag and the currency check.
                    if (ObjectUtils.isEmpty(invRow.getString("i_invoicecode")) && ObjectUtils.isEmpty(invRow.getString("i_invoiceno"))) {
                        buildFinApInvEntry(invRow, savedInvoice);
                        String isEle = invRow.getString("i_invoicetypef7.is_ele_invoice");
                        if("0".equals(isEle)) {
                            finApBill.set("haspaperticket", Boolean.TRUE);
                        }

                        // Currency ids are compared as primitive longs. A mismatch aborts with a
                        // message naming the invoice number, plus the code when one exists, and
                        // both currency names.
                        if (savedInvoice.getLong("currency.id") != finApBill.getLong("currency.id")) {
                            String invoiceNo = savedInvoice.getString("invoiceno");
                            String invoiceCode = savedInvoice.getString("invoicecode");
                            String invoiceMessage = ObjectUtils.isEmpty(invoiceCode) ? String.format(ResManager.loadKDString("发票号码%1$s", "FinApCollectInvServiceImp_8", "fi-ap-business", new Object[0]), invoiceNo) : String.format(ResManager.loadKDString("发票号码：%1$s，发票代码：%2$s", "FinApCollectInvServiceImp_9", "fi-ap-business", new Object[0]), invoiceNo, invoiceCode);
                            throw new KDBizException(String.format(ResManager.loadKDString("%1$s：应付结算币[%2$s]与发票币种[%3$s]不一致，请修改。", "FinApCollectInvServiceImpl_4", "fi-ap-business", new Object[0]), invoiceMessage, finApBill.getString("currency.name"), savedInvoice.getString("currency.name")));
                        }
                    }

                }
            }
        }
    }

    /**
     * Form mode reports deduction-flag mismatches, recomputes the bill's tax deduction, refreshes
     * or resaves the form and syncs attachments. Batch mode handles submit, assignsave, or a save
     * of a written-off bill: it audits collected invoices, saves the bills, runs assign and
     * updates invoice status.
     */
    @Override
    protected void afterCollectInvoice(DynamicObject[] entities, Map<String, DynamicObject> invoiceMap) {
        logger.info("FinApCollectInvServiceImpl afterCollectInvoice begin.");
        if (isForm) {
            IFormView formView = collectParam.getFormView();
            IDataModel model = formView.getModel();
            DynamicObject finApBill = formView.getModel().getDataEntity(true);

            boolean finDeduc = finApBill.getBoolean("istaxdeduction");
            String billStatus = finApBill.getString("billstatus");// 应付单状态
            // Bill type numbers listed in the ignore.billTypes setting suppress the
            // deduction-mismatch messages. The test is a substring check on the raw setting
            // string, and a missing setting ignores nothing.
            String billTypes = StdConfig.get("ignore.billTypes");
            // 单据类型
            String billTypeNum = finApBill.getString("billtypeid.number");
            boolean isIgnore = null != billTypes && billTypes.contains(billTypeNum);
            boolean isWrittenOff = finApBill.getBoolean("iswrittenoff");
            // First pass, before the deduction update. At the first invoice whose istaxdeduction
            // differs from the bill's, status "B" gets a success note and status "A" on a
            // written-off bill gets a tip. The break keeps it to one message at most.
            for (Map.Entry<String, DynamicObject> entrySet : invoiceMap.entrySet()) {
                DynamicObject downloadInv = entrySet.getValue();
                boolean invDeduc = downloadInv.getBoolean("istaxdeduction");
                if (invDeduc != finDeduc && !isIgnore) {
                    if ("B".equals(billStatus)) {
                        formView.showSuccessNotification(ResManager.loadKDString("已根据发票的“可抵扣”标识更新财务应付单的“税额不计入成本”标识。", "FinApCollectInvServiceImpl_9", "fi-ap-business", new Object[0]), 20000);
                    } else if (isWrittenOff && "A".equals(billStatus)) {
                        formView.showTipNotification(ResManager.loadKDString("发票明细中发票的“税额不计入成本”标识与财务应付单的“税额不计入成本”标识不一致，确认冲销后，会根据“税额不计入成本”标识更新收票单的“税额不计入成本”标识。", "FinApCollectInvServiceImpl_10", "fi-ap-business", new Object[0]), 20000);
                    }
                    break;
                }
            }

            if (!invoiceMap.isEmpty()) {
                // Recomputes the bill's tax deduction, passing whether its status is "B". The
                // second pass below rereads the bill's flag because this call can change it.
                InvoiceHelper.updateFinTaxDeductionLogic(new DynamicObject[]{finApBill}, "B".equals(finApBill.getString("billstatus")));
                // Outside submit status the entry and both flags are redrawn. In submit status
                // with entry rows, the form instead runs the assignsave operation.
                if (!BillStatusEnum.SUBMIT.getValue().equals(model.getValue("billstatus"))) {
                    formView.updateView("inventry");
                    formView.updateView("istaxdeduction");
                    formView.updateView("haspaperticket");
                }
                if (BillStatusEnum.SUBMIT.getValue().equals(model.getValue("billstatus"))
                        && !model.getEntryEntity("inventry").isEmpty()) {
                    formView.invokeOperation("assignsave");
                }

                // Runs the extension hook registered for finap_collect_invoice, then
                // invoiceAsstactWarn on the collected invoices.
                BizExtendHelper.afterBizProcess(formView, "finap_collect_invoice");

                invoiceAsstactWarn(invoiceMap);
            }

            // Second pass, after the update. For an unwritten-off bill in status "A", the first
            // invoice whose flag still differs from the bill's brings a tip about the receipt's
            // flag being updated on submit. The break stops at that first mismatch.
            for (Map.Entry<String, DynamicObject> entrySet : invoiceMap.entrySet()) {
                DynamicObject downloadInv = entrySet.getValue();
                boolean invDeduc = downloadInv.getBoolean("istaxdeduction");
                finDeduc = finApBill.getBoolean("istaxdeduction");
                if (invDeduc != finDeduc && !isIgnore) {
                    if (!isWrittenOff && "A".equals(billStatus)) {
                        formView.showTipNotification(ResManager.loadKDString("发票明细中发票的“税额不计入成本”标识与财务应付单的“税额不计入成本”标识存在不一致，提交后，会根据“税额不计入成本”标识更新收票单的“税额不计入成本”标识。", "FinApCollectInvServiceImpl_8", "fi-ap-business", new Object[0]), 20000);
                    }
                    break;
                }
            }

            // 非提交状态时同步附件
            if (!BillStatusEnum.SUBMIT.getValue().equals(model.getValue("billstatus"))) {
                InvoiceSynAttachmentService attachmentService = (InvoiceSynAttachmentService) ArApServiceAPIFactory.getService(ApInvoiceServiceEnum.SYNATTACHMENT.getValue());
                attachmentService.synAttachment(collectParam);
            }
        }

        if (!isForm) {
            String operationKey = collectParam.getOperateKey();
            // needAuditInvoiceMap maps invoice id to invoice bill number for
            // executeAuditForInvoice. finApAssignIds gathers bills that need the assign operation.
            // needUpdateInvStatusIds holds invoice ids whose status is refreshed on submit.
            Map<Long, String> needAuditInvoiceMap = new HashMap<>(64);
            Set<Long> finApAssignIds = new HashSet<>(64);

            Set<String> invoiceSrcTypeEnums = InvoiceHelper.getCollectInvoiceSrcTypeEnums(true);
            Set<Long> needUpdateInvStatusIds = new HashSet<>(8);

            for (DynamicObject finApBill : entities) {
                // Only submit, assignsave, or a save of a written-off bill triggers row
                // processing. A plain save of other bills skips it, but those bills are still
                // saved below.
                if ("submit".equals(operationKey) || "assignsave".equals(operationKey)
                        || ("save".equals(operationKey) && finApBill.getBoolean("iswrittenoff"))) {
                    DynamicObjectCollection invEntry = finApBill.getDynamicObjectCollection("inventry");
                    for (DynamicObject invRow : invEntry) {
                        String iSrcType = invRow.getString("i_srctype");
                        // 提交时更新发票状态
                        if ("submit".equals(operationKey)) {
                            // On submit every row's invoice id is queued for the status update
                            // before the used-amount check, so rows with used amounts are included
                            // too.
                            needUpdateInvStatusIds.add(invRow.getLong("invid"));
                        }

                        // Rows with a nonzero used amount are neither audited nor make their bill
                        // assigned.
                        if (invRow.getBigDecimal("i_usedamt").signum() != 0) {
                            continue;
                        }
                        long invId = invRow.getLong("invid");
                        // Rows from assigned or matched invoices only need their bill assigned.
                        // Rows of a collected source type also need their invoice audited. Rows of
                        // any other source type add nothing.
                        if (InvoiceSrcTypeEnum.ASSIGNINVOICE.getValue().equals(iSrcType)
                                || InvoiceSrcTypeEnum.INVOICEMATCH.getValue().equals(iSrcType)) {
                            finApAssignIds.add(finApBill.getLong("id"));
                        } else if (invoiceSrcTypeEnums.contains(iSrcType)) {
                            needAuditInvoiceMap.put(invId, invRow.getString("i_billno"));
                            finApAssignIds.add(finApBill.getLong("id"));
                        }

                    }
                }
            }

            // Audit runs first. Then the bills with their linked rows are saved, and then assign
            // runs on the saved bill ids.
            executeAuditForInvoice(needAuditInvoiceMap, entities);

            SaveServiceHelper.save(entities);

            if (!finApAssignIds.isEmpty()) {
                OperateOption operateOption = OperateOption.create();
                // invPks is set to an empty string for assign. The result's success and message
                // are logged before OperationHelper.assertResult checks it.
                operateOption.setVariableValue("invPks", "");
                OperationResult assignResult = OperationServiceHelper.executeOperate("assign", "ap_finapbill", finApAssignIds.toArray(new Long[0]), operateOption);
                logger.info("---assignResult.success---" + assignResult.isSuccess());
                logger.info("---assignResult.Message---" + assignResult.getMessage());
                OperationHelper.assertResult(assignResult);
            }

            // Called with an empty array when the operation is not submit.
            InvoiceHelper.updateInvoiceStatus(needUpdateInvStatusIds.toArray(new Long[0]));
        }
    }

    @Override
    protected CloudInvoiceResultVO processResultVO(DynamicObject[] entities, Map<String, DynamicObject> invoiceMap) {
        logger.info("FinApCollectInvServiceImpl processResultVO begin.");
        // Builds on the base result. In form mode every serial number from the original return
        // data is added to the unsaved list.
        CloudInvoiceResultVO resultVO = super.processResultVO(entities, invoiceMap);
        if (isForm) {
            List<String> serialNos = getOriginalSerialNos(collectParam.getReturnData());
            resultVO.getUnSaveSerialNos().addAll(serialNos);
        }
        return resultVO;
    }

    /**
     * 先保存发票
     */
    private List<DynamicObject> finApOperateToSaveInv(DynamicObject[] finApBills) {
        // Batch-mode step that generates and saves cloud invoices for bill rows still waiting to
        // be collected, returning the saved invoices of all bills together. Empty bills or an
        // empty cloud query give an empty list.
        logger.info("FinApCollectInvServiceImpl finApOperateToSaveInv begin");
        List<DynamicObject> savedInvoices = new ArrayList<>(64);
        if (ObjectUtils.isEmpty(finApBills)) {
            return savedInvoices;
        }

        //单据+发票序列号查询云发票信息
        Map<Long, String> orgForSerialMap = InvoiceHelper.getOrgForSerialMap(finApBills);
        logger.info("FinApCollectInvServiceImpl finApOperateToSaveInv orgForSerialMap : " + orgForSerialMap);
        List<InvoiceVO> invoiceVOS = CallCloudHelper.queryCloudInvoice(orgForSerialMap);
        if (ObjectUtils.isEmpty(invoiceVOS)) {
            return savedInvoices;
        }

        // 按发票序列号获得发票信息
        Map<String, InvoiceVO> invoiceVOMap = invoiceVOS.stream().collect(Collectors.toMap(InvoiceVO::getSerialNo, Function.identity()));
        Set<String> invoiceSrcTypeEnums = InvoiceHelper.getCollectInvoiceSrcTypeEnums(true);

        for (DynamicObject finApBill : finApBills) {
            Map<String, Long> serialNoToIdMap = new HashMap<>(8);
            DynamicObjectCollection invEntry = finApBill.getDynamicObjectCollection("inventry");
            for (DynamicObject invRow : invEntry) {
                String iSrcType = invRow.getString("i_srctype");
                // 基于发票云同步来源的发票更新
                if (!invoiceSrcTypeEnums.contains(iSrcType)
                        || !ObjectUtils.isEmpty(invRow.getString("i_billno"))
                        || ObjectUtils.isEmpty(invRow.getString("i_serialno"))) {
                    continue;
                }
                serialNoToIdMap.put(invRow.getString("i_serialno"), invRow.getLong("invid"));
            }

            if (!serialNoToIdMap.isEmpty()) {
                // 云发票里面包含SERIALNO的发票集合
                List<InvoiceVO> tempInvoiceVOs = invoiceVOMap.entrySet().stream()
                        .filter(e -> serialNoToIdMap.containsKey(e.getKey()))
                        .map(Map.Entry::getValue)
                        .collect(Collectors.toList());

                if (!tempInvoiceVOs.isEmpty()) {
                    String asstactType = finApBill.getString("asstacttype");
                    Invoice4CloudResolveService resolveService = (Invoice4CloudResolveService) ArApServiceAPIFactory.getService(ApInvoiceServiceEnum.CLOUDJSONRESOLVE.getValue());
                    InvoiceResolveParam resolveParam = new InvoiceResolveParam();
                    // The business type is PUR when the contact type is bd_supplier and FEE for
                    // any other. needSave asks the resolver to persist the generated invoices,
                    // tagged as collected from ap_finapbill.
                    resolveParam.setAppId(collectParam.getAppId())
                            .setOrgId(finApBill.getLong("org.id"))
                            .setBizType("bd_supplier".equals(asstactType) ? "PUR" : "FEE")
                            .setSerialNoMap(serialNoToIdMap)
                            .setAsstactType(asstactType)
                            .setAsstactId(finApBill.getLong("asstact.id"))
                            .setSrcCollect(true)
                            .setNeedSave(true)
                            .setInvoiceOrigin("ap_finapbill");

                    savedInvoices.addAll(resolveService.genInvoice(resolveParam, tempInvoiceVOs));
                }

            }
        }

        logger.info("FinApCollectInvServiceImpl finApOperateToSaveInv savedInvoices size : " + savedInvoices.size());
        return savedInvoices;
    }

    /**
     * Form-mode screening. It gathers every problem into one error notification and removes
     * rejected serial numbers from the passed map in place, so the caller's map changes.
     */
    private void checkInvoice(Map<String, DynamicObject> invoiceMap) {
        // Starts as every serial number in the return data. Each resolved invoice's serial is
        // struck off (List.remove drops the first occurrence only), so what remains are serials
        // that produced no invoice.
        List<String> originalSerialNos = getOriginalSerialNos(collectParam.getReturnData());
        List<String> needRemoveSerialNos = new ArrayList<>(2);
        IDataModel model = collectParam.getFormView().getModel();
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        DynamicObjectCollection inventry = model.getEntryEntity("inventry");
        // Serial numbers already on the form's entry, used to reject invoices that were collected
        // before.
        Set<String> serialNoSet = inventry.stream().map((invEntry) -> invEntry.getString("i_serialno")).collect(Collectors.toSet());
        StringBuilder builder = new StringBuilder();
        // The bill's price-tax total, used later to check the amount direction.
        BigDecimal priceTaxTotal = (BigDecimal) model.getValue("pricetaxtotal");

        for (Map.Entry<String, DynamicObject> entrySet : invoiceMap.entrySet()) {
            DynamicObject inv = entrySet.getValue();
            String invoiceNo = inv.getString("invoiceno");
            String invoiceCode = inv.getString("invoicecode");
            String invoiceMessage = ObjectUtils.isEmpty(invoiceCode) ? String.format(ResManager.loadKDString("发票号码%1$s", "FinApCollectInvServiceImp_8", "fi-ap-business", new Object[0]), invoiceNo) : String.format(ResManager.loadKDString("发票号码：%1$s，发票代码：%2$s", "FinApCollectInvServiceImp_9", "fi-ap-business", new Object[0]), invoiceNo, invoiceCode);
            String serialNo = inv.getString("serialno");
            originalSerialNos.remove(serialNo);
            // An invoice failing several checks is queued once per failure. Removing it from the
            // map again changes nothing.
            if (!inventry.isEmpty() && serialNoSet.contains(serialNo)) {
                builder.append(String.format(ResManager.loadKDString("%1$s：发票已存在，不允许采集。", "FinApCollectInvServiceImpl_1", "fi-ap-business", new Object[0]), invoiceMessage));
                builder.append('\n');
                needRemoveSerialNos.add(serialNo);
            }

            String invoiceStatus = inv.getString("invoicestatus");
            // An invoicestatus of "2" is rejected with the voided message.
            if ("2".equals(invoiceStatus)) {
                builder.append(String.format(ResManager.loadKDString("%1$s：已作废不允许导入。", "FinApCollectInvServiceImpl_3", "fi-ap-business", new Object[0]), invoiceMessage));
                builder.append('\n');
                needRemoveSerialNos.add(serialNo);
            }

            if (inv.getLong("currency.id") != currency.getLong("id")) {
                builder.append(String.format(ResManager.loadKDString("%1$s：应付结算币[%2$s]与发票币种[%3$s]不一致，请修改。", "FinApCollectInvServiceImpl_4", "fi-ap-business", new Object[0]), invoiceMessage, currency.getString("name"), inv.getString("currency.name")));
                builder.append('\n');
                needRemoveSerialNos.add(serialNo);
            }
        }

        // Leftover serial numbers are queried in the cloud, comma-joined under the form's org, and
        // each invoice found is reported as already existing. They are only reported, because
        // invoiceMap holds nothing for them.
        if (!originalSerialNos.isEmpty()) {
            originalSerialNos.removeIf(invoiceMap::containsKey);
            if (!originalSerialNos.isEmpty()) {
                DynamicObject org = (DynamicObject) model.getValue("org");
                Map<Long, String> orgForSerialMap = new HashMap<>(2);
                orgForSerialMap.put(org.getLong("id"), String.join(",", originalSerialNos));
                List<InvoiceVO> invoiceVOS = CallCloudHelper.queryCloudInvoice(orgForSerialMap);
                for (InvoiceVO invoiceVO : invoiceVOS) {
                    String invoiceNo = invoiceVO.getInvoiceNo();
                    String invoiceCode = invoiceVO.getInvoiceCode();
                    String invoiceMessage = ObjectUtils.isEmpty(invoiceCode) ? String.format(ResManager.loadKDString("发票号码%1$s", "FinApCollectInvServiceImp_8", "fi-ap-business", new Object[0]), invoiceNo) : String.format(ResManager.loadKDString("发票号码：%1$s，发票代码：%2$s", "FinApCollectInvServiceImp_9", "fi-ap-business", new Object[0]), invoiceNo, invoiceCode);
                    builder.append(String.format(ResManager.loadKDString("%1$s：发票已存在，不允许采集。", "FinApCollectInvServiceImpl_1", "fi-ap-business", new Object[0]), invoiceMessage));
                    builder.append('\n');
                }
            }
        }

        // In status "B" a zero uninvoiced amount rejects every remaining invoice.
        BigDecimal unInvoicedAmt = (BigDecimal) model.getValue("uninvoicedamt");
        if ("B".equals(model.getValue("billstatus"))
                && unInvoicedAmt.compareTo(BigDecimal.ZERO) == 0) {
            builder.append(ResManager.loadKDString("未开票应付金额等于0，不允许采集。", "FinApCollectInvServiceImpl_5", "fi-ap-business", new Object[0]));
            builder.append('\n');
            needRemoveSerialNos.addAll(invoiceMap.keySet());
        }

        // Removals are applied before summing, so the direction check only counts invoices that
        // passed. The list is cleared and reused for that check.
        for (String removeSerialNo : needRemoveSerialNos) {
            invoiceMap.remove(removeSerialNo);
        }
        needRemoveSerialNos.clear();

        BigDecimal invoiceSumAmt = BigDecimal.ZERO;
        for (DynamicObject invoice : invoiceMap.values()) {
            invoiceSumAmt = invoiceSumAmt.add(invoice.getBigDecimal("pricetaxtotal"));
        }

        // 发票汇总金额与应付金额方向相反时不允许导入
        if ("B".equals(model.getValue("billstatus"))
                && BigDecimal.ZERO.compareTo(priceTaxTotal.multiply(invoiceSumAmt)) > 0) {
            // Opposite signs make the product negative. A bill total of 100 with invoices summing
            // to -30 gives -3000, so all remaining invoices are rejected; a zero sum gives a zero
            // product and passes.
            builder.append(ResManager.loadKDString("发票汇总金额方向与应付金额方向不一致，不允许导入。", "FinApCollectInvServiceImpl_2", "fi-ap-business", new Object[0]));
            builder.append('\n');
            needRemoveSerialNos.addAll(invoiceMap.keySet());
        }

        if (builder.length() > 0) {
            // All messages go out in one notification, one per line.
            collectParam.getFormView().showErrorNotification(String.valueOf(builder));
        }

        // This second removal applies the direction rejection after the notification is shown.
        for (String removeSerialNo : needRemoveSerialNos) {
            invoiceMap.remove(removeSerialNo);
        }
    }

    /**
     * Cache of invoice-type objects keyed by type number, loaded on first use for this service
     * instance. If the helper returns an empty map, it is loaded again on the next call.
     */
    private Map<String, DynamicObject> invoiceTypeMap = new HashMap<>(8);

    /**
     * Fills one invoice entry row from an invoice and serves both modes of writeBackBills. The
     * usable amount starts at the full price-tax total with zero used. The type object is looked
     * up by InvoiceType.getTypeNo, or by the raw invoicetype when that gives null. An unknown type
     * leaves i_invoicetypef7 null, and writeBackBills then reads is_ele_invoice through that
     * field.
     */
    private void buildFinApInvEntry(DynamicObject finInvRow, DynamicObject invoice) {
        if (invoiceTypeMap.isEmpty()) {
            invoiceTypeMap = InvoiceTypeHelper.getInvoiceTypeMap();
        }

        finInvRow.set("i_usedamt", BigDecimal.ZERO);
        finInvRow.set("i_canuseamt", invoice.getBigDecimal("pricetaxtotal"));
        String invoicetype = invoice.getString("invoicetype");
        finInvRow.set("i_invoicetype", invoicetype);
        String typeNo = InvoiceType.getTypeNo(invoicetype);
        DynamicObject invTypeF7 = invoiceTypeMap.get(typeNo == null ? invoicetype : typeNo);
        finInvRow.set("i_invoicetypef7", invTypeF7);
        finInvRow.set("i_invoicecode", invoice.getString("invoicecode"));
        finInvRow.set("i_currency", invoice.getDynamicObject("currency"));
        finInvRow.set("i_invoiceno", invoice.getString("invoiceno"));
        finInvRow.set("i_invoicedate", invoice.getDate("issuedate"));
        finInvRow.set("i_pricetaxtotal", invoice.getBigDecimal("pricetaxtotal"));
        // The tax rate is computed from the invoice by InvoiceCollectHelper, not copied from a
        // field.
        finInvRow.set("i_taxrate", InvoiceCollectHelper.calculateTaxRate(invoice));
        finInvRow.set("i_tax", invoice.getBigDecimal("tax"));
        finInvRow.set("i_amount", invoice.getBigDecimal("amount"));
        finInvRow.set("i_asstactname", invoice.getString("asstactname"));
        finInvRow.set("i_buyername", invoice.getString("buyername"));
        finInvRow.set("i_istaxdeduction", invoice.getBoolean("istaxdeduction"));
        finInvRow.set("i_remark", invoice.getString("remark"));
        // 是否补税发票
        finInvRow.set("i_issupplement", "0");
        // 发票序列号
        finInvRow.set("i_serialno", invoice.getString("serialno"));
        finInvRow.set("i_invoicestatus", invoice.getString("invoicestatus"));
    }
}
