/*
 * Narrows the invoice list when it is opened with a checkKey parameter: the filter panel is
 * hidden, the main organization filter is dropped, and only filters on the id property are kept.
 * Without checkKey the list filters are left as they are.
 */
package kd.fi.ap.formplugin;

import java.util.List;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public class ReplaceInvoiceList extends AbstractListPlugin {
    @Override
    public void setFilter(SetFilterEvent e) {
        ListShowParameter listShowParameter = (ListShowParameter)this.getView().getFormShowParameter();
        Object checkKey = listShowParameter.getCustomParam("checkKey");
        if (!ObjectUtils.isEmpty(checkKey)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"filtercontainerap"});
            List<QFilter> qFilters = e.getQFilters();
            e.setMainOrgQFilter(null);
            qFilters.removeIf((filter) -> {
                return !"id".equals(filter.getProperty());
            });
        }
    }
}
