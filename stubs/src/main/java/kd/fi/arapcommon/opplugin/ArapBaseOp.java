// Stand-in for the shared AR/AP library (kd.fi.arapcommon): base of the AR/AP operation plug-ins; loads the fields every AR/AP operation reads and otherwise runs the host's order of hooks.
package kd.fi.arapcommon.opplugin;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

public abstract class ArapBaseOp extends AbstractOperationServicePlugIn {

    private static final String[] COMMON_FIELDS = {"billno", "billstatus", "org", "asstacttype", "asstact", "currency"};

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fields = e.getFieldKeys();
        for (String field : COMMON_FIELDS) {
            if (!fields.contains(field)) {
                fields.add(field);
            }
        }
    }
}
