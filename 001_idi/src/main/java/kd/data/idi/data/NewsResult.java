/*
 * Result of a news-type check: a list of news items and a list of companies, both null until set.
 */
package kd.data.idi.data;

import java.util.List;

/**
 * 新闻类检查项结果
 */
public class NewsResult {

    private List<News> newsList;
    private List<Company> companyList;

    public List<News> getNewsList() {
        return newsList;
    }

    public void setNewsList(List<News> newsList) {
        this.newsList = newsList;
    }

    public List<Company> getCompanyList() {
        return companyList;
    }

    public void setCompanyList(List<Company> companyList) {
        this.companyList = companyList;
    }
}
