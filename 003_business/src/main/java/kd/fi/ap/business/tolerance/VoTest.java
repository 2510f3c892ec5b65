package kd.fi.ap.business.tolerance;

/**
 * 容差检查对象: what a tolerance check service (IToleranceCheckService) is created with, the value
 * difference to check.
 */
public class VoTest {

}
