/*
 * Reverses invoice assignment for payable bills during an operation, after the bills pass
 * FinApBillAnti4AssignValidator. Written-off bills are handled in beginOperationTransaction and
 * all other bills in endOperationTransaction, so each bill is processed in exactly one phase.
 * getNeedProcessFinApBillIds picks the bill ids to process, and antiAssign sends them to the
 * FINAPASSIGNINVOICE service with the operation key and app id.
 */
package kd.fi.ap.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.business.invoice.assign.IAssignInvoiceService;
import kd.fi.ap.business.pojo.AssignInvoiceParam;
import kd.fi.ap.piaozone.InvoiceHelper;
import kd.fi.ap.validator.FinApBillAnti4AssignValidator;
import kd.fi.arapcommon.enums.ApInvoiceServiceEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;

/**
 * 反分配发票服务
 */
public class FinApBillAnti4AssignOp extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(FinApBillAnti4AssignOp.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        FinApBillAnti4AssignValidator validator = new FinApBillAnti4AssignValidator();
        e.addValidator(validator);
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Loads the selector fields supplied by InvoiceHelper, which include the detail and
        // invoice-row fields read below.
        e.getFieldKeys().addAll(InvoiceHelper.getInvoiceAdjustSelectors());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        logger.info("FinApBillAnti4AssignOp beginOperationTransaction begin");
        // true selects bills whose iswrittenoff is true; the end phase passes false and gets the
        // rest.
        antiAssign(e.getDataEntities(), true);
        logger.info("FinApBillAnti4AssignOp beginOperationTransaction end");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        logger.info("FinApBillAnti4AssignOp endOperationTransaction begin");
        antiAssign(e.getDataEntities(), false);
        logger.info("FinApBillAnti4AssignOp endOperationTransaction end");
    }

    private void antiAssign(DynamicObject[] dataEntities, boolean isBeginOperation) {
        DynamicObject[] finApBills = Arrays
                .stream(dataEntities)
                .filter(bill -> isBeginOperation == bill.getBoolean("iswrittenoff"))
                .toArray(DynamicObject[]::new);
        // Returns without calling any service when no bill belongs to this phase or none of them
        // qualifies.
        if (ObjectUtils.isEmpty(finApBills)) {
            return;
        }
        List<Long> finApBillIds = getNeedProcessFinApBillIds(finApBills);

        if (ObjectUtils.isEmpty(finApBillIds)) {
            return;
        }
        logger.info("FinApBillAnti4AssignOp antiAssign IAssignInvoiceService begin");
        AssignInvoiceParam assignInvoiceParam = new AssignInvoiceParam();
        String appId = (String) getOption().getVariables().get("appnumber");
        String operateKey = String.valueOf(operateMeta.get("key"));
        // The same call sets auto-assign to true, together with the chosen ids, the app id from
        // the option variable "appnumber", and the operation key.
        assignInvoiceParam
                .setBillIds(finApBillIds)
                .setAutoAssign(true)
                .setAppId(appId)
                .setOperateKey(operateKey);

        IAssignInvoiceService assignInvoiceService = (IAssignInvoiceService) ArApServiceAPIFactory.getService(ApInvoiceServiceEnum.FINAPASSIGNINVOICE.getValue());
        assignInvoiceService.antiAssign(assignInvoiceParam);
        logger.info("FinApBillAnti4AssignOp antiAssign IAssignInvoiceService end");
    }

    /**
     * Returns deduplicated bill ids. A bill with a nonzero adjustment difference or any invoice
     * row is included directly. A bill with neither is included only when a match-verify record
     * names it.
     */
    private List<Long> getNeedProcessFinApBillIds(DynamicObject[] dataEntities) {
        Set<Long> finApBillIds = new HashSet<>(64);
        List<Long> writeOffFinApBillIds = new ArrayList<>(16);
        String operateKey = String.valueOf(operateMeta.get("key"));
        Set<Long> orgIds = new HashSet<>(8);
        for (DynamicObject dataEntity : dataEntities) {
            // Bills sourced from ap_invoice are always skipped. Invoice-matched bills are skipped
            // only during unsubmit and unaudit.
            if ("ap_invoice".equals(dataEntity.getString("sourcebilltype"))
                    || (dataEntity.getBoolean("isinvoicematch")
                    && (operateKey.equals("unsubmit") || operateKey.equals("unaudit")))) {
                continue;
            }
            long finApBillId = dataEntity.getLong("id");
            boolean isHasAdjustDiff = false;
            DynamicObjectCollection detailEntry = dataEntity.getDynamicObjectCollection("detailentry");
            for (DynamicObject detail : detailEntry) {
                // The first detail row with a nonzero tax, amount or price-tax difference marks
                // the bill, and the loop stops there.
                if (detail.getBigDecimal("e_taxdiffamt").signum() != 0
                        || detail.getBigDecimal("e_amountdiffamt").signum() != 0
                        || detail.getBigDecimal("e_pricetaxdiffamt").signum() != 0) {
                    isHasAdjustDiff = true;
                    break;
                }
            }
            // For example, bill A with a tax difference goes straight into the result, while bill
            // B with no differences and no invoice rows becomes a candidate for the lookup below.
            if (!isHasAdjustDiff && dataEntity.getDynamicObjectCollection("inventry").isEmpty()) {
                writeOffFinApBillIds.add(finApBillId);
                orgIds.add(dataEntity.getLong("org.id"));
            } else {
                finApBillIds.add(finApBillId);
            }
        }

        if (!writeOffFinApBillIds.isEmpty()) {
            // The org filter covers the orgs of all candidates together, combined with a fixed
            // write-off type id.
            QFilter filter = new QFilter("org", "in", orgIds);
            filter.and(new QFilter("writeofftypeid", "=", Long.valueOf(1893666267970144256L)));
            // A candidate qualifies if it appears either as the main bill (entry.billid) or as the
            // associated bill (entry.assbillid) of a verify record. Each query's DataSet is closed
            // by try-with-resources.
            try (DataSet asMainRecordDataSet = QueryServiceHelper.queryDataSet("query_record_as_mian", "ap_matchrecord_verify", "entry.billid",
                    new QFilter[]{filter, new QFilter("entry.billid", "in", writeOffFinApBillIds)}, "")) {
                for (Row row : asMainRecordDataSet) {
                    finApBillIds.add(row.getLong("entry.billid"));
                }
            }
            try (DataSet asAssRecordDataSet = QueryServiceHelper.queryDataSet("query_record_as_ass", "ap_matchrecord_verify", "entry.assbillid",
                    new QFilter[]{filter, new QFilter("entry.assbillid", "in", writeOffFinApBillIds)}, "")) {
                for (Row row : asAssRecordDataSet) {
                    finApBillIds.add(row.getLong("entry.assbillid"));
                }
            }
        }
        // The set removes ids found by both queries, so the returned list has no duplicates but no
        // defined order.
        return new ArrayList<>(finApBillIds);
    }
}
