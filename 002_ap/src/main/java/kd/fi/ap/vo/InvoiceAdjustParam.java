/*
 * Serializable parameter object for setting invoice lock state. The adjustment type is fixed at
 * construction. The invoices to adjust, a flag to ignore system parameters (default false) and an
 * operation key (default a single space) are set afterwards through setters.
 */
package kd.fi.ap.vo;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.ap.enums.InvoiceAdjustEnum;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 发票的解锁状态设置参数信息转载类
 */
@SdkDeprecated
public class InvoiceAdjustParam implements Serializable {
    private static final long serialVersionUID = -8333148419362640110L;
    /**
     * 调整类型信息
     */
    private final InvoiceAdjustEnum invoiceAdjustEnum;
    /**
     * 是否忽略系统参数
     */
    private boolean isIgnoreSysParam = false;
    /**
     * 需要调整锁定状态的发票信息
     */
    private DynamicObject[] invoices = null;
    /**
     * 操作标识
     */
    private String operateKey = " ";


    public InvoiceAdjustParam(InvoiceAdjustEnum invoiceAdjustEnum) {
        // The type is final, so this is the only place it is set; null is not rejected.
        this.invoiceAdjustEnum = invoiceAdjustEnum;
    }

    /**
     * 是否忽略系统参数logic
     *
     * @return boolean
     */
    public boolean isIgnoreSysParam() {
        return isIgnoreSysParam;
    }

    public void setIgnoreSysParam(boolean ignoreSysParam) {
        isIgnoreSysParam = ignoreSysParam;
    }

    public DynamicObject[] getInvoices() {
        return invoices;
    }

    public void setInvoices(DynamicObject[] invoices) {
        // Stores the caller's array reference without copying it, so later changes to the array
        // show here.
        this.invoices = invoices;
    }

    public InvoiceAdjustEnum getInvoiceAdjustEnum() {
        return invoiceAdjustEnum;
    }

    public String getOperateKey() {
        return operateKey;
    }

    @SdkDeprecated
    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    @Override
    public String toString() {
        // The invoices and the operation key are left out of the text.
        return "InvoiceAdjustParam{" +
            "invoiceAdjustEnum=" + invoiceAdjustEnum +
            ", isIgnoreSysParam=" + isIgnoreSysParam +
            '}';
    }
}
