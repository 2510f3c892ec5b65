// Stand-in for the host platform (kd.bos): the grid that shows an entry's rows; it keeps the selected and the
// focused row and its listeners, so that the host can fire row clicks, hyperlink clicks and data binding.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.FieldEdit;

public class EntryGrid extends Control {

    private int[] selectRows = new int[0];
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<RowClickEventListener>();
    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<HyperLinkClickListener>();
    private final List<EntryGridBindDataListener> bindDataListeners = new ArrayList<EntryGridBindDataListener>();
    private List<SimpleFilterRow> filterRows = new ArrayList<SimpleFilterRow>();

    public String getEntryKey() {
        return getKey();
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    public void selectRows(int row) {
        selectRows(new int[]{row}, row);
    }

    public void selectRows(int[] rows) {
        selectRows(rows, rows.length > 0 ? rows[0] : -1);
    }

    public void selectRows(int[] rows, int focusRow) {
        this.selectRows = rows.clone();
        if (focusRow >= 0 && getModel() != null) {
            getModel().setEntryCurrentRowIndex(getKey(), focusRow);
        }
    }

    public void clearEntryState() {
        selectRows = new int[0];
    }

    public EntryState getEntryState() {
        return new EntryState(getModel() == null ? -1 : getModel().getEntryCurrentRowIndex(getKey()), selectRows);
    }

    public EntryData getEntryData() {
        DynamicObjectCollection rows = getModel().getEntryEntity(getKey());
        return new EntryData(rows.toArray(new DynamicObject[0]));
    }

    /** One field edit per column of the grid: the metadata's entry.<e>.columns, else every field of the entry's rows. */
    public List<FieldEdit> getFieldEdits() {
        List<FieldEdit> edits = new ArrayList<FieldEdit>();
        List<String> columns = kd.bos.entity.EntityMetadataCache.getGridColumns(getModel().getDataEntityType().getName(), getKey());
        if (columns == null) {
            columns = new ArrayList<String>();
            DynamicObjectCollection rows = getModel().getEntryEntity(getKey());
            for (IDataEntityProperty p : rows.getDynamicObjectType().getProperties()) {
                if (!"id".equals(p.getName()) && !"seq".equals(p.getName())) {
                    columns.add(p.getName()); // the row's key and number are no grid columns
                }
            }
        }
        for (String column : columns) {
            FieldEdit edit = new FieldEdit();
            edit.setKey(column);
            edit.setView(getView());
            edits.add(edit);
        }
        return edits;
    }

    /** Keeps the filter rows the grid is to show its rows by. */
    public void getGridDataByDefaultFilterRow(List<SimpleFilterRow> filterRows) {
        this.filterRows = filterRows == null ? new ArrayList<SimpleFilterRow>() : filterRows;
    }

    public List<SimpleFilterRow> getFilterRows() {
        return filterRows;
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    public void addDataBindListener(EntryGridBindDataListener listener) {
        bindDataListeners.add(listener);
    }

    /** Fires a row click, as when the user clicks a row. */
    public void entryRowClick(int row) {
        selectRows(new int[]{row}, row);
        RowClickEvent e = new RowClickEvent(this, row);
        for (RowClickEventListener l : new ArrayList<RowClickEventListener>(rowClickListeners)) {
            l.entryRowClick(e);
        }
    }

    /** Fires a hyperlink click on a field of a row. */
    public void hyperLinkClick(String fieldName, int row) {
        HyperLinkClickEvent e = new HyperLinkClickEvent(this, fieldName, row);
        for (HyperLinkClickListener l : new ArrayList<HyperLinkClickListener>(hyperLinkListeners)) {
            l.hyperLinkClick(e);
        }
    }

    /** Fires the data binding of the grid with the entry's current rows. */
    public void bindData() {
        DynamicObjectCollection rows = getModel().getEntryEntity(getKey());
        List<RowDataEntity> list = new ArrayList<RowDataEntity>();
        for (int i = 0; i < rows.size(); i++) {
            list.add(new RowDataEntity(i, rows.get(i)));
        }
        EntryGridBindDataEvent e = new EntryGridBindDataEvent(this, list);
        for (EntryGridBindDataListener l : new ArrayList<EntryGridBindDataListener>(bindDataListeners)) {
            l.entryGridBindData(e);
        }
    }
}
