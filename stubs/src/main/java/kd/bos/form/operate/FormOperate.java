// Stand-in of the Kingdee Cosmic platform: an operation being run on a form or list (source of the operation events).
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.IFormView;

public class FormOperate {
    private final String operateKey;
    private final String type;
    private final String entryKey;
    private final IFormView view;
    private final OperateOption option;
    private final ListSelectedRow listFocusRow;

    public FormOperate(String operateKey, String type, String entryKey, IFormView view, OperateOption option,
            ListSelectedRow listFocusRow) {
        this.operateKey = operateKey;
        this.type = type;
        this.entryKey = entryKey;
        this.view = view;
        this.option = option;
        this.listFocusRow = listFocusRow;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getType() {
        return type;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public ListSelectedRow getListFocusRow() {
        return listFocusRow;
    }
}
