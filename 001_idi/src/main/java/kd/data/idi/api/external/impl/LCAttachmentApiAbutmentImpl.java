/*
 * Sends attachments to an external recognition service and turns its reply into an
 * AIRecognizerResult. getUrlParam reads the enabled idi_api_config record with the given number
 * and adds a callback address built by getCallbackUrl. validate checks those settings and the
 * request. apiAction then posts a JSON object with requestHead and requestBody parts and caches
 * the request number when the reply's errorCode is "200". parseResult reads the service's answer
 * and files each returned document as a success entry when its voucher code equals the request
 * template's number, or as an error entry otherwise; the token-related methods all return null.
 */
package kd.data.idi.api.external.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.data.idi.api.external.IExternalApiAbutment;
import kd.data.idi.data.attachment.AttachmentFieldTypeEnum;
import kd.data.idi.engine.CacheManager;
import kd.data.idi.engine.ParamFactory;
import kd.data.idi.engine.SchemaExecutorLogger;
import kd.data.idi.engine.attachment.AIRecognizerErrorInfo;
import kd.data.idi.engine.attachment.AIRecognizerResult;
import kd.data.idi.engine.attachment.AIRecognizerSuccessInfo;
import kd.data.idi.engine.attachment.AITemplate;
import kd.data.idi.util.AttachmentFieldValueHelper;
import kd.data.idi.util.IDIJSONUtils;

/**
 * Implements the external API contract for one provider, with LCAttachmentParam as the request and
 * AIRecognizerResult as the parsed outcome; it keeps no instance state, so every call depends only
 * on its arguments and stored configuration.
 */
public class LCAttachmentApiAbutmentImpl implements IExternalApiAbutment<LCAttachmentParam, AIRecognizerResult> {

    /**
     * Parameter-map key whose value goes into the request head; validate rejects a configuration
     * without it.
     */
    private static final String KEY_PROJECTCODE = "projectCode";
    /**
     * Parameter-map key whose value is passed to RequestBody.convert for every attachment.
     */
    private static final String KEY_FILESECRET = "fileSecret";
    /**
     * Number of the openapi_customapi record whose urlformat supplies the callback path.
     */
    private static final String OPENAPINUMBER = "callback/attachment";
    /**
     * Parameter-map key under which getUrlParam stores the callback address, later sent in the
     * request body.
     */
    private static final String KEY_CALLBACKURL = "callbackurl";

    @Override
    public UrlParam getUrlParam(String number, AbutmentParam additionalConfig) {
        UrlParam urlParam = new UrlParam();
        Map<String, String> map = new HashMap<>();
        String url = null;
        String merchanCode = null;
        String merchanSecret = null;
        String method = null;
        // The query joins the parameter entry rows, so it yields one row per configured parameter;
        // the header columns repeat on each row and the last row's values win.
        try (final DataSet dataSet = QueryServiceHelper.queryDataSet("LCAttachmentHelper.getUrlParam",
                "idi_api_config",
                "number,url,clientid,clientsecret,httpmethod,paramentryentity.paramname,paramentryentity.paramtype",
                new QFilter[]{new QFilter("number", "=", number), new QFilter("enable", "=", "1")}, null)
        ) {
            if (null != dataSet) {
                for (Row row : dataSet) {
                    url = row.getString("url");
                    merchanCode = row.getString("clientid");
                    merchanSecret = row.getString("clientsecret");
                    method = row.getString("httpmethod");
                    String projectCodeName = row.getString("paramentryentity.paramname");
                    String projectCode = row.getString("paramentryentity.paramtype");
                    // The paramtype column holds the value itself, so a row with paramname
                    // "projectCode" and paramtype "P01" becomes the entry projectCode → P01; a
                    // duplicate name keeps the later row's value.
                    map.put(projectCodeName, projectCode);
                }
            }
        }
        // When no enabled record matches, url, key, secret and method stay null and the map holds
        // only the callback entry, so validate rejects the result.
        urlParam.setUrl(url);
        urlParam.setCustomerKey(merchanCode);
        urlParam.setSecret(merchanSecret);
        urlParam.setRequestMethod(method);
        urlParam.setParamMap(map);
        //回调地址取自callback的api配置
        map.put(KEY_CALLBACKURL, getCallbackUrl());
        return urlParam;
    }

