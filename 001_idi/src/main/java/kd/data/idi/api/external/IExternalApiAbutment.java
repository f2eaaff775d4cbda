package kd.data.idi.api.external;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.isc.util.misc.NetUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.data.idi.api.external.impl.AbutmentParam;
import kd.data.idi.api.external.impl.UrlParam;
import kd.data.idi.util.IDIHttpUtils;

/**
 * 外部对接
 *
 * @param <P> 请求参数
 * @param <T> 返回数据
 */
public interface IExternalApiAbutment<P extends AbutmentParam, T> {

	/**
	 * 从api配置中获取需要的url和用户名和秘钥
	 * 
	 * @param number          api配置编码
	 * @param externalTokenVo 附加配置
	 * @return url参数
	 */
	UrlParam getUrlParam(String number, AbutmentParam externalTokenVo);

	/**
	 * Both implementations shown throw KDBizException on the first missing field instead of
	 * returning, and their apiAction ignores the returned value.
	 */
	boolean validate(UrlParam url, P param);

	/**
	 * 获取Token的服务路径
	 * 
	 * @return 服务路径
	 */
	String tokenService();

	/**
	 * 返回token
	 *
	 * @param url url参数
	 * @return token
	 */
	String getToken(UrlParam url);

	/**
	 * Shown callers treat a null or empty result as a cache miss and then request a fresh token.
	 */
	String getTokenFromCache(String clientId);

	/**
	 * 构建缓存Key
	 * 
	 * @param clientId
	 * @return 缓存Key
	 */
	String buildCacheKey(String clientId);

	/**
	 * API服务
	 * 
	 * @return 服务路径
	 */
	String apiService();

	/**
	 * API调用
	 *
	 * @param url   url参数
	 * @param param 请求参数
	 * @return 响应结果
	 */
	String apiAction(UrlParam url, P param);

	/**
	 * 将API调用后的返回转换成处理结果
	 * 
	 * @param content 响应结果
	 * @param param   请求参数
	 * @return 处理结果
	 */
	T parseResult(String content, P param);

	/**
	 * 创建请求header
	 *
	 * @param url
	 * @param param
	 * @return 请求header
	 */
	default Map<String, Object> createHeader(UrlParam url, P param) {
		// A null header map makes iscInvoke fall back to a JSON Content-Type header.
		return null;

	}

	/**
	 * 导入外部对接脚本api
	 *
	 * @param apiNumber
	 * @return 是否进行了导入
	 */
	default boolean importAPI(String apiNumber) {
		// The script is imported only when none with this number exists, so only the first call
		// per number reads the resource file.
		DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache("isc_apic_script", // 实体类型
				new QFilter[] { new QFilter("number", "=", apiNumber) });
		if (object == null) {
			// For example, "data-idi-daas" resolves to "resources/data-idi-daas.dts" on the
			// implementing class's class loader.
			String fileName = "resources/" + apiNumber + ".dts";
			try (InputStream in = this.getClass().getClassLoader().getResource(fileName).openStream()) {
				String jsonStr = NetUtil.readText(in);
				DispatchServiceHelper.invokeBizService("isc", "iscb", "IscResourceService",
						"importResourceWithPattern", new Object[] { jsonStr, true });
			} catch (IOException e) {
				// The IOException is rethrown unchecked with an empty error code, and its message
				// is passed as the argument.
				throw new KDBizException(e, new ErrorCode("", ""), new Object[] { e.getMessage() });
			}
			return true;
		}
		return false;
	}

	/**
	 * ISC中间件调用外部接口，默认header
	 * 
	 * @param provider api编码
	 * @param dataMap  json入参
	 * @param url      请求地址
	 * @param timeOut  超时时间
	 */
	default String iscInvoke(String provider, String dataMap, String url, int timeOut) {
		return iscInvoke(provider, dataMap, url, timeOut, null);
	}

	/**
	 * ISC中间件调用外部接口
	 * 
	 * @param number
	 * @param dataMap
	 * @param url
	 * @param timeOut
	 * @param headersMap
	 * @return 响应结果
	 */
	@SuppressWarnings("unchecked")
	default String iscInvoke(String number, String dataMap, String url, int timeOut, Map<String, Object> headersMap) {
		Map<String, Object> params = new HashMap<>(10);
		Map<String, Object> paramMap = new HashMap<>();
		Map<String, Object> cookiesMap = new HashMap<>();

		// A non-empty map is used unchanged, so it must carry its own Content-Type.
		if (headersMap == null || headersMap.isEmpty()) {
			// 默认
			headersMap = new HashMap<>();
			headersMap.put("Content-Type", "application/json;charset=UTF-8");
		}
		String urlParam;
		String[] proxyStr = IDIHttpUtils.queryProxyHost();

		if (proxyStr == null) {
			urlParam = url;
		} else {
			urlParam = url + "=>" + proxyStr[0] + ':' + proxyStr[1];
		}

		paramMap.put("url", urlParam);
		paramMap.put("method", "POST");
		paramMap.put("charset", "utf-8");
		paramMap.put("data", dataMap);
		paramMap.put("cookies", cookiesMap);
		paramMap.put("headers", headersMap);
		paramMap.put("timeout", timeOut);

		params.put("paramMap", paramMap);

		return (String) DispatchServiceHelper.invokeExternalService("idi", number, params);
	}

}
