// Stand-in of the Kingdee Cosmic platform: hears changes of the selected rows of an entry grid.
package kd.bos.form.control.events;

public interface SelectRowsEventListener {
    void selectRowsChange(SelectRowsEvent evt);
}
