/*
 * Checks text for sensitive keywords by posting it to a remote AI service on the configured AI
 * host, after whitelisted terms are masked. The JSON reply is mapped onto Result, and the keyword
 * list in it is returned. A failed call or a non-zero code becomes a KDBizException.
 */
package kd.data.idi.engine.ai.service;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.StringUtils;
import kd.data.idi.engine.SchemaExecutorLogger;
import kd.data.idi.util.IDIJSONUtils;

public class KeywordDetectImpl implements IKeywordDetect {

    @Override
    public List<String> detect(String text, String modelId, List<String> keywords, List<String> whitelists) {
        String secondText = handleWhiteList(text, whitelists);
        // If whitelisting masked the whole text, no request is sent.
        if (notNecessaryDetect(secondText)) {
            return new ArrayList<>(1);
        }
        String url = getServiceUrl();
        Map<String, Object> params = new HashMap<>();
        params.put("modelId", modelId);
        params.put("rebuildModel", "false");
        // The masked text is sent, not the original; rebuildModel is always "false" here.
        params.put("text", secondText);
        params.put("keywords", keywords);
        // Called on the map before it is serialized, so whatever it adds is both logged and sent.
        ServerInfo.addAILogParam(params);
        try {
            String paramJson = IDIJSONUtils.toJsonString(params);
            SchemaExecutorLogger.info("keyword detect params: " + paramJson);
            long start = System.currentTimeMillis();
            String resp = HttpClientUtils.postAppJson(url, new HashMap<>(), params);
            long end = System.currentTimeMillis();
            SchemaExecutorLogger.info(String.format("keyword detect cost time: %sms", (end - start)));
            SchemaExecutorLogger.info("keyword detect resp: " + resp);
            // An empty body is treated as no keywords found rather than as an error.
            if (StringUtils.isEmpty(resp)) {
                return new ArrayList<>(1);
            }
            KeywordDetectImpl.Result result = IDIJSONUtils.cast(resp, KeywordDetectImpl.Result.class);
            // A body that cannot be mapped to Result raises an error carrying the raw response.
            if (result == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("敏感词检测失败,%s", "KeywordDetectImpl_0", "data-idi-core"), resp));
            }
            // Code 0 means success; any other code raises an error carrying the err text from the
            // reply.
            if (result.getCode() != 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("敏感词检测失败,%s", "KeywordDetectImpl_0", "data-idi-core"), result.err));
            }

            return result.result;

        } catch (IOException e) {
            throw new KDBizException(e, new ErrorCode("", ResManager.loadKDString("敏感词检测遇到问题", "KeywordDetectImpl_1", "data-idi-core")));
        }
    }

    private String getServiceUrl() {
        return ServerInfo.getAIHost() + "/intelligent_finance/sensitiveword";
    }

    /**
     * Mirrors the service reply: a status code, an err text, and the list of matched keywords.
     */
    protected static class Result {
        private int code;
        private String err;
        private List<String> result;

        public int getCode() {
            return code;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public String getErr() {
            return err;
        }

        public void setErr(String err) {
            this.err = err;
        }

        public List<String> getResult() {
            return result;
        }

        public void setResult(List<String> result) {
            this.result = result;
        }

    }
}
