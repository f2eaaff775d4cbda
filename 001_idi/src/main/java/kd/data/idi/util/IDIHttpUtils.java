/*
 * Sends JSON POST requests with HttpURLConnection. When the proxy parameter holds host:port, the
 * request goes through that HTTP proxy. Each call reads the proxy setting again, opens one
 * connection and writes the body. It then returns the UTF-8 response body, or throws IOException
 * with the status and error body. The connection is disconnected in every case.
 */
package kd.data.idi.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import kd.data.idi.engine.ParamFactory;

/**
 * 访问外部服务的http工具
 */
public class IDIHttpUtils {

    /**
     * 代理的系统参数，值为 host:port
     */
    private static final String PARAM_PROXY = "proxy";

    /**
     * 查询代理
     *
     * @return {host, port}，未配置代理时为null
     */
    public static String[] queryProxyHost() {
        String proxy = ParamFactory.getString(PARAM_PROXY);
        // lastIndexOf splits on the final colon, so proxyhost:8080 gives proxyhost and 8080; a
        // value with no colon, or one that starts with a colon, means no proxy.
        int index = proxy == null ? -1 : proxy.lastIndexOf(':');
        if (index <= 0) {
            return null;
        }
        return new String[]{proxy.substring(0, index).trim(), proxy.substring(index + 1).trim()};
    }

    /**
     * 以json为请求体POST，经过配置的代理
     *
     * @return 响应体
     * @throws IOException 连接失败或响应码不是2xx
     */
    public static String sendHttpRequestByPost(String url, String json, int connectTimeout, int readTimeout) throws IOException {
        String[] proxyHost = queryProxyHost();
        URL target = new URL(url);
        // A port that is not numeric makes parseInt throw NumberFormatException before any
        // connection opens.
        HttpURLConnection conn = (HttpURLConnection) (proxyHost == null ? target.openConnection()
                : target.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost[0], Integer.parseInt(proxyHost[1])))));
        try {
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            int code = conn.getResponseCode();
            // Integer division keeps only the status class, so any code from 200 to 299 passes.
            if (code / 100 != 2) {
                // getErrorStream can return null, in which case read gives null and the message
                // ends with "null".
                throw new IOException("http status " + code + ": " + read(conn.getErrorStream()));
            }
            return read(conn.getInputStream());
        } finally {
            conn.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        // The stream is closed after reading, and the body is always decoded as UTF-8 whatever
        // charset the response declares.
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = input.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
