// Stand-in for the SDK (kd.sdk): extension point that splits a bill's payment plan rows.
package kd.sdk.fi.ar.extpoint.plan;

import kd.bos.form.IFormView;

public interface IPlanRowSplit {

    void splitPlanEntry(IFormView view);
}
