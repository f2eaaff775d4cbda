// Stand-in of the Kingdee Cosmic platform: the grid of a list (its rows and the selected ones).
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;

public class BillList extends Control {
    public ListSelectedRowCollection getSelectedRows() {
        return ((IListView) view).getSelectedRows();
    }

    public void refresh() {
        ((IListView) view).refresh();
    }
}
