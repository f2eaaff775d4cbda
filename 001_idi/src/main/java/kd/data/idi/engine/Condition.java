package kd.data.idi.engine;

/**
 * 自定义关联单据的一个匹配参数：目标单字段与源单取值
 */
class Condition {
    /** 目标单字段 */
    String targetPropName;
    /** 目标单字段是否分录字段 */
    boolean targetIsEntry;
    /** 源单字段是否分录字段 */
    boolean srcIsEntry;
    /** 源单取值 */
    Object srcValue;
}
