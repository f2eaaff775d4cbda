// Stand-in of the Kingdee Cosmic platform: deletes data entities from the store.
package kd.bos.servicehelper.operation;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.DataStore;
import kd.bos.standin.Query;

public class DeleteServiceHelper {
    private DeleteServiceHelper() {
    }

    /** Deletes the matching entities; returns how many. */
    public static int delete(String entityName, QFilter[] filters) {
        List<DynamicObject> objs = Query.matching(entityName, filters, null);
        Object[] pks = new Object[objs.size()];
        for (int i = 0; i < pks.length; i++) {
            pks[i] = objs.get(i).getPkValue();
        }
        return DataStore.get().delete(entityName, pks);
    }

    public static void delete(IDataEntityType type, Object[] pks) {
        DataStore.get().delete(type.getName(), pks);
    }
}
