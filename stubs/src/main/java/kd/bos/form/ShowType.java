// Stand-in of the Kingdee Cosmic platform: how a form is shown (modal dialog, new tab, ...).
package kd.bos.form;

public enum ShowType {
    Modal, MainNewTabPage
}
