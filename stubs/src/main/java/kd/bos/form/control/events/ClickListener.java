// Stand-in of the Kingdee Cosmic platform: hears clicks on a button, label or field of a form.
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {
    default void click(EventObject evt) {
    }
}