    /**
     * Builds the absolute URL on which the service calls back: current domain context URL, then
     * "/kapi", then the record's urlformat, then the current account id as a query parameter, e.g.
     * urlformat "/cb/att" and account 42 give domain + "/kapi/cb/att?accountId=42".
     */
    public static String getCallbackUrl() {
        QFilter[] filters = new QFilter[]{new QFilter("number", "=", OPENAPINUMBER)};
        DynamicObject openApiObj = QueryServiceHelper.queryOne("openapi_customapi", "id,urlformat", filters);
        // Without the open API record no callback URL can be built, so the call fails with a
        // business exception instead of returning a partial address.
        if (openApiObj == null) {
            String errorMesg = ResManager.loadKDString("缺少API配置，请联系管理员维护。", "APIConfig_0", "data-idi-core", new Object[0]);
            SchemaExecutorLogger.error("not have callback url");
            throw new KDBizException(errorMesg);
        }
        String serviceurl = openApiObj.getString("urlformat");
        String urlCosmic = UrlService.getDomainContextUrl();
        String preUrl = "/kapi" + serviceurl;
        RequestContext rc = RequestContext.get();
        return urlCosmic + preUrl + "?accountId=" + rc.getAccountId();
    }

    @Override
    public boolean validate(UrlParam urlParam, LCAttachmentParam lcAttachmentParam) {
        // Every check below throws this same user message and writes a distinct log line naming
        // the missing item, so the log is the only place that tells which check failed.
        String errorMesg = ResManager.loadKDString("缺少API配置，请联系管理员维护。", "APIConfig_0", "data-idi-core", new Object[0]);
        SchemaExecutorLogger.info("LcAttachmentApiAbutmentImpl-UrlParam：" + urlParam);

        if(null == urlParam){
            SchemaExecutorLogger.error("LcAttachmentApiAbutmentImpl-UrlParam is null");
            throw new KDBizException(errorMesg);
        }

        if(StringUtils.isEmpty(urlParam.getUrl())){
            SchemaExecutorLogger.error("LcAttachmentApiAbutmentImpl-UrlParam.url is null");
            throw new KDBizException(errorMesg);
        }

        if(StringUtils.isEmpty(urlParam.getCustomerKey())){
            SchemaExecutorLogger.error("LcAttachmentApiAbutmentImpl-UrlParam.client_id is null");
            throw new KDBizException(errorMesg);
        }

        if(StringUtils.isEmpty(urlParam.getSecret())){
            SchemaExecutorLogger.error("LcAttachmentApiAbutmentImpl-UrlParam.client_secret is null");
            throw new KDBizException(errorMesg);
        }

        Map<String, String> paramMap = urlParam.getParamMap();
        // An empty or null parameter map fails as a whole; otherwise all three keys projectCode,
        // fileSecret and callbackurl must have non-empty values.
        if(paramMap != null && !paramMap.isEmpty()){
            //只校验模板识别权益必须参数
            if(StringUtils.isEmpty(paramMap.get(KEY_PROJECTCODE))){
                SchemaExecutorLogger.error("LcAttachmentApiAbutmentImpl-UrlParam.paramMap.projectCode is null");
                throw new KDBizException(errorMesg);
            }
            if(StringUtils.isEmpty(paramMap.get(KEY_FILESECRET))){
                SchemaExecutorLogger.error("LcAttachmentApiAbutmentImpl-UrlParam.paramMap.fileSecret is null");
                throw new KDBizException(errorMesg);
            }

            if(StringUtils.isEmpty(paramMap.get(KEY_CALLBACKURL))){
                SchemaExecutorLogger.error("LcAttachmentApiAbutmentImpl-UrlParam.callbackurl is null");
                throw new KDBizException(errorMesg);
            }
        }else{
            SchemaExecutorLogger.error("LcAttachmentApiAbutmentImpl-UrlParam.paramMap is null");
            throw new KDBizException(errorMesg);
        }

        if(null == lcAttachmentParam){
            SchemaExecutorLogger.error("LcAttachmentApiAbutmentImpl-lcAttachmentParam is null");
            throw new KDBizException(errorMesg);
        }

        if(StringUtils.isEmpty(lcAttachmentParam.getBillName())){
            SchemaExecutorLogger.error("LcAttachmentApiAbutmentImpl-lcAttachmentParam.billName is null");
            throw new KDBizException(errorMesg);
        }

        if(StringUtils.isEmpty(lcAttachmentParam.getBillNo())){
            SchemaExecutorLogger.error("LcAttachmentApiAbutmentImpl-lcAttachmentParam.billNo is null");
            throw new KDBizException(errorMesg);
        }

        if(null == lcAttachmentParam.getTemplate()){
            SchemaExecutorLogger.error("LcAttachmentApiAbutmentImpl-lcAttachmentParam.template is null");
            throw new KDBizException(errorMesg);
        }

        Map<String, List<String>> zmcFilterConditionMap = lcAttachmentParam.getZmcFilterCondition();
        // The filter-condition map must be non-empty, and each key must map to a non-null list; an
        // empty list is accepted.
        if(zmcFilterConditionMap != null && !zmcFilterConditionMap.isEmpty()){
            zmcFilterConditionMap.forEach((key,value)->{
                if(null == value){
                    SchemaExecutorLogger.error("LcAttachmentApiAbutmentImpl-lcAttachmentParam.zmcFilterCondition."+key+" is null");
                    throw new KDBizException(errorMesg);
                }
            });
        }else{
            SchemaExecutorLogger.error("LcAttachmentApiAbutmentImpl-lcAttachmentParam.zmcFilterCondition is null");
            throw new KDBizException(errorMesg);
        }

        if(CollectionUtils.isEmpty(lcAttachmentParam.getAttachmentList())){
            SchemaExecutorLogger.error("LcAttachmentApiAbutmentImpl-lcAttachmentParam.attachmentList is null");
            throw new KDBizException(errorMesg);
        }

        // Failures are reported only by exceptions; apiAction ignores this return value.
        return false;
    }

