/*
 * Marker item with no content of its own; only its row type is set.
 */
package kd.data.idi.data.show;

/**
 * 行状态标志item
 */
public class RowItemModel extends ItemModel {

    public RowItemModel() {
        this.type = ItemTypeEnum.ROW.getType();
    }
}
