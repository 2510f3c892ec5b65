/*
 * Contract for automatic matching of invoice rows, returning match results either against totals
 * or per detail row.
 */
package kd.fi.ap.business.invoicematchv2.service.auto.match;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.sdk.fi.ap.extpoint.invoicematch.entity.MatchBillResult;

public interface IAutoMatchService {

    public List<MatchBillResult> totalMatch(DynamicObjectCollection invoiceRows);

    public List<MatchBillResult> detailMatch(DynamicObjectCollection invoiceRows);
}
