// Stand-in of the Kingdee Cosmic platform: tenants and accounts (the one local tenant).
package kd.bos.dc.utils;

import kd.bos.context.RequestContext;
import kd.bos.tenant.TenantInfo;

public class AccountUtils {
    private AccountUtils() {
    }

    /** The tenant with this id, or null if it is not the local one. */
    public static TenantInfo getTenantByid(String tenantId) {
        String local = RequestContext.get().getTenantId();
        return local.equals(tenantId) ? new TenantInfo(local, "本地租户") : null;
    }
}
