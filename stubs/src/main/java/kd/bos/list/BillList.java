// Stand-in for the host platform (kd.bos): the grid of a bill list; it keeps the selected rows (set by the
// host or runner), the focused row and the query filter, and loads the selected bills' organisations.
package kd.bos.list;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BillList extends Control {

    private String entityId;
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private Object focusRowPkId;
    private FilterParameter clientQueryFilterParameter;
    private int refreshCount;
    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<HyperLinkClickListener>();

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public MainEntityType getEntityType() {
        return EntityMetadataCache.getDataEntityType(entityId);
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(ListSelectedRowCollection selectedRows) {
        this.selectedRows = selectedRows == null ? new ListSelectedRowCollection() : selectedRows;
        if (!this.selectedRows.isEmpty()) {
            focusRowPkId = this.selectedRows.get(0).getPrimaryKeyValue();
        }
    }

    public void selectRows(int[] rowIndexes) {
        ListSelectedRowCollection kept = new ListSelectedRowCollection();
        for (int i : rowIndexes) {
            if (i >= 0 && i < selectedRows.size()) {
                kept.add(selectedRows.get(i));
            }
        }
        selectedRows = kept;
    }

    public void clearSelection() {
        selectedRows = new ListSelectedRowCollection();
    }

    public Object getFocusRowPkId() {
        return focusRowPkId;
    }

    public void setFocusRowPkId(Object focusRowPkId) {
        this.focusRowPkId = focusRowPkId;
    }

    public FilterParameter getClientQueryFilterParameter() {
        return clientQueryFilterParameter;
    }

    public void setClientQueryFilterParameter(FilterParameter parameter) {
        this.clientQueryFilterParameter = parameter;
    }

    /**
     * In this stub a refresh only counts the call, which a test reads through getRefreshCount; the
     * platform's list reloads its rows instead.
     */
    public void refresh() {
        refreshCount++;
    }

    public int getRefreshCount() {
        return refreshCount;
    }

    public void getSumData() {
        refreshCount++;
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    /** Fires a hyperlink click on a field of a row. */
    public void hyperLinkClick(String fieldName, int row) {
        HyperLinkClickEvent e = new HyperLinkClickEvent(this, fieldName, row);
        for (HyperLinkClickListener l : new ArrayList<HyperLinkClickListener>(hyperLinkListeners)) {
            l.hyperLinkClick(e);
        }
    }

    /** The main organisations of the selected bills: given on the row, else read from the stored bill. */
    public List<Long> getSelectedMainOrgIds() {
        Set<Long> ids = new LinkedHashSet<Long>();
        MainEntityType type = entityId == null ? null : getEntityType();
        String orgField = type == null ? null : type.getMainOrg();
        for (ListSelectedRow row : selectedRows) {
            if (row.getMainOrgId() != null) {
                ids.add(row.getMainOrgId());
            } else if (orgField != null && row.getPrimaryKeyValue() != null) {
                DynamicObject bill = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), entityId);
                DynamicObject org = bill == null ? null : bill.getDynamicObject(orgField);
                if (org != null) {
                    ids.add(Long.valueOf(String.valueOf(org.getPkValue())));
                }
            }
        }
        return new ArrayList<Long>(ids);
    }
}
