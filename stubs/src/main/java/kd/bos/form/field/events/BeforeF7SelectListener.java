// Stand-in of the Kingdee Cosmic platform: hears a base-data field's F7 lookup before its list opens.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent evt);
}
