// Stand-in of the Kingdee Cosmic platform: an image whose url a plug-in sets.
package kd.bos.form.control;

public class Image extends Control {
    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
