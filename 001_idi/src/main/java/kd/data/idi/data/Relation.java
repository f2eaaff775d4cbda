/*
 * Four relations between a source bill and a target bill in a bill check, each with a lowercase
 * key; typeToRelation turns a stored key back into a constant.
 */
package kd.data.idi.data;

/**
 * 单据检查中源单与目标单的关系
 */
public enum Relation {
    /** 自身单据 */
    SELF("self"),
    /** 自定义查找规则 */
    CUSTOM("custom"),
    /** BOTP 上游单据 */
    BOTP("botp"),
    /** 下游单据 */
    LINKDOWN("linkdown");

    private final String type;

    Relation(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * Matches ignoring case, so "BOTP" and "botp" both give BOTP; null or an unknown key returns
     * null.
     */
    public static Relation typeToRelation(String type) {
        if (type != null) {
            for (Relation e : Relation.values()) {
                if (type.equalsIgnoreCase(e.type)) {
                    return e;
                }
            }
        }
        return null;
    }
}
