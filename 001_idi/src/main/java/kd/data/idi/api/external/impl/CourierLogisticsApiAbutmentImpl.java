/*
 * Queries a parcel's tracking route from an external logistics service through ISC, using a token
 * and MD5-signed form posts. getUrlParam loads the config together with its parameter entries,
 * which must include "mobile". apiAction validates the config and request, then takes a token from
 * the shared cache under a fixed key or fetches one with getToken, which caches it with its
 * expiry. It builds a sorted parameter map, signs it with buildSign, URL-encodes it with
 * processParam and posts it. If a cached token yields a response containing "40018", the entry is
 * evicted and the call retried once. parseResult turns the body into a DynamicObject.
 */
package kd.data.idi.api.external.impl;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.idi.api.external.IExternalApiAbutment;
import kd.data.idi.engine.CacheManager;
import kd.data.idi.engine.ParamFactory;
import kd.data.idi.engine.SchemaExecutorLogger;
import kd.data.idi.engine.courier.service.CourierLogisticParser;
import kd.data.idi.engine.courier.service.CourierParam;
import kd.data.idi.util.IDIEncryptUtils;
import kd.data.idi.util.IDIJSONUtils;

/**
 * 物流对接 快递100作为服务商
 */
public class CourierLogisticsApiAbutmentImpl implements IExternalApiAbutment<CourierParam, DynamicObject> {

	/**
	 * Carrier code for which the route query also needs the recipient's mobile number.
	 */
	private static final String COMPANYNUM_SF = "shunfeng";// 顺丰快递公司编码
	private static final String KEY_MOBILE = "mobile";
	@Override
	public UrlParam getUrlParam(String number, AbutmentParam externalTokenVo) {
		UrlParam urlParam = new UrlParam();
		Map<String,String> map=new HashMap<>();
		String url = null;
		String app_key = null;
		String secret = null;
		String method=null;
		// The query joins the config with its parameter entries, one row per entry. The scalar
		// fields repeat on every row and the last row wins, while each entry's paramname maps to
		// its paramtype, with later duplicates overwriting earlier ones.
		try (DataSet dataSet = QueryServiceHelper.queryDataSet("CourierLogisticsAbutmentImpl.getUrlParam",
				"idi_api_config", "number,url,clientid,clientsecret,httpmethod,paramentryentity.paramname,paramentryentity.paramtype",
				new QFilter[] { new QFilter("number", "=", number), new QFilter("enable", "=", "1") }, null)) {
			if (dataSet != null) {
				for (Row row : dataSet) {
					url = row.getString("url");
					app_key = row.getString("clientid");
					secret = row.getString("clientsecret");
					method= row.getString("httpmethod");
					String mobileName=row.getString("paramentryentity.paramname");
					String mobile=row.getString("paramentryentity.paramtype");
					map.put(mobileName, mobile);
				}
			}
		}
		urlParam.setUrl(url);
		urlParam.setCustomerKey(app_key);
		urlParam.setSecret(secret);
		urlParam.setRequestMethod(method);
		// Carrying the parameter map lets getToken read the value configured under the "mobile"
		// parameter name.
		urlParam.setParamMap(map);
		return urlParam;
	}

