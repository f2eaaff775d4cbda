// Stand-in of the Kingdee Cosmic platform: licence checks; this machine holds no licence, so every check refuses.
package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;

public class LicenseServiceHelper {
    private static final String PRODUCT_VERSION = "5.0";

    private LicenseServiceHelper() {
    }

    public static String getProductVersion() {
        return PRODUCT_VERSION;
    }

    /**
     * This stub refuses every licence group, unlike the platform, which checks the installed
     * licence.
     */
    public static LicenseCheckResult checkPerformGroup(String groupNumber) {
        return refuse("“" + groupNumber + "”");
    }

    public static LicenseCheckResult checkUserInGroup(long userId, long groupId) {
        return refuse(String.valueOf(groupId));
    }

    private static LicenseCheckResult refuse(String group) {
        return new LicenseCheckResult(false, String.format("当前环境没有许可分组%s的许可，请联系管理员。", group));
    }
}
