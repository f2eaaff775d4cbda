// Stand-in of the Kingdee Cosmic platform: hears clicks on nodes of a tree view.
package kd.bos.form.control.events;

public interface TreeNodeClickListener {
    default void treeNodeClick(TreeNodeEvent e) {
    }
}
