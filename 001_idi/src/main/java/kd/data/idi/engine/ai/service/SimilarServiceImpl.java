/*
 * Asks the AI service which candidate texts resemble a given text and returns their indexes. Empty
 * input or an empty response gives an empty list without further work. A response that is not a
 * JSON object, or that has a non-zero code, raises a business error carrying the raw response or
 * the service's error text. I/O failures are wrapped in a business error.
 */
package kd.data.idi.engine.ai.service;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.util.CollectionUtils;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.StringUtils;
import kd.data.idi.engine.SchemaExecutorLogger;
import kd.data.idi.util.IDIJSONUtils;

/**
 * 调用AI服务判断文本相似：{text, candidates} -> {code, err, result:[相似的候选文本序号]}
 */
public class SimilarServiceImpl implements ISimilarService {

    @Override
    public List<Integer> textSimilar(String text, List<String> candidates) {
        // Empty input returns before the host is read, so a missing host setting causes no error
        // here.
        if (StringUtils.isEmpty(text) || CollectionUtils.isEmpty(candidates)) {
            return new ArrayList<>(1);
        }
        String url = ServerInfo.getAIHost() + "/intelligent_finance/textsimilar";
        Map<String, Object> params = new HashMap<>();
        params.put("text", text);
        params.put("candidates", candidates);
        ServerInfo.addAILogParam(params);
        try {
            SchemaExecutorLogger.info("text similar params: " + IDIJSONUtils.toJsonString(params));
            String resp = HttpClientUtils.postAppJson(url, new HashMap<>(), params);
            SchemaExecutorLogger.info("text similar resp: " + resp);
            if (StringUtils.isEmpty(resp)) {
                return new ArrayList<>(1);
            }
            // The keyword detection result class is reused to read code, err and result from this
            // response.
            KeywordDetectImpl.Result result = JSON.isValidObject(resp) ? IDIJSONUtils.cast(resp, KeywordDetectImpl.Result.class) : null;
            if (result == null || result.getCode() != 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("文本相似判断失败,%s", "SimilarServiceImpl_0", "data-idi-core"),
                        result == null ? resp : result.getErr()));
            }
            // Each returned entry is converted with Integer.valueOf; a missing result list gives
            // an empty list.
            return result.getResult() == null ? new ArrayList<>(1)
                    : result.getResult().stream().map(Integer::valueOf).collect(Collectors.toList());
        } catch (IOException e) {
            throw new KDBizException(e, new ErrorCode("", ResManager.loadKDString("文本相似判断遇到问题", "SimilarServiceImpl_1", "data-idi-core")));
        }
    }
}
