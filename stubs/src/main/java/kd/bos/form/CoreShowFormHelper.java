// Stand-in of the Kingdee Cosmic platform: builds show parameters of lists (the core variant of ShowFormHelper).
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class CoreShowFormHelper extends ShowFormHelper {
    private CoreShowFormHelper() {
    }

    /** A tree lookup list (F7) of the entity. */
    public static ListShowParameter createShowListForm(String entityNumber, boolean isMultiSelect) {
        ListShowParameter p = ShowFormHelper.createShowListForm(entityNumber, isMultiSelect);
        p.setFormId("bos_treelistf7");
        return p;
    }
}
