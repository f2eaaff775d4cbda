/*
 * Looks up company data from an external data service through the ISC middleware. getUrlParam
 * reads the endpoint url, app id and secret from the enabled idi_api_config record. apiAction
 * checks that config and the CompanyParam with validate, then turns the parameter into JSON. It
 * makes sure the ISC script is imported and posts the JSON with HMAC-signed headers built by
 * createHeader. There is no token step, and parseResult returns the response body unchanged.
 */
package kd.data.idi.api.external.impl;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.idi.api.external.IExternalApiAbutment;
import kd.data.idi.engine.ParamFactory;
import kd.data.idi.engine.SchemaExecutorLogger;
import kd.data.idi.util.IDIJSONUtils;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;

public class CompanyApiAbutmentImpl implements IExternalApiAbutment<CompanyParam, String> {

	@Override
	public UrlParam getUrlParam(String number, AbutmentParam externalTokenVo) {
		UrlParam urlParam = new UrlParam();
		String url = null;
		String merchanCode = null;
		String merchanSecret = null;
		// Filters on the config number and the enabled flag. If several rows match, the loop keeps
		// the last row's values; if none match, all three stay null and validate later rejects the
		// missing url.
		try (DataSet dataSet = QueryServiceHelper.queryDataSet("CompanyApiAbutmentImpl.getUrlParam",
				"idi_api_config", "number,url,clientid,clientsecret",
				new QFilter[] { new QFilter("number", "=", number), new QFilter("enable", "=", "1") }, null)) {
			if (dataSet != null) {
				for (Row row : dataSet) {
					url = row.getString("url");
					merchanCode = row.getString("clientid");
					merchanSecret = row.getString("clientsecret");
				}
			}
		}
		urlParam.setUrl(url);
		urlParam.setCustomerKey(merchanCode);
		urlParam.setSecret(merchanSecret);
		return urlParam;
	}

	@Override
	public boolean validate(UrlParam urlParam, CompanyParam companyParam) {
		// Each failed check logs its own detail but throws this one localized message, so only the
		// log shows which field was missing.
		String errorMesg = ResManager.loadKDString("缺少API配置，请联系管理员维护。", "APIConfig_0",
				"data-idi-core");
		if (urlParam == null) {
			SchemaExecutorLogger.error("CompanyApiAbutmentImpl-UrlParam is null");
			throw new KDBizException(errorMesg);
		} else if (StringUtils.isEmpty(urlParam.getUrl())) {
			SchemaExecutorLogger.error("CompanyApiAbutmentImpl-UrlParam.url is null");
			throw new KDBizException(errorMesg);
		} else if (StringUtils.isEmpty(urlParam.getCustomerKey())) {
			SchemaExecutorLogger.error("CompanyApiAbutmentImpl-UrlParam.client_id is null");
			throw new KDBizException(errorMesg);
		} else if (StringUtils.isEmpty(urlParam.getSecret())) {
			SchemaExecutorLogger.error("CompanyApiAbutmentImpl-UrlParam.client_secret is null");
			throw new KDBizException(errorMesg);
		}

		// Request checks run only after all config checks pass; keyword, client company id and
		// client company name are all required.
		if (companyParam == null) {
			SchemaExecutorLogger.error("CompanyApiAbutmentImpl-CompanyParam is null");
			throw new KDBizException(errorMesg);
		} else if (StringUtils.isEmpty(companyParam.getKeyWord())) {
			SchemaExecutorLogger.error("CompanyApiAbutmentImpl-CompanyParam.KeyWord is null");
			throw new KDBizException(errorMesg);
		} else if (StringUtils.isEmpty(companyParam.getClientCompanyId())) {
			SchemaExecutorLogger.error("CompanyApiAbutmentImpl-CompanyParam.ClientCompanyId is null");
			throw new KDBizException(errorMesg);
		} else if (StringUtils.isEmpty(companyParam.getClientCompanyName())) {
			SchemaExecutorLogger.error("CompanyApiAbutmentImpl-CompanyParam.ClientCompanyName is null");
			throw new KDBizException(errorMesg);
		}

		// Reaching here means every check passed; apiAction ignores the returned value and relies
		// only on the exceptions.
		return false;
	}

