/*
 * Input for deleting a payable's invoice rows: who started the deletion and which invoice ids to
 * remove.
 */
package kd.fi.ap.vo;

import java.util.HashSet;
import java.util.Set;

/**
 * 删除财务应付单发票明细的参数
 */
public class ApInvDeleteParam {

    /**
     * 是否由单据界面发起（界面发起时由界面刷新分录）
     */
    private boolean byView;

    /**
     * 要删除的发票明细对应的发票id
     */
    private Set<Long> delRowIds = new HashSet<>(8);

    public boolean isByView() {
        return byView;
    }

    public void setByView(boolean byView) {
        this.byView = byView;
    }

    public Set<Long> getDelRowIds() {
        return delRowIds;
    }

    /**
     * Replaces the whole set; the empty default only holds until this is called.
     */
    public void setDelRowIds(Set<Long> delRowIds) {
        this.delRowIds = delRowIds;
    }
}
