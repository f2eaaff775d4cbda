// Stand-in of the Kingdee Cosmic platform: the data model of a form, working on a DynamicObject of the form's entity.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;

/*
 * Field keys are unique over the whole form: a field of an entry is read and written at a row of that entry
 * (the entry's current row when no row is given); a field of a sub-entry at a row of the sub-entry under the
 * current row of its parent entry. Changes made between beginInit and endInit fire no events.
 */
public abstract class AbstractFormDataModel implements IDataModel {
    private final MainEntityType entityType;
    private DynamicObject dataEntity;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final List<IDataModelChangeListener> listeners = new ArrayList<>();
    private int initDepth;
    private boolean dataChanged;

    protected AbstractFormDataModel(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public MainEntityType getDataEntityType() {
        return entityType;
    }

    /** Starts the model on a new data entity of the form's entity. */
    public void createNewData() {
        dataEntity = (DynamicObject) entityType.createInstance();
        currentRows.clear();
        dataChanged = false;
    }

    /** Starts the model on a stored (or given) data entity. */
    public void loadData(DynamicObject data) {
        dataEntity = data;
        currentRows.clear();
        dataChanged = false;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    private IDataEntityProperty property(String key) {
        IDataEntityProperty p = entityType.findProperty(key);
        if (p == null) {
            throw new IllegalArgumentException("The form's entity " + entityType.getName() + " has no field " + key);
        }
        return p;
    }

    private EntityType entryType(String entryKey) {
        EntityType t = entityType.getAllEntities().get(entryKey);
        if (t == null || t == entityType) {
            throw new IllegalArgumentException("The form's entity " + entityType.getName() + " has no entry " + entryKey);
        }
        return t;
    }

    /** The data entity that holds the rows of an entry (the head, or the current row of the parent entry). */
    private DynamicObject entryOwner(IDataEntityType entry) {
        IDataEntityType parent = entry.getParent();
        if (parent == null || parent == entityType || parent.getName().equals(entityType.getName())) {
            return dataEntity;
        }
        DynamicObject owner = entryOwner(parent);
        if (owner == null) {
            return null;
        }
        DynamicObjectCollection rows = owner.getDynamicObjectCollection(parent.getName());
        int row = currentRow(parent.getName(), rows);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    private int currentRow(String entryKey, DynamicObjectCollection rows) {
        Integer row = currentRows.get(entryKey);
        if (row == null || row >= rows.size()) {
            return rows.isEmpty() ? -1 : row == null ? 0 : rows.size() - 1;
        }
        return row;
    }

    /** The data entity (head or entry row) a field is read from; null when the row does not exist. */
    private DynamicObject holder(IDataEntityProperty p, int row) {
        IDataEntityType owner = p.getParent();
        if (owner == null || owner == entityType || owner.getName().equals(entityType.getName())) {
            return dataEntity;
        }
        DynamicObjectCollection rows = getEntryEntity(owner.getName());
        int r = row < 0 ? currentRow(owner.getName(), rows) : row;
        return r >= 0 && r < rows.size() ? rows.get(r) : null;
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1);
    }

    @Override
    public Object getValue(String key, int row) {
        if (entityType.getAllEntities().containsKey(key) && !key.equals(entityType.getName())) {
            return getEntryEntity(key);
        }
        IDataEntityProperty p = property(key);
        DynamicObject holder = holder(p, row);
        return holder == null ? null : holder.get(p.getName());
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        IDataEntityProperty p = property(key);
        DynamicObject holder = holder(p, row);
        if (holder == null) {
            if (row < 0) {
                return;
            }
            throw new IllegalArgumentException("No row " + row + " for field " + key);
        }
        Object old = holder.get(p.getName());
        if (p instanceof MulBasedataProp) {
            setMulBasedata(holder, (MulBasedataProp) p, value);
        } else {
            holder.set(p.getName(), value);
        }
        Object now = holder.get(p.getName());
        if (!Objects.equals(old, now) || p instanceof MulBasedataProp) {
            dataChanged = true;
            int r = row;
            if (r < 0 && holder != dataEntity) {
                r = getEntryCurrentRowIndex(p.getParent().getName());
            }
            fireChanged(p, new ChangeData(Math.max(r, 0), holder, changeValue(p, old), changeValue(p, now)));
        }
    }

    /** Multi-select base data is set from ids, base-data objects or rows of such a field (array or collection). */
    private static void setMulBasedata(DynamicObject holder, MulBasedataProp p, Object value) {
        DynamicObjectCollection rows = holder.getDynamicObjectCollection(p.getName());
        if (value == rows) {
            return;
        }
        List<Object> items = new ArrayList<>();
        if (value instanceof Object[]) {
            items.addAll(Arrays.asList((Object[]) value));
        } else if (value instanceof Collection) {
            items.addAll((Collection<?>) value);
        } else if (value != null) {
            items.add(value);
        }
        List<DynamicObject> created = new ArrayList<>();
        for (Object item : items) {
            boolean row = item instanceof DynamicObject
                    && ((DynamicObject) item).getDataEntityType() == rows.getDynamicObjectType();
            DynamicObject r = new DynamicObject(rows.getDynamicObjectType());
            r.set("fbasedataid", row ? ((DynamicObject) item).get("fbasedataid") : item);
            created.add(r);
        }
        rows.clear();
        rows.addAll(created);
    }

    /** A multi-language value is reported in a change as its rows per language ("localeid" and the field). */
    private static Object changeValue(IDataEntityProperty p, Object value) {
        if (!(p instanceof MuliLangTextProp)) {
            return value;
        }
        DynamicObjectType rowType = new DynamicObjectType(p.getName() + "_l");
        rowType.registerSimpleProperty("localeid", String.class, null);
        rowType.registerSimpleProperty(p.getName(), String.class, null);
        LocaleDynamicObjectCollection rows = new LocaleDynamicObjectCollection(rowType, null);
        if (value instanceof Map) {
            ((Map<?, ?>) value).forEach((lang, text) -> rows.getOrCreateItemByLocaleId(String.valueOf(lang))
                    .set(p.getName(), text == null ? null : text.toString()));
        }
        return rows;
    }

    private void fireChanged(IDataEntityProperty p, ChangeData change) {
        if (initDepth > 0) {
            return;
        }
        PropertyChangedArgs args = new PropertyChangedArgs(p, new ChangeData[]{change});
        for (IDataModelChangeListener l : new ArrayList<>(listeners)) {
            l.propertyChanged(args);
        }
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        EntityType t = entryType(entryKey);
        DynamicObject owner = entryOwner(t);
        return owner == null ? new DynamicObjectCollection(t, null) : owner.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRow(entryKey, getEntryEntity(entryKey));
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return batchCreateNewEntryRow(entryKey, 1)[0];
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
        return addRows(entryKey, rowCount, null);
    }

    /** Creates one row for each row of the setter, with its values, firing no property change; the first new row is current. */
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        return addRows(entryKey, setter.getCount(), setter);
    }

    private int[] addRows(String entryKey, int count, TableValueSetter setter) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (rows.getParent() == null) {
            throw new IllegalStateException("No current row of the parent entry of " + entryKey);
        }
        int[] indexes = new int[count];
        RowDataEntity[] added = new RowDataEntity[count];
        for (int i = 0; i < count; i++) {
            DynamicObject row = rows.addNew();
            indexes[i] = rows.size() - 1;
            if (setter != null) {
                for (String field : setter.getFields()) {
                    IDataEntityProperty p = row.getDataEntityType().getProperties().get(field);
                    if (p instanceof MulBasedataProp) {
                        setMulBasedata(row, (MulBasedataProp) p, setter.getValue(field, i));
                    } else if (p != null) {
                        row.set(field, setter.getValue(field, i));
                    }
                }
            }
            added[i] = new RowDataEntity(indexes[i], row);
        }
        if (count > 0) {
            currentRows.put(entryKey, indexes[0]);
            dataChanged = true;
            if (initDepth == 0) {
                AfterAddRowEventArgs args = new AfterAddRowEventArgs(entryProp(entryKey), added);
                for (IDataModelChangeListener l : new ArrayList<>(listeners)) {
                    l.afterAddRow(args);
                }
            }
        }
        return indexes;
    }

