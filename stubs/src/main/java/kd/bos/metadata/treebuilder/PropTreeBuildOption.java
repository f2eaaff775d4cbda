// Stand-in of the Kingdee Cosmic platform: options of the field tree of an entity (base-data fields list their own
// fields; by default only fields stored in the database).
package kd.bos.metadata.treebuilder;

public class PropTreeBuildOption {
    private boolean onlyPhysicsField = true;

    public boolean isIncludeRefProps() {
        return true;
    }

    public boolean isOnlyPhysicsField() {
        return onlyPhysicsField;
    }

    public void setOnlyPhysicsField(boolean onlyPhysicsField) {
        this.onlyPhysicsField = onlyPhysicsField;
    }
}
