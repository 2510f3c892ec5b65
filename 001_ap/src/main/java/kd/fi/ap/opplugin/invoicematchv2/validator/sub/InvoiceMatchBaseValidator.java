/*
 * Shared base for the match validators: subclasses implement execute and report problems through
 * the protected helpers, which append ValidatorResult entries to one list owned by the instance.
 * Whoever runs a validator reads that list afterwards through the getter.
 */
package kd.fi.ap.opplugin.invoicematchv2.validator.sub;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.sdk.fi.ap.extpoint.invoicematch.entity.ValidatorResult;
import kd.sdk.fi.ap.extpoint.invoicematch.service.IInvoiceMatchValidator;

public abstract class InvoiceMatchBaseValidator implements IInvoiceMatchValidator {

    private final List<ValidatorResult> validatorResults;

    public InvoiceMatchBaseValidator() {
        validatorResults = new ArrayList<>(1);
    }

    /**
     * Returns the live list, not a copy, so results accumulate across calls on the same instance
     * unless a caller clears it.
     */
    public List<ValidatorResult> getValidatorResults() {
        return this.validatorResults;
    }

    protected void addMessage(ErrorLevel level, ExtendedDataEntity dataEntity, String content) {

        this.validatorResults.add(new ValidatorResult(level, dataEntity, content));

    }

    /**
     * Passes no level, so the level is whatever that ValidatorResult constructor sets.
     */
    protected void addErrorMessage(ExtendedDataEntity dataEntity, String content) {

        this.validatorResults.add(new ValidatorResult(dataEntity, content));

    }

    protected void addWarnMessage(ExtendedDataEntity dataEntity, String content) {

        this.validatorResults.add(new ValidatorResult(ErrorLevel.Warning, dataEntity, content));

    }

    protected void addFatalErrorMessage(ExtendedDataEntity dataEntity, String content) {

        this.validatorResults.add(new ValidatorResult(ErrorLevel.FatalError, dataEntity, content));

    }
}
