package kd.fi.ap.business.tolerance;

/**
 * 容差检查（BOTP）: the tolerance check of a value difference against the source bill's row (the row it was pushed from),
 * created by ToleranceCheckFactory for the mark "BOTP" with the VoTest to check.
 */
public class ToleranceCheckBOTP implements IToleranceCheckService {

    private final VoTest voTest;

    public ToleranceCheckBOTP(VoTest voTest) {
        this.voTest = voTest;
    }
}