    @Override
    public String tokenService() {
        return null;
    }

    /**
     * 模板识别无需获取token
     * @param urlParam
     * @return
     */
    @Override
    public String getToken(UrlParam urlParam) {
        return null;
    }

    @Override
    public String getTokenFromCache(String cacheKey) {
        return null;
    }

    @Override
    public String buildCacheKey(String fixKey) {
        //用于设置缓存，不会影响第三方平台，可以统一
        return "lc";
    }

    @Override
    public String apiService() {
        // Path appended to the configured base URL in apiAction.
        return "/api-jindie/ifs/audit/notify";
    }

    @Override
    public String apiAction(UrlParam urlParam, LCAttachmentParam lcAttachmentParam) {
        //let the contract validate according to the definition of each third party
        validate(urlParam, lcAttachmentParam);
        //request text, text in json format
        Map<String,Object> paramMap = new HashMap<>(4);
        //return result id
        String requestNo = lcAttachmentParam.getRequestNo();
        SchemaExecutorLogger.info("[DATA-IDI] ApiAction requestNo:" + requestNo);
        //protect from unexpected value
        if (StringUtils.isEmpty(requestNo) || "null".equalsIgnoreCase(requestNo)) {
            //traceId
            requestNo = RequestContext.get().getTraceId();
            SchemaExecutorLogger.info(String.format("[DATA-IDI] ApiAction -- reset requestNo to RequestContext.get().getTraceId()：%s!", requestNo));
        }

        String url = urlParam.getUrl();
        url = url + apiService();
        SchemaExecutorLogger.info("[DATA-IDI] ApiAction lc url :" + url);

        Map<String, String> urlParamMap = urlParam.getParamMap();
        // Head carries the configured customer key, project code and secret plus the request
        // number chosen above.
        RequestHead rh = new RequestHead(urlParam.getCustomerKey(), urlParamMap.get(KEY_PROJECTCODE), urlParam.getSecret(), requestNo);
        RequestHead.resetHeadValue(rh, null);
        paramMap.put("requestHead", rh);

        // Each attachment is converted with the configured file secret; the list keeps the order
        // of getAttachmentList.
        List<Map<String, String>> attachmentList = lcAttachmentParam.getAttachmentList().stream().map(att ->
                RequestBody.convert(att,urlParamMap.get(KEY_FILESECRET))).collect(Collectors.toList());

        RequestBody rb = new RequestBody(lcAttachmentParam.getBillNo(),lcAttachmentParam.getBillName()
                ,urlParamMap.get(KEY_CALLBACKURL),lcAttachmentParam.getZmcFilterCondition(),attachmentList);
        paramMap.put("requestBody", rb);
        // Serialised body has the form {"requestHead":…,"requestBody":…}, and that text is what is
        // logged and sent.
        String paramJson = IDIJSONUtils.toJsonString(paramMap);
        SchemaExecutorLogger.info("[DATA-IDI] ApiAction lc param :" + paramJson);
        int timeOut = ParamFactory.getTimeOut();
        String number = "data-idi-lc";
        // The integration API record "data-idi-lc" is passed to importAPI before iscInvoke uses
        // the same number for the call to url with the configured timeout.
        importAPI(number);
        String result = iscInvoke(number, paramJson, url, timeOut);
        SchemaExecutorLogger.info("[DATA-IDI] ApiAction lc result :" + result);

        if(result.contains("success")){
            Map signValidateResult = IDIJSONUtils.cast(result, Map.class);
            throw new KDBizException(String.valueOf(signValidateResult.get("message")));
        }else{
            // The reply is read as a JSON object with errorCode and errorMsg fields.
            JSONObject resultJson = JSONObject.parseObject(result);
            //只有errorCode为200表示接口提交成功
            if("200".equals(resultJson.getString("errorCode"))){
                //缓存requestNo作为查询参数
                String cacheKey = buildCacheKey(urlParam.getCustomerKey());
                // Stores requestNo as both key and value under the shared "lc" cache key, with 600
                // as the last argument, so the number can later be used to query the result.
                CacheManager.put(cacheKey, requestNo, requestNo, 600);
            }else{
                // Any errorCode other than "200", including a missing one, raises the provider's
                // errorMsg as a business exception and nothing is cached.
                throw new KDBizException(resultJson.getString("errorMsg"));
            }
        }
        return requestNo;
    }

