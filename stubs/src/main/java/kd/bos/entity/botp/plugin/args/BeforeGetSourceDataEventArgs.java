// Stand-in for the host platform (kd.bos): before a push reads its source rows; plug-ins add filters.
package kd.bos.entity.botp.plugin.args;

import java.util.List;

import kd.bos.orm.query.QFilter;

public class BeforeGetSourceDataEventArgs {

    private final List<QFilter> qFilters;

    public BeforeGetSourceDataEventArgs(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }
}
