// Stand-in for the report platform (kd.bplat): the context of a report run: its query and its job.
package kd.bplat.scmc.report.core;

import kd.bplat.scmc.report.common.QueryParam;

public class ReportDataCtx {

    private final QueryParam queryParam;
    private final ReportJob currentJob = new ReportJob();

    public ReportDataCtx(QueryParam queryParam) {
        this.queryParam = queryParam;
    }

    public QueryParam getQueryParam() {
        return queryParam;
    }

    public ReportJob getCurrentJob() {
        return currentJob;
    }
}
