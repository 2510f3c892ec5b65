package kd.fi.ap.business.invoicematch.helper;

import kd.bos.form.IFormView;
import kd.fi.ap.business.invoicematch.IMatchBillLoader;
import kd.fi.ap.enums.EnumDirection;
import kd.fi.ap.vo.MatchBillChain.MatchChain;

/**
 * 匹配分录构建参数: what a match bill loader is created with: the match form, the direction in
 * which the chain is walked, the chain node the loader builds, and the loader of the next node
 * (its sibling in that direction).
 */
public class MatchBillLoaderParam {

    private IFormView view;

    private EnumDirection direction;

    private MatchChain matchChain;

    private IMatchBillLoader siblingLoader;

    public MatchBillLoaderParam(IFormView view, EnumDirection direction) {
        this.view = view;
        this.direction = direction;
    }

    /**
     * A new param with the same view, direction and chain node; the sibling loader is not copied.
     */
    public static MatchBillLoaderParam copy(MatchBillLoaderParam param) {
        MatchBillLoaderParam copy = new MatchBillLoaderParam(param.getView(), param.getDirection());
        copy.setMatchChain(param.getMatchChain());
        return copy;
    }

    public IFormView getView() {
        return view;
    }

    public EnumDirection getDirection() {
        return direction;
    }

    public MatchChain getMatchChain() {
        return matchChain;
    }

    public void setMatchChain(MatchChain matchChain) {
        this.matchChain = matchChain;
    }

    public IMatchBillLoader getSiblingLoader() {
        return siblingLoader;
    }

    public void setSiblingLoader(IMatchBillLoader siblingLoader) {
        this.siblingLoader = siblingLoader;
    }
}
