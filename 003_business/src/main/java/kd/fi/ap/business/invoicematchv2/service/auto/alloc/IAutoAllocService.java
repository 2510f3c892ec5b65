/*
 * Contract for allocating invoice remainders over match objects, either pooled into one total or
 * per invoice entry id.
 */
package kd.fi.ap.business.invoicematchv2.service.auto.alloc;

import java.util.List;
import java.util.Map;

public interface IAutoAllocService {

    List<AutoAllocResult> allocTotal(List<AutoAllocParam> mainBillList, List<AutoAllocParam> asstBillList);

    Map<Long, List<AutoAllocResult>> allocDetail(List<AutoAllocParam> invoiceParams, Map<Long, List<AutoAllocParam>> matchObjectParams);
}
