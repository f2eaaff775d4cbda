// Stand-in of the Kingdee Cosmic platform: the web server behind the domain context url: the open API gateway (/kapi/...)
// running the custom APIs (openapi_customapi rows) that outside systems call back, and the attachment downloads.
package kd.bos.standin;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.outside.OutsideServer;

/**
 * start() listens on 127.0.0.1 and makes UrlService.getDomainContextUrl() "http://127.0.0.1:port/ierp".
 * POST /ierp/kapi<urlformat>?accountId=<account>: the row of openapi_customapi with that urlformat names the class
 * (public no-argument constructor) and its public method taking the JSON body as a Map; the method's answer
 * (a CustomApiResult) is sent back as JSON. An unknown account or path gives a CustomApiResult with status false.
 * GET /ierp/attachment/download.do?path=/<file path>: the file kept by the file service, read from the folder named by
 * the system property "kd.standin.fileRoot" (default "files").
 */
public class OpenApiHost extends OutsideServer {
    private static final String CONTEXT = "/ierp";
    private static OpenApiHost running;

    /**
     * The gateway of a run, started on a free port when first asked for; the custom APIs that the apps declare in
     * their resource "openapi/customapi.json" ([{number, name, urlformat, serviceclass, servicemethod}]) are put
     * into openapi_customapi when missing.
     */
    public static synchronized OpenApiHost ensureStarted() {
        if (running == null) {
            running = (OpenApiHost) new OpenApiHost().start();
        }
        try {
            Enumeration<URL> files = OpenApiHost.class.getClassLoader().getResources("openapi/customapi.json");
            while (files.hasMoreElements()) {
                try (InputStream in = files.nextElement().openStream()) {
                    JSONArray apis = JSON.parseArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    for (int i = 0; i < apis.size(); i++) {
                        register(apis.getJSONObject(i));
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read openapi/customapi.json: " + e, e);
        }
        return running;
    }

    private static void register(JSONObject api) {
        if (!QueryServiceHelper.exists("openapi_customapi", new QFilter[]{new QFilter("number", "=", api.getString("number"))})) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("openapi_customapi");
            api.forEach(row::set);
            SaveServiceHelper.save(new DynamicObject[]{row});
        }
    }

    @Override
    public synchronized OutsideServer start(int port) {
        super.start(port);
        System.setProperty("kd.standin.domainContextUrl", url() + CONTEXT);
        return this;
    }

    @Override
    protected Object handle(Request request) throws Exception {
        if ((CONTEXT + "/attachment/download.do").equals(request.path())) {
            Path root = Paths.get(System.getProperty("kd.standin.fileRoot", "files")).toAbsolutePath().normalize();
            Path file = root.resolve(request.param("path").replaceFirst("^/+", "")).normalize();
            return file.startsWith(root) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
        }
        String prefix = CONTEXT + "/kapi";
        if (!request.path().startsWith(prefix)) {
            return null;
        }
        if (!RequestContext.get().getAccountId().equals(request.param("accountId"))) {
            return failure("400", "unknown accountId: " + request.param("accountId"));
        }
        String urlFormat = request.path().substring(prefix.length());
        DynamicObject api = QueryServiceHelper.queryOne("openapi_customapi", "serviceclass,servicemethod",
                new QFilter[]{new QFilter("urlformat", "=", urlFormat)});
        if (api == null) {
            return failure("404", "no custom api " + urlFormat);
        }
        Class<?> type = Class.forName(api.getString("serviceclass"));
        Map<String, Object> body = new HashMap<>(request.json());
        try {
            return type.getMethod(api.getString("servicemethod"), Map.class)
                    .invoke(type.getDeclaredConstructor().newInstance(), body);
        } catch (InvocationTargetException e) {
            return failure("500", String.valueOf(e.getCause().getMessage()));
        }
    }

    private static JSONObject failure(String code, String message) {
        CustomApiResult<Object> result = new CustomApiResult<>();
        result.setStatus(false);
        result.setErrorCode(code);
        result.setMessage(message);
        return (JSONObject) JSON.toJSON(result);
    }
}
