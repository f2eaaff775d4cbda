/*
 * Runs a news-type check item for one bill. It first checks the start condition and the disclaimer
 * switch. It then reads a keyword from a configured bill field and fetches news over HTTP and
 * business records through the company API. Both lists go into one NewsResult, which is cached
 * under a murmur3 hash of the serialized NewsConfig plus the keyword, so changing either the
 * config or the keyword selects a different cache entry. Cached and fresh results both pass
 * through checkNewsList, which trims the news list to the configured count.
 */
package kd.data.idi.engine;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Charsets;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.tenant.TenantInfo;
import kd.bos.util.StringUtils;
import kd.data.idi.api.external.impl.CompanyApiAbutmentImpl;
import kd.data.idi.api.external.impl.CompanyParam;
import kd.data.idi.api.external.impl.UrlParam;
import kd.data.idi.data.Company;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.IDICondition;
import kd.data.idi.data.News;
import kd.data.idi.data.NewsConfig;
import kd.data.idi.data.NewsInfo;
import kd.data.idi.data.NewsResult;
import kd.data.idi.data.NewsType;
import kd.data.idi.data.SchemaContext;
import kd.data.idi.data.show.BusinessCatalogs;
import kd.data.idi.util.IDIDisclaimerUtil;
import kd.data.idi.util.IDIHttpUtils;
import kd.data.idi.util.IDIJSONUtils;
import kd.data.idi.util.MetadataUtil;

public class NewsExecutor extends SelectDecisionExecutor implements DecisionExecutor {

    /**
     * Produces the DecisionResult for the check item. Status "empty" means the start condition
     * failed and "warnning" means the disclaimer switch is off. It returns null when there is no
     * news config or news type list, and throws KDBizException when no keyword can be read.
     */
    @Override
    public DecisionResult execute(SchemaContext context, Decision decision) {

        // 判断启动条件
        IDICondition startCondition = decision.getStartCondition();
        // The default row 0 changes only when the start condition matched inside an entry;
        // getKeyword then reads the keyword from that same row.
        int matchEntryIndex = 0;
        String startConditionEntry = null;
        if (startCondition != null && StringUtils.isNotEmpty(startCondition.getScript())) {
            StartConditionParam param = new StartConditionParam(context.getSelfBill(),
                    context.getSrcEntityType(), startCondition,true);
            if (!checkStartCondition(param)) {
                DecisionResult result = new DecisionResult();
                result.setStatus("empty");
                result.setDecision(decision);
                result.setShowText(String.format(ResManager.loadKDString("%s : 启动条件不满足", "GeneralLedgerExecutor_7",
                        "data-idi-core", new Object[0]), decision.getName()));
                return result;
            }
            startConditionEntry = param.getStartEntry();
            if (StringUtils.isNotEmpty(startConditionEntry)) {
                // Only the first matched row is used, even when several entry rows satisfy the
                // condition.
                matchEntryIndex = param.getMatchEntryIndexList().get(0);
            }
        }

        // This check runs after the start condition, so a bill whose condition fails reports
        // "empty" even while the feature is switched off.
        if (!IDIDisclaimerUtil.disclaimerStatus()){
            DecisionResult decisionResult = new DecisionResult();
            decisionResult.setShowText(ResManager.loadKDString("因为数据安全问题，功能暂时关闭，请联系系统管理员重新启用检查项类型为“新闻类”的检查项，如已启用则需先禁用再启用。"
                    ,"NewsExecutor_6", "data-idi-core", new Object[0]));
            decisionResult.setStatus("warnning");
            decisionResult.setDecision(decision);
            return decisionResult;
        }

        NewsConfig newsConfig = decision.getNews();
        if (newsConfig == null) {
            SchemaExecutorLogger.info("newsConfig is empty");
            // Returns null here, not a DecisionResult.
            return null;
        }
        List<NewsInfo> urlList = newsConfig.getNewsType();
        if (urlList == null || urlList.isEmpty()) {
            return null;
        }
        // Each URL is null when its type is absent from the config, and a null URL skips that
        // request further down.
        String newsUrl = findUrlByType(urlList, NewsType.NEWS.getType());
        String companyUrl = findUrlByType(urlList, NewsType.BUSINFO.getType());
        String keyword = getKeyword(context, newsConfig.getFiledName(), startConditionEntry, matchEntryIndex);
        if (StringUtils.isEmpty(keyword)) {
            SchemaExecutorLogger.info("keyword is empty");
            throw new KDBizException(ResManager.loadKDString("关键词字段值为空", "NewsExecutor_1",
                    "data-idi-core", new Object[0]));
        }
        // The int hashCode of the config JSON is prefixed to the keyword. For example, a hashCode
        // of -123 and keyword "ABC" give "-123ABC". That string is hashed with 32-bit murmur3
        // (seed 0), and HashCode.toString yields 8 lowercase hex characters as the key.
        String keyContent = IDIJSONUtils.toJsonString(newsConfig).hashCode() + keyword;
        HashFunction hf = Hashing.murmur3_32(0);
        String cacheKey = hf.hashString(keyContent, Charsets.UTF_8).toString();

        DecisionResult decisionResult = new DecisionResult();
        decisionResult.setDecision(decision);

        String cacheJson = CacheManager.get("news", cacheKey);
        SchemaExecutorLogger.info("news cache:" + cacheJson);
        if (StringUtils.isNotEmpty(cacheJson)) {
            NewsResult newsResult = IDIJSONUtils.cast(cacheJson, NewsResult.class);
            // A cached result may hold lists for types the current config no longer has, so those
            // lists are cleared before returning.
            if (StringUtils.isEmpty(newsUrl)) {
                newsResult.setNewsList(null);
            }
            if (StringUtils.isEmpty(companyUrl)) {
                newsResult.setCompanyList(null);
            }
            // The cache holds the untrimmed list (see the put below), so trimming is reapplied on
            // every cache hit.
            checkNewsList(newsConfig, newsResult);
            decisionResult.setNewsResult(newsResult);
            return decisionResult;
        }

        NewsResult newsResult = new NewsResult();
        if (!StringUtils.isEmpty(newsUrl)) {
            newsResult.setNewsList(getNews(newsUrl, keyword));
        }
        if (!StringUtils.isEmpty(companyUrl)) {
            newsResult.setCompanyList(getCompany(companyUrl, keyword, newsConfig.getBusinessCatalogs()));
        }

        //只有新闻和工商信息都有数据时才写入缓存，否则下次重新请求
        if (newsResult.getCompanyList() != null && !newsResult.getCompanyList().isEmpty() && newsResult.getNewsList() != null
                && !newsResult.getNewsList().isEmpty()) {
            // The result is stored before checkNewsList trims it. If only one of the two types is
            // configured, the other list stays null, so nothing is cached and every run requests
            // again.
            CacheManager.put("news", cacheKey, IDIJSONUtils.toJsonString(newsResult));
        }

        checkNewsList(newsConfig, newsResult);
        decisionResult.setNewsResult(newsResult);
        return decisionResult;
    }
    
