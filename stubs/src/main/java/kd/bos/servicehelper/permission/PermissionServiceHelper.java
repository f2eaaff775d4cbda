// Stand-in of the Kingdee Cosmic platform: function permissions; every permission is granted to the local user only.
package kd.bos.servicehelper.permission;

import kd.bos.context.RequestContext;

public class PermissionServiceHelper {
    private PermissionServiceHelper() {
    }

    private static boolean isLocalUser(long userId) {
        return userId == RequestContext.get().getCurrUserId();
    }

    /**
     * This stub ignores appId, entityNum and permItemId, so only the user decides, unlike the
     * platform's real permission check.
     */
    public static boolean hasSpecificPerm(long userId, String appId, String entityNum, String permItemId) {
        return isLocalUser(userId);
    }

    public static boolean checkPermission(long userId, String appId, String entityNum, String permItemId) {
        return isLocalUser(userId);
    }

    /** 1 when the user has the permission item in the organisation, else 0. */
    public static int checkPermission(long userId, long orgId, String appId, String entityNum, String permItemId) {
        return isLocalUser(userId) ? 1 : 0;
    }

    /** The local user is an ordinary user to whom the permissions are granted, not an administrator. */
    public static boolean isAdminUser(long userId) {
        return false;
    }

    public static boolean isSuperUser(long userId) {
        return false;
    }
}
