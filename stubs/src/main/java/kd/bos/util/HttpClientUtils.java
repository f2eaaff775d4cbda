// Stand-in of the Kingdee Cosmic platform: HTTP calls with a JSON body (a real request through the JDK HTTP client).
package kd.bos.util;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.standin.StandinHttp;

public class HttpClientUtils {
    /** POSTs the parameters as an application/json body and returns the response body. */
    public static String postAppJson(String url, Map<String, String> header, Map<String, Object> body) throws IOException {
        Map<String, String> headers = new HashMap<>();
        if (header != null) {
            headers.putAll(header);
        }
        headers.putIfAbsent("Content-Type", "application/json;charset=UTF-8");
        return StandinHttp.send("POST", url, headers, JSON.toJSONString(body), "UTF-8", 60000, null);
    }
}
