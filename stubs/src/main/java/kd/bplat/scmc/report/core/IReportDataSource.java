// Stand-in for the report platform (kd.bplat): a class that reads a report's rows itself; named by the
// report configuration's field dataclass.
package kd.bplat.scmc.report.core;

import kd.bos.algo.DataSet;

public interface IReportDataSource {

    DataSet query(ReportDataCtx ctx);
}
