// Stand-in of the Kingdee Cosmic platform: error raised by the data-entity layer.
package kd.bos.dataentity.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class OrmException extends KDException {
    private static final long serialVersionUID = 1L;

    public OrmException(String code, String message) {
        super(new ErrorCode(code, message));
    }
}
