// Stand-in of the Kingdee Cosmic platform: a custom (front-end) control; the data sent to it is kept in order.
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

public class CustomControl extends Control {
    private final List<Object> sentData = new ArrayList<>();

    public void setData(Object data) {
        sentData.add(data instanceof Map ? new java.util.LinkedHashMap<>((Map<?, ?>) data) : data);
    }

    /** Everything sent to the control so far, oldest first. */
    public List<Object> getSentData() {
        return sentData;
    }
}