    /**
     * 解析第三方返回
     * @param content
     * @param lcAttachmentParam
     * @return
     */
    @Override
    public AIRecognizerResult parseResult(String content, LCAttachmentParam lcAttachmentParam) {
        AIRecognizerResult result = new AIRecognizerResult();
        JSONObject lcResult;
        try {
            // Text that fastjson cannot parse becomes a KDBizException whose argument is the
            // parser's message; the raw content is logged first.
            lcResult = JSON.parseObject(content);
        } catch (Exception e) {
            SchemaExecutorLogger.error(String.format("[DATA-IDI] LCAttachmentApiAbutmentImpl paresLC error!content:%s, lcAttachmentParam:%s", content, lcAttachmentParam));
            throw new KDBizException(e, new ErrorCode("", ""), new Object[] { e.getMessage() });
        }
        if (null == lcResult) {
            SchemaExecutorLogger.info(String.format("[DATA-IDI] LCAttachmentApiAbutmentImpl lcResult is null!content:%s, lcAttachmentParam:%s", content, lcAttachmentParam));
            // A null parse yields an empty result with no request id, error code or entries.
            return result;
        }
        String passStatus = lcResult.getString("result");//PASS：识别结果均获取到，可正常使用；FAIL:非PASS状态,需重新上传；
        //一次提交，只有一个批次号
        result.setRequestId(lcResult.getString("requestNo"));
        // The result field ("PASS" or another status) is stored as the error code, so callers
        // compare it with "PASS" to tell a full success.
        result.setErrorCode(passStatus);

        if(!"PASS".equals(passStatus)){
            // Only non-PASS replies get a description; the data section below is still parsed for
            // them.
            result.setDescription(lcResult.getString("failReason"));
        }

        JSONObject successJson = lcResult.getJSONObject("data");
        if (null == successJson) {
            return result;
        }
        // Maps field number to field type for every attachment field in the request template's
        // group; AttachmentFieldValueHelper.getFieldType receives it to resolve each value's type.
        Map<String, String> fieldAndTypeMap = new HashMap<>(16);
        QFilter idFilter = new QFilter("group", "=", lcAttachmentParam.getTemplate().getId());
        // Loaded through the cache by template id; when nothing is found the map stays empty and
        // only the type sent by the service is passed on.
        Map<Object, DynamicObject> fieldAndTypeDynamic = BusinessDataServiceHelper.loadFromCache("idi_attachmentfield", "number,fieldtype", idFilter.toArray(), null);
        if (fieldAndTypeDynamic != null && !fieldAndTypeDynamic.isEmpty()) {
            for (Map.Entry<Object, DynamicObject> entry : fieldAndTypeDynamic.entrySet()) {
                DynamicObject dynamicObj = entry.getValue();
                fieldAndTypeMap.put(dynamicObj.getString("number"),dynamicObj.getString("fieldtype"));
            }
            SchemaExecutorLogger.info(String.format("[DATA-IDI] LCAttachmentApiAbutmentImpl fieldAndTypeMap : %s", JSON.toJSONString(fieldAndTypeMap)));
        }

        JSONArray invoiceArray = successJson.getJSONArray("invoices");
        // Invoices and other documents go through the same routine and add to the same result,
        // invoices first.
        parseSuccessData(invoiceArray, lcAttachmentParam,result,fieldAndTypeMap);

        JSONArray otherArray = successJson.getJSONArray("others");
        parseSuccessData(otherArray, lcAttachmentParam,result,fieldAndTypeMap);

        SchemaExecutorLogger.info(String.format("[DATA-IDI] LCAttachmentApiAbutmentImpl paresLC success!AIRecognizerResult:%s", JSON.toJSONString(result)));
        return result;
    }

