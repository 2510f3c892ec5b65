/*
 * Blocks an operation on a payment application when an invoice that the operation would unlink is
 * in a state that forbids unlinking. getInvoiceMap first works out which invoice ids the operation
 * touches. It takes them from the "invPks" option, or else from the operation key and each bill's
 * rows. It loads those invoices once for the whole batch. validate then checks every invoice entry
 * row against that shared map and adds at most one error per bill.
 */
package kd.fi.ap.validator;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.enums.ApplyInvSrcTypeEnum;

public class PayApplyDeleteInvEntryValidator extends AbstractValidator {
    @Override
    public void validate() {

        // The map is built once for all bills, so a row is checked whenever its invoice id was
        // gathered from any bill in the batch. An empty map means no invoice is affected, so no
        // bill is checked.
        Map<Long, DynamicObject> invoiceMap = getInvoiceMap();
        if(invoiceMap.isEmpty()) {
            return;
        }
        for (ExtendedDataEntity entity : getDataEntities()) {

            DynamicObject payApplyBill = entity.getDataEntity();
            DynamicObjectCollection invEntrys = payApplyBill.getDynamicObjectCollection("inventry");
            for (DynamicObject invEntry : invEntrys) {
                // Rows whose invoice was not selected, or was not returned by the query, have no
                // map entry and are skipped.
                DynamicObject invoice = invoiceMap.get(invEntry.getLong("invid"));
                if (invoice == null) {
                    continue;
                }
                // Both branches fail on the same business source, unrelated amount, matching and
                // voucher checks. They differ only in that collected rows need isreffin set while
                // assigned rows need it clear; any other source type fails at once. Example:
                // pricetaxtotal 100 with unrelatedamt 80 fails either branch, while 100 against
                // 100.00 passes because compareTo ignores scale.
                String iSrcType = invEntry.getString("i_srctype");
                // 非发票采集的行：来源类型既不是采集也不是指定发票时同样拦截
                if (ApplyInvSrcTypeEnum.INVOICECOLLECT.getValue().equals(iSrcType)
                        && (!invoice.getBoolean("isreffin")
                        || !"ap_payapply".equals(invoice.getString("businesssource"))
                        || invoice.getBigDecimal("pricetaxtotal").compareTo(invoice.getBigDecimal("unrelatedamt")) != 0
                        || (invoice.getBoolean("ismatched")
                        && !"0".equals(invoice.getString("matchstatus")))
                        || invoice.getBoolean("isvoucher"))
                        ||
                        !ApplyInvSrcTypeEnum.INVOICECOLLECT.getValue().equals(iSrcType)
                                && (!ApplyInvSrcTypeEnum.ASSIGNINVOICE.getValue().equals(iSrcType)
                                || invoice.getBoolean("isreffin")
                                || !"ap_payapply".equals(invoice.getString("businesssource"))
                                || invoice.getBigDecimal("pricetaxtotal").compareTo(invoice.getBigDecimal("unrelatedamt")) != 0
                                || (invoice.getBoolean("ismatched")
                                && !"0".equals(invoice.getString("matchstatus")))
                                || invoice.getBoolean("isvoucher"))) {
                    // The message is the localized heading followed by three numbered reasons,
                    // each starting on a new line through the "\n" prefix.
                    String errorMsg = ResManager.loadKDString("预付款发票存在以下情况，操作失败。若需继续操作，请先将预付款发票取消入账、取消发票匹配、取消与财务应付单关联。",
                            "PayApplyDeleteInvEntryValidator_0", "fi-ap-opplugin");
                    String inAccounting = "\n" + ResManager.loadKDString("1.预付款发票已入账。", "PayApplyDeleteInvEntryValidator_1", "fi-ap-opplugin");
                    String invoiceMatching = "\n" + ResManager.loadKDString("2.预付款发票已参与发票匹配。", "PayApplyDeleteInvEntryValidator_2", "fi-ap-opplugin");
                    String relatedAp = "\n" + ResManager.loadKDString("3.预付款发票已与财务应付单关联。", "PayApplyDeleteInvEntryValidator_3", "fi-ap-opplugin");
                    errorMsg += inAccounting + invoiceMatching + relatedAp;
                    this.addMessage(entity, errorMsg);
                    // Stops at the first failing row, so each bill gets a single message.
                    break;
                }
            }
        }
    }

