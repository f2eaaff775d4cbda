// Stand-in of the Kingdee Cosmic platform: a toolbar (items, upload).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class Toolbar extends Control {
    private final List<UploadListener> uploadListeners = new ArrayList<>();

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    /** Files uploaded through the toolbar: upload, then (unless cancelled) afterUpload. */
    public boolean fireUpload(Object[] urls) {
        UploadEvent evt = new UploadEvent(this, urls);
        for (UploadListener l : new ArrayList<>(uploadListeners)) {
            l.upload(evt);
        }
        if (evt.isCancel()) {
            return false;
        }
        for (UploadListener l : new ArrayList<>(uploadListeners)) {
            l.afterUpload(evt);
        }
        return true;
    }
}
