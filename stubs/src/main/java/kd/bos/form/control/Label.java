// Stand-in of the Kingdee Cosmic platform: a label whose text a plug-in sets.
package kd.bos.form.control;

public class Label extends Control {
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