	@Override
	public boolean validate(UrlParam urlParam, CourierParam courierParam) {
		String errorMesg = ResManager.loadKDString("缺少API配置，请联系管理员维护。", "APIConfig_0",
				"data-idi-core");
		if (urlParam == null) {
			SchemaExecutorLogger.error("CourierLogisticsAbutmentImpl-UrlParam is null");
			throw new KDBizException(errorMesg);
		} else if (StringUtils.isEmpty(urlParam.getUrl())) {
			SchemaExecutorLogger.error("CourierLogisticsAbutmentImpl-UrlParam.url is null");
			throw new KDBizException(errorMesg);
		} else if (StringUtils.isEmpty(urlParam.getCustomerKey())) {
			SchemaExecutorLogger.error("CourierLogisticsAbutmentImpl-UrlParam.client_id is null");
			throw new KDBizException(errorMesg);
		} else if (StringUtils.isEmpty(urlParam.getSecret())) {
			SchemaExecutorLogger.error("CourierLogisticsAbutmentImpl-UrlParam.client_secret is null");
			throw new KDBizException(errorMesg);
		}
		// The token request sends the configured mobile value, so a config without a "mobile"
		// entry is rejected here rather than at token time.
		Map<String, String> paramMap = urlParam.getParamMap();
		if (paramMap == null || paramMap.isEmpty()) {
			SchemaExecutorLogger.error("CourierLogisticsAbutmentImpl-UrlParam.paramMap is null");
			throw new KDBizException(errorMesg);
		} else if (StringUtils.isEmpty(paramMap.get(KEY_MOBILE))) {
			SchemaExecutorLogger.error("CourierLogisticsAbutmentImpl-UrlParam.paramMap.mobile is null");
			throw new KDBizException(errorMesg);
		}

		if (courierParam == null) {
			SchemaExecutorLogger.error("CourierLogisticsAbutmentImpl-courierParam is null");
			throw new KDBizException(errorMesg);
		} else if (StringUtils.isEmpty(courierParam.getCompanyNum())) {
			SchemaExecutorLogger.error("CourierLogisticsAbutmentImpl-CourierParam.companyNum is null");
			throw new KDBizException(errorMesg);
		} else if (StringUtils.isEmpty(courierParam.getOrder())) {
			SchemaExecutorLogger.error("CourierLogisticsAbutmentImpl-CourierParam.order is null");
			throw new KDBizException(errorMesg);
		} else if (COMPANYNUM_SF.equals(courierParam.getCompanyNum()) && StringUtils.isEmpty(courierParam.getMobile())) {
			SchemaExecutorLogger.error("CourierLogisticsAbutmentImpl-CourierParam.mobile is null");
			throw new KDBizException(errorMesg);
		}
		return true;
	}

	/**
	 * getToken路径
	 */
	@Override
	public String tokenService() {
		// Appended to the configured base url in getToken.
		return "/open/oauth/token";
	}

	@Override
	public String getToken(UrlParam urlParam) {
		// 封装接口请求参数
		Map<String, Object> requestParam = new TreeMap<>();
		// The TreeMap keeps keys sorted, so buildSign can concatenate them in dictionary order
		// without copying.
		requestParam.put("client_id", urlParam.getCustomerKey());
		requestParam.put("client_secret", urlParam.getSecret());
		requestParam.put("timestamp", String.valueOf(System.currentTimeMillis()));
		requestParam.put("grant_type", "client_credentials");
		// Read from the parameter map that validate has already checked for a non-empty mobile
		// entry.
		requestParam.put(KEY_MOBILE, urlParam.getParamMap().get(KEY_MOBILE));
		// 计算签名(sign):MD5签名规则：MD5(client_secret+排序后的参数【key+value】的拼接+ client_secret)，需32位大写编码
		String sign = buildSign(urlParam.getSecret(), requestParam);
		SchemaExecutorLogger.info("getToken, sign=" + sign);
		// Added after signing so that the sign itself stays out of the signed string.
		requestParam.put("sign", sign);

		// 拼接接口参数（URL编码）
		String paramStr = processParam(requestParam);

		// 向服务器发送请求
		String url = urlParam.getUrl() + tokenService();
		SchemaExecutorLogger.info("getToken, url=" + url);
		int timeOut = ParamFactory.getTimeOut();
		String number = "data-idi-kuaidi100token";
		importAPI(number);
		// This createHeader ignores both arguments, so passing null for the request is harmless;
		// the body is the URL-encoded form string.
		String content = iscInvoke(number, paramStr, url, timeOut, createHeader(urlParam, null));
		if (StringUtils.isNotEmpty(content)) {
			Map<String, Object> contentJson = IDIJSONUtils.cast(content, Map.class);
			Object accessToken = contentJson.get("access_token");
			String token = accessToken == null ? null : String.valueOf(accessToken);
			if (StringUtils.isNotEmpty(token)) {
				String expiresSecond = String.valueOf(contentJson.get("expires_in"));
				// The argument is ignored and the key is the same fixed value apiAction reads, so
				// a token cached here is found by later queries.
				String cacheKey = buildCacheKey(null);
				// 把最新的token落地缓存
				CacheManager.put("token", cacheKey, token, Integer.parseInt(expiresSecond));
				SchemaExecutorLogger.info(String.format(ResManager.loadKDString("把token存入缓存, cacheKey:%s ",
						"IDIInvoicePiaoZoneHelper_5", "data-idi-core"),
						CacheManager.makeCacheKey("token", cacheKey)));
				return token;
			}
		}
		// Reached when the body is empty or has no access_token; nothing is cached in that case.
		throw new KDBizException(ResManager.loadKDString("获取token失败，检查API参数是否正确", "CourierLogisticsHelper_0",
				"data-idi-core"));
	}

