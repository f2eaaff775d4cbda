// Stand-in of the Kingdee Cosmic platform: the one real HTTP client behind HttpUtils, HttpClientUtils and external ISC calls.
package kd.bos.standin;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.Set;

import kd.bos.exception.KDBizException;

public final class StandinHttp {
    /** Headers the JDK client sets itself and refuses from callers. */
    private static final Set<String> RESTRICTED = Set.of("connection", "content-length", "expect", "host", "upgrade");

    private StandinHttp() {
    }

    /**
     * Sends one request and returns the response body, whatever the status code.
     *
     * @param proxy "host:port" or null
     */
    public static String send(String method, String url, Map<String, ?> headers, String body, String charset,
                              int timeoutMillis, String proxy) throws IOException {
        Charset cs = charset == null || charset.isEmpty() ? StandardCharsets.UTF_8 : Charset.forName(charset);
        Duration timeout = Duration.ofMillis(timeoutMillis > 0 ? timeoutMillis : 60000);
        HttpClient.Builder clientBuilder = HttpClient.newBuilder().connectTimeout(timeout)
                .followRedirects(HttpClient.Redirect.NORMAL);
        if (proxy != null && proxy.contains(":")) {
            String host = proxy.substring(0, proxy.lastIndexOf(':'));
            int port = Integer.parseInt(proxy.substring(proxy.lastIndexOf(':') + 1).trim());
            clientBuilder.proxy(ProxySelector.of(new InetSocketAddress(host.trim(), port)));
        }
        HttpRequest.Builder request = HttpRequest.newBuilder().uri(URI.create(url.trim())).timeout(timeout);
        if (headers != null) {
            for (Map.Entry<String, ?> h : headers.entrySet()) {
                // A restricted header is skipped without notice here, while the JDK builder throws
                // IllegalArgumentException when one is set on it.
                if (h.getValue() != null && !RESTRICTED.contains(h.getKey().toLowerCase())) {
                    request.header(h.getKey(), String.valueOf(h.getValue()));
                }
            }
        }
        String m = method == null ? "POST" : method.toUpperCase();
        if ("GET".equals(m) || "DELETE".equals(m)) {
            request.method(m, HttpRequest.BodyPublishers.noBody());
        } else {
            request.method(m, HttpRequest.BodyPublishers.ofString(body == null ? "" : body, cs));
        }
        try {
            HttpResponse<byte[]> response = clientBuilder.build().send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
            return new String(response.body(), cs);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("HTTP " + m + " " + url + " interrupted", e);
        }
    }

    /** {@link #send} with a failure turned into a KDBizException. */
    public static String sendUnchecked(String method, String url, Map<String, ?> headers, String body, String charset,
                                       int timeoutMillis, String proxy) {
        try {
            return send(method, url, headers, body, charset, timeoutMillis, proxy);
        } catch (IOException e) {
            throw new KDBizException("HTTP " + method + " " + url + " failed: " + e);
        }
    }
}
