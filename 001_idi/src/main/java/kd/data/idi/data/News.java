/*
 * Plain mutable record of one news item: title, keyword, link, source, type, publish time and
 * insert time. Every field is a string with no parsing or checks, and each stays null until its
 * setter is called.
 */
package kd.data.idi.data;

/**
 * 一条新闻
 */
public class News {

    private String title;
    private String keyword;
    private String newsUrl;
    private String newsSource;
    private String newsType;
    /**
     * Times are held as text in whatever form the setter received, so sorting or comparing them
     * needs parsing by the caller.
     */
    private String publishTime;
    private String insertTime;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public String getNewsUrl() {
        return newsUrl;
    }

    public void setNewsUrl(String newsUrl) {
        this.newsUrl = newsUrl;
    }

    public String getNewsSource() {
        return newsSource;
    }

    public void setNewsSource(String newsSource) {
        this.newsSource = newsSource;
    }

    public String getNewsType() {
        return newsType;
    }

    public void setNewsType(String newsType) {
        this.newsType = newsType;
    }

    public String getPublishTime() {
        return publishTime;
    }

    public void setPublishTime(String publishTime) {
        this.publishTime = publishTime;
    }

    public String getInsertTime() {
        return insertTime;
    }

    public void setInsertTime(String insertTime) {
        this.insertTime = insertTime;
    }
}
