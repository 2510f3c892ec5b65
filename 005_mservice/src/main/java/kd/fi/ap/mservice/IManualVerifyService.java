package kd.fi.ap.mservice;

/**
 * 手工核销服务: the manual verify service of a verify relation, created by
 * kd.fi.ap.mservice.verify.VerifyServiceFactory.getManualService.
 */
public interface IManualVerifyService {

}
