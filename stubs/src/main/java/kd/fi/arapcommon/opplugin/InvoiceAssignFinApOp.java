// Stand-in for the shared AR/AP library (kd.fi.arapcommon): the "assign" operation of the payables invoice (the
// invoice list's picker of finance payables, InvoiceAssignService): the invoices that pass the operation's
// validators (InvoiceList4FinOp) are assigned to the chosen payables (option finPks, a JSON list of ids) by the
// AP app's service (ApInvoiceServiceEnum.INVOICEASSIGNFINAP), found by class name as ArApServiceAPIFactory finds
// it; its refusal fails the operation. Without chosen payables nothing is assigned. The "antiassign" operation of the
// invoice (InvoiceList4Fin, InvoiceEdit) gives the invoices to the same service's antiAssign, which takes them off the
// payables they were assigned to.
package kd.fi.arapcommon.opplugin;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.arapcommon.enums.ApInvoiceServiceEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;

public class InvoiceAssignFinApOp extends AbstractOperationServicePlugIn {

    private static final String PARAM_CLASS = "kd.fi.ap.business.pojo.AssignInvoiceParam";

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        List<Long> invoiceIds = new ArrayList<>();
        for (DynamicObject invoice : e.getDataEntities()) {
            invoiceIds.add(invoice.getLong("id"));
        }
        String finPks = getOption().getVariables().get("finPks");
        List<Long> billIds = new ArrayList<>();
        if (finPks != null && !finPks.trim().isEmpty()) {
            for (Object id : JSON.parseArray(finPks)) {
                billIds.add(Long.valueOf(String.valueOf(id)));
            }
        }
        boolean anti = "antiassign".equals(String.valueOf(operateMeta.get("key")));
        if (invoiceIds.isEmpty() || billIds.isEmpty() && !anti) {
            return;
        }
        String appId = getOption().getVariables().get("appnumber");
        try {
            Class<?> paramClass = Class.forName(PARAM_CLASS);
            Object param = paramClass.newInstance();
            paramClass.getMethod("setBillIds", List.class).invoke(param, billIds);
            paramClass.getMethod("setInvoiceIds", List.class).invoke(param, invoiceIds);
            paramClass.getMethod("setOperateKey", String.class).invoke(param, anti ? "antiassign" : "assign");
            if (appId != null) {
                paramClass.getMethod("setAppId", String.class).invoke(param, appId);
            }
            Object service = ArApServiceAPIFactory.getService(ApInvoiceServiceEnum.INVOICEASSIGNFINAP.getValue());
            service.getClass().getMethod(anti ? "antiAssign" : "assign", paramClass).invoke(service, param);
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
