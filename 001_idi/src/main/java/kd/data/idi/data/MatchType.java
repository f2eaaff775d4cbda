package kd.data.idi.data;

import kd.data.idi.constant.MultiLangEnumBridge;

public enum MatchType {
    LINKUP_BILL("linkup_bill", new MultiLangEnumBridge("单据检查", "IDIMatchType_linkup_bill", "data-idi-core"), true),
    NEWS("news", new MultiLangEnumBridge("新闻类","IDIMatchType_news", "data-idi-core"), true),
    ALARM("alarm", new MultiLangEnumBridge("事件重复","IDIMatchType_alarm", "data-idi-core"), true),
    GENERALLEDGER("general_ledger", new MultiLangEnumBridge("账表查询类","IDIMatchType_general_ledger", "data-idi-core"), true),
    FUTURE("future", new MultiLangEnumBridge("未来计划展示","IDIMatchType_future", "data-idi-core"), true),
    KEYWORD("keyword", new MultiLangEnumBridge("敏感词检测","IDIMatchType_keyword", "data-idi-core"), true),
    INVOICE("invoice", new MultiLangEnumBridge("票据检查","IDIMatchType_invoice", "data-idi-core"), true),
    BUDGET("budget", new MultiLangEnumBridge("预算查询","IDIMatchType_budget", "data-idi-core"), false),
    LOGISTICSINFORMATION("logistics_information", new MultiLangEnumBridge("物流信息查询","IDIMatchType_logistics_information", "data-idi-core"), true),
    BILLFLOW("billflow", new MultiLangEnumBridge("上下游关键单据节点","IDIMatchType_billflow", "data-idi-core"), true),
    STATISTICS("statistics", new MultiLangEnumBridge("数据统计及展示","IDIMatchType_statistics", "data-idi-core"), true),
    FASINDEX("fasindex", new MultiLangEnumBridge("指标查询","IDIMatchType_fasindex", "data-idi-core"), false),
    ATTACHMENT("attachment", new MultiLangEnumBridge("附件检查","IDIMatchType_attachment", "data-idi-core"), true),
    AIATTACHMENT("aiattachment", new MultiLangEnumBridge("AI附件检查","IDIMatchType_aiattachment", "data-idi-core"), true),
    ;

    private String type;
    private MultiLangEnumBridge bridge;
    private boolean enable;

    MatchType(String type, MultiLangEnumBridge bridge, boolean enable){
        this.type = type;
        this.bridge = bridge;
        this.enable = enable;
    }

    public String getType() {
        return type;
    }

    public String getName(){
        return bridge.loadKDString();
    }

    public boolean isEnable() {
        return enable;
    }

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
