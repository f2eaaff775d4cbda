/*
 * Business exception for counts over a limit; the message goes straight to KDBizException.
 */
package kd.data.idi.exception;

import kd.bos.exception.KDBizException;

/**
 * 数量超出系统参数限制
 */
public class CountLimitException extends KDBizException {

    public CountLimitException(String message) {
        super(message);
    }
}
