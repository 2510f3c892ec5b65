package kd.fi.ap.business.tolerance;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The factory creates the check service of each difference kind; an unknown kind gives none. */
class ToleranceCheckFactoryTest {

    @Test
    void createsTheServiceOfEachKind() {
        VoTest vo = new VoTest();
        assertTrue(ToleranceCheckFactory.createCheckService("BOTP", vo) instanceof ToleranceCheckBOTP);
        assertTrue(ToleranceCheckFactory.createCheckService("CORE", vo) instanceof ToleranceCheckCORE);
        assertTrue(ToleranceCheckFactory.createCheckService("SELF", vo) instanceof ToleranceCheckSELF);
        assertNull(ToleranceCheckFactory.createCheckService("botp", vo));
    }
}
