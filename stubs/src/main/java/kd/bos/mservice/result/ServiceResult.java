// Stand-in of the Kingdee Cosmic platform: the answer of a micro-service (success flag, message, data).
package kd.bos.mservice.result;

import java.io.Serializable;

public class ServiceResult<T> implements Serializable {
    private static final long serialVersionUID = 1L;
    private boolean success;
    private String message;
    private T data;

    public static <T> ServiceResult<T> success(T data) {
        ServiceResult<T> result = new ServiceResult<>();
        result.success = true;
        result.data = data;
        return result;
    }

    public static <T> ServiceResult<T> error() {
        return new ServiceResult<>();
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getData() {
        return data;
    }
}
