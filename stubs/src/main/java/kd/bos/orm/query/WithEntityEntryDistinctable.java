// Stand-in of the Kingdee Cosmic platform: asks a query for one row per main entity even when entries are filtered.
package kd.bos.orm.query;

public final class WithEntityEntryDistinctable {
    private static final WithEntityEntryDistinctable INSTANCE = new WithEntityEntryDistinctable();

    private WithEntityEntryDistinctable() {
    }

    public static WithEntityEntryDistinctable get() {
        return INSTANCE;
    }
}
