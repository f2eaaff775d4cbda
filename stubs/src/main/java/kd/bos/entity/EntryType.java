// Stand-in of the Kingdee Cosmic platform: an entry (rows) of an entity.
package kd.bos.entity;

public class EntryType extends EntityType {
    private static final long serialVersionUID = 1L;

    public EntryType(String name) {
        super(name);
    }
}
