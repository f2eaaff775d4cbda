// Stand-in of the Kingdee Cosmic platform: the request context of the one local tenant, account, user and org.
package kd.bos.context;

import java.util.UUID;

public class RequestContext {
    private static final RequestContext LOCAL = new RequestContext();

    private final String traceId = UUID.randomUUID().toString().replace("-", "");

    public static RequestContext get() {
        return LOCAL;
    }

    /** Makes the given context the current thread's context (there is one local context). */
    public static RequestContext copyAndSet(RequestContext context) {
        return LOCAL;
    }

    public long getCurrUserId() {
        return 1L;
    }

    public String getUserId() {
        return String.valueOf(getCurrUserId());
    }

    public String getUserName() {
        return "administrator";
    }

    public long getOrgId() {
        return 100000L;
    }

    public String getTenantId() {
        return "local";
    }

    public String getTenantCode() {
        return "local";
    }

    public String getAccountId() {
        return "1";
    }

    public String getTraceId() {
        return traceId;
    }
}
