/*
 * Config for a news-type check: the data sources to query, the name of the field that supplies the
 * keyword, and the catalogs of business information to show. extractProperties adds the keyword
 * field name to a set the caller passes in.
 */
package kd.data.idi.data;

import java.util.List;
import java.util.Set;

/**
 * 新闻类检查项配置
 */
public class NewsConfig {

    /**
     * 查询的数据类型及地址、条数
     */
    private List<NewsInfo> newsType;

    /**
     * 关键词取值字段
     */
    private String filedName;

    /**
     * 工商信息展示的目录，见 BusinessCatalogs
     */
    private List<String> businessCatalogs;

    public List<NewsInfo> getNewsType() {
        return newsType;
    }

    public void setNewsType(List<NewsInfo> newsType) {
        this.newsType = newsType;
    }

    public String getFiledName() {
        return filedName;
    }

    public void setFiledName(String filedName) {
        this.filedName = filedName;
    }

    public List<String> getBusinessCatalogs() {
        return businessCatalogs;
    }

    public void setBusinessCatalogs(List<String> businessCatalogs) {
        this.businessCatalogs = businessCatalogs;
    }

    /**
     * Adds filedName only when it is non-null and non-empty; billType is not read, and a name
     * already in the set is kept once by the Set.
     */
    public void extractProperties(Set<String> varSet, String billType) {
        if (filedName != null && !filedName.isEmpty()) {
            varSet.add(filedName);
        }
    }
}