    private EntryProp entryProp(String entryKey) {
        EntityType t = entryType(entryKey);
        return (EntryProp) t.getParent().getProperties().get(entryKey);
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        DynamicObjectCollection data = getEntryEntity(entryKey);
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        List<Integer> deleted = new ArrayList<>();
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < data.size() && !deleted.contains(sorted[i])) {
                data.remove(sorted[i]);
                deleted.add(sorted[i]);
            }
        }
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).containsProperty("seq")) {
                data.get(i).set("seq", i + 1);
            }
        }
        if (deleted.isEmpty()) {
            return;
        }
        dataChanged = true;
        Integer cur = currentRows.get(entryKey);
        if (cur != null && cur >= data.size()) {
            currentRows.put(entryKey, data.size() - 1);
        }
        if (initDepth == 0) {
            AfterDeleteRowEventArgs args = new AfterDeleteRowEventArgs(entryProp(entryKey),
                    deleted.stream().sorted().mapToInt(Integer::intValue).toArray());
            for (IDataModelChangeListener l : new ArrayList<>(listeners)) {
                l.afterDeleteRow(args);
            }
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        int count = getEntryRowCount(entryKey);
        int[] all = new int[count];
        for (int i = 0; i < count; i++) {
            all[i] = i;
        }
        deleteEntryRows(entryKey, all);
        currentRows.remove(entryKey);
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    @Override
    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }

    @Override
    public void addDataModelChangeListener(IDataModelChangeListener listener) {
        for (IDataModelChangeListener l : listeners) {
            if (l == listener) {
                return;
            }
        }
        listeners.add(listener);
    }
}
