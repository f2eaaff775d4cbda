// Stand-in of the Kingdee Cosmic platform: a plug-in registration (class name) of a form.
package kd.bos.entity.plugin;

public class Plugin {
    private String className;
    private int type;
    private boolean enabled = true;

    public Plugin() {
    }

    public Plugin(String className) {
        this.className = className;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
