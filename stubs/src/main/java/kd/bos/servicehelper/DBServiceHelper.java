// Stand-in of the Kingdee Cosmic platform: ids for new rows.
package kd.bos.servicehelper;

import kd.bos.db.DB;

public class DBServiceHelper {
    private DBServiceHelper() {
    }

    public static long[] genLongIds(String tableName, int count) {
        return DB.genLongIds(tableName, count);
    }
}
