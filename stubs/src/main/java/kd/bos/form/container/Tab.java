// Stand-in of the Kingdee Cosmic platform: a tab container and its active page.
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Tab extends Control {
    private String activeTab;

    public void activeTab(String tabKey) {
        this.activeTab = tabKey;
    }
}
