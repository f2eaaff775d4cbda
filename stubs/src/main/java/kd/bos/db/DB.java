// Stand-in of the Kingdee Cosmic platform: database access; ids and SQL run over the in-memory store.
package kd.bos.db;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.DataSet;
import kd.bos.standin.ListDataSet;
import kd.bos.standin.Sql;

public class DB {
    private static final AtomicLong LAST_ID = new AtomicLong(System.currentTimeMillis() << 8);

    private DB() {
    }

    /** A new id, unique in this JVM. */
    public static long genGlobalLongId() {
        return LAST_ID.incrementAndGet();
    }

    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genGlobalLongId();
        }
        return ids;
    }

    /** Runs a select over the store (see kd.bos.standin.Sql for the SQL understood). */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return new ListDataSet(Sql.query(sql, params));
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        int[] counts = new int[paramsList.size()];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = Sql.update(sql, paramsList.get(i));
        }
        return counts;
    }
}
