// Stand-in of the Kingdee Cosmic platform: string helpers.
package kd.bos.util;

public class StringUtils extends kd.bos.dataentity.utils.StringUtils {
    private StringUtils() {
    }
}
