// Stand-in for the host platform (kd.bos): the data model of a form over one DynamicObject. Entry rows are
// created, deleted and read by index; setValue fires propertyChanged on the listeners (the form's plug-ins)
// with old and new value, except between beginInit and endInit; a reference field set by id or number is
// loaded from the store, the entity metadata naming the referenced entity.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public abstract class AbstractFormDataModel implements IDataModel {

    private String entityId;
    private DynamicObject dataEntity;
    private final List<IDataModelChangeListener> listeners = new ArrayList<IDataModelChangeListener>();
    private final Map<String, Integer> currentRows = new HashMap<String, Integer>();
    private int initDepth;
    private boolean dataChanged;
    private String told;

    protected AbstractFormDataModel(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityId() {
        return entityId;
    }

    public void addDataModelChangeListener(IDataModelChangeListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public List<IDataModelChangeListener> getListeners() {
        return listeners;
    }

    // ---- data object

    public void createNewData() {
        // Only a blank object is made here, with no default values filled in, whereas the host's
        // createNewData also fills the fields' default values.
        createNewData(BusinessDataServiceHelper.newDynamicObject(entityId));
    }

    public void createNewData(DynamicObject data) {
        this.dataEntity = data;
        if (data != null && data.getDynamicObjectType() != null) {
            this.entityId = data.getDynamicObjectType().getName();
        }
        currentRows.clear();
        dataChanged = false;
    }

    public DynamicObject getDataEntity() {
        if (dataEntity == null) {
            createNewData();
        }
        return dataEntity;
    }

    public DynamicObject getDataEntity(boolean includeEntry) {
        // includeEntry is ignored, so the entry rows are always in the returned object, while the
        // host includes the entry rows only when includeEntry is true.
        return getDataEntity();
    }

    public MainEntityType getDataEntityType() {
        return EntityMetadataCache.getDataEntityType(entityId);
    }

    public IDataEntityProperty getProperty(String key) {
        return findProperty(key);
    }

    public Object getPKValue() {
        return getDataEntity().getPkValue();
    }

    /**
     * This stub does nothing here, whereas the host writes the model's data to the form's page
     * cache.
     */
    public void updateCache() {
    }

    public void beginInit() {
        initDepth++;
    }

    public void endInit() {
        if (initDepth > 0) {
            initDepth--;
        }
    }

    public boolean isIniting() {
        return initDepth > 0 || getDataEntity().isInitializing();
    }

    /** The field whose change the listeners are being told now (none outside propertyChanged); stand-in only. */
    public String getChangingKey() {
        return told;
    }

    public boolean getDataChanged() {
        return dataChanged;
    }

    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
    }

    // ---- metadata lookups

    private DynamicObjectType mainType() {
        return getDataEntity().getDynamicObjectType();
    }

    private IDataEntityProperty findProperty(String key) {
        return mainType().findProperty(key);
    }

    /** The entry that holds a field, or null for a header field. */
    private String entryOf(String key) {
        IDataEntityProperty p = findProperty(key);
        if (p != null) {
            IDataEntityType parent = p.getParent();
            if (parent == null || parent.getName() == null || parent.getName().equals(mainType().getName())) {
                return null;
            }
            return parent.getName();
        }
        if (getDataEntity().containsProperty(key)) {
            return null;
        }
        for (Map.Entry<String, Object> e : getDataEntity().getValues().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) e.getValue();
                if (!rows.isEmpty() && rows.get(0).containsProperty(key)) {
                    return e.getKey();
                }
            }
        }
        return null;
    }

    /** The entry above a sub-entry, or null for an entry of the header. */
    private String parentEntryOf(String entryKey) {
        IDataEntityProperty p = findProperty(entryKey);
        if (p == null || p.getParent() == null) {
            return null;
        }
        String parent = p.getParent().getName();
        return parent == null || parent.equals(mainType().getName()) ? null : parent;
    }

    private EntryProp entryProp(String entryKey) {
        IDataEntityProperty p = findProperty(entryKey);
        if (p instanceof EntryProp) {
            return (EntryProp) p;
        }
        return new EntryProp(entryKey, getEntryEntity(entryKey).getDynamicObjectType());
    }

    private IDataEntityProperty property(String key) {
        IDataEntityProperty p = findProperty(key);
        return p != null ? p : new DynamicProperty(key, Object.class, null);
    }

    /** The entity a reference field points at (for an item class field: the value of its type field). */
    private String refEntityOf(String key, DynamicObject holder) {
        IDataEntityProperty p = findProperty(key);
        if (p instanceof BasedataProp) {
            return ((BasedataProp) p).getBaseEntityId();
        }
        if (p instanceof ItemClassProp && holder != null) {
            String type = holder.getString(((ItemClassProp) p).getTypePropName());
            return type == null || type.isEmpty() ? null : type;
        }
        return null;
    }

    // ---- entries

    public DynamicObjectCollection getEntryEntity(String entryKey) {
        String parent = parentEntryOf(entryKey);
        if (parent == null) {
            return getDataEntity().getDynamicObjectCollection(entryKey);
        }
        DynamicObject parentRow = getEntryRowEntity(parent, getEntryCurrentRowIndex(parent));
        if (parentRow == null) {
            return new DynamicObjectCollection();
        }
        return parentRow.getDynamicObjectCollection(entryKey);
    }

    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
    }

    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    public int getEntryCurrentRowIndex(String entryKey) {
        Integer row = currentRows.get(entryKey);
        int count = getEntryRowCount(entryKey);
        if (row == null || row >= count) {
            return count > 0 ? 0 : -1;
        }
        return row;
    }

    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        currentRows.put(entryKey, rowIndex);
    }

    public int createNewEntryRow(String entryKey) {
        return insertRows(entryKey, -1, 1, null, null)[0];
    }

    public int createNewEntryRow(String entryKey, DynamicObject row) {
        return insertRows(entryKey, -1, 1, row, null)[0];
    }

    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        return insertRows(entryKey, -1, count, null, null);
    }

    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter values) {
        return insertRows(entryKey, -1, values.getCount(), null, values);
    }

    /**
     * Inserts a row at the index; in a tree entry (its rows have a pid) the host inserts a child of the row at the
     * index instead: after that row's children, with the row's id as pid (both rows get an id when they have none).
     */
    public int insertEntryRow(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (rows.getDynamicObjectType().getProperty("pid") != null && rowIndex >= 0 && rowIndex < rows.size()) {
            DynamicObject parent = rows.get(rowIndex);
            if (parent.getLong("id") == 0L) {
                parent.set("id", DB.genLongId(entryKey));
            }
            long pid = parent.getLong("id");
            int at = rowIndex + 1;
            while (at < rows.size() && rows.get(at).getLong("pid") == pid) {
                at++;
            }
            DynamicObject child = new DynamicObject(rows.getDynamicObjectType());
            child.set("id", DB.genLongId(entryKey));
            child.set("pid", pid);
            return insertRows(entryKey, at, 1, child, null)[0];
        }
        return insertRows(entryKey, rowIndex, 1, null, null)[0];
    }

    public int[] appendEntryRow(String entryKey, int rowIndex, int count) {
        return insertRows(entryKey, rowIndex + 1, count, null, null);
    }

    /**
     * Inserts count rows at the index (-1 or past the end: at the end), fills them with the given values,
     * renumbers seq, then fires afterAddRow.
     */
    private int[] insertRows(String entryKey, int at, int count, DynamicObject given, TableValueSetter values) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (at < 0 || at > rows.size()) {
            at = rows.size();
        }
        int[] indexes = new int[count];
        RowDataEntity[] added = new RowDataEntity[count];
        for (int i = 0; i < count; i++) {
            DynamicObject row = given != null ? given : new DynamicObject(rows.getDynamicObjectType());
            rows.add(row);
            if (at + i < rows.size() - 1) {
                rows.remove(rows.size() - 1);
                rows.add(at + i, row);
            }
            indexes[i] = at + i;
            if (values != null) {
                for (Map.Entry<String, Object> v : values.getRow(i).entrySet()) {
                    row.set(v.getKey(), toStored(v.getKey(), v.getValue(), row));
                }
            }
        }
        renumber(rows);
        for (int i = 0; i < count; i++) {
            added[i] = new RowDataEntity(indexes[i], rows.get(indexes[i]));
        }
        if (count > 0) {
            setEntryCurrentRowIndex(entryKey, indexes[count - 1]);
            dataChanged = true;
            AfterAddRowEventArgs args = new AfterAddRowEventArgs(this, entryProp(entryKey), added);
            for (IDataModelChangeListener l : new ArrayList<IDataModelChangeListener>(listeners)) {
                l.afterAddRow(args);
            }
        }
        return indexes;
    }

    private static void renumber(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
    }

    public void deleteEntryRow(String entryKey, int rowIndex) {
        deleteEntryRows(entryKey, new int[]{rowIndex});
    }

    public void deleteEntryRows(String entryKey, int[] rowIndexs) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] sorted = rowIndexs.clone();
        Arrays.sort(sorted);
        EntryProp prop = entryProp(entryKey);
        BeforeDeleteRowEventArgs before = new BeforeDeleteRowEventArgs(this, prop, sorted);
        for (IDataModelChangeListener l : new ArrayList<IDataModelChangeListener>(listeners)) {
            l.beforeDeleteRow(before);
        }
        if (before.isCancel()) {
            return;
        }
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < rows.size()) {
                rows.remove(sorted[i]);
            }
        }
        renumber(rows);
        dataChanged = true;
        AfterDeleteRowEventArgs after = new AfterDeleteRowEventArgs(this, prop, sorted);
        for (IDataModelChangeListener l : new ArrayList<IDataModelChangeListener>(listeners)) {
            l.afterDeleteRow(after);
        }
    }

    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
        dataChanged = true;
    }

    // ---- values

    /** The object that holds a field: the header, or the entry row (current row when rowIndex is -1). */
    private DynamicObject holder(String key, int rowIndex, int parentRowIndex) {
        String entry = entryOf(key);
        if (entry == null && rowIndex >= 0 && "id".equals(key)) {
            // "id" of a row: the entry whose grid shows an id column (metadata entry.<e>.columns), else the header's id
            for (IDataEntityProperty p : mainType().getProperties()) {
                java.util.List<String> columns = p instanceof EntryProp
                        ? kd.bos.entity.EntityMetadataCache.getGridColumns(mainType().getName(), p.getName()) : null;
                if (columns != null && columns.contains("id")) {
                    entry = p.getName();
                }
            }
        }
        if (entry == null) {
            return getDataEntity();
        }
        if (parentRowIndex >= 0) {
            String parent = parentEntryOf(entry);
            if (parent != null) {
                setEntryCurrentRowIndex(parent, parentRowIndex);
            }
        }
        int row = rowIndex >= 0 ? rowIndex : getEntryCurrentRowIndex(entry);
        return getEntryRowEntity(entry, row);
    }

    public Object getValue(String key) {
        return getValue(key, -1, -1);
    }

    public Object getValue(String key, int rowIndex) {
        return getValue(key, rowIndex, -1);
    }

    public Object getValue(String key, int rowIndex, int parentRowIndex) {
        IDataEntityProperty p = findProperty(key);
        if (p instanceof EntryProp) {
            return getEntryEntity(key);
        }
        DynamicObject obj = holder(key, rowIndex, parentRowIndex);
        return obj == null ? null : obj.get(key);
    }

    public void setValue(String key, Object value) {
        setValue(key, value, -1, -1);
    }

    public void setValue(String key, Object value, int rowIndex) {
        setValue(key, value, rowIndex, -1);
    }

    public void setValue(String key, Object value, int rowIndex, int parentRowIndex) {
        DynamicObject obj = holder(key, rowIndex, parentRowIndex);
        if (obj == null) {
            return;
        }
        Object oldValue = obj.get(key);
        Object newValue = toStored(key, value, obj);
        obj.set(key, newValue);
        if (same(oldValue, newValue)) {
            return;
        }
        dataChanged = true;
        if (isIniting()) {
            return;
        }
        // the host's carry: the fields that take a property of the reference just set, before its change is told
        for (Map.Entry<String, String> carry : EntityMetadataCache.getCarries(entityId).entrySet()) {
            if (carry.getValue().startsWith(key + ".")) {
                setValue(carry.getKey(), newValue instanceof DynamicObject
                        ? ((DynamicObject) newValue).get(carry.getValue().substring(key.length() + 1)) : null, rowIndex, parentRowIndex);
            }
        }
        int row = entryOf(key) == null ? -1 : (rowIndex >= 0 ? rowIndex : getEntryCurrentRowIndex(entryOf(key)));
        ChangeData change = new ChangeData(row, parentRowIndex, obj, oldValue, newValue);
        PropertyChangedArgs args = new PropertyChangedArgs(this, property(key), new ChangeData[]{change});
        String outer = told;
        told = key;
        try {
            for (IDataModelChangeListener l : new ArrayList<IDataModelChangeListener>(listeners)) {
                l.propertyChanged(args);
            }
        } finally {
            told = outer;
        }
    }

    /**
     * A reference field given by id is loaded from the store; a long or decimal field set to null holds 0, as the
     * host's long and decimal fields read when cleared; a text field set to a number holds its text; other values
     * are kept as given.
     */
    private Object toStored(String key, Object value, DynamicObject holder) {
        IDataEntityProperty entry = findProperty(key);
        if (value == null && entry != null && entry.getPropertyType() == Long.class) {
            return 0L;
        }
        if (value == null && entry != null && entry.getPropertyType() == java.math.BigDecimal.class) {
            return java.math.BigDecimal.ZERO;
        }
        if (value instanceof Number && entry != null && entry.getPropertyType() == String.class) {
            return value.toString();
        }
        if (entry instanceof EntryProp && value instanceof Object[]) {
            // a multi-select reference field (rows holding fbasedataid) set by the ids it selects
            DynamicObjectType itemType = ((EntryProp) entry).getDynamicCollectionItemPropertyType();
            DynamicObjectCollection rows = new DynamicObjectCollection(itemType, holder);
            for (Object id : (Object[]) value) {
                DynamicObject row = new DynamicObject(itemType);
                row.set("fbasedataid", id);
                rows.add(row);
            }
            return rows;
        }
        String refEntity = refEntityOf(key, holder);
        if (refEntity == null || value == null || value instanceof DynamicObject) {
            return value;
        }
        if (value instanceof Number && ((Number) value).longValue() == 0L) {
            return null;
        }
        if (value instanceof String && ((String) value).trim().isEmpty()) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(value, refEntity);
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            Object pa = ((DynamicObject) a).getPkValue();
            Object pb = ((DynamicObject) b).getPkValue();
            return a == b || (pa != null && pb != null && String.valueOf(pa).equals(String.valueOf(pb)));
        }
        if (a instanceof java.math.BigDecimal && b instanceof java.math.BigDecimal) {
            return ((java.math.BigDecimal) a).compareTo((java.math.BigDecimal) b) == 0;
        }
        return a == null ? b == null : a.equals(b);
    }

    public void setItemValueByID(String key, Object id) {
        setValue(key, id);
    }

    public void setItemValueByID(String key, Object id, int rowIndex) {
        setValue(key, id, rowIndex);
    }

    public void setItemValueByNumber(String key, String number) {
        setItemValueByNumber(key, number, -1);
    }

    public void setItemValueByNumber(String key, String number, int rowIndex) {
        String refEntity = refEntityOf(key, holder(key, rowIndex, -1));
        if (refEntity == null || number == null) {
            setValue(key, null, rowIndex);
            return;
        }
        DynamicObject ref = BusinessDataServiceHelper.loadSingle(refEntity, "id,number",
                new QFilter[]{new QFilter("number", "=", number)});
        setValue(key, ref == null ? null : BusinessDataServiceHelper.loadSingle(ref.getPkValue(), refEntity), rowIndex);
    }
}
