/*
 * Pre-fills new field-mapping bills: after a new record is created, targetobj is set to the
 * bos_entityobject row whose number equals InvoiceMatchConst.ENTITY(). Property changes are not
 * handled.
 */
package kd.fi.ap.formplugin.invoicematchv2.basedata;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.business.invoicematchv2.consts.InvoiceMatchConst;

public class MatchBillFieldMappingEdit extends AbstractBillPlugIn {
    @Override
    public void afterCreateNewData(EventObject e) {
        //目标对象默认为收票单据
        DynamicObject invoiceEntity = BusinessDataServiceHelper.loadSingle("bos_entityobject",
            new QFilter[] { new QFilter("number", "=", InvoiceMatchConst.ENTITY()) });
        IDataModel model = getModel();
        // The value goes into a header field, so it applies to the whole bill rather than to one
        // entry row.
        model.setValue("targetobj", invoiceEntity);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

    }
}
