/*
 * Makes the extension call as a business microservice invocation. It passes the entity type, the
 * bill primary key, the check name and the parameter map positionally, and returns the reply's
 * string form for the parent class to parse.
 */
package kd.data.idi.decision.executor;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.data.idi.data.Decision;
import kd.data.idi.data.SchemaContext;
import kd.data.idi.decision.model.ExtDecisionInfo;
import kd.data.idi.engine.SchemaExecutorLogger;

/**
 * 微服务接口检查项：调用配置的业务微服务方法（源单标识、单据ID、检查项名称、参数），返回检查结果 JSON
 */
public class MServiceDecisionExecutor extends AbstractExtDecisionExecutor {

    public MServiceDecisionExecutor(ExtDecisionInfo extDecisionInfo) {
        super(extDecisionInfo);
    }

    @Override
    protected String executeDecision(SchemaContext context, Decision decision, ExtDecisionInfo extDecisionInfo) {
        Map<String, String> paramMap = buildServiceParams(extDecisionInfo);
        // The order is positional, so the target method must accept these four values in exactly
        // this order.
        Object[] args = {context.getEntityType(), context.getSelfBill().getPkValue(), decision.getName(), paramMap};
        long start = System.currentTimeMillis();
        try {
            Object result = DispatchServiceHelper.invokeBizService(extDecisionInfo.getCloudId(), extDecisionInfo.getAppId(),
                    extDecisionInfo.getServiceName(), extDecisionInfo.getMethodName(), args);
            SchemaExecutorLogger.info("invoke mservice decision result: %s", result);
            // A null reply becomes null, which the parent turns into an empty item list.
            return result == null ? null : result.toString();
        } catch (Exception e) {
            SchemaExecutorLogger.error("invoke mservice decision error.", e);
            // Any failure is logged and rethrown as a localized business exception; the original
            // exception appears only in the log.
            throw new KDBizException(ResManager.loadKDString("微服务接口检查项调用异常。", "MServiceDecisionExecutor_0",
                    "data-idi-core"));
        } finally {
            // Runs on both success and failure, logging the milliseconds elapsed since start.
            SchemaExecutorLogger.info("invoke mservice decision %s.%s end, cost time %dms.", extDecisionInfo.getServiceName(),
                    extDecisionInfo.getMethodName(), System.currentTimeMillis() - start);
        }
    }
}
