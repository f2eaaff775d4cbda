/*
 * Business exception built from a message alone, passed unchanged to KDBizException.
 */
package kd.data.idi.exception;

import kd.bos.exception.KDBizException;

/**
 * 需要提示给用户的业务异常
 */
public class BizTipException extends KDBizException {

    public BizTipException(String message) {
        super(message);
    }
}
