/*
 * Reads parameters of the app with id idi for the organization of the current request, and falls
 * back to a fixed default for a handful of limit keys when the parameter has no cached value.
 */
package kd.data.idi.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 应用（idi）系统参数读取，未设置时取参数的默认值
 */
public class SystemParamHelper {

    private static final String APP_ID = "idi";
    private static final Map<String, Object> DEFAULTS = new HashMap<>(8);

    static {
        DEFAULTS.put("srcentrylimitcount", 1000);
        DEFAULTS.put("srcchildentrylimitcount", 1000);
        DEFAULTS.put("tarentrylimitcount", 1000);
        DEFAULTS.put("tarchildentrylimitcount", 1000);
        DEFAULTS.put("resultlimitcount", 5000);
        DEFAULTS.put("nlplimitlinenum", 1000);
    }

    private SystemParamHelper() {
    }

    public static Object getParam(String key) {
        AppParam appParam = new AppParam();
        appParam.setAppId(APP_ID);
        appParam.setOrgId(RequestContext.get().getOrgId());
        Object value = SystemParamServiceHelper.loadAppParameterFromCache(appParam, key);
        // A null from the cache counts as unset. For example, an unset resultlimitcount yields
        // 5000, while a key absent from DEFAULTS, such as appsecret, yields null.
        return value == null ? DEFAULTS.get(key) : value;
    }

    /**
     * 跨租户调用开放接口取令牌用的应用密钥
     */
    public static String getAccessTokenAppSecret() {
        return (String) getParam("appsecret");
    }
}
