/*
 * One data source for a news check, held as three strings; newsCount is text, so callers must
 * parse it before using it as a number.
 */
package kd.data.idi.data;

/**
 * 新闻类检查项的一种数据来源：类型（见 NewsType）、服务地址（空时取系统参数）、条数
 */
public class NewsInfo {

    private String newsType;
    private String url;
    private String newsCount;

    public String getNewsType() {
        return newsType;
    }

    public void setNewsType(String newsType) {
        this.newsType = newsType;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getNewsCount() {
        return newsCount;
    }

    public void setNewsCount(String newsCount) {
        this.newsCount = newsCount;
    }
}
