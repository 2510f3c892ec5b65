// Stand-in for the shared AR/AP library (kd.fi.arapcommon): the "deleteinventry" operation of the finance payable
// (ap_finapbill): the invoice rows of the one invoice given in option invPk (its id as text, as FinApBillEdit4Inv
// passes it) are taken off each bill by the AP app's service (ApInvoiceServiceEnum.FINAPDELETEINVROW:
// FinApInvEntryDeleteServiceImpl.deleteInvoiceRow), as ApplyInvEntryDeleteOp does for the payment apply; without
// invPk nothing is taken off.
package kd.fi.arapcommon.opplugin;

import java.util.Collections;
import java.util.Set;

import kd.fi.arapcommon.enums.ApInvoiceServiceEnum;

public class FinApInvEntryDeleteOp extends ApplyInvEntryDeleteOp {

    @Override
    protected Set<Long> invoiceIds() {
        String invPk = getOption().getVariables().get("invPk");
        return invPk == null || invPk.trim().isEmpty() ? Collections.emptySet()
                : Collections.singleton(Long.valueOf(invPk.trim()));
    }

    @Override
    protected String serviceName() {
        return ApInvoiceServiceEnum.FINAPDELETEINVROW.getValue();
    }
}
