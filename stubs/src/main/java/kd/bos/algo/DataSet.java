// Stand-in of the Kingdee Cosmic platform: a one-pass result set of rows (iterate it, or hasNext/next), to be closed.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {
    boolean isEmpty();

    /** The rows without repeats. */
    DataSet distinct();

    @Override
    void close();
}
