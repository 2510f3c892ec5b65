// Stand-in for the shared AR/AP library (kd.fi.arapcommon): one finding of a payment security check (the bill and the message).
package kd.fi.arapcommon.validator.paysecurity;

public class BusValidatorResult {

    private final Long billId;
    private final String message;

    public BusValidatorResult(Long billId, String message) {
        this.billId = billId;
        this.message = message;
    }

    public Long getBillId() {
        return billId;
    }

    public String getMessage() {
        return message;
    }
}
