// Stand-in for the shared AR/AP library (kd.fi.arapcommon): the "deletenewinventry" operation of the replacement
// invoice apply (ReplaceInvoiceEdit): the new-invoice rows of the invoices given (option invPks, a JSON list of
// invoice ids) leave each bill by the AP app's service (ApInvoiceServiceEnum.REPLACEDELETEINVROW), which also
// deletes the invoices that were collected for them and saves the bills; its refusal fails the operation.
package kd.fi.arapcommon.opplugin;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.arapcommon.enums.ApInvoiceServiceEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;

public class ReplaceInvDeleteNewInvEntryOp extends AbstractOperationServicePlugIn {

    private static final String PARAM_CLASS = "kd.fi.ap.business.pojo.InvEntryDeleteParam";

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String invPks = getOption().getVariables().get("invPks");
        Set<Long> invoiceIds = new HashSet<>();
        if (invPks != null && !invPks.trim().isEmpty()) {
            for (Object id : JSON.parseArray(invPks)) {
                invoiceIds.add(Long.valueOf(String.valueOf(id)));
            }
        }
        Map<Long, Set<Long>> bill4InvoiceMap = new HashMap<>();
        for (DynamicObject bill : e.getDataEntities()) {
            bill4InvoiceMap.put(bill.getLong("id"), new HashSet<>(invoiceIds));
        }
        if (invoiceIds.isEmpty() || bill4InvoiceMap.isEmpty()) {
            return;
        }
        try {
            Class<?> paramClass = Class.forName(PARAM_CLASS);
            Object param = paramClass.newInstance();
            paramClass.getMethod("setBill4InvoiceMap", Map.class).invoke(param, bill4InvoiceMap);
            paramClass.getMethod("setOperateKey", String.class).invoke(param, "deletenewinventry");
            Object service = ArApServiceAPIFactory.getService(ApInvoiceServiceEnum.REPLACEDELETEINVROW.getValue());
            service.getClass().getMethod("deleteInvoiceRow", paramClass).invoke(service, param);
        } catch (InvocationTargetException ex) {
            if (ex.getCause() instanceof RuntimeException) {
                throw (RuntimeException) ex.getCause();
            }
            throw new IllegalStateException(ex.getCause());
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
