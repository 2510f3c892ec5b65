/*
 * Removes the invoice rows held in each payable bill's "inventry" entry, running three steps in a
 * fixed order. First, the articulation records behind the rows are undone, and the affected bills
 * are excluded from that service's own write-back. Next, the bills are reloaded from
 * "ap_finapbill", their haspaperticket flag is recomputed and they are saved. Last, the BOTP link
 * from each invoice to its bill is deleted. A map from bill id to row value objects, built in the
 * first step, picks the bills reloaded in the second step. The logger, the record-id lookup, the
 * release map and the BOTP deletion come from the parent class.
 */
package kd.fi.ap.business.invoicematchv2.confirm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.business.invoice.articulate.IInvoiceArticulateService;
import kd.fi.ap.business.invoice.delinv.FinApInvEntryDeleteServiceImpl;
import kd.fi.ap.business.pojo.FinApInvoiceRowVO;
import kd.fi.ap.business.pojo.InvEntryDeleteParam;
import kd.fi.ap.business.pojo.InvoiceArticulateContext;
import kd.fi.arapcommon.enums.ApInvoiceServiceEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;

public class FinApInvMatchEntryDeleteServiceImpl extends FinApInvEntryDeleteServiceImpl {
    /**
     * Un-articulation must run first, because its result map names the bills that are reloaded and
     * saved. The BOTP pairs are built from the bills array itself, so every inventry row gets its
     * link deleted, even for a bill skipped by un-articulation.
     */
    @Override
    protected void executeDelete(InvEntryDeleteParam deleteParam, DynamicObject[] bills) {
        logger.info("FinApInvMatchEntryDeleteServiceImpl executeDelete begin");
        logger.info("FinApInvMatchEntryDeleteServiceImpl executeUnInvoiceMatch begin");
        Map<Long, List<FinApInvoiceRowVO>> fin4InvRowMap = executeUnInvoiceMatch(deleteParam, bills, deleteParam.getBill4InvoiceMap());
        logger.info("FinApInvMatchEntryDeleteServiceImpl executeUnInvoiceMatch end");
        logger.info("FinApInvMatchEntryDeleteServiceImpl afterWriteBackInvAndFin begin");
        // 张体删除后回写应付单
        afterWriteBackInvAndFin(deleteParam, fin4InvRowMap);
        logger.info("FinApInvMatchEntryDeleteServiceImpl afterWriteBackInvAndFin end");
        logger.info("FinApInvMatchEntryDeleteServiceImpl constructBillBOTPRelation begin");
        constructBillBOTPRelation(deleteParam, bills);
        logger.info("FinApInvMatchEntryDeleteServiceImpl constructBillBOTPRelation end");
        logger.info("FinApInvMatchEntryDeleteServiceImpl executeDelete end");
    }

    /**
     * 拆分发票张体
     */
    private Map<Long, List<FinApInvoiceRowVO>> executeUnInvoiceMatch(InvEntryDeleteParam deleteParam, DynamicObject[] bills, Map<Long, Set<Long>> bill4InvoiceMap) {
        // 获取到每个应付单需要拆分的发票张体
        Map<Long, List<FinApInvoiceRowVO>> fin4InvRowMap = this.getFin4InvRowMap(bills, bill4InvoiceMap, deleteParam.getOperateKey());

        // fin4InvRowMap 应付单id -> 发票张体
        // 获取需要拆分集成的发票id
        Map<Long, List<FinApInvoiceRowVO>> needUnArticulateFin4InvRowMap = new HashMap<>(8);
        // A bill is left out of un-articulation only when the operation key is "deleteinventry"
        // and its billstatus is "A". Under any other key, every bill is kept. Example: under
        // "deleteinventry", bills in status A and C leave only the C bill in the map.
        for (DynamicObject bill : bills) {
            // 删除张体时 A状态的应付单不需要拆分集成
            if (!"deleteinventry".equals(deleteParam.getOperateKey()) || !"A".equals(bill.getString("billstatus"))) {
                long billId = bill.getLong("id");
                // getOrDefault gives an empty list to a kept bill that is missing from the row
                // map, so every kept bill still has a key.
                needUnArticulateFin4InvRowMap.put(billId, fin4InvRowMap.getOrDefault(billId, new ArrayList<>(2)));
            }
        }
        // The parent class turns the kept bills into articulation record ids. An empty list skips
        // the service call entirely.
        List<Long> needUnArticulateRecordIds = getNeedUnArticulateRecordIds(deleteParam, bills, needUnArticulateFin4InvRowMap);

        // 拆分发票
        if (!needUnArticulateRecordIds.isEmpty()) {
            Map<String, Set<Long>> noWriteBackBillMap = new HashMap<>(1);
            // Every bill id in bill4InvoiceMap is marked as not to be written back, because
            // afterWriteBackInvAndFin reloads, updates and saves those same bills itself.
            noWriteBackBillMap.put("ap_finapbill", bill4InvoiceMap.keySet());
            InvoiceArticulateContext articulateContext = new InvoiceArticulateContext();
            // 此处表示，应付单删除后，不用回写对应的应付单
            articulateContext.setUnWriteBackBillMap(noWriteBackBillMap);
            IInvoiceArticulateService articulateService = (IInvoiceArticulateService) ArApServiceAPIFactory.getService(ApInvoiceServiceEnum.INVOICEARTICULATEFINAP.getValue());
            articulateService.unArticulate(articulateContext, needUnArticulateRecordIds);
        }
        // Returns the full row map, including the bills skipped above, so the write-back step
        // covers every bill.
        return fin4InvRowMap;
    }

