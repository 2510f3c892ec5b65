// Stand-in for the shared AR/AP library (kd.fi.arapcommon): base of the handlers a bill edit plug-in hands its events to (property changes, clicks); gives them the plug-in's view, model and page cache.
package kd.fi.arapcommon.form;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.ItemClickEvent;

public abstract class AbstractBillEditHandler {

    private final AbstractBillPlugIn billPlugIn;

    public AbstractBillEditHandler(AbstractBillPlugIn billPlugIn) {
        this.billPlugIn = billPlugIn;
    }

    public AbstractBillPlugIn getBillPlugIn() {
        return billPlugIn;
    }

    public IFormView getView() {
        return billPlugIn.getView();
    }

    public IBillModel getModel() {
        return (IBillModel) billPlugIn.getModel();
    }

    public IPageCache getPageCache() {
        return billPlugIn.getPageCache();
    }

    public <T> T getControl(String key) {
        return billPlugIn.getControl(key);
    }

    public void propertyChanged(PropertyChangedArgs e) {
    }

    public void click(EventObject evt) {
    }

    public void itemClick(ItemClickEvent evt) {
    }
}
