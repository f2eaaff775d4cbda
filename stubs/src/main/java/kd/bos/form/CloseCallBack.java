// Stand-in of the Kingdee Cosmic platform: which plug-in of the parent form hears that a child form closed.
package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

public class CloseCallBack {
    private final Object plugin;
    private final String controllerClassName;
    private final String actionId;

    public CloseCallBack(IFormPlugin plugin, String actionId) {
        this.plugin = plugin;
        this.controllerClassName = plugin == null ? null : plugin.getClass().getName();
        this.actionId = actionId;
    }

    public CloseCallBack(String controllerClassName, String actionId) {
        this.plugin = null;
        this.controllerClassName = controllerClassName;
        this.actionId = actionId;
    }

    public String getControllerClassName() {
        return controllerClassName;
    }

    public String getActionId() {
        return actionId;
    }

    /** The plug-in instance given, or null when only a class name was given. */
    public Object getPlugin() {
        return plugin;
    }
}
