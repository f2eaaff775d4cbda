/*
 * Lists the kinds of checks that can be configured. Each kind has a stored code string, a bridge
 * that loads its display name and an enabled flag. Two lookups use the code. convertFromMatchType
 * matches it exactly and returns the constant. containsType ignores case and only reports whether
 * the code exists.
 */
package kd.data.idi.data;


public enum MatchType {
    /**
     * The arguments are the code, the name bridge (default text, resource key, project) and the
     * enabled flag.
     */
    LINKUP_BILL("linkup_bill", new IDIEnumLoadKDStringBridge("单据检查", "IDIMatchType_linkup_bill", "data-idi-core"), true),
    NEWS("news", new IDIEnumLoadKDStringBridge("新闻类","IDIMatchType_news", "data-idi-core"), true),
    ALARM("alarm", new IDIEnumLoadKDStringBridge("事件重复","IDIMatchType_alarm", "data-idi-core"), true),
    GENERALLEDGER("general_ledger", new IDIEnumLoadKDStringBridge("账表查询类","IDIMatchType_general_ledger", "data-idi-core"), true),
    FUTURE("future", new IDIEnumLoadKDStringBridge("未来计划展示","IDIMatchType_future", "data-idi-core"), true),
    KEYWORD("keyword", new IDIEnumLoadKDStringBridge("敏感词检测","IDIMatchType_keyword", "data-idi-core"), true),
    INVOICE("invoice", new IDIEnumLoadKDStringBridge("票据检查","IDIMatchType_invoice", "data-idi-core"), true),
    /**
     * BUDGET and FASINDEX are the only constants built with enable set to false.
     */
    BUDGET("budget", new IDIEnumLoadKDStringBridge("预算查询","IDIMatchType_budget", "data-idi-core"), false),
    LOGISTICSINFORMATION("logistics_information", new IDIEnumLoadKDStringBridge("物流信息查询","IDIMatchType_logistics_information", "data-idi-core"), true),
    BILLFLOW("billflow", new IDIEnumLoadKDStringBridge("上下游关键单据节点","IDIMatchType_billflow", "data-idi-core"), true),
    STATISTICS("statistics", new IDIEnumLoadKDStringBridge("数据统计及展示","IDIMatchType_statistics", "data-idi-core"), true),
    FASINDEX("fasindex", new IDIEnumLoadKDStringBridge("指标查询","IDIMatchType_fasindex", "data-idi-core"), false),
    ATTACHMENT("attachment", new IDIEnumLoadKDStringBridge("附件检查","IDIMatchType_attachment", "data-idi-core"), true),
    AIATTACHMENT("aiattachment", new IDIEnumLoadKDStringBridge("AI附件检查","IDIMatchType_aiattachment", "data-idi-core"), true),
    ;

    private String type;
    private IDIEnumLoadKDStringBridge bridge;
    private boolean enable;

    MatchType(String type, IDIEnumLoadKDStringBridge bridge, boolean enable){
        this.type = type;
        this.bridge = bridge;
        this.enable = enable;
    }

    public String getType() {
        return type;
    }

    /**
     * The name is loaded through the bridge on every call rather than cached in the constant.
     */
    public String getName(){
        return bridge.loadKDString();
    }

    public boolean isEnable() {
        return enable;
    }

    /**
     * The comparison is case-sensitive: "invoice" returns INVOICE, while "Invoice" or null returns
     * null.
     */
    public static MatchType convertFromMatchType(String type) {
        if (type != null) {
            for (MatchType e : MatchType.values()) {
                if (type.equals(e.type)) {
                    return e;
                }
            }
        }
        return null;
    }

    /**
     * Uses equalsIgnoreCase, so "INVOICE" returns true here even though
     * convertFromMatchType("INVOICE") returns null. A true result does not guarantee that the
     * conversion succeeds.
     */
    public static boolean containsType(String type){
        if (type != null) {
            for (MatchType e : MatchType.values()) {
                if (type.equalsIgnoreCase(e.type)) {
                    return true;
                }
            }
        }
        return false;
    }


}
