// Stand-in of the Kingdee Cosmic platform: hears files uploaded through a toolbar or upload control.
package kd.bos.form.control.events;

public interface UploadListener {
    default void upload(UploadEvent evt) {
    }

    default void afterUpload(UploadEvent evt) {
    }
}
