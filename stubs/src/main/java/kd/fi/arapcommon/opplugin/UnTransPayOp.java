// Stand-in for the shared AR/AP library (kd.fi.arapcommon): the "untranspay" operation of the finance payable list
// (FinApBillList says it succeeded and refreshes). Each chosen transfer-pay bill (istanspay, made by TransferPayOp) is
// taken back as the list's delete takes it back: by the delete operation of ap_finapbill, whose FinApListDeleteOp
// releases the amount the bill locks on its source, so the source is open again. A bill that is no transfer-pay bill
// is refused; a refused delete fails the operation with the delete's message.
package kd.fi.arapcommon.opplugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class UnTransPayOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : getDataEntities()) {
                    if (!dataEntity.getDataEntity().getBoolean("istanspay")) {
                        addErrorMessage(dataEntity, String.format("%s: only a transfer-pay bill can be taken back.",
                                dataEntity.getDataEntity().getString("billno")));
                    }
                }
            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] bills = e.getDataEntities();
        Object[] ids = new Object[bills.length];
        for (int i = 0; i < bills.length; i++) {
            ids[i] = bills[i].getPkValue();
        }
        OperationResult result = OperationServiceHelper.executeOperate("delete", "ap_finapbill", ids, OperateOption.create());
        if (!result.isSuccess()) {
            throw new KDBizException(result.getMessage());
        }
    }
}