    /**
     * 解析返回数据
     * @param invoiceArray
     * @param lcAttachmentParam
     * @param result
     * @param fieldAndTypeMap
     */
    private void parseSuccessData(JSONArray invoiceArray, LCAttachmentParam lcAttachmentParam,AIRecognizerResult result,Map<String, String> fieldAndTypeMap){
        // A missing array adds nothing, so a reply may carry only one of the two sections.
        if (null == invoiceArray) {
            return;
        }
        int size = invoiceArray.size();
        for (int index = 0; index < size; index++) {
            JSONObject invoiceData = invoiceArray.getJSONObject(index);
            String fileName = invoiceData.getString("fileSourceKey");
            //返回的模板编码
            String templateNumber = invoiceData.getString("voucherCode");
            // A returned document counts as recognised only when its voucher code equals the
            // request template's number exactly; any other code, including null, goes to the error
            // branch.
            if (lcAttachmentParam.getTemplate().getNumber().equals(templateNumber)) {
                // 使用请求中的自定义模板
                AITemplate templateObj = lcAttachmentParam.getTemplate();
                JSONObject dataJSON = invoiceData.getJSONObject("detail");
                // Each key of detail is a field number whose object holds value, fieldType and
                // confidence.
                Set<String> fieldSet = dataJSON.keySet();
                // Two parallel maps are filled under the same keys: formatted values in
                // dataDetailMap and confidences in recognitionDataMap.
                Map<String,Object> dataDetailMap = new HashMap<>(fieldSet.size());
                Map<String,Object> recognitionDataMap = new HashMap<>(fieldSet.size());
                //字段控制
                for(String field:fieldSet){
                    JSONObject valueJson = dataJSON.getJSONObject(field);
                    Object value = valueJson.get("value");
                    String valueStr = String.valueOf(value);
                    //value解析为分录
                    if(valueStr.startsWith("[{")){
                        JSONArray tableValueArray = valueJson.getJSONArray("value");
                        int tableSize = tableValueArray.size();
                        List<Map<String,Object>> rowDataList = new ArrayList<>(tableSize);
                        List<Map<String,Object>> rowConfidenceDataList = new ArrayList<>(tableSize);
                        for (int i = 0; i < tableSize; i++) {
                            JSONObject rowJson = tableValueArray.getJSONObject(i);
                            Set<String> subFieldSet = rowJson.keySet();
                            Map<String,Object> rowDataMap = new HashMap<>(subFieldSet.size());
                            Map<String,Object> rowConfidenceDataMap = new HashMap<>(subFieldSet.size());
                            for(String subField:subFieldSet){
                                JSONObject subValueJson = rowJson.getJSONObject(subField);
                                // Sub-fields resolve their type with the parent field's name plus
                                // the sub-field's own fieldType and the template's type map.
                                AttachmentFieldTypeEnum fieldTypeEnum =  AttachmentFieldValueHelper.getFieldType(field,subValueJson.get("fieldType"),fieldAndTypeMap);
                                Object formatValue = AttachmentFieldValueHelper.getValueByFieldType(fieldTypeEnum,subValueJson.get("value"));
                                rowDataMap.put(subField,formatValue);
                                BigDecimal subConfidence = subValueJson.getBigDecimal("confidence");
                                rowConfidenceDataMap.put(subField,subConfidence);
                            }
                            // Row i of the value list and row i of the confidence list describe
                            // the same table row, so both lists keep the service's row order.
                            rowDataList.add(rowDataMap);
                            rowConfidenceDataList.add(rowConfidenceDataMap);
                        }
                        //单据级value
                        dataDetailMap.put(field,rowDataList);
                        //单据级置信度
                        recognitionDataMap.put(field,rowConfidenceDataList);
                    }else{
                        // For a single value, e.g. amount with value "12.5" and confidence 0.98,
                        // the formatted value goes under amount here and 0.98 under amount in the
                        // confidence map.
                        AttachmentFieldTypeEnum fieldTypeEnum =  AttachmentFieldValueHelper.getFieldType(field,valueJson.get("fieldType"),fieldAndTypeMap);
                        Object formatValue = AttachmentFieldValueHelper.getValueByFieldType(fieldTypeEnum,value);
                        dataDetailMap.put(field,formatValue);
                        BigDecimal confidence = valueJson.getBigDecimal("confidence");
                        recognitionDataMap.put(field,confidence);
                    }
                }
                // The success entry reuses the request's template object and is keyed by the
                // document's fileSourceKey.
                AIRecognizerSuccessInfo successInfo = new AIRecognizerSuccessInfo(
                        fileName, templateObj,
                        recognitionDataMap,
                        dataDetailMap);
                result.addSuccessInfo(successInfo);
            } else {
                // Mismatched documents get a non-custom template that only carries the returned
                // voucher code, so callers can see which template the service reported.
                AITemplate templateObj = new AITemplate();
                templateObj.setCustomTemplate(false);
                templateObj.setNumber(templateNumber);
                AIRecognizerErrorInfo errorInfo = new AIRecognizerErrorInfo();
                errorInfo.setFileName(fileName);
                errorInfo.setTemplate(templateObj);
                //自定义错误码
                errorInfo.setErrorCode("lc404");
                errorInfo.setDescription(ResManager.loadKDString("识别失败，模板不匹配",
                        "LCAttachmentApiAbutmentImpl_0",
                        "data-idi-core",
                        new Object[0]));
                result.addErrorInfo(errorInfo);
            }
        }
    }

}