	/**
	 * 签名：将参数(不包含sign)按照key进行字典序排序，以key+value的格式拼接起来，首尾再拼接client_secret，
	 * 采用MD5计算，需32位大写
	 *
	 * @param clientSecret
	 * @param requestParam
	 * @return 签名
	 */
	private String buildSign(String clientSecret, Map<String, Object> requestParam) {
		Map<String, Object> paramsMap = null;
		// A TreeMap is used as it is; any other map is copied into one so that entries are
		// iterated in key order.
		if (requestParam instanceof TreeMap) {
			paramsMap = requestParam;
		} else {
			paramsMap = new TreeMap<>();
			paramsMap.putAll(requestParam);
		}

		StringBuilder strBuffer = new StringBuilder(clientSecret);

		Set<Map.Entry<String, Object>> entrySet = paramsMap.entrySet();
		for (Map.Entry<String, Object> entry : entrySet) {
			// Example: secret "s" and entries {a=1, b=2} build "sa1b2s", which is then MD5-hashed
			// and upper-cased by encode.
			strBuffer.append(entry.getKey()).append(entry.getValue());
		}

		strBuffer.append(clientSecret);
		String paramStr = strBuffer.toString();

		return encode(paramStr);
	}

	/**
	 * 处理请求参数
	 */
	public String processParam(Map<String, Object> requestParam) {
		StringBuilder sb = new StringBuilder();
		try {
			for (Map.Entry<String, Object> entry : requestParam.entrySet()) {
				String paramName = URLEncoder.encode(entry.getKey(), "UTF-8");// 参数名
				String paramValue = URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"); // 参数值
				sb.append(paramName).append('=').append(paramValue).append('&');
			}
		} catch (UnsupportedEncodingException e) {
			SchemaExecutorLogger.error("processParam error ", e);
			throw new KDBizException(e, new ErrorCode("", ""), new Object[] { "processParam error " });
		}
		// Example: {a="x y", b=1} becomes "a=x+y&b=1", since URLEncoder turns a space into '+'.
		return sb.substring(0, sb.length() - 1); // 去掉最后的&字符
	}

	/**
	 * MD5加密 需32位大写
	 *
	 * @param s
	 * @return 加密结果
	 */
	public String encode(String s) {
		String encryptStr = IDIEncryptUtils.getMD5(s);
		if (encryptStr != null) {
			// Locale.ENGLISH keeps upper-casing of the hex digest independent of the default
			// locale; a null digest is returned as null.
			encryptStr = encryptStr.toUpperCase(Locale.ENGLISH);
		}
		return encryptStr;
	}

	@Override
	public String getTokenFromCache(String clientId) {
		// Returns null or empty when nothing is cached, which apiAction takes as the signal to
		// fetch a fresh token.
		String cacheToken = CacheManager.get("token", clientId);
		if (StringUtils.isNotEmpty(cacheToken)) {
			SchemaExecutorLogger.info("tokenStr in cache");
		}
		return cacheToken;
	}

