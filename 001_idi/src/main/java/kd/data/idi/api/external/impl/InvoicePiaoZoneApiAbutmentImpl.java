/*
 * Queries an external invoice service for the invoices attached to one expense reimbursement,
 * fitting the external API abutment contract. getUrlParam builds the base URL and picks client
 * credentials, either from custom invoice parameters or from the cost-bearing company's invoice
 * cloud configuration, and validate then rejects a request missing any required piece. apiAction
 * sends the expense id with an access token, reusing one held in CacheManager under a key built
 * from the client id and fetching a new one through getToken when needed. parseResult turns the
 * response text into DynamicObjects and never returns null.
 */
package kd.data.idi.api.external.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.idi.api.external.IExternalApiAbutment;
import kd.data.idi.data.CustomInvoiceParamValue;
import kd.data.idi.engine.CacheManager;
import kd.data.idi.engine.ParamFactory;
import kd.data.idi.engine.SchemaExecutorLogger;
import kd.data.idi.exception.BizTipException;
import kd.data.idi.util.IDIEncryptUtils;
import kd.data.idi.util.IDIJSONUtils;
import kd.data.idi.util.InvoiceParser;

/**
 * 票证查询
 */
public class InvoicePiaoZoneApiAbutmentImpl implements IExternalApiAbutment<InvoicePiaoZoneParam, List<DynamicObject>> {

    /**
     * token缓存
     */
    private static final String TOKEN_KEY  = "invoice_cloud_token";
    /**
     * 签名
     */
    private static final String SIGN       = "sign";
    /**
     * 时间戳
     */
    private static final String TIMESTAMP  = "timestamp";

    /**
     * 报销单ID
     */
    private static final String EXPENSE_ID = "expenseId";

    /**
     * token缓存过期时间
     */
    private final static int EXPIRE_TIME = 129540;

    /**
     * The base URL comes from ParamFactory under the given number. A null config, a null bill
     * object and an empty cost company field all raise the same generic missing-configuration
     * message, and only the logged text tells them apart.
     */
    @Override public UrlParam getUrlParam(String number, AbutmentParam additionalConfig) {
        UrlParam urlParam = new UrlParam();

        String url = ParamFactory.getString(number);
        urlParam.setUrl(url);

        String errorMesg = ResManager.loadKDString("缺少API配置，请联系管理员维护。", "APIConfig_0", "data-idi-core", new Object[0]);
        if (additionalConfig == null) {
            SchemaExecutorLogger.error("InvoicePiaoZoneApiAbutmentImpl-param is null");
            throw new KDBizException(errorMesg);
        }

        // additionalConfig must be an AdditionalConfig; any other AbutmentParam type fails here
        // with a ClassCastException before any credential is chosen.
        AdditionalConfig config = (AdditionalConfig) additionalConfig;
        DynamicObject sourceBillObj = config.getDynamicBillObj();
        if (sourceBillObj == null) {
            SchemaExecutorLogger.error("InvoicePiaoZoneApiAbutmentImpl-param.dynamicBillObj is null");
            throw new KDBizException(errorMesg);
        }

        String costCompanyField = config.getCostCompanyField();
        if (StringUtils.isEmpty(costCompanyField)) {
            SchemaExecutorLogger.error("InvoicePiaoZoneApiAbutmentImpl-param.costCompanyField is null");
            throw new KDBizException(errorMesg);
        }

        // 获取费用承担公司
        DynamicObject costCompanyObject = (DynamicObject) sourceBillObj.get(costCompanyField);
        // The bill field named by costCompanyField must hold the cost-bearing company object,
        // since its id selects the stored invoice cloud configuration in the non-custom branch.
        if (costCompanyObject == null) {
            throw new KDBizException(ResManager.loadKDString("找不到费用承担公司信息", "IDIInvoicePiaoZoneHelper_16", "data-idi-core", new Object[0]));
        }

        SchemaExecutorLogger.info(ResManager.loadKDString("费用承担公司pkValue:%s", "IDIInvoicePiaoZoneHelper_11", "data-idi-core", new Object[0]), new Object[] { costCompanyObject.getPkValue() });

        // 使用自定义票夹参数
        if (config.isUseCustomInvoiceParam()) {
            // In custom mode the credentials come only from the CustomInvoiceParamValue, and the
            // company is used just for the log line above.
            CustomInvoiceParamValue cipv = config.getCustomInvoiceParamValue();
            if (cipv == null) {
                SchemaExecutorLogger.error("InvoicePiaoZoneApiAbutmentImpl-param.CustomInvoiceParamValue is null");
                throw new KDBizException(errorMesg);
            }

            // Unlike the generic KDBizException checks, an empty client id or secret raises a
            // BizTipException whose message names the missing parameter, "clientid" or "secret".
            if (StringUtils.isEmpty(cipv.getClientIdValue())) {
                throw new BizTipException(
                        String.format(ResManager.loadKDString("%s参数值为空，请检查票据检查的参数配置。", "InvoicePiaoZoneApiAbutmentImpl_0", "data-idi-core", new Object[0]), "clientid"));
            }

            if (StringUtils.isEmpty(cipv.getSecretValue())) {
                throw new BizTipException(
                        String.format(ResManager.loadKDString("%s参数值为空，请检查票据检查的参数配置。", "InvoicePiaoZoneApiAbutmentImpl_0", "data-idi-core", new Object[0]), "secret"));
            }

            urlParam.setCustomerKey(cipv.getClientIdValue());
            urlParam.setSecret(cipv.getSecretValue());
        } else {

            // 获取发票云配置客户Key和密钥
            DynamicObject resultObj = getInvoiceCloudConfig(costCompanyObject.getLong("id"));
            // A null result means no enabled configuration matched the company, whichever lookup
            // mode getInvoiceCloudConfig used.
            if (resultObj == null) {
                throw new KDBizException(ResManager.loadKDString("查不到费用承担公司的组织信息", "IDIInvoicePiaoZoneHelper_12", "data-idi-core", new Object[0]));
            }

            // The stored client_id and client_secret become the customer key and secret that
            // validate, getToken and the cache key rely on.
            String clientId = resultObj.get("client_id").toString();
            String clientSecret = resultObj.get("client_secret").toString();

            urlParam.setCustomerKey(clientId);
            urlParam.setSecret(clientSecret);
        }

        return urlParam;
    }

