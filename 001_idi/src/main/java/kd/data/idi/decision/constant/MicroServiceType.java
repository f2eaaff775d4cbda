/*
 * Single-constant enum of microservice kinds, exposing the stored string through getType.
 */
package kd.data.idi.decision.constant;

/**
 * 微服务接口的服务类型
 */
public enum MicroServiceType {
    /** 业务微服务（DispatchServiceHelper.invokeBizService） */
    BIZ("biz");

    private final String type;

    MicroServiceType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
