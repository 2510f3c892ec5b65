package kd.fi.ap.business.tolerance;

/**
 * 容差检查服务: the check of one kind of value difference (BOTP: against the source row, CORE:
 * against the core bill row, SELF: within the bill). ToleranceCheckFactory creates the service
 * registered for the kind, through a public constructor taking the VoTest to check.
 */
public interface IToleranceCheckService {

}
