// Stand-in of the Kingdee Cosmic platform: the columns of a DataSet.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class RowMeta {
    private final List<String> names;

    public RowMeta(List<String> names) {
        this.names = new ArrayList<>(names);
    }

    public int getFieldIndex(String name) {
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i).equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }
}
