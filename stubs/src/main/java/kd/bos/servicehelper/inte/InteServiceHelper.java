// Stand-in of the Kingdee Cosmic platform: a user's regional settings. The local user has the default format
// (currency symbol ¥, CNY, 2 decimals, "," grouping, "." decimal point).
package kd.bos.servicehelper.inte;

import kd.bos.entity.format.FormatObject;

public class InteServiceHelper {
    /**
     * userId is ignored in this stub, so every user gets the same default format, unlike the
     * platform, which gives that user's own settings.
     */
    public static FormatObject getUserFormat(long userId) {
        return new FormatObject();
    }
}
