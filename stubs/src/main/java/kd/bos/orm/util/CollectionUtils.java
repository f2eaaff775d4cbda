// Stand-in of the Kingdee Cosmic platform: collection helpers of the ORM.
package kd.bos.orm.util;

public class CollectionUtils extends kd.bos.util.CollectionUtils {
    private CollectionUtils() {
    }
}
