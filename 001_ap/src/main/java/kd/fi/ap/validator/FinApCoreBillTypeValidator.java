/*
 * Declares the fields an execution-control validator needs: the detail rows' core bill type and
 * id, plus the bill number; validate has no body.
 */
package kd.fi.ap.validator;

import java.util.HashSet;
import java.util.Set;

import kd.fi.arapcommon.excecontrol.AbstractExecControlValidator;

public class FinApCoreBillTypeValidator extends AbstractExecControlValidator {
    @Override
    public Set<String> preparePropertys() {
        Set<String> selector = new HashSet<>(4);
        selector.add("detailentry.corebilltype");
        selector.add("detailentry.corebillid");
        selector.add("billno");
        return selector;
    }

    @Override
    public void validate() {
    }
}
