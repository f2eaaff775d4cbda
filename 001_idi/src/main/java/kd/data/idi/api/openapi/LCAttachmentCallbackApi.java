/*
 * Handles the recognition result callback. The batch number is read from the body, logged and then
 * checked against the cache. A match replaces the cache entry with the whole result as JSON and
 * returns success with the batch number; every other case returns a failed result with error code
 * 404 and a localized message.
 */
package kd.data.idi.api.openapi;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.util.StringUtils;
import kd.data.idi.engine.CacheManager;
import kd.data.idi.engine.SchemaExecutorLogger;

/**
 * 令才科技附件识别结果回调（自定义API callback/attachment）：
 * 识别结果按批次号写入缓存，LCAttachmentServiceImpl 轮询该缓存取得结果
 */
public class LCAttachmentCallbackApi {

    private static final String CACHE_TYPE = "lc";

    public CustomApiResult<String> callback(Map<String, Object> lcResult) {
        CustomApiResult<String> result = new CustomApiResult<>();
        // A null body or a missing requestNo both lead to the 404 branch; a requestNo value that
        // is not a String throws ClassCastException.
        String requestNo = lcResult == null ? null : (String) lcResult.get("requestNo");
        SchemaExecutorLogger.info("[DATA-IDI] LCAttachmentCallbackApi requestNo:" + requestNo);
        // 只接收正在等待结果的批次：缓存中的值仍为批次号本身
        if (StringUtils.isEmpty(requestNo) || !requestNo.equals(CacheManager.get(CACHE_TYPE, requestNo))) {
            result.setStatus(false);
            result.setErrorCode("404");
            result.setMessage(String.format(ResManager.loadKDString("识别批次不存在或已超时：%s", "LCAttachmentCallbackApi_0", "data-idi-core"), requestNo));
            return result;
        }
        // Overwriting the batch number with the result means a second callback for the same batch
        // no longer matches the check above and gets a 404.
        CacheManager.put(CACHE_TYPE, requestNo, JSON.toJSONString(lcResult), 600);
        result.setStatus(true);
        result.setData(requestNo);
        return result;
    }
}