    /**
     * 获取发票云配置
     *
     * @param orgPk 组织ID
     */
    private DynamicObject getInvoiceCloudConfig(Long orgPk) {
        // Returns null when nothing matches. The mode is read from the er_stdconfig row with key
        // invoicecloud.configpattern: a trimmed value of "2" selects group mode, and a missing row
        // or any other value selects per-organization mode.
        DynamicObject config = null;
        // 获取配置模式
        DynamicObject queryOne = QueryServiceHelper.queryOne("er_stdconfig", "value", new QFilter[] { new QFilter("key", "=", "invoicecloud.configpattern") });

        boolean isGroup = false;
        if (queryOne != null) {
            String configParam = queryOne.getString("value");
            if (StringUtils.isNotEmpty(configParam) && "2".equals(configParam.trim())) {
                isGroup = true;
            }
        }

        if (isGroup) {
            // Group mode combines the base data visibility filter for orgPk with enable = true and
            // loads the candidates from the business data cache.
            QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("er_bd_kdinvoicecloudcfgct", orgPk);
            QFilter enableQFilter = new QFilter("enable", "=", Boolean.TRUE);
            Map<Object, DynamicObject> configMap = BusinessDataServiceHelper.loadFromCache("er_bd_kdinvoicecloudcfgct",
                    "client_id,client_secret,createorg,ctrlstrategy,modifytime",
                    new QFilter[] { baseDataFilter, enableQFilter });
            if (configMap == null || configMap.isEmpty()) {
                return config;
            }

            Collection<DynamicObject> configs = configMap.values();

            // 优先本组织创建的配置，其次管控策略为"7"的配置，最后按修改时间倒序
            config = configs.stream().sorted((c1, c2) -> {
                // Candidates are ranked and the first one is kept. For orgPk 100, a config created
                // by org 100 beats one created by org 200 even if the latter has ctrlstrategy "7".
                // If neither or both were created by 100, a "7" strategy wins. Remaining ties go
                // to the later modifytime.
                Long createOrg1 = c1.getDynamicObject("createorg").getLong("id");
                Long createOrg2 = c2.getDynamicObject("createorg").getLong("id");
                if (Objects.equals(createOrg1, orgPk) && !Objects.equals(createOrg2, orgPk)) {
                    return -1;
                }
                if (Objects.equals(createOrg2, orgPk) && !Objects.equals(createOrg1, orgPk)) {
                    return 1;
                }

                String ctlStrategy1 = c1.getString("ctrlstrategy");
                String ctlStrategy2 = c2.getString("ctrlstrategy");
                if ("7".equals(ctlStrategy1) && !"7".equals(ctlStrategy2)) {
                    return -1;
                }
                if ("7".equals(ctlStrategy2) && !"7".equals(ctlStrategy1)) {
                    return 1;
                }

                Date modifyDate1 = c1.getDate("modifytime");
                Date modifyDate2 = c2.getDate("modifytime");
                // A config with a modifytime sorts ahead of one without, and two without compare
                // equal.
                if (modifyDate2 == null && modifyDate1 == null) {
                    return 0;
                }
                if (modifyDate2 == null) {
                    return -1;
                }
                if (modifyDate1 == null) {
                    return 1;
                }
                // The operands are reversed so the most recently modified configuration comes
                // first.
                return modifyDate2.compareTo(modifyDate1);
            }).findFirst().orElse(null);

        } else {
            // Per-organization mode needs an exact org match with enable = "1" and takes the
            // single row queryOne returns.
            QFilter filter = new QFilter("org", "=", orgPk);
            filter = filter.and(new QFilter("enable", "=", "1"));
            config = QueryServiceHelper.queryOne("er_bd_kdinvoicecloudcfg", "client_id,client_secret,encrypt_key",
                    new QFilter[] { filter });
        }

        return config;
    }

