// Stand-in for the shared AR/AP library (kd.fi.arapcommon): the "billmodify" operation of the finance payable bill
// after the total adjust dialog (FinApBillEdit, FinApBillList, FinApBillClickHandler): the options adjusttype,
// adjusttotalamt, adjusttotaltaxamt (and the dialog's extra fields) go as adjust arguments to the AP app's
// adjust service (FinApAdjustServiceImpl), which checks them and pushes and saves an adjust bill of each bill.
// The row adjust buttons (buckleentry ...) pass only the adjust type: what they do is not shown, so the operation
// refuses them.
package kd.fi.arapcommon.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.fi.arapcommon.api.param.AssignBillPushParam;
import kd.fi.arapcommon.api.push.AbstractPushBillService;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;

public class FinApBillModifyOp extends AbstractOperationServicePlugIn {

    private static final String SERVICE_CLASS = "kd.fi.ap.mservice.api.push.FinApAdjustServiceImpl";

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        Map<String, String> args = new HashMap<>(getOption().getVariables());
        if (args.get("adjusttotalamt") == null && args.get("adjusttotaltaxamt") == null) {
            throw new KDBizException(String.format("The adjust \"%s\" without adjust amounts (the row adjust) is not available here.",
                    args.get("adjusttype")));
        }
        List<AssignBillPushParam> params = new ArrayList<>();
        for (DynamicObject bill : e.getDataEntities()) {
            AssignBillPushParam param = new AssignBillPushParam(bill.getLong("id"));
            param.setAdjustPushArgsMap(args);
            params.add(param);
        }
        if (params.isEmpty()) {
            return;
        }
        AbstractPushBillService service = (AbstractPushBillService) ArApServiceAPIFactory.getService(SERVICE_CLASS);
        // the service keeps to its own adjust rule whatever rule is given
        service.assignBillPush("ap_finapbill", params, null);
    }
}