    /**
     * 获取每个应付单要拆分的发票张体
     */
    protected Map<Long, List<FinApInvoiceRowVO>> getFin4InvRowMap(DynamicObject[] bills, Map<Long, Set<Long>> bill4InvoiceMap, String operateKey) {
        // Gives each bill one value object per inventry row, carrying the row's invid and
        // i_usedamt with the delete flag set. A bill with no rows maps to an empty list. Two bills
        // with the same id keep only the later bill's rows. The method is protected, so a subclass
        // can override how rows are collected.
        Map<Long, List<FinApInvoiceRowVO>> fin4InvRowMap = new HashMap<>(8);
        for (DynamicObject bill : bills) {
            // 应付单主键
            long billId = bill.getLong("id");
            DynamicObjectCollection invEntry = bill.getDynamicObjectCollection("inventry");
            List<FinApInvoiceRowVO> invoiceRowVOS = new ArrayList<>(8);
            for (DynamicObject invRow : invEntry) {
                // 获取发票id
                long invId = invRow.getLong("invid");
                // 获取i_usedamt 已使用金额
                BigDecimal iUsedAmt = invRow.getBigDecimal("i_usedamt");
                FinApInvoiceRowVO invoiceRowVO = new FinApInvoiceRowVO();
                invoiceRowVO.setInvId(invId).setiUseAmt(iUsedAmt).setDeleteRow(true);
                invoiceRowVOS.add(invoiceRowVO);
            }
            fin4InvRowMap.put(billId, invoiceRowVOS);
        }
        return fin4InvRowMap;
    }


    /**
     * 发票解除后回写应付单
     */
    private void afterWriteBackInvAndFin(InvEntryDeleteParam deleteParam, Map<Long, List<FinApInvoiceRowVO>> fin4InvRowMap) {
        // 回写应付单
        DynamicObject[] finApBills = BusinessDataServiceHelper.load("ap_finapbill", getFinApSelectors(deleteParam), new QFilter[]{
                new QFilter("id", "in", fin4InvRowMap.keySet())
        });
        // 回写应付单是否有纸质发票
        writeBackFinApBill(deleteParam, finApBills, fin4InvRowMap);
        // Every bill loaded by the query on the row map's keys is saved in this one call,
        // including a bill that writeBackFinApBill skipped because it had no listed rows.
        SaveServiceHelper.save(finApBills);
        // 记录需要释放的张体
        Map<Long, Set<Long>> billNeedRelease4InvoiceMap = this.getReturnMap(fin4InvRowMap);
        // The release map from the parent's getReturnMap is built from the row map and only logged
        // here.
        logger.info("FinApInvMatchEntryDeleteServiceImpl afterWriteBackInvAndFin billNeedRelease4InvoiceMap is : " + billNeedRelease4InvoiceMap);
    }

    /**
     * 删除发票和应付单之间的botp关系
     */
    private void constructBillBOTPRelation(InvEntryDeleteParam deleteParam, DynamicObject[] bills) {
        // Builds one pair per inventry row, with the invoice as srcBillId and the payable bill as
        // tarBillId. Example: bill 10 with rows for invoices 5 and 6 gives {srcBillId 5, tarBillId
        // 10} and {srcBillId 6, tarBillId 10}. An invoice repeated across rows gives a repeated
        // pair.
        List<Map<String, Long>> deleteBotpParamList = new ArrayList<>(8);
        for (DynamicObject bill : bills) {
            Long finApBillId = bill.getLong("id");
            DynamicObjectCollection invEntry = bill.getDynamicObjectCollection("inventry");
            for (DynamicObject invRow : invEntry) {
                Long invId = invRow.getLong("invid");
                Map<String, Long> paramMap = new HashMap<>(2);
                paramMap.put("srcBillId", invId);
                paramMap.put("tarBillId", finApBillId);
                deleteBotpParamList.add(paramMap);
            }
        }
        deleteBOTPRelation("ap_finapbill", deleteBotpParamList);
    }

    /**
     * 回写应付单是否有纸质发票
     */
    private Map<String, Set<Long>> writeBackFinApBill(InvEntryDeleteParam deleteParam, DynamicObject[] finApBills, Map<Long, List<FinApInvoiceRowVO>> fin4InvRowMap) {
        Map<String, Set<Long>> invRowTypeMap = new HashMap<>(8);
        for (DynamicObject finApBill : finApBills) {
            Long finApBillId = finApBill.getLong("id");
            // 获取删除的发票张体
            List<FinApInvoiceRowVO> invoiceRowVOS = fin4InvRowMap.get(finApBillId);
            if (ObjectUtils.isEmpty(invoiceRowVOS)) {
                continue;
            }
            // 统计非电子发票的张体数量
            DynamicObjectCollection invEntry = finApBill.getDynamicObjectCollection("inventry");
            // Counts rows whose linked invoice type has is_ele_invoice equal to the string "0".
            // Any count above zero sets haspaperticket true. Zero, including an empty inventry,
            // sets it false. A row holding any other value, null among them, is not counted.
            long number = invEntry.stream().filter(t->"0".equals(t.getString("i_invoicetypef7.is_ele_invoice"))).count();
            finApBill.set("haspaperticket", number > 0L ? Boolean.TRUE : Boolean.FALSE);
        }
        return invRowTypeMap;
    }
}
