// Stand-in of the Kingdee Cosmic platform: loads data entities of a given type from the store.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BusinessDataReader {
    private BusinessDataReader() {
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return BusinessDataServiceHelper.loadSingle(pk, type);
    }

    /** Loads one entity keeping, of each entry, the rows from entryStart on, at most entryLimit of them. */
    public static DynamicObject loadSingle(Object pk, DynamicObjectType type, int entryStart, int entryLimit) {
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(pk, type);
        if (obj != null) {
            limitEntries(obj, entryStart, entryLimit);
        }
        return obj;
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type, Boolean loadReferenceData) {
        return BusinessDataServiceHelper.load(pks, type);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type, Boolean loadReferenceData, int entryStart, int entryLimit) {
        DynamicObject[] objs = BusinessDataServiceHelper.load(pks, type);
        for (DynamicObject obj : objs) {
            limitEntries(obj, entryStart, entryLimit);
        }
        return objs;
    }

    private static void limitEntries(DynamicObject obj, int start, int limit) {
        for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            if (p instanceof EntryProp) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(p.getName());
                int from = Math.min(Math.max(start, 0), rows.size());
                int to = limit < 0 ? rows.size() : Math.min(rows.size(), from + limit);
                rows.subList(to, rows.size()).clear();
                rows.subList(0, from).clear();
            }
        }
    }
}
