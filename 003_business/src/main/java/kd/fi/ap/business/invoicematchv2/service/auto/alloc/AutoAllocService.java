/*
 * Allocates an invoice's unmatched base quantity (or, when the service is built for amounts, its
 * unmatched total amount) across match-object rows in list order. It records how much each row
 * takes and reduces the remainders on both sides. allocTotal pools every invoice row into one
 * combined row keyed 0, files all match objects under that key and passes both to allocDetail,
 * which walks the rows for each invoice entry id. allocDetail writes the new remainders back into
 * the param objects it is given, so callers see the match objects reduced after either call. An
 * invoice entry id that appears twice sees the list left over by its first occurrence.
 */
package kd.fi.ap.business.invoicematchv2.service.auto.alloc;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AutoAllocService implements IAutoAllocService {
    /**
     * Fixed at construction. True makes both methods read and write only the unmatched base
     * quantity; false makes them use only the unmatched total amount.
     */
    private final boolean isQtyType;

    public AutoAllocService(boolean isQtyType) {
        this.isQtyType = isQtyType;
    }

    /**
     * Pools the invoice rows into one row whose remainder is theirs added onto the new param's
     * starting value, so match objects are filled against the total rather than row by row. The
     * original invoice params are not reduced, only the pooled one, and the results come back as
     * one flat list.
     */
    @Override
    public List<AutoAllocResult> allocTotal(List<AutoAllocParam> invoiceParams, List<AutoAllocParam> matchObjectParams) {
        List<AutoAllocResult> resultList = new ArrayList<>(8);

        // Entry id 0 links the pooled row to the single key 0 put into the map below, so
        // allocDetail finds the whole match-object list for it.
        AutoAllocParam finalInvoiceParam = new AutoAllocParam();
        finalInvoiceParam.setBillEntryId(0L);
        for (AutoAllocParam invoiceParam : invoiceParams) {
            if (isQtyType) {
                finalInvoiceParam.setUnMatchBaseQty(finalInvoiceParam.getUnMatchBaseQty().add(invoiceParam.getUnMatchBaseQty()));
            } else {
                finalInvoiceParam.setUnMatchTotalAmt(finalInvoiceParam.getUnMatchTotalAmt().add(invoiceParam.getUnMatchTotalAmt()));
            }
        }
        List<AutoAllocParam> finalInvoiceParams = new ArrayList<>(1);
        finalInvoiceParams.add(finalInvoiceParam);

        Map<Long, List<AutoAllocParam>> matchObjectParamMap = new HashMap<>(1);
        matchObjectParamMap.put(0L, matchObjectParams);

        // Only key 0 can come back, so the loop below unwraps at most one list; a null or empty
        // match-object list is skipped by allocDetail and the result stays empty.
        Map<Long, List<AutoAllocResult>> allocDetailResult = allocDetail(finalInvoiceParams, matchObjectParamMap);

        for (Map.Entry<Long, List<AutoAllocResult>> allocDetailResultEntrySet : allocDetailResult.entrySet()) {
            resultList.addAll(allocDetailResultEntrySet.getValue());
        }
        return resultList;
    }

    /**
     * For each invoice row, fills the match objects filed under its entry id in list order until
     * its remainder reaches zero or the list ends. A positive remainder takes the smaller of
     * itself and a same-sign object, and takes an opposite-sign object whole, which grows the
     * remainder. A negative remainder takes only negative objects, again the smaller in size.
     * Invoice rows with a missing or empty list get no key in the map.
     */
    @Override
    public Map<Long, List<AutoAllocResult>> allocDetail(List<AutoAllocParam> invoiceParams, Map<Long, List<AutoAllocParam>> matchObjectParams) {
        Map<Long, List<AutoAllocResult>> result = new HashMap<>(8);

        for (AutoAllocParam invoiceParam : invoiceParams) {
            Long billEntryId = invoiceParam.getBillEntryId();
            List<AutoAllocParam> matchObjectAllocParams = matchObjectParams.get(billEntryId);
            if (matchObjectAllocParams == null || matchObjectAllocParams.size() == 0) {
                continue;
            }
            List<AutoAllocResult> autoMatchList = new ArrayList<>(1);
            if (isQtyType) {
                for (AutoAllocParam matchObjectAllocParam : matchObjectAllocParams) {
                    // Example: a remainder of 100 against objects 60, -20, 80 takes 60 (left 40),
                    // then all of -20 (left 60), then 60 of the 80, leaving that object at 20 and
                    // stopping.
                    BigDecimal mainUnMatchBaseQty = invoiceParam.getUnMatchBaseQty();
                    BigDecimal asstUnMatchBaseQty = matchObjectAllocParam.getUnMatchBaseQty();
                    // A spent remainder ends the walk; this also covers an invoice row that starts
                    // at zero.
                    if (mainUnMatchBaseQty.compareTo(BigDecimal.ZERO) == 0) {
                        break ;
                    }
                    // Objects with nothing left yield no result row, including objects emptied by
                    // an earlier invoice row that shares this list.
                    if (asstUnMatchBaseQty.compareTo(BigDecimal.ZERO) == 0) {
                        continue ;
                    }
                    BigDecimal curMatchBaseQty;
                    if (mainUnMatchBaseQty.compareTo(BigDecimal.ZERO) > 0) {
                        if (mainUnMatchBaseQty.signum() == asstUnMatchBaseQty.signum()) {
                            curMatchBaseQty = mainUnMatchBaseQty.abs().compareTo(asstUnMatchBaseQty.abs()) > 0 ? asstUnMatchBaseQty : mainUnMatchBaseQty;
                        } else {
                            // Opposite sign: the negative object is taken whole, so subtracting it
                            // raises the invoice remainder, e.g. 40 - (-20) = 60.
                            curMatchBaseQty = asstUnMatchBaseQty;
                        }
                    } else {
                        // A negative remainder never takes positive objects; for -50 against -70
                        // it takes -50, leaving the object at -20.
                        if (asstUnMatchBaseQty.compareTo(BigDecimal.ZERO) >= 0) {
                            continue ;
                        }
                        curMatchBaseQty = mainUnMatchBaseQty.abs().compareTo(asstUnMatchBaseQty.abs()) > 0 ? asstUnMatchBaseQty : mainUnMatchBaseQty;
                    }
                    AutoAllocResult autoAllocResult = new AutoAllocResult();
                    autoAllocResult.setBillId(matchObjectAllocParam.getBillId());
                    autoAllocResult.setBillEntryId(matchObjectAllocParam.getBillEntryId());
                    autoAllocResult.setCurMatchBaseQty(curMatchBaseQty);
                    autoMatchList.add(autoAllocResult);

                    // Both sides are written back into the caller's param objects, which is how
                    // later invoice rows and later calls see what is already used.
                    invoiceParam.setUnMatchBaseQty(mainUnMatchBaseQty.subtract(curMatchBaseQty));
                    matchObjectAllocParam.setUnMatchBaseQty(asstUnMatchBaseQty.subtract(curMatchBaseQty));

                    if (invoiceParam.getUnMatchBaseQty().compareTo(BigDecimal.ZERO) == 0) {
                        break ;
                    }
                }
            } else{
                for (AutoAllocParam matchObjectAllocParam : matchObjectAllocParams) {
                    BigDecimal mainUnMatchTotalAmt = invoiceParam.getUnMatchTotalAmt();
                    // A zero remainder skips each later object one by one, which gives the same
                    // result as the break in the quantity branch.
                    if (mainUnMatchTotalAmt.compareTo(BigDecimal.ZERO) == 0) {
                        continue;
                    }
                    BigDecimal asstUnMatchTotalAmt = matchObjectAllocParam.getUnMatchTotalAmt();
                    if (asstUnMatchTotalAmt.compareTo(BigDecimal.ZERO) == 0) {
                        continue;
                    }
                    BigDecimal curMatchTotalAmt;
                    if (mainUnMatchTotalAmt.compareTo(BigDecimal.ZERO) > 0) {
                        // Same sign rules as the quantity branch, applied to the unmatched total
                        // amount.
                        if (mainUnMatchTotalAmt.signum() == asstUnMatchTotalAmt.signum()) {
                            curMatchTotalAmt = mainUnMatchTotalAmt.abs().compareTo(asstUnMatchTotalAmt.abs()) > 0 ? asstUnMatchTotalAmt : mainUnMatchTotalAmt;
                        } else {
                            curMatchTotalAmt = asstUnMatchTotalAmt;
                        }
                    } else {
                        if (asstUnMatchTotalAmt.compareTo(BigDecimal.ZERO) >= 0) {
                            continue;
                        }
                        curMatchTotalAmt = mainUnMatchTotalAmt.abs().compareTo(asstUnMatchTotalAmt.abs()) > 0 ? asstUnMatchTotalAmt : mainUnMatchTotalAmt;
                    }
                    AutoAllocResult autoAllocResult = new AutoAllocResult();
                    autoAllocResult.setBillId(matchObjectAllocParam.getBillId());
                    autoAllocResult.setBillEntryId(matchObjectAllocParam.getBillEntryId());
                    autoAllocResult.setCurMatchTotalAmt(curMatchTotalAmt);
                    autoMatchList.add(autoAllocResult);

                    invoiceParam.setUnMatchTotalAmt(mainUnMatchTotalAmt.subtract(curMatchTotalAmt));
                    matchObjectAllocParam.setUnMatchTotalAmt(asstUnMatchTotalAmt.subtract(curMatchTotalAmt));

                    if (invoiceParam.getUnMatchTotalAmt().compareTo(BigDecimal.ZERO) == 0) {
                        break ;
                    }
                }
            }
            // An entry id seen twice in invoiceParams appends to the earlier list instead of
            // replacing it.
            if (result.get(billEntryId) == null) {
                result.put(billEntryId, autoMatchList);
            } else {
                List<AutoAllocResult> autoAllocResults = result.get(billEntryId);
                autoAllocResults.addAll(autoMatchList);
            }
        }

        return result;
    }
}
