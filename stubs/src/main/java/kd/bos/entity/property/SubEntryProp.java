// Stand-in of the Kingdee Cosmic platform: a sub-entry field of an entry.
package kd.bos.entity.property;

public class SubEntryProp extends EntryProp {
    private static final long serialVersionUID = 1L;
}
