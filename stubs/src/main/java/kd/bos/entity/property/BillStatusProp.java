// Stand-in of the Kingdee Cosmic platform: the bill status field.
package kd.bos.entity.property;

public class BillStatusProp extends ComboProp {
    private static final long serialVersionUID = 1L;

    public BillStatusProp() {
        addItem("A", "暂存");
        addItem("B", "已提交");
        addItem("C", "已审核");
    }
}
