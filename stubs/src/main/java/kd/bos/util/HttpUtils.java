// Stand-in of the Kingdee Cosmic platform: plain HTTP calls (a real request through the JDK HTTP client).
package kd.bos.util;

import java.util.Map;

import kd.bos.standin.StandinHttp;

public class HttpUtils {
    /** POSTs the body with the given headers and returns the response body. */
    public static String post(String url, Map<String, String> header, String body) {
        return StandinHttp.sendUnchecked("POST", url, header, body, "UTF-8", 60000, null);
    }
}