    /**
    * 根据配置的新闻数量截取 newsList
    */
    private void checkNewsList(NewsConfig newsConfig, NewsResult newsResult) {
        // Trims in place on newsResult. A null or empty list is left untouched.
        List<News> newsList = newsResult.getNewsList();
        if (newsList == null || newsList.isEmpty()) {
            return;
        }
    
        String countStr = findNewsCountByType(newsConfig.getNewsType(), NewsType.NEWS.getType());
        // The default is 2 when no news entry exists, or when the count is not numeric or fails to
        // parse. For example, 5 items with count "3" keep the first 3, and count "0" leaves an
        // empty list.
        int count = 2;
        if (StringUtils.isNumericString(countStr)){
            try {
                count = Integer.parseInt(countStr);
            } catch (Throwable e) {
                //NOSONAR
            }
        }
        if (newsList.size() > count) {
            // subList returns a view backed by the fetched list, not a copy.
            newsList = newsList.subList(0, count);
        }
        newsResult.setNewsList(newsList);
    }
    
    /**
     * 根据 newsType 找到 newsCount
     */
    private String findNewsCountByType(List<NewsInfo> urlList, String newsType) {
        // The first entry whose type matches wins, and "2" is the fallback when none matches.
        for (NewsInfo e : urlList) {
            if (newsType.equals(e.getNewsType())) {
                return e.getNewsCount();
            }
        }
        return "2";
    }
    
