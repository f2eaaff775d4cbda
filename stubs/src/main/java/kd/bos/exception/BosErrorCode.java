// Stand-in of the Kingdee Cosmic platform: common platform error codes.
package kd.bos.exception;

public class BosErrorCode {
    public static final ErrorCode filterSqlBuilder = new ErrorCode("bos.filterSqlBuilder", "{0}");
    public static final ErrorCode fieldNotExist = new ErrorCode("bos.fieldNotExist", "{0}");

    private BosErrorCode() {
    }
}
