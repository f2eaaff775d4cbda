package kd.data.idi.data;

/**
 * 时间线节点之间连线的状态
 */
public enum NodeLineStatusEnum {
    /** 已完成 */
    COMPLETE,
    /** 计划中 */
    PLAN
}
