/*
 * Marks an item's place in a timeline; TimeLineItemModel holds one, null until set.
 */
package kd.data.idi.data.show;

/**
 * 时间线项的位置标记
 */
public enum TimeLineFlag {
    First,
    Lastest
}
