// Stand-in for the SDK (kd.sdk): a step that reworks the candidate bills offered for invoice matching.
package kd.sdk.fi.ap.extpoint.invoicematch.service;

import kd.bos.algo.DataSet;

public interface ISelectMatchBillHandler {

    boolean isFireHandle();

    DataSet fieldHandle(DataSet inputDataSet);
}