	/**
	 * The token hooks all return null because this service authenticates each request through the
	 * signed headers from createHeader, not through a token.
	 */
	@Override
	public String tokenService() {
		return null;
	}

	@Override
	public String getToken(UrlParam urlParam) {
		return null;
	}

	@Override
	public String getTokenFromCache(String clientId) {
		return null;
	}

	@Override
	public String buildCacheKey(String clientId) {
		return null;
	}

	@Override
	public String apiService() {
		return null;
	}

	@Override
	public String apiAction(UrlParam urlParam, CompanyParam companyParam) {
		// Runs first so that a missing secret or keyword stops the call before any JSON is built
		// or any request is sent.
		validate(urlParam, companyParam);
		Map<String, Object> paramMap = companyParam.toMap();

		String paramJson = IDIJSONUtils.toJsonString(paramMap);
		SchemaExecutorLogger.info("[DATA-IDI] ApiAction daas param :" + paramJson);
		// This header is built only for logging; the call below builds another one, so its
		// timestamp, nonce and sign differ from the logged values.
		Map<String, Object> headerMap = createHeader(urlParam, companyParam);
		SchemaExecutorLogger.info("[DATA-IDI] ApiAction daas header :" + IDIJSONUtils.toJsonString(headerMap));

		String number = "data-idi-daas";
		// Imports the ISC script for this number from the bundled resource when it is absent;
		// later calls find it and skip the import.
		importAPI(number);
		int timeOut = ParamFactory.getTimeOut();
		String content = iscInvoke(number, paramJson, urlParam.getUrl(), timeOut,
				createHeader(urlParam, companyParam));

		SchemaExecutorLogger.info("[DATA-IDI] ApiAction daas result :" + content);
		return content;
	}

	@Override
	public String parseResult(String content, CompanyParam companyParam) {
		return content;
	}

	@Override
	public Map<String, Object> createHeader(UrlParam urlParam, CompanyParam companyParam) {
		Map<String, Object> header = new HashMap<>(5);
		// A random UUID with its dashes removed gives a 32-character hex nonce, so two requests in
		// the same millisecond still get different signatures.
		String nonce = UUID.randomUUID().toString().replaceAll("-", "");
		String timestamp = String.valueOf(System.currentTimeMillis());
		// The signature covers only the timestamp and nonce, not the body, and both values are
		// sent as headers next to it.
		String sign = this.sign(urlParam.getSecret(), timestamp, nonce);
		header.put("x-acgw-timestamp", timestamp);
		header.put("x-acgw-nonce", nonce);
		header.put("x-acgw-sign", sign);
		header.put("x-acgw-appid", urlParam.getCustomerKey());
		header.put("Content-Type", "application/json;charset=UTF-8");
		return header;
	}

	/**
	 * 签名：以appSecret对timestamp+nonce做HmacSHA256，再Base64编码
	 *
	 * @param appSecret
	 * @param timestamp
	 * @param nonce
	 * @return 签名
	 */
	private String sign(String appSecret, String timestamp, String nonce) {
		StringBuilder sber = new StringBuilder();
		sber.append(timestamp).append(nonce);
		// Example: timestamp "123" and nonce "ab" give the message "123ab". Its HMAC-SHA256 under
		// the UTF-8 secret bytes is 32 bytes, returned as a 44-character Base64 string.
		return Base64.encodeBase64String((new HmacUtils(HmacAlgorithms.HMAC_SHA_256, appSecret.getBytes(StandardCharsets.UTF_8))).hmac(sber.toString().getBytes(StandardCharsets.UTF_8)));

	}

}
