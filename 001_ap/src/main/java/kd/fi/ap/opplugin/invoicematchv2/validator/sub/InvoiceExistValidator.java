/*
 * Rejects a batch when any match record references invoices that cannot be found. For each record
 * the ids come from its invoice_e rows: header ids in total mode and entry ids in any other mode.
 * One query then counts the ap_invoice rows that match them. It throws rather than recording a
 * result through the base class, so the first failing record stops the whole operation.
 */
package kd.fi.ap.opplugin.invoicematchv2.validator.sub;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.business.invoicematchv2.bean.MatchMode;

public class InvoiceExistValidator extends InvoiceMatchBaseValidator {

    @Override
    public void execute(AbstractValidator validator) {

        ExtendedDataEntity[] dataEntities = validator.getDataEntities();

        for (ExtendedDataEntity dataEntity : dataEntities) {

            DynamicObject matchRecord = dataEntity.getDataEntity();
            String matchMode = matchRecord.getString("matchmode");

            // The row field and the filter field are chosen together so that both refer to the
            // same level: invoice id with id, entry id with entry.id.
            String idField = matchMode.equals(MatchMode.TOTAL.getValue()) ? "id_i" : "entryid_i";
            String ifFilterField = matchMode.equals(MatchMode.TOTAL.getValue()) ? "id" : "entry.id";

            DynamicObjectCollection invEntry = matchRecord.getDynamicObjectCollection("invoice_e");
            // A set, so several rows pointing at the same id count once; for example, three
            // distinct ids with two rows returned makes the size check below fail.
            Set<Long> ids = new HashSet<>(8);
            for (DynamicObject invRow : invEntry) {

                ids.add(invRow.getLong(idField));

            }

            // 获取存在的收票单ID
            DynamicObjectCollection inovices = QueryServiceHelper.query(
                    "ap_invoice",
                    "id",
                    new QFilter[]{new QFilter(ifFilterField, "in", ids)});

            if (inovices.size() != ids.size()) {
                throw new KDBizException(
                        ResManager.loadKDString("收票单不存在，不允许匹配。", "InvoiceMatchSaveOp_1", "fi-ap-opplugin", new Object[0]));
            }

        }

    }


}
