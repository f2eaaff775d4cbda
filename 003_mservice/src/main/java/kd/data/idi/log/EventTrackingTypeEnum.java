package kd.data.idi.log;

/**
 * 埋点的调用场景
 */
public enum EventTrackingTypeEnum {
    /** 共享中心 */
    SSC,
    /** 移动端 */
    MOBILE,
    /** 单据浮层（高亮） */
    LIGHT
}
