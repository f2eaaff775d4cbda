// Stand-in of the Kingdee Cosmic platform: a drop-down field with its items (value and caption).
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.ValueMapItem;

public class ComboProp extends FieldProp {
    private static final long serialVersionUID = 1L;
    private final List<ValueMapItem> comboItems = new ArrayList<>();

    public ComboProp() {
        super(String.class);
        setDefaultValue("");
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }

    public void addItem(String value, String caption) {
        comboItems.add(new ValueMapItem(value, new LocaleString(caption)));
    }

    /** Caption of the item with this value; the value itself when there is no such item. */
    public String getItemByName(String value) {
        for (ValueMapItem item : comboItems) {
            if (item.getValue().equals(value)) {
                return item.getName().toString();
            }
        }
        return value;
    }
}
