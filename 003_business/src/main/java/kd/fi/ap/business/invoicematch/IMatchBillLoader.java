package kd.fi.ap.business.invoicematch;

/**
 * 匹配分录构建插件: builds the match entries of one bill entity of the match chain. Implementations
 * are registered by class name on the chain node (MatchChain.getPlugin) and are created by
 * MatchBillLoaderFactory through a public constructor taking a MatchBillLoaderParam.
 */
public interface IMatchBillLoader {

}
