// Stand-in of the Kingdee Cosmic platform: the base of plug-ins of base-data edit forms.
package kd.bos.base;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractBasePlugIn extends AbstractFormPlugin {
}