    /**
     * Checks run in order and the first failure throws, so the method returns true whenever it
     * returns at all.
     */
    @Override public boolean validate(UrlParam urlParam, InvoicePiaoZoneParam invoicePiaoZoneParam) {

        String errorMesg = ResManager.loadKDString("缺少API配置，请联系管理员维护。", "APIConfig_0", "data-idi-core", new Object[0]);
        if (urlParam == null) {
            SchemaExecutorLogger.error("InvoicePiaoZoneApiAbutmentImpl-UrlParam is null");
            throw new KDBizException(errorMesg);
        }

        if (StringUtils.isEmpty(urlParam.getUrl())) {
            SchemaExecutorLogger.error("InvoicePiaoZoneApiAbutmentImpl-UrlParam.url is null");
            throw new KDBizException(errorMesg);
        }

        if (StringUtils.isEmpty(urlParam.getCustomerKey())) {
            SchemaExecutorLogger.error("InvoicePiaoZoneApiAbutmentImpl-UrlParam.client_id is null");
            throw new KDBizException(errorMesg);
        }

        if (StringUtils.isEmpty(urlParam.getSecret())) {
            SchemaExecutorLogger.error("InvoicePiaoZoneApiAbutmentImpl-UrlParam.client_secret is null");
            throw new KDBizException(errorMesg);
        }

        if (invoicePiaoZoneParam == null) {
            SchemaExecutorLogger.error("InvoicePiaoZoneApiAbutmentImpl-abutmentParam is null");
            throw new KDBizException(errorMesg);
        }

        if (invoicePiaoZoneParam.getSource() == null) {
            SchemaExecutorLogger.error("InvoicePiaoZoneApiAbutmentImpl-abutmentParam.source is null");
            throw new KDBizException(errorMesg);
        }

        if (StringUtils.isEmpty(invoicePiaoZoneParam.getBillType())) {
            SchemaExecutorLogger.error("InvoicePiaoZoneApiAbutmentImpl-abutmentParam.billType is null");
            throw new KDBizException(errorMesg);
        }

        // A missing reimbursement id gets a BizTipException naming "bxd_key" when custom invoice
        // parameters are in use, and the generic configuration error otherwise.
        if (StringUtils.isEmpty(invoicePiaoZoneParam.getReimbursementId())) {
            if (invoicePiaoZoneParam.isUseCustomInvoiceParam()) {
                String error = String.format(ResManager.loadKDString("%s参数值为空，请检查票据检查的参数配置。", "InvoicePiaoZoneApiAbutmentImpl_0", "data-idi-core", new Object[0]), "bxd_key");
                throw new BizTipException(error);
            } else {
                SchemaExecutorLogger.error("InvoicePiaoZoneApiAbutmentImpl-abutmentParam.ReimbursementId is null");
                throw new KDBizException(errorMesg);
            }
        }

        return true;
    }

    @Override public String tokenService() {
        return "/base/oauth/token";
    }

    /**
     * Requests a token and caches it. The sign is the MD5 of client id, secret and current
     * millisecond timestamp concatenated: for client "a", secret "b" and timestamp "123" it is
     * MD5("ab123"), and the same timestamp is sent alongside it.
     */
    @Override public String getToken(UrlParam urlParam) {

        String clientId = urlParam.getCustomerKey();
        String clientSecret = urlParam.getSecret();
        String url = urlParam.getUrl();

        String timeStamp = String.valueOf(System.currentTimeMillis());
        String sign = IDIEncryptUtils.getMD5(clientId + clientSecret + timeStamp);

        Map<String, Object> jsonObject = new HashMap<>();
        jsonObject.put("client_id", clientId);
        jsonObject.put(SIGN, sign);
        jsonObject.put(TIMESTAMP, timeStamp);

        String tokenService = tokenService();
        // The token endpoint is the configured base URL with tokenService's path appended.
        String tokenUrl = url + tokenService;
        String paramJson = IDIJSONUtils.toJsonString(jsonObject);
        SchemaExecutorLogger
                .info(String.format(ResManager.loadKDString("获取token前--loginUrl:%1$s,jsonObject:%2$s", "IDIInvoicePiaoZoneHelper_3", "data-idi-core", new Object[0]), tokenUrl, paramJson));
        int timeOut = ParamFactory.getTimeOut();
        String number = "data-idi-invoicetoken";

        // The API entry for this number is imported before it is invoked, and the call itself uses
        // the same number.
        importAPI(number);
        String result = iscInvoke(number, paramJson, tokenUrl, timeOut);

        jsonObject = IDIJSONUtils.cast(result, Map.class);
        // Only errcode "0000" counts as success. String.valueOf turns a missing errcode into
        // "null", which falls through to the failure exception.
        String errCode = String.valueOf(jsonObject.get("errcode"));
        if ("0000".equals(errCode)) {
            String token = String.valueOf(jsonObject.get("access_token"));
            String cacheKey = buildCacheKey(clientId);
            // The token is stored in the "token" region under the same key apiAction reads, so
            // later calls with this client id skip the token request until EXPIRE_TIME passes.
            CacheManager.put("token", cacheKey, token, EXPIRE_TIME);
            return token;
        }
        throw new KDBizException(ResManager.loadKDString("获取token失败", "IDIInvoicePiaoZoneHelper_0", "data-idi-core", new Object[0]));
    }

