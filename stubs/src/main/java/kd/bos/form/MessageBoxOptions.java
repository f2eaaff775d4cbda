// Stand-in of the Kingdee Cosmic platform: the buttons of a confirmation box.
package kd.bos.form;

public enum MessageBoxOptions {
    OKCancel, YesNo
}
