// Stand-in of the Kingdee Cosmic platform: the external address of this server.
// The address is the system property "kd.standin.domainContextUrl" (default http://127.0.0.1:8080/ierp).
package kd.bos.url;

public class UrlService {
    public static String getDomainContextUrl() {
        String url = System.getProperty("kd.standin.domainContextUrl", "http://127.0.0.1:8080/ierp");
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /** The full URL of an image kept by the file service under the given path. */
    public static String getImageFullUrl(String path) {
        return getDomainContextUrl() + (path.startsWith("/") ? "" : "/") + path;
    }
}
