// Stand-in of the Kingdee Cosmic platform: a sub-entry (rows of an entry row).
package kd.bos.entity;

public class SubEntryType extends EntryType {
    private static final long serialVersionUID = 1L;

    public SubEntryType(String name) {
        super(name);
    }
}