    /**
    * 获取关键词
    */
    private String getKeyword(SchemaContext context, String fieldName, String startConditionEntry, int matchEntryIndex) {

        // A null return makes execute throw the same "keyword empty" error.
        if (StringUtils.isEmpty(fieldName)) {
            return null;
        }
        DynamicObject billObj = ExecutorHelper.getSelfBill(context);
        Object fieldValue = ExecutorHelper.getValueAndNameByName(billObj, fieldName, false).getValue();
        if (fieldValue == null) {
            throw new KDBizException(ResManager.loadKDString("关键词字段值为空", "NewsExecutor_1",
                "data-idi-core", new Object[0]));
        }

        //分录字段，根据初始条件分录，选择实际的分录索引
        if (fieldValue instanceof List) {
            // Finds which entry the keyword field belongs to, so its row can be lined up with the
            // start-condition row.
            Map<String, String> entryInfoMap = MetadataUtil.getEntryMapByScriptStr(context.getSrcEntityType(), fieldName);
            String fieldEntry = entryInfoMap.get("entryKey");
            // The matched row is reused only when the keyword field lives in the same entry as the
            // start condition; otherwise row 0 is used. Example: a condition matched on row 2 of
            // entry A selects row 2 when the field is in A, and row 0 when it is in B.
            int fieldEntryIndex = fieldEntry.equals(startConditionEntry) ? matchEntryIndex : 0;

            List objs = (List) fieldValue;
            // An empty row list also lands here (0 >= 0), so the value becomes null and the method
            // throws below.
            if(fieldEntryIndex >= objs.size()){ //启动条件匹配的分录索引超出关键词字段的分录行数
                SchemaExecutorLogger.info("index of start condition entry large than index of key word entry");
                fieldValue = null;
            }else {
                fieldValue = objs.size() > 0 ? objs.get(fieldEntryIndex) : null;
            }
        }
        if (fieldValue != null) {
            // Reference values yield their "name" property; any other value uses toString.
            if (fieldValue instanceof DynamicObject) {
                return ((DynamicObject) fieldValue).getString("name");
            } else {
                return fieldValue.toString();
            }
        }

        throw new KDBizException(ResManager.loadKDString("关键词字段值为空", "NewsExecutor_1",
            "data-idi-core", new Object[0]));
    }

    /**
    * 根据type 找到对应的url
    */
    private String findUrlByType(List<NewsInfo> urlList, String newsType) {
        // hasConfig tells "type configured without a URL" apart from "type not configured at all".
        boolean hasConfig = false;
        String matchUrl = null;
        for (NewsInfo e : urlList) {
            if (newsType.equals(e.getNewsType())) {
                hasConfig = true;
                // The first non-empty URL among entries of this type is kept; later ones are
                // ignored.
                if (StringUtils.isNotEmpty(e.getUrl()) && StringUtils.isEmpty(matchUrl)) {
                    matchUrl = e.getUrl();
                }
            }
        }
        if (hasConfig) {
            if (StringUtils.isEmpty(matchUrl)) {
                // The fallback reads parameter "<type>_url" from ParamFactory, which may itself be
                // null.
                matchUrl = ParamFactory.getString(newsType + "_url");
            }
            return matchUrl;
        }
        return null;
    }

    /**
    * 请求新闻
    */
    private List<News> getNews(String url, String keyword) {

        // Request body: the keyword, fixed lists under "cls.label" and "sa", and the tenant fields
        // added by putTenantInfo.
        Map<String, Object> params = new HashMap<>();
        params.put("keyWord", keyword);
        params.put("cls.label", Arrays.asList(0, 1));
        params.put("sa", Arrays.asList(0, 1, 2));
        putTenantInfo(params);
        
        try {
            String paramJson = IDIJSONUtils.toJsonString(params);
            SchemaExecutorLogger.info("getNews params: " + paramJson);
            long start = System.currentTimeMillis();
            // Both timeouts come from idi_param_config, with defaults of 5000 and 180000.
            int timeOut = ParamFactory.getTimeOut();
            int readOut = ParamFactory.getReadTimeOut();
            String resp = IDIHttpUtils.sendHttpRequestByPost(url,JSONObject.toJSONString(params),timeOut,readOut);
            long end = System.currentTimeMillis();
            SchemaExecutorLogger.info(String.format("getNews takes time: %sms", (end - start)));
            SchemaExecutorLogger.info("getNews resp: " + resp);
    
            // A null result leaves newsList null, which also keeps this result out of the cache.
            if (StringUtils.isEmpty(resp)) { return null; }
            
            NewsQueryResult newsQueryResult = IDIJSONUtils.cast(resp, NewsQueryResult.class);
            return newsQueryResult == null ? null : toNews(newsQueryResult.getData());
        }catch (Exception e){
            throw new KDBizException(e, new ErrorCode("", ResManager.loadKDString("新闻查询异常", "NewsExecutor_3",
                    "data-idi-core", new Object[0])));
        }
    }

