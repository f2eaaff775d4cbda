// Stand-in of the Kingdee Cosmic platform: hears clicks on rows of an entry grid.
package kd.bos.form.control.events;

public interface RowClickEventListener {
    default void entryRowClick(RowClickEvent evt) {
    }
}
