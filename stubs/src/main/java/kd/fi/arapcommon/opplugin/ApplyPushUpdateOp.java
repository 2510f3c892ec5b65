// Stand-in for the shared AR/AP library (kd.fi.arapcommon): the "pushupdate" operation of the payment apply bill
// (ap_payapply), run from the list once "updatevalidator" passed (ApplyPayListPlugin): the bills are pushed into
// change bills (ap_payapplychange, edited by PayApplyUpdateEdit: the source bill type on the header, the source bill
// numbers and the payees on the rows; rule convertrule.ap_payapply.ap_payapplychange.*) and these are saved as
// drafts, one a bill, to be opened and changed. A failed push fails the operation with its message.
package kd.fi.arapcommon.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.botp.ConvertServiceHelper;

public class ApplyPushUpdateOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        List<ListSelectedRow> rows = new ArrayList<>();
        for (DynamicObject bill : e.getDataEntities()) {
            rows.add(new ListSelectedRow(bill.getPkValue()));
        }
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber("ap_payapply");
        args.setTargetEntityNumber("ap_payapplychange");
        args.setSelectedRows(rows);
        ConvertOperationResult result = ConvertServiceHelper.pushAndSave(args);
        if (!result.isSuccess()) {
            throw new KDBizException(result.getMessage());
        }
    }
}
