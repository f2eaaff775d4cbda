/*
 * Reads the AI service host from a system parameter, stripping one trailing slash and failing with
 * a business error when it is empty. It also adds the caller's tenant, account, user and trace
 * identifiers from the current request context to a request map.
 */
package kd.data.idi.engine.ai.service;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.data.idi.engine.ParamFactory;

/**
 * AI服务的地址和调用方信息
 */
public class ServerInfo {

    /**
     * AI服务地址的系统参数
     */
    private static final String PARAM_AI_HOST = "ai_host";

    public static String getAIHost() {
        String host = ParamFactory.getString(PARAM_AI_HOST);
        if (StringUtils.isEmpty(host)) {
            throw new KDBizException(ResManager.loadKDString("缺少API配置，请联系管理员维护。", "APIConfig_0", "data-idi-core"));
        }
        return host.endsWith("/") ? host.substring(0, host.length() - 1) : host;
    }

    /**
     * 请求中加入调用方信息，便于AI服务记录日志
     */
    public static void addAILogParam(Map<String, Object> params) {
        RequestContext rc = RequestContext.get();
        params.put("tenantId", rc.getTenantId());
        params.put("accountId", rc.getAccountId());
        params.put("userId", rc.getCurrUserId());
        params.put("traceId", rc.getTraceId());
    }
}
