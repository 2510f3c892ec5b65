// Stand-in for the SDK (kd.sdk): the AR/AP report query offered to SDK callers.
package kd.sdk.fi.arapcommon.service;

import kd.bos.algo.DataSet;
import kd.sdk.fi.arapcommon.param.ReportQueryParam;

public interface IArApReportQueryService {

    DataSet query(ReportQueryParam queryParam);
}
