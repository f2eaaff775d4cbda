/*
 * Carries one message to the caller as a KDBizException business error.
 */
package kd.data.idi.exception;

import kd.bos.exception.KDBizException;

public class AITipException extends KDBizException {

    public AITipException(String message) {
        super(message);
    }
}
