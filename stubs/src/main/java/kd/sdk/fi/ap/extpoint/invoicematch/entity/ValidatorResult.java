// Stand-in for the SDK (kd.sdk): one finding of an invoice-match sub-validator.
package kd.sdk.fi.ap.extpoint.invoicematch.entity;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;

public class ValidatorResult {

    private final ErrorLevel level;
    private final ExtendedDataEntity dataEntity;
    private final String message;

    /** A finding of level Error. */
    public ValidatorResult(ExtendedDataEntity dataEntity, String message) {
        this(ErrorLevel.Error, dataEntity, message);
    }

    public ValidatorResult(ErrorLevel level, ExtendedDataEntity dataEntity, String message) {
        this.level = level;
        this.dataEntity = dataEntity;
        this.message = message;
    }

    public ErrorLevel getLevel() {
        return level;
    }

    public ExtendedDataEntity getDataEntity() {
        return dataEntity;
    }

    public String getMessage() {
        return message;
    }
}
