// Stand-in for the shared AR/AP library (kd.fi.arapcommon): the standard plan row split of a payable on its form
// (an extension point: extensions may replace it): rebuilds the plan rows of the form's bill.
package kd.fi.arapcommon.service.plan.split;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.sdk.fi.ar.extpoint.plan.IPlanRowSplit;

public class PlanRowSplitService implements IPlanRowSplit {

    private static final PlanRowSplitService INSTANCE = new PlanRowSplitService();

    public static PlanRowSplitService getInstance() {
        return INSTANCE;
    }

    @Override
    public void splitPlanEntry(IFormView view) {
        DynamicObject bill = view.getModel().getDataEntity(true);
        PlanSplitAndBuilder.splitAndBuild(new DynamicObject[]{bill});
        view.updateView("planentity");
    }
}