	@Override
	public String buildCacheKey(String param) {
		// The same key is returned whatever the client id, so every config shares one cached
		// token.
		return "kuaidi";
	}

	/**
	 * 查询快递100路径
	 */
	@Override
	public String apiService() {
		return "/v7/open/api/routeQuery";
	}

	@Override
	public String apiAction(UrlParam urlParam, CourierParam courierParam) {
		validate(urlParam, courierParam);
		String cacheKey = buildCacheKey(urlParam.getCustomerKey());
		String token = getTokenFromCache(cacheKey);
		// Records whether the token came fresh from the service, so a response rejecting the token
		// triggers at most one retry.
		boolean hasGetTokenFromInterface = false;
		if (StringUtils.isEmpty(token)) {
			token = getToken(urlParam);
			hasGetTokenFromInterface = true;
		}
		// 封装接口请求参数
		Map<String, Object> requestParam = new TreeMap<>();
		requestParam.put("app_key", urlParam.getCustomerKey());
		requestParam.put("access_token", token);
		requestParam.put("timestamp", String.valueOf(System.currentTimeMillis()));
		// The query data goes in as a nested JSON string under "data" and is signed along with the
		// other parameters.
		Map<String, Object> josn = new HashMap<>();
		String company = courierParam.getCompanyNum();
		josn.put("kuaidi_com", company);
		josn.put("kuaidi_num", courierParam.getOrder());
		if (COMPANYNUM_SF.equals(company)) {
			josn.put(KEY_MOBILE, courierParam.getMobile());
		}
		requestParam.put("data", IDIJSONUtils.toJsonString(josn));
		// 计算签名(sign):MD5签名规则：MD5(client_secret+排序后的参数【key+value】的拼接+ client_secret)，需32位大写编码
		String sign = buildSign(urlParam.getSecret(), requestParam);
		SchemaExecutorLogger.info("queryKuaidi, sign=" + sign);
		requestParam.put("sign", sign);

		// 拼接接口参数（URL编码）
		String paramStr = processParam(requestParam);

		// 向服务器发送请求
		String url = urlParam.getUrl() + apiService();
		SchemaExecutorLogger.info("queryKuaidi, url=" + url);
		int timeOut = ParamFactory.getTimeOut();
		String number = "data-idi-kuaidi100";
		importAPI(number);
		String content = iscInvoke(number, paramStr, url, timeOut, createHeader(urlParam, courierParam));
		SchemaExecutorLogger.info("queryKuaidi, content=" + content);
		// A retry happens only when the token came from the cache. The entry is deleted, and the
		// recursive call finds no cached token, fetches a new one and sets the flag, which stops
		// any further retry.
		if (!hasGetTokenFromInterface && StringUtils.isNotEmpty(content) && content.contains("40018")) {// 返回结果中包含40018,token无效，需要重新获取token
			CacheManager.del("token", cacheKey);
			return apiAction(urlParam, courierParam);
		} else {
			SchemaExecutorLogger.info(String.format(
					ResManager.loadKDString("result:%s", "IDIInvoicePiaoZoneHelper_9", "data-idi-core"), content));
			return content;
		}
	}

	@Override
	public DynamicObject parseResult(String content, CourierParam courierParam) {
		// A null parse counts as an error response, and parseError builds the result from the raw
		// content and the request.
		DynamicObject result = CourierLogisticParser.parse(content);
		if (result == null) {
			return CourierLogisticParser.parseError(content, courierParam);
		}
		// Sets the carrier name from the request on the parsed result.
		result.set("kuadicomname", courierParam.getComapnyName());
		return result;
	}

	@Override
	public Map<String, Object> createHeader(UrlParam urlParam, CourierParam courierParam) {
		Map<String, Object> headerMap = new HashMap<>();
		// The token request and the route query both send URL-encoded form bodies, so one fixed
		// header serves both calls and the arguments are unused.
		headerMap.put("Content-Type", "application/x-www-form-urlencoded;charset=ISO-8859-1");
		return headerMap;
	}

}
