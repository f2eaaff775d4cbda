/*
 * Maps stored type strings to enum constants.
 */
package kd.data.idi.decision.constant;

/**
 * 扩展检查项类型的实现方式
 */
public enum DecisionExtType {
    /** 微服务接口 */
    MSERVICE("mservice"),
    /** 插件 */
    PLUGIN("plugin");

    private final String type;

    DecisionExtType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * Exact, case-sensitive match on the stored string. Unknown or null input returns null, so an
     * ExtDecisionInfo can hold a null extType.
     */
    public static DecisionExtType convertFromType(String type) {
        for (DecisionExtType e : values()) {
            if (e.type.equals(type)) {
                return e;
            }
        }
        return null;
    }
}
