// Stand-in of the Kingdee Cosmic platform: read-only queries over the store (plain rows, data sets, keys).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.QueryEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.DataStore;
import kd.bos.standin.ListDataSet;
import kd.bos.standin.Query;

public class QueryServiceHelper {
    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return query(entityName, selectFields, filters, orderBy, -1);
    }

    /** Rows whose properties are the select items (named by alias, or by the dotted path as written). */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        return toCollection(entityName, Query.select(entityName, selectFields, filters, orderBy, 0, top));
    }

    static DynamicObjectCollection toCollection(String entityName, Query.Result r) {
        QueryEntityType type = new QueryEntityType(entityName);
        for (int i = 0; i < r.names.size(); i++) {
            if (type.getProperty(r.names.get(i)) == null) {
                type.addProperty(new DynamicSimpleProperty(r.names.get(i), r.types.get(i), null));
            }
        }
        if (type.getProperty("id") != null) {
            type.setPrimaryKey((DynamicSimpleProperty) type.getProperty("id"));
        }
        DynamicObjectCollection col = new DynamicObjectCollection(type, null);
        for (Object[] row : r.rows) {
            DynamicObject obj = new DynamicObject(type);
            for (int i = 0; i < row.length; i++) {
                obj.putRawValue(type.getProperty(r.names.get(i)).getName(), row[i]);
            }
            col.add(obj);
        }
        return col;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * The rows are selected here, before the data set exists, and algoKey is not used. The
     * platform's data set instead reads its rows through an open query that close() releases.
     */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBy, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        return new ListDataSet(Query.select(entityName, selectFields, filters, orderBy, 0, top));
    }

    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBy, int top) {
        List<Object> keys = new ArrayList<>();
        for (DynamicObject obj : Query.matching(entityName, filters, orderBy)) {
            if (top >= 0 && keys.size() >= top) {
                break;
            }
            keys.add(obj.getPkValue());
        }
        return keys;
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !Query.matching(entityName, filters, null).isEmpty();
    }

    public static boolean exists(String entityName, Object pk) {
        return DataStore.get().contains(entityName, pk);
    }
}
