/*
 * Keeps the SelectMatchBillContext shared by subclass handlers and derives a column suffix from
 * its match entry key.
 */
package kd.fi.ap.business.invoicematchv2.service.handler;

import kd.sdk.fi.ap.extpoint.invoicematch.service.ISelectMatchBillHandler;

public abstract class AbstractSelectMatchBillHandler implements ISelectMatchBillHandler {

    protected SelectMatchBillContext context;

    public AbstractSelectMatchBillHandler(SelectMatchBillContext context) {
        this.context = context;
    }

    /**
     * Takes the part after the last underscore: "a_b_c" gives "c", and a key with no underscore
     * gives an empty suffix.
     */
    protected String getSuffix() {
        String matchEntryKey = context.getMatchEntryKey();
        String[] matchEntryKeyArr = matchEntryKey.split("_");
        String suffix = "";
        if (matchEntryKeyArr.length > 1) {
            suffix = matchEntryKeyArr[matchEntryKeyArr.length - 1];
        }
        return suffix;
    }
}
