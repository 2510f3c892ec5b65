/*
 * Builds the associated financial payable bills for invoice matching and writes matched amounts
 * back once matching is done. constructAsstBillDTOByBill groups the incoming parameters by bill id
 * and queries each bill's detail rows. It makes one header DTO per parameter, and every header of
 * a bill shares that bill's detail rows. The list is then sorted by articulate order when any
 * order is set. writeBack sums matched amounts per entry id over all articulation records and
 * passes the totals to the inherited writeBackInvoice.
 */
package kd.fi.ap.business.invoicematchv2.confirm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.business.invoice.articulate.FinApInvoiceArticulateServiceImpl;
import kd.fi.ap.business.pojo.InvoiceArticulateBillDTO;
import kd.fi.ap.business.pojo.InvoiceArticulateBillParam;
import kd.fi.ap.business.pojo.InvoiceArticulateContext;
import kd.fi.ap.business.pojo.InvoiceArticulateRowDTO;

public class FinApInvMatchArticulateServiceImpl extends FinApInvoiceArticulateServiceImpl {

    @Override
    protected List<InvoiceArticulateBillDTO> getAsstBillVOs(InvoiceArticulateContext articulateContext, List<InvoiceArticulateBillParam> asstParams) {
        // The context is not used; associated bills always come from the ap_finapbill query below.
        return constructAsstBillDTOByBill(asstParams);
    }

    @Override
    protected void writeBack(InvoiceArticulateContext articulateContext, DynamicObject[] articulateRecords) {
        // Keyed by entry id and accumulated over every row of every record. For example, two rows
        // on entry 10 with 30 and 20 give 50.
        Map<Long, BigDecimal> invoiceRowWriteBackAmtMap = new HashMap<>(64);
        Set<Long> invoiceBillIds = new HashSet<>(64);
        for (DynamicObject articulateRecord : articulateRecords) {
            DynamicObjectCollection entry = articulateRecord.getDynamicObjectCollection("entry");
            for (DynamicObject row : entry) {
                // 主单据
                String mainBillType = row.getString("billtype.number");
                long mainBillId = row.getLong("billid");
                long mainEntryId = row.getLong("billentryid");
                BigDecimal mainArticulateAmt = row.getBigDecimal("matchamt");
                // 关联单据
                String asstBillType = row.getString("assbilltype.number");
                long asstBillId = row.getLong("assbillid");
                long asstEntryId = row.getLong("assbillentryid");
                BigDecimal asstArticulateAmt = row.getBigDecimal("assmatchamt");
                // 主单据不是财务应付单时收集主单据行的回写金额，用于回写
                if (!"ap_finapbill".equals(mainBillType)) {
                    BigDecimal invoiceRpwWriteBackAmt = invoiceRowWriteBackAmtMap.getOrDefault(mainEntryId, BigDecimal.ZERO);
                    invoiceRpwWriteBackAmt = invoiceRpwWriteBackAmt.add(mainArticulateAmt);
                    invoiceRowWriteBackAmtMap.put(mainEntryId, invoiceRpwWriteBackAmt);
                    invoiceBillIds.add(mainBillId);
                }
                // 关联单据是财务应付单时收集关联单据行的回写金额，用于回写
                if ("ap_finapbill".equals(asstBillType)) {
                    BigDecimal invoiceRpwWriteBackAmt = invoiceRowWriteBackAmtMap.getOrDefault(asstEntryId, BigDecimal.ZERO);
                    invoiceRpwWriteBackAmt = invoiceRpwWriteBackAmt.add(asstArticulateAmt);
                    invoiceRowWriteBackAmtMap.put(asstEntryId, invoiceRpwWriteBackAmt);
                    invoiceBillIds.add(asstBillId);
                }

            }
        }
        // Called once after all records are processed, even when the map and id set are empty.
        writeBackInvoice(invoiceBillIds, invoiceRowWriteBackAmtMap, articulateContext);
    }


