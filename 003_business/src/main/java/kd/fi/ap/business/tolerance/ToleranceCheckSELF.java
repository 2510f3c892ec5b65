package kd.fi.ap.business.tolerance;

/**
 * 容差检查（SELF）: the tolerance check of a value difference within the bill itself, created by
 * ToleranceCheckFactory for the mark "SELF" with the VoTest to check.
 */
public class ToleranceCheckSELF implements IToleranceCheckService {

    private final VoTest voTest;

    public ToleranceCheckSELF(VoTest voTest) {
        this.voTest = voTest;
    }
}
