// Stand-in of the Kingdee Cosmic platform: a transaction scope; the in-memory store needs no transaction.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    /**
     * Empty in this stub, unlike the platform, where it makes the transaction roll back when the
     * handle is closed.
     */
    public void markRollback() {
    }

    @Override
    public void close() {
    }
}
