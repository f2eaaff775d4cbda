// Stand-in of the Kingdee Cosmic platform: a bill with the bills created from it (its child nodes), across tenants.
package kd.bos.entity.ctbotp.runtime;

import java.util.ArrayList;
import java.util.List;

public class CtBFRowLinkDownNode {
    private final CtBFRowId rowId;
    private final List<CtBFRowLinkDownNode> childNodes = new ArrayList<>();

    public CtBFRowLinkDownNode(CtBFRowId rowId) {
        this.rowId = rowId;
    }

    public CtBFRowId getRowId() {
        return rowId;
    }

    public List<CtBFRowLinkDownNode> getChildNodes() {
        return childNodes;
    }

    /** Every bill downstream of this one: the direct children, then theirs, nearest first. */
    public List<CtBFRowLinkDownNode> findAllChildNodes() {
        List<CtBFRowLinkDownNode> all = new ArrayList<>();
        for (int i = -1; i < all.size(); i++) {
            for (CtBFRowLinkDownNode n : (i < 0 ? this : all.get(i)).childNodes) {
                if (!all.contains(n)) {
                    all.add(n);
                }
            }
        }
        return all;
    }
}