    /**
     * Queries business information for the keyword through CompanyApiAbutmentImpl, asking for the
     * given catalogs.
     */
    private List<Company> getCompany(String url, String keyword, List<String> businessCatalogs) {

        Map<String, Object> params = new HashMap<>();
        params.put("keyWord", keyword);
        // With no catalogs configured, only "state" is requested.
        if (businessCatalogs == null || businessCatalogs.isEmpty()) {
            businessCatalogs = new ArrayList<>();
            businessCatalogs.add("state");
        }

        //标签需要转换为新版的
        List<String> newBusinessCatalogs = new ArrayList<>(businessCatalogs.size() + 1);
        for (String catalog : businessCatalogs) {
            newBusinessCatalogs.add(BusinessCatalogs.newsCatalogChange(catalog));
        }
        if (!newBusinessCatalogs.contains("companyName")) { newBusinessCatalogs.add("companyName"); }

        params.put("catalog", newBusinessCatalogs);
        putTenantInfo(params);
        
        try {
            long start = System.currentTimeMillis();
            CompanyParam companyParam = CompanyParam.createCompanyParam(params);
            CompanyApiAbutmentImpl companyApiAbutment = new CompanyApiAbutmentImpl();
            // The endpoint is resolved from the "daas_company" entry by getUrlParam.
            UrlParam urlParam = companyApiAbutment.
                    getUrlParam("daas_company", null);
            String resp = companyApiAbutment.apiAction(urlParam, companyParam);
            long end = System.currentTimeMillis();
            SchemaExecutorLogger.info(String.format("getCompany takes time: %sms", (end - start)));
            SchemaExecutorLogger.info("getCompany resp: " + resp);
    
            if (StringUtils.isEmpty(resp)) { return null; }
            CompanyQueryResult queryResult = IDIJSONUtils.cast(resp, CompanyQueryResult.class);
            // The data array is deserialized straight into Company objects.
            return queryResult == null ? null : queryResult.getData();
        }catch (Exception e){
            throw new KDBizException(e,
                    new ErrorCode("", ResManager.loadKDString("工商信息查询异常", "NewsExecutor_5",
                            "data-idi-core", new Object[0])));
        }
    
    }
    
    /**
    * 保存租户信息
    */
    private void putTenantInfo(Map<String, Object> params) {
        // Sends the tenant id as client_company_id. The tenant name is used when AccountUtils
        // finds the tenant, and the id otherwise.
        RequestContext rc = RequestContext.get();
        params.put("client_company_id", rc.getTenantId());
        TenantInfo tenantInfo = AccountUtils.getTenantByid(rc.getTenantId());
        if (tenantInfo != null) {
            params.put("client_company_name", tenantInfo.getName());
        } else {
            params.put("client_company_name", rc.getTenantId());
        }
    }
    
    /**
    * 转换news
    */
    private List<News> toNews(List<Map<String, String>> data) {

        // A missing data array yields an empty list, not null. That still blocks caching, because
        // execute caches only non-empty lists.
        if (data == null) {
            return new ArrayList<>();
        }

        List<News> newsList = new ArrayList<>(data.size());
        // Each map is copied by fixed snake_case keys, and a missing key leaves that News field
        // null.
        for (Map<String, String> map : data) {
            News news = new News();
            news.setTitle(map.get("title"));
            news.setKeyword(map.get("keyword"));
            news.setNewsUrl(map.get("news_url"));
            news.setNewsSource(map.get("news_source"));
            news.setNewsType(map.get("news_type"));
            news.setPublishTime(map.get("publish_time"));
            news.setInsertTime(map.get("insert_time"));
            newsList.add(news);
        }
        return newsList;
    }

    /**
     * The JSON shape of the news response: "data" holds one string map per article, which toNews
     * converts.
     */
    protected static class NewsQueryResult {
        
        private List<Map<String, String>> data;
        private String status;
    
        public List<Map<String, String>> getData() {
            return data;
        }
    
        public void setData(List<Map<String, String>> data) {
            this.data = data;
        }
    
        public String getStatus() {
            return status;
        }
    
        public void setStatus(String status) {
            this.status = status;
        }
    }

    /**
     * The JSON shape of the company response, with "data" mapped directly to Company.
     */
    protected static class CompanyQueryResult {
        private List<Company> data;
        private String status;
    
        public List<Company> getData() {
            return data;
        }
    
        public void setData(List<Company> data) {
            this.data = data;
        }
    
        public String getStatus() {
            return status;
        }
    
        public void setStatus(String status) {
            this.status = status;
        }
    }
    
}
