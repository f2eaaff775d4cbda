// Stand-in of the Kingdee Cosmic platform: the kind of a message box.
package kd.bos.form;

public enum MessageTypes {
    Default
}
