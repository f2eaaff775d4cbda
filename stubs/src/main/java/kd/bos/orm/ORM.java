// Stand-in of the Kingdee Cosmic platform: ORM queries over the store, with paging.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithEntityEntryDistinctable;
import kd.bos.standin.ListDataSet;
import kd.bos.standin.Query;

public class ORM {
    private ORM() {
    }

    public static ORM create() {
        return new ORM();
    }

    /** Rows from "start", at most "limit" of them (limit < 0: all). */
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy,
            int start, int limit) {
        return new ListDataSet(Query.select(entityName, selectFields, filters, orderBy, start, limit));
    }

    /** At most "top" rows; entry filters never repeat a main entity when the select list has no entry field. */
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy,
            int top, WithEntityEntryDistinctable distinctable) {
        return new ListDataSet(Query.select(entityName, selectFields, filters, orderBy, 0, top));
    }
}
