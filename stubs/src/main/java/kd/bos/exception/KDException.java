// Stand-in of the Kingdee Cosmic platform: base runtime exception with an error code.
package kd.bos.exception;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final ErrorCode errorCode;
    private final Object[] args;

    public KDException(String message) {
        this(new ErrorCode("", message));
    }

    public KDException(ErrorCode errorCode, Object... args) {
        super(errorCode == null ? null : errorCode.format(args));
        this.errorCode = errorCode;
        this.args = args;
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(errorCode == null ? null : errorCode.format(args), cause);
        this.errorCode = errorCode;
        this.args = args;
    }
}
