// Stand-in of the Kingdee Cosmic platform: the editor of a combo field; plug-ins may replace its options.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {
    private List<ComboItem> comboItems;

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems == null ? null : new ArrayList<>(comboItems);
    }
}