    /**
     *  获取操作涉及到的发票
     */
    private Map<Long,DynamicObject> getInvoiceMap() {
        // Stays a mutable set when ids come from bill rows; when "invPks" is given it is replaced
        // by the set the JSON parser returns.
        Set<Long> deleteInvoiceIds = new HashSet<>(16);

        Map<String, String> optionMap = getOption().getVariables();
        String invPks = optionMap.get("invPks");
        String selectRows = optionMap.get("selectrows");
        if (ObjectUtils.isEmpty(invPks)) {
            for (ExtendedDataEntity entity : getDataEntities()) {
                DynamicObject payApply = entity.getDataEntity();
                boolean isNoPerPay = ("save".equals(this.getOperateKey()) || "submit".equals(this.getOperateKey())) && !payApply.getBoolean("isprepayinvoice");
                boolean isBillClose = isBillClose(selectRows, payApply);
                boolean isAntiAssign = "antiassign".equals(this.getOperateKey());
                DynamicObjectCollection invEntrys = payApply.getDynamicObjectCollection("inventry");
                for(DynamicObject invEntry : invEntrys) {
                    // A row's invoice is collected for save or submit on a bill not flagged
                    // isprepayinvoice, for any delete, for a closepay that closes the whole bill,
                    // or for an antiassign on an ASSIGNINVOICE row. An antiassign on an
                    // INVOICECOLLECT row, for example, collects nothing.
                    if (isNoPerPay
                            || "delete".equals(this.getOperateKey())
                            || isBillClose
                            || (isAntiAssign
                                && ApplyInvSrcTypeEnum.ASSIGNINVOICE.getValue().equals(invEntry.getString("i_srctype")))) {
                        deleteInvoiceIds.add(invEntry.getLong("invid"));
                    }
                }
            }
        } else {
            // Ids passed by the caller in "invPks" replace the row-based selection entirely,
            // whatever the operation.
            deleteInvoiceIds = JSONObject.parseObject(invPks, Set.class);
        }
        // Skips the query when nothing is affected; validate then sees the empty map and returns.
        if (deleteInvoiceIds.isEmpty()) {
            return new HashMap<>(8);
        }

        Map<Long, DynamicObject> invoiceMap = new HashMap<>(16);
        // One query loads, for all ids, only the fields that validate reads.
        DynamicObjectCollection invoices = QueryServiceHelper.query("ap_invoice",
                "id,unrelatedamt,pricetaxtotal,ismatched,is" +
                        "voucher,isreffin,businesssource,matchstatus", new QFilter[]{new QFilter("id", "in", deleteInvoiceIds)});
        for (DynamicObject invoice : invoices) {
            invoiceMap.put(invoice.getLong("id"), invoice);
        }
        return invoiceMap;
    }

    /**
     * Returns true only for closepay when every open detail row is selected. An empty "selectrows"
     * option counts as closing the whole bill.
     */
    private boolean isBillClose(String selectRows, DynamicObject payApply) {
        if (!"closepay".equals(this.getOperateKey())) {
            return false;
        }
        if (ObjectUtils.isEmpty(selectRows)) {
            return true;
        }
        // 选中行的id
        List<Long> selectRowList = SerializationUtils.fromJsonString(selectRows, List.class);
        // 未关闭的明细row id
        List<Long> allUnCloseRowIds = new ArrayList<>(8);
        DynamicObjectCollection entrys = payApply.getDynamicObjectCollection("entry");
        for (DynamicObject row : entrys) {
            // Only rows in close status "A" count as open; rows in any other status need not be
            // selected.
            if ("A".equals(row.getString("e_closestatus"))) {
                allUnCloseRowIds.add(row.getLong("id"));
            }
        }
        // 移除选择的行
        for (Long needCloseRowId : selectRowList) {
            // needCloseRowId is a Long, so List.remove(Object) is called and removes by value, not
            // by index. Example: open rows 1, 2, 3 with selection [1, 2] leave 3, so the result is
            // false; a bill with no open rows gives true.
            allUnCloseRowIds.remove(needCloseRowId);
        }
        // 移除之后为空说明全部未关闭的行都被选中，即整单关闭
        return allUnCloseRowIds.isEmpty();
    }

}
