// Stand-in for the report platform (kd.bplat): one run of a report; holds its outputs by output id.
package kd.bplat.scmc.report.core;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;

public class ReportJob {

    private final Map<String, DataSet> outputs = new HashMap<>();

    public void writeDataSet(String outId, DataSet dataSet) {
        outputs.put(outId, dataSet);
    }

    /** The output written under the id; null when the run wrote none. */
    public DataSet readDataSet(String outId) {
        return outputs.get(outId);
    }
}
