// Stand-in for the shared AR/AP library (kd.fi.arapcommon): the "writeoff" operation of the finance payable bill
// (edit screen, list, the SDK hook finApBillWriteOff): the AP app's write-off service checks the bills
// (WriteoffVerify.check), pushes each into its write-off bill by the write-off rule and saves it (the save
// operation then audits and settles it against its source). A refused check fails the operation.
package kd.fi.arapcommon.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.arapcommon.api.param.AssignBillPushParam;
import kd.fi.arapcommon.api.push.AbstractPushBillService;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;

public class FinApWriteOffOp extends AbstractOperationServicePlugIn {

    private static final String SERVICE_CLASS = "kd.fi.ap.mservice.api.writeoff.ApWriteOffServiceImpl";

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        List<AssignBillPushParam> params = new ArrayList<>();
        for (DynamicObject bill : e.getDataEntities()) {
            params.add(new AssignBillPushParam(bill.getLong("id")));
        }
        if (params.isEmpty()) {
            return;
        }
        AbstractPushBillService service = (AbstractPushBillService) ArApServiceAPIFactory.getService(SERVICE_CLASS);
        // the service keeps to its own write-off rule whatever rule is given
        service.assignBillPush("ap_finapbill", params, null);
    }
}
