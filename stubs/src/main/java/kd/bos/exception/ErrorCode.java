// Stand-in of the Kingdee Cosmic platform: error code carried by platform exceptions.
package kd.bos.exception;

import java.io.Serializable;
import java.text.MessageFormat;

public class ErrorCode implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String code;
    private final String message;

    public ErrorCode(String code, String message) {
        this.code = code;
        this.message = message;
    }

    String format(Object... args) {
        if (message == null || args == null || args.length == 0) {
            return message;
        }
        try {
            return MessageFormat.format(message.replace("'", "''"), args);
        } catch (IllegalArgumentException e) {
            return message;
        }
    }
}
