// Stand-in of the Kingdee Cosmic platform: the editor control of a field.
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    /** The field's property in the form's entity. */
    public IDataEntityProperty getProperty() {
        if (view == null || !(view.getModel() instanceof AbstractFormDataModel)) {
            return null;
        }
        return ((AbstractFormDataModel) view.getModel()).getDataEntityType().findProperty(key);
    }
}
