// Stand-in for the shared AR/AP library (kd.fi.arapcommon): tells the invoice cloud which vouchers were made
// for an expense (bill); they are kept on its cloud invoices.
package kd.fi.arapcommon.business.piaozone.kingdee.action;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.business.piaozone.info.SaveVoucherRequestParam;
import kd.fi.arapcommon.business.piaozone.kingdee.InvoiceCloudStore;

public class GenVoucherActionXh extends AbstractCloudAction {

    private final String buyerTaxNo;
    private final SaveVoucherRequestParam param;

    public GenVoucherActionXh(String buyerTaxNo, SaveVoucherRequestParam param) {
        this.buyerTaxNo = buyerTaxNo;
        this.param = param;
    }

    @Override
    public String desc() {
        return "save vouchers";
    }

    @Override
    protected ActionResponse doExecute() {
        DynamicObject[] rows = usedBy(param.getExpenseId());
        if (rows.length == 0) {
            return fail("1003", "The invoice cloud holds no invoice of the expense " + param.getExpenseId() + ".");
        }
        for (DynamicObject row : rows) {
            if (buyerTaxNo != null && !buyerTaxNo.isEmpty() && !buyerTaxNo.equals(row.getString("buyertaxno"))) {
                return fail("1004", "The invoice " + row.getString("serialno") + " is not of the buyer " + buyerTaxNo + ".");
            }
        }
        for (DynamicObject row : rows) {
            row.set("vouchers", JSON.toJSONString(param.getVouchArray()));
        }
        InvoiceCloudStore.save(rows);
        return ok(param.getExpenseId());
    }
}
