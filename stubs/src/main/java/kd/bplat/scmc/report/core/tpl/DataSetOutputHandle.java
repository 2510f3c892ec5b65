// Stand-in for the report platform (kd.bplat): asks a report run to keep its rows as a DataSet, under this
// handle's output id.
package kd.bplat.scmc.report.core.tpl;

import java.util.UUID;

public class DataSetOutputHandle {

    private final String outId = UUID.randomUUID().toString();

    public String getOutId() {
        return outId;
    }
}