    /**
     * apiAction treats an empty value from this lookup as a cache miss and requests a new token.
     */
    @Override public String getTokenFromCache(String cacheKey) {
        String cacheToken = CacheManager.get("token", cacheKey);
        return cacheToken;
    }

    /**
     * For client id "abc" the key is "invoice_cloud_token_abc", so each set of credentials keeps
     * its own token.
     */
    @Override public String buildCacheKey(String fixKey) {
        return TOKEN_KEY + "_" + fixKey;
    }

    /**
     * The path ends with "access_token=" because apiAction appends the token directly after it.
     */
    @Override public String apiService() {
        return "/m4/bill/expense/message/query/expenseId/thirdparty?access_token=";
    }

    @Override public String apiAction(UrlParam urlParam, InvoicePiaoZoneParam invoicePiaoZoneParam) {

        String url = urlParam.getUrl();

        String cacheKey = buildCacheKey(urlParam.getCustomerKey());
        String token = getTokenFromCache(cacheKey);
        // Records whether the token is already fresh, which limits the call to at most one retry.
        boolean hasGetTokenFromInterface = false;
        if (StringUtils.isEmpty(token)) {
            token = getToken(urlParam);
            hasGetTokenFromInterface = true;
        }

        String reimbursementId = invoicePiaoZoneParam.getReimbursementId();

        // The token goes in the query string and only the expense id goes in the JSON body.
        String requestUrl = url + apiService() + token;
        Map<String, Object> paramJson = new HashMap<>();
        paramJson.put(EXPENSE_ID, reimbursementId);

        String param = IDIJSONUtils.toJsonString(paramJson);
        SchemaExecutorLogger.info(String.format(ResManager.loadKDString("url:%1$s,param:%2$s", "IDIInvoicePiaoZoneHelper_8", "data-idi-core", new Object[0]), url, param));
        int timeOut = ParamFactory.getTimeOut();
        String number = "data-idi-invoice";

        importAPI(number);
        String result = iscInvoke(number, param, requestUrl, timeOut);

        // 校验token是否过期
        Map<String, String> resultMap = IDIJSONUtils.cast(result, Map.class);
        String errorCode = String.valueOf(resultMap.get("errcode"));
        // A non-"0000" errcode after using a cached token is taken as expiry. A new token is
        // fetched and the call is repeated once, and the second result is returned without being
        // checked again.
        if (!hasGetTokenFromInterface && !"0000".equals(errorCode)) {
            token = getToken(urlParam);
            requestUrl = url + apiService() + token;
            result = iscInvoke(number, param, requestUrl, timeOut);
        }

        SchemaExecutorLogger.info(String.format(ResManager.loadKDString("result:%s", "IDIInvoicePiaoZoneHelper_9", "data-idi-core", new Object[0]), result));

        return result;
    }

    @Override public List<DynamicObject> parseResult(String content, InvoicePiaoZoneParam invoicePiaoZoneParam) {

        // The source object's id is passed as text to the parser, and a null parse result becomes
        // an empty list so callers can iterate without a null check.
        List<DynamicObject> invoiceObjList = InvoiceParser.parseInvoiceResult(content, String.valueOf(invoicePiaoZoneParam.getSource().get("id")));
        if (invoiceObjList == null) {
            invoiceObjList = new ArrayList<>(1);
        }
        return invoiceObjList;
    }
    
    /**
     * Returns a new instance on each call. Tokens are still shared between instances through
     * CacheManager.
     */
    public static InvoicePiaoZoneApiAbutmentImpl createInstance() {
        return new InvoicePiaoZoneApiAbutmentImpl();
    }
}
