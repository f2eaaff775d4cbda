// Stand-in of the Kingdee Cosmic platform: the view of a list.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    void refresh();

    ListSelectedRowCollection getSelectedRows();
}