    /**
     * 按单据构造关联财务应付单的核销对象
     */
    private List<InvoiceArticulateBillDTO> constructAsstBillDTOByBill(List<InvoiceArticulateBillParam> asstParams) {
        // Null or empty input returns an empty list without querying.
        if (ObjectUtils.isEmpty(asstParams)) {
            return new ArrayList<>(2);
        }
        // 把进来的单据按照单据的id分类
        Map<Long, List<InvoiceArticulateBillParam>> finApParamMap = new HashMap<>(64);
        for (InvoiceArticulateBillParam invoiceParam : asstParams) {
            // Several parameters with the same bill id are kept as separate entries in one list,
            // so each later gets its own header DTO.
            List<InvoiceArticulateBillParam> invoiceArticulateBillParamList =
                    finApParamMap.getOrDefault(invoiceParam.getBillId(), new ArrayList<>(8));
            invoiceArticulateBillParamList.add(invoiceParam);
            finApParamMap.put(invoiceParam.getBillId(), invoiceArticulateBillParamList);
        }

        String selectors = "id,detailentry.id,uninvoicedamt,detailentry.e_uninvoicedamt,currency" +
                ",pricetaxtotal,detailentry.e_pricetaxtotal,basecurrency,billno,detailentry.seq,org";
        QFilter filter = new QFilter("id", "in", finApParamMap.keySet());
        // The query returns one flattened row per detail entry, with head fields repeated on each
        // row. Ordering by bizdate, id and seq keeps each bill's rows together in sequence.
        DynamicObjectCollection finApCollection = QueryServiceHelper.query("ap_finapbill",
                selectors, new QFilter[]{filter}, "bizdate,id,detailentry.seq");
        // 按照单据id分类
        Map<Long, List<DynamicObject>> finApRowMap = new HashMap<>(32);
        // Records bill ids in first-appearance order, which follows bizdate then id. The output
        // keeps this order unless an articulate order is set.
        List<Long> billIds = new ArrayList<>(64);
        for (DynamicObject finApRow : finApCollection) {
            Long billId = finApRow.getLong("id");
            List<DynamicObject> finApRows = finApRowMap.get(billId);
            // A null list means this is the bill's first row. Only then is the id added to
            // billIds, so each id appears once.
            if (finApRows == null) {
                finApRows = new ArrayList<>(32);
                billIds.add(billId);
            }
            finApRows.add(finApRow);
            finApRowMap.put(billId, finApRows);
        }
        List<InvoiceArticulateBillDTO> finApArticulateBillVOs = new ArrayList<>(64);
        for (Long billId : billIds) {
            List<DynamicObject> finApRows = finApRowMap.get(billId);
            if (ObjectUtils.isEmpty(finApRows)) {
                continue;
            }
            // Head values such as currency, org, base currency and bill number are read from the
            // first row, since every row of the bill carries them.
            DynamicObject headFinApVo = finApRows.get(0);
            List<InvoiceArticulateBillParam> invoiceArticulateBillParamList = finApParamMap.get(billId);
            if (ObjectUtils.isEmpty(invoiceArticulateBillParamList)) {
                continue;
            }
            // 每个入参构造一个表头对象
            List<InvoiceArticulateBillDTO> tempFinApArticulateBillVOs = new ArrayList<>(8);
            // Each parameter keeps its own can-articulate amount, accurate id and order. For
            // example, params of 100 and 40 on bill 5 become two headers, one capped at 100 and
            // one at 40.
            for (InvoiceArticulateBillParam invoiceArticulateBillParam : invoiceArticulateBillParamList) {
                InvoiceArticulateBillDTO invoiceArticulateBillDTO = new InvoiceArticulateBillDTO();
                BigDecimal canArticulateAmount = invoiceArticulateBillParam.getCanArticulateAmt();
                invoiceArticulateBillDTO.setBillId(billId)
                        .setBillOriginType(invoiceArticulateBillParam.getBillOriginType())
                        .setCanArticulateAmt(canArticulateAmount)
                        .setAccurateArticulateId(invoiceArticulateBillParam.getAccurateArticulateId())
                        .setArticulateOrder(invoiceArticulateBillParam.getArticulateOrder());
                invoiceArticulateBillDTO.setCurrencyId(headFinApVo.getLong("currency"))
                        .setOrgId(headFinApVo.getLong("org"))
                        .setBaseCurrencyId(headFinApVo.getLong("basecurrency"))
                        .setBillNo(headFinApVo.getString("billno"));

                tempFinApArticulateBillVOs.add(invoiceArticulateBillDTO);
            }
            // 构造子表对象
            List<InvoiceArticulateRowDTO> entryArticulateVOs = new ArrayList<>(64);
            for (DynamicObject finApRow : finApRows) {
                InvoiceArticulateRowDTO invoiceArticulateRowDTO = new InvoiceArticulateRowDTO();
                invoiceArticulateRowDTO.setBillId(billId)
                        .setEntryId(finApRow.getLong("detailentry.id"))
                        .setCanArticulateAmt(finApRow.getBigDecimal("detailentry.e_pricetaxtotal"));
                entryArticulateVOs.add(invoiceArticulateRowDTO);
            }
            // The same list instance is set on every header of this bill, so a change made through
            // one header is seen by the others.
            tempFinApArticulateBillVOs.forEach(vo -> vo.setEntryArticulateVOs(entryArticulateVOs));
            finApArticulateBillVOs.addAll(tempFinApArticulateBillVOs);
        }
        // 按照核销顺序排序
        finApBillVoSort(finApArticulateBillVOs);
        return finApArticulateBillVOs;
    }

    private void finApBillVoSort(List<InvoiceArticulateBillDTO> finApArticulateBillVOs) {
        if (finApArticulateBillVOs.isEmpty()) {
            return;
        }
        // 只要有一个对象的ArticulateOrder不为-1就按ArticulateOrder降序排序
        boolean isOrderByArg = finApArticulateBillVOs.stream()
                .anyMatch(billVo -> billVo.getArticulateOrder() != -1);
        if (!isOrderByArg) {
            return;
        }
        // List.sort is stable, so DTOs with equal orders keep their bizdate/id order. For example,
        // orders 1, 3, -1 become 3, 1, -1.
        finApArticulateBillVOs.sort((o1, o2) -> {
            int o1ArticulateOrder = o1.getArticulateOrder();
            int o2ArticulateOrder = o2.getArticulateOrder();
            if (o1ArticulateOrder == o2ArticulateOrder) {
                return 0;
            }

            // A higher order sorts first, so -1 entries fall behind any positive order.
            return o1ArticulateOrder > o2ArticulateOrder ? -1 : 1;
        });
    }
}
