// Stand-in for the shared AR/AP library (kd.fi.arapcommon): runs an invoice cloud action inside an operation;
// a failed reply becomes an error of that bill in the operation result.
package kd.fi.arapcommon.business.piaozone.kingdee.action;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;

public class ActionWrapper4Op {

    private final AbstractCloudAction action;
    private final OperationResult operationResult;
    private final Object pkValue;
    private final String billNo;

    public ActionWrapper4Op(AbstractCloudAction action, OperationResult operationResult, DynamicObject bill) {
        this(action, operationResult, bill.getPkValue(), bill.getString("billno"));
    }

    public ActionWrapper4Op(AbstractCloudAction action, OperationResult operationResult, Object pkValue, String billNo) {
        this.action = action;
        this.operationResult = operationResult;
        this.pkValue = pkValue;
        this.billNo = billNo;
    }

    public ActionResponse executeResponse() {
        ActionResponse response = action.executeResponse();
        if (!response.success() && operationResult != null) {
            OperateErrorInfo info = new OperateErrorInfo(pkValue,
                    billNo + ": " + action.desc() + ": " + response.getDescription(), ErrorLevel.Error);
            info.setTitle(billNo);
            operationResult.addErrorInfo(info);
            operationResult.setSuccess(false);
        }
        return response;
    }
}
