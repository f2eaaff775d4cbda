/*
 * Two data types for news checks, each with a lowercase string key returned by getType.
 */
package kd.data.idi.data;

/**
 * 新闻类检查项的数据类型，类型加 "_url" 为系统参数中的默认服务地址
 */
public enum NewsType {
    /** 新闻舆情 */
    NEWS("news"),
    /** 工商信息 */
    BUSINFO("businfo");

    private final String type;

    NewsType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
