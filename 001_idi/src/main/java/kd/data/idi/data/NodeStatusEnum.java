package kd.data.idi.data;

/**
 * 时间线节点状态
 */
public enum NodeStatusEnum {
    /** 已完成 */
    PAST,
    /** 当前节点 */
    NOW,
    /** 未到达 */
    FUTURE
}
