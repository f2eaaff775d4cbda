// Stand-in of the Kingdee Cosmic platform: hears clicks on the F7 button of a filter grid's value.
package kd.bos.form.control.events;

public interface FilterGridF7ClickListener {
    void filterGridF7Click(FilterGridF7ClickEvent e);
}
