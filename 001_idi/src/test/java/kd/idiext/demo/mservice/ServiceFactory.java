/*
 * Looks up a demo microservice by name: only AmountLimitService yields an instance and any other
 * name gives null; its check passes entity number, bill key and parameters to
 * ConnectedDecisionsTest.checkAmountLimit and ignores decisionName.
 */
package kd.idiext.demo.mservice;

import java.util.Map;

import kd.data.idi.engine.ConnectedDecisionsTest;

/**
 * 测试用的客户应用（idiext.demo）的微服务注册：微服务接口检查项调用的 AmountLimitService
 */
public class ServiceFactory {

    public static Object getService(String name) {
        return "AmountLimitService".equals(name) ? new AmountLimitService() : null;
    }

    public static class AmountLimitService {
        public String check(String entityNumber, Object billPk, String decisionName, Map<String, String> params) {
            return ConnectedDecisionsTest.checkAmountLimit(entityNumber, billPk, params);
        }
    }
}
