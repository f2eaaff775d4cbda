// Stand-in of the Kingdee Cosmic platform: applications by number; an app's primary key is its number here.
package kd.bos.entity;

public class AppMetadataCache {
    private AppMetadataCache() {
    }

    public static AppInfo getAppInfo(String appNumber) {
        return new AppInfo(appNumber, appNumber);
    }
}
