// Stand-in for the shared AR/AP library (kd.fi.arapcommon): the "assign" operation of the finance payable bill:
// the invoices chosen in the invoice picker (option invPks, a JSON list of ids) are assigned to the bills; without
// them (invPks empty, as invoice collection calls it) the invoices already in the bills' invoice rows are assigned
// automatically. The work is done by the AP app's service (ApInvoiceServiceEnum.FINAPASSIGNINVOICE), found by
// class name as ArApServiceAPIFactory finds it; its refusal fails the operation.
package kd.fi.arapcommon.opplugin;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;
import kd.fi.arapcommon.enums.ApInvoiceServiceEnum;

public class FinApAssignInvoiceOp extends AbstractOperationServicePlugIn {

    private static final String PARAM_CLASS = "kd.fi.ap.business.pojo.AssignInvoiceParam";

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        List<Long> billIds = new ArrayList<>();
        for (DynamicObject bill : e.getDataEntities()) {
            billIds.add(bill.getLong("id"));
        }
        String invPks = getOption().getVariables().get("invPks");
        List<Long> invoiceIds = new ArrayList<>();
        if (invPks != null && !invPks.trim().isEmpty()) {
            for (Object id : JSON.parseArray(invPks)) {
                invoiceIds.add(Long.valueOf(String.valueOf(id)));
            }
        }
        String appId = getOption().getVariables().get("appnumber");
        try {
            Class<?> paramClass = Class.forName(PARAM_CLASS);
            Object param = paramClass.newInstance();
            paramClass.getMethod("setBillIds", List.class).invoke(param, billIds);
            paramClass.getMethod("setInvoiceIds", List.class).invoke(param, invoiceIds);
            paramClass.getMethod("setAutoAssign", boolean.class).invoke(param, invoiceIds.isEmpty());
            paramClass.getMethod("setOperateKey", String.class).invoke(param, "assign");
            if (appId != null) {
                paramClass.getMethod("setAppId", String.class).invoke(param, appId);
            }
            Object service = ArApServiceAPIFactory.getService(ApInvoiceServiceEnum.FINAPASSIGNINVOICE.getValue());
            service.getClass().getMethod("assign", paramClass).invoke(service, param);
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
