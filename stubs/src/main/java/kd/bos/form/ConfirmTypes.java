// Stand-in of the Kingdee Cosmic platform: the kind of a confirmation box.
package kd.bos.form;

public enum ConfirmTypes {
    Default
}
