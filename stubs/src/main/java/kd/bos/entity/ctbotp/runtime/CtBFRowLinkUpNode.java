// Stand-in of the Kingdee Cosmic platform: a bill with the bills it was created from (its source nodes), across tenants.
package kd.bos.entity.ctbotp.runtime;

import java.util.ArrayList;
import java.util.List;

public class CtBFRowLinkUpNode {
    private final CtBFRowId rowId;
    private final List<CtBFRowLinkUpNode> sourceNodes = new ArrayList<>();

    public CtBFRowLinkUpNode(CtBFRowId rowId) {
        this.rowId = rowId;
    }

    public CtBFRowId getRowId() {
        return rowId;
    }

    public List<CtBFRowLinkUpNode> getSourceNodes() {
        return sourceNodes;
    }

    /** Every source upstream of this bill: the direct ones, then theirs, nearest first. */
    public List<CtBFRowLinkUpNode> findAllSourceNodes() {
        List<CtBFRowLinkUpNode> all = new ArrayList<>();
        for (int i = -1; i < all.size(); i++) {
            for (CtBFRowLinkUpNode n : (i < 0 ? this : all.get(i)).sourceNodes) {
                if (!all.contains(n)) {
                    all.add(n);
                }
            }
        }
        return all;
    }
}
