// Stand-in of the Kingdee Cosmic platform: calls micro-services of applications and outside services through the integration cloud.
//
// invokeBizService(cloud, app, service, method, args) finds the application's service registration, the class
// kd.<cloud>.<app>.mservice.ServiceFactory, whose public static Object getService(String serviceName) returns the
// implementation of a service name (null when unknown). The method is then called on that implementation: the public
// method of that name whose parameters accept the arguments (the most specific one when overloads fit).
//
// invokeExternalService(appId, apiNumber, params) makes the HTTP request that params.paramMap describes
// (url with an optional "=>host:port" proxy, method, charset, data, headers, cookies, timeout in ms) and returns the body.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.exception.KDBizException;
import kd.bos.standin.StandinHttp;

public class DispatchServiceHelper {
    private static final Map<Class<?>, Class<?>> BOXES = Map.of(boolean.class, Boolean.class, byte.class, Byte.class,
            char.class, Character.class, short.class, Short.class, int.class, Integer.class, long.class, Long.class,
            float.class, Float.class, double.class, Double.class);

    /**
     * Arguments go to the service object as they are, in this same process, so any change the
     * service makes to a passed object is seen by the caller. When the platform's dispatch runs
     * the service on another node, the service works on serialized copies instead.
     */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... paras) {
        Object[] args = paras == null ? new Object[0] : paras;
        Object service = findService(cloudId, appId, serviceName);
        Method method = findMethod(service.getClass(), methodName, args);
        try {
            return method.invoke(service, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new KDBizException(cloudId + "." + appId + "." + serviceName + "." + methodName + " failed: " + cause);
        } catch (IllegalAccessException e) {
            throw new KDBizException("cannot call " + method + ": " + e.getMessage());
        }
    }

    @SuppressWarnings("unchecked")
    public static Object invokeExternalService(String appId, String apiNumber, Map<String, Object> params) {
        Map<String, Object> request = params == null ? null : (Map<String, Object>) params.get("paramMap");
        if (request == null || request.get("url") == null) {
            throw new KDBizException("external service " + apiNumber + " of " + appId + ": no url in paramMap");
        }
        String url = String.valueOf(request.get("url"));
        String proxy = null;
        int arrow = url.indexOf("=>");
        if (arrow >= 0) {
            proxy = url.substring(arrow + 2);
            url = url.substring(0, arrow);
        }
        Map<String, Object> headers = new HashMap<>();
        if (request.get("headers") instanceof Map) {
            headers.putAll((Map<String, Object>) request.get("headers"));
        }
        if (request.get("cookies") instanceof Map && !((Map<?, ?>) request.get("cookies")).isEmpty()) {
            StringBuilder cookie = new StringBuilder();
            for (Map.Entry<?, ?> c : ((Map<?, ?>) request.get("cookies")).entrySet()) {
                cookie.append(cookie.length() == 0 ? "" : "; ").append(c.getKey()).append('=').append(c.getValue());
            }
            headers.put("Cookie", cookie.toString());
        }
        Object data = request.get("data");
        String body = data == null || data instanceof String ? (String) data : JSON.toJSONString(data);
        Object timeout = request.get("timeout");
        int timeoutMillis = timeout == null ? 0 : Integer.parseInt(String.valueOf(timeout));
        return StandinHttp.sendUnchecked((String) request.get("method"), url, headers, body, (String) request.get("charset"),
                timeoutMillis, proxy);
    }

    private static Object findService(String cloudId, String appId, String serviceName) {
        String factoryName = "kd." + cloudId + "." + appId + ".mservice.ServiceFactory";
        Object service;
        try {
            Method getService = Class.forName(factoryName).getMethod("getService", String.class);
            service = getService.invoke(null, serviceName);
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            throw new KDBizException("no micro-service registration of app " + cloudId + "." + appId + " (" + factoryName + ")");
        } catch (ReflectiveOperationException e) {
            throw new KDBizException("service registration " + factoryName + " failed: " + e);
        }
        if (service == null) {
            throw new KDBizException("micro-service " + serviceName + " of app " + cloudId + "." + appId + " not found");
        }
        return service;
    }

    private static Method findMethod(Class<?> type, String name, Object[] args) {
        List<Method> fits = new ArrayList<>();
        for (Method m : type.getMethods()) {
            if (m.getName().equals(name) && !Modifier.isStatic(m.getModifiers()) && accepts(m.getParameterTypes(), args)) {
                fits.add(m);
            }
        }
        if (fits.isEmpty()) {
            throw new KDBizException("method " + name + " with " + args.length + " arguments not found on " + type.getName());
        }
        Method best = fits.get(0);
        for (Method m : fits) {
            if (m != best && moreSpecific(m.getParameterTypes(), best.getParameterTypes())) {
                best = m;
            }
        }
        return best;
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            Class<?> t = BOXES.getOrDefault(types[i], types[i]);
            if (args[i] == null ? types[i].isPrimitive() : !t.isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static boolean moreSpecific(Class<?>[] a, Class<?>[] b) {
        for (int i = 0; i < a.length; i++) {
            if (!BOXES.getOrDefault(b[i], b[i]).isAssignableFrom(BOXES.getOrDefault(a[i], a[i]))) {
                return false;
            }
        }
        return true;
    }
}
