// Stand-in of the Kingdee Cosmic platform: opens transaction scopes (no-op boundaries over the in-memory store).
package kd.bos.db.tx;

public class TX {
    private TX() {
    }

    public static TXHandle required() {
        return new TXHandle();
    }

    public static TXHandle required(String name) {
        return new TXHandle();
    }
}
